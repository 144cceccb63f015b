// Stand-in for the visitor bureau's loaddata API and install-tracking endpoint, for local tests only.
package bureau;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves GET /api/mobileapplication/v2/loaddata[?dateTimeStamp=MM-dd-yyyy HH:mm:ss], computed from
 * a JSON data file that is re-read on every request, and records POST /installTrack.php forms.
 */
public final class BureauServer {
    public static final String LOADDATA_PATH = "/api/mobileapplication/v2/loaddata";
    public static final String INSTALL_PATH = "/installTrack.php";
    private static final String DATE_FORMAT = "MM-dd-yyyy HH:mm:ss";
    private static final String[][] KINDS = {
            {"partners", "activePartners", "newUpdatedPartners"},
            {"offers", "activeOffers", "newUpdatedOffers"},
            {"ltos", "activeLtos", "newUpdatedLtos"}};
    private static BureauServer running;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final List<Map<String, String>> installs = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final HttpServer server;
    private volatile Path dataFile;

    private BureauServer(Path dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bureau-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread inherits daemon status from its creator, so starting the server
        // from a daemon thread keeps it from holding a test JVM open after the tests finish.
        Thread starter = new Thread(server::start, "bureau-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server on 127.0.0.1:80 once per JVM; later calls only switch the data file. */
    public static synchronized BureauServer start(Path dataFile) {
        return start(dataFile, 80);
    }

    private static synchronized BureauServer start(Path dataFile, int port) {
        if (running == null) {
            try {
                running = new BureauServer(dataFile, port);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot listen on 127.0.0.1:" + port, e);
            }
        } else {
            running.setDataFile(dataFile);
        }
        return running;
    }

    public void setDataFile(Path dataFile) { this.dataFile = dataFile; }

    /** Recorded install POSTs (udid, phoneIdPrefix, installTime), oldest first. */
    public List<Map<String, String>> installs() {
        synchronized (installs) { return Collections.unmodifiableList(new ArrayList<>(installs)); }
    }

    /** Request URIs received (path plus raw query), oldest first. */
    public List<String> requests() {
        synchronized (requests) { return Collections.unmodifiableList(new ArrayList<>(requests)); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (requests) { requests.add(ex.getRequestURI().toString()); }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (LOADDATA_PATH.equals(path) && "GET".equals(method)) {
                String stamp = form(ex.getRequestURI().getRawQuery()).get("dateTimeStamp");
                Date since = null;
                if (stamp != null && !stamp.isEmpty()) {
                    since = parseDate(stamp);
                    if (since == null) {
                        send(ex, 400, "text/plain; charset=UTF-8", "Bad dateTimeStamp: " + stamp);
                        return;
                    }
                }
                JsonObject data;
                try {
                    data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (Exception e) {
                    send(ex, 500, "text/plain; charset=UTF-8", "Cannot read data file: " + e);
                    return;
                }
                send(ex, 200, "application/json; charset=UTF-8", gson.toJson(answer(data, since)));
            } else if (INSTALL_PATH.equals(path) && "POST".equals(method)) {
                String body;
                try (InputStream in = ex.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
                Map<String, String> fields = form(body), install = new HashMap<>();
                for (String key : new String[] {"udid", "phoneIdPrefix", "installTime"}) install.put(key, fields.get(key));
                synchronized (installs) { installs.add(Collections.unmodifiableMap(install)); }
                send(ex, 200, "text/plain; charset=UTF-8", "OK");
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "Not Found");
            }
        } catch (IllegalArgumentException badEncoding) {
            send(ex, 400, "text/plain; charset=UTF-8", "Bad request: " + badEncoding.getMessage());
        } finally {
            ex.close();
        }
    }

    private static JsonObject answer(JsonObject data, Date since) {
        JsonObject out = new JsonObject();
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        out.addProperty("updatedTimestamp", df.format(new Date()));
        for (String[] kind : KINDS) {
            JsonArray active = new JsonArray(), changed = new JsonArray();
            JsonArray items = data.has(kind[0]) ? data.getAsJsonArray(kind[0]) : new JsonArray();
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                JsonElement flag = item.get("active");
                if (flag == null || flag.isJsonNull() || !flag.getAsBoolean()) continue;
                active.add(item.get("id"));
                JsonElement updated = item.get("updated");
                Date when = updated == null || updated.isJsonNull() ? null : parseDate(updated.getAsString());
                if (since == null || when == null || when.after(since)) {
                    JsonObject copy = item.deepCopy();
                    copy.remove("updated");
                    copy.remove("active");
                    changed.add(copy);
                }
            }
            out.add(kind[1], active);
            out.add(kind[2], changed);
        }
        return out;
    }

    /** Strict MM-dd-yyyy HH:mm:ss in the default time zone; null if the whole text does not parse. */
    private static Date parseDate(String text) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        df.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = df.parse(text.trim(), pos);
        return d != null && pos.getIndex() == text.trim().length() ? d : null;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java bureau.BureauServer <data-file.json> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        start(Path.of(args[0]).toAbsolutePath(), port);
        System.out.println("BureauServer listening on http://127.0.0.1:" + port + "/ (data file " + args[0] + ")");
        Thread.currentThread().join();
    }
}
