// Replacement for the two servers that the app reaches and that can't be had here: the StreamRoom api
// (POST /v2/account/active-room) and the viewer site (the files of a folder). One HTTPS server on
// 127.0.0.1:443: the build's hosts file points streamroom.example and viewer-site.example at it, and its
// key is the build's key store, which the app's side trusts as its trust store (see pom.xml).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReplacementServer {
    public static final String API = "/v2/account/active-room";
    private static ReplacementServer running;

    public final HttpsServer http;
    // The viewer site's folder, and the room list: account id to invitation.
    public volatile Path site;
    public final Map<String, String> rooms = new ConcurrentHashMap<>();

    // One server a JVM, as port 443 takes one; a later start hands it the new folder and room list.
    public static synchronized ReplacementServer start(Path site, Map<?, ?> rooms) throws Exception {
        if (running == null) running = new ReplacementServer();
        running.site = site.toAbsolutePath().normalize();
        running.rooms.clear();
        rooms.forEach((account, invitation) -> running.rooms.put(account.toString(), invitation.toString()));
        return running;
    }

    private ReplacementServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext(API, this::api);
        http.createContext("/", this::site);
        http.start();
    }

    // Reads the ID token that the sign-in stand-in issued: 401 when it can't be read, its nonce is not the
    // one sent or it has expired; else whether its account has a room. Any operation but find gets 400.
    public void api(HttpExchange exchange) throws IOException {
        int code = 400;
        String answer = null;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if ("find".equals(body.optString("operation"))) {
                code = 401;
                JSONObject token = new JSONObject(new String(Base64.getUrlDecoder().decode(body.getString("credential")), StandardCharsets.UTF_8));
                if (body.getString("nonce").equals(token.getString("nonce")) && token.getLong("exp") > System.currentTimeMillis() / 1000) {
                    String invitation = rooms.get(token.getString("sub"));
                    answer = new JSONObject().put("active", invitation != null).putOpt("invitation", invitation).toString();
                    code = 200;
                }
            }
        } catch (JSONException | IllegalArgumentException unreadable) {
        }
        send(exchange, code, answer == null ? null : answer.getBytes(StandardCharsets.UTF_8));
    }

    // The viewer site: a GET for a file in the folder gets it, any other path 404.
    private void site(HttpExchange exchange) throws IOException {
        Path file = site.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(site) && Files.isRegularFile(file);
        send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : null);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
