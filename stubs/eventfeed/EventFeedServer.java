/*
 * Stand-in for the events feed that the app asks at api.eventfeed.example (a server that can't be
 * had here): a small HTTP server on a free local port. The app's URL stays; the JVM's
 * http.proxyHost and http.proxyPort point it here, and this server sees the whole URL.
 *
 * /api2015pmgutf.php?lat=..&lon=..&klucz=.. answers with the events of its JSON data file that lie
 * within RADIUS_METRES of lat/lon; a request without lat, lon or klucz gets 400, and one that the
 * data file can't answer (it is not a JSON array of events) gets 500. A datetstamp or
 * faketstamp below OFFSET_LIMIT in the file counts seconds from the moment of the request, so that
 * a shipped file stays in the coming week.
 */
package eventfeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventFeedServer {

    public static final double RADIUS_METRES = 50_000;
    private static final long OFFSET_LIMIT = 1_000_000_000L;
    private static final String[] TIMES = {"datetstamp", "faketstamp"};

    private final HttpServer server;
    private final File data;

    public EventFeedServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api2015pmgutf.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 400;
        String body = "lat, lon and klucz are required";
        try {
            if (query.containsKey("lat") && query.containsKey("lon") && query.containsKey("klucz")) {
                body = events(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
                status = 200;
            }
        } catch (NumberFormatException e) {
            body = e.toString();
        } catch (JSONException e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String events(double lat, double lon) throws IOException, JSONException {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONArray near = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < all.length(); i++) {
            JSONObject event = all.getJSONObject(i);
            if (distance(lat, lon, event.getDouble("lat"), event.getDouble("lon")) > RADIUS_METRES) continue;
            for (String time : TIMES) {
                long value = event.optLong(time);
                if (value != 0 && value < OFFSET_LIMIT) event.put(time, now + value);
            }
            near.put(event);
        }
        return near.toString();
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return query;
    }
}
