/*
 * Stand-in for the While W Airport backend, which cannot be had: a small plain-JDK HTTP server with its
 * state in memory, loaded at start from the data files in stubs/data (system property
 * "whilewairport.data" overrides the folder). It speaks the protocol of sync.WithingsAPI:
 * POST /api/{name}, form-encoded parameters, reply {"status":"OK","data":...} or
 * {"status":"ERROR","error":"CODE"}, session cookie WWSESSION.
 * Run: java com.torvenor.android.whilewairport.server.WWServer [port]   (default 8080, 127.0.0.1 only)
 */
package com.torvenor.android.whilewairport.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WWServer implements HttpHandler {

    /** A call of the protocol: returns the reply's data. */
    interface Call {
        Object run(Req r) throws ApiError;
    }

    /** An error reply {"status":"ERROR","error":code}. */
    static class ApiError extends Exception {
        ApiError(String code) {
            super(code);
        }
    }

    /** One request: its parameters and session. */
    static class Req {
        Map<String, String> params = new HashMap<String, String>();
        Store.User user;
        String newSession;

        String get(String name) throws ApiError {
            String v = params.get(name);
            if (v == null) throw new ApiError("PARAM_ERROR");
            return v;
        }

        String opt(String name) {
            return params.get(name);
        }

        /** The parameter, "" when missing. */
        String text(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        int getInt(String name) throws ApiError {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                throw new ApiError("PARAM_ERROR");
            }
        }

        Store.User me() throws ApiError {
            if (user == null) throw new ApiError("NOT_LOGGED");
            return user;
        }
    }

    private final Map<String, Call> calls = new HashMap<String, Call>();
    private final Map<String, Store.User> sessions = new HashMap<String, Store.User>();
    private final SecureRandom random = new SecureRandom();
    final Store store;
    private HttpServer http;

    public WWServer() throws IOException {
        this(System.getProperty("whilewairport.data", "stubs/data"));
    }

    public WWServer(String dataDir) throws IOException {
        store = new Store(dataDir);
        AccountCalls.register(this);
        PlaceCalls.register(this);
        PeopleCalls.register(this);
        MessageCalls.register(this);
    }

    void add(String name, Call call) {
        calls.put(name, call);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        WWServer server = new WWServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("While W Airport stand-in server on http://127.0.0.1:" + server.getPort());
    }

    String newSession(Store.User u) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, u);
        return token;
    }

    void dropSession(String token) {
        if (token != null) sessions.remove(token);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        Req r = new Req();
        parse(ex.getRequestURI().getRawQuery(), r.params);
        parse(new String(readAll(ex.getRequestBody()), "UTF-8"), r.params);
        String token = cookie(ex);
        r.user = token == null ? null : sessions.get(token);
        r.params.put("_session", token == null ? "" : token);

        if (path.startsWith("/img/")) {
            // pictures (avatars, logos, icons) are placeholders: a solid square, its colour taken from the path;
            // a plain stream type, so that URL.getContent() hands the app an InputStream, as on the device
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, 0);
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((path.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.8f);
            for (int i = 0; i < 48 * 48; i++) image.setRGB(i % 48, i / 48, rgb);
            ImageIO.write(image, "png", ex.getResponseBody());
            ex.close();
            return;
        }
        Call call = null;
        if (path.startsWith("/api/")) call = calls.get(path.substring(5));
        else if (path.equals("/c2dm.php")) call = calls.get("c2dm");
        if (call == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            try {
                Object data = call.run(r);
                reply.put("status", "OK");
                reply.put("data", data == null ? JSONObject.NULL : data);
            } catch (ApiError e) {
                reply.put("status", "ERROR");
                reply.put("error", e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        if (r.newSession != null) ex.getResponseHeaders().add("Set-Cookie", "WWSESSION=" + r.newSession + "; Path=/");
        // picture paths of the data files are served by this server
        String host = "http:\\/\\/" + ex.getRequestHeaders().getFirst("Host");
        byte[] body = reply.toString().replace("\"\\/img\\/", "\"" + host + "\\/img\\/").getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith("WWSESSION=")) return part.substring(10);
        }
        return null;
    }

    private static void parse(String s, Map<String, String> into) throws IOException {
        if (s == null || s.length() == 0) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(URLDecoder.decode(pair, "UTF-8"), "");
            else into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        return buf.toByteArray();
    }
}
