/*
 * Stand-in for the budget server's JSON API, so that the app can be run here. It serves only
 * what the app calls, GET /api/v1/budgets?start=YYYY-MM-DD&end=YYYY-MM-DD, on 127.0.0.1, and
 * answers from a plain data file (stubs/budget-data.txt), read anew on each request.
 *
 * Run: java stubs/BudgetServer.java <port> <token> [data file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BudgetServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        Path data = Path.of(args.length > 2 ? args[2] : "stubs/budget-data.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/budgets", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"message\":\"Only GET is served\"}");
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"message\":\"Unauthenticated.\"}");
            } else {
                try {
                    LocalDate start = LocalDate.parse(query.getOrDefault("start", ""));
                    LocalDate end = LocalDate.parse(query.getOrDefault("end", ""));
                    send(exchange, 200, budgets(data, start, end));
                } catch (DateTimeParseException e) {
                    send(exchange, 400, "{\"message\":\"start and end must be YYYY-MM-DD dates\"}");
                }
            }
        });
        server.start();
        System.out.println("Budget server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * One entry per budget of the data file; spent[0].sum is the sum of its transactions dated
     * from start to end inclusive, and a budget with none in the range gets an empty spent.
     */
    static String budgets(Path data, LocalDate start, LocalDate end) throws IOException {
        Map<String, String> amounts = new LinkedHashMap<>();
        Map<String, BigDecimal> spent = new HashMap<>();
        for (String line : Files.readAllLines(data)) {
            String[] f = line.trim().split("\\|");
            if (f[0].equals("budget")) {
                amounts.put(f[1], f[2]);
            } else if (f[0].equals("transaction")) {
                LocalDate date = LocalDate.parse(f[1]);
                if (!date.isBefore(start) && !date.isAfter(end)) {
                    spent.merge(f[2], new BigDecimal(f[3]), BigDecimal::add);
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"data\":[");
        int id = 0;
        for (Map.Entry<String, String> budget : amounts.entrySet()) {
            BigDecimal sum = spent.get(budget.getKey());
            json.append(id == 0 ? "" : ",")
                .append("{\"type\":\"budgets\",\"id\":\"").append(++id)
                .append("\",\"attributes\":{\"name\":").append(quote(budget.getKey()))
                .append(",\"auto_budget_amount\":").append(quote(budget.getValue()))
                .append(",\"spent\":[")
                .append(sum == null ? "" : "{\"sum\":" + quote(sum.setScale(2).toPlainString()) + "}")
                .append("]}}");
        }
        return json.append("]}").toString();
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
