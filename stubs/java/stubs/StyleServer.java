// Stand-in for the style server, which can't be had here: a small JDK-only HTTP server on loopback.
// Its per-style pixel transforms stand in for the server's style model.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * POST /upload keeps a JPEG and answers its reference; GET /style?image=&style=&timestamp= renders
 * that photo in a known style and answers where to fetch it (result/...), or a non-200 code and
 * message for an unknown image or style, or 4002 "InvalidTimeStamp.Expired" for a timestamp (in
 * seconds) more than five minutes from the server's clock; GET preview/ID.jpg and icon/ID.jpg show
 * a style on a sample picture. Run: java -cp target/classes stubs.StyleServer [port].
 */
public class StyleServer {
    public static final int PORT = 18080;
    private static final long MAX_SKEW_SECONDS = 300;

    private final HttpServer server;
    private final Clock clock;
    private final Set<Integer> styles;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    /**
     * The styles of the app's catalog: 1-36, 101-115, 201-278 and the templates 301-314.
     */
    public static Set<Integer> catalogStyles() {
        Set<Integer> ids = new TreeSet<>();
        int[][] ranges = {{1, 36}, {101, 115}, {201, 278}, {301, 314}};
        for (int[] range : ranges) {
            for (int id = range[0]; id <= range[1]; id++) {
                ids.add(id);
            }
        }
        return ids;
    }

    public StyleServer(int port, Clock clock, Set<Integer> styles) throws IOException {
        this.clock = clock;
        this.styles = styles;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StyleServer.this.handle(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * How many photos have been uploaded so far.
     */
    public long uploads() {
        long count = 0;
        for (String name : files.keySet()) {
            if (name.startsWith("img-")) {
                count++;
            }
        }
        return count;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new StyleServer(port, Clock.systemUTC(), catalogStyles()).start();
        System.out.println("style server on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/upload") && exchange.getRequestMethod().equals("POST")) {
                String ref = "img-" + nextId.incrementAndGet();
                files.put(ref, exchange.getRequestBody().readAllBytes());
                sendJson(exchange, "{\"code\":200,\"message\":\"OK\",\"image\":\"" + ref + "\"}");
            } else if (path.equals("/style")) {
                sendJson(exchange, style(query(exchange.getRequestURI())));
            } else if (path.startsWith("/result/") && files.containsKey(path.substring(8))) {
                send(exchange, 200, "image/jpeg", files.get(path.substring(8)));
            } else if (path.matches("/(preview|icon)/\\d+\\.jpg") && styles.contains(styleOf(path))) {
                int size = path.startsWith("/icon/") ? 96 : 240;
                send(exchange, 200, "image/jpeg", jpeg(transform(sample(size), styleOf(path))));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private String style(Map<String, String> query) throws IOException {
        String timestamp = query.getOrDefault("timestamp", "");
        if (!timestamp.matches("\\d+")
                || Math.abs(clock.millis() / 1000 - Long.parseLong(timestamp)) > MAX_SKEW_SECONDS) {
            return "{\"code\":4002,\"message\":\"InvalidTimeStamp.Expired\"}";
        }
        byte[] upload = files.get(query.getOrDefault("image", ""));
        if (upload == null) {
            return "{\"code\":4001,\"message\":\"ImageNotFound\"}";
        }
        String style = query.getOrDefault("style", "");
        if (!style.matches("\\d+") || !styles.contains(Integer.parseInt(style))) {
            return "{\"code\":4004,\"message\":\"UnknownStyle\"}";
        }
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(upload));
        if (photo == null) {
            return "{\"code\":4003,\"message\":\"InvalidImage\"}";
        }
        String result = "result-" + nextId.incrementAndGet() + ".jpg";
        files.put(result, jpeg(transform(photo, Integer.parseInt(style))));
        return "{\"code\":200,\"message\":\"OK\",\"url\":\"result/" + result + "\"}";
    }

    private static int styleOf(String imagePath) {
        return Integer.parseInt(imagePath.replaceAll("\\D", ""));
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return query;
    }

    /**
     * The stand-in for the style model: one of five pixel transforms, chosen by the id and tuned
     * by it, so neighbouring styles give different pictures.
     */
    static BufferedImage transform(BufferedImage source, int style) {
        int w = source.getWidth();
        int h = source.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        float hue = (style * 37 % 360) / 360f;
        int tint = java.awt.Color.HSBtoRGB(hue, 0.8f, 1f);
        int levels = 2 + style % 4;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = source.getRGB(x, y);
                int r = rgb >> 16 & 0xff;
                int g = rgb >> 8 & 0xff;
                int b = rgb & 0xff;
                int gray = (r * 30 + g * 59 + b * 11) / 100;
                switch (style % 5) {
                    case 0: // sepia
                        r = Math.min(255, gray + 40);
                        g = Math.min(255, gray + 20);
                        b = Math.max(0, gray - 20);
                        break;
                    case 1: // negative
                        r = 255 - r;
                        g = 255 - g;
                        b = 255 - b;
                        break;
                    case 2: // posterized
                        r = r * levels / 256 * 255 / (levels - 1);
                        g = g * levels / 256 * 255 / (levels - 1);
                        b = b * levels / 256 * 255 / (levels - 1);
                        break;
                    case 3: // channels turned
                        int t = r;
                        r = g;
                        g = b;
                        b = t;
                        break;
                    default: // one-colour print
                        r = gray * (tint >> 16 & 0xff) / 255;
                        g = gray * (tint >> 8 & 0xff) / 255;
                        b = gray * (tint & 0xff) / 255;
                        break;
                }
                out.setRGB(x, y, r << 16 | g << 8 | b);
            }
        }
        return out;
    }

    /**
     * The picture previews and icons show: a colour gradient with a light disc in the middle.
     */
    private static BufferedImage sample(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int dx = x - size / 2;
                int dy = y - size / 2;
                boolean disc = dx * dx + dy * dy < size * size / 9;
                int r = x * 255 / size;
                int g = y * 255 / size;
                image.setRGB(x, y, disc ? 0xf0e0c0 : r << 16 | g << 8 | 160);
            }
        }
        return image;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }
}
