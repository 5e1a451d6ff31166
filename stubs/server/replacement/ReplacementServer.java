/*
 * Stand-in for the app's content API, ad server, usage endpoint and remote config host; not the
 * real service. A small in-memory server (JDK HttpServer + Gson) on 127.0.0.1, seeded from
 * stubs/data/seed.json and serving stubs/data/config/. The wire contract it follows: paths under
 * /flap/ (content API and config files), /ad/ (ad server), /usage (usage upload), /img/ (solid
 * placeholder images) and /web/ (an item's page).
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
    static final int PAGE = 8;

    /** An API error answered as {"success":false,...}. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static final class User {
        String id, email, password, username, name, image;
        long created;
        List<String> favorites = new ArrayList<>();
        JsonArray readLater = new JsonArray();
        Set<String> muted = new HashSet<>(), likes = new HashSet<>(), flagged = new HashSet<>(), lessLike = new HashSet<>();
    }

    static final class Sec {
        String id, owner, inviteToken;
        JsonObject meta;
        List<JsonObject> items = new ArrayList<>();
        List<String> contributors = new ArrayList<>(), subsections = new ArrayList<>();
        Set<String> excluded = new HashSet<>();
        int version = 1;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final File dataDir;
    private final String root;
    private int counter = 100;
    private int maxFavorites;
    private final List<String> defaultSections = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Sec> sections = new LinkedHashMap<>();
    private final Map<String, JsonObject> itemsBySocialId = new HashMap<>(), itemsById = new HashMap<>();
    private final Map<String, List<JsonObject>> comments = new HashMap<>();
    private final JsonObject sectionLists;
    private final List<JsonObject> ads = new ArrayList<>();
    private final Set<String> adsServed = new HashSet<>();
    private final List<Map<String, String>> adHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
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
            if (o.has("favorites")) { u.favorites.clear(); for (JsonElement f : o.getAsJsonArray("favorites")) u.favorites.add(f.getAsString()); }
            if (o.has("readLater")) u.readLater = o.getAsJsonArray("readLater");
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("comments").entrySet()) {
            for (JsonElement c : e.getValue().getAsJsonArray()) comments.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(c.getAsJsonObject());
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

    /** Starts a server on the port (0 = a free one) seeded from stubs/data (or -Dreplacement.data). */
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
        System.out.println("flap_baseurl=" + s.baseUrl() + "flap/  adserver_baseurl=" + s.baseUrl() + "ad/  usage_url=" + s.baseUrl() + "usage");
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
    /** Ad tracking hits (impression, click, metric, vast): the query plus "kind". */
    public List<Map<String, String>> adHits() { synchronized (adHits) { return new ArrayList<>(adHits); } }

    // ---- seed helpers

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8).replace("{base}", root);
    }

    private void addSection(JsonObject o) {
        Sec s = new Sec();
        s.id = str(o, "remoteid");
        s.owner = str(o, "owner");
        s.inviteToken = str(o, "inviteToken");
        if (o.has("items")) for (JsonElement i : o.remove("items").getAsJsonArray()) {
            index(i.getAsJsonObject());
            s.items.add(i.getAsJsonObject());
        }
        if (o.has("contributors")) for (JsonElement c : o.remove("contributors").getAsJsonArray()) s.contributors.add(c.getAsString());
        if (o.has("subsections")) for (JsonElement c : o.remove("subsections").getAsJsonArray()) s.subsections.add(c.getAsString());
        o.remove("owner");
        o.remove("inviteToken");
        s.meta = o;
        sections.put(s.id, s);
    }

    /** Fills in an item's (and its children's) social id and page URL, turns image URLs into Images, and indexes it. */
    private void index(JsonObject item) {
        String id = str(item, "id");
        if (!item.has("socialId") && !"vast".equals(str(item, "type"))) item.addProperty("socialId", "flipboard:" + id);
        if (!item.has("sourceURL")) item.addProperty("sourceURL", root + "web/" + id);
        for (String k : new String[]{"image", "posterImage", "authorImage"}) {
            if (item.has(k) && item.get(k).isJsonPrimitive()) item.add(k, image(item.get(k).getAsString()));
        }
        itemsById.put(id, item);
        if (item.has("socialId")) itemsBySocialId.put(str(item, "socialId"), item);
        if (item.has("items")) for (JsonElement c : item.getAsJsonArray("items")) index(c.getAsJsonObject());
    }

    private User newUser(String id, String email, String password, String username, String name) {
        User u = new User();
        u.id = id != null ? id : "u" + (++counter);
        u.email = email;
        u.password = password;
        u.username = username;
        u.name = name;
        u.created = System.currentTimeMillis() / 1000;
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
                File f = new File(new File(dataDir, "config"), path.substring("/flap/config/".length()));
                if (!f.isFile() || f.getName().startsWith(".")) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
                String type = f.getName().endsWith(".json") ? "application/json" : f.getName().endsWith(".html") ? "text/html" : "text/plain";
                send(ex, 200, type + "; charset=utf-8", read("config/" + f.getName()).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/flap/")) {
                if (ex.getRequestHeaders().getFirst("Content-Type") != null && ex.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded")) {
                    parseForm(new String(body, StandardCharsets.UTF_8), p);
                }
                JsonObject out;
                synchronized (this) {
                    try {
                        out = flap(path.substring("/flap/".length()), p);
                        if (out == null) { send(ex, 404, "text/plain", "unknown call".getBytes()); return; }
                        out.addProperty("success", true);
                    } catch (Fail f) {
                        out = new JsonObject();
                        out.addProperty("success", false);
                        out.addProperty("errorcode", f.code);
                        out.addProperty("errormessage", f.getMessage());
                        if (f.code == 101 && path.endsWith("/comment")) out.add("result", obj("action", "relogin"));
                    }
                }
                json(ex, 200, out);
            } else if (path.startsWith("/ad/")) {
                ad(ex, path.substring(4), p);
            } else if (path.startsWith("/img/")) {
                int w = intParam(p, "w", 64), h = intParam(p, "h", 64);
                send(ex, 200, "image/png", png(Math.min(w, 1024), Math.min(h, 1024), 0xff000000 | (path.hashCode() & 0x7f7f7f) | 0x404040));
            } else if (path.startsWith("/web/")) {
                JsonObject item;
                synchronized (this) { item = itemsById.get(path.substring(5)); }
                if (item == null) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
                String html = "<html><head><title>" + esc(str(item, "title")) + "</title></head><body><h1>" + esc(str(item, "title"))
                        + "</h1><p>" + esc(str(item, "text")) + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void usage(HttpExchange ex, byte[] body) throws IOException {
        String form;
        try {
            form = new String(inflate(body, false), StandardCharsets.UTF_8);
        } catch (IOException zlibFailed) {
            try { form = new String(inflate(body, true), StandardCharsets.UTF_8); } catch (IOException e) { form = null; }
        }
        Map<String, List<String>> p = new HashMap<>();
        if (form != null) parseForm(form, p);
        JsonArray events;
        try {
            events = new JsonParser().parse(first(p, "data")).getAsJsonArray();
        } catch (RuntimeException e) {
            json(ex, 400, obj("success", false));
            return;
        }
        for (JsonElement e : events) usageEvents.add(e.getAsJsonObject());
        JsonObject out = obj("success", true);
        out.addProperty("count", events.size());
        json(ex, 200, out);
    }

    private void ad(HttpExchange ex, String call, Map<String, List<String>> p) throws IOException {
        if (call.equals("request")) {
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
            JsonObject res = obj("success", true);
            res.add("ads", out);
            json(ex, 200, res);
        } else if (call.equals("impression") || call.equals("click") || call.equals("metric") || call.equals("vast")) {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("kind", call);
            for (Map.Entry<String, List<String>> e : p.entrySet()) hit.put(e.getKey(), e.getValue().get(0));
            adHits.add(hit);
            json(ex, 200, obj("success", true));
        } else {
            send(ex, 404, "text/plain", "unknown call".getBytes());
        }
    }

    // ---- content API

    private JsonObject flap(String call, Map<String, List<String>> p) {
        User me = null;
        String uid = first(p, "userid"), token = first(p, "token");
        if (uid != null && token != null && uid.equals(sessions.get(token))) me = users.get(uid);
        JsonObject out = new JsonObject();
        switch (call) {
            case "login": {
                String email = need(p, "email");
                User u = byEmail(email);
                if (u == null) throw new Fail(102, "No account for " + email);
                if (!u.password.equals(need(p, "password"))) throw new Fail(103, "Wrong password");
                return session(u);
            }
            case "createAccount": {
                String email = need(p, "email"), password = need(p, "password");
                if (!email.contains("@")) throw new Fail(107, "Not an email address: " + email);
                if (byEmail(email) != null) throw new Fail(104, "An account already uses " + email);
                String username = first(p, "username");
                if (username == null || username.isEmpty()) username = uniqueUsername(email.substring(0, email.indexOf('@')));
                else if (byUsername(username) != null) throw new Fail(104, "The username " + username + " is taken");
                String name = first(p, "realName");
                return session(newUser(null, email, password, username, name != null && !name.isEmpty() ? name : username));
            }
            case "logout":
                if (token != null) sessions.remove(token);
                return out;
            case "updateUserInfo": {
                User u = login(me);
                String username = first(p, "username");
                if (username != null && !username.isEmpty()) {
                    User other = byUsername(username);
                    if (other != null && other != u) throw new Fail(104, "The username " + username + " is taken");
                    u.username = username;
                }
                String name = first(p, "realName"), image = first(p, "image");
                if (name != null && !name.isEmpty()) u.name = name;
                if (image != null) u.image = image.isEmpty() ? null : image;
                out.add("result", userInfo(u));
                return out;
            }
            case "userInfo":
                out.add("result", userInfo(login(me)));
                return out;
            case "sections": {
                JsonArray a = new JsonArray();
                for (String id : favorites(me)) if (sections.containsKey(id) || id.startsWith("profile/")) a.add(toc(section(id), me));
                out.add("sections", a);
                return out;
            }
            case "sections/add": {
                User u = login(me);
                String id = need(p, "remoteid");
                Sec s = sections.get(id);
                if (s == null) {
                    s = new Sec();
                    s.id = id;
                    s.meta = new JsonObject();
                    s.meta.addProperty("remoteid", id);
                    s.meta.addProperty("title", first(p, "title") != null ? first(p, "title") : id);
                    s.meta.addProperty("service", first(p, "service") != null ? first(p, "service") : "flipboard");
                    s.meta.addProperty("feedType", first(p, "feedType") != null ? first(p, "feedType") : "feed");
                    sections.put(id, s);
                }
                favorite(u, id);
                out.add("section", toc(s, u));
                return out;
            }
            case "sections/remove": {
                User u = login(me);
                u.favorites.removeAll(all(p, "remoteid"));
                return out;
            }
            case "feed":
                return feed(section(need(p, "sectionid")), me, first(p, "pageKey"), intParam(p, "limit", PAGE));
            case "comments": {
                String sid = need(p, "socialId");
                if (!itemsBySocialId.containsKey(sid)) throw new Fail(106, "No such item");
                JsonArray a = new JsonArray();
                for (JsonObject c : comments.getOrDefault(sid, Collections.<JsonObject>emptyList())) a.add(commentary(c, "comment"));
                out.addProperty("socialId", sid);
                out.add("commentary", a);
                return out;
            }
            case "comment": {
                User u = login(me);
                String sid = need(p, "socialId"), text = need(p, "text");
                if (!itemsBySocialId.containsKey(sid)) throw new Fail(106, "No such item");
                JsonObject c = new JsonObject();
                c.addProperty("id", "c" + (++counter));
                c.addProperty("userid", u.id);
                c.addProperty("text", text);
                c.addProperty("dateCreated", System.currentTimeMillis() / 1000);
                comments.computeIfAbsent(sid, k -> new ArrayList<>()).add(c);
                out.add("result", commentary(c, "comment"));
                return out;
            }
            case "like": {
                User u = login(me);
                String sid = need(p, "socialId");
                if (!itemsBySocialId.containsKey(sid)) throw new Fail(106, "No such item");
                if (Boolean.parseBoolean(need(p, "like"))) u.likes.add(sid); else u.likes.remove(sid);
                out.add("result", obj("isLiked", u.likes.contains(sid)));
                return out;
            }
            case "mute":
                login(me).muted.add(need(p, "domain").toLowerCase(Locale.ROOT));
                return out;
            case "unmute":
                login(me).muted.remove(need(p, "domain").toLowerCase(Locale.ROOT));
                return out;
            case "negativePreferences": {
                User u = login(me);
                String type = need(p, "type");
                for (String v : need(p, "value").split(",")) {
                    String key = type + ":" + v.trim().toLowerCase(Locale.ROOT);
                    if (Boolean.parseBoolean(first(p, "undo"))) u.lessLike.remove(key); else u.lessLike.add(key);
                }
                return out;
            }
            case "flagItem":
                login(me).flagged.add(need(p, "socialId"));
                return out;
            case "search":
                return search(need(p, "q").toLowerCase(Locale.ROOT), first(p, "type"), me);
            case "sectionList":
                return sectionList(need(p, "service"), first(p, "pageKey"));
            case "topics": {
                JsonArray a = new JsonArray();
                for (Sec s : sections.values()) {
                    if (!"topic".equals(str(s.meta, "feedType"))) continue;
                    JsonObject t = new JsonObject();
                    for (String k : new String[]{"remoteid", "title", "service", "feedType"}) t.add(k, s.meta.get(k));
                    a.add(t);
                }
                out.add("topics", a);
                return out;
            }
            case "boards/create": {
                User u = login(me);
                if (u.favorites.size() >= maxFavorites) throw new Fail(105, "You can have at most " + maxFavorites + " favorites");
                Sec b = new Sec();
                String bid = "b" + (++counter);
                b.id = "board/" + bid;
                b.owner = u.id;
                List<String> topics = new ArrayList<>(all(p, "topicIds"));
                String topicId = first(p, "topicId");
                if (topicId != null && !topics.contains(topicId)) topics.add(0, topicId);
                for (String t : topics) if (sections.containsKey(t)) b.subsections.add(t);
                if (b.subsections.isEmpty()) throw new Fail(107, "A board needs a known topic");
                b.meta = new JsonObject();
                b.meta.addProperty("remoteid", b.id);
                b.meta.addProperty("boardId", bid);
                b.meta.addProperty("title", need(p, "title"));
                b.meta.addProperty("description", "");
                b.meta.addProperty("service", "flipboard");
                b.meta.addProperty("feedType", "board");
                sections.put(b.id, b);
                favorite(u, b.id);
                out.add("section", toc(b, u));
                return out;
            }
            case "boards/info":
                out.add("results", single(toc(board(need(p, "boardId"), me, false), me)));
                return out;
            case "boards/exclude": {
                Sec b = board(need(p, "boardId"), me, true);
                version(b, p);
                b.excluded.add(need(p, "sectionLinkId"));
                b.version++;
                out.add("results", single(toc(b, me)));
                return out;
            }
            case "boards/update": {
                Sec b = board(need(p, "boardId"), me, true);
                version(b, p);
                if (first(p, "title") != null) b.meta.addProperty("title", first(p, "title"));
                if (first(p, "description") != null) b.meta.addProperty("description", first(p, "description"));
                b.version++;
                out.add("results", single(toc(b, me)));
                return out;
            }
            case "boards/delete": {
                Sec b = board(need(p, "boardId"), me, true);
                drop(b);
                return out;
            }
            case "magazines/update": {
                Sec m = magazine(need(p, "target"), me, true);
                if (first(p, "visibility") != null) m.meta.addProperty("magazineVisibility", first(p, "visibility"));
                if (first(p, "title") != null) m.meta.addProperty("title", first(p, "title"));
                if (first(p, "description") != null) m.meta.addProperty("description", first(p, "description"));
                if (first(p, "contributorsCanInvite") != null) m.meta.addProperty("magazineContributorsCanInviteOthers", Boolean.parseBoolean(first(p, "contributorsCanInvite")));
                out.add("result", magazineJson(m));
                return out;
            }
            case "magazines/resetCover": {
                Sec m = magazine(need(p, "target"), me, true);
                String url = null;
                for (JsonObject i : m.items) if (i.has("image")) { url = str(i.getAsJsonObject("image"), "largeURL"); break; }
                m.meta.addProperty("imageUrl", url);
                out.add("result", obj("imageURL", url));
                return out;
            }
            case "magazines/delete":
                drop(magazine(need(p, "target"), me, true));
                return out;
            case "magazines/leave": {
                User u = login(me);
                Sec m = magazine(need(p, "target"), u, false);
                if (u.id.equals(m.owner)) throw new Fail(109, "The owner can't leave the magazine");
                if (!m.contributors.remove(u.id)) throw new Fail(109, "Not a contributor");
                return out;
            }
            case "magazines/inviteUrl": {
                User u = login(me);
                Sec m = sections.get(need(p, "remoteid"));
                if (m == null || !"magazine".equals(str(m.meta, "feedType"))) throw new Fail(106, "No such magazine");
                boolean canInvite = u.id.equals(m.owner) || (m.contributors.contains(u.id) && m.meta.has("magazineContributorsCanInviteOthers")
                        && m.meta.get("magazineContributorsCanInviteOthers").getAsBoolean());
                if (!canInvite) throw new Fail(109, "You can't invite to this magazine");
                if (m.inviteToken == null) m.inviteToken = UUID.randomUUID().toString();
                out.addProperty("url", root + "invite/" + target(m) + "?token=" + m.inviteToken);
                out.addProperty("token", m.inviteToken);
                return out;
            }
            case "magazines/acceptInvite": {
                User u = login(me);
                Sec m = magazine(need(p, "target"), u, false);
                if (m.inviteToken == null || !m.inviteToken.equals(need(p, "inviteToken"))) throw new Fail(106, "This invitation is no longer valid");
                if (!u.id.equals(m.owner) && !m.contributors.contains(u.id)) m.contributors.add(u.id);
                out.add("result", magazineJson(m));
                return out;
            }
            case "shareUrls": {
                String id = need(p, "sectionid");
                section(id);
                out.addProperty("url", root + "section/" + enc(id));
                out.addProperty("shortURL", root + "s/" + Integer.toHexString(id.hashCode()));
                return out;
            }
            default:
                return null;
        }
    }

    private JsonObject session(User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        JsonObject out = new JsonObject();
        out.addProperty("userid", u.id);
        out.addProperty("token", token);
        out.add("result", userInfo(u));
        return out;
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

    private void version(Sec b, Map<String, List<String>> p) {
        if (Integer.parseInt(need(p, "version")) != b.version) throw new Fail(108, "The board changed meanwhile, please retry");
    }

    private Sec board(String boardId, User me, boolean owned) {
        Sec b = sections.get("board/" + boardId);
        if (b == null) throw new Fail(106, "No such board");
        if (owned && !login(me).id.equals(b.owner)) throw new Fail(109, "Not your board");
        return b;
    }

    private Sec magazine(String target, User me, boolean owned) {
        Sec m = sections.get("magazine/" + target);
        if (m == null) throw new Fail(106, "No such magazine");
        if (owned && !login(me).id.equals(m.owner)) throw new Fail(109, "Not your magazine");
        return m;
    }

    /** A stored section, or a computed profile section. */
    private Sec section(String id) {
        Sec s = sections.get(id);
        if (s != null) return s;
        if (id.startsWith("profile/") && users.containsKey(id.substring(8))) {
            User u = users.get(id.substring(8));
            s = new Sec();
            s.id = id;
            s.owner = u.id;
            s.meta = new JsonObject();
            s.meta.addProperty("remoteid", id);
            s.meta.addProperty("title", u.name);
            s.meta.addProperty("service", "flipboard");
            s.meta.addProperty("feedType", "profile");
            s.meta.addProperty("imageUrl", u.image);
            return s;
        }
        throw new Fail(106, "No such section: " + id);
    }

    private JsonObject toc(Sec s, User me) {
        JsonObject t = s.meta.deepCopy();
        if (s.owner != null) t.addProperty("userid", s.owner);
        String type = str(t, "feedType");
        if ("board".equals(type)) {
            t.addProperty("version", s.version);
            JsonArray subs = new JsonArray();
            for (String id : s.subsections) if (sections.containsKey(id)) subs.add(sections.get(id).meta.deepCopy());
            t.add("subsections", subs);
        } else if ("magazine".equals(type)) {
            t.addProperty("magazineTarget", target(s));
            t.addProperty("_private", "private".equals(str(t, "magazineVisibility")));
        }
        return t;
    }

    private JsonObject feed(Sec s, User me, String pageKey, int limit) {
        if ("magazine".equals(str(s.meta, "feedType")) && "private".equals(str(s.meta, "magazineVisibility"))
                && (me == null || (!me.id.equals(s.owner) && !s.contributors.contains(me.id)))) {
            throw new Fail(109, "This magazine is private");
        }
        List<JsonObject> all = new ArrayList<>();
        if (s.id.equals(COVER_STORIES)) {
            for (String id : favorites(me)) {
                Sec f = sections.get(id);
                if (f == null || f == s) continue;
                int n = 0;
                for (JsonObject i : visible(f, me)) if (n++ < 2) all.add(i);
            }
            all.sort((a, b) -> Long.compare(num(b, "dateCreated"), num(a, "dateCreated")));
        } else if ("profile".equals(str(s.meta, "feedType"))) {
            for (Sec f : sections.values()) for (JsonObject i : visible(f, me)) if (s.owner.equals(str(i, "userid"))) all.add(i);
        } else {
            all = visible(s, me);
        }
        int from = 0;
        if (pageKey != null && !pageKey.isEmpty()) {
            try { from = Integer.parseInt(pageKey); } catch (NumberFormatException e) { throw new Fail(107, "Bad page key"); }
        }
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + limit); i++) items.add(itemJson(all.get(i), me));
        JsonObject out = new JsonObject();
        out.add("section", toc(s, me));
        out.add("items", items);
        if (from + limit < all.size()) out.addProperty("pageKey", String.valueOf(from + limit));
        if ("magazine".equals(str(s.meta, "feedType"))) {
            JsonArray c = new JsonArray();
            for (String id : s.contributors) c.add(commentary(obj("userid", id), "contributor"));
            out.add("contributors", c);
        }
        return out;
    }

    /** A section's items as this user may see them: boards merge their topics; muted, flagged, less-liked and excluded items drop out. */
    private List<JsonObject> visible(Sec s, User me) {
        List<JsonObject> src = new ArrayList<>();
        if ("board".equals(str(s.meta, "feedType"))) {
            for (String t : s.subsections) if (sections.containsKey(t) && !s.excluded.contains(t)) src.addAll(sections.get(t).items);
            src.sort((a, b) -> Long.compare(num(b, "dateCreated"), num(a, "dateCreated")));
        } else {
            src.addAll(s.items);
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject i : src) {
            if (excludedBy(i, s.excluded)) continue;
            if (me != null) {
                String domain = str(i, "sourceDomain") == null ? "" : str(i, "sourceDomain").toLowerCase(Locale.ROOT);
                if (me.muted.contains(domain) || me.flagged.contains(str(i, "socialId")) || me.lessLike.contains("url:" + domain)) continue;
                boolean less = false;
                for (String link : links(i)) if (me.lessLike.contains("topic:" + link.toLowerCase(Locale.ROOT))) less = true;
                if (less) continue;
            }
            out.add(i);
        }
        return out;
    }

    private boolean excludedBy(JsonObject item, Set<String> excluded) {
        if (excluded.isEmpty()) return false;
        for (String link : links(item)) if (excluded.contains(link)) return true;
        return false;
    }

    /** The remote ids and titles of an item's section links. */
    private List<String> links(JsonObject item) {
        List<String> out = new ArrayList<>();
        if (item.has("sectionLinks")) for (JsonElement e : item.getAsJsonArray("sectionLinks")) {
            out.add(str(e.getAsJsonObject(), "remoteid"));
            out.add(str(e.getAsJsonObject(), "title"));
        }
        return out;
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
        o.addProperty("commentCount", comments.getOrDefault(sid, Collections.<JsonObject>emptyList()).size());
        if (!o.has("canReply")) o.addProperty("canReply", true);
        if (!o.has("canLike")) o.addProperty("canLike", true);
        if (!o.has("canShareLink")) o.addProperty("canShareLink", true);
        if (!o.has("service")) o.addProperty("service", "flipboard");
        User author = str(o, "userid") != null ? users.get(str(o, "userid")) : null;
        if (author != null) {
            o.addProperty("authorDisplayName", author.name);
            o.addProperty("authorUsername", author.username);
            if (author.image != null) o.add("authorImage", image(author.image));
        }
    }

    private JsonObject commentary(JsonObject c, String type) {
        JsonObject o = c.deepCopy();
        o.addProperty("type", type);
        User u = users.get(str(c, "userid"));
        if (u != null) {
            o.addProperty("authorDisplayName", u.name);
            o.addProperty("authorUsername", u.username);
            if (u.image != null) o.add("authorImage", image(u.image));
        }
        return o;
    }

    private JsonObject search(String q, String type, User me) {
        JsonArray results = new JsonArray();
        for (Sec s : sections.values()) {
            String feedType = str(s.meta, "feedType");
            String kind = "feed".equals(feedType) ? "source" : feedType;
            if (!"topic".equals(kind) && !"magazine".equals(kind) && !"source".equals(kind)) continue;
            if ("magazine".equals(kind) && "private".equals(str(s.meta, "magazineVisibility")) && (me == null || !me.id.equals(s.owner))) continue;
            if (type != null && !type.isEmpty() && !type.equals(kind)) continue;
            if (!contains(str(s.meta, "title"), q) && !contains(str(s.meta, "description"), q)) continue;
            results.add(result(s.id, str(s.meta, "title"), str(s.meta, "imageUrl"), str(s.meta, "description"), str(s.meta, "service"), kind));
        }
        if (type == null || type.isEmpty() || type.equals("profile")) {
            for (User u : users.values()) {
                if (contains(u.name, q) || contains(u.username, q)) results.add(result("profile/" + u.id, u.name, u.image, "@" + u.username, "flipboard", "profile"));
            }
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        return out;
    }

    private static JsonObject result(String id, String title, String image, String description, String service, String feedType) {
        JsonObject r = new JsonObject();
        r.addProperty("remoteid", id);
        r.addProperty("title", title);
        r.addProperty("imageURL", image);
        r.addProperty("description", description);
        r.addProperty("service", service);
        r.addProperty("feedType", feedType);
        return r;
    }

    /** Lists are stored under a key (the service for the top level, a folder's key otherwise); page keys are "key#offset". */
    private JsonObject sectionList(String service, String pageKey) {
        String key = service;
        int from = 0;
        if (pageKey != null && !pageKey.isEmpty()) {
            int hash = pageKey.lastIndexOf('#');
            key = hash < 0 ? pageKey : pageKey.substring(0, hash);
            if (hash >= 0) from = Integer.parseInt(pageKey.substring(hash + 1));
        }
        if (!sectionLists.has(key)) throw new Fail(106, "Nothing listed for " + key);
        JsonArray list = sectionLists.getAsJsonArray(key), items = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + PAGE); i++) {
            JsonObject e = list.get(i).getAsJsonObject().deepCopy();
            if (!e.has("service")) e.addProperty("service", service);
            items.add(e);
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        String next = from + PAGE < list.size() ? key + "#" + (from + PAGE) : null;
        out.addProperty("pageKey", next);
        out.addProperty("nextPageURL", next);
        return out;
    }

    private JsonObject userInfo(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userid", u.id);
        o.addProperty("username", u.username);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        if (u.image != null) o.add("profileImage", image(u.image));
        JsonObject svc = new JsonObject();
        svc.addProperty("service", "flipboard");
        svc.addProperty("userid", u.id);
        svc.addProperty("remoteid", u.id);
        svc.addProperty("name", u.name);
        svc.addProperty("screenname", u.username);
        svc.addProperty("email", u.email);
        svc.addProperty("profileURL", root + "section/" + enc("profile/" + u.id));
        if (u.image != null) svc.add("profileImage", image(u.image));
        svc.add("profileSection", obj("remoteid", "profile/" + u.id));
        svc.addProperty("confirmedEmail", true);
        svc.addProperty("createdTime", u.created);
        svc.add("cookies", new JsonArray());
        svc.add("links", new JsonArray());
        o.add("myServices", single(svc));
        JsonArray readLater = new JsonArray();
        for (JsonElement e : u.readLater) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.addProperty("userid", u.id);
            readLater.add(r);
        }
        o.add("myReadLaterServices", readLater);
        JsonArray mags = new JsonArray();
        for (Sec s : sections.values()) {
            if ("magazine".equals(str(s.meta, "feedType")) && (u.id.equals(s.owner) || s.contributors.contains(u.id))) mags.add(magazineJson(s));
        }
        o.add("magazines", mags);
        return o;
    }

    private JsonObject magazineJson(Sec m) {
        JsonObject o = new JsonObject();
        o.addProperty("remoteid", m.id);
        o.addProperty("magazineTarget", target(m));
        o.add("title", m.meta.get("title"));
        o.add("description", m.meta.get("description"));
        String imageUrl = str(m.meta, "imageUrl");
        o.addProperty("imageURL", imageUrl);
        if (imageUrl != null) o.add("image", image(imageUrl));
        User owner = users.get(m.owner);
        JsonObject author = obj("userid", m.owner);
        if (owner != null) author.addProperty("authorDisplayName", owner.name);
        o.add("author", author);
        String visibility = str(m.meta, "magazineVisibility");
        o.addProperty("magazineVisibility", visibility != null ? visibility : "public");
        o.addProperty("magazineContributorsCanInviteOthers", m.meta.has("magazineContributorsCanInviteOthers") && m.meta.get("magazineContributorsCanInviteOthers").getAsBoolean());
        JsonArray c = new JsonArray();
        for (String id : m.contributors) c.add(commentary(obj("userid", id), "contributor"));
        o.add("contributors", c);
        return o;
    }

    private static String target(Sec m) {
        return m.id.substring("magazine/".length());
    }

    private static JsonObject image(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("image", url);
        o.addProperty("smallURL", url + "?w=100&h=100");
        o.addProperty("mediumURL", url + "?w=300&h=300");
        o.addProperty("largeURL", url + "?w=600&h=600");
        o.addProperty("original_width", 600);
        o.addProperty("original_height", 600);
        return o;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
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

    private static boolean contains(String s, String q) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(q);
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof Boolean) o.addProperty(k, (Boolean) v); else if (v instanceof JsonElement) o.add(k, (JsonElement) v); else o.addProperty(k, v == null ? null : v.toString());
        return o;
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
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
            String k = dec(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : dec(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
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
        send(ex, status, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** A solid w×h PNG of one colour. */
    static byte[] png(int w, int h, int argb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + w * 3];
                for (int x = 0; x < w; x++) {
                    row[1 + x * 3] = (byte) (argb >> 16);
                    row[2 + x * 3] = (byte) (argb >> 8);
                    row[3 + x * 3] = (byte) argb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
