package com.lannetec.android.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's API server, which can't be had here. It follows the contract of the
 * app's ApiHelper (login, feeds, search, genres, BPM range, charts, favorites, packages,
 * subscriptions) on 127.0.0.1, below /api/. It computes every answer from a catalogue JSON file
 * (users, songs, videos, packages, download and radio-play counts, chart formats) and the requests;
 * there are no canned answers. Sessions, favorites and subscriptions are kept in memory while it
 * runs.
 */
public class ApiServer {
    private static final int PAGE_SIZE = 20;
    private static final String[] SONG_FIELDS = {"id", "title", "artist", "genre", "bpm", "length"};
    private static final String[] VIDEO_FIELDS = {"id", "title", "artist", "genre", "length", "thumb"};
    /** type, chart and title of every chart, in menu order. */
    private static final String[][] CHARTS = {
            {"top_downloads", "daily", "Daily Top 10"},
            {"top_downloads", "weekly", "Weekly Top 10"},
            {"top_downloads", "monthly", "Monthly Top 10"},
            {"radio", "latino_top", "Top 40"},
            {"radio", "regional_mexicano", "Regional Mexicano"},
            {"radio", "tropical", "Tropical"}};

    private final Gson gson = new Gson();
    private final JsonObject catalogue;
    /** "song" and "video" items of the catalogue, newest (highest id) first. */
    private final Map<String, List<JsonObject>> content = new HashMap<String, List<JsonObject>>();
    /** token to email of every live session. */
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** email to the user's favorites, each {"id","content_type":"song"|"video","content_id"}. */
    private final Map<String, List<JsonObject>> favorites = new HashMap<String, List<JsonObject>>();
    private final Map<String, List<JsonObject>> subscriptions = new HashMap<String, List<JsonObject>>();
    private int nextId = 1;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Thrown to answer an HTTP error status. */
    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = start(Integer.parseInt(args[0]),
                args.length > 1 ? args[1] : "stubs/server/catalogue.json");
        System.out.println("API server at http://127.0.0.1:" + apiServer.getPort() + "/api/");
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static ApiServer start(int port, String cataloguePath) throws IOException {
        return new ApiServer(port, cataloguePath);
    }

    private ApiServer(int port, String cataloguePath) throws IOException {
        Reader reader = Files.newBufferedReader(Paths.get(cataloguePath), StandardCharsets.UTF_8);
        try {
            catalogue = JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        content.put("song", newestFirst(catalogue.getAsJsonArray("songs")));
        content.put("video", newestFirst(catalogue.getAsJsonArray("videos")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void respond(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders().getFirst("Cookie"), body);
        } catch (HttpError e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | IllegalArgumentException e) {
            status = 400;
            answer = error("Malformed request: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = error(e.toString());
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The router: one answer per method and path below /api/. */
    private synchronized JsonElement answer(String method, String path, Map<String, String> query,
                                            String cookie, String body) {
        if (!path.startsWith("/api/")) {
            throw new HttpError(404, "Not found: " + path);
        }
        String route = method + " " + path.substring("/api/".length());
        if (route.equals("POST login")) {
            return login(parseObject(body));
        }
        String email = signedInEmail(cookie);
        switch (route) {
            case "GET songs":
                return page("song", null, query, email);
            case "POST songs/search":
                return page("song", parseObject(body), query, email);
            case "GET videos":
                return page("video", null, query, email);
            case "POST videos/search":
                return page("video", parseObject(body), query, email);
            case "GET genres":
                return genres(contentType(query.get("content_type")));
            case "GET bpm_range":
                return bpmRange(contentType(query.get("content_type")));
            case "GET charts":
                return chartsMenu();
            case "GET favorites":
                return favoritesOf(email);
            case "POST favorites":
                return addFavorite(email, parseObject(body));
            case "GET packages":
                return catalogue.get("packages");
            case "POST subscriptions":
                return subscribe(email, parseObject(body));
            default:
                String[] parts = route.split("/", -1);
                if (route.startsWith("GET charts/") && parts.length == 3) {
                    return chart(parts[1], parts[2], email);
                }
                if (route.startsWith("DELETE favorites/") && parts.length == 2 && parts[1].matches("\\d{1,9}")) {
                    return removeFavorite(email, Integer.parseInt(parts[1]));
                }
                throw new HttpError(404, "Not found: " + route);
        }
    }

    private JsonObject login(JsonObject body) {
        for (JsonElement element : catalogue.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("email").getAsString().equalsIgnoreCase(text(body, "email"))
                    && user.get("password").getAsString().equals(text(body, "password"))) {
                String token = UUID.randomUUID().toString();
                String email = user.get("email").getAsString();
                sessions.put(token, email);
                JsonObject answer = new JsonObject();
                answer.addProperty("token", token);
                for (String field : new String[]{"email", "name", "dj_name", "avatar"}) {
                    answer.add(field, user.get(field));
                }
                return answer;
            }
        }
        throw new HttpError(401, "Wrong email or password");
    }

    /** The email of the live session named by the cookie `user_email=...; user_token=...`. */
    private String signedInEmail(String cookie) {
        Map<String, String> values = new HashMap<String, String>();
        if (cookie != null) {
            for (String pair : cookie.split(";")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                }
            }
        }
        String email = sessions.get(values.get("user_token"));
        if (email == null || !email.equals(values.get("user_email"))) {
            throw new HttpError(401, "Not signed in");
        }
        return email;
    }

    /** The page named by the query (20 items, newest first) of the items that pass the filter. */
    private JsonArray page(String type, JsonObject filter, Map<String, String> query, String email) {
        String pageText = query.get("page");
        int page = Math.max(pageText == null ? 1 : Integer.parseInt(pageText.trim()), 1);
        List<JsonObject> matching = new ArrayList<JsonObject>();
        for (JsonObject item : content.get(type)) {
            if (filter == null || matches(item, filter)) {
                matching.add(item);
            }
        }
        int from = (int) Math.min((long) (page - 1) * PAGE_SIZE, matching.size());
        JsonArray answer = new JsonArray();
        for (JsonObject item : matching.subList(from, Math.min(from + PAGE_SIZE, matching.size()))) {
            answer.add(shape(type, item, email));
        }
        return answer;
    }

    /** Absent or empty fields match all; artist and title by part, any case; genre exactly; BPM inclusive. */
    private boolean matches(JsonObject item, JsonObject filter) {
        String artist = text(filter, "artist").toLowerCase();
        String title = text(filter, "title").toLowerCase();
        String genre = text(filter, "genre");
        String minBpm = text(filter, "min_bpm").trim();
        String maxBpm = text(filter, "max_bpm").trim();
        int bpm = item.get("bpm").getAsInt();
        return item.get("artist").getAsString().toLowerCase().contains(artist)
                && item.get("title").getAsString().toLowerCase().contains(title)
                && (genre.isEmpty() || genre.equals(item.get("genre").getAsString()))
                && (minBpm.isEmpty() || bpm >= Double.parseDouble(minBpm))
                && (maxBpm.isEmpty() || bpm <= Double.parseDouble(maxBpm));
    }

    private JsonArray genres(String type) {
        TreeSet<String> names = new TreeSet<String>();
        for (JsonObject item : content.get(type)) {
            names.add(item.get("genre").getAsString());
        }
        JsonArray answer = new JsonArray();
        for (String name : names) {
            answer.add(name);
        }
        return answer;
    }

    private JsonObject bpmRange(String type) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (JsonObject item : content.get(type)) {
            min = Math.min(min, item.get("bpm").getAsInt());
            max = Math.max(max, item.get("bpm").getAsInt());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("min", min);
        answer.addProperty("max", max);
        return answer;
    }

    private JsonArray chartsMenu() {
        JsonArray answer = new JsonArray();
        for (String[] chart : CHARTS) {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", chart[0]);
            entry.addProperty("chart", chart[1]);
            entry.addProperty("title", chart[2]);
            answer.add(entry);
        }
        return answer;
    }

    /**
     * Top downloads: the 10 songs most downloaded in the period. Radio: latino_top the 40 most
     * played songs, a format the songs of its genres by plays. Ties go to the lower id.
     */
    private JsonObject chart(String type, final String chart, String email) {
        boolean known = false;
        for (String[] entry : CHARTS) {
            known |= entry[0].equals(type) && entry[1].equals(chart);
        }
        if (!known) {
            throw new HttpError(404, "No chart " + type + "/" + chart);
        }
        final boolean downloads = type.equals("top_downloads");
        List<JsonObject> songs = new ArrayList<JsonObject>();
        JsonArray genres = catalogue.getAsJsonObject("formats").getAsJsonArray(chart);
        for (JsonObject song : content.get("song")) {
            if (genres == null || genres.contains(song.get("genre"))) {
                songs.add(song);
            }
        }
        Collections.sort(songs, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject first, JsonObject second) {
                int byCount = Integer.compare(count(second), count(first));
                return byCount != 0 ? byCount
                        : Integer.compare(first.get("id").getAsInt(), second.get("id").getAsInt());
            }

            private int count(JsonObject song) {
                return downloads ? song.getAsJsonObject("downloads").get(chart).getAsInt()
                        : song.get("radio_plays").getAsInt();
            }
        });
        int limit = downloads ? 10 : chart.equals("latino_top") ? 40 : songs.size();
        JsonArray ranked = new JsonArray();
        for (JsonObject song : songs.subList(0, Math.min(limit, songs.size()))) {
            ranked.add(shape("song", song, email));
        }
        JsonObject answer = new JsonObject();
        answer.add("songs", ranked);
        return answer;
    }

    private JsonArray favoritesOf(String email) {
        JsonArray answer = new JsonArray();
        for (JsonObject favorite : userList(favorites, email)) {
            answer.add(favoriteAnswer(favorite, email));
        }
        return answer;
    }

    private JsonObject addFavorite(String email, JsonObject body) {
        String type = contentType(text(body, "content_type").toLowerCase());
        int contentId = number(body, "content_id");
        find(type, contentId);
        for (JsonObject favorite : userList(favorites, email)) {
            if (favorite.get("content_type").getAsString().equals(type)
                    && favorite.get("content_id").getAsInt() == contentId) {
                return favoriteAnswer(favorite, email);
            }
        }
        JsonObject favorite = new JsonObject();
        favorite.addProperty("id", nextId++);
        favorite.addProperty("content_type", type);
        favorite.addProperty("content_id", contentId);
        userList(favorites, email).add(favorite);
        return favoriteAnswer(favorite, email);
    }

    private JsonObject removeFavorite(String email, int id) {
        for (JsonObject favorite : userList(favorites, email)) {
            if (favorite.get("id").getAsInt() == id) {
                JsonObject answer = favoriteAnswer(favorite, email);
                userList(favorites, email).remove(favorite);
                return answer;
            }
        }
        throw new HttpError(404, "No favorite " + id);
    }

    /** {"id","content_type":"Song"|"Video","object":{song or video}}. */
    private JsonObject favoriteAnswer(JsonObject favorite, String email) {
        String type = favorite.get("content_type").getAsString();
        JsonObject answer = new JsonObject();
        answer.add("id", favorite.get("id"));
        answer.addProperty("content_type", type.equals("song") ? "Song" : "Video");
        answer.add("object", shape(type, find(type, favorite.get("content_id").getAsInt()), email));
        return answer;
    }

    private JsonObject subscribe(String email, JsonObject body) {
        int packageId = number(body, "package_id");
        for (JsonElement element : catalogue.getAsJsonArray("packages")) {
            if (element.getAsJsonObject().get("id").getAsInt() == packageId) {
                JsonObject subscription = new JsonObject();
                subscription.addProperty("id", nextId++);
                subscription.addProperty("package_id", packageId);
                subscription.addProperty("receipt_id", text(body, "receipt_id"));
                userList(subscriptions, email).add(subscription);
                return subscription;
            }
        }
        throw new HttpError(404, "No package " + packageId);
    }

    /** The song or video as answered: its contract fields plus "favorite" for the signed-in user. */
    private JsonObject shape(String type, JsonObject item, String email) {
        JsonObject answer = new JsonObject();
        for (String field : type.equals("song") ? SONG_FIELDS : VIDEO_FIELDS) {
            answer.add(field, item.get(field));
        }
        boolean favorite = false;
        for (JsonObject entry : userList(favorites, email)) {
            favorite |= entry.get("content_type").getAsString().equals(type)
                    && entry.get("content_id").getAsInt() == item.get("id").getAsInt();
        }
        answer.addProperty("favorite", favorite);
        return answer;
    }

    private JsonObject find(String type, int id) {
        for (JsonObject item : content.get(type)) {
            if (item.get("id").getAsInt() == id) {
                return item;
            }
        }
        throw new HttpError(404, "No " + type + " " + id);
    }

    private static String contentType(String type) {
        if (!"song".equals(type) && !"video".equals(type)) {
            throw new HttpError(400, "content_type must be song or video");
        }
        return type;
    }

    private static <T> List<T> userList(Map<String, List<T>> lists, String email) {
        if (!lists.containsKey(email)) {
            lists.put(email, new ArrayList<T>());
        }
        return lists.get(email);
    }

    /** The field as text; "" when absent or null. */
    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int number(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || value.isJsonNull()) {
            throw new HttpError(400, field + " is missing");
        }
        return value.getAsInt();
    }

    private static JsonObject parseObject(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static List<JsonObject> newestFirst(JsonArray items) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement item : items) {
            list.add(item.getAsJsonObject());
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject first, JsonObject second) {
                return Integer.compare(second.get("id").getAsInt(), first.get("id").getAsInt());
            }
        });
        return list;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
