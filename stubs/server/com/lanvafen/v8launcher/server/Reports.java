/*
 * Stand-in for what the backend collects: the launcher's open report (stats.service.example/
 * ilaucher/) and app-category report (ilaucher_appcategory/), both recorded and acknowledged; ad
 * clicks (api.example/link/adclick/), counted, and sent on to the ad's store page when the click
 * carries one; and the feedback desk (api/feedback/push/ stores a device's message, api/feedback/pull/
 * returns the device's messages with the replies given to them).
 */
package com.lanvafen.v8launcher.server;

import static com.lanvafen.v8launcher.server.Backend.obj;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Reports {

    final List<Map<String, String>> open = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> category = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> clicks = new ArrayList<Map<String, String>>();
    private final List<Backend.Feedback> feedback = new ArrayList<Backend.Feedback>();

    List<Map<String, String>> copy(List<Map<String, String>> list) {
        synchronized (this) {
            List<Map<String, String>> out = new ArrayList<Map<String, String>>();
            for (Map<String, String> m : list) out.add(new LinkedHashMap<String, String>(m));
            return out;
        }
    }

    synchronized List<Backend.Feedback> feedback() {
        return new ArrayList<Backend.Feedback>(feedback);
    }

    synchronized void reply(int id, String text) {
        for (Backend.Feedback f : feedback) {
            if (f.id == id) {
                f.reply = text;
                return;
            }
        }
        throw new IllegalArgumentException("no feedback " + id);
    }

    /** The Base64 text the app posts (android.util.Base64.DEFAULT, with line breaks), or null. */
    private static String unbase64(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** ilaucher/ (POST screen, ram, extra, default_home) */
    void open(Backend.Call c) throws IOException {
        for (String field : new String[] {"screen", "ram", "extra", "default_home"}) {
            if (!c.params.containsKey(field)) {
                c.json(200, obj("message", "missing " + field));
                return;
            }
        }
        Map<String, String> report = new LinkedHashMap<String, String>(c.params);
        String device = unbase64(c.get("extra"));
        if (device != null) report.put("extra.json", device);
        int n;
        synchronized (this) {
            open.add(report);
            n = open.size();
        }
        c.json(200, obj("message", "OK", "reports", n));
    }

    /** ilaucher_appcategory/ (POST device fields and categoryinfo, Base64 JSON of the placed apps) */
    void category(Backend.Call c) throws IOException {
        String json = unbase64(c.get("categoryinfo"));
        JsonArray apps;
        try {
            apps = new com.google.gson.Gson().fromJson(json, com.google.gson.JsonObject.class).getAsJsonArray("other_apps");
        } catch (RuntimeException e) {
            apps = null;
        }
        if (json == null || apps == null) {
            c.json(200, obj("message", "bad categoryinfo"));
            return;
        }
        Map<String, String> report = new LinkedHashMap<String, String>(c.params);
        report.put("categoryinfo.json", json);
        synchronized (this) {
            category.add(report);
        }
        c.json(200, obj("message", "OK", "apps", apps.size()));
    }

    /**
     * link/adclick/?ad_appid=&is_installed=[&url=]: counts the click; with a url, the browser is
     * sent on to it.
     */
    void adClick(Backend.Call c) throws IOException {
        String ad = c.get("ad_appid");
        int n = 0;
        synchronized (this) {
            clicks.add(new LinkedHashMap<String, String>(c.params));
            for (Map<String, String> m : clicks) {
                if (ad.equals(m.get("ad_appid"))) n++;
            }
        }
        String url = c.get("url");
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) {
            c.redirect(url);
        } else {
            c.json(200, obj("error", 0, "data", obj("ad_appid", ad, "clicks", n)));
        }
    }

    /** feedback/push/?screen=&content=&devmodel= (and the device's deviceId) */
    void push(Backend.Call c) throws IOException {
        String content = c.get("content").trim();
        if (content.isEmpty()) {
            c.json(200, obj("error", 1, "message", "empty content"));
            return;
        }
        int id;
        synchronized (this) {
            id = feedback.size() + 1;
            feedback.add(new Backend.Feedback(id, c.get("deviceId"), content, c.get("screen"), c.get("devmodel"),
                    System.currentTimeMillis()));
        }
        c.json(200, obj("error", 0, "data", obj("message", "OK", "id", id)));
    }

    /** feedback/pull/: the calling device's messages, oldest first; status 1 once replied. */
    void pull(Backend.Call c) throws IOException {
        String device = c.get("deviceId");
        List<Object> list = new ArrayList<Object>();
        for (Backend.Feedback f : feedback()) {
            if (!device.isEmpty() && f.deviceId.equals(device)) {
                String reply = f.reply();
                list.add(obj("id", f.id, "status", reply.isEmpty() ? 0 : 1, "feedback_content", f.content,
                        "reply_content", reply, "time", f.time));
            }
        }
        c.json(200, obj("error", 0, "data", list));
    }
}
