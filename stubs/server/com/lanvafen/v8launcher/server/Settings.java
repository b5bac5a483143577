/*
 * Stand-in for the backend's app settings: the update check (api/ilaucherclient/upgrade/?version_code=,
 * against the latest release it holds, whose page is www.product.example/release/NAME/), the
 * boost-screen ad switch (api/ads/), the ad source per channel (api/ads/source/?channel=) and the
 * promoted app per country (api/adposition/list/?countries=) with its icon.
 */
package com.lanvafen.v8launcher.server;

import static com.lanvafen.v8launcher.server.Backend.obj;
import static com.lanvafen.v8launcher.server.Backend.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Settings {

    private final JsonObject data;
    private final List<JsonObject> positions = new ArrayList<JsonObject>();
    private int versionCode;
    private String versionName, notes;

    Settings(Backend b) {
        data = b.data;
        JsonObject r = data.getAsJsonObject("release");
        release(r.get("version_code").getAsInt(), str(r, "version_name"), str(r, "notes"));
        for (JsonElement e : data.getAsJsonArray("ad_positions")) {
            JsonObject p = e.getAsJsonObject();
            positions.add(p);
            b.images.put("ad/" + str(p, "package") + ".png", 96, 96, str(p, "color"), "round");
        }
    }

    synchronized void release(int code, String name, String text) {
        versionCode = code;
        versionName = name;
        notes = text;
    }

    /** ilaucherclient/upgrade/?version_code=N */
    void upgrade(Backend.Call c) throws IOException {
        int asked = c.getInt("version_code", -1);
        if (asked < 0) {
            c.json(200, obj("error", 1, "message", "bad version_code"));
            return;
        }
        JsonObject data;
        synchronized (this) {
            data = asked >= versionCode ? obj("is_latest", true, "version_name", versionName)
                    : obj("is_latest", false, "version_code", versionCode, "version_name", versionName,
                    "apk", "http://www.product.example/release/" + versionName + "/", "upgrade_info", notes);
        }
        c.json(200, obj("error", 0, "data", data));
    }

    /** release/NAME/: the page of a release, which the update dialog opens. */
    void releasePage(Backend.Call c, String name) throws IOException {
        String v, text;
        synchronized (this) {
            v = versionName;
            text = notes;
        }
        if (!name.equals(v)) {
            c.json(404, obj("error", 404, "message", "no release " + name));
            return;
        }
        c.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Version " + v + "</title></head>"
                + "<body><h2>Version " + v + "</h2><p>" + text.replace("<", "&lt;") + "</p></body></html>");
    }

    /** ads/: whether the boost screen shows its banner. */
    void popup(Backend.Call c) throws IOException {
        c.json(200, obj("data", obj("data", obj("popup", data.get("popup").getAsBoolean()))));
    }

    /** ads/source/?channel=: the ad network for the app's channel. */
    void adSource(Backend.Call c) throws IOException {
        JsonObject sources = data.getAsJsonObject("ad_sources");
        String channel = c.get("channel");
        String source = str(sources, sources.has(channel) ? channel : "other");
        c.json(200, obj("data", obj("channel", channel, "data", java.util.Arrays.asList(obj("source", source)))));
    }

    /** adposition/list/?countries=CC: the apps promoted in that country, else the global ones. */
    void adPositions(Backend.Call c) throws IOException {
        String country = c.get("countries").toUpperCase();
        List<Object> list = new ArrayList<Object>();
        for (String wanted : new String[] {country, "GLOBAL"}) {
            for (JsonObject p : positions) {
                for (JsonElement cc : p.getAsJsonArray("countries")) {
                    if (cc.getAsString().equals(wanted)) list.add(entry(c, p));
                }
            }
            if (!list.isEmpty()) break;
        }
        c.json(200, obj("data", obj("countries", country, "data", list)));
    }

    private static JsonObject entry(Backend.Call c, JsonObject p) {
        String pkg = str(p, "package");
        return obj("name", str(p, "name"), "package", pkg, "activity", str(p, "activity"),
                "update_time", str(p, "update_time"), "icon", Images.url(c, "ad/" + pkg + ".png"),
                "url", "https://play.google.com/store/apps/details?id=" + pkg);
    }
}
