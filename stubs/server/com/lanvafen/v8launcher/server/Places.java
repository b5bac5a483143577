/*
 * Stand-in for the weather and place services: api.service.example/api/weather/?city=&country=
 * (today's weather and a 7-day forecast, worked out from the city's latitude, longitude and the
 * date), the maps.google.com geocoder (maps/api/geocode/json?latlng=: the nearest city it knows, in
 * the geocoder's JSON shape; none farther than 1000 km, as at sea) and api.service.example/api/location/
 * (the city of the caller's address). Its cities are data/cities.txt (city, country, latitude,
 * longitude; tab-separated).
 */
package com.lanvafen.v8launcher.server;

import static com.lanvafen.v8launcher.server.Backend.obj;
import static com.lanvafen.v8launcher.server.Backend.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class Places {

    static final class City {
        final String name, country, code;
        final double lat, lon;

        City(String name, String country, String code, double lat, double lon) {
            this.name = name;
            this.country = country;
            this.code = code;
            this.lat = lat;
            this.lon = lon;
        }
    }

    private final Backend backend;
    private final List<City> cities = new ArrayList<City>();
    private final List<JsonObject> ranges = new ArrayList<JsonObject>();

    Places(Backend b) throws IOException {
        backend = b;
        JsonObject aliases = b.data.getAsJsonObject("country_aliases");
        for (String line : Files.readAllLines(new File(b.dataDir, "cities.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length < 4) continue;
            String code = aliases.has(f[1]) ? str(aliases, f[1]) : isoCode(f[1]);
            cities.add(new City(f[0], f[1], code, Double.parseDouble(f[2]), Double.parseDouble(f[3])));
        }
        for (JsonElement e : b.data.getAsJsonArray("ip_ranges")) ranges.add(e.getAsJsonObject());
    }

    /** The ISO code of an English country name, or the name itself when none matches. */
    private static String isoCode(String country) {
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(country)) return code;
        }
        return country;
    }

    private City find(String name, String country) {
        for (City city : cities) {
            if (city.name.equalsIgnoreCase(name.trim())
                    && (country.trim().isEmpty() || city.country.equalsIgnoreCase(country.trim()))) {
                return city;
            }
        }
        return null;
    }

    /** weather/?city=&country= */
    void weather(Backend.Call c) throws IOException {
        City city = find(c.get("city"), c.get("country"));
        if (city == null) {
            c.json(200, obj("error", 1, "message", "unknown city"));
            return;
        }
        // The city's local time, from its longitude (15 degrees an hour).
        LocalDateTime local = LocalDateTime.now(backend.clock).plusMinutes(Math.round(city.lon * 4));
        List<JsonObject> forecast = new ArrayList<JsonObject>();
        for (int i = 0; i < 7; i++) {
            LocalDate day = local.toLocalDate().plusDays(i);
            long[] w = day(city, day);
            forecast.add(obj("day", day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                    "high", String.valueOf(w[0]), "low", String.valueOf(w[1]), "code", CODES.get((int) w[2])));
        }
        long[] today = day(city, local.toLocalDate());
        // Coolest at 4 in the morning, warmest at 4 in the afternoon.
        double hour = local.getHour() + local.getMinute() / 60.0;
        double f = (1 - Math.cos(2 * Math.PI * (hour - 4) / 24)) / 2;
        long now = Math.round(today[1] + (today[0] - today[1]) * f);
        c.json(200, obj("error", 0, "data", obj("city", city.name, "country", city.country,
                "current", obj("temp", String.valueOf(now), "code", CODES.get((int) today[2])), "forecast", forecast)));
    }

    private static final List<String> CODES = Arrays.asList("sunny", "cloudy", "overcast", "rain", "snow", "storm", "fog");

    /**
     * One day's high, low (whole degrees Celsius) and condition (index in CODES): the season's mean
     * from the latitude and the day of the year, and the day's own weather from a draw seeded by
     * the city and the date, so that a city's day is the same on every ask.
     */
    static long[] day(City city, LocalDate date) {
        double lat = Math.abs(city.lat);
        double mean = 30 - 0.37 * lat, swing = 0.25 * lat;
        // Coldest about 20 January in the north, warmest then in the south.
        double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 20) / 365.25);
        double dayMean = mean + (city.lat >= 0 ? -swing : swing) * season;
        Random r = new Random((city.name + "|" + city.country + "|" + date).hashCode());
        dayMean += (r.nextDouble() - 0.5) * 6;
        double range = 5 + r.nextDouble() * 6, sky = r.nextDouble();
        int code;
        if (sky < 0.40) code = 0;
        else if (sky < 0.60) code = 1;
        else if (sky < 0.72) code = 2;
        else if (sky < 0.94) code = sky >= 0.88 && dayMean >= 15 ? 5 : dayMean + range / 2 <= 1 ? 4 : 3;
        else code = 6;
        if (code >= 2) range *= 0.6;
        return new long[] {Math.round(dayMean + range / 2), Math.round(dayMean - range / 2), code};
    }

    /** maps/api/geocode/json?latlng=LAT,LNG: the nearest known city; ZERO_RESULTS far from all. */
    void geocode(Backend.Call c) throws IOException {
        // Only latlng is read, and any key parameter is ignored. Google's geocoder answers
        // REQUEST_DENIED when the request has no valid key.
        String[] ll = c.get("latlng").split(",");
        double lat, lon;
        try {
            lat = Double.parseDouble(ll[0].trim());
            lon = Double.parseDouble(ll[1].trim());
        } catch (RuntimeException e) {
            c.json(200, obj("results", new ArrayList<Object>(), "status", "INVALID_REQUEST"));
            return;
        }
        City best = null;
        double bestKm = Double.MAX_VALUE;
        for (City city : cities) {
            double km = distanceKm(lat, lon, city.lat, city.lon);
            if (km < bestKm) {
                bestKm = km;
                best = city;
            }
        }
        if (bestKm > 1000) {
            c.json(200, obj("results", new ArrayList<Object>(), "status", "ZERO_RESULTS"));
            return;
        }
        // This gives one result, the nearest city as a locality with its country, and no place_id.
        // Google's reverse geocoder gives several results for a point, from street address up to
        // country, and each one has a place_id.
        JsonObject result = obj("address_components", Arrays.asList(
                        obj("long_name", best.name, "short_name", best.name, "types", Arrays.asList("locality", "political")),
                        obj("long_name", best.country, "short_name", best.code, "types", Arrays.asList("country", "political"))),
                "formatted_address", best.name + ", " + best.country,
                "geometry", obj("location", obj("lat", best.lat, "lng", best.lon)),
                "types", Arrays.asList("locality", "political"));
        c.json(200, obj("results", Arrays.asList(result), "status", "OK"));
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /** location/: the city of the caller's address, from the address ranges in the data. */
    void location(Backend.Call c) throws IOException {
        byte[] addr = InetAddress.getByName(c.remoteAddress()).getAddress();
        JsonObject match = null;
        int matchBits = -1;
        for (JsonObject r : ranges) {
            String[] cidr = str(r, "cidr").split("/");
            byte[] net = InetAddress.getByName(cidr[0]).getAddress();
            int bits = Integer.parseInt(cidr[1]);
            if (net.length == addr.length && bits > matchBits && samePrefix(net, addr, bits)) {
                match = r;
                matchBits = bits;
            }
        }
        City city = match == null ? null : find(str(match, "city"), str(match, "country"));
        if (city == null) {
            c.json(200, obj("error", 1, "message", "unknown address " + c.remoteAddress()));
            return;
        }
        c.json(200, obj("error", 0, "data", obj("country", city.country, "city", city.name, "country_code", city.code)));
    }

    private static boolean samePrefix(byte[] a, byte[] b, int bits) {
        BigInteger x = new BigInteger(1, a), y = new BigInteger(1, b);
        int shift = a.length * 8 - bits;
        return x.shiftRight(shift).equals(y.shiftRight(shift));
    }
}
