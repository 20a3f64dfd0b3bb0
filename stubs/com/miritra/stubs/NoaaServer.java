/*
 * Stand-in for NOAA's alerts API (api.weather.gov, a server that can't be reached from here).
 * It serves alert areas from a data file: for the point asked it answers a GeoJSON
 * FeatureCollection of the alerts whose polygon holds it, an empty one when none do, and an error
 * answer for a malformed point or one outside every U.S. area it knows.
 * Start: java ... com.miritra.stubs.NoaaServer PORT stubs/noaa.json
 */
package com.miritra.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers only /alerts/active with a point of latitude and longitude, first testing it against the
 * coverage rings and then against each area's polygon.
 */
public final class NoaaServer extends StandInServer {
    public NoaaServer(int port, Path dataFile) throws Exception {
        super(port, dataFile);
    }

    public static void main(String[] args) throws Exception {
        NoaaServer server = new NoaaServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("NOAA stand-in at " + server.address());
    }

    @Override void handle(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().equals("/alerts/active")) {
            send(exchange, 404, problem(404, "Not Found", "No such resource."));
            return;
        }
        // Other query parameters that the real alerts endpoint takes, such as area or status, are
        // ignored here.
        String point = form(exchange.getRequestURI().getRawQuery()).get("point");
        String[] parts = point == null ? new String[0] : point.split(",");
        double lat, lon;
        try {
            if (parts.length != 2) throw new NumberFormatException();
            lat = Double.parseDouble(parts[0]);
            lon = Double.parseDouble(parts[1]);
        } catch (NumberFormatException error) {
            send(exchange, 400, problem(400, "Bad Request", "Parameter \"point\" is invalid."));
            return;
        }
        boolean covered = false;
        JSONArray regions = data.getJSONArray("coverage");
        for (int i = 0; i < regions.length(); i++) covered |= inside(regions.getJSONArray(i), lon, lat);
        if (!covered) {
            send(exchange, 400, problem(400, "Bad Request", "The point is outside the areas this service covers."));
            return;
        }
        JSONArray features = new JSONArray();
        JSONArray areas = data.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject area = areas.getJSONObject(i);
            if (!inside(area.getJSONArray("polygon"), lon, lat)) continue;
            // Each feature carries only event, headline, severity and expires, while real
            // api.weather.gov alerts also give an id and fields such as areaDesc and onset.
            features.put(new JSONObject().put("type", "Feature")
                    .put("geometry", new JSONObject().put("type", "Polygon")
                            .put("coordinates", new JSONArray().put(area.getJSONArray("polygon"))))
                    .put("properties", new JSONObject().put("event", area.getString("event"))
                            .put("headline", area.getString("headline"))
                            .put("severity", area.getString("severity"))
                            .put("expires", OffsetDateTime.now(ZoneOffset.UTC)
                                    .plusHours(area.getInt("expires_in_hours")).toString())));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/geo+json");
        send(exchange, 200, new JSONObject().put("type", "FeatureCollection").put("features", features));
    }

    /** Ray casting over a ring of [longitude, latitude] pairs. */
    private static boolean inside(JSONArray ring, double x, double y) throws Exception {
        boolean in = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double xi = ring.getJSONArray(i).getDouble(0), yi = ring.getJSONArray(i).getDouble(1);
            double xj = ring.getJSONArray(j).getDouble(0), yj = ring.getJSONArray(j).getDouble(1);
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    private static JSONObject problem(int status, String title, String detail) throws Exception {
        return new JSONObject().put("type", "https://api.weather.gov/problems/BadRequest")
                .put("title", title).put("status", status).put("detail", detail);
    }
}
