/*
 * Every request enters handle. A path matching a zip added by addPackage gets its raw bytes. Any
 * other path goes to answer, whose JSON is sent with status 200, and an exception becomes a result
 * -1 body. answer reads logUpload and login bodies as JSON before any form parsing. Password and
 * SMS login check only the account and a non-empty secret. Every other endpoint needs APP_ID and a
 * hex HMAC-SHA1 sign over appId, clientType, format, version and paras, where a missing field
 * joins as the text null. Only then are the AES-decrypted paras parsed as a second form. The
 * token-free endpoints return from the first switch, and the rest require a token issued by
 * issueToken, login or social. Access codes are single use because login removes them. Switches
 * are keyed by whatever accessToken value arrives. reports is guarded by synchronizing on itself.
 */
package cn.com.chinatelecom.account.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the account server (a sign-in service): a plain HTTP server on 127.0.0.1 and a
 * free port. It knows the app id and secret the app passes, decodes the SDK's signed and
 * encrypted requests (see AppKeyProvider), and answers each endpoint from what it was sent and
 * what it issued: access codes and pre codes for the number it was started with, tokens, token
 * codes encrypted with the caller's random key, user info, devices, the multi-device switch,
 * social-token checks, the H5 login body and event reports. A wrong signature, an unknown app or
 * an unknown token gets an error result. start() points the SDK at it through the JVM property
 * ctauth.server.
 */
public class AccountServerStub {

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_SECRET = "YOUR_APP_SECRET";
    /** Pairs with ShadowHelper's public key; only the stand-ins hold it. */
    static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgYNDzEEMXv5dEK4mj1YPXt+/8FNaywmc73BNWfV84IUHbu27wnqVD6fLaGVSiji25ERp1CuppLk2/LumuhtcZtaNQ+myVp7hOZOHKlGwy2H84CKPon0rDftHC8YALHOvdncbOFina8x3W8VLLCpZINbg0FJspjGLPec7qB8VmHCeve+09xHIdVMMXUTdVKOO9OPAYWt0bvKu4QiWg5wwtqqAzQCBqlF1J467iD/OUAbJLCES0qDheYtu8Fv+xyFGFd8wloTBX+3iVGYYTLUfefl8+SB69WwMXaG22vM9l/bMDQK5uoqxZDh5Y49rHi4jT4Mxb7oYfgSDq+Ctk0zw/ExGDzaUnUjsfyI4dF8ZDIORX5Ua0ZyC7927spY1l0gG3MoSni90q2I05+tCDzdNrTyMLsygONdcYS6HCQPBBHMTI61h/yYqHcgxzuEEtL2vpCJPVBE+/aHt1GBOwriqiDaTCWUTK9lIu+er+58Y2vjRNrEJfdY2XbwWVKE+UHPq0UexnuJiGvc/wqwkA6nvRZ2prNcPrO4hDcOjCE29aTl37FS8q+mtjP+4n7GtB7Ko0jfSeqDfhYx71wvKkTajYhEWsaImgWYu39V4NgQv/vH1txvLxHpBrTGdCYQhTkP0aqqIt4g0jdu8fl39S0HOnO824mv41IXbUywBABiaCQ/jrVz9gC4ftsbKqwHLSHP/ctDo2MfWtfzOxHQ0BHKpMKlrP+Mgiu1hq30VCpNev7HWKSyaQlLin8EDfSgF0KFDldU3ocManpWOS44dAA2hN4TIKyTKl7fTpVxGk==";

    private final HttpServer server;
    private final String phone;
    private final SecureRandom random = new SecureRandom();
    /** token -> {openId, userId, mobile} */
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessCodes = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> devices = new ConcurrentHashMap<>();
    private final Map<String, String> switches = new ConcurrentHashMap<>();
    public final List<JSONObject> reports = new ArrayList<>();
    /** The resource packages offered: the list entries, and each zip by its path. */
    private final JSONArray packages = new JSONArray();
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    private AccountServerStub(String phone) throws Exception {
        this.phone = phone;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AccountServerStub start(String phone) throws Exception {
        AccountServerStub stub = new AccountServerStub(phone);
        System.setProperty("ctauth.server", stub.baseUrl());
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String newId(String prefix) {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** A token for the stand-in's number, as a login would issue it, with two bound devices. */
    public String issueToken() {
        try {
            String token = newId("AT");
            JSONObject user = new JSONObject();
            user.put("openId", "OID" + phone.hashCode());
            user.put("userId", Math.abs((long) phone.hashCode()));
            user.put("mobile", masked());
            tokens.put(token, user);
            if (!devices.containsKey(phone)) {
                List<JSONObject> list = new ArrayList<>();
                for (String id : new String[]{"dev-1", "dev-2"}) {
                    list.add(new JSONObject().put("deviceId", id).put("userId", user.getLong("userId"))
                            .put("mobileBrand", "Brand").put("createTime", "2026-01-01"));
                }
                devices.put(phone, list);
            }
            return token;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Offers a resource package of the given type and version: a zip of the files and their
     * signed manifest, listed with its signed md5 (a wrong md5 when badSignature is set).
     */
    public void addPackage(String type, String version, Map<String, String> files, boolean badSignature) throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("pkg").toFile();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                java.nio.file.Files.write(new java.io.File(dir, file.getKey()).toPath(), file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new java.util.zip.ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new java.util.zip.ZipEntry("md5.txt"));
            zip.write(ManifestSigner.manifest(dir).getBytes(StandardCharsets.UTF_8));
        }
        String path = "/res/" + type + "_" + version + ".zip";
        zips.put(path, bytes.toByteArray());
        String md5 = badSignature ? "00000000000000000000000000000000" : hex(MessageDigest.getInstance("MD5").digest(bytes.toByteArray()));
        packages.put(new JSONObject().put("version", version).put("resourceUrl", baseUrl() + path)
                .put("resourceType", type).put("md5", sign(md5)));
    }

    private String masked() {
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private void handle(HttpExchange exchange) {
        String reply;
        try {
            String body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (zips.containsKey(path)) {
                byte[] zip = zips.get(path);
                exchange.sendResponseHeaders(200, zip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(zip);
                }
                return;
            }
            reply = answer(path, body).toString();
        } catch (Exception e) {
            reply = "{\"result\":-1,\"msg\":\"" + e + "\"}";
        }
        try {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    private static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("result", code).put("msg", msg);
    }

    private JSONObject answer(String path, String body) throws Exception {
        if (path.equals("/api/logUpload")) {
            synchronized (reports) {
                reports.add(new JSONObject(body));
            }
            return new JSONObject().put("result", 0);
        }
        if (path.equals("/api/login")) {
            return login(new JSONObject(body));
        }
        Map<String, String> form = parse(body);
        if (path.equals("/api/passwordLogin") || path.equals("/api/smsLogin")) {
            String secret = form.get(path.equals("/api/smsLogin") ? "smsCode" : "password");
            if (!phone.equals(form.get("account")) || secret == null || secret.isEmpty()) {
                return error(-20003, "wrong account or password");
            }
            String token = issueToken();
            String paras = "accessToken=" + token + "&openId=" + tokens.get(token).getString("openId")
                    + "&atExpiresIn=3600&refreshToken=" + newId("RT") + "&loginNum=" + masked()
                    + "&timeStamp=" + System.currentTimeMillis();
            return new JSONObject().put("result", 0).put("msg", "success").put("returnParas", "paras=" + encrypt(paras, APP_SECRET));
        }
        if (!APP_ID.equals(form.get("appId"))) {
            return error(-10001, "unknown app");
        }
        String paras = form.get("paras");
        String sign = hex(hmac(APP_SECRET, APP_ID + form.get("clientType") + form.get("format") + form.get("version") + paras));
        if (!sign.equals(form.get("sign"))) {
            return error(-10002, "bad signature");
        }
        Map<String, String> p = parse(new String(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(paras), APP_SECRET), StandardCharsets.UTF_8));
        JSONObject ok = new JSONObject().put("result", 0).put("msg", "success");
        switch (path) {
            case "/api/getMobile": {
                String code = newId("AC");
                accessCodes.put(code, phone);
                JSONObject data = new JSONObject().put("accessCode", code).put("operatorType", "CT")
                        .put("expiredTime", 600000L).put("number", masked());
                return ok.put("data", encrypt(data.toString(), APP_SECRET));
            }
            case "/api/resources":
                return ok.put("intervalTime", 7200).put("detailData", packages.toString());
            case "/api/querySwitch":
                return ok.put("status", switches.getOrDefault(p.get("accessToken"), "0")).put("mobile", p.get("accessToken"));
            case "/api/setSwitch":
                switches.put(p.get("accessToken"), p.get("status"));
                return ok.put("status", p.get("status")).put("mobile", p.get("accessToken"));
            case "/api/deleteDevice": {
                List<JSONObject> list = devices.get(p.get("accessToken"));
                if (list == null) {
                    return error(-30001, "unknown user");
                }
                list.removeIf(d -> d.optString("deviceId").equals(p.get("deviceId")));
                return ok.put("detail", new JSONArray(list));
            }
            case "/api/preCode":
                if (!phone.equals(p.get("account"))) {
                    return error(-20004, "unknown account");
                }
                return ok.put("preCode", newId("PC"));
            case "/api/qqTokenVerify":
            case "/api/weChatCodeVerify":
            case "/api/weChatTokenVerify":
            case "/api/weiboVerify":
                return social(path, p, ok);
            default:
                break;
        }
        JSONObject user = tokens.get(String.valueOf(p.get("accessToken")));
        if (user == null) {
            return error(-20001, "invalid token");
        }
        String mobilePhone = phone;
        switch (path) {
            case "/api/devices":
                return ok.put("detail", new JSONArray(devices.getOrDefault(mobilePhone, new ArrayList<>())));
            case "/api/deleteAllDevices":
                devices.put(mobilePhone, new ArrayList<>());
                return ok.put("detail", new JSONArray());
            case "/api/getTokenByToken":
                return ok.put("accessToken", p.get("accessToken")).put("openId", user.getString("openId")).put("scope", p.get("scope"));
            case "/api/getTokenCodeByToken":
                return ok.put("accessToken", p.get("accessToken")).put("data", encrypt(newId("TC"), p.get("randomKey")));
            case "/api/userInfo":
            case "/api/unifyLessLoginSafe":
                return ok.put("openId", user.getString("openId")).put("mobile", user.getString("mobile")).put("userId", user.getLong("userId"));
            case "/api/cookieForH5":
                return ok.put("data", encrypt("accessToken=" + p.get("accessToken") + "&openId=" + user.getString("openId"), APP_SECRET));
            case "/api/userCenter":
                return ok.put("data", encrypt(new JSONArray()
                        .put(new JSONObject().put("domain", "127.0.0.1").put("key", "accessToken").put("value", p.get("accessToken")))
                        .put(new JSONObject().put("domain", "127.0.0.1").put("key", "openId").put("value", user.getString("openId"))).toString(), APP_SECRET));
            case "/api/clearCookieForH5":
                return ok;
            default:
                return error(-404, "no such endpoint " + path);
        }
    }

    private JSONObject social(String path, Map<String, String> p, JSONObject ok) throws Exception {
        String social = p.containsKey("qqToken") ? p.get("qqToken") : p.containsKey("weiBoToken") ? p.get("weiBoToken")
                : p.containsKey("weChatToken") ? p.get("weChatToken") : p.get("weChatCode");
        if (social == null || social.isEmpty()) {
            return error(-40001, "empty social token");
        }
        String token = issueToken();
        JSONObject user = tokens.get(token);
        ok.put("accessToken", token).put("atExpiresIn", 3600L).put("refreshToken", newId("RT")).put("rfExpiresIn", 7200L)
                .put("mobile", user.getString("mobile")).put("userId", String.valueOf(user.getLong("userId")));
        if (path.equals("/api/weChatTokenVerify")) {
            ok.put("weChatToken", social).put("weChatOpenId", p.get("weChatOpenId"));
        }
        return ok;
    }

    /** The page's login post: ShadowHelper.cinetw's body, answered with a token encrypted with its key. */
    private JSONObject login(JSONObject body) throws Exception {
        JSONObject p = body.has("p") ? body.getJSONObject("p") : body;
        if (!APP_ID.equals(p.optString("appId"))) {
            return error(-10001, "unknown app");
        }
        JSONObject inner = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(p.getString("paras")), APP_SECRET), StandardCharsets.UTF_8));
        if (accessCodes.remove(inner.optString("accessCode")) == null) {
            return error(-20002, "unknown access code");
        }
        String token = issueToken();
        JSONObject user = tokens.get(token);
        JSONObject data = new JSONObject().put("accessToken", token).put("openId", user.getString("openId"))
                .put("atExpiresIn", 3600L).put("refreshToken", newId("RT")).put("rfExpiresIn", 7200L)
                .put("desenPhone", masked()).put("timeStamp", System.currentTimeMillis()).put("status", "0");
        return new JSONObject().put("result", 0).put("msg", "success")
                .put("responseData", encrypt(data.toString(), inner.getString("randomKey")));
    }

    /** Signs text with the private key, as RsaCrypto.decrypt with the public key reads it. */
    public static String sign(String text) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String encrypt(String text, String key) throws Exception {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key));
    }

    static byte[] aes(int mode, byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, String> parse(String form) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
