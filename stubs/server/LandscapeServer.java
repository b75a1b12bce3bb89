package server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the landscape servers (the app's landscapes.example, appdata.landscapes.example and
 * landscape.example, which its server setting points here): a server landscape's files under
 * /l/{short id}/ (its manifest landscape.ywlj, and as plain placeholders its photo, sky mask,
 * preview and thumbnail: the land a solid shape in the landscape's own colour under a flat sky,
 * with its name), a built-in landscape's cover under /landscape/cover/, the season drawings of a
 * built-in landscape that fetches them (/landscape/{path}/{season}_{version}.zip, holding the
 * placeholder drawings that the app's assets have for it), and a random showcase
 * landscape other than the current one at /api/randomize_landscape. The landscapes are those of
 * data/showcase.tsv and data/cities.tsv.
 */
final class LandscapeServer {
    static final String FILES_PATH = "/l/";
    static final String COVER_PATH = "/landscape/cover/";
    static final String SEASONS_PATH = "/landscape/";
    static final String RANDOM_PATH = "/api/randomize_landscape";
    private static final int WIDTH = 480, HEIGHT = 270, HORIZON = 170;
    private static final Random random = new Random();

    static void register(StandInServer server) {
        server.http.createContext(FILES_PATH, StandInServer.safe(LandscapeServer::file));
        server.http.createContext(COVER_PATH, StandInServer.safe(LandscapeServer::cover));
        server.http.createContext(SEASONS_PATH, StandInServer.safe(LandscapeServer::seasons));
        server.http.createContext(RANDOM_PATH, StandInServer.safe(LandscapeServer::random));
    }

    /** The server landscapes: short id, name and version of each, the showcase's first. */
    private static List<String[]> landscapes() throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(StandInServer.data("showcase.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("landscape")) result.add(new String[]{f[1], f[2], f[3]});
        }
        for (LocationHandler.City city : LocationHandler.cities()) {
            for (String landscape : city.landscapes.split(",")) {
                if (!landscape.isEmpty()) result.add(landscape.split(":"));
            }
        }
        return result;
    }

    private static void file(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(FILES_PATH.length()).split("/");
        String[] landscape = null;
        for (String[] l : landscapes()) {
            if (path.length == 2 && l[0].equals(path[0])) landscape = l;
        }
        if (landscape == null) {
            StandInServer.sendText(exchange, 404, "text/plain", "Unknown landscape");
            return;
        }
        Color color = Color.getHSBColor((landscape[0].hashCode() & 0xff) / 255f, 0.6f, 0.55f);
        switch (path[1]) {
            case "landscape.ywlj":
                StandInServer.sendText(exchange, 200, "application/json", "{\"formatVersion\":2,\"type\":\"picture\",\"name\":"
                    + LocationHandler.str(landscape[1]) + ",\"version\":" + landscape[2] + ",\"width\":" + WIDTH + ",\"height\":" + HEIGHT
                    + ",\"horizonLevel\":" + HORIZON + "}");
                return;
            case "photo.jpg":
            case "preview.jpg":
            case "thumbnail.jpg":
                StandInServer.send(exchange, 200, "image/jpeg", picture(landscape[1], color, "jpg"));
                return;
            case "mask.png":
                StandInServer.send(exchange, 200, "image/png", mask());
                return;
            default:
                StandInServer.sendText(exchange, 404, "text/plain", "No such file");
        }
    }

    /** A built-in landscape's cover: its file name ("com_yowindow_village.jpg") on a picture of its own colour. */
    private static void cover(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(COVER_PATH.length()).replaceFirst("\\.jpg$", "");
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.6f);
        StandInServer.send(exchange, 200, "image/jpeg", picture(name, color, "jpg"));
    }

    /** A season's sprite tree of a built-in landscape, as "summer_0.zip" holds it: summer_0.bin and summer_0.png. */
    private static void seasons(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(SEASONS_PATH.length());
        String name = path.replaceFirst("\\.zip$", "");
        String drawing = StandInServer.projectDir("src/main/assets/landscape").resolve(name.replaceFirst("_\\d+$", "")).toString();
        if (!path.endsWith(".zip") || !Files.exists(Paths.get(drawing + ".bin"))) {
            StandInServer.sendText(exchange, 404, "text/plain", "No such file");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String extension : new String[]{".bin", ".png"}) {
                zip.putNextEntry(new ZipEntry(Paths.get(name).getFileName() + extension));
                zip.write(Files.readAllBytes(Paths.get(drawing + extension)));
                zip.closeEntry();
            }
        }
        StandInServer.send(exchange, 200, "application/zip", out.toByteArray());
    }

    private static void random(HttpExchange exchange) throws IOException {
        Map<String, String> q = LocationHandler.query(exchange);
        List<String> ids = new ArrayList<>();
        for (String line : Files.readAllLines(StandInServer.data("showcase.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("landscape") && !f[1].equals(q.get("current"))) ids.add(f[1]);
        }
        StandInServer.sendText(exchange, 200, "application/json", "{\"id\":" + LocationHandler.str(ids.get(random.nextInt(ids.size()))) + "}");
    }

    /** The land, a solid shape in the landscape's colour below the horizon, under a flat sky, with the name. */
    private static byte[] picture(String name, Color land, String format) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x9cc8e8));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(land);
        g.fillRect(0, HORIZON, WIDTH, HEIGHT - HORIZON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString(name, 16, HORIZON + 50);
        g.dispose();
        return encode(image, format);
    }

    /** The sky mask: opaque over the sky, clear over the land. */
    private static byte[] mask() throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HORIZON);
        g.dispose();
        return encode(image, "png");
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
