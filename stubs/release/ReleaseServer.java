/*
 * Stand-in for the release servers api.example and cdn.example, which can't be had here: one small
 * HTTPS server on port 443 of this machine. The JVM finds it under both names through the hosts
 * file beside this one (jdk.net.hosts.file) and trusts its certificate (server.p12) through
 * truststore.p12; surefire sets both in pom.xml, and the app's URLs stay as they are. api.example
 * answers /android/release/latest with the release envelope, whose size and SHA-256 are worked out
 * from the APK when the server starts; cdn.example serves that APK, read afresh for each download,
 * under the announced URL.
 *
 * Start, from the project's root: java -cp target/test-classes release.ReleaseServer APK
 * VERSION_CODE VERSION_NAME [NOTES]
 */
package release;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer implements AutoCloseable {
    public static final String STABLE_DOWNLOADS = "https://cdn.example/athlos-android/stable/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;

    public ReleaseServer(Path apk, int versionCode, String versionName, String notes) throws Exception {
        this(apk, versionCode, versionName, notes, STABLE_DOWNLOADS);
    }

    /** Announces the APK under downloads, the base URL that its file name is appended to. */
    public ReleaseServer(Path apk, int versionCode, String versionName, String notes, String downloads)
            throws Exception {
        byte[] bytes = Files.readAllBytes(apk);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        String name = apk.getFileName().toString();
        String envelope = "{\"code\":200,\"data\":{\"apk_url\":" + quote(downloads + name)
                + ",\"sha256\":\"" + sha + "\",\"file_size\":" + bytes.length
                + ",\"version_code\":" + versionCode + ",\"version_name\":" + quote(versionName)
                + ",\"release_notes\":{\"zh\":" + quote(notes) + "}}}";

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/release/server.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/android/release/latest", exchange -> {
            boolean stable = "channel=stable".equals(exchange.getRequestURI().getQuery());
            if (!isHost(exchange, "api.example") || !stable) send(exchange, 404, "text/plain", new byte[0]);
            else send(exchange, 200, "application/json", envelope.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/athlos-android/stable/" + name, exchange -> {
            if (!isHost(exchange, "cdn.example")) send(exchange, 404, "text/plain", new byte[0]);
            else send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
        });
        server.start();
    }

    private static boolean isHost(HttpExchange exchange, String host) {
        String requested = exchange.getRequestHeaders().getFirst("Host");
        return requested != null && requested.replaceFirst(":443$", "").equals(host);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new ReleaseServer(Path.of(args[0]), Integer.parseInt(args[1]), args[2], args.length > 3 ? args[3] : "");
    }
}
