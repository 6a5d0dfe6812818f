/*
 * Stand-in for the server-list backend, which can't be had here: HTTPS on this machine, with the
 * certificate in stubs/backend/backend.p12 (password "backend"). A POST answers the list file
 * stubs/backend/lists/<X-Token>.json (404 when there is none for that token); a GET of
 * flags/<code>.png answers the placeholder flag stubs/backend/flag.png.
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Backend {
    private static final Path DIR = Paths.get("stubs", "backend");
    private static final char[] PASSWORD = "backend".toCharArray();

    /** Listens on 127.0.0.1:port until stop(0). */
    public static HttpsServer start(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", Backend::answer);
        server.start();
        return server;
    }

    /** Holds the backend's key and trusts its certificate, so a client can use it too. */
    public static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR.resolve("backend.p12").toFile())) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        // Some trust managers (Conscrypt's) take only certificate entries, not key entries.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("backend", store.getCertificate("backend"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Path file = null;
        if (exchange.getRequestMethod().equals("POST")) {
            file = DIR.resolve("lists").resolve(exchange.getRequestHeaders().getFirst("X-Token") + ".json");
        } else if (exchange.getRequestURI().getPath().matches("/flags/\\w+\\.png")) {
            file = DIR.resolve("flag.png");
        }
        if (file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
