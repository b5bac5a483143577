/*
 * Stand-in for the backend's app market: bestselect/new/ (the market list, paged: a featured row
 * of the best-rated apps on page 1, then the apps by installs, with an ad row on each page),
 * app/new/?appid= (an app's detail rows: screenshots, description, facts, similar apps) and the
 * market web page www.product.example/osmarket/ that WebActivity shows.
 */
package com.lanvafen.v8launcher.server;

import static com.lanvafen.v8launcher.server.Backend.obj;
import static com.lanvafen.v8launcher.server.Backend.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Market {

    private final List<JsonObject> apps = new ArrayList<JsonObject>();
    private final int pageSize;

    Market(Backend b) {
        for (JsonElement e : b.data.getAsJsonArray("apps")) {
            JsonObject a = e.getAsJsonObject();
            String id = str(a, "appid"), c = str(a, "color");
            apps.add(a);
            b.images.put("app/" + id + "/icon.png", 96, 96, c, "round");
            for (int i = 1; i <= a.get("screenshots").getAsInt(); i++) {
                b.images.put("app/" + id + "/shot" + i + ".png", 240, 400, Images.shade(c, 0.45 - 0.3 * i), "rect");
            }
        }
        pageSize = b.data.get("app_page_size").getAsInt();
    }

    private List<JsonObject> sorted(Comparator<JsonObject> order) {
        List<JsonObject> list = new ArrayList<JsonObject>(apps);
        list.sort(order.thenComparing(a -> str(a, "appid")));
        return list;
    }

    private static Comparator<JsonObject> byInstalls() {
        return Comparator.comparing((JsonObject a) -> -a.get("installs").getAsLong());
    }

    private static Comparator<JsonObject> byRating() {
        return Comparator.comparing((JsonObject a) -> -a.get("rating").getAsDouble());
    }

    /** "1M+" style install count. */
    static String installs(long n) {
        return n >= 1000000 ? n / 1000000 + "M+" : n >= 1000 ? n / 1000 + "K+" : n + "+";
    }

    private static JsonObject row(Backend.Call c, JsonObject a, int css) {
        String id = str(a, "appid");
        return obj("css", css, "appid", id, "title", str(a, "name"), "icon", Images.url(c, "app/" + id + "/icon.png"),
                "rating", a.get("rating").getAsDouble(), "size", str(a, "size"),
                "total_count", installs(a.get("installs").getAsLong()));
    }

    /** bestselect/new/?pagemode=launcher&page=N */
    void bestSelect(Backend.Call c) throws IOException {
        List<JsonObject> list = sorted(byInstalls());
        int total = Math.max(1, (list.size() + pageSize - 1) / pageSize);
        int page = Math.max(1, c.getInt("page", 1));
        JsonArray rows = new JsonArray();
        if (page == 1) {
            List<JsonObject> featured = new ArrayList<JsonObject>();
            for (JsonObject a : sorted(byRating()).subList(0, 3)) featured.add(row(c, a, 2003));
            rows.add(obj("css", 1003, "title", "Featured", "details", featured));
            rows.add(obj("css", 1005));
        }
        for (int i = (page - 1) * pageSize; i < Math.min(list.size(), page * pageSize); i++) {
            rows.add(row(c, list.get(i), 2003));
            if (i == (page - 1) * pageSize + 1) rows.add(obj("css", 5005));
        }
        c.json(200, obj("msg", "ok", "data", obj("paging", obj("page", page, "page_total", total,
                "page_next", page < total ? page + 1 : page), "data", rows)));
    }

    /** app/new/?appid=ID: screenshots (2011), description (2012), facts (2013), similar apps (2014). */
    void detail(Backend.Call c) throws IOException {
        String id = c.get("appid");
        JsonObject app = null;
        for (JsonObject a : apps) {
            if (str(a, "appid").equals(id)) app = a;
        }
        if (app == null) {
            c.json(200, obj("msg", "unknown app " + id, "error", "1"));
            return;
        }
        List<JsonObject> shots = new ArrayList<JsonObject>();
        for (int i = 1; i <= app.get("screenshots").getAsInt(); i++) {
            shots.add(obj("picture", Images.url(c, "app/" + id + "/shot" + i + ".png")));
        }
        String category = str(app, "category");
        List<JsonObject> similar = new ArrayList<JsonObject>();
        for (JsonObject a : sorted(Comparator.comparing((JsonObject o) -> str(o, "category").equals(category) ? 0 : 1)
                .thenComparing(byRating()))) {
            if (a != app && similar.size() < 3) similar.add(row(c, a, 2003));
        }
        JsonArray rows = new JsonArray();
        rows.add(obj("css", 2011, "details", shots));
        rows.add(obj("css", 2012, "description", str(app, "description")));
        rows.add(obj("css", 2013, "version_name", str(app, "version"), "update_time", str(app, "updated"),
                "operating_systems", "Android " + str(app, "min_android") + "+", "developer", str(app, "developer")));
        rows.add(obj("css", 2014, "title", "More like " + str(app, "name"), "details", similar));
        c.json(200, obj("msg", "ok", "data", obj("data", rows)));
    }

    /** osmarket/: the market as a web page, the apps by installs, each linking to its store page. */
    void page(Backend.Call c) throws IOException {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Market</title></head>"
                + "<body style=\"font-family:sans-serif;margin:8px\"><h2>Market</h2>");
        for (JsonObject a : sorted(byInstalls())) {
            String id = str(a, "appid");
            sb.append("<p><a href=\"market://details?id=").append(id).append("\"><img src=\"")
                    .append(Images.url(c, "app/" + id + "/icon.png")).append("\" width=\"48\" height=\"48\"> ")
                    .append(esc(str(a, "name"))).append("</a><br>").append(esc(str(a, "category"))).append(" · ")
                    .append(a.get("rating").getAsDouble()).append(" ★ · ")
                    .append(installs(a.get("installs").getAsLong())).append("</p>");
        }
        c.html(sb.append("</body></html>").toString());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
