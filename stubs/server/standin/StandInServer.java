/*
 * Starts this class's main in a JVM of its own, which loads the two tab-separated tables into row
 * lists and serves one shared handler over plain http and over https (with the key store found
 * beside the trust store). The handler picks a reply by request path, or by Host header for photo
 * files, and builds each body from a table row. The listener side only launches that JVM, logs its
 * output, and waits until port 443 accepts a connection (100 tries, 100 ms apart) before the run
 * goes on; http is started earlier in the same start call.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stand-in for the weather and photo servers that the widget calls, which can't be reached here.
 * It listens on 127.0.0.1, http on port 80 and https on 443, and answers the requests that
 * WeatherUpdateTask and PhotoFetchTask send, computed from the tables cities.tsv and photos.tsv
 * beside it. Surefire calls it as a run listener before the tests or the start example run, and
 * it then runs in a JVM of its own, apart from the security providers that the Android sandbox
 * installs.
 */
public class StandInServer extends RunListener {

    private static final String DIR = "stubs/server/";

    private final List<String[]> cities = new ArrayList<>();
    private final List<String[]> photos = new ArrayList<>();

    @Override
    public void testRunStarted(Description description) throws Exception {
        File log = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "server.log");
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-cp", System.getProperty("java.class.path"), StandInServer.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int tries = 0; tries < 100; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("The stand-in server did not start; see " + log);
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    private static void start() throws Exception {
        StandInServer server = new StandInServer();
        server.cities.addAll(readTable("cities.tsv"));
        server.photos.addAll(readTable("photos.tsv"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", server::handle);
        http.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        File trustStore = new File(System.getProperty("javax.net.ssl.trustStore"));
        try (FileInputStream in = new FileInputStream(new File(trustStore.getParentFile(), "standin-key.p12"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server::handle);
        https.start();
    }

    private static List<String[]> readTable(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DIR + name), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange);
        try {
            if (path.equals("/data/2.5/weather") || path.equals("/data/2.5/forecast/daily")) {
                String[] city = params.containsKey("q") ? cityByName(params.get("q"), ",")
                        : nearestCity(params.get("lat"), params.get("lon"));
                if (city == null) {
                    send(exchange, 404, "application/json", "{\"cod\":\"404\",\"message\":\"city not found\"}");
                } else {
                    send(exchange, 200, "application/json",
                            path.endsWith("weather") ? currentWeather(city) : dailyForecast(city));
                }
            } else if (path.equals("/v1/public/yql")) {
                send(exchange, 200, "application/json", yql(params.get("q")));
            } else if (path.equals("/services/rest/")) {
                send(exchange, 200, "text/xml", flickr(params));
            } else if (host != null && host.matches("farm\\d+\\.staticflickr\\.com(:\\d+)?")) {
                byte[] jpeg = photoFile(path);
                if (jpeg == null) {
                    send(exchange, 404, "text/plain", "not found");
                } else {
                    send(exchange, 200, "image/jpeg", jpeg);
                }
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- weather ----

    /** "City<sep>Country", matched without regard to case. */
    private String[] cityByName(String text, String separator) {
        int at = text.lastIndexOf(separator);
        String name = (at < 0 ? text : text.substring(0, at)).trim();
        String country = at < 0 ? "" : text.substring(at + separator.length()).trim();
        for (String[] city : cities) {
            if (city[0].equalsIgnoreCase(name) && (country.isEmpty() || city[1].equalsIgnoreCase(country))) {
                return city;
            }
        }
        return null;
    }

    private String[] nearestCity(String lat, String lon) {
        double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] city : cities) {
            double dLat = Double.parseDouble(city[2]) - la, dLon = Double.parseDouble(city[3]) - lo;
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = city;
            }
        }
        return best;
    }

    private static double kelvin(String celsius) {
        return Double.parseDouble(celsius) + 273.15;
    }

    private static String currentWeather(String[] c) {
        return "{\"coord\":{\"lon\":" + c[3] + ",\"lat\":" + c[2] + "},"
                + "\"weather\":[{\"description\":\"" + c[4] + "\"}],"
                + "\"main\":{\"temp\":" + kelvin(c[5]) + ",\"temp_min\":" + kelvin(c[7]) + ",\"temp_max\":" + kelvin(c[6])
                + ",\"humidity\":" + c[9] + "},"
                + "\"wind\":{\"speed\":" + c[8] + "},\"name\":\"" + c[0] + "\",\"cod\":200}";
    }

    /** Today, then tomorrow where the table knows it. */
    private static String dailyForecast(String[] c) {
        boolean tomorrow = !c[10].equals("-");
        return "{\"city\":{\"name\":\"" + c[0] + "\",\"country\":\"" + c[1] + "\"},\"cod\":\"200\",\"cnt\":" + (tomorrow ? 2 : 1) + ",\"list\":["
                + "{\"temp\":{\"min\":" + kelvin(c[7]) + ",\"max\":" + kelvin(c[6]) + "},\"weather\":[{\"description\":\"" + c[4] + "\"}]}"
                + (tomorrow ? ",{\"temp\":{\"min\":" + kelvin(c[11]) + ",\"max\":" + kelvin(c[10]) + "},\"weather\":[{\"description\":\"" + c[12] + "\"}]}" : "")
                + "]}";
    }

    /** Answers the statement that WeatherUpdateTask builds: text="City, Country" or "(lat,lon)", u="c" or "f". */
    private String yql(String statement) {
        Matcher text = Pattern.compile("text=\"([^\"]*)\"").matcher(statement);
        Matcher unit = Pattern.compile("u=\"([cf])\"").matcher(statement);
        String[] c = null;
        if (text.find() && unit.find()) {
            Matcher coords = Pattern.compile("\\((-?[\\d.]+),(-?[\\d.]+)\\)").matcher(text.group(1));
            c = coords.matches() ? nearestCity(coords.group(1), coords.group(2)) : cityByName(text.group(1), ", ");
        }
        if (c == null) {
            return "{\"query\":{\"count\":0,\"lang\":\"en-US\",\"results\":null}}";
        }
        boolean fahrenheit = unit.group(1).equals("f");
        // Whole numbers in the requested unit; wind in km/h with u=c and in mph with u=f
        String wind = "" + Math.round(Double.parseDouble(c[8]) * (fahrenheit ? 2.23694 : 3.6));
        return "{\"query\":{\"count\":1,\"results\":{\"channel\":{"
                + "\"location\":{\"city\":\"" + c[0] + "\",\"country\":\"" + c[1] + "\"},"
                + "\"wind\":{\"speed\":\"" + wind + "\"},\"atmosphere\":{\"humidity\":\"" + c[9] + "\"},"
                + "\"item\":{\"lat\":\"" + c[2] + "\",\"long\":\"" + c[3] + "\","
                + "\"condition\":{\"temp\":\"" + degrees(c[5], fahrenheit) + "\",\"text\":\"" + c[4] + "\"},"
                + "\"forecast\":["
                + "{\"high\":\"" + degrees(c[6], fahrenheit) + "\",\"low\":\"" + degrees(c[7], fahrenheit) + "\",\"text\":\"" + c[4] + "\"}"
                + (c[10].equals("-") ? "" : ",{\"high\":\"" + degrees(c[10], fahrenheit) + "\",\"low\":\"" + degrees(c[11], fahrenheit) + "\",\"text\":\"" + c[12] + "\"}")
                + "]}}}}}";
    }

    private static long degrees(String celsius, boolean fahrenheit) {
        double c = Double.parseDouble(celsius);
        return Math.round(fahrenheit ? c * 1.8 + 32 : c);
    }

    // ---- photos ----

    private String flickr(Map<String, String> params) {
        String method = params.getOrDefault("method", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n");
        if (method.equals("flickr.photos.getSizes")) {
            String[] photo = photoById(params.get("photo_id"));
            if (photo == null) {
                return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\"><err code=\"1\" msg=\"Photo not found\"/></rsp>";
            }
            xml.append("<sizes>\n");
            for (int[] size : sizes(photo)) {
                xml.append("<size width=\"").append(size[0]).append("\" height=\"").append(size[1])
                        .append("\" source=\"https://farm").append(photo[1]).append(".staticflickr.com/").append(photo[2])
                        .append('/').append(photo[0]).append('_').append(photo[3]).append('_')
                        .append(size[0]).append('x').append(size[1]).append(".jpg\"/>\n");
            }
            return xml.append("</sizes>\n</rsp>").toString();
        }
        List<String[]> found = new ArrayList<>();
        if (method.equals("flickr.interestingness.getList")) {
            for (String[] photo : photos) {
                if (photo[9].equals("1")) {
                    found.add(photo);
                }
            }
        } else if (method.equals("flickr.photos.search")) {
            String text = params.getOrDefault("text", "").toLowerCase(Locale.ROOT);
            String tags = params.getOrDefault("tags", "").toLowerCase(Locale.ROOT);
            for (String[] photo : photos) {
                if (matches(photo, text, tags)) {
                    found.add(photo);
                }
            }
        }
        // Every match is listed on a single page, whatever the count, unlike Flickr, which splits
        // search results into pages of per_page.
        xml.append("<photos page=\"1\" pages=\"1\" perpage=\"100\" total=\"").append(found.size()).append("\">\n");
        for (String[] photo : found) {
            xml.append("<photo id=\"").append(photo[0]).append("\" secret=\"").append(photo[3])
                    .append("\" server=\"").append(photo[2]).append("\" farm=\"").append(photo[1])
                    .append("\" title=\"").append(photo[4]).append("\"/>\n");
        }
        return xml.append("</photos>\n</rsp>").toString();
    }

    /** The text must stand in the title or the tags; with tag_mode=any, one of the tags must be the photo's. */
    private static boolean matches(String[] photo, String text, String tags) {
        if (text.isEmpty() && tags.isEmpty()) {
            return false;
        }
        List<String> photoTags = List.of(photo[5].split(","));
        boolean textMatches = text.isEmpty() || photo[4].toLowerCase(Locale.ROOT).contains(text) || photoTags.contains(text);
        boolean tagMatches = tags.isEmpty();
        // tag_mode is never read, so one shared tag always suffices; that matches Flickr only for
        // tag_mode=any, since with tag_mode=all Flickr wants every tag.
        for (String tag : tags.split(",")) {
            tagMatches |= photoTags.contains(tag);
        }
        return textMatches && tagMatches;
    }

    private String[] photoById(String id) {
        for (String[] photo : photos) {
            if (photo[0].equals(id)) {
                return photo;
            }
        }
        return null;
    }

    /** The sizes smaller than the original whose longer side is one of these, smallest first, then the original. */
    private static List<int[]> sizes(String[] photo) {
        int width = Integer.parseInt(photo[6]), height = Integer.parseInt(photo[7]);
        List<int[]> sizes = new ArrayList<>();
        for (int side : new int[] {100, 240, 500, 640, 1024, 1600, 2048}) {
            if (side < Math.max(width, height)) {
                sizes.add(new int[] {width * side / Math.max(width, height), height * side / Math.max(width, height)});
            }
        }
        sizes.add(new int[] {width, height});
        return sizes;
    }

    /** /server/id_secret.jpg is the 500 px size; /server/id_secret_WxH.jpg one of the listed sizes. */
    private byte[] photoFile(String path) throws IOException {
        Matcher m = Pattern.compile("/([^/_]+)/([^/_]+)_([^/_.]+)(?:_(\\d+)x(\\d+))?\\.jpg").matcher(path);
        String[] photo = m.matches() ? photoById(m.group(2)) : null;
        if (photo == null || !photo[2].equals(m.group(1)) || !photo[3].equals(m.group(3))) {
            return null;
        }
        int[] size = null;
        for (int[] listed : sizes(photo)) {
            if (m.group(4) == null ? Math.max(listed[0], listed[1]) == 500
                    : listed[0] == Integer.parseInt(m.group(4)) && listed[1] == Integer.parseInt(m.group(5))) {
                size = listed;
            }
        }
        if (size == null) {
            return null;
        }
        // The bytes are a solid fill of the row's colour at the requested size, unlike Flickr,
        // which serves the actual photograph.
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(photo[8], 16)));
        g.fillRect(0, 0, size[0], size[1]);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
