package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app talks to (the ScanM server, the online check, the intro config,
 * the resolver, the camera-settings knowledge base). It listens on 127.0.0.1 only, on a free port,
 * and answers from the data files under its data folder (stubs/data). Tests and the start harness
 * start it in-process and point the app's settings at {@link #baseUrl()}.
 */
public final class StandInServer {
    private final HttpServer server;
    private final File dataDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The online check: any answer with 204 means the device is online.
        server.createContext("/onlineChecker.html", exchange -> reply(exchange, 204, null, null));
        // The intro config: intro/config.json of the data folder (404 when there is none).
        server.createContext("/intro/config", exchange -> replyFile(exchange, new File(dataDir, "intro/config.json")));
        // The resolver: ?payload=<path> answers resolver/<path>.json (404 when there is none),
        // ?token=<action token> takes an action report.
        server.createContext("/resolver", exchange -> {
            Map<String, String> params = params(exchange);
            if (params.containsKey("token")) {
                reply(exchange, 204, null, null);
            } else {
                replyFile(exchange, new File(dataDir, "resolver/" + params.get("payload") + ".json"));
            }
        });
        // The camera-settings knowledge base: kb/camera_kb.json.
        server.createContext("/kb/", exchange -> replyFile(exchange, new File(dataDir, exchange.getRequestURI().getPath())));
        // ScanM server: dot lookup from scanm/dots.json, offline content zipped from scanm/contents/<dotId>/.
        server.createContext("/api/dot/info", this::dotInfo);
        server.createContext("/api/dot/downloadOfflineFile", this::downloadOfflineFile);
    }

    /** {"info":{"status":"S","count":n},"dataset":{"data":[the rows of dots.json with this dotId]}} */
    private void dotInfo(HttpExchange exchange) throws IOException {
        String dotId = params(exchange).get("dotId");
        try {
            JSONArray dots = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "scanm/dots.json").toPath()), "UTF-8"));
            JSONArray data = new JSONArray();
            for (int i = 0; i < dots.length(); i++) {
                if (dots.getJSONObject(i).getString("dotId").equalsIgnoreCase(dotId)) {
                    data.put(dots.getJSONObject(i));
                }
            }
            JSONObject body = new JSONObject()
                    .put("info", new JSONObject().put("status", "S").put("count", data.length()))
                    .put("dataset", new JSONObject().put("data", data));
            reply(exchange, 200, "application/json; charset=UTF-8", body.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A zip of the files under scanm/contents/<dotId>/, named relative to that folder; 404 without it. */
    private void downloadOfflineFile(HttpExchange exchange) throws IOException {
        Path folder = new File(dataDir, "scanm/contents/" + params(exchange).get("dotId")).toPath();
        if (!Files.isDirectory(folder)) {
            reply(exchange, 404, null, null);
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        reply(exchange, 200, "application/zip", zip.toByteArray());
    }

    /** Starts a server answering from the given data folder (stubs/data for the shipped data). */
    public static StandInServer start(File dataDir) throws IOException {
        StandInServer s = new StandInServer(dataDir);
        s.server.start();
        return s;
    }

    /** "http://127.0.0.1:port/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Paths of the requests answered so far, oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    /** Query string and url-encoded form body parameters of a request. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parse(new String(readAll(in), "UTF-8"), params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> into) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Answers the file's bytes as JSON, or 404 when there is no such file. */
    void replyFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                reply(exchange, 200, "application/json", readAll(in));
            }
        } else {
            reply(exchange, 404, null, null);
        }
    }

    void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
