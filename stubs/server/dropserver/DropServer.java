// A replacement of the app's server, for running and testing the app here. It keeps everything in
// memory and answers the calls the app makes, as ../shared/app-map.md describes them.
package dropserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropServer {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer http;
    private final int pageSize;
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Set<String>> connections = new HashMap<String, Set<String>>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, JSONObject> places = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> drops = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> likes = new LinkedHashMap<String, JSONObject>();
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    private final Map<String, JSONObject> installations = new LinkedHashMap<String, JSONObject>();
    private long lastCreated;
    private int nextId;

    /** Answers feeds and place pages pageSize places and drops at a time. */
    public DropServer(int port, String placesFile, int pageSize) throws IOException, JSONException {
        this.pageSize = pageSize;
        JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get(placesFile)), StandardCharsets.UTF_8));
        for (int i = 0; i < data.length(); i++) {
            places.put(data.getJSONObject(i).getString("objectId"), data.getJSONObject(i));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> handle(exchange));
        http.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new DropServer(port, "stubs/server/places.json", 10);
        System.out.println("Listening on http://127.0.0.1:" + port);
    }

    public void stop() {
        http.stop(0);
    }

    /** The push installations the Parse SDK saved, with their fields. */
    public synchronized List<JSONObject> installations() {
        return new ArrayList<JSONObject>(installations.values());
    }

    private static class Reply extends Exception {
        final int status;
        final String body;

        Reply(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(int status, String title) {
        return new Reply(status, "{\"status\":" + status + ",\"title\":\"" + title + "\"}");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        try {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] request = readAll(exchange.getRequestBody());
            if (path.startsWith("/photos/")) {
                body = photo(path.substring("/photos/".length()));
                contentType = "image/jpeg";
            } else if (path.startsWith("/parse/")) {
                Object[] answer = installation(method, path, request);
                status = (Integer) answer[0];
                body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
            } else {
                String text;
                synchronized (this) {
                    text = route(exchange, method, path, query, request);
                }
                if (!text.startsWith("{") && !text.startsWith("[")) {
                    contentType = "text/plain; charset=utf-8";
                }
                body = text.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            body = ("{\"status\":400,\"title\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(method + " " + path + " " + status);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String route(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] request)
            throws Exception {
        String[] parts = path.substring(1).split("/");
        String token = exchange.getRequestHeaders().getFirst("token");
        if (method.equals("POST") && path.equals("/signup")) {
            return signup(new JSONObject(utf8(request)));
        } else if (method.equals("POST") && path.equals("/login")) {
            return login(new JSONObject(utf8(request)));
        } else if (method.equals("POST") && path.equals("/logout")) {
            tokens.remove(new JSONObject(utf8(request)).optString("token"));
            return "{}";
        } else if (method.equals("GET") && path.equals("/placessearch")) {
            return nearest(query, query.get("input")).toString();
        } else if (method.equals("POST") && path.equals("/drops")) {
            Map<String, byte[]> form = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), request);
            return addDrop(userOf(text(form, "token")), form, "http://" + exchange.getRequestHeaders().getFirst("Host"));
        }
        String userId = userOf(token);
        Map<String, String> form = parseForm(utf8(request));
        if (method.equals("POST") && path.equals("/user/connectionsBulk/verify")) {
            return connect(userId, new JSONArray(form.get("connections")));
        } else if (method.equals("GET") && path.equals("/placesnear")) {
            return nearest(query, "").toString();
        } else if (path.startsWith("/drops/edit/")) {
            return editDrop(userId, parts[2], method, form);
        } else if (method.equals("POST") && path.equals("/dropLikes")) {
            return addLike(userId, new JSONObject(form.get("dropLike")));
        } else if (method.equals("DELETE") && parts[0].equals("dropLikes") && parts.length == 2) {
            if (!likes.containsKey(parts[1])) {
                throw error(404, "not found");
            }
            if (!likes.get(parts[1]).getString("userId").equals(userId)) {
                throw error(403, "Only the liker may take a like back");
            }
            likes.remove(parts[1]);
            return new JSONObject().put("objectId", parts[1]).toString();
        } else if (method.equals("GET") && parts[0].equals("drops")) {
            return dropsPage(userId, parts, query);
        }
        throw error(404, "not found");
    }

    private String signup(JSONObject params) throws Exception {
        String username = params.optString("username").trim();
        if (username.isEmpty()) {
            throw error(400, "Username cannot be empty");
        }
        for (JSONObject user : users.values()) {
            if (user.getString("username").equalsIgnoreCase(username)) {
                throw error(400, "Username is already taken");
            }
        }
        JSONObject user = new JSONObject();
        user.put("objectId", newId("u"));
        user.put("username", username);
        user.put("password", params.optString("password"));
        user.put("phone", params.optString("phone"));
        user.put("RegionCode", params.optString("regionCode"));
        user.put("IsActive", true);
        user.put("DefaultPrivacySetting", "WORLD");
        users.put(user.getString("objectId"), user);
        connections.put(user.getString("objectId"), new HashSet<String>());
        return publicUser(user.getString("objectId")).toString();
    }

    private String login(JSONObject params) throws Exception {
        for (JSONObject user : users.values()) {
            if (user.getString("username").equals(params.optString("username"))) {
                if (!user.getString("password").equals(params.optString("password"))) {
                    break;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getString("objectId"));
                return publicUser(user.getString("objectId")).put("sessionToken", token).toString();
            }
        }
        throw error(401, "Invalid username or password");
    }

    private String userOf(String token) throws Reply {
        if (token == null || !tokens.containsKey(token)) {
            throw error(403, "invalid token");
        }
        return tokens.get(token);
    }

    private JSONObject publicUser(String userId) throws JSONException {
        JSONObject user = new JSONObject(users.get(userId).toString());
        user.remove("password");
        return user;
    }

    /** Connects the caller, both ways, with every other user whose phone is among the contacts. */
    private String connect(String userId, JSONArray contacts) throws JSONException {
        int connected = 0;
        for (int i = 0; i < contacts.length(); i++) {
            String phone = contacts.getJSONObject(i).optString("phone");
            for (JSONObject user : users.values()) {
                String otherId = user.getString("objectId");
                if (!otherId.equals(userId) && !phone.isEmpty() && phone.equals(user.optString("phone"))) {
                    connections.get(userId).add(otherId);
                    connections.get(otherId).add(userId);
                    connected++;
                }
            }
        }
        return "Connected with " + connected + " of " + contacts.length() + " contacts";
    }

    /** Places whose name holds the text, case aside, nearest the given point first. */
    private JSONArray nearest(Map<String, String> query, String text) throws JSONException {
        final double latitude = Double.parseDouble(query.get("latitude"));
        final double longitude = Double.parseDouble(query.get("longitude"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject place : places.values()) {
            if (place.getString("Name").toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                found.add(place);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude));
            }
        });
        return new JSONArray(found);
    }

    private static double distance(JSONObject place, double latitude, double longitude) {
        JSONObject location = place.optJSONObject("Location");
        double dLat = location.optDouble("latitude") - latitude;
        double dLng = (location.optDouble("longitude") - longitude) * Math.cos(Math.toRadians(latitude));
        return dLat * dLat + dLng * dLng;
    }

    private String addDrop(String userId, Map<String, byte[]> form, String base) throws Exception {
        if (form.get("media") == null) {
            throw error(400, "No photo");
        }
        JSONObject drop = new JSONObject();
        String id = newId("d");
        photos.put(id + ".jpg", form.get("media"));
        drop.put("objectId", id);
        drop.put("userId", userId);
        drop.put("placeId", placeOf(new JSONObject(text(form, "place"))));
        drop.put("Caption", text(form, "caption"));
        drop.put("Privacy", privacy(text(form, "privacy")));
        drop.put("Location", new JSONObject().put("latitude", Double.parseDouble(text(form, "latitude")))
                .put("longitude", Double.parseDouble(text(form, "longitude"))));
        drop.put("PhotoLink", base + "/photos/" + id + ".jpg");
        drop.put("LocalPath", text(form, "localPath"));
        drop.put("Orientation", text(form, "orientation"));
        drop.put("IsActive", true);
        lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        drop.put("createdAt", lastCreated);
        drop.put("updatedAt", lastCreated);
        drops.put(id, drop);
        return dropJson(drop).toString();
    }

    /** The stored place of the same id or Google id; an unknown place is added. */
    private String placeOf(JSONObject place) throws Exception {
        for (JSONObject known : places.values()) {
            if (known.getString("objectId").equals(place.optString("objectId"))
                    || known.getString("GoogPlaceId").equals(place.optString("GoogPlaceId"))) {
                return known.getString("objectId");
            }
        }
        if (place.optString("GoogPlaceId").isEmpty() || place.optString("Name").isEmpty()) {
            throw error(400, "Unknown place");
        }
        place.put("objectId", newId("place"));
        places.put(place.getString("objectId"), place);
        return place.getString("objectId");
    }

    private static String privacy(String privacy) throws Reply {
        if (!privacy.equals("WORLD") && !privacy.equals("FRIENDS") && !privacy.equals("ONLY_ME")) {
            throw error(400, "Unknown privacy");
        }
        return privacy;
    }

    private String editDrop(String userId, String dropId, String method, Map<String, String> form) throws Exception {
        JSONObject drop = drops.get(dropId);
        if (drop == null) {
            throw error(404, "not found");
        }
        if (!drop.getString("userId").equals(userId)) {
            throw error(403, "Only the owner may change a drop");
        }
        if (method.equals("DELETE")) {
            drops.remove(dropId);
            for (JSONObject like : new ArrayList<JSONObject>(likes.values())) {
                if (like.getString("dropId").equals(dropId)) {
                    likes.remove(like.getString("objectId"));
                }
            }
            return new JSONObject().put("objectId", dropId).toString();
        }
        if (form.containsKey("caption")) {
            drop.put("Caption", form.get("caption"));
        }
        if (form.containsKey("privacy")) {
            drop.put("Privacy", privacy(form.get("privacy")));
        }
        if (form.containsKey("place")) {
            drop.put("placeId", placeOf(new JSONObject(form.get("place"))));
        }
        drop.put("updatedAt", System.currentTimeMillis());
        return dropJson(drop).toString();
    }

    private String addLike(String userId, JSONObject dropLike) throws Exception {
        String dropId = dropLike.getJSONObject("Drop").getString("objectId");
        if (!drops.containsKey(dropId) || !visible(drops.get(dropId), userId)) {
            throw error(404, "not found");
        }
        JSONObject like = new JSONObject().put("objectId", newId("l")).put("userId", userId).put("dropId", dropId);
        likes.put(like.getString("objectId"), like);
        return likeJson(like).toString();
    }

    private boolean visible(JSONObject drop, String userId) throws JSONException {
        String author = drop.getString("userId");
        String privacy = drop.getString("Privacy");
        return author.equals(userId) || privacy.equals("WORLD")
                || (privacy.equals("FRIENDS") && connections.get(author).contains(userId));
    }

    /**
     * Feeds answer {"placeArray", "placeMap"} with places ordered by their newest drop; place
     * pages answer {placeId: drops}. Drops come newest first, dateAfter keeps older ones only.
     */
    private String dropsPage(String userId, String[] parts, Map<String, String> query) throws Exception {
        String path = String.join("/", parts);
        String owner = null;
        String placeId = query.get("placeId");
        if (path.equals("drops/user") || (parts.length == 4 && parts[1].equals("user") && parts[2].equals("place"))) {
            owner = userId;
        } else if (parts.length == 4 && parts[1].equals("user") && parts[2].equals("userId")) {
            owner = parts[3];
        } else if (!path.equals("drops/UserAndLocation") && !(parts.length == 4 && parts[1].equals("connections"))) {
            throw error(404, "not found");
        }
        if (parts.length == 4 && parts[2].equals("place")) {
            placeId = parts[3];
        }
        long before = query.containsKey("dateAfter") ? Long.parseLong(query.get("dateAfter")) : Long.MAX_VALUE;
        Map<String, List<JSONObject>> byPlace = new LinkedHashMap<String, List<JSONObject>>();
        List<JSONObject> newestFirst = new ArrayList<JSONObject>(drops.values());
        Collections.reverse(newestFirst);
        for (JSONObject drop : newestFirst) {
            if ((owner == null || drop.getString("userId").equals(owner)) && visible(drop, userId)
                    && (placeId == null || drop.getString("placeId").equals(placeId))) {
                if (!byPlace.containsKey(drop.getString("placeId"))) {
                    byPlace.put(drop.getString("placeId"), new ArrayList<JSONObject>());
                }
                byPlace.get(drop.getString("placeId")).add(drop);
            }
        }
        JSONObject placeMap = new JSONObject();
        JSONArray placeArray = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> entry : byPlace.entrySet()) {
            JSONArray page = new JSONArray();
            for (JSONObject drop : entry.getValue()) {
                boolean older = drop.getLong("createdAt") < before;
                if (placeId == null ? entry.getValue().get(0).getLong("createdAt") < before : older) {
                    if (page.length() < pageSize) {
                        page.put(dropJson(drop));
                    }
                }
            }
            if (page.length() > 0 && placeArray.length() < pageSize) {
                placeArray.put(places.get(entry.getKey()));
                placeMap.put(entry.getKey(), page);
            }
        }
        if (placeArray.length() == 0) {
            return "{}";
        }
        return placeId != null ? placeMap.toString()
                : new JSONObject().put("placeArray", placeArray).put("placeMap", placeMap).toString();
    }

    private JSONObject dropJson(JSONObject drop) throws JSONException {
        JSONObject json = new JSONObject(drop.toString());
        json.remove("userId");
        json.remove("placeId");
        json.put("User", publicUser(drop.getString("userId")));
        json.put("Place", places.get(drop.getString("placeId")));
        json.put("createdAt", date(drop.getLong("createdAt")));
        json.put("updatedAt", date(drop.getLong("updatedAt")));
        JSONArray dropLikes = new JSONArray();
        for (JSONObject like : likes.values()) {
            if (like.getString("dropId").equals(drop.getString("objectId"))) {
                dropLikes.put(likeJson(like));
            }
        }
        json.put("DropLikes", dropLikes);
        return json;
    }

    private JSONObject likeJson(JSONObject like) throws JSONException {
        return new JSONObject().put("objectId", like.getString("objectId"))
                .put("User", publicUser(like.getString("userId")))
                .put("Drop", new JSONObject().put("objectId", like.getString("dropId")));
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private synchronized byte[] photo(String name) throws Reply {
        if (!photos.containsKey(name)) {
            throw error(404, "not found");
        }
        return photos.get(name);
    }

    /** Parse's installation objects: created by POST, changed by PUT. */
    private synchronized Object[] installation(String method, String path, byte[] request) throws Exception {
        String[] parts = path.split("/");
        String now = date(System.currentTimeMillis());
        // Every POST makes a new installation here, even for an installationId already stored,
        // whereas Parse matches such a request to the existing installation; the application id
        // header Parse requires is not checked either.
        if (method.equals("POST") && path.equals("/parse/classes/_Installation")) {
            JSONObject fields = new JSONObject(utf8(request));
            String id = newId("i");
            installations.put(id, fields.put("objectId", id));
            // Parse also answers a creation with a Location header naming the new object; only the
            // body is sent here.
            return new Object[] {201, new JSONObject().put("objectId", id).put("createdAt", now)};
        } else if (method.equals("PUT") && parts.length == 5 && installations.containsKey(parts[4])) {
            JSONObject fields = new JSONObject(utf8(request));
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are stored as sent, so a Parse operation such as an object with __op is
                // kept as a plain value instead of being applied as Parse applies it.
                installations.get(parts[4]).put(key, fields.get(key));
            }
            return new Object[] {200, new JSONObject().put("updatedAt", now)};
        }
        return new Object[] {404, new JSONObject().put("code", 101).put("error", "object not found")};
    }

    private String newId(String prefix) {
        return prefix + (++nextId);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String encoded) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }

    /** Parts of a multipart/form-data body by name, as their raw bytes. */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> form = new HashMap<String, byte[]>();
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length())
                .split(";")[0].replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headerEnd >= 0 && name.find() && name.start() < headerEnd) {
                String content = part.substring(headerEnd + 4, part.length() - 2);
                form.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }

    private static String text(Map<String, byte[]> form, String name) throws Reply {
        if (!form.containsKey(name)) {
            throw error(400, "Missing " + name);
        }
        return new String(form.get(name), StandardCharsets.ISO_8859_1);
    }
}
