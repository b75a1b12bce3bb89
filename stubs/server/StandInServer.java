package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app's own servers (weather and user weather reports, locations, landscapes and showcase, comments, radar tiles,
 * the sale pictures),
 * which can't be had here. One small HTTP server on localhost; each service is a handler of its own in this
 * package that computes its answers from the request and the data files under stubs/server/data.
 * The launcher and the tests start it and point the app at it through the app's own settings.
 */
public final class StandInServer {
    private static StandInServer instance;
    /** The time the handlers answer for; a test may set a clock of its own (a fixed or shifted one). */
    public static volatile java.time.Clock clock = java.time.Clock.systemUTC();

    public final HttpServer http;
    public final String baseUrl;

    private StandInServer(HttpServer http) {
        this.http = http;
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the server once, on a free port of this machine, and returns it. */
    public static synchronized StandInServer start() throws IOException {
        if (instance != null) {
            return instance;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StandInServer server = new StandInServer(http);
        // each service's handler registers its paths here
        http.createContext(CommentServer.PREFIX, safe(new CommentServer()));
        LocationHandler.register(server);
        ShowcaseHandler.register(server);
        LandscapeServer.register(server);
        WeatherHandler.register(server);
        WeatherReportHandler.register(server);
        RadarTileService.register(server);
        SaleImageHandler.register(server);
        http.start();
        instance = server;
        return server;
    }

    /** A data file of the stand-in, under stubs/server/data. */
    public static Path data(String name) {
        return projectDir("stubs/server/data").resolve(name);
    }

    /** A folder of the project, run from its root or from a module beside it. */
    static Path projectDir(String path) {
        Path dir = Paths.get(path);
        return Files.isDirectory(dir) ? dir : Paths.get("..", path);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static HttpHandler safe(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                sendText(exchange, 500, "text/plain", String.valueOf(e));
            }
        };
    }
}
