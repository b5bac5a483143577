/*
 * Stand-in for the launcher's own backend (api.service.example, api.themes.example,
 * wallpapers.service.example, stats.service.example, www.product.example, the ad-click host
 * api.example and the maps.google.com geocoder), which can't be had here. It serves every address
 * the app builds on port 80 of the address that api.service.example resolves to (stubs/hosts makes
 * that 127.0.0.1), computing each reply from the request and its data in stubs/server/data.
 * Tests and the start run it in-process: Backend.start() ... Backend.stop().
 */
package com.lanvafen.v8launcher.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {

    /** The host name whose address the server binds. */
    public static final String HOST = "api.service.example";

    private static Backend running;
    private static final String STOP_KEY = "backend.stop";

    final File dataDir;
    final JsonObject data;
    volatile Clock clock = Clock.systemUTC();
    final Images images = new Images();
    final Themes themes;
    final Market market;
    final Wallpapers wallpapers;
    final Places places;
    final Reports reports;
    final Settings settings;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private ExecutorService pool;

    private Backend(File dataDir) throws IOException {
        this.dataDir = dataDir;
        try (Reader r = Files.newBufferedReader(new File(dataDir, "catalogue.json").toPath(), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, JsonObject.class);
        }
        themes = new Themes(this);
        market = new Market(this);
        wallpapers = new Wallpapers(this);
        places = new Places(this);
        reports = new Reports();
        settings = new Settings(this);
    }

    /**
     * Starts the server with fresh data (from stubs/server/data, or the folder in the system
     * property backend.data) unless it is already running, and returns the running one.
     */
    public static synchronized Backend start() {
        if (running == null) {
            // Robolectric loads this class once per sandbox; a server that another sandbox's copy
            // left running gives up the port here.
            Object other = System.getProperties().get(STOP_KEY);
            if (other instanceof Runnable) ((Runnable) other).run();
            try {
                Backend b = new Backend(new File(System.getProperty("backend.data", "stubs/server/data")));
                b.listen(new InetSocketAddress(InetAddress.getByName(HOST), 80));
                running = b;
                System.getProperties().put(STOP_KEY, (Runnable) Backend::stop);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    /** Stops the running server, if any; the next start() begins with fresh data. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.pool.shutdownNow();
            running = null;
            System.getProperties().remove(STOP_KEY);
        }
    }

    public static void main(String[] args) {
        Backend b = start();
        System.out.println("Backend listening on " + b.server.getAddress() + " (Ctrl-C stops it)");
    }

    private void listen(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try {
                handle(new Call(ex));
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    byte[] b = obj("error", 500, "message", String.valueOf(t)).toString().replace("null", "\\u006eull").getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(500, b.length);
                    ex.getResponseBody().write(b);
                } catch (IOException alreadySent) {
                    // the reply had begun; the client sees it cut short
                }
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    // ---- what tests read and set ----

    /** Every request received, as "METHOD host/path?query", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** The forms posted to reportUrl (screen, ram, extra, default_home; extra's JSON under "extra.json"). */
    public List<Map<String, String>> openReports() {
        return reports.copy(reports.open);
    }

    /** The forms posted to appCategoryUrl (categoryinfo's JSON under "categoryinfo.json"). */
    public List<Map<String, String>> appCategoryReports() {
        return reports.copy(reports.category);
    }

    /** The feedback stored, oldest first. */
    public List<Feedback> feedback() {
        return reports.feedback();
    }

    /** Answers feedback number id; the device sees the reply after its next pull. */
    public void reply(int id, String text) {
        reports.reply(id, text);
    }

    /** Publishes a newer release for the update check. */
    public void release(int versionCode, String versionName, String notes) {
        settings.release(versionCode, versionName, notes);
    }

    /** The clock weather uses for "today" and the hour. */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** One feedback message and the reply given to it ("" until one is). */
    public static final class Feedback {
        public final int id;
        public final String deviceId, content, screen, devmodel;
        public final long time;
        volatile String reply = "";

        Feedback(int id, String deviceId, String content, String screen, String devmodel, long time) {
            this.id = id;
            this.deviceId = deviceId;
            this.content = content;
            this.screen = screen;
            this.devmodel = devmodel;
            this.time = time;
        }

        public String reply() {
            return reply;
        }
    }

    // ---- routing ----

    private void handle(Call c) throws IOException {
        requests.add(c.method + " " + c.host + c.path + (c.rawQuery == null ? "" : "?" + c.rawQuery));
        String p = c.path.endsWith("/") && c.path.length() > 1 ? c.path.substring(0, c.path.length() - 1) : c.path;
        if (p.startsWith("/img/")) {
            byte[] png = images.get(p.substring(5));
            if (png == null) c.json(404, obj("error", 404, "message", "no such picture"));
            else c.bytes(200, p.endsWith(".jpg") ? "image/jpeg" : "image/png", png);
            return;
        }
        if (p.startsWith("/theme/file/")) {
            themes.file(c, p.substring(12));
            return;
        }
        if (p.startsWith("/release/")) {
            settings.releasePage(c, p.substring(9));
            return;
        }
        switch (p) {
            case "/api/theme/list": themes.list(c); break;
            case "/api/themebag/like_download": themes.likeDownload(c); break;
            case "/api/checklatesttheme": themes.latest(c); break;
            case "/api/bestselect/new": market.bestSelect(c); break;
            case "/api/app/new": market.detail(c); break;
            case "/osmarket": market.page(c); break;
            case "/api/category": wallpapers.categories(c); break;
            case "/api/category/detail": wallpapers.pictures(c); break;
            case "/api/advancedown": wallpapers.innerApps(c); break;
            case "/api/weather": places.weather(c); break;
            case "/maps/api/geocode/json": places.geocode(c); break;
            case "/api/location": places.location(c); break;
            case "/api/feedback/push": reports.push(c); break;
            case "/api/feedback/pull": reports.pull(c); break;
            case "/ilaucher": reports.open(c); break;
            case "/ilaucher_appcategory": reports.category(c); break;
            case "/link/adclick": reports.adClick(c); break;
            case "/api/ilaucherclient/upgrade": settings.upgrade(c); break;
            case "/api/ads": settings.popup(c); break;
            case "/api/ads/source": settings.adSource(c); break;
            case "/api/adposition/list": settings.adPositions(c); break;
            default: c.json(404, obj("error", 404, "message", "not found"));
        }
    }

    // ---- one request ----

    /** One request: its query (and form, for POST), and the ways to answer it. */
    static final class Call {
        final HttpExchange ex;
        final String method, host, path, rawQuery;
        final Map<String, String> params;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? HOST : h.replaceFirst(":80$", "");
            path = ex.getRequestURI().getRawPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            params = parse(rawQuery);
            if ("POST".equals(method)) {
                try (InputStream in = ex.getRequestBody()) {
                    params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        }

        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        int getInt(String name, int otherwise) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        /** The address of this server under the host name the app called. */
        String base() {
            return "http://" + host;
        }

        String remoteAddress() {
            return ex.getRemoteAddress().getAddress().getHostAddress();
        }

        /**
         * A JSON reply. The app deletes the word "null" from replies, and no reply holds a JSON
         * null, so the word "null" inside a string is sent escaped.
         */
        void json(int status, JsonElement body) throws IOException {
            String text = body.toString().replaceAll("\\bnull\\b", "\\\\u006eull");
            bytes(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void html(String page) throws IOException {
            bytes(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        void redirect(String location) throws IOException {
            ex.getResponseHeaders().set("Location", location);
            ex.sendResponseHeaders(302, -1);
        }

        /** Sends the body with its Content-Length. */
        void bytes(int status, String type, byte[] body) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }

        /** Sends the body chunked, with no Content-Length, as a server streaming a file does. */
        void stream(int status, String type, byte[] body) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }

        /** Query or form fields; the app appends some values unencoded, so a bad escape stays as sent. */
        static Map<String, String> parse(String query) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            if (query == null) return map;
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                map.putIfAbsent(k, v);
            }
            return map;
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                return s;
            }
        }
    }

    // ---- JSON helpers ----

    /** A JSON object from name, value pairs (String, Number, Boolean or JsonElement values). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }

    static JsonArray arr(List<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(json(v));
        return a;
    }

    private static JsonElement json(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof List) return arr((List<?>) v);
        throw new IllegalArgumentException("not a JSON value: " + v);
    }

    static String str(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString() : "";
    }
}
