// Stand-in server on a loopback port for what the app reaches over the network: the game's web
// server (files from a folder), the update server (POST /update answers the newest release it was
// given) and WeChat's sign-in service (POST to the access-token path answers tokens made from
// appid and code, or an error when there is no code). With the query "chunked" an answer is sent
// in chunks, without a length.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    public static final String TOKEN_PATH = "/sns/oauth2/access_token";
    private final HttpServer server;
    private final File root;
    private JsonObject release;

    public StubServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // 记录一个发布版本和它安装包的地址；只保留最新的版本
    public synchronized void release(String version, String apkUrl) {
        if (release == null || number(version) > number(release.get("version").getAsString())) {
            release = new JsonObject();
            release.addProperty("version", version);
            release.addProperty("url", apkUrl);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static int number(String version) {
        return Integer.parseInt(version.replace(".", ""));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            File file = new File(root, path);
            if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JsonObject reply;
        // Only a POST form body is read here; WeChat's access-token endpoint takes a GET with
        // query parameters, which this stub treats as a file lookup instead.
        if (TOKEN_PATH.equals(path)) {
            reply = token(form.get("appid"), form.get("code"));
        } else {
            synchronized (this) {
                reply = release;
            }
            if (reply == null) {
                send(exchange, 404, "no release".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject token(String appid, String code) {
        JsonObject reply = new JsonObject();
        // Only an empty or missing code fails; secret and grant_type are never checked, and any
        // other code gives tokens built from its text, whereas WeChat needs a valid secret and
        // rejects unknown or reused codes.
        if (code == null || code.isEmpty()) {
            reply.addProperty("errcode", 40029);
            reply.addProperty("errmsg", "invalid code");
            return reply;
        }
        reply.addProperty("access_token", "access_" + appid + "_" + code);
        reply.addProperty("expires_in", 7200);
        reply.addProperty("refresh_token", "refresh_" + appid + "_" + code);
        reply.addProperty("openid", "openid_" + appid + "_" + code);
        reply.addProperty("unionid", "union_" + appid + "_" + code);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, "chunked".equals(exchange.getRequestURI().getQuery()) ? 0 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
