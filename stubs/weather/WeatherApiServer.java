// Stand-in for the current-weather API (no network here). It answers GET /data/2.5/weather?q=NAME
// in that API's JSON (temperatures in Kelvin) from cities.csv, the name matched ignoring case; an
// unknown name gets 404 {"cod":"404","message":"city not found"}. Listens on loopback at the port
// of its argument (0 for any) and prints its address.
package weather;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherApiServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server; the data file is read from stubs/weather/cities.csv under the working folder. */
    public static HttpServer start(int port) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("stubs/weather/cities.csv"));
        Map<String, String[]> cities = new HashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] city = line.split(",");
            cities.put(city[0].toLowerCase(Locale.ROOT), city);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            String name = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (parameter.startsWith("q=")) {
                    name = URLDecoder.decode(parameter.substring(2), "UTF-8");
                }
            }
            String[] c = cities.get(name.trim().toLowerCase(Locale.ROOT));
            String body = c == null ? "{\"cod\":\"404\",\"message\":\"city not found\"}" : String.format(
                    "{\"weather\":[{\"description\":\"%s\",\"icon\":\"%s\"}],\"main\":{\"temp\":%s,\"pressure\":%s,"
                            + "\"humidity\":%s},\"wind\":{\"speed\":%s},\"clouds\":{\"all\":%s},"
                            + "\"sys\":{\"country\":\"%s\",\"sunrise\":%s,\"sunset\":%s},\"name\":\"%s\",\"cod\":200}",
                    c[3], c[4], c[2], c[5], c[6], c[8], c[7], c[1], c[9], c[10], c[0]);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(c == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
