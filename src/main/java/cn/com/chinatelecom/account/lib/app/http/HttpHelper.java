/*
 * Sends the SDK's HTTP and HTTPS requests through HttpURLConnection, optionally bound to a given
 * Network. Each outcome becomes an HttpResult or a PostResult, and an event is recorded under the
 * request id. performRequest chooses sendHttpsRequest or sendRequest by scheme. Those two and
 * doPost all set the same common headers, then either write a UTF-8 body or just connect, and
 * branch on 200, 302 and any other status; exceptions map to codes 80001 and 80005 to 80007.
 * Redirects are followed by hand for up to 10 hops, each hop calling back into performRequest or
 * doPost with a higher count. SharedPrefs holds the state shared between calls: the "cookies"
 * string, written by parseCookies and read by getCookies, and the "key_s_p_dm" flag, flipped on an
 * HTTPS 404 and read by switchDomain.
 */
package cn.com.chinatelecom.account.lib.app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.text.TextUtils;

import cn.com.chinatelecom.account.android.util.XorDecoder;
import cn.com.chinatelecom.account.lib.app.crypto.DateParser;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessageUtil;
import cn.com.chinatelecom.account.lib.app.utils.ErrorUtil;
import cn.com.chinatelecom.account.lib.app.utils.FileUtils;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.app.utils.SdkConfig;
import cn.com.chinatelecom.account.lib.app.storage.SharedPrefs;
import cn.com.chinatelecom.account.lib.report.EventReporter;
import cn.com.chinatelecom.account.lib.base.model.ResponseInfo;
import cn.com.chinatelecom.account.lib.base.manager.AddressConverter;
import cn.com.chinatelecom.account.lib.base.request.ResponseParser;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Every member is static and no per-request state is kept in fields; TIMEOUT_MS is the only static
 * field.
 */
public class HttpHelper {

    /**
     * Used as both the connect timeout and the read timeout. One hop may wait up to 5000 ms to
     * connect and then up to 5000 ms for each blocking read, and every redirect hop gets fresh
     * limits.
     */
    private static int TIMEOUT_MS = 5000;

    public static HttpResult performRequest(Context context, String address, Map<String, String> headers, String payload, Network network, int redirectCount, String reqId, int reqMethod, boolean useDomainSwap, String apiTag, boolean ssoFlow) {
        return isHttps(address) ? sendHttpsRequest(context, address, headers, payload, network, redirectCount, reqId, reqMethod, useDomainSwap, apiTag, ssoFlow) : sendRequest(context, address, headers, payload, network, redirectCount, reqId, reqMethod, apiTag);
    }

    /**
     * Entry point for a first-hop POST. The redirect count starts at 0, stored cookies are sent if
     * getCookies accepts them, and events are recorded under an empty request id.
     */
    public static PostResult postForm(Context context, String address, Map<String, String> headers, String payload, Network network) {
        return doPost(context, address, headers, payload, network, false, 0, "");
    }

    /**
     * Plain-HTTP path. A reqMethod of 0 means GET and any other value means POST, but a body is
     * written only when reqMethod is exactly 1 and payload is non-empty. Only a 200 sets code to 0
     * and fills body with the response text. On every other outcome, body holds the string
     * ErrorMessageUtil builds from the error code and message. The catch chain ends at Throwable,
     * so no exception escapes.
     */
    public static HttpResult sendRequest(Context context, String address, Map<String, String> headers, String payload, Network network, int redirectCount, String reqId, int reqMethod, String apiTag) {
        HttpResult resultEntity = new HttpResult();
        String errorMsg;
        int errorCode;
        try {
            boolean networkActive = NetworkUtil.isNetworkActive(context);
            // enableMobileRoute runs only on redirect hops, only before Lollipop, and only when no
            // network is active. The first hop never requests a mobile route.
            if (redirectCount > 0) {
                if (!networkActive && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    enableMobileRoute(context, address);
                }
            }
            URL url = new URL(address);
            HttpURLConnection connection;
            // Network.openConnection needs API 21. On older releases, or when network is null, the
            // connection uses the default route and the network argument is ignored.
            if (network != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                connection = (HttpURLConnection) network.openConnection(url);
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            // Values set before applyHeaders can be replaced by entries in the caller's map.
            connection.setRequestProperty("accept", "*/*");
            applyHeaders(connection, headers);
            if (reqMethod == 0) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // With caching off, every call reaches the server and no stored response is reused.
            connection.setUseCaches(false);
            connection.addRequestProperty("Accept-Charset", "UTF-8");
            // addRequestProperty appends rather than replaces. A reqId or deviceId already given
            // in headers is therefore sent alongside these values, not overridden.
            connection.addRequestProperty("reqId", reqId);
            connection.addRequestProperty("deviceId", DeviceInfoUtil.getLogDeviceId(context));

            // With automatic following off, a 302 reaches the redirect branch below, where each
            // hop can request the mobile route. With an active network, or on Lollipop and later,
            // the connection follows same-protocol redirects itself, and that branch sees only the
            // redirects it does not follow.
            if (!networkActive && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                connection.setInstanceFollowRedirects(false);
            }
            setGuidHeader(connection, context);
            // getOutputStream opens the connection itself, and closing the stream pushes the
            // buffered bytes out before the status is read. The else branch opens the connection
            // explicitly.
            if (reqMethod == 1 && !TextUtils.isEmpty(payload)) {
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
                dos.write(payload.getBytes("UTF-8"));
                dos.flush();
                dos.close();
            } else {
                connection.connect();
            }
            // Blocks until the status line arrives, within the read timeout; a timeout here is
            // caught as SocketTimeoutException and reported as 80005.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The response is parsed before the body stream is consumed. A null result leaves
                // authCode, needRetry and the trace info untouched, while code and body are still
                // set.
                ResponseInfo responseInfo = ResponseParser.parse(context, connection);
                resultEntity.code = 0;
                resultEntity.body = FileUtils.readStream(connection.getInputStream());
                if (responseInfo != null) {
                    resultEntity.authCode = responseInfo.authCode;
                    resultEntity.needRetry = responseInfo.needRetry;
                    EventReporter.getEvent(reqId).setTraceInfo(responseInfo.traceInfo);
                }
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // redirectCount counts the hops already taken. A request that starts at 0 can
                // follow 10 redirects; the response received at count 10 is reported as 80001
                // instead of being followed.
                if (redirectCount < 10) {
                    redirectCount++;
                    // If the Location header is missing, the null reaches isHttps in the next
                    // call. The resulting NullPointerException is caught by this method's
                    // Throwable handler and reported as 80001.
                    String redirectUrl = connection.getHeaderField("Location");
                    // redirectFlag picks the next method: empty or "0" keeps GET, and any other
                    // value switches to POST. Because payload is passed as null, a POST hop sends
                    // no body and goes through connect().
                    ResponseInfo responseInfo = ResponseParser.parseRedirect(connection);
                    EventReporter.getEvent(reqId).setTraceInfo(responseInfo.traceInfo);
                    int nextReqMethod = 0;
                    if (!TextUtils.isEmpty(responseInfo.redirectFlag) && !responseInfo.redirectFlag.equals("0")) {
                        nextReqMethod = 1;
                    }
                    // The next hop drops the caller's headers and payload and passes false for
                    // both useDomainSwap and ssoFlow, so a redirected HTTPS hop dials its Location
                    // host directly. Returning here hands the caller the last hop's result.
                    return performRequest(context, redirectUrl, null, null, network, redirectCount, reqId, nextReqMethod, false, apiTag, false);
                } else {
                    errorMsg = "请求网络异常-Redirect more than 10 times";
                    errorCode = 80001;
                    resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg);
                    EventReporter.getEvent(reqId).setMessage("Redirect more than 10 times" + "resultCode:" + errorCode).setCode(errorCode).setDescription(errorMsg);
                }
            } else {
                // Every status other than 200 and 302, including 404 on this plain path, is
                // reported as 80002; the actual status appears only in the event message.
                errorMsg = "响应码错误";
                errorCode = 80002;
                resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg);
                EventReporter.getEvent(reqId).setMessage("sendPreLoginRequest response code ：" + responseCode).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = 80005;
            errorMsg = "Socket超时异常";
            resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg + "-" + apiTag + "-" + e.getMessage());
            EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + " doPost SocketTimeoutException -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            errorCode = 80006;
            errorMsg = "域名解析异常";
            resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg + "-" + apiTag + "-" + e.getMessage());
            EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + "doPost UnknownHostException -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);

        } catch (IOException e) {
            e.printStackTrace();
            errorCode = 80007;
            errorMsg = "IO异常";
            // Each handler builds the message as fixed text, then apiTag, then the exception
            // message, joined by "-". For example, apiTag "login" with the message "reset" gives
            // "IO异常-login-reset".
            resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg + "-" + apiTag + "-" + e.getMessage());
            EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + "doPost IOException -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);

        } catch (Throwable e) {
            e.printStackTrace();
            errorCode = 80001;
            errorMsg = "请求网络异常";
            resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg + "-" + apiTag + "-" + e.toString());
            EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + "doPost Throwable -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);
        }
        return resultEntity;
    }

    /**
     * Always sends a POST. Unlike sendRequest, body is not used for errors. Any status other than
     * 200 leaves body as the new PostResult had it, with responseCode holding the status. An
     * exception fills error from ErrorUtil and blanks authCode and token. Error codes go only to
     * the event. Only Exception is caught, so Errors reach the caller.
     */
    public static PostResult doPost(Context context, String address, Map<String, String> headers, String payload, Network network, boolean zhengwuSetCookie, int redirectCount, String reqId) {
        PostResult postResult = new PostResult();
        String errorMsg;
        int errorCode;
        try {
            boolean networkActive = NetworkUtil.isNetworkActive(context);
            if (redirectCount > 0) {
                if (!networkActive && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    enableMobileRoute(context, address);
                }
            }
            URL url = new URL(address);
            HttpURLConnection connection;
            if (network != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                connection = (HttpURLConnection) network.openConnection(url);
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestProperty("accept", "*/*");
            applyHeaders(connection, headers);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.addRequestProperty("Accept-Charset", "UTF-8");
            connection.addRequestProperty("reqId", reqId);
            connection.addRequestProperty("deviceId", DeviceInfoUtil.getLogDeviceId(context));

            if (!networkActive && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                connection.setInstanceFollowRedirects(false);
            }
            setGuidHeader(connection, context);
            // With zhengwuSetCookie set, stored cookies are not sent. In exchange, parseCookies
            // reads Log-Level and gw_auth from the response.
            if (!zhengwuSetCookie) {
                // getCookies checks against this hop's address, so on a redirect the stored
                // cookies are sent only if their domain segment appears in the new Location.
                String cookies = getCookies(context, address);
                if (!TextUtils.isEmpty(cookies) && cookies.length() > 0) {
                    connection.setRequestProperty("Cookie", cookies);
                }
            }
            // Because this method is always POST, the body is written whenever payload is
            // non-empty, whatever the caller intends.
            if (!TextUtils.isEmpty(payload)) {
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
                dos.write(payload.getBytes("UTF-8"));
                dos.flush();
                dos.close();
            } else {
                connection.connect();
            }
            // The status is stored before branching, so callers can read it for 302 and error
            // statuses, which set no body.
            postResult.responseCode = connection.getResponseCode();
            if (postResult.responseCode == HttpURLConnection.HTTP_OK) {
                // parseCookies runs before the body is read and saves any GRAYNUMBER cookies. It
                // never assigns token, so token comes back exactly as ResponseInfo holds it.
                ResponseInfo responseInfo = parseCookies(context, connection, zhengwuSetCookie);
                postResult.body = FileUtils.readStream(connection.getInputStream());
                if (responseInfo != null) {
                    postResult.authCode = responseInfo.authCode;//authorizationCode
                    postResult.token = responseInfo.token;//token
                }
            } else if (postResult.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // Same 10-hop limit as sendRequest. When the limit is reached, only an event is
                // recorded and responseCode stays 302.
                if (redirectCount < 10) {
                    redirectCount++;
                    String redirectUrl = connection.getHeaderField("Location");
                    // The next hop keeps zhengwuSetCookie and stays a POST, but headers and payload
                    // are dropped, so the request body is empty.
                    return doPost(context, redirectUrl, null, null, network, zhengwuSetCookie, redirectCount, reqId);
                } else {
                    errorMsg = "请求网络异常-Redirect more than 10 times";
                    errorCode = 80001;
                    EventReporter.getEvent(reqId).setMessage("Redirect more than 10 times" + "resultCode:" + errorCode).setCode(errorCode).setDescription(errorMsg);
                }
            } else {
                errorMsg = "响应码错误";
                errorCode = 80002;
                EventReporter.getEvent(reqId).setMessage("doPost Http response code ：" + postResult.responseCode + "resultCode:" + errorCode).setCode(errorCode).setDescription(errorMsg + "-response code : " + postResult.responseCode).setRequestParam(payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
            postResult.error = ErrorUtil.describe(e);
            postResult.authCode = "";
            postResult.token = "";
            if (e instanceof SocketTimeoutException) {
                errorCode = 80005;
                errorMsg = "Socket超时异常";
                EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + " doPost SocketTimeoutException -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);
            } else if (e instanceof UnknownHostException) {
                errorCode = 80006;
                errorMsg = "域名解析异常";
                EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + "doPost UnknownHostException -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);
            } else if (e instanceof IOException) {
                errorCode = 80007;
                errorMsg = "IO异常";
                EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + "doPost IOException -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);
            } else {
                errorCode = 80001;
                errorMsg = "请求网络异常";
                EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + "doPost Throwable -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);
            }
        }
        return postResult;
    }

    /**
     * Reads only response headers. With zhengwuSetCookie, it passes the first Log-Level value to
     * EventReporter and sets authCode from any Set-Cookie line containing gw_auth; if several
     * lines match, the last one wins. In both modes, Set-Cookie lines containing GRAYNUMBER are
     * collected for storage.
     */
    private static ResponseInfo parseCookies(Context ctx, HttpURLConnection connection, boolean zhengwuSetCookie) {
        ResponseInfo responseInfo = new ResponseInfo();
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        if (zhengwuSetCookie) {
            List<String> list = headerFields.get("Log-Level");
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    String logLevel = list.get(0);
                    if (!TextUtils.isEmpty(logLevel)) {
                        EventReporter.setLogLevel(ctx, logLevel);
                    }
                }
            }
        }
        try {
            List<String> setCookieLines = headerFields.get("Set-Cookie");
            if (setCookieLines != null && !setCookieLines.isEmpty()) {
                Iterator<String> iterator = setCookieLines.iterator();
                StringBuffer buffer = new StringBuffer();
                while (iterator.hasNext()) {
                    String cookieLine = iterator.next();
                    if (zhengwuSetCookie) {
                        if (!TextUtils.isEmpty(cookieLine) && cookieLine.contains("gw_auth")) {
                            responseInfo.authCode = extractCookieValue(cookieLine, "gw_auth");
                        }
                    }
                    // This is a substring test on the whole line, so GRAYNUMBER anywhere in the
                    // line keeps it. Each kept line carries its own ';'-separated attributes,
                    // which getCookies later scans. Lines are joined with no separator between
                    // them.
                    if (!TextUtils.isEmpty(cookieLine) && cookieLine.contains("GRAYNUMBER")) {
                        buffer.append(cookieLine);
                    }
                }
                // Saving only a non-empty buffer means that a response without GRAYNUMBER cookies
                // keeps the string stored earlier.
                if (!TextUtils.isEmpty(buffer.toString()))
                    SharedPrefs.putString(ctx, "cookies", buffer.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseInfo;
    }

    /**
     * Returns the flag written by saveDomain, or null when nothing is stored or the read fails.
     * sendHttpsRequest and switchDomain treat null or empty as "no flag yet".
     */
    public static String readSavedDomain(Context context) {
        String savedDomain = null;
        try {
            savedDomain = SharedPrefs.getString(context, "key_s_p_dm", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return savedDomain;
    }

    /**
     * Splits on ';', takes the first segment containing the name, and returns the text between its
     * first and second '='. For example, "gw_auth=abc; Path=/" gives "abc", and "gw_auth=a=b"
     * gives "a". A matching segment with no '=' throws an exception, which is caught, and "" is
     * returned.
     */
    private static String extractCookieValue(String cookieString, String cookieName) {
        String cookieValue = "";
        try {
            String[] split = cookieString.split(";");
            for (int i = 0; i < split.length; i++) {
                if (split[i].contains(cookieName)) {
                    cookieValue = split[i].split("=")[1];
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cookieValue;
    }

    /**
     * Stores the flag that readSavedDomain and switchDomain read; in this class, sendHttpsRequest
     * writes only "1" or "2". A failure is printed and ignored, so the old flag stays in place.
     */
    public static void saveDomain(Context context, String domain) {
        try {
            SharedPrefs.putString(context, "key_s_p_dm", domain);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置GUID到 HTTP Header
     */
    private static void setGuidHeader(HttpURLConnection connection, Context ctx) {
        if (connection == null || ctx == null) {
            return;
        }
        // If reading the GUID fails, the request goes out without a guid header instead of being
        // aborted. A null connection or context skips the header the same way.
        try {
            String guid = DeviceInfoUtil.getUserGUID(ctx);
            connection.setRequestProperty("guid", guid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty map leaves the connection unchanged, and redirect hops always pass null.
     */
    private static void applyHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // setRequestProperty replaces earlier values, so a caller's "accept" overrides the
                // "*/*" set just before this call. The addRequestProperty calls made after it
                // append to caller values instead of replacing them.
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Used only when sendHttpsRequest dials a replacement host. The URL names that replacement
     * host, but certificate checking and the TLS server name use the original host passed in here.
     */
    private static void configureHttps(HttpsURLConnection connection, final String host) {
        // The hostname argument, which is the dialled replacement host, is ignored. The platform's
        // default verifier checks the session against the original host instead.
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
            }
        });
        // Only the layered createSocket(Socket, ...) builds a socket, by wrapping the plain socket
        // the connection has already opened to the dialled address. The cipher-suite methods
        // return empty arrays, and the other overloads return null.
        connection.setSSLSocketFactory(new SSLSocketFactory() {
            @Override
            public String[] getDefaultCipherSuites() {
                return new String[0];
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return new String[0];
            }

            @Override
            public Socket createSocket(Socket socket, String dialledHost, int port, boolean autoClose) {
                SSLSocket ssl = null;
                try {
                    // A handshake timeout of 0 gives a factory whose handshake has no timeout of
                    // its own.
                    SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
                    // The socket is created for the original host, not dialledHost, so TLS treats
                    // the original host as the peer.
                    ssl = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
                    // Enables every TLS 1.2 or later version the socket supports, not only its
                    // default set.
                    List<String> protocols = new ArrayList<>();
                    for (String protocol : ssl.getSupportedProtocols()) {
                        if (protocol.startsWith("TLSv1.2") || protocol.startsWith("TLSv1.3")) {
                            protocols.add(protocol);
                        }
                    }
                    ssl.setEnabledProtocols(protocols.toArray(new String[0]));
                    // setHostname sends the original host as SNI, so the server can present that
                    // host's certificate. setHostname needs API 17, which matches the
                    // JELLY_BEAN_MR1 check in sendHttpsRequest.
                    factory.setHostname(ssl, host);
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
                return ssl;
            }

            @Override
            public Socket createSocket(String s, int i) {
                return null;
            }

            @Override
            public Socket createSocket(String s, int i, InetAddress inetaddress, int j) {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress inetaddress, int i) {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress inetaddress, int i, InetAddress inetaddress1, int j) {
                return null;
            }
        });
    }

    private static boolean isHttps(String address) {
        return address.startsWith("https");
    }

    /**
     * The HTTPS counterpart of sendRequest, with two additions. It can dial a replacement host,
     * and on a 404 it flips the saved domain flag and sets needRetry. needRetry is also set on any
     * exception when a replacement host was used and ssoFlow is false, so the caller can tell
     * those failures apart.
     */
    public static HttpResult sendHttpsRequest(Context context, String address, Map<String, String> headers, String payload, Network network, int redirectCount, String reqId, int reqMethod, boolean useDomainSwap, String apiTag, boolean ssoFlow) {
        HttpResult resultEntity = new HttpResult();
        String errorMsg;
        int errorCode;
        boolean replacedDomain = false;
        String targetUrl;
        try {
            String replacement = AppContextHolder.getReplacementHost();
            boolean networkActive = NetworkUtil.isNetworkActive(context);
            // A null replacement, useDomainSwap false, or an API level below 17 keeps the original
            // address.
            if (useDomainSwap && replacement != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // connect through the replacement host, the original host goes into the Host header
                replacedDomain = true;
                targetUrl = address.replace(NetworkUtil.getHost(context), replacement);
            } else {
                targetUrl = address;
            }
            if (redirectCount > 0) {
                if (!networkActive && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    enableMobileRoute(context, targetUrl);
                }
            }
            URL url = new URL(targetUrl);
            HttpsURLConnection connection;
            if (network != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                connection = (HttpsURLConnection) network.openConnection(url);
            } else {
                connection = (HttpsURLConnection) url.openConnection();
            }
            connection.setRequestProperty("accept", "*/*");
            if (replacedDomain) {
                // The Host header carries the original host, so the request is addressed as if
                // that host had been dialled. It is added before applyHeaders, so a Host entry in
                // the caller's map replaces it.
                connection.addRequestProperty("Host", NetworkUtil.getHost(context));
                configureHttps(connection, NetworkUtil.getHost(context));
            }
            applyHeaders(connection, headers);
            if (reqMethod == 0) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.addRequestProperty("Accept-Charset", "UTF-8");
            connection.addRequestProperty("reqId", reqId);
            connection.addRequestProperty("deviceId", DeviceInfoUtil.getLogDeviceId(context));

            if (!networkActive && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                connection.setInstanceFollowRedirects(false);
            }
            setGuidHeader(connection, context);
            if (reqMethod == 1 && !TextUtils.isEmpty(payload)) {
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
                dos.write(payload.getBytes("UTF-8"));
                dos.flush();
                dos.close();
            } else {
                connection.connect();
            }
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {//成功
                ResponseInfo responseInfo = ResponseParser.parse(context, connection);
                resultEntity.code = 0;
                resultEntity.body = FileUtils.readStream(connection.getInputStream());

                if (responseInfo != null) {
                    resultEntity.authCode = responseInfo.authCode;
                    resultEntity.needRetry = responseInfo.needRetry;
                    EventReporter.getEvent(reqId).setTraceInfo(responseInfo.traceInfo);
                }
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {//域名故障
                // A 404 flips the stored flag: null or empty becomes "1", "2" becomes "1", and "1"
                // or any other value becomes "2". The body stays unset, no event is recorded, and
                // needRetry asks the caller to try again; switchDomain reads the new flag.
                String savedDomain = readSavedDomain(context);
                saveDomain(context, !TextUtils.isEmpty(savedDomain) && !savedDomain.equals("2") ? "2" : "1");
                resultEntity.needRetry = true;
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {//Redirect 并且未超过10次
                if (redirectCount < 10) {
                    redirectCount++;
                    String redirectUrl = connection.getHeaderField("Location");
                    ResponseInfo responseInfo = ResponseParser.parseRedirect(connection);
                    EventReporter.getEvent(reqId).setTraceInfo(responseInfo.traceInfo);
                    int nextReqMethod = 0;
                    if (!TextUtils.isEmpty(responseInfo.redirectFlag) && !responseInfo.redirectFlag.equals("0")) {
                        nextReqMethod = 1;
                    }
                    return performRequest(context, redirectUrl, null, null, network, redirectCount, reqId, nextReqMethod, false, apiTag, false);
                } else {
                    errorMsg = "请求网络异常-Redirect more than 10 times";
                    errorCode = 80001;
                    resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg);
                    EventReporter.getEvent(reqId).setMessage("Redirect more than 10 times" + "resultCode:" + errorCode).setCode(errorCode).setDescription(errorMsg);
                }
            } else {
                errorMsg = "响应码错误";
                errorCode = 80002;
                resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg);
                EventReporter.getEvent(reqId).setMessage("sendPreLoginRequest response code ：" + responseCode).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // replacedDomain is set before any network work, so any failure after a swap counts
            // here. When ssoFlow is true, no failure is marked for retry.
            if (!ssoFlow && replacedDomain) {
                resultEntity.needRetry = true;
            }
            errorCode = 80005;
            errorMsg = "Socket超时异常";
            resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg + "-" + apiTag + "-" + e.getMessage());
            EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + " doPost SocketTimeoutException -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            if (!ssoFlow && replacedDomain) {
                resultEntity.needRetry = true;
            }
            errorCode = 80006;
            errorMsg = "域名解析异常";
            resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg + "-" + apiTag + "-" + e.getMessage());
            EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + "doPost UnknownHostException -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);

        } catch (IOException e) {
            if (!ssoFlow && replacedDomain) {
                resultEntity.needRetry = true;
            }
            e.printStackTrace();
            errorCode = 80007;
            errorMsg = "IO异常";
            resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg + "-" + apiTag + "-" + e.getMessage());
            EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + "doPost IOException -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);

        } catch (Throwable e) {
            if (!ssoFlow && replacedDomain) {
                resultEntity.needRetry = true;
            }
            e.printStackTrace();
            errorCode = 80001;
            errorMsg = "请求网络异常";
            resultEntity.body = ErrorMessageUtil.build(errorCode, errorMsg + "-" + apiTag + "-" + e.toString());
            EventReporter.getEvent(reqId).setMessage("resultCode:" + errorCode + "doPost Throwable -- " + e.getMessage()).setCode(errorCode).setDescription(errorMsg).setRequestParam(payload);
        }
        return resultEntity;
    }

    /**
     * Asks the platform to route traffic for the URL's host over the high-priority mobile
     * connection, and only when that connection is already CONNECTED. Every failure is caught and
     * printed, so callers never see an error.
     */
    public static void enableMobileRoute(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
            // If NetworkInfo is null because the HIPRI type is missing, the exception thrown here
            // is absorbed by the catch below.
            if (mobileInfo.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
                // AddressConverter turns the URL's host into the int address that
                // requestRouteToHost takes.
                int ip = AddressConverter.hostToInt(AddressConverter.extractHost(url));
                Class cls = Class.forName("android.net.ConnectivityManager");
                // The method is found by reflection. If it does not exist, the
                // NoSuchMethodException is caught below. The boolean result is unboxed and
                // discarded, so a refused route is not reported.
                Method method = cls.getMethod("requestRouteToHost", Integer.TYPE, Integer.TYPE);
                ((Boolean) method.invoke(manager, ConnectivityManager.TYPE_MOBILE_HIPRI, ip)).booleanValue();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Rewrites input between the two decoded strings according to the stored flag. No flag
     * replaces domain1 with domain2, "1" replaces domain2 with domain1, and "2" replaces domain1
     * with domain2. Any other flag, or input that lacks the string to replace, comes back
     * unchanged. Every occurrence is replaced, and both strings are decoded again on each call.
     */
    public static String switchDomain(Context context, String input) {
        String savedDomain = readSavedDomain(context);
        String domain1 = XorDecoder.xorDecode(SdkConfig.encodedKeyBytes);
        String domain2 = XorDecoder.xorDecode(SdkConfig.encodedNameBytes);

        if (TextUtils.isEmpty(savedDomain)) {
            return input.replace(domain1, domain2);
        }
        if (savedDomain.equals("1") && input.contains(domain2)) {
            return input.replace(domain2, domain1);
        }
        if (savedDomain.equals("2") && input.contains(domain1)) {
            return input.replace(domain1, domain2);
        }
        return input;
    }

    /**
     * Returns the whole stored string only if an expires segment parses to a future date. A domain
     * segment whose value is not in url gives "" straight away. A past expiry deletes the stored
     * cookies and keeps scanning. No expires segment, or a domain or expires segment without "=",
     * gives "". For "a=1;domain=d;expires=E", a url containing d and a future E give back the whole
     * string.
     */
    private static String getCookies(Context ctx, String url) {
        try {
            String cookies = SharedPrefs.getString(ctx, "cookies", "");
            if (!TextUtils.isEmpty(cookies) && !TextUtils.isEmpty(url)) {
                // The stored string is the joined GRAYNUMBER Set-Cookie lines, so the segments are
                // a mix of cookie pairs and attributes. contains() on the name part copes with the
                // space that follows each ';'.
                String[] split = cookies.split(";");
                for (int i = 0; i < split.length; i++) {
                    String item = split[i];
                    if (item.length() > 0) {
                        String[] parts = item.split("=");
                        if (parts[0].contains("domain") && !url.contains(parts[1])) {
                            return "";
                        }
                        if (parts[0].contains("expires")) {
                            // A date DateParser cannot read gives null, which neither returns nor
                            // deletes anything, so scanning goes on to the next segment.
                            Date expires = DateParser.parse(parts[1]);
                            if (expires != null && expires.after(new Date())) {
                                return cookies;
                            }
                            if (expires != null && expires.before(new Date())) {
                                SharedPrefs.remove(ctx, "cookies");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
