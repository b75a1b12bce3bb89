package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the weather server's user report route: a form-encoded POST of what the user saw
 * (weather, utc_observed, lat/lon or location_id, ...). A report with a weather and an observation
 * time is kept in {@link #REPORTS} and acknowledged with 200 and no body; anything else is refused.
 */
public final class WeatherReportHandler {
    static final String PATH = "/api/weather/report";
    public static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();

    static void register(StandInServer server) {
        server.http.createContext(PATH, StandInServer.safe(WeatherReportHandler::handle));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.sendText(exchange, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> report = LocationHandler.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (report.getOrDefault("weather", "").isEmpty() || report.getOrDefault("utc_observed", "").isEmpty()) {
            StandInServer.sendText(exchange, 400, "text/plain", "weather and utc_observed required");
            return;
        }
        REPORTS.add(report);
        StandInServer.send(exchange, 200, "text/plain", new byte[0]);
    }
}
