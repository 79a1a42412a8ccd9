/*
 * Stand-in for the app's deal server (the PHP scripts named in URLs.java), for runs and tests
 * here. It answers each script from the JSON files in its data folder, read again at every
 * request, and from the posted form. Written from the app's callers.
 */
package dealserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves every script at the root ("/search.php", ...) and the pictures under "/images/".
 * Every script takes a form POST and replies with a JSON object holding boolean "error",
 * "message" when it fails (and for searches when it succeeds) and "result" when it succeeds.
 */
public final class DealServer {

    private static final String[] PRODUCT_KEYS = {"image", "shop", "name", "price", "itemdeal",
            "itemid", "id", "brand", "stock", "sold", "originalprice", "shopid", "shoplocation",
            "itemurl", "itemshortlink"};
    private static final String[] STOCK_KEYS = {"shop", "price", "itemid", "symbol", "name",
            "type", "currency", "exchange", "sector", "stocktime", "image", "itemurl",
            "itemshortlink"};
    private static final List<String> HOTEL_SHOPS = Arrays.asList("Agoda", "Booking", "Trip", "Expedia");

    /** Form fields of every request so far, by script name ("notifyerror.php"). */
    private static final Map<String, List<Map<String, String>>> RECEIVED = new ConcurrentHashMap<>();

    private DealServer() {
    }

    /** Starts a server on 127.0.0.1 at a free port and returns its root URL, ending in "/". */
    public static String start(Path dataDir) {
        return start(dataDir, 0);
    }

    /** args[0]: data folder (default stubs/server/data); args[1]: port (default any free one). */
    public static void main(String[] args) throws InterruptedException {
        Path dataDir = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        System.out.println(start(dataDir, port));
        new CountDownLatch(1).await();
    }

    /** The form fields of every request made so far to the script, oldest first. */
    public static List<Map<String, String>> received(String script) {
        List<Map<String, String>> list = RECEIVED.get(script.endsWith(".php") ? script : script + ".php");
        if (list == null) {
            return Collections.emptyList();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static String start(Path dataDir, int port) {
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", exchange -> handle(exchange, dataDir));
            server.setExecutor(Executors.newFixedThreadPool(4, task -> {
                Thread thread = new Thread(task, "dealserver");
                thread.setDaemon(true);
                return thread;
            }));
            // The server's dispatcher thread takes its daemon flag from the thread starting it.
            Thread starter = new Thread(server::start, "dealserver-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange, Path dataDir) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                sendImage(exchange, dataDir, path.substring("/images/".length()));
                return;
            }
            String script = path.substring(1);
            Map<String, String> form = parseForm(new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String host = exchange.getRequestHeaders().getFirst("Host");
            String root = host != null ? "http://" + host + "/"
                    : "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/";
            JSONObject reply = answer(script, form, new Data(dataDir, root));
            if (reply == null) {
                send(exchange, 404, fail("Unknown script " + script));
                return;
            }
            RECEIVED.computeIfAbsent(script, k -> Collections.synchronizedList(new ArrayList<>()))
                    .add(Collections.unmodifiableMap(form));
            send(exchange, 200, reply);
        } catch (Exception e) {
            try {
                send(exchange, 500, fail("Server error: " + e));
            } catch (Exception ignored) {
                // the reply could not be built or sent
            }
        } finally {
            exchange.close();
        }
    }

    private static JSONObject answer(String script, Map<String, String> form, Data data) throws Exception {
        switch (script) {
            case "notifyinstall.php":
                return form.getOrDefault("username", "").trim().isEmpty()
                        ? fail("No username given") : ok(null, null);
            case "notifyerror.php":
                return ok(null, null);
            case "recommend.php":
                return recommend(data);
            case "trending.php":
                return trending(data);
            case "vouchers.php":
                return ok(withImages(data.read("vouchers.json"), "image", data.root), null);
            case "pushmessage.php":
                return ok(withImages(data.read("messages.json"), "PMImage", data.root), null);
            case "faq.php":
                return data.read("faq.json").length() == 0 ? fail("No FAQ Found") : ok(data.read("faq.json"), null);
            case "checkstatus.php":
                return checkStatus(data);
            case "search.php":
                return search(form, data);
            case "searchurl.php":
                return searchUrl(form, data);
            case "hotelsearch.php":
                return hotelSearch(form, data);
            case "hotelsearchurl.php":
                return hotelSearchUrl(form, data);
            case "stocksearch.php":
                return stockSearch(form, data);
            case "stocktrack.php":
                return stockTrack(form, data);
            case "pricetrend.php":
                return priceTrend(form, data);
            default:
                return null;
        }
    }

    // ---- scripts ----

    private static JSONObject recommend(Data data) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONArray result = new JSONArray();
        for (JSONObject r : objects(data.read("recommend.json"))) {
            if (r.optLong("RecommendEnd") > now) {
                r.put("RecommendImage", imageUrl(data.root, r.optString("RecommendImage")));
                result.put(r);
            }
        }
        return ok(result, null);
    }

    /** trending.json lists item ids; hotels are priced for its "hotelstay", counted from today. */
    private static JSONObject trending(Data data) throws Exception {
        JSONObject trending = new JSONObject(data.text("trending.json"));
        JSONObject stay = trending.getJSONObject("hotelstay");
        LocalDate checkin = LocalDate.now().plusDays(stay.getInt("daysahead"));
        Stay hotelStay = new Stay(checkin, checkin.plusDays(stay.getInt("nights")),
                stay.getInt("adults"), stay.getInt("children"), stay.getInt("rooms"));
        List<JSONObject> products = objects(data.read("products.json"));
        List<JSONObject> hotels = objects(data.read("hotels.json"));
        JSONArray ids = trending.getJSONArray("itemids");
        JSONArray result = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            long itemid = ids.getLong(i);
            for (JSONObject p : products) {
                if (p.optLong("itemid") == itemid) {
                    result.put(productItem(p, data.root));
                }
            }
            for (JSONObject h : hotels) {
                if (h.optLong("itemid") == itemid) {
                    result.put(hotelItem(h, hotelStay, data.root));
                }
            }
        }
        return ok(result, null);
    }

    /** Two rows per tracker of status.json: "Search" (listings held) and "Tracking" (available). */
    private static JSONObject checkStatus(Data data) throws Exception {
        List<JSONObject> products = objects(data.read("products.json"));
        List<JSONObject> hotels = objects(data.read("hotels.json"));
        List<JSONObject> stocks = objects(data.read("stocks.json"));
        JSONArray result = new JSONArray();
        for (JSONObject tracker : objects(data.read("status.json"))) {
            String source = tracker.getString("source");
            int listed = 0;
            int available = 0;
            if (source.equals("Stocks")) {
                listed = stocks.size();
                available = stocks.size();
            } else {
                boolean hotel = HOTEL_SHOPS.contains(source);
                for (JSONObject item : hotel ? hotels : products) {
                    if (item.optString("shop").equals(source)) {
                        listed++;
                        if (item.optInt(hotel ? "roomsleft" : "stock") > 0) {
                            available++;
                        }
                    }
                }
            }
            result.put(statusRow(tracker.getString("shop"), "Search", listed > 0));
            result.put(statusRow(tracker.getString("shop"), "Tracking", available > 0));
        }
        return ok(result, null);
    }

    private static JSONObject search(Map<String, String> form, Data data) throws Exception {
        String keyword = form.getOrDefault("kryxsearchkey", "").trim().toLowerCase(Locale.ROOT);
        if (keyword.isEmpty()) {
            return fail("No Search Keyword");
        }
        JSONObject shops = flags(form.get("kryxshopschoice"));
        JSONArray result = new JSONArray();
        for (JSONObject p : objects(data.read("products.json"))) {
            if (shops.optInt(p.optString("shop")) == 1
                    && p.optString("name").toLowerCase(Locale.ROOT).contains(keyword)) {
                result.put(productItem(p, data.root));
            }
        }
        return found(result, "Product");
    }

    private static JSONObject searchUrl(Map<String, String> form, Data data) throws Exception {
        String url = form.getOrDefault("kryxsearchurl", "").trim();
        for (JSONObject p : objects(data.read("products.json"))) {
            if (p.optString("itemurl").equals(url)) {
                if (p.optInt("stock") <= 0) {
                    return fail("Item Out of Stock");
                }
                return found(new JSONArray().put(productItem(p, data.root)), "Product");
            }
        }
        return fail("No Product Found at this Url");
    }

    /** kryxhotelsearchkey is "country;Y-M-D;Y-M-D[;keyword]". */
    private static JSONObject hotelSearch(Map<String, String> form, Data data) throws Exception {
        String[] parts = form.getOrDefault("kryxhotelsearchkey", "").split(";", 4);
        if (parts.length < 3) {
            return fail("Invalid Hotel Search");
        }
        String country = parts[0].trim();
        String keyword = parts.length > 3 ? parts[3].trim().toLowerCase(Locale.ROOT) : "";
        Stay stay;
        try {
            stay = new Stay(date(parts[1]), date(parts[2]),
                    Integer.parseInt(form.getOrDefault("kryxhotelsearchadults", "").trim()),
                    Integer.parseInt(form.getOrDefault("kryxhotelsearchchildren", "").trim()),
                    Integer.parseInt(form.getOrDefault("kryxhotelsearchrooms", "").trim()));
        } catch (RuntimeException e) {
            return fail("Invalid Dates or Guests");
        }
        String problem = stay.problem();
        if (problem != null) {
            return fail(problem);
        }
        JSONObject shops = flags(form.get("kryxshopschoice"));
        JSONArray result = new JSONArray();
        for (JSONObject h : objects(data.read("hotels.json"))) {
            String place = (h.optString("name") + "\n" + h.optString("hoteladdress")).toLowerCase(Locale.ROOT);
            if (h.optString("country").equalsIgnoreCase(country)
                    && shops.optInt(h.optString("shop")) == 1
                    && place.contains(keyword)
                    && h.optInt("roomsleft") >= stay.rooms) {
                result.put(hotelItem(h, stay, data.root));
            }
        }
        return found(result, "Hotel");
    }

    /** kryxsearchurl is an itemurl from hotelsearch: the hotel's url plus the stay as a query. */
    private static JSONObject hotelSearchUrl(Map<String, String> form, Data data) throws Exception {
        String url = form.getOrDefault("kryxsearchurl", "").trim();
        int query = url.indexOf('?');
        String base = query < 0 ? url : url.substring(0, query);
        for (JSONObject h : objects(data.read("hotels.json"))) {
            if (!h.optString("url").equals(base)) {
                continue;
            }
            Stay stay;
            try {
                Map<String, String> q = parseForm(query < 0 ? "" : url.substring(query + 1));
                stay = new Stay(LocalDate.parse(q.get("checkin")), LocalDate.parse(q.get("checkout")),
                        Integer.parseInt(q.get("adults")), Integer.parseInt(q.get("children")),
                        Integer.parseInt(q.get("rooms")));
            } catch (RuntimeException e) {
                return fail("Invalid Hotel Url");
            }
            if (stay.checkin.isBefore(LocalDate.now())) {
                return fail("Item Out of Stock");
            }
            if (h.optInt("roomsleft") < stay.rooms) {
                return fail("Room Out of Stock");
            }
            return found(new JSONArray().put(hotelItem(h, stay, data.root)), "Hotel");
        }
        return fail("No Hotel Found at this Url");
    }

    private static JSONObject stockSearch(Map<String, String> form, Data data) throws Exception {
        String text = form.getOrDefault("kryxsearchkey", "").trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return fail("No Search Keyword");
        }
        JSONArray result = new JSONArray();
        for (JSONObject s : objects(data.read("stocks.json"))) {
            if (s.optString("symbol").toLowerCase(Locale.ROOT).contains(text)
                    || s.optString("name").toLowerCase(Locale.ROOT).contains(text)) {
                result.put(stockItem(s, data.root));
            }
        }
        return found(result, "Stock");
    }

    private static JSONObject stockTrack(Map<String, String> form, Data data) throws Exception {
        String symbol = form.getOrDefault("kryxsearchkey", "").trim();
        for (JSONObject s : objects(data.read("stocks.json"))) {
            if (s.optString("symbol").equalsIgnoreCase(symbol)) {
                return found(new JSONArray().put(stockItem(s, data.root)), "Stock");
            }
        }
        return fail("No Stock Found for " + symbol);
    }

    /** Rows of pricetrend.json for the shop and id (the itemid for "Stocks"), oldest first. */
    private static JSONObject priceTrend(Map<String, String> form, Data data) throws Exception {
        String shop = form.getOrDefault("kryxtrendshop", "").trim();
        long id;
        try {
            id = Long.parseLong(form.getOrDefault("kryxtrenditemid", "").trim());
        } catch (NumberFormatException e) {
            return fail("No Price Trend Found");
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : objects(data.read("pricetrend.json"))) {
            if (row.optString("shop").equals(shop) && row.optLong("id") == id) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            return fail("No Price Trend Found");
        }
        rows.sort(Comparator.comparingLong(row -> row.optLong("searchtime")));
        JSONArray result = new JSONArray();
        for (JSONObject row : rows) {
            result.put(new JSONObject().put("price", row.get("price")).put("searchtime", row.getLong("searchtime")));
        }
        return found(result, "Price Record");
    }

    // ---- item shapes ----

    private static JSONObject productItem(JSONObject p, String root) throws Exception {
        JSONObject item = new JSONObject();
        for (String key : PRODUCT_KEYS) {
            item.put(key, p.get(key));
        }
        return item.put("image", imageUrl(root, p.optString("image")));
    }

    private static JSONObject stockItem(JSONObject s, String root) throws Exception {
        JSONObject item = new JSONObject();
        for (String key : STOCK_KEYS) {
            item.put(key, key.equals("shop") ? "Stocks" : s.get(key));
        }
        return item.put("image", imageUrl(root, s.optString("image")));
    }

    /** A hotel priced for the stay: nightly price x nights x rooms. */
    private static JSONObject hotelItem(JSONObject h, Stay stay, String root) throws Exception {
        long units = stay.nights() * stay.rooms;
        String itemurl = h.getString("url") + "?checkin=" + stay.checkin + "&checkout=" + stay.checkout
                + "&rooms=" + stay.rooms + "&adults=" + stay.adults + "&children=" + stay.children;
        return new JSONObject()
                .put("image", imageUrl(root, h.optString("image")))
                .put("shop", h.getString("shop"))
                .put("name", h.getString("name"))
                .put("hotelunit", h.getString("hotelunit"))
                .put("price", money(h.getDouble("nightlyprice") * units))
                .put("hotelreview", h.getString("hotelreview"))
                .put("hotelbookingdates", stay.checkin + " to " + stay.checkout)
                .put("hotelbookingpax", count(stay.adults, "Adult", "Adults") + ", "
                        + count(stay.children, "Child", "Children") + ", " + count(stay.rooms, "Room", "Rooms"))
                .put("itemid", h.getInt("itemid"))
                .put("id", h.getInt("id"))
                .put("hotelwasprice", money(h.getDouble("wasnightlyprice") * units))
                .put("hoteladdress", h.getString("hoteladdress"))
                .put("itemurl", itemurl)
                .put("hotelshortlink", h.getString("hotelshortlink"));
    }

    private static JSONObject statusRow(String shop, String type, boolean good) throws Exception {
        return new JSONObject().put("shop", shop).put("statustype", type).put("status", good ? "OK" : "Down");
    }

    // ---- helpers ----

    /** The data folder as seen by one request; root is the server's URL as the client named it. */
    private static final class Data {
        final Path dir;
        final String root;

        Data(Path dir, String root) {
            this.dir = dir;
            this.root = root;
        }

        String text(String file) throws IOException {
            return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
        }

        JSONArray read(String file) throws Exception {
            return new JSONArray(text(file));
        }
    }

    private static final class Stay {
        final LocalDate checkin;
        final LocalDate checkout;
        final int adults;
        final int children;
        final int rooms;

        Stay(LocalDate checkin, LocalDate checkout, int adults, int children, int rooms) {
            this.checkin = checkin;
            this.checkout = checkout;
            this.adults = adults;
            this.children = children;
            this.rooms = rooms;
        }

        long nights() {
            return ChronoUnit.DAYS.between(checkin, checkout);
        }

        /** Why a new search for this stay cannot be made, or null. */
        String problem() {
            if (checkin.isBefore(LocalDate.now())) {
                return "Check-in Date has Passed";
            }
            if (nights() < 1) {
                return "Check-out must be after Check-in";
            }
            if (adults < 1 || children < 0 || rooms < 1) {
                return "Invalid Number of Guests or Rooms";
            }
            return null;
        }
    }

    /** "Y-M-D" with month and day not padded. */
    private static LocalDate date(String text) {
        String[] ymd = text.trim().split("-");
        if (ymd.length != 3) {
            throw new IllegalArgumentException(text);
        }
        return LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
    }

    private static JSONObject flags(String json) {
        try {
            return new JSONObject(json == null ? "" : json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONArray withImages(JSONArray array, String key, String root) throws Exception {
        for (JSONObject item : objects(array)) {
            item.put(key, imageUrl(root, item.optString(key)));
        }
        return array;
    }

    private static String imageUrl(String root, String image) {
        return image.isEmpty() || image.startsWith("http") ? image : root + image;
    }

    private static double money(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static String count(long n, String one, String many) {
        return n + " " + (n == 1 ? one : many);
    }

    private static JSONObject found(JSONArray result, String what) throws Exception {
        if (result.length() == 0) {
            return fail("No " + what + "s Found");
        }
        return ok(result, count(result.length(), what, what + "s") + " Found");
    }

    private static JSONObject ok(JSONArray result, String message) throws Exception {
        JSONObject reply = new JSONObject().put("error", false);
        if (message != null) {
            reply.put("message", message);
        }
        return result == null ? reply : reply.put("result", result);
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("error", true).put("message", message);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void sendImage(HttpExchange exchange, Path dataDir, String name) throws Exception {
        Path file = dataDir.resolve("images").resolve(name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !Files.isRegularFile(file)) {
            send(exchange, 404, fail("No image " + name));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
