/*
 * Stand-in for the vendor server tv.vendor.example, which can't be reached from here: a small
 * HTTPS file server on 127.0.0.1:443. It serves the folder that the build lays out in
 * target/stub/www (the catalogue, posters and videos of stubs/www, and the update under
 * downloads/) with the certificate that the build makes for tv.vendor.example with keytool.
 */
package vendor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorServer {
    private static HttpsServer server;

    private VendorServer() { }

    /**
     * Starts the server once for this JVM and returns it. Called inside the Robolectric sandbox
     * once the app's TLS provider is installed, so that both ends use it.
     */
    public static synchronized HttpsServer start() throws Exception {
        if (server != null) {
            return server;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/stub/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        Path root = Path.of("target/stub/www").toAbsolutePath();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        https.start();
        server = https;
        return server;
    }
}
