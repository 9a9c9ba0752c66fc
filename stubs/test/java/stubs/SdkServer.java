package stubs;

import com.android.ads.util.CipherUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK server (the www1, www2 and www3 sdk-service.example hosts): an HTTP server
 * on loopback that the JVM reaches as its HTTP proxy, so the app's URLs stay as they are. It does
 * the server's side of each call from what the app sends, and keeps every request it got.
 */
public class SdkServer {
    /** One request: its host, path, and the decrypted data= text. */
    public static class Call {
        public final String host;
        public final String path;
        public final String payload;

        Call(String host, String path, String payload) {
            this.host = host;
            this.path = path;
            this.payload = payload;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** The priority lists and the config that the server hands out, as JSON objects. */
    public volatile String priorityJson = "{}";
    public volatile String configJson = "{}";
    /** While set, every call fails with HTTP 500. */
    public volatile boolean failing;

    private final HttpServer server;

    public SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the JVM's plain-HTTP proxy at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public List<Call> calls(String host, String path) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.host.startsWith(host + ".") && call.path.equals(path)) {
                found.add(call);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestURI().getHost();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String payload = CipherUtil.decrypt(param(body, "data"));
            calls.add(new Call(host, path, payload));
            if (failing) {
                respond(exchange, 500, "{\"code\":1}");
                return;
            }
            JSONObject answer = new JSONObject().put("code", 0).put("timestamp", System.currentTimeMillis() / 1000);
            switch (host + path) {
                case "www1.sdk-service.example/sign.php":
                case "www2.sdk-service.example/stamp.php":
                    break;
                case "www1.sdk-service.example/signature.php":
                    String referrer = new JSONObject(payload).getString("referrer");
                    JSONObject channel = new JSONObject()
                            .put("ch", param(referrer, "utm_source"))
                            .put("sub_ch", param(referrer, "utm_campaign"));
                    answer.put("msg", CipherUtil.encrypt(channel.toString()));
                    break;
                case "www3.sdk-service.example/signature.php":
                    answer.put("data", CipherUtil.encrypt(priorityJson));
                    break;
                case "www3.sdk-service.example/config.php":
                    answer.put("data", CipherUtil.encrypt(configJson));
                    break;
                default:
                    respond(exchange, 404, "{}");
                    return;
            }
            respond(exchange, 200, answer.toString());
        } catch (Exception e) {
            respond(exchange, 400, "{}");
        }
    }

    /** A value of a form or query text such as "a=1&b=2", URL-decoded; "" when absent. */
    private static String param(String text, String name) {
        for (String pair : text.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
