/*
 * Stand-in for the backend's theme store (api.themes.example/api/theme/list/, and on
 * api.service.example themebag/like_download/ and checklatesttheme/): the catalogue paged and
 * ordered by date, likes (filter rcmnd) or downloads (filter hot), like and download counts kept in
 * memory (one like per theme and device), and each theme's file, a zip in the form
 * data/ThemePackage imports (themeInfo.xml, widgetInfo.xml, pic.jpg, wallpaper1-3.jpg, icons/,
 * screenshots/).
 */
package com.lanvafen.v8launcher.server;

import static com.lanvafen.v8launcher.server.Backend.obj;
import static com.lanvafen.v8launcher.server.Backend.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Themes {

    /** The icon files a theme may replace (ThemeManager.registerIcons). */
    private static final List<String> ICONS = Arrays.asList("app__browser", "app__calculator", "app__camera",
            "app__clock", "app__contacts", "app__dialer", "app__download", "app__gallery", "app__gsettings",
            "app__mail", "app__map", "app__music", "app__settings", "app__text", "app__videos", "app_chrome",
            "app_com_google_android_talk", "app_facebook", "app_gamecenter", "app_gmail", "app_google",
            "app_googleplus", "app_store", "app_wallpaper", "app_youtube", "calendar", "home_setting", "boost_bg",
            "calendar_bg", "app_theme", "weather_bg", "app_common_bg");

    private final List<JsonObject> themes = new ArrayList<JsonObject>();
    private final int pageSize;
    private final Map<String, Integer> likes = new HashMap<String, Integer>();
    private final Map<String, Integer> downloads = new HashMap<String, Integer>();
    private final Set<String> likedBy = new HashSet<String>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    Themes(Backend b) {
        for (JsonElement e : b.data.getAsJsonArray("themes")) {
            JsonObject t = e.getAsJsonObject();
            String id = str(t, "id"), c = str(t, "color");
            themes.add(t);
            likes.put(id, t.get("likes").getAsInt());
            downloads.put(id, t.get("downloads").getAsInt());
            b.images.put("theme/" + id + "/banner.png", 480, 240, c, "rect");
            b.images.put("theme/" + id + "/icon.png", 96, 96, c, "round");
            b.images.put("theme/" + id + "/shot1.png", 240, 400, Images.shade(c, 0.3), "rect");
            b.images.put("theme/" + id + "/shot2.png", 240, 400, Images.shade(c, -0.3), "rect");
        }
        pageSize = b.data.get("theme_page_size").getAsInt();
    }

    private JsonObject find(String id) {
        for (JsonObject t : themes) {
            if (str(t, "id").equals(id)) return t;
        }
        return null;
    }

    /** theme/list/?[filter=rcmnd|hot&]page=N: one page of the catalogue in the list's order. */
    void list(Backend.Call c) throws IOException {
        String filter = c.get("filter");
        Comparator<JsonObject> order;
        synchronized (this) {
            Map<String, Integer> likeNow = new HashMap<String, Integer>(likes), downNow = new HashMap<String, Integer>(downloads);
            if (filter.isEmpty()) {
                order = Comparator.comparing((JsonObject t) -> str(t, "added")).reversed();
            } else if (filter.equals("rcmnd")) {
                order = Comparator.comparing((JsonObject t) -> -likeNow.get(str(t, "id")));
            } else if (filter.equals("hot")) {
                order = Comparator.comparing((JsonObject t) -> -downNow.get(str(t, "id")));
            } else {
                c.json(200, obj("msg", "unknown filter " + filter));
                return;
            }
            List<JsonObject> sorted = new ArrayList<JsonObject>(themes);
            sorted.sort(order.thenComparing(t -> str(t, "name")));
            List<JsonObject> byDownloads = new ArrayList<JsonObject>(themes);
            byDownloads.sort(Comparator.comparing((JsonObject t) -> -downNow.get(str(t, "id"))));
            List<JsonObject> hot = byDownloads.subList(0, (themes.size() + 2) / 3);

            int n = sorted.size(), total = Math.max(1, (n + pageSize - 1) / pageSize);
            int page = Math.max(1, c.getInt("page", 1));
            JsonArray items = new JsonArray();
            for (int i = (page - 1) * pageSize; i < Math.min(n, page * pageSize); i++) {
                items.add(item(c, sorted.get(i), hot.contains(sorted.get(i)), likeNow, downNow));
            }
            JsonObject paging = obj("page", page, "page_next", page < total ? page + 1 : page, "page_total", total,
                    "page_size", pageSize, "page_previous", Math.max(1, page - 1), "row_total", n,
                    "row_start", Math.min(n, (page - 1) * pageSize + 1));
            c.json(200, obj("msg", "ok", "data", obj("extra_data", "", "paging", paging, "data", items)));
        }
    }

    private JsonObject item(Backend.Call c, JsonObject t, boolean hot, Map<String, Integer> likeNow, Map<String, Integer> downNow) {
        String id = str(t, "id");
        List<String> shots = Arrays.asList(Images.url(c, "theme/" + id + "/shot1.png"), Images.url(c, "theme/" + id + "/shot2.png"));
        return obj("css", 1000, "theme_id", id, "name", str(t, "name"), "content", str(t, "description"),
                "banner", Images.url(c, "theme/" + id + "/banner.png"), "icon", Images.url(c, "theme/" + id + "/icon.png"),
                "hot_tag", hot, "like", String.valueOf(likeNow.get(id)), "download_count", String.valueOf(downNow.get(id)),
                "price", str(t, "price"), "gp_paid_id", str(t, "paid_id"), "size", sizeText(file(id).length),
                "download_url", c.base() + "/theme/file/" + id + ".theme", "detail_images", shots,
                "package", "com.lanvafen.theme." + id, "web_url", "", "recommend_pictures", new ArrayList<String>(),
                "icon_id", "", "jump_css", 0);
    }

    /**
     * themebag/like_download/?theme_id=&type=like|download: counts it; a second like of a theme from
     * the same deviceId is refused (a reply without data).
     */
    void likeDownload(Backend.Call c) throws IOException {
        String id = c.get("theme_id"), type = c.get("type"), device = c.get("deviceId");
        JsonObject reply;
        synchronized (this) {
            if (find(id) == null) {
                reply = obj("error", 1, "message", "unknown theme");
            } else if (type.equals("like") && device.isEmpty()) {
                reply = obj("error", 1, "message", "no deviceId");
            } else if (type.equals("like") && !likedBy.add(id + "|" + device)) {
                reply = obj("error", 1, "message", "already liked");
            } else if (type.equals("like") || type.equals("download")) {
                Map<String, Integer> counts = type.equals("like") ? likes : downloads;
                counts.put(id, counts.get(id) + 1);
                reply = obj("error", 0, "data", obj("data", obj("theme_id", id,
                        "like", String.valueOf(likes.get(id)), "download_count", String.valueOf(downloads.get(id)))));
            } else {
                reply = obj("error", 1, "message", "unknown type");
            }
        }
        c.json(200, reply);
    }

    /** checklatesttheme/: the newest theme in the catalogue. */
    void latest(Backend.Call c) throws IOException {
        JsonObject newest = themes.stream().max(Comparator.comparing((JsonObject t) -> str(t, "added"))).get();
        c.json(200, obj("error", 0, "data", obj("theme_id", str(newest, "id"), "name", str(newest, "name"),
                "added", str(newest, "added"))));
    }

    /** theme/file/ID.theme: the theme package, streamed. */
    void file(Backend.Call c, String name) throws IOException {
        String id = name.endsWith(".theme") ? name.substring(0, name.length() - 6) : name;
        if (find(id) == null) c.json(404, obj("error", 404, "message", "no such theme"));
        else c.stream(200, "application/zip", file(id));
    }

    private byte[] file(String id) {
        return files.computeIfAbsent(id, k -> {
            byte[] zip = pack(find(id), "");
            return pack(find(id), sizeText(zip.length));
        });
    }

    private static String sizeText(int bytes) {
        return bytes < 1024 * 1024 ? (bytes + 1023) / 1024 + "K" : String.format("%.1fM", bytes / (1024.0 * 1024));
    }

    /** Builds the theme package; a folder's entry comes before its files, as ThemePackage.unzip needs. */
    private static byte[] pack(JsonObject t, String size) {
        String c = str(t, "color");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "themeInfo.xml", obj("name", str(t, "name"), "size", size, "version", "1",
                    "description", str(t, "description")).toString().getBytes(StandardCharsets.UTF_8));
            put(zip, "widgetInfo.xml", obj("touch_panel_color", "#F0" + Images.shade(c, 0.85),
                    "touch_panel_font_color", "#" + Images.shade(c, -0.7), "touch_panel_corner", 24,
                    "touch_panel_title", 1, "touch_panel_have_title_div", 0, "touch_panel_have_item_div", 1,
                    "touch_panel_div_color", "#" + Images.shade(c, 0.6), "touch_panel_weather_color", "#" + c,
                    "touch_panel_weather_font_color", "#FFFFFF").toString().getBytes(StandardCharsets.UTF_8));
            put(zip, "pic.jpg", Images.encode(240, 400, rgb(c), "rect", "jpg"));
            put(zip, "wallpaper1.jpg", Images.encode(480, 854, rgb(Images.shade(c, -0.4)), "rect", "jpg"));
            put(zip, "wallpaper2.jpg", Images.encode(720, 1280, rgb(Images.shade(c, -0.4)), "rect", "jpg"));
            put(zip, "wallpaper3.jpg", Images.encode(1080, 1920, rgb(Images.shade(c, -0.4)), "rect", "jpg"));
            put(zip, "icons/", null);
            for (int i = 0; i < ICONS.size(); i++) {
                put(zip, "icons/" + ICONS.get(i) + ".png", Images.encode(96, 96, rgb(Images.shade(c, (i % 5 - 2) * 0.15)), "round", "png"));
            }
            put(zip, "screenshots/", null);
            put(zip, "screenshots/1.png", Images.encode(240, 400, rgb(Images.shade(c, 0.3)), "rect", "png"));
            put(zip, "screenshots/2.png", Images.encode(240, 400, rgb(Images.shade(c, -0.3)), "rect", "png"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static int rgb(String colour) {
        return Integer.parseInt(colour, 16);
    }

    private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        if (content != null) zip.write(content);
        zip.closeEntry();
    }
}
