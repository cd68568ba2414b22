/*
 * Stand-in, for runs on this machine only, for the two outside servers the app calls:
 *  - the video platform's share site (WatermarkApi): GET /<code>/ answers 302 to /share/video/<id>/,
 *    a page that embeds the video's data as JSON with its description and its playwm address;
 *    /aweme/v1/playwm/?video_id=<id> and /aweme/v1/play/?video_id=<id> serve the video's file.
 *  - the update console (SanjinUpdateManager): POST .../app_sanjin with {device_id, version_code}
 *    answers isBlocked, needUpdate, isForce, downloadUrl, updateLog and the notice, from its config.
 * Data, read on every request: stubs/videos.tsv (code, id, description, file) and the console config
 * (stubs/console.properties, or the file given after the port). Anything else answers 404.
 * Run from the project root: java stubs/StubServer.java PORT [console.properties]  (0: a free port)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    static final Path VIDEOS = Paths.get("stubs/videos.tsv");
    static Path console = Paths.get("stubs/console.properties");

    public static void main(String[] args) throws IOException {
        if (args.length > 1) console = Paths.get(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        if ("POST".equals(ex.getRequestMethod())) {
            if (path.endsWith("/app_sanjin")) {
                console(ex);
                return;
            }
        } else if (path.startsWith("/share/video/")) {
            String[] video = video(1, path.substring("/share/video/".length()).replace("/", ""));
            if (video != null) {
                String playwm = "http://" + ex.getRequestHeaders().getFirst("Host")
                        + "/aweme/v1/playwm/?video_id=" + video[1];
                String json = "{\"desc\":" + quote(video[2]) + ",\"video\":{\"play_addr\":{\"url_list\":["
                        + quote(playwm) + "]}}}";
                String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                        + "<script id=\"video-data\" type=\"application/json\">" + json + "</script></body></html>";
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else if (path.equals("/aweme/v1/playwm/") || path.equals("/aweme/v1/play/")) {
            String[] video = query == null ? null : video(1, query.replaceFirst("^video_id=", ""));
            if (video != null) {
                send(ex, 200, "video/mp4", Files.readAllBytes(Paths.get("stubs", video[3])));
                return;
            }
        } else {
            String[] video = video(0, path.replace("/", ""));
            if (video != null) {
                ex.getResponseHeaders().set("Location", "/share/video/" + video[1] + "/");
                send(ex, 302, "text/plain", new byte[0]);
                return;
            }
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** The videos.tsv row whose column (0 the share code, 1 the id) holds the value. */
    static String[] video(int column, String value) throws IOException {
        for (String line : Files.readAllLines(VIDEOS, StandardCharsets.UTF_8)) {
            String[] row = line.split("\t");
            if (row.length > 3 && !line.startsWith("#") && row[column].equals(value)) return row;
        }
        return null;
    }

    static void console(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher device = Pattern.compile("\"device_id\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        Matcher version = Pattern.compile("\"version_code\"\\s*:\\s*(\\d+)").matcher(body);
        if (!device.find() || !version.find()) {
            send(ex, 400, "text/plain", "device_id and version_code wanted".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Properties c = new Properties();
        try (Reader r = Files.newBufferedReader(console, StandardCharsets.UTF_8)) {
            c.load(r);
        }
        int code = Integer.parseInt(version.group(1));
        String json = "{\"isBlocked\":" + Arrays.asList(c.getProperty("blocked", "").split(",")).contains(device.group(1))
                + ",\"needUpdate\":" + (code < Integer.parseInt(c.getProperty("latest", "0")))
                + ",\"isForce\":" + (code < Integer.parseInt(c.getProperty("lowest", "0")))
                + ",\"downloadUrl\":" + quote(c.getProperty("downloadUrl", ""))
                + ",\"updateLog\":" + quote(c.getProperty("updateLog", ""))
                + ",\"isNoticeEnabled\":" + Boolean.parseBoolean(c.getProperty("noticeEnabled"))
                + ",\"noticeTitle\":" + quote(c.getProperty("noticeTitle", ""))
                + ",\"noticeContent\":" + quote(c.getProperty("noticeContent", "")) + "}";
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
