/*
 * Stand-in for the OpenAI API server, which can't be had here: a local HTTPS server for POST /v1/completions
 * on 127.0.0.1:443, the address that the JVM's hosts file (stubs/hosts) gives api.openai.com. It serves the
 * keystore that the build makes and that the client trusts (javax.net.ssl.trustStore). No language model is
 * behind it: each answer is a plain text made from the prompt.
 */
package openai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CompletionServer {
    private static HttpsServer server;

    //Serves completions to the one API key given; every other key is refused
    public static synchronized void start(String apiKey) throws Exception {
        stop();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Any method and any path under this prefix gets answered.
        server.createContext("/v1/completions", exchange -> answer(exchange, apiKey));
        server.start();
    }
    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange, String apiKey) throws IOException {
        int code;
        JSONObject body;
        try {
            if (("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // A missing or non-string prompt or model drops the connection, where OpenAI
                // answers with a 400 error.
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject choice = new JSONObject().put("text", "\n\nStand-in answer to: " + request.getString("prompt"))
                        .put("index", 0).put("finish_reason", "stop");
                code = 200;
                body = new JSONObject().put("id", "cmpl-" + System.nanoTime()).put("object", "text_completion")
                        .put("created", System.currentTimeMillis() / 1000).put("model", request.getString("model"))
                        .put("choices", new JSONArray().put(choice));
            } else {
                code = 401;
                body = new JSONObject().put("error", new JSONObject().put("message", "Incorrect API key provided.")
                        .put("type", "invalid_request_error").put("code", "invalid_api_key"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
