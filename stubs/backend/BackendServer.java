/*
 * Runs an HTTPS server whose only path is /api/rest/user/setFirebaseId: non-POST gets 405, a
 * missing or empty Authorization gets 401, otherwise the firebase_id and device_id headers present
 * are stored under that Authorization and echoed back with it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend at backend.example:8445, which can't be had here: an HTTPS server
 * that serves only POST /api/rest/user/setFirebaseId. For each Authorization value it keeps the
 * firebase_id and device_id it was sent, and answers with what it stored. Its key is read from
 * javax.net.ssl.keyStore / keyStorePassword.
 */
public class BackendServer {
    private final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public BackendServer(int port) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/rest/user/setFirebaseId", this::setFirebaseId);
        server.start();
    }

    private void setFirebaseId(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "POST only");
        } else if (auth == null || auth.isEmpty()) {
            answer(exchange, 401, "Authorization required");
        } else {
            Map<String, String> sent = new LinkedHashMap<>();
            for (String name : new String[] {"firebase_id", "device_id"}) {
                String value = exchange.getRequestHeaders().getFirst(name);
                if (value != null) {
                    sent.put(name, value);
                }
            }
            registrations.put(auth, sent);
            answer(exchange, 200, auth + " " + registrations.get(auth));
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new BackendServer(8445);
        System.out.println("Backend stand-in listening on port 8445");
    }
}
