/*
 * The constructor binds a free loopback port and starts serving at once on a cached thread pool,
 * so baseUrl is valid as soon as it returns; each request tries the exact path, then the path plus
 * .json, replaces {base} only in .json files before any range is cut, and main prints the address
 * while the server's threads keep running.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's launcher API server (not rebuilt here). It serves the data files in one
 * folder on this machine's loopback address: a request's path names the file, with or without
 * ".json" (/servers/list is servers/list.json, /launcher/data is launcher/data.json, whatever the
 * query), and "{base}" in a JSON file becomes this server's own address, so that the config's URLs
 * name the files beside it. A missing file answers 404. A byte range ("Range: bytes=FIRST-LAST" or
 * "bytes=FIRST-") answers 206 with that slice and its Content-Range, as a file server does.
 */
public class ApiServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    private final File dataDir;

    public ApiServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The address to give AppConstants.apiBaseUrl; it ends in "/". */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dataDir, path);
        if (!file.isFile()) {
            file = new File(dataDir, path + ".json");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".json")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            if (!range.matches()) {
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
                return;
            }
            int first = Integer.parseInt(range.group(1));
            int last = range.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(range.group(2)), body.length - 1);
            if (first > last) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
            exchange.sendResponseHeaders(206, last - first + 1);
            out.write(body, first, last - first + 1);
        }
    }

    /** Serves the folder given as the first argument (stubs/server-data by default) until stopped. */
    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(new File(args.length > 0 ? args[0] : "stubs/server-data"));
        System.out.println(server.baseUrl());
    }
}
