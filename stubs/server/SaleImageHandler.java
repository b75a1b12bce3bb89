package server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's web site's sale pictures (weatherscope.example/img/forever/, which the app's server
 * setting points here), shown in the full-version sale offer: /img/forever/sale{percent}/{language}.png is a
 * plain placeholder, a solid orange label with "Sale {percent}%" and the language.
 */
final class SaleImageHandler {
    static final String PATH = "/img/forever/";
    private static final Pattern NAME = Pattern.compile("sale(\\d+)/([a-z]+)\\.png");

    static void register(StandInServer server) {
        server.http.createContext(PATH, StandInServer.safe(SaleImageHandler::handle));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Matcher m = NAME.matcher(exchange.getRequestURI().getPath().substring(PATH.length()));
        if (!m.matches()) {
            StandInServer.sendText(exchange, 404, "text/plain", "no such picture");
            return;
        }
        BufferedImage image = new BufferedImage(400, 160, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xf08c1e));
        g.fillRoundRect(0, 0, 400, 160, 40, 40);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.drawString("Sale " + m.group(1) + "%", 40, 90);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        g.drawString(m.group(2), 40, 130);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        StandInServer.send(exchange, 200, "image/png", out.toByteArray());
    }
}
