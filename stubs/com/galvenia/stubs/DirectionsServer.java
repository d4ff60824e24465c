// Stand-in for Google's Directions web service (maps/api/directions/json), which needs Google's
// servers and road data.
package com.galvenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Small HTTP server on 127.0.0.1 answering GET .../maps/api/directions/json?origin=lat,lng&
 * destination=lat,lng with one route whose overview polyline is the straight line from origin to
 * destination, in Google's encoded-polyline format. A missing or malformed origin or destination
 * gets status INVALID_REQUEST and no routes. It has no road data.
 */
public final class DirectionsServer {

    private static final String PATH = "/maps/api/directions/json";

    private final HttpServer server;

    private DirectionsServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on the given port of 127.0.0.1; 0 picks a free port. */
    public static DirectionsServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, DirectionsServer::handle);
        server.start();
        return new DirectionsServer(server);
    }

    /** Runs the server for a manual try: java ... com.galvenia.stubs.DirectionsServer [port]. */
    public static void main(String[] args) throws IOException {
        DirectionsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Directions stand-in listening at " + server.getBaseUrl());
    }

    /** The URL to put the query string after, like http://127.0.0.1:PORT/maps/api/directions/json. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        double[] origin = parseLatLng(query.get("origin"));
        double[] destination = parseLatLng(query.get("destination"));
        String json;
        if (origin == null || destination == null) {
            json = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        } else {
            // Backslash is a valid polyline character and must be escaped in JSON.
            String points = encodePolyline(new double[][]{origin, destination}).replace("\\", "\\\\");
            json = "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"" + points + "\"}}]}";
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** "lat,lng" as {lat, lng}, or null when it is not two numbers within the world's range. */
    private static double[] parseLatLng(String value) {
        if (value == null) return null;
        String[] parts = value.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) return null;
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Google's encoded-polyline format: each coordinate rounded to 1e-5 degrees, stored as the
     * difference from the previous point's, zig-zag signed, then written in 5-bit chunks (low
     * chunk first, 0x20 marking that another follows), each chunk plus 63 as one character.
     */
    static String encodePolyline(double[][] points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long delta, StringBuilder out) {
        long value = delta < 0 ? ~(delta << 1) : delta << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }
}
