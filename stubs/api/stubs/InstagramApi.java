/*
 * Stand-in for the Instagram web API, not the real service: a JDK HTTP server on loopback that
 * serves the posts in a folder. A post link .../p/CODE/ is known when the folder holds CODE.jpg,
 * and it is a video post when the folder holds CODE.mp4 too.
 *   GET /oembed?url=LINK    {"media_id": CODE, "thumbnail_url": address of CODE.jpg}
 *   GET /v1/media/CODE      {"data": {["videos": {"standard_resolution": {"url": address of CODE.mp4}}]}}
 *   GET /NAME               the file NAME of the folder, with its Content-Length
 * Anything else is a 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstagramApi {
    private static final Pattern POST = Pattern.compile("/p/([^/?&#]+)");
    private final File folder;
    private final HttpServer server;

    /**
     * Starts serving the folder on a free loopback port.
     */
    public InstagramApi(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * The API base, such as http://127.0.0.1:PORT.
     */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private byte[] answer(String path, String query) throws IOException {
        if (path.equals("/oembed")) {
            Matcher link = POST.matcher(query == null ? "" : query);
            if (link.find() && known(link.group(1))) {
                String code = link.group(1);
                // Only media_id and thumbnail_url are sent, and media_id is the post code itself,
                // whereas Instagram's oEmbed answer carries many more fields and a numeric media
                // id.
                return text("{\"media_id\":\"" + code + "\",\"thumbnail_url\":\"" + url() + "/" + code + ".jpg\"}");
            }
        } else if (path.startsWith("/v1/media/")) {
            // The query is never read, so no access_token is checked, unlike the real v1 API,
            // which turns away requests without one.
            String code = path.substring("/v1/media/".length());
            if (known(code)) {
                String video = new File(folder, code + ".mp4").isFile()
                        ? "\"videos\":{\"standard_resolution\":{\"url\":\"" + url() + "/" + code + ".mp4\"}}" : "";
                return text("{\"data\":{" + video + "}}");
            }
        } else if (path.lastIndexOf('/') == 0 && new File(folder, path.substring(1)).isFile()) {
            return Files.readAllBytes(new File(folder, path.substring(1)).toPath());
        }
        return null;
    }

    private boolean known(String code) {
        return !code.contains("/") && new File(folder, code + ".jpg").isFile();
    }

    private static byte[] text(String json) {
        return json.getBytes(StandardCharsets.UTF_8);
    }
}
