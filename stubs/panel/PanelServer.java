// Stand-in for the IPTV panel (player_api.php and xmltv.php), serving stubs/panel/data: java stubs/panel/PanelServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Answers GET /player_api.php?username=U&password=P&action=A with the JSON list that the action
 * names ([] for an unknown one), and GET /xmltv.php?username=U&password=P with an XMLTV guide whose
 * programmes run one after another from the start of the current hour, local time. A wrong user or
 * password gets the panel's refusal. Binds to 127.0.0.1; port 0 (the default) picks a free port,
 * which is printed.
 */
public class PanelServer {
    private static final Set<String> ACTIONS = Set.of("get_live_streams", "get_live_categories",
            "get_vod_streams", "get_vod_categories", "get_series", "get_series_categories");
    private static final Path DATA = Paths.get("stubs", "panel", "data");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/player_api.php", exchange -> {
            Map<String, String> query = query(exchange);
            if (!signedIn(query)) {
                send(exchange, 200, "application/json", "{\"user_info\":{\"auth\":0}}");
            } else if (ACTIONS.contains(query.get("action"))) {
                send(exchange, 200, "application/json", read(query.get("action") + ".json"));
            } else {
                send(exchange, 200, "application/json", "[]");
            }
        });
        server.createContext("/xmltv.php", exchange -> {
            if (signedIn(query(exchange))) {
                send(exchange, 200, "application/xml", xmltv());
            } else {
                send(exchange, 401, "text/plain", "Unauthorized");
            }
        });
        server.start();
        System.out.println("Panel stand-in listening on port " + server.getAddress().getPort());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static boolean signedIn(Map<String, String> query) throws IOException {
        Properties user = new Properties();
        user.load(new StringReader(read("user.properties")));
        return user.getProperty("username").equals(query.get("username"))
                && user.getProperty("password").equals(query.get("password"));
    }

    /** The guide from programmes.tsv (channel, minutes, title), laid out from the current hour. */
    private static String xmltv() throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        Set<String> channels = new LinkedHashSet<>();
        Map<String, Calendar> next = new HashMap<>();
        StringBuilder programmes = new StringBuilder();
        List<String> lines = Files.readAllLines(DATA.resolve("programmes.tsv"), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t", 3);
            channels.add(fields[0]);
            Calendar start = next.computeIfAbsent(fields[0], c -> (Calendar) hour.clone());
            String from = format.format(start.getTime());
            start.add(Calendar.MINUTE, Integer.parseInt(fields[1]));
            programmes.append("  <programme start=\"").append(from).append("\" stop=\"")
                    .append(format.format(start.getTime())).append("\" channel=\"").append(escape(fields[0]))
                    .append("\"><title>").append(escape(fields[2])).append("</title></programme>\n");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String channel : channels) {
            xml.append("  <channel id=\"").append(escape(channel)).append("\"><display-name>")
                    .append(escape(channel)).append("</display-name></channel>\n");
        }
        return xml.append(programmes).append("</tv>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(file)), StandardCharsets.UTF_8);
    }

    /** Sends the body with its Content-Length, which the app's download divides by. */
    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
