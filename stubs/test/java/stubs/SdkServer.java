package stubs;

import com.android.ads.util.CipherUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the SDK server (the www1, www2 and www3 sdk-service.example hosts): an HTTPS server
 * on loopback, with a certificate made by keytool for *.sdk-service.example, that the JVM reaches
 * through a tunnel set as its HTTPS proxy, so the app's URLs stay as they are. It does the
 * server's side of each call from what the app sends, and keeps every request it got.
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

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final SSLContext ssl;

    public SdkServer() throws Exception {
        Path keys = Files.createTempDirectory("sdk-server").resolve("keys.p12");
        char[] password = "sdk-server".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-alias", "server", "-dname", "CN=sdk-service.example",
                "-ext", "SAN=dns:*.sdk-service.example", "-storetype", "PKCS12", "-keystore", keys.toString(),
                "-storepass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        // Conscrypt, Android's TLS: the JDK's own cannot start once Robolectric has put Conscrypt first.
        ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            }
        });
    }

    /** Points the JVM's HTTPS proxy at this server's tunnel, and has the JVM trust its certificate. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", proxy.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers a proxy's CONNECT, then passes the bytes both ways between the client and the server. */
    private void tunnel(Socket client) throws IOException {
        try (Socket c = client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int last = 0; last != 0x0d0a0d0a; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                last = last << 8 | b;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                try (Socket closed = c) {
                    target.getInputStream().transferTo(c.getOutputStream());
                }
            });
            in.transferTo(target.getOutputStream());
        }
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
            String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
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
