package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the radar tile service (the radar screen's Rallelix session), under /radar/:
 * POST authorize/token with the form fields user and password gives a bearer token; GET api/v1/capabilities lists the
 * layers with their frame times; GET api/v1/image/tile/{z}/{x}/{y}/{time}/{id} draws the layer's
 * precipitation for that tile and time as a 256 px PNG. The rain comes from the cells in
 * data/radar/cells.txt, which repeat every 10 degrees and drift with time, so every place has
 * some rain nearby and each frame differs.
 */
final class RadarTileService implements HttpHandler {
    private static final int TILE = 256;
    /** The cells repeat over the map every PERIOD degrees of latitude and longitude. */
    private static final double PERIOD = 10;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /** Radar layers (past frames every 10 minutes), then the hourly and 15-minute forecasts. */
    private static final int[] RADAR_LAYERS = {5, 10, 20, 21};
    private static final int FORECAST = 1;
    private static final int FORECAST_15MIN = 22;
    /** Rain colours from light to heavy, as the radar's legend shows them. */
    private static final int[] COLORS = {0xFF00E182, 0xFF00C855, 0xFF00A541, 0xFF008737, 0xFF006E32,
            0xFF005F28, 0xFFFFEB00, 0xFFF56400, 0xFFEB008C, 0xFF7C007C};

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<double[]> cells = new ArrayList<>();

    static void register(StandInServer server) throws IOException {
        server.http.createContext("/radar/", StandInServer.safe(new RadarTileService()));
    }

    RadarTileService() throws IOException {
        for (String line : Files.readAllLines(StandInServer.data("radar/cells.txt"))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            double[] cell = new double[f.length];
            for (int i = 0; i < f.length; i++) cell[i] = Double.parseDouble(f[i]);
            cells.add(cell);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/radar/".length());
        if (path.equals("authorize/token") && exchange.getRequestMethod().equals("POST")) {
            authorize(exchange);
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            StandInServer.sendText(exchange, 401, "text/plain", "Unauthorized");
        } else if (path.equals("api/v1/capabilities")) {
            StandInServer.sendText(exchange, 200, "application/json", capabilities(Instant.now()));
        } else if (path.startsWith("api/v1/image/tile/")) {
            tile(exchange, path.substring("api/v1/image/tile/".length()).split("/"));
        } else {
            StandInServer.sendText(exchange, 404, "text/plain", "Not found");
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> form = LocationHandler.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.get("user");
        String password = form.get("password");
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            StandInServer.sendText(exchange, 401, "application/json", "{\"error\":\"invalid credentials\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        StandInServer.sendText(exchange, 200, "application/json", "{\"accessToken\":\"" + token + "\",\"expiresIn\":3600}");
    }

    /** The layers' frame times around now; current is the index of the latest frame not after now. */
    static String capabilities(Instant now) {
        StringBuilder json = new StringBuilder("{\"images\":[");
        LocalDateTime radarNow = LocalDateTime.ofInstant(now, ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
        radarNow = radarNow.minusMinutes(radarNow.getMinute() % 10);
        for (int id : RADAR_LAYERS) {
            layer(json, id, radarNow.minusHours(3), radarNow, 10, 18);
            json.append(',');
        }
        LocalDateTime quarter = radarNow.minusMinutes(radarNow.getMinute() % 15);
        layer(json, FORECAST_15MIN, quarter.minusHours(1), quarter, 15, 24 * 4 + 4);
        json.append(',');
        LocalDateTime hour = radarNow.truncatedTo(ChronoUnit.HOURS);
        layer(json, FORECAST, hour, hour, 60, 48);
        return json.append("]}").toString();
    }

    private static void layer(StringBuilder json, int id, LocalDateTime first, LocalDateTime current, int stepMinutes, int count) {
        json.append("{\"id\":").append(id).append(",\"extent\":{\"minZoom\":2},\"times\":{\"available\":[");
        int currentIndex = 0;
        for (int i = 0; i <= count; i++) {
            LocalDateTime t = first.plusMinutes((long) i * stepMinutes);
            if (!t.isAfter(current)) currentIndex = i;
            json.append(i == 0 ? "" : ",").append('"').append(TIME.format(t)).append('"');
        }
        json.append("],\"current\":").append(currentIndex).append("}}");
    }

    private void tile(HttpExchange exchange, String[] parts) throws IOException {
        if (parts.length != 5) {
            StandInServer.sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        int z = Integer.parseInt(parts[0]);
        int x = Integer.parseInt(parts[1]);
        int y = Integer.parseInt(parts[2]);
        int id = Integer.parseInt(parts[4]);
        Instant time;
        try {
            time = parseTime(URLDecoder.decode(parts[3], StandardCharsets.UTF_8));
        } catch (DateTimeParseException e) {
            StandInServer.sendText(exchange, 400, "text/plain", "Invalid date format: " + parts[3]);
            return;
        }
        boolean known = id == FORECAST || id == FORECAST_15MIN;
        for (int layer : RADAR_LAYERS) known |= layer == id;
        if (!known || z < 0 || z > 20 || y < 0 || y >= (1 << z)) {
            StandInServer.sendText(exchange, 404, "text/plain", "No such tile");
            return;
        }
        StandInServer.send(exchange, 200, "image/png", drawTile(x, y, z, time));
    }

    static Instant parseTime(String text) {
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(text.endsWith("Z") ? text.substring(0, text.length() - 1) : text).toInstant(ZoneOffset.UTC);
        }
    }

    /** Each cell: lat, lon (inside the 10 degree period), radius in degrees, intensity 0-1, drift east and north in degrees an hour. */
    byte[] drawTile(int x, int y, int z, Instant time) throws IOException {
        double hours = time.getEpochSecond() / 3600.0;
        int n = 1 << z;
        BufferedImage image = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < TILE; py++) {
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (py + 0.5) / TILE) / n))));
            double cos = Math.cos(Math.toRadians(lat));
            for (int px = 0; px < TILE; px++) {
                double lon = (x + (px + 0.5) / TILE) / n * 360 - 180;
                double rain = 0;
                for (double[] c : cells) {
                    double dLat = wrap(lat - (c[0] + c[5] * hours));
                    double dLon = wrap(lon - (c[1] + c[4] * hours)) * cos;
                    double d = Math.sqrt(dLat * dLat + dLon * dLon) / c[2];
                    if (d < 1) rain = Math.max(rain, c[3] * (1 - d));
                }
                if (rain > 0.05) {
                    image.setRGB(px, py, COLORS[Math.min(COLORS.length - 1, (int) (rain * COLORS.length))]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The difference folded into [-PERIOD/2, PERIOD/2). */
    private static double wrap(double d) {
        return d - PERIOD * Math.floor(d / PERIOD + 0.5);
    }
}
