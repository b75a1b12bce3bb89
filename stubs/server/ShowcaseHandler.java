package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

/**
 * Stand-in for the landscape server's showcase: the groups and their landscapes, and the showcase's
 * version (the data file's modification time), computed from data/showcase.tsv in the JSON form that
 * the app's showcase model reads.
 */
final class ShowcaseHandler {
    static final String SHOWCASE_PATH = "/api/showcase";
    static final String VERSION_PATH = "/api/showcase/version";

    static void register(StandInServer server) {
        server.http.createContext(SHOWCASE_PATH, StandInServer.safe(ShowcaseHandler::handle));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Path file = StandInServer.data("showcase.tsv");
        String version = Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis()).toString();
        if (exchange.getRequestURI().getPath().equals(VERSION_PATH)) {
            StandInServer.sendText(exchange, 200, "application/json", "{\"versionTimestamp\":" + LocationHandler.str(version) + "}");
            return;
        }
        StringBuilder groups = new StringBuilder();
        int groupCount = 0;
        boolean firstLandscape = true;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f[0].equals("group")) {
                if (groupCount++ > 0) groups.append("]},");
                groups.append("{\"id\":").append(f[1]).append(",\"name\":").append(LocationHandler.str(f[2]))
                    .append(",\"isPremium\":").append(f[3]).append(",\"landscapes\":[");
                firstLandscape = true;
            } else {
                if (!firstLandscape) groups.append(',');
                firstLandscape = false;
                groups.append("{\"id\":").append(f[1]).append(",\"name\":").append(LocationHandler.str(f[2]))
                    .append(",\"version\":").append(f[3]).append(",\"downloads\":").append(f[4]).append(",\"isPremium\":").append(f[5])
                    .append(",\"views\":[");
                String[] views = f[6].isEmpty() ? new String[0] : f[6].split(",");
                for (int i = 0; i < views.length; i++) {
                    groups.append(i > 0 ? "," : "").append(LocationHandler.str(views[i]));
                }
                groups.append("]}");
            }
        }
        if (groupCount > 0) groups.append("]}");
        StandInServer.sendText(exchange, 200, "application/json", "{\"versionTimestamp\":" + LocationHandler.str(version)
            + ",\"totalGroupCount\":" + groupCount + ",\"groups\":[" + groups + "]}");
    }
}
