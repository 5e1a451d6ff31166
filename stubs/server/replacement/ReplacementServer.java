/*
 * Stand-in for the app's content API, ad server, usage endpoint and remote config host; not the
 * real service. A small in-memory server (JDK HttpServer + Gson) on 127.0.0.1, seeded from
 * stubs/data/seed.json, serving stubs/data/config/. Paths: /flap/ (content API; /flap/config/<name>
 * the config files), /ad/ (ad server), /usage (usage upload), /img/ (solid placeholder PNGs),
 * /web/<itemId> (an item's page). The wire contract is in the README.
 */
package replacement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class ReplacementServer {
    static final String COVER_STORIES = "auth/flipboard/coverstories";

    /** An API error, answered as {"success":false,"errorcode":code,"errormessage":...}. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static final class User {
        String id, email, password, username, name, image;
        long created = System.currentTimeMillis() / 1000;
        List<String> favorites = new ArrayList<>();
        JsonArray readLater = new JsonArray(), links = new JsonArray();
        Set<String> muted = new HashSet<>(), likes = new HashSet<>(), flagged = new HashSet<>(), lessLike = new HashSet<>();
    }

    static final class Sec {
        String id, owner, inviteToken;
        JsonObject meta;
        List<JsonObject> items = new ArrayList<>();
        List<String> contributors = new ArrayList<>(), subsections = new ArrayList<>();
        Set<String> excluded = new HashSet<>();
        int version = 1;
        String type() { return str(meta, "feedType"); }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final File dataDir;
    private final String root;
    private final int maxFavorites;
    private int counter = 100;
    private final List<String> defaultSections = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Sec> sections = new LinkedHashMap<>();
    private final Map<String, JsonObject> itemsBySocialId = new HashMap<>(), itemsById = new HashMap<>();
    private final Map<String, List<JsonObject>> comments = new HashMap<>();
    /** Posts composed into users' profiles (profile sections are computed, not stored). */
    private final Map<String, List<JsonObject>> profilePosts = new HashMap<>();
    private final JsonObject sectionLists;
    private final List<JsonObject> ads = new ArrayList<>();
    private final Set<String> adsServed = new HashSet<>();
    private final List<Map<String, String>> adHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile String adUserAgent;
    private final List<JsonObject> usageEvents = Collections.synchronizedList(new ArrayList<JsonObject>());

    private ReplacementServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        JsonObject seed = new JsonParser().parse(read("seed.json")).getAsJsonObject();
        maxFavorites = seed.get("maxFavorites").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("defaultSections")) defaultSections.add(e.getAsString());
        for (JsonElement e : seed.getAsJsonArray("sections")) addSection(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(str(o, "userid"), str(o, "email"), str(o, "password"), str(o, "username"), str(o, "name"));
            u.image = str(o, "image");
            if (o.has("favorites")) u.favorites = strings(o.getAsJsonArray("favorites"));
            if (o.has("readLater")) u.readLater = o.getAsJsonArray("readLater");
            if (o.has("links")) u.links = o.getAsJsonArray("links");
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("comments").entrySet()) {
            for (JsonElement c : e.getValue().getAsJsonArray()) commentsOf(e.getKey()).add(c.getAsJsonObject());
        }
        sectionLists = seed.getAsJsonObject("sectionLists");
        for (JsonElement e : seed.getAsJsonArray("ads")) {
            ads.add(e.getAsJsonObject());
            index(e.getAsJsonObject().getAsJsonObject("item"));
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "replacement-server"); t.setDaemon(true); return t; }));
        http.start();
    }

    /** Starts a server on the port (0 = a free one), seeded from stubs/data (or -Dreplacement.data=DIR). */
    public static ReplacementServer start(int port) {
        return start(port, new File(System.getProperty("replacement.data", "stubs/data")));
    }

    public static ReplacementServer start(int port, File dataDir) {
        try {
            return new ReplacementServer(port, dataDir);
        } catch (IOException e) {
            throw new IllegalStateException("replacement server failed to start", e);
        }
    }

    public static void main(String[] args) {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.port());
        System.out.println("flap_baseurl=" + s.flapBaseUrl() + " adserver_baseurl=" + s.adBaseUrl() + " usage_url=" + s.usageUrl());
    }

    public int port() { return http.getAddress().getPort(); }
    /** The root URL, e.g. http://127.0.0.1:1234/ */
    public String baseUrl() { return root; }
    public String flapBaseUrl() { return root + "flap/"; }
    public String adBaseUrl() { return root + "ad/"; }
    public String usageUrl() { return root + "usage"; }
    public void stop() { http.stop(0); }
    /** Usage events received, in arrival order. */
    public List<JsonObject> usageEvents() { synchronized (usageEvents) { return new ArrayList<>(usageEvents); } }
    /** Ad tracking hits (impression, click, metric, vast): the query parameters plus "kind". */
    public List<Map<String, String>> adHits() { synchronized (adHits) { return new ArrayList<>(adHits); } }
    /** The User-Agent of the last ad request. */
    public String adUserAgent() { return adUserAgent; }

    // ---- seed

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8).replace("{base}", root);
    }

    private void addSection(JsonObject o) {
        Sec s = new Sec();
        s.id = str(o, "remoteid");
        s.owner = str(o, "owner");
        s.inviteToken = str(o, "inviteToken");
        if (o.has("items")) for (JsonElement i : o.remove("items").getAsJsonArray()) s.items.add(index(i.getAsJsonObject()));
        if (o.has("contributors")) s.contributors = strings(o.remove("contributors").getAsJsonArray());
        if (o.has("subsections")) s.subsections = strings(o.remove("subsections").getAsJsonArray());
        o.remove("owner");
        o.remove("inviteToken");
        s.meta = o;
        sections.put(s.id, s);
    }

    /** Fills in an item's (and its children's) social id and page URL, turns image URLs into Images, and indexes it. */
    private JsonObject index(JsonObject item) {
        String id = str(item, "id");
        if (!item.has("socialId") && !"vast".equals(str(item, "type"))) item.addProperty("socialId", "flipboard:" + id);
        if (!item.has("sourceURL")) item.addProperty("sourceURL", root + "web/" + id);
        for (String k : new String[]{"image", "posterImage", "authorImage"}) {
            if (item.has(k) && item.get(k).isJsonPrimitive()) item.add(k, image(item.get(k).getAsString()));
        }
        itemsById.put(id, item);
        if (item.has("socialId")) itemsBySocialId.put(str(item, "socialId"), item);
        if (item.has("items")) for (JsonElement c : item.getAsJsonArray("items")) index(c.getAsJsonObject());
        return item;
    }

    private User newUser(String id, String email, String password, String username, String name) {
        User u = new User();
        u.id = id != null ? id : "u" + (++counter);
        u.email = email;
        u.password = password;
        u.username = username;
        u.name = name;
        u.favorites.addAll(defaultSections);
        users.put(u.id, u);
        return u;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/usage")) {
                usage(ex, body);
            } else if (path.startsWith("/flap/config/")) {
                String name = new File(path).getName();
                if (!new File(dataDir, "config/" + name).isFile()) { send(ex, 404, "text/plain", "not found"); return; }
                send(ex, 200, name.endsWith(".json") ? "application/json" : name.endsWith(".html") ? "text/html" : "text/plain", read("config/" + name));
            } else if (path.startsWith("/flap/")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), p);
                JsonObject out;
                synchronized (this) {
                    try {
                        out = flap(path.substring(6), p);
                        if (out == null) { send(ex, 404, "text/plain", "unknown call"); return; }
                        out.addProperty("success", true);
                    } catch (Fail f) {
                        out = jsonObject("success", false, "errorcode", f.code, "errormessage", f.getMessage());
                        if (f.code == 101 && path.endsWith("/comment")) out.add("result", jsonObject("action", "relogin"));
                    }
                }
                json(ex, 200, out);
            } else if (path.startsWith("/ad/")) {
                ad(ex, path.substring(4), p);
            } else if (path.startsWith("/img/")) {
                int w = Math.min(intParam(p, "w", 64), 1024), h = Math.min(intParam(p, "h", 64), 1024);
                byte[] png = png(w, h, (path.hashCode() & 0x7f7f7f) | 0x404040);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(png); }
            } else if (path.startsWith("/web/")) {
                JsonObject item;
                synchronized (this) { item = itemsById.get(path.substring(5)); }
                if (item == null) { send(ex, 404, "text/plain", "not found"); return; }
                send(ex, 200, "text/html", "<html><head><title>" + esc(str(item, "title")) + "</title></head><body><h1>" + esc(str(item, "title"))
                        + "</h1><p>" + esc(str(item, "text")) + "</p></body></html>");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void usage(HttpExchange ex, byte[] body) throws IOException {
        Map<String, List<String>> p = new HashMap<>();
        try {
            parseForm(new String(inflate(body, false), StandardCharsets.UTF_8), p);
        } catch (IOException zlibFailed) {
            try { parseForm(new String(inflate(body, true), StandardCharsets.UTF_8), p); } catch (IOException e) { /* answered below */ }
        }
        JsonArray events;
        try {
            events = new JsonParser().parse(first(p, "data")).getAsJsonArray();
        } catch (RuntimeException e) {
            json(ex, 400, jsonObject("success", false));
            return;
        }
        for (JsonElement e : events) usageEvents.add(e.getAsJsonObject());
        json(ex, 200, jsonObject("success", true, "count", events.size()));
    }

    private void ad(HttpExchange ex, String call, Map<String, List<String>> p) throws IOException {
        if (call.equals("request")) {
            adUserAgent = ex.getRequestHeaders().getFirst("User-Agent");
            String section = first(p, "section_id");
            JsonArray out = new JsonArray();
            synchronized (this) {
                for (JsonObject a : ads) {
                    String target = str(a, "section");
                    if (("*".equals(target) || target.equals(section)) && adsServed.add(section + "|" + str(a, "ad_id"))) {
                        JsonObject copy = a.deepCopy();
                        copy.remove("section");
                        out.add(copy);
                    }
                }
            }
            json(ex, 200, jsonObject("success", true, "ads", out));
        } else if (call.matches("impression|click|metric|vast")) {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("kind", call);
            for (Map.Entry<String, List<String>> e : p.entrySet()) hit.put(e.getKey(), e.getValue().get(0));
            adHits.add(hit);
            json(ex, 200, jsonObject("success", true));
        } else {
            send(ex, 404, "text/plain", "unknown call");
        }
    }

    // ---- content API

    private JsonObject flap(String call, Map<String, List<String>> p) {
        String uid = first(p, "userid"), token = first(p, "token");
        User me = uid != null && uid.equals(sessions.get(token)) ? users.get(uid) : null;
        switch (call) {
            case "login": {
                User u = byEmail(need(p, "email"));
                if (u == null) throw new Fail(102, "No account for " + need(p, "email"));
                if (!u.password.equals(need(p, "password"))) throw new Fail(103, "Wrong password");
                return session(u);
            }
            case "createAccount": {
                String email = need(p, "email"), password = need(p, "password"), username = first(p, "username"), name = first(p, "realName");
                if (!email.contains("@")) throw new Fail(107, "Not an email address: " + email);
                if (byEmail(email) != null) throw new Fail(104, "An account already uses " + email);
                if (empty(username)) username = uniqueUsername(email.substring(0, email.indexOf('@')));
                else if (byUsername(username) != null) throw new Fail(104, "The username " + username + " is taken");
                return session(newUser(null, email, password, username, empty(name) ? username : name));
            }
            case "logout":
                sessions.remove(token);
                return jsonObject();
            case "updateUserInfo": {
                User u = login(me);
                String username = first(p, "username"), name = first(p, "realName"), image = first(p, "image");
                if (!empty(username)) {
                    User other = byUsername(username);
                    if (other != null && other != u) throw new Fail(104, "The username " + username + " is taken");
                    u.username = username;
                }
                if (!empty(name)) u.name = name;
                if (image != null) u.image = image.isEmpty() ? null : image;
                return jsonObject("result", userInfo(u));
            }
            case "userInfo":
                return jsonObject("result", userInfo(login(me)));
            case "sections": {
                JsonArray a = new JsonArray();
                for (String id : favorites(me)) if (sections.containsKey(id) || id.startsWith("profile/")) a.add(toc(section(id)));
                return jsonObject("sections", a);
            }
            case "sections/add": {
                User u = login(me);
                String id = need(p, "remoteid");
                Sec s = sections.get(id);
                if (s == null) {
                    s = new Sec();
                    s.id = id;
                    s.meta = jsonObject("remoteid", id, "title", or(first(p, "title"), id), "service", or(first(p, "service"), "flipboard"),
                            "feedType", or(first(p, "feedType"), "feed"));
                    sections.put(id, s);
                }
                favorite(u, id);
                return jsonObject("section", toc(s));
            }
            case "sections/remove":
                login(me).favorites.removeAll(all(p, "remoteid"));
                return jsonObject();
            case "feed":
                return feed(section(need(p, "sectionid")), me, first(p, "pageKey"), intParam(p, "limit", 8));
            case "post": {
                User u = login(me);
                Sec s = section(need(p, "sectionid"));
                String text = need(p, "text");
                JsonObject i = index(jsonObject("id", "p" + (++counter), "type", "post", "userid", u.id, "text", text, "excerptText", text,
                        "dateCreated", System.currentTimeMillis() / 1000));
                s.items.add(0, i);
                return jsonObject("result", itemJson(i, me));
            }
            case "comments": {
                JsonArray a = new JsonArray();
                for (JsonObject c : commentsOf(item(need(p, "socialId")))) a.add(commentary(c, "comment"));
                return jsonObject("socialId", need(p, "socialId"), "commentary", a);
            }
            case "comment": {
                User u = login(me);
                JsonObject c = jsonObject("id", "c" + (++counter), "userid", u.id, "text", need(p, "text"), "dateCreated", System.currentTimeMillis() / 1000);
                commentsOf(item(need(p, "socialId"))).add(c);
                return jsonObject("result", commentary(c, "comment"));
            }
            case "like": {
                User u = login(me);
                String sid = item(need(p, "socialId"));
                if (Boolean.parseBoolean(need(p, "like"))) u.likes.add(sid); else u.likes.remove(sid);
                return jsonObject("result", jsonObject("isLiked", u.likes.contains(sid)));
            }
            case "mute":
                login(me).muted.add(need(p, "domain").toLowerCase(Locale.ROOT));
                return jsonObject();
            case "unmute":
                login(me).muted.remove(need(p, "domain").toLowerCase(Locale.ROOT));
                return jsonObject();
            case "negativePreferences": {
                User u = login(me);
                for (String v : need(p, "value").split(",")) {
                    String key = need(p, "type") + ":" + v.trim().toLowerCase(Locale.ROOT);
                    if (Boolean.parseBoolean(first(p, "undo"))) u.lessLike.remove(key); else u.lessLike.add(key);
                }
                return jsonObject();
            }
            case "flagItem":
                login(me).flagged.add(need(p, "socialId"));
                return jsonObject();
            case "search":
                return search(need(p, "q").toLowerCase(Locale.ROOT), first(p, "type"), me);
            case "sectionList":
                return sectionList(need(p, "service"), first(p, "pageKey"));
            case "topics": {
                JsonArray a = new JsonArray();
                for (Sec s : sections.values()) {
                    if ("topic".equals(s.type())) a.add(jsonObject("remoteid", s.id, "title", str(s.meta, "title"), "service", str(s.meta, "service"), "feedType", "topic"));
                }
                return jsonObject("topics", a);
            }
            case "boards/create": {
                User u = login(me);
                if (u.favorites.size() >= maxFavorites) throw new Fail(105, "You can have at most " + maxFavorites + " favorites");
                Sec b = new Sec();
                String bid = "b" + (++counter);
                b.id = "board/" + bid;
                b.owner = u.id;
                List<String> topics = new ArrayList<>(all(p, "topicIds"));
                if (first(p, "topicId") != null && !topics.contains(first(p, "topicId"))) topics.add(0, first(p, "topicId"));
                for (String t : topics) if (sections.containsKey(t)) b.subsections.add(t);
                if (b.subsections.isEmpty()) throw new Fail(107, "A board needs a known topic");
                b.meta = jsonObject("remoteid", b.id, "boardId", bid, "title", need(p, "title"), "description", "", "service", "flipboard", "feedType", "board");
                sections.put(b.id, b);
                favorite(u, b.id);
                return jsonObject("section", toc(b));
            }
            case "boards/info":
                return jsonObject("results", single(toc(owned("board/", need(p, "boardId"), null))));
            case "boards/exclude":
            case "boards/update": {
                Sec b = owned("board/", need(p, "boardId"), login(me));
                if (Integer.parseInt(need(p, "version")) != b.version) throw new Fail(108, "The board changed meanwhile, please retry");
                if (call.endsWith("exclude") && Boolean.parseBoolean(first(p, "undo"))) b.excluded.remove(need(p, "sectionLinkId"));
                else if (call.endsWith("exclude")) b.excluded.add(need(p, "sectionLinkId"));
                if (call.endsWith("update")) update(b.meta, p, "title", "title", "description", "description");
                b.version++;
                return jsonObject("results", single(toc(b)));
            }
            case "boards/delete":
                drop(owned("board/", need(p, "boardId"), login(me)));
                return jsonObject();
            case "magazines/create": {
                User u = login(me);
                if (u.favorites.size() >= maxFavorites) throw new Fail(105, "You can have at most " + maxFavorites + " favorites");
                Sec m = new Sec();
                m.id = "magazine/m" + (++counter);
                m.owner = u.id;
                m.meta = jsonObject("remoteid", m.id, "title", need(p, "title"), "description", or(first(p, "description"), ""), "service", "flipboard",
                        "feedType", "magazine", "magazineVisibility", "public", "magazineContributorsCanInviteOthers", Boolean.parseBoolean(first(p, "contributorsCanInvite")));
                sections.put(m.id, m);
                favorite(u, m.id);
                return jsonObject("section", toc(m), "magazine", magazineJson(m));
            }
            case "magazines/update": {
                Sec m = owned("magazine/", need(p, "target"), login(me));
                update(m.meta, p, "visibility", "magazineVisibility", "title", "title", "description", "description");
                if (first(p, "contributorsCanInvite") != null) m.meta.addProperty("magazineContributorsCanInviteOthers", Boolean.parseBoolean(first(p, "contributorsCanInvite")));
                return jsonObject("result", magazineJson(m));
            }
            case "magazines/resetCover": {
                Sec m = owned("magazine/", need(p, "target"), login(me));
                String url = null;
                for (JsonObject i : m.items) if (url == null && i.has("image")) url = str(i.getAsJsonObject("image"), "largeURL");
                m.meta.addProperty("imageUrl", url);
                return jsonObject("result", jsonObject("imageURL", url));
            }
            case "magazines/editItem": {
                Sec m = owned("magazine/", need(p, "target"), login(me));
                String id = need(p, "id");
                for (JsonObject i : m.items) {
                    if (id.equals(str(i, "id"))) {
                        i.addProperty("text", need(p, "text"));
                        return jsonObject("result", itemJson(i, me));
                    }
                }
                throw new Fail(106, "No such item in the magazine");
            }
            case "magazines/delete":
                drop(owned("magazine/", need(p, "target"), login(me)));
                return jsonObject();
            case "magazines/leave": {
                User u = login(me);
                Sec m = owned("magazine/", need(p, "target"), null);
                if (u.id.equals(m.owner)) throw new Fail(109, "The owner can't leave the magazine");
                if (!m.contributors.remove(u.id)) throw new Fail(109, "Not a contributor");
                return jsonObject();
            }
            case "magazines/inviteUrl": {
                User u = login(me);
                Sec m = owned("magazine/", need(p, "remoteid").replaceFirst("^magazine/", ""), null);
                boolean canInvite = u.id.equals(m.owner) || (m.contributors.contains(u.id) && bool(m.meta, "magazineContributorsCanInviteOthers"));
                if (!canInvite) throw new Fail(109, "You can't invite to this magazine");
                if (m.inviteToken == null) m.inviteToken = UUID.randomUUID().toString();
                // the link opens the magazine in the app, inviting whoever opens it
                return jsonObject("url", "flipboard://showSection/" + enc(m.id) + "?inviteToken=" + enc(m.inviteToken) + "&from=" + enc(u.name), "token", m.inviteToken);
            }
            case "magazines/acceptInvite": {
                User u = login(me);
                Sec m = owned("magazine/", need(p, "target"), null);
                if (m.inviteToken == null || !m.inviteToken.equals(need(p, "inviteToken"))) throw new Fail(106, "This invitation is no longer valid");
                if (!u.id.equals(m.owner) && !m.contributors.contains(u.id)) m.contributors.add(u.id);
                return jsonObject("result", magazineJson(m));
            }
            case "shareUrls": {
                String id = section(need(p, "sectionid")).id;
                return jsonObject("url", root + "section/" + enc(id), "shortURL", root + "s/" + Integer.toHexString(id.hashCode()));
            }
            default:
                return null;
        }
    }

    private JsonObject session(User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        return jsonObject("userid", u.id, "token", token, "result", userInfo(u));
    }

    private static User login(User me) {
        if (me == null) throw new Fail(101, "Please log in");
        return me;
    }

    private List<String> favorites(User me) {
        return me != null ? me.favorites : defaultSections;
    }

    private void favorite(User u, String id) {
        if (u.favorites.contains(id)) return;
        if (u.favorites.size() >= maxFavorites) throw new Fail(105, "You can have at most " + maxFavorites + " favorites");
        u.favorites.add(id);
    }

    private void drop(Sec s) {
        sections.remove(s.id);
        for (User u : users.values()) u.favorites.remove(s.id);
    }

    /** The social id, if an item has it. */
    private String item(String socialId) {
        if (!itemsBySocialId.containsKey(socialId)) throw new Fail(106, "No such item");
        return socialId;
    }

    private List<JsonObject> commentsOf(String socialId) {
        return comments.computeIfAbsent(socialId, k -> new ArrayList<>());
    }

    /** A board or magazine by id; with an owner given, it must be theirs. */
    private Sec owned(String prefix, String id, User owner) {
        Sec s = sections.get(prefix + id);
        if (s == null) throw new Fail(106, "No such " + prefix.replace("/", ""));
        if (owner != null && !owner.id.equals(s.owner)) throw new Fail(109, "Not yours");
        return s;
    }

    /** Copies each given form parameter (even positions) to its meta field (odd positions). */
    private static void update(JsonObject meta, Map<String, List<String>> p, String... paramAndField) {
        for (int i = 0; i < paramAndField.length; i += 2) {
            if (first(p, paramAndField[i]) != null) meta.addProperty(paramAndField[i + 1], first(p, paramAndField[i]));
        }
    }

    /** A stored section, or a user's computed profile section. */
    private Sec section(String id) {
        Sec s = sections.get(id);
        if (s != null) return s;
        User u = id.startsWith("profile/") ? users.get(id.substring(8)) : null;
        if (u == null) throw new Fail(106, "No such section: " + id);
        s = new Sec();
        s.id = id;
        s.owner = u.id;
        s.items = profilePosts.computeIfAbsent(id, k -> new ArrayList<>());
        s.meta = jsonObject("remoteid", id, "title", u.name, "service", "flipboard", "feedType", "profile", "imageUrl", u.image,
                "profileSectionLink", jsonObject("remoteid", id, "title", u.name, "type", "author"));
        return s;
    }

    private JsonObject toc(Sec s) {
        JsonObject t = s.meta.deepCopy();
        if (s.owner != null) t.addProperty("userid", s.owner);
        if ("board".equals(s.type())) {
            JsonArray subs = new JsonArray();
            for (String id : s.subsections) {
                if (!sections.containsKey(id)) continue;
                JsonObject sub = sections.get(id).meta.deepCopy();
                if (s.excluded.contains(id)) sub.add("flags", single(new com.google.gson.JsonPrimitive("excluded")));
                subs.add(sub);
            }
            t.addProperty("version", s.version);
            t.add("subsections", subs);
        } else if ("magazine".equals(s.type())) {
            t.addProperty("magazineTarget", target(s));
            t.addProperty("_private", "private".equals(str(t, "magazineVisibility")));
        }
        return t;
    }

    private JsonObject feed(Sec s, User me, String pageKey, int limit) {
        if (!readable(s, me)) throw new Fail(109, "This magazine is private");
        List<JsonObject> all = new ArrayList<>();
        if (s.id.equals(COVER_STORIES)) {
            // the two newest items of each favourite
            for (String id : favorites(me)) {
                List<JsonObject> items = sections.containsKey(id) && !id.equals(s.id) ? visible(sections.get(id), me) : Collections.<JsonObject>emptyList();
                all.addAll(items.subList(0, Math.min(2, items.size())));
            }
            newestFirst(all);
        } else if ("profile".equals(s.type())) {
            all.addAll(s.items);
            for (Sec f : sections.values()) {
                if (!"board".equals(f.type()) && readable(f, me)) for (JsonObject i : visible(f, me)) if (s.owner.equals(str(i, "userid"))) all.add(i);
            }
        } else {
            all = visible(s, me);
        }
        int from;
        try { from = empty(pageKey) ? 0 : Integer.parseInt(pageKey); } catch (NumberFormatException e) { throw new Fail(107, "Bad page key"); }
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + limit); i++) items.add(itemJson(all.get(i), me));
        JsonObject out = jsonObject("section", toc(s), "items", items);
        if (from + limit < all.size()) out.addProperty("pageKey", String.valueOf(from + limit));
        if ("magazine".equals(s.type())) out.add("contributors", contributors(s));
        // a profile's first page carries its cover: the owner's first item, as the profile group
        if ("profile".equals(s.type()) && from == 0 && !all.isEmpty()) {
            out.add("sidebarGroups", single(jsonObject("groupId", "profile", "usageType", "profile", "items", single(itemJson(all.get(0), me)))));
        }
        return out;
    }

    private static boolean readable(Sec s, User me) {
        return !"private".equals(str(s.meta, "magazineVisibility")) || (me != null && (me.id.equals(s.owner) || s.contributors.contains(me.id)));
    }

    /** A section's items as this user sees them: boards merge their topics; muted, flagged, less-liked and excluded items drop out. */
    private List<JsonObject> visible(Sec s, User me) {
        List<JsonObject> src = new ArrayList<>(s.items), out = new ArrayList<>();
        if ("board".equals(s.type())) {
            for (String t : s.subsections) if (sections.containsKey(t) && !s.excluded.contains(t)) src.addAll(sections.get(t).items);
            newestFirst(src);
        }
        for (JsonObject i : src) {
            Set<String> links = new HashSet<>();
            if (i.has("sectionLinks")) for (JsonElement e : i.getAsJsonArray("sectionLinks")) {
                String id = str(e.getAsJsonObject(), "remoteid");
                links.add(id);
                links.add("topic:" + String.valueOf(id).toLowerCase(Locale.ROOT));
                links.add("topic:" + String.valueOf(str(e.getAsJsonObject(), "title")).toLowerCase(Locale.ROOT));
            }
            boolean hidden = !Collections.disjoint(links, s.excluded);
            if (me != null) {
                String domain = String.valueOf(str(i, "sourceDomain")).toLowerCase(Locale.ROOT);
                hidden |= me.muted.contains(domain) || me.lessLike.contains("url:" + domain) || me.flagged.contains(str(i, "socialId"))
                        || !Collections.disjoint(links, me.lessLike);
            }
            if (!hidden) out.add(i);
        }
        return out;
    }

    private static void newestFirst(List<JsonObject> items) {
        items.sort((a, b) -> Long.compare(b.has("dateCreated") ? b.get("dateCreated").getAsLong() : 0, a.has("dateCreated") ? a.get("dateCreated").getAsLong() : 0));
    }

    private JsonObject itemJson(JsonObject item, User me) {
        JsonObject o = item.deepCopy();
        decorate(o, me);
        if (o.has("items")) for (JsonElement c : o.getAsJsonArray("items")) decorate(c.getAsJsonObject(), me);
        return o;
    }

    private void decorate(JsonObject o, User me) {
        String sid = str(o, "socialId");
        if (sid == null) return;
        o.addProperty("isLiked", me != null && me.likes.contains(sid));
        o.addProperty("commentCount", commentsOf(sid).size());
        for (String k : new String[]{"canReply", "canLike", "canShareLink"}) if (!o.has(k)) o.addProperty(k, true);
        if (!o.has("service")) o.addProperty("service", "flipboard");
        User u = users.get(String.valueOf(str(o, "userid")));
        author(o, u);
        // The author's profile, as the item's author link.
        if (u != null) {
            if (!o.has("sectionLinks")) o.add("sectionLinks", new JsonArray());
            o.getAsJsonArray("sectionLinks").add(jsonObject("remoteid", "profile/" + u.id, "title", u.name, "type", "author"));
        }
    }

    private JsonObject commentary(JsonObject c, String type) {
        JsonObject o = c.deepCopy();
        o.addProperty("type", type);
        author(o, users.get(str(c, "userid")));
        return o;
    }

    private static void author(JsonObject o, User u) {
        if (u == null) return;
        o.addProperty("authorDisplayName", u.name);
        o.addProperty("authorUsername", u.username);
        if (u.image != null) o.add("authorImage", image(u.image));
    }

    private JsonArray contributors(Sec m) {
        JsonArray c = new JsonArray();
        for (String id : m.contributors) c.add(commentary(jsonObject("userid", id), "contributor"));
        return c;
    }

    private JsonObject search(String q, String type, User me) {
        JsonArray results = new JsonArray();
        for (Sec s : sections.values()) {
            String kind = "feed".equals(s.type()) ? "source" : s.type();
            if (!kind.matches("topic|magazine|source") || (!empty(type) && !type.equals(kind))) continue;
            if ("magazine".equals(kind) && "private".equals(str(s.meta, "magazineVisibility")) && (me == null || !me.id.equals(s.owner))) continue;
            if (contains(str(s.meta, "title"), q) || contains(str(s.meta, "description"), q)) {
                results.add(jsonObject("remoteid", s.id, "title", str(s.meta, "title"), "imageURL", str(s.meta, "imageUrl"),
                        "description", str(s.meta, "description"), "service", str(s.meta, "service"), "feedType", kind));
            }
        }
        if (empty(type) || type.equals("profile")) {
            for (User u : users.values()) {
                if (contains(u.name, q) || contains(u.username, q)) {
                    results.add(jsonObject("remoteid", "profile/" + u.id, "title", u.name, "imageURL", u.image, "description", "@" + u.username,
                            "service", "flipboard", "feedType", "profile"));
                }
            }
        }
        return jsonObject("results", results);
    }

    /** Lists are stored under a key (the service for the top level, a folder's page key below it); next keys are "key#offset". */
    private JsonObject sectionList(String service, String pageKey) {
        String key = empty(pageKey) ? service : pageKey.replaceFirst("#\\d+$", "");
        int from = empty(pageKey) || key.equals(pageKey) ? 0 : Integer.parseInt(pageKey.substring(key.length() + 1));
        if (!sectionLists.has(key)) throw new Fail(106, "Nothing listed for " + key);
        JsonArray list = sectionLists.getAsJsonArray(key), items = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + 8); i++) {
            JsonObject e = list.get(i).getAsJsonObject().deepCopy();
            if (!e.has("service")) e.addProperty("service", service);
            items.add(e);
        }
        String next = from + 8 < list.size() ? key + "#" + (from + 8) : null;
        return jsonObject("items", items, "pageKey", next, "nextPageURL", next);
    }

    private JsonObject userInfo(User u) {
        JsonObject svc = jsonObject("service", "flipboard", "userid", u.id, "remoteid", u.id, "name", u.name, "screenname", u.username, "email", u.email,
                "profileURL", root + "section/" + enc("profile/" + u.id), "profileImage", u.image == null ? null : image(u.image),
                "profileSection", jsonObject("remoteid", "profile/" + u.id), "confirmedEmail", true, "createdTime", u.created,
                "cookies", new JsonArray(), "links", u.links);
        JsonArray readLater = new JsonArray(), mags = new JsonArray();
        for (JsonElement e : u.readLater) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.addProperty("userid", u.id);
            readLater.add(r);
        }
        for (Sec s : sections.values()) {
            if ("magazine".equals(s.type()) && (u.id.equals(s.owner) || s.contributors.contains(u.id))) mags.add(magazineJson(s));
        }
        return jsonObject("userid", u.id, "username", u.username, "name", u.name, "email", u.email, "profileImage", svc.get("profileImage"),
                "myServices", single(svc), "myReadLaterServices", readLater, "magazines", mags);
    }

    private JsonObject magazineJson(Sec m) {
        String imageUrl = str(m.meta, "imageUrl");
        User owner = users.get(m.owner);
        return jsonObject("remoteid", m.id, "magazineTarget", target(m), "title", str(m.meta, "title"), "description", str(m.meta, "description"),
                "imageURL", imageUrl, "image", imageUrl == null ? null : image(imageUrl),
                "author", jsonObject("userid", m.owner, "authorDisplayName", owner == null ? null : owner.name),
                "magazineVisibility", or(str(m.meta, "magazineVisibility"), "public"),
                "magazineContributorsCanInviteOthers", bool(m.meta, "magazineContributorsCanInviteOthers"), "contributors", contributors(m));
    }

    private static String target(Sec m) {
        return m.id.substring("magazine/".length());
    }

    private static JsonObject image(String url) {
        return jsonObject("image", url, "smallURL", url + "?w=100&h=100", "mediumURL", url + "?w=300&h=300", "largeURL", url + "?w=600&h=600",
                "original_width", 600, "original_height", 600);
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    private User byUsername(String name) {
        for (User u : users.values()) if (name.equalsIgnoreCase(u.username)) return u;
        return null;
    }

    private String uniqueUsername(String base) {
        String name = base.replaceAll("[^A-Za-z0-9_]", "");
        if (name.isEmpty()) name = "user";
        String candidate = name;
        for (int i = 2; byUsername(candidate) != null; i++) candidate = name + i;
        return candidate;
    }

    // ---- small helpers

    /** A JSON object from key, value pairs (null values left out). */
    private static JsonObject jsonObject(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String or(String s, String fallback) {
        return empty(s) ? fallback : s;
    }

    private static boolean contains(String s, String q) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(q);
    }

    private static String first(Map<String, List<String>> p, String k) {
        List<String> v = p.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static List<String> all(Map<String, List<String>> p, String k) {
        return p.containsKey(k) ? p.get(k) : Collections.<String>emptyList();
    }

    private static String need(Map<String, List<String>> p, String k) {
        String v = first(p, k);
        if (v == null || v.trim().isEmpty()) throw new Fail(107, "Missing " + k);
        return v.trim();
    }

    private static int intParam(Map<String, List<String>> p, String k, int def) {
        try { return first(p, k) == null ? def : Integer.parseInt(first(p, k)); } catch (NumberFormatException e) { return def; }
    }

    private static void parseForm(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            into.computeIfAbsent(dec(eq < 0 ? pair : pair.substring(0, eq)), x -> new ArrayList<>()).add(eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] body, boolean raw) throws IOException {
        return readAll(new InflaterInputStream(new ByteArrayInputStream(body), new Inflater(raw)));
    }

    private void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, "application/json", gson.toJson(o));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** A solid w×h PNG of one RGB colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream idat = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            byte[] row = new byte[1 + w * 3];
            for (int x = 0; x < w; x++) { row[1 + x * 3] = (byte) (rgb >> 16); row[2 + x * 3] = (byte) (rgb >> 8); row[3 + x * 3] = (byte) rgb; }
            for (int y = 0; y < h; y++) z.write(row);
        }
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int4(ihdr, w);
        int4(ihdr, h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0}, 0, 5);
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        int4(out, data.length);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        int4(out, (int) crc.getValue());
    }

    private static void int4(ByteArrayOutputStream out, int v) {
        out.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
    }
}
