/*
 * Stand-in for the backend's picture store: theme banners and screenshots, wallpapers and their
 * thumbnails, category covers, app icons and screenshots. Each is a plain placeholder, one solid
 * shape in the colour the data gives its subject, drawn when first asked for.
 */
package com.lanvafen.v8launcher.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Images {

    /** How to draw one picture. */
    private static final class Spec {
        final int w, h, rgb;
        final String shape;

        Spec(int w, int h, int rgb, String shape) {
            this.w = w;
            this.h = h;
            this.rgb = rgb;
            this.shape = shape;
        }
    }

    private final Map<String, Spec> specs = new ConcurrentHashMap<String, Spec>();
    private final Map<String, byte[]> drawn = new ConcurrentHashMap<String, byte[]>();

    /** Registers a picture under name, the path after /img/ (ending .png or .jpg). */
    void put(String name, int w, int h, String colour, String shape) {
        specs.put(name, new Spec(w, h, Integer.parseInt(colour, 16), shape));
    }

    /** The address of picture name on the server the call reached. */
    static String url(Backend.Call c, String name) {
        return c.base() + "/img/" + name;
    }

    byte[] get(String name) {
        Spec s = specs.get(name);
        if (s == null) return null;
        return drawn.computeIfAbsent(name, n -> encode(s.w, s.h, s.rgb, s.shape, n.endsWith(".jpg") ? "jpg" : "png"));
    }

    /**
     * Encodes one solid shape: "rect" fills the picture, "round" is a rounded square, "circle" a
     * disc; outside the shape is transparent (white in a JPEG).
     */
    static byte[] encode(int w, int h, int rgb, String shape, String format) {
        boolean jpg = format.equals("jpg");
        BufferedImage img = new BufferedImage(w, h, jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        int r = shape.equals("circle") ? Math.min(w, h) / 2 : shape.equals("round") ? Math.min(w, h) / 5 : 0;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                row[x] = inside(x, y, w, h, r) ? 0xff000000 | rgb : (jpg ? 0xffffffff : 0);
            }
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Whether (x, y) lies in a w x h box whose corners are rounded with radius r. */
    private static boolean inside(int x, int y, int w, int h, int r) {
        if (r == 0) return true;
        int cx = x < r ? r : x >= w - r ? w - r - 1 : x;
        int cy = y < r ? r : y >= h - r ? h - r - 1 : y;
        int dx = x - cx, dy = y - cy;
        return dx * dx + dy * dy <= r * r;
    }

    /** The colour c (RRGGBB) made lighter (f &gt; 0) or darker (f &lt; 0) by the fraction f. */
    static String shade(String c, double f) {
        int v = Integer.parseInt(c, 16);
        StringBuilder sb = new StringBuilder();
        for (int shift = 16; shift >= 0; shift -= 8) {
            int ch = (v >> shift) & 0xff;
            ch = (int) Math.round(f >= 0 ? ch + (255 - ch) * f : ch * (1 + f));
            sb.append(String.format("%02X", ch));
        }
        return sb.toString();
    }
}
