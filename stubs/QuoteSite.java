// Stand-in for the two servers that the app talks to and that can't be had here: the quote site,
// which serves quotes5.json, and the analytics server, whose AnalyticsLog.php answers "[ok]".
// Start it as `java stubs/QuoteSite.java <port> [folder]` and point the JVM's http.proxyHost and
// http.proxyPort at it: the app's URLs then reach it in the absolute form that a proxy receives.
// - a path ending in AnalyticsLog.php: the event is printed, one line a request, and "[ok]" sent;
// - any other path: the file of the folder (stubs/ by default) named by the URL's last path
//   segment, or 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class QuoteSite {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args.length > 1 ? args[1] : "stubs");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("QuoteSite: listening on 127.0.0.1:" + port + ", files from " + folder);
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        int status = 200;
        byte[] body;
        if (path.endsWith("AnalyticsLog.php")) {
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            System.out.println("QuoteSite: analytics " + URLDecoder.decode(query, StandardCharsets.UTF_8));
            body = "[ok]".getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            System.out.println("QuoteSite: " + status + " " + uri);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
