// Stand-in for the Hmag desktop host, which can't be had here; see the README. Run as
// `java stubs/HmagHost.java PORT HOST_ID`; it listens on 127.0.0.1 only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class HmagHost {
    public static void main(String[] args) throws IOException {
        String hostId = args[1], session = "hmag_session=" + UUID.randomUUID(), instanceId = UUID.randomUUID().toString();
        AtomicInteger completedTurns = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (route.equals("GET /")) {
                // The workspace's sign-in: a new session cookie for each start.
                exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
                send(exchange, 200, "Hmag workspace of " + hostId);
            } else if (route.equals("GET /api/task-completion")) {
                if (cookie == null || !cookie.contains(session)) send(exchange, 401, "signed out");
                else send(exchange, 200, "{\"hostId\":\"" + hostId + "\",\"instanceId\":\"" + instanceId
                        + "\",\"completedTurns\":" + completedTurns.get() + "}");
            } else if (route.equals("POST /api/turns")) {
                send(exchange, 200, String.valueOf(completedTurns.incrementAndGet()));
            } else {
                send(exchange, 404, "not found");
            }
        });
        server.start();
        System.out.println("Hmag host " + hostId + " on http://127.0.0.1:" + args[0]);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
