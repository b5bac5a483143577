/*
 * Stand-in for the backend's wallpaper service: category/?page= (the categories, paged, each with
 * a cover and its picture count), category/detail/?category_id=&page= (a category's pictures,
 * paged, each a full picture and a thumbnail) and wallpapers.service.example/api/advancedown/ (the
 * inner-apps list WallpaperConfig reads).
 */
package com.lanvafen.v8launcher.server;

import static com.lanvafen.v8launcher.server.Backend.obj;
import static com.lanvafen.v8launcher.server.Backend.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Wallpapers {

    private final List<JsonObject> categories = new ArrayList<JsonObject>();
    private final List<JsonObject> innerApps = new ArrayList<JsonObject>();
    private final int categoryPage, picturePage;

    Wallpapers(Backend b) {
        for (JsonElement e : b.data.getAsJsonArray("wallpaper_categories")) {
            JsonObject cat = e.getAsJsonObject();
            String id = str(cat, "id"), c = str(cat, "color");
            categories.add(cat);
            b.images.put("category/" + id + ".png", 480, 200, c, "rect");
            for (int i = 1; i <= cat.get("pictures").getAsInt(); i++) {
                String shade = Images.shade(c, (i % 4) * 0.2 - 0.3);
                b.images.put("wallpaper/" + imageId(id, i) + ".png", 540, 960, shade, "rect");
                b.images.put("wallpaper/" + imageId(id, i) + "_small.png", 135, 240, shade, "rect");
            }
        }
        for (JsonElement e : b.data.getAsJsonArray("inner_apps")) innerApps.add(e.getAsJsonObject());
        categoryPage = b.data.get("category_page_size").getAsInt();
        picturePage = b.data.get("picture_page_size").getAsInt();
    }

    private static String imageId(String category, int i) {
        return category + String.format("%03d", i);
    }

    /** category/?page=N; a page past the last one holds no categories. */
    void categories(Backend.Call c) throws IOException {
        int page = Math.max(1, c.getInt("page", 1));
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (int i = (page - 1) * categoryPage; i < Math.min(categories.size(), page * categoryPage); i++) {
            JsonObject cat = categories.get(i);
            list.add(obj("category_id", str(cat, "id"), "category_name_en", str(cat, "name"),
                    "picture", Images.url(c, "category/" + str(cat, "id") + ".png"),
                    "amount", String.valueOf(cat.get("pictures").getAsInt())));
        }
        c.json(200, obj("data", obj("page", page, "data", list)));
    }

    /** category/detail/?category_id=ID&page=N */
    void pictures(Backend.Call c) throws IOException {
        String id = c.get("category_id");
        JsonObject cat = null;
        for (JsonObject o : categories) {
            if (str(o, "id").equals(id)) cat = o;
        }
        if (cat == null) {
            c.json(200, obj("error", 1, "message", "unknown category"));
            return;
        }
        int page = Math.max(1, c.getInt("page", 1)), n = cat.get("pictures").getAsInt();
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (int i = (page - 1) * picturePage + 1; i <= Math.min(n, page * picturePage); i++) {
            String image = imageId(id, i);
            list.add(obj("imageid", image, "url", Images.url(c, "wallpaper/" + image + ".png"),
                    "url_small", Images.url(c, "wallpaper/" + image + "_small.png")));
        }
        c.json(200, obj("data", obj("category_id", id, "page", page, "data", list)));
    }

    /** advancedown/: the apps the launcher links to, by icon_id (9001 is the wallpaper app). */
    void innerApps(Backend.Call c) throws IOException {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject a : innerApps) {
            list.add(obj("icon_id", str(a, "icon_id"), "package", str(a, "package"), "activity", str(a, "activity"),
                    "url", "https://play.google.com/store/apps/details?id=" + str(a, "package")));
        }
        c.json(200, obj("data", obj("data", list)));
    }
}
