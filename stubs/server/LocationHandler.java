package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's location server: city search (autocomplete) and location info by id,
 * by coordinates (the nearest city) or by the client's address (id=auto). Answers are computed
 * from data/cities.tsv and data/ip.tsv in the JSON forms that the app's location code parses.
 */
final class LocationHandler {
    static final String SEARCH_PATH = "/cgi-bin/location_suggestion_search/index.pl/autocomplete";
    static final String INFO_PATH = "/cgi-bin/location_info/index.pl";

    /** One line of cities.tsv. */
    static final class City {
        String id, name, path, latitude, longitude, elevation, timeZone, seasonMap, featureCode, country, cityId, landscapes;
    }

    static void register(StandInServer server) {
        server.http.createContext(SEARCH_PATH, StandInServer.safe(LocationHandler::search));
        server.http.createContext(INFO_PATH, StandInServer.safe(LocationHandler::info));
    }

    static List<City> cities() throws IOException {
        List<City> result = new ArrayList<>();
        for (String line : Files.readAllLines(StandInServer.data("cities.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            City c = new City();
            c.id = f[0]; c.name = f[1]; c.path = f[2]; c.latitude = f[3]; c.longitude = f[4]; c.elevation = f[5];
            c.timeZone = f[6]; c.seasonMap = f[7]; c.featureCode = f[8]; c.country = f[9]; c.cityId = f[10]; c.landscapes = f[11];
            result.add(c);
        }
        return result;
    }

    /** The city of an id as the app writes it ("gn:123" or "123"), or null. */
    static City find(String id) throws IOException {
        String plain = id.startsWith("gn:") ? id.substring(3) : id;
        for (City c : cities()) {
            if (c.id.equals(plain)) return c;
        }
        return null;
    }

    static Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    /** Form-encoded name=value pairs (a query string or a form body). */
    static Map<String, String> parse(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String term = q.getOrDefault("term", "").trim().toLowerCase(Locale.ROOT);
        int max = Integer.parseInt(q.getOrDefault("max_response_count", "20"));
        StringBuilder sb = new StringBuilder("[");
        int count = 0;
        for (City c : cities()) {
            if (count == max || term.isEmpty()) break;
            if (!c.name.toLowerCase(Locale.ROOT).startsWith(term)) continue;
            if (count++ > 0) sb.append(',');
            sb.append("{\"geoname_id\":").append(str(c.id)).append(",\"name\":").append(str(c.name))
                .append(",\"value\":").append(str(c.name + ", " + c.country)).append('}');
        }
        StandInServer.sendText(exchange, 200, "application/json", sb.append(']').toString());
    }

    private static void info(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        City city = null;
        String id = q.get("id");
        if ("auto".equals(id)) {
            city = find(byAddress(exchange.getRemoteAddress().getAddress().getHostAddress()));
        } else if (id != null) {
            city = find(id);
        } else if (q.containsKey("lat") && q.containsKey("lon")) {
            city = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
        }
        if (city == null) {
            StandInServer.sendText(exchange, 404, "application/json", "{\"error\":{\"id\":\"notFound\",\"message\":\"Location not found\"}}");
            return;
        }
        StandInServer.sendText(exchange, 200, "application/json", "{\"l\":" + toJson(city) + "}");
    }

    private static String byAddress(String address) throws IOException {
        String fallback = null;
        for (String line : Files.readAllLines(StandInServer.data("ip.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            if (f[0].equals(address)) return f[1];
            if (f[0].equals("*")) fallback = f[1];
        }
        return fallback;
    }

    private static City nearest(double lat, double lon) throws IOException {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City c : cities()) {
            if (!c.cityId.isEmpty()) continue;
            double dLat = Double.parseDouble(c.latitude) - lat;
            double dLon = (Double.parseDouble(c.longitude) - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        return best;
    }

    /** A digest of a city's record, with its offset in force appended, as the app compares them. */
    static String digest(City c) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] hash = md5.digest(String.join("\t", c.id, c.name, c.path, c.latitude, c.longitude, c.seasonMap, c.landscapes).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.append('_').append(offset(c)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The offset of a city's time zone in force at the stand-in's clock, as "h:mm" ("2:00", "-5:00"). */
    static String offset(City c) {
        int minutes = ZoneId.of(c.timeZone).getRules().getOffset(Instant.now(StandInServer.clock)).getTotalSeconds() / 60;
        return String.format(Locale.ROOT, "%s%d:%02d", minutes < 0 ? "-" : "", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    static String toJson(City c) throws IOException {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"id\":").append(str(c.id)).append(",\"name\":").append(str(c.name)).append(",\"path\":").append(str(c.path))
            .append(",\"latitude\":").append(str(c.latitude)).append(",\"longitude\":").append(str(c.longitude))
            .append(",\"elevation\":").append(str(c.elevation)).append(",\"e_time_zone\":").append(str(offset(c)))
            .append(",\"season_map\":").append(str(c.seasonMap)).append(",\"feature_code\":").append(str(c.featureCode))
            .append(",\"country_name\":").append(str(c.country)).append(",\"e_digest\":").append(str(digest(c)));
        if (!c.cityId.isEmpty()) {
            sb.append(",\"city\":").append(str(c.cityId)).append(",\"e_city_digest\":").append(str(digest(find(c.cityId))));
        }
        if (!c.landscapes.isEmpty()) {
            sb.append(",\"landscapes\":{\"l\":[");
            String[] items = c.landscapes.split(",");
            for (int i = 0; i < items.length; i++) {
                String[] f = items[i].split(":");
                if (i > 0) sb.append(',');
                sb.append("{\"id\":").append(str(f[0])).append(",\"name\":").append(str(f[1]))
                    .append(",\"v\":").append(str(f[2])).append(",\"geoname_id\":").append(str(c.id)).append('}');
            }
            sb.append("]}");
        }
        return sb.append('}').toString();
    }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\');
            sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
