package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's weather server. For the requested location (request=current or forecast,
 * location=id) it picks, for each moment, the line of data/weather.tsv that matches the city's local
 * month and hour, and answers the current weather or 3-hour forecast intervals in the JSON form that
 * the app's weather records read, as from the provider asked for (else its own): the weather under
 * "weather", the location's digests and the download time beside it. A station's weather (station=id)
 * is that of the city its line of data/stations.tsv names as its place. For request=stations
 * (lat, lon) it answers the stations of data/stations.tsv within STATION_RANGE_KM of that point,
 * nearest first, with their distance. An unknown location, station or request gets an error answer.
 */
final class WeatherHandler {
    static final String PATH = "/cgi-bin/weather/index.pl";
    static final String PROVIDER = "standin";
    static final int FORECAST_HOURS = 72;
    static final double STATION_RANGE_KM = 50;

    static void register(StandInServer server) {
        server.http.createContext(PATH, StandInServer.safe(WeatherHandler::handle));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = LocationHandler.query(exchange);
        String request = q.getOrDefault("request", "");
        if (request.equals("stations")) {
            stations(exchange, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
            return;
        }
        LocationHandler.City city = LocationHandler.find(q.getOrDefault("location", ""));
        String stationId = q.get("station");
        LocationHandler.City place = stationId == null ? city : stationCity(stationId);
        if (city == null || place == null || !(request.equals("current") || request.equals("forecast"))) {
            String what = city == null ? "Unknown location" : place == null ? "Unknown station" : "Unknown request";
            StandInServer.sendText(exchange, 404, "application/json", "{\"error\":{\"id\":\"notFound\",\"message\":\"" + what + "\"}}");
            return;
        }
        Instant now = Instant.now(StandInServer.clock).truncatedTo(ChronoUnit.SECONDS);
        ZoneId zone = ZoneId.of(place.timeZone);
        // the server's own clock (not the one a test sets for the answers), which the app compares with the device's
        StringBuilder sb = new StringBuilder("{\"serverTime\":\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\",");
        sb.append("\"location\":{\"id\":").append(LocationHandler.str(city.id))
            .append(",\"digest\":{\"value\":").append(LocationHandler.str(LocationHandler.digest(city))).append('}');
        if (!city.cityId.isEmpty()) {
            sb.append(",\"cityDigest\":{\"value\":").append(LocationHandler.str(LocationHandler.digest(LocationHandler.find(city.cityId)))).append('}');
        }
        sb.append("},\"downloadTime\":\"").append(now).append('"')
            .append(",\"weather\":{\"provider\":{\"id\":").append(LocationHandler.str(q.getOrDefault("provider", PROVIDER))).append('}')
            .append(",\"updateTime\":{\"value\":\"").append(now).append("\"}");
        if (stationId != null) sb.append(",\"station\":{\"id\":").append(LocationHandler.str(stationId)).append('}');
        if (request.equals("current")) {
            sb.append(",\"observationTime\":{\"value\":\"").append(now).append("\"},");
            items(sb, line(place.id, now.atZone(zone)));
        } else {
            Instant start = now.truncatedTo(ChronoUnit.HOURS);
            Instant finish = start.plus(FORECAST_HOURS, ChronoUnit.HOURS);
            sb.append(",\"lastUpdateTime\":{\"value\":\"").append(start).append("\"}")
                .append(",\"nextUpdateTime\":{\"value\":\"").append(start.plus(3, ChronoUnit.HOURS)).append("\"}")
                .append(",\"intervals\":{\"finish\":\"").append(finish).append("\",\"interval\":[");
            for (Instant t = start; t.isBefore(finish); t = t.plus(3, ChronoUnit.HOURS)) {
                if (t != start) sb.append(',');
                sb.append("{\"start\":\"").append(t).append("\",");
                if (!t.plus(3, ChronoUnit.HOURS).isBefore(finish)) sb.append("\"finish\":\"").append(finish).append("\",");
                items(sb, line(place.id, t.atZone(zone)));
                sb.append('}');
            }
            sb.append("]}");
        }
        StandInServer.sendText(exchange, 200, "application/json", sb.append("}}").toString());
    }

    /** The city of a station's place (stations.tsv), or null for an unknown station. */
    private static LocationHandler.City stationCity(String stationId) throws IOException {
        for (String line : Files.readAllLines(StandInServer.data("stations.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (!f[0].equals(stationId)) continue;
            for (LocationHandler.City c : LocationHandler.cities()) {
                if (c.cityId.isEmpty() && c.name.equals(f[3])) return c;
            }
        }
        return null;
    }

    private static void stations(HttpExchange exchange, double lat, double lon) throws IOException {
        List<String[]> near = new ArrayList<>();
        for (String line : Files.readAllLines(StandInServer.data("stations.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            double km = kilometres(lat, lon, Double.parseDouble(f[4]), Double.parseDouble(f[5]));
            if (km <= STATION_RANGE_KM) near.add(new String[]{f[0], f[1], f[2], f[3], f[4], f[5], String.format(Locale.ROOT, "%.1f", km)});
        }
        near.sort(Comparator.comparingDouble(f -> Double.parseDouble(f[6])));
        StringBuilder sb = new StringBuilder("{\"station\":[");
        for (String[] f : near) {
            if (f != near.get(0)) sb.append(',');
            sb.append("{\"id\":").append(LocationHandler.str(f[0])).append(",\"name\":").append(LocationHandler.str(f[1]))
                .append(",\"type\":").append(LocationHandler.str(f[2])).append(",\"place\":").append(LocationHandler.str(f[3]))
                .append(",\"latitude\":").append(f[4]).append(",\"longitude\":").append(f[5]).append(",\"distance\":").append(f[6]).append('}');
        }
        StandInServer.sendText(exchange, 200, "application/json", sb.append("]}").toString());
    }

    /** The great-circle distance between two points, in km. */
    static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /** The data line of a city for a local time: its month within the line's months, its hour within the line's hours. */
    static String[] line(String cityId, ZonedDateTime local) throws IOException {
        for (String line : Files.readAllLines(StandInServer.data("weather.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (!f[0].equals(cityId)) continue;
            int month = local.getMonthValue(), hour = local.getHour();
            int fromHour = Integer.parseInt(f[3]), toHour = Integer.parseInt(f[4]);
            boolean inHours = fromHour <= toHour ? hour >= fromHour && hour <= toHour : hour >= fromHour || hour <= toHour;
            if (month >= Integer.parseInt(f[1]) && month <= Integer.parseInt(f[2]) && inHours) return f;
        }
        throw new IllegalStateException("no weather data for " + cityId + " at " + local);
    }

    private static void items(StringBuilder sb, String[] f) {
        sb.append("\"temperature\":{\"value\":\"").append(f[5]).append("\"}")
            .append(",\"humidity\":{\"value\":\"").append(f[6]).append("\"}")
            .append(",\"pressure\":{\"value\":\"").append(f[7]).append("\"}")
            .append(",\"wind\":{\"speed\":{\"value\":\"").append(f[8]).append("\"},\"direction\":{\"value\":\"").append(f[9]).append("\"}}")
            .append(",\"sky\":{\"clouds\":{\"value\":\"").append(f[10]).append("\"},\"description\":{\"value\":\"").append(f[14])
            .append("\"},\"precipitation\":{\"mode\":\"").append(f[11])
            .append(f[12].isEmpty() ? "" : "\",\"intensity\":\"" + f[12])
            .append("\",\"amount\":{\"value\":\"").append(f[13]).append("\"}}}");
    }
}
