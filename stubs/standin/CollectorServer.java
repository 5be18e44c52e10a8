// Stand-in for the error collector server, which can't be had here: a small HTTP server on a
// loopback port that takes POST api/error/ and api/start/, keeps and prints each report, and
// answers 200 for a JSON object and 400 for a body that is not one.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectorServer implements HttpHandler {

    /** Each report taken, with the path it was posted to. */
    public final List<String[]> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CollectorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/error/", this);
        server.createContext("/api/start/", this);
        server.start();
    }

    public String baseURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 400;
        if (exchange.getRequestMethod().equals("POST")) {
            try {
                new JSONObject(body);
                reports.add(new String[] {exchange.getRequestURI().getPath(), body});
                System.out.println("Collector took " + exchange.getRequestURI().getPath() + ": " + body);
                code = 200;
            } catch (JSONException e) {
                System.out.println("Collector refused " + body);
            }
        }
        byte[] answer = (code == 200 ? "{}" : "{\"error\":\"not a JSON object\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
