// Stand-in for the content server ApiClient calls: answers POST /<call name> on 127.0.0.1 from the request alone.
package app.net.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Each ApiService call is answered with its own request (the models carry no fields); sign and
 * signToken answer the SHA-256 of the request, verify whether "second" is the SHA-256 of "first".
 * Any other path is 404.
 */
public class ContentServer {
    private HttpServer http;

    /** Returns the base URL to hand to the client. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String body = read(exchange.getRequestBody());
        String answer = null;
        if (name.equals("sign") || name.equals("signToken")) {
            answer = new Gson().toJson(digest(body));
        } else if (name.equals("verify")) {
            JsonObject fields = JsonParser.parseString(body).getAsJsonObject();
            answer = String.valueOf(digest(fields.get("first").getAsString()).equals(fields.get("second").getAsString()));
        } else if (isCall(name)) {
            answer = body;
        }
        byte[] bytes = (answer == null ? "no such call: " + name : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isCall(String name) {
        for (Method method : ApiService.class.getMethods()) {
            if (method.getName().equals(name) && !name.endsWith("Async")) {
                return true;
            }
        }
        return false;
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
