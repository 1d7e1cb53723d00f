/*
 * Stand-in for the mobile backend's analytics service, for the tests and the example: it takes
 * POSTs of events at /mobile/platform/analytics/events on localhost, checks the application key
 * and the Basic credentials, and answers as that service does. JDK only.
 * Run: java stubs/AnalyticsServer.java PORT APPKEY USERNAME:PASSWORD
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class AnalyticsServer {
    static final String EVENTS_PATH = "/mobile/platform/analytics/events";

    /** The headers and body of one POST to the events path. */
    public static class Request {
        public final Headers headers;
        public final String body;

        Request(Headers headers, String body) {
            this.headers = headers;
            this.body = body;
        }
    }

    /** Every POST to the events path, accepted or not, in the order it came. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private final String appKey;
    private final String authorization;
    private final HttpServer server;

    public AnalyticsServer(int port, String appKey, String credentials) throws IOException {
        this.appKey = appKey;
        this.authorization = "Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Headers headers = exchange.getRequestHeaders();
        if (!EVENTS_PATH.equals(exchange.getRequestURI().getPath())
                || !"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 404, error("Not Found", "No resource at " + exchange.getRequestURI()));
            return;
        }
        received.add(new Request(headers, body));
        int events = countElements(body);
        if (!appKey.equals(headers.getFirst("Oracle-Mobile-APPLICATION-KEY"))
                || !authorization.equals(headers.getFirst("Authorization"))) {
            respond(exchange, 401, error("Unauthorized",
                    "The application key or the credentials are not valid."));
        } else if (events < 0) {
            respond(exchange, 400, error("Bad Request", "The body must be a JSON array of events."));
        } else {
            System.out.println("POST " + EVENTS_PATH + " session "
                    + headers.getFirst("Oracle-Mobile-ANALYTICS-SESSION-ID") + ": " + body);
            respond(exchange, 202, "{\"message\": \"" + events + " events accepted\"}");
        }
    }

    private static String error(String title, String detail) {
        return "{\"title\": \"" + title + "\", \"detail\": \"" + detail + "\", \"o:ecid\": \""
                + UUID.randomUUID() + "\"}";
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The number of elements of a JSON array, or -1 when the text is not one. */
    static int countElements(String text) {
        String s = text.trim();
        if (s.length() < 2 || s.charAt(0) != '[' || s.charAt(s.length() - 1) != ']') {
            return -1;
        }
        int depth = 0;
        int commas = 0;
        boolean inString = false;
        boolean empty = true;
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if ((c == ']' || c == '}') && --depth < 0) {
                return -1;
            } else if (c == ',' && depth == 0) {
                commas++;
            }
            empty &= Character.isWhitespace(c);
        }
        return inString || depth != 0 ? -1 : empty ? 0 : commas + 1;
    }

    public static void main(String[] args) throws IOException {
        AnalyticsServer server = new AnalyticsServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Analytics stand-in listening on http://localhost:" + server.getPort());
    }
}
