/*
 * Runs HttpHelper against a local JDK HttpServer on a free loopback port, with one handler for
 * each case: a redirect, a redirect loop, a good JSON reply, a 500, a plain-text body and a cookie
 * echo. The tests check which result codes HttpHelper and ResponseParser return for failed calls,
 * and that a stored cookie reaches the server unchanged. The server is created and started before
 * each test and stopped after it. One test stops it early so that the connection itself fails.
 */
package cn.com.chinatelecom.account.lib.app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.chinatelecom.account.lib.app.storage.SharedPrefs;
import cn.com.chinatelecom.account.lib.base.model.ListResponse;
import cn.com.chinatelecom.account.lib.base.request.ResponseParser;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HttpHelper's and the parsers' paths for redirects, non-200 answers and bodies that aren't JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private HttpServer server;
    private String base;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/moved", exchange -> {
            // base is read only when a request arrives, after setUp has set it, so Location points
            // back at this same server.
            exchange.getResponseHeaders().add("Location", base + "/ok");
            exchange.getResponseHeaders().add("traceId", "t-1");
            // A response length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/loop", exchange -> {
            // Redirects to itself endlessly, so the client has to stop following at some point.
            exchange.getResponseHeaders().add("Location", base + "/loop");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/ok", exchange -> {
            byte[] body = "{\"result\":0}".getBytes("UTF-8");
            exchange.getResponseHeaders().add("authorizationCode", "auth-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/text", exchange -> {
            byte[] body = "not json".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/echoCookie", exchange -> {
            // String.valueOf turns a missing Cookie header into the text "null", so the echo body
            // is never empty.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The real port is known only after the bind, so base is built here, after start().
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HttpResult get(String path) {
        // Calls performRequest with the same fixed arguments each time and varies only the path.
        return HttpHelper.performRequest(context, base + path, null, null, null, 0, "req", 0, false, "test", false);
    }

    @Test
    public void redirectIsFollowedAndHeadersRead() {
        HttpResult result = get("/moved");
        assertEquals(0, result.code);
        // The 302 is followed to /ok, so the body and the authorizationCode header both come from
        // the final reply.
        assertEquals("{\"result\":0}", result.body);
        assertEquals("auth-1", result.authCode);
    }

    @Test
    public void errorAnswersBecomeNetworkCodes() throws Exception {
        // A 500 becomes result 80002 in a JSON body, and a redirect loop yields a code containing
        // 8000. Once the server is stopped, the failed connection yields 80007.
        assertEquals(80002, new JSONObject(get("/broken").body).getInt("result"));
        assertTrue(get("/loop").body.contains("8000"));
        server.stop(0);
        assertEquals(80007, new JSONObject(get("/ok").body).getInt("result"));
    }

    @Test
    public void storedCookieIsSentAsItWasSet() {
        // The cookie string is stored whole, attributes included, and the echo shows it is sent
        // back exactly as stored.
        String cookie = "GRAYNUMBER=1; domain=127.0.0.1; expires=Thu, 01 Jan 2099 00:00:00 GMT";
        SharedPrefs.putString(context, "cookies", cookie);
        assertEquals(cookie, HttpHelper.postForm(context, base + "/echoCookie", null, "a=1", null).body);
    }

    @Test
    public void parsersMapFailuresToTheirCodes() {
        PostResult notOk = HttpHelper.postForm(context, base + "/broken", null, "a=1", null);
        // postForm keeps the raw HTTP status in responseCode, and the list parser maps a non-200
        // status to -8000.
        assertEquals(500, notOk.responseCode);
        assertEquals(-8000, ResponseParser.parseResourceList(notOk).result);
        PostResult text = HttpHelper.postForm(context, base + "/text", null, "a=1", null);
        ListResponse list = ResponseParser.parseResourceList(text);
        assertTrue(list.items == null || list.items.isEmpty());
        // A body that is not JSON gives a null or empty item list from the list parser and result
        // 80001 from the data parser.
        assertEquals(80001, ResponseParser.parseDataResponse(get("/text"), "secret").result);
    }
}
