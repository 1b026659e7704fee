// Stand-in for the shop's cash register: its caller-ID service, which is outside code that can't be had.
// It listens on 127.0.0.1:5055 only. GET /discover answers with the marker that ServerDiscovery looks for;
// GET /android/caller?phone=..&source=.. prints "caller phone=.. source=.." for each call it receives.
// Run: java stubs/CashRegister.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CashRegister {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 5055), 50);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if (path.equals("/discover")) {
                answer(exchange, 200, "SOLDEVIA_CALLER_ID " + server.getAddress().getHostString() + ":5055");
            } else if (path.equals("/android/caller")) {
                System.out.println("caller phone=" + query.get("phone") + " source=" + query.get("source"));
                answer(exchange, 200, "received " + query.get("phone"));
            } else {
                answer(exchange, 404, "not found");
            }
        });
        server.start();
        System.out.println("listening on 127.0.0.1:5055");
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) return values;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
