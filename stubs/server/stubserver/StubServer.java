/*
 * StubServer: an in-memory stand-in for the app's own backend, which can't be had here.
 *
 * It speaks the same HTTP/JSON API as app.core.api.ApiService (Retrofit) and keeps all state in
 * memory: users, tokens, follow relations, nick settings, week app times, app infos and uploaded
 * images. Nothing is canned; every answer is computed from what was sent and stored.
 *
 * Every JSON answer is ServerResponse-shaped, {"status":"OK","data":...,"error":null} or
 * {"status":"ERROR","data":null,"error":["text"]}, sent with HTTP 200 (the app reads ERROR bodies
 * only on 2xx). Only an unknown path (404), a wrong method (405) or a crash (500) use another code.
 * Authenticated endpoints read the token from the "apps" header; a missing or unknown token gives
 * an error starting with "token.error", which makes the app log out.
 *
 * Used in-process by tests (StubServer.start(port), seeding helpers and getters below) or as a
 * runner: java stubserver.StubServer [port]   (default 8080).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    private static StubServer running;

    /** Starts the server on 127.0.0.1:port (0 = any free port), or returns the one already running. */
    public static synchronized StubServer start(int port) {
        if (running == null) running = new StubServer(port);
        return running;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer listening on " + s.baseUrl());
        new CountDownLatch(1).await(); // server threads are daemons; keep the JVM alive
    }

    // ---- state (guarded by this) ----
    private static final class User {
        String id, mail, password, displayName, about, avatar, deviceToken, googleSub;
        String createdAt, updatedAt, lastUpdateAppsTime;
        JsonArray userApps = new JsonArray();
        final Map<String, Long> weekTimes = new LinkedHashMap<>();
        final Map<String, Object[]> nicks = new LinkedHashMap<>(); // pkg -> {Boolean published, String nickName}
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();                 // token -> userId
    private final List<String[]> follows = new ArrayList<>();                    // {follower, followee}
    private final Map<String, String[]> appInfos = new LinkedHashMap<>();        // pkg -> {name, avatar}
    private final Map<String, Part> images = new LinkedHashMap<>();              // name -> upload
    private final Map<String, Integer> uploads = new LinkedHashMap<>();          // request path -> count
    private int imageSeq;                                                        // not reset: URLs stay unique

    // ---- plumbing ----
    private interface Handler { Object handle(Req r) throws Exception; }
    private record Route(boolean auth, Handler handler) {}
    private record Req(HttpExchange ex, byte[] body, Map<String, String> query, User user) {}
    private record Part(String filename, String type, byte[] bytes) {}
    @SuppressWarnings("serial")
    private static final class ApiError extends RuntimeException {
        ApiError(String text) { super(text, null, false, false); }
    }

    private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;

    private StubServer(int port) {
        route("POST", "api/v1/auth/register", false, r -> emailAuth(r, true));
        route("POST", "api/v1/auth/login", false, r -> emailAuth(r, false));
        route("POST", "api/v1/oauth/google", false, this::google);
        route("GET", "api/v1/user/me", true, r -> profile(r.user()));
        route("POST", "api/v1/user/profile/update", true, this::updateProfile);
        route("GET", "api/v1/user/findByName", false, this::findByName);
        route("GET", "api/v1/friendship/user/followers", false, r -> page(r, false));
        route("GET", "api/v1/friendship/user/subscriptions", false, r -> page(r, true));
        route("GET", "api/v1/my/apps/settings/nick", true, this::getNicks);
        route("PUT", "api/v1/my/apps/settings/nick", true, this::putNick);
        route("PUT", "api/v1/apps/time/week", true, this::putWeekTimes);
        route("PUT", "api/v1/apps", true, this::putApps);
        route("POST", "api/v1/user/avatar/upload", true, this::upload);
        route("POST", "api/v1/apps/avatar/upload", true, this::upload);
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("StubServer cannot bind port " + port, e);
        }
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        // The dispatcher thread inherits daemon status from the thread that calls start().
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void route(String method, String path, boolean auth, Handler h) {
        routes.put(method + " " + path, new Route(auth, h));
    }

    // ---- public API for tests ----
    public String baseUrl() { return "http://localhost:" + http.getAddress().getPort() + "/"; }

    public void stop() {
        synchronized (StubServer.class) {
            http.stop(0);
            pool.shutdownNow();
            if (running == this) running = null;
        }
    }

    public synchronized void reset() {
        users.clear(); tokens.clear(); follows.clear(); appInfos.clear();
        images.clear(); uploads.clear();
    }

    /** Creates a user with a password (displayName may be null) and returns its userId. */
    public synchronized String addUser(String mail, String password, String displayName) {
        User u = newUser(mail, password);
        u.displayName = displayName;
        return u.id;
    }

    public synchronized void follow(String followerId, String followeeId) {
        user(followerId); user(followeeId);
        if (follows.stream().noneMatch(f -> f[0].equals(followerId) && f[1].equals(followeeId)))
            follows.add(new String[]{followerId, followeeId});
    }

    /** Issues a new token for the user, as a login would. */
    public synchronized String tokenFor(String userId) { return issueToken(user(userId)); }

    public synchronized void addAppInfo(String packageName, String name, String avatar) {
        appInfos.put(packageName, new String[]{name, avatar});
    }

    public synchronized String userIdByMail(String mail) {
        User u = byMail(mail);
        return u == null ? null : u.id;
    }
    public synchronized String displayName(String userId) { return user(userId).displayName; }
    public synchronized String about(String userId) { return user(userId).about; }
    public synchronized String avatar(String userId) { return user(userId).avatar; }
    public synchronized String deviceToken(String userId) { return user(userId).deviceToken; }
    public synchronized Map<String, Long> weekTimes(String userId) { return new LinkedHashMap<>(user(userId).weekTimes); }
    public synchronized Set<String> appInfoPackages() { return new LinkedHashSet<>(appInfos.keySet()); }

    /** {"name":..., "avatar":...} of a stored app info, or null. */
    public synchronized Map<String, String> appInfo(String packageName) {
        String[] a = appInfos.get(packageName);
        return a == null ? null : twoKeys("name", a[0], "avatar", a[1]);
    }

    /** {"published": Boolean, "nickName": String} for the user's app, or null if never set. */
    public synchronized Map<String, Object> nickSetting(String userId, String packageName) {
        Object[] n = user(userId).nicks.get(packageName);
        return n == null ? null : twoKeys("published", n[0], "nickName", n[1]);
    }

    public synchronized int imageCount() { return images.size(); }

    /** Number of uploads received on request paths ending with pathSuffix, e.g. "user/avatar/upload". */
    public synchronized int uploads(String pathSuffix) {
        return uploads.entrySet().stream().filter(e -> e.getKey().endsWith(pathSuffix)).mapToInt(Map.Entry::getValue).sum();
    }

    // ---- endpoints ----
    /** Register (new mail only) or login (right password only) with AuthRequest{mail,password}; answers AuthItem. */
    private Object emailAuth(Req r, boolean register) {
        JsonObject b = body(r);
        String mail = str(b, "mail"), password = str(b, "password");
        if (mail == null || mail.isBlank()) throw new ApiError("Email is required");
        if (!mail.contains("@")) throw new ApiError("Invalid email address");
        if (password == null || password.isEmpty()) throw new ApiError("Password is required");
        User u = byMail(mail);
        if (register && u != null) throw new ApiError("This email is already registered");
        if (register) u = newUser(mail, password);
        else if (u == null || !password.equals(u.password)) throw new ApiError("Wrong email or password");
        return authItem(issueToken(u));
    }

    private Object google(Req r) {
        String[] jwt = String.valueOf(str(body(r), "token")).split("\\."); // header.payload.signature, unverified
        JsonObject claims = new JsonObject();
        try {
            byte[] payload = Base64.getUrlDecoder().decode(jwt[1].replace('+', '-').replace('/', '_'));
            claims = gson.fromJson(new String(payload, StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException notAJwt) { /* leaves no email */ }
        String email = claims == null ? null : str(claims, "email"), sub = claims == null ? null : str(claims, "sub");
        if (email == null || !email.contains("@")) throw new ApiError("Invalid Google ID token");
        User u = null;
        if (sub != null) u = users.values().stream().filter(x -> sub.equals(x.googleSub)).findFirst().orElse(null);
        if (u == null) u = byMail(email);
        if (u == null) u = newUser(email, null);
        if (u.googleSub == null) u.googleSub = sub != null ? sub : email;
        return authItem(issueToken(u));
    }

    private Object updateProfile(Req r) {
        JsonObject b = body(r);
        User u = r.user();
        String displayName = str(b, "displayName");
        if (displayName != null) {
            displayName = displayName.trim();
            if (displayName.isEmpty()) throw new ApiError("Nickname must not be empty");
            String dn = displayName;
            if (users.values().stream().anyMatch(x -> x != u && dn.equalsIgnoreCase(x.displayName)))
                throw new ApiError("This nickname is already taken");
            u.displayName = displayName;
        }
        if (str(b, "about") != null) u.about = str(b, "about");
        if (str(b, "avatar") != null) u.avatar = str(b, "avatar");
        if (str(b, "deviceToken") != null) u.deviceToken = str(b, "deviceToken");
        if (b.get("userApps") != null && b.get("userApps").isJsonArray()) {
            JsonArray apps = new JsonArray();
            for (JsonElement e : b.getAsJsonArray("userApps")) if (e.isJsonObject()) apps.add(e);
            u.userApps = apps;
        }
        u.updatedAt = now();
        return profile(u);
    }

    private Object findByName(Req r) {
        String name = r.query().get("displayName");
        return users.values().stream().filter(x -> name != null && name.trim().equalsIgnoreCase(x.displayName))
                .findFirst().map(this::profile).orElseThrow(() -> new ApiError("User not found"));
    }

    /** Followers (subscriptions=false) or followees (subscriptions=true) of ?userId; public, like profiles. */
    private Object page(Req r, boolean subscriptions) {
        String userId = r.query().getOrDefault("userId", "");
        if (!users.containsKey(userId)) throw new ApiError("User not found");
        int offset, limit;
        try {
            offset = Integer.parseInt(r.query().getOrDefault("offset", "0"));
            limit = Integer.parseInt(r.query().getOrDefault("limit", "20"));
        } catch (NumberFormatException e) { offset = limit = -1; }
        if (offset < 0 || limit < 0) throw new ApiError("offset and limit must be non-negative numbers");
        List<User> all = new ArrayList<>();
        for (String[] f : follows) if (f[subscriptions ? 0 : 1].equals(userId)) all.add(users.get(f[subscriptions ? 1 : 0]));
        List<User> slice = all.subList(Math.min(offset, all.size()), (int) Math.min((long) offset + limit, all.size()));
        JsonArray data = new JsonArray();
        for (User x : slice) data.add(obj("userId", x.id, "displayName", x.displayName == null ? "" : x.displayName, "avatar", x.avatar));
        return obj("hasMore", offset + slice.size() < all.size(), "total", all.size(), "data", data);
    }

    private Object getNicks(Req r) {
        JsonArray list = new JsonArray();
        r.user().nicks.forEach((pkg, n) -> list.add(obj("published", n[0], "packageName", pkg, "nickName", n[1])));
        return obj("userAppSettings", list);
    }

    private Object putNick(Req r) {
        String pkg = r.query().get("packageName"), published = r.query().get("published");
        if (pkg == null || pkg.isBlank()) throw new ApiError("packageName is required");
        if (published != null && !published.equals("true") && !published.equals("false"))
            throw new ApiError("published must be true or false");
        Object[] old = r.user().nicks.get(pkg);
        Boolean pub = published != null ? Boolean.valueOf(published) : old != null ? (Boolean) old[0] : null;
        String nick = r.query().containsKey("nickName") ? r.query().get("nickName") : old != null ? (String) old[1] : null;
        r.user().nicks.put(pkg, new Object[]{pub, nick});
        return new JsonObject();
    }

    private Object putWeekTimes(Req r) {
        JsonElement list = body(r).get("appTime");
        if (list == null || !list.isJsonArray()) throw new ApiError("appTime is required");
        Map<String, Long> times = new LinkedHashMap<>();
        try {
            for (JsonElement e : list.getAsJsonArray()) {
                String pkg = str(e.getAsJsonObject(), "packageName");
                if (pkg == null) throw new ApiError("packageName is required");
                times.put(pkg, e.getAsJsonObject().get("time").getAsLong());
            }
        } catch (IllegalStateException | NullPointerException | ClassCastException | NumberFormatException e) {
            throw new ApiError("Every appTime entry needs a packageName and a numeric time");
        }
        r.user().weekTimes.clear();
        r.user().weekTimes.putAll(times);
        r.user().lastUpdateAppsTime = now();
        return obj("packagesNames", times.keySet().stream().filter(p -> !appInfos.containsKey(p)).toList());
    }

    private Object putApps(Req r) {
        JsonElement list = body(r).get("appList");
        if (list == null || !list.isJsonArray()) throw new ApiError("appList is required");
        Map<String, String[]> infos = new LinkedHashMap<>();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject a = e.isJsonObject() ? e.getAsJsonObject() : null;
            String pkg = a == null ? null : str(a, "packageName");
            if (pkg == null) throw new ApiError("packageName is required");
            infos.put(pkg, new String[]{str(a, "name"), str(a, "avatar")});
        }
        appInfos.putAll(infos);
        return new JsonObject();
    }

    private Object upload(Req r) {
        String path = r.ex().getRequestURI().getPath();
        Part part = multipart(r.ex().getRequestHeaders().get("Content-Type"), r.body(), "part");
        if (part == null) throw new ApiError("Expected a multipart/form-data body with a \"part\" file field");
        String file = part.filename() == null || part.filename().isBlank() ? "image" : part.filename();
        String name = ++imageSeq + "-" + file.replaceAll("[^A-Za-z0-9._-]", "_");
        images.put(name, new Part(file, imageType(part.type(), file, part.bytes()), part.bytes()));
        uploads.merge(path, 1, Integer::sum);
        return baseUrl() + "images/" + name;
    }

    // ---- HTTP dispatch ----
    private void dispatch(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                Part img;
                synchronized (this) { img = images.get(path.substring(8)); }
                if (img != null) send(ex, 200, img.type(), img.bytes());
                else sendJson(ex, 404, error("Image not found"));
                return;
            }
            int i = path.indexOf("api/v1/");
            String p = (i >= 0 ? path.substring(i) : path.replaceFirst("^/+", "")).replaceAll("/+$", "");
            Route route = routes.get(ex.getRequestMethod().toUpperCase(Locale.ROOT) + " " + p);
            if (route == null) {
                boolean otherMethod = routes.keySet().stream().anyMatch(k -> k.endsWith(" " + p));
                sendJson(ex, otherMethod ? 405 : 404, error(otherMethod ? "Method not allowed" : "Not found: " + path));
                return;
            }
            JsonObject answer;
            synchronized (this) {
                try {
                    User user = route.auth() ? authUser(ex.getRequestHeaders().getFirst("apps")) : null;
                    Req r = new Req(ex, body, query(ex.getRequestURI().getRawQuery()), user);
                    answer = ok(route.handler().handle(r));
                } catch (ApiError e) {
                    answer = error(e.getMessage());
                }
            }
            sendJson(ex, 200, answer);
        } catch (Exception e) {
            sendJson(ex, 500, error("Internal error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /** obj("k1", v1, "k2", v2, ...): a JsonObject; values go through Gson, so null, lists and JsonElements work. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonObject ok(Object data) { return obj("status", "OK", "data", data, "error", null); }

    private static JsonObject error(String text) { return obj("status", "ERROR", "data", null, "error", List.of(text)); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private JsonObject body(Req r) {
        try {
            JsonObject o = gson.fromJson(new String(r.body(), StandardCharsets.UTF_8), JsonObject.class);
            if (o != null) return o;
        } catch (RuntimeException ignored) { /* fall through */ }
        throw new ApiError("Invalid request body");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    // ---- model helpers ----
    private User authUser(String token) {
        if (token == null || token.isBlank()) throw new ApiError("token.error: missing token");
        String id = tokens.get(token.trim());
        if (id == null || !users.containsKey(id)) throw new ApiError("token.error: invalid token");
        return users.get(id);
    }

    private User user(String userId) {
        User u = users.get(userId);
        if (u == null) throw new IllegalArgumentException("No user " + userId);
        return u;
    }

    private User byMail(String mail) {
        String m = mail == null ? "" : mail.trim();
        return users.values().stream().filter(u -> u.mail != null && u.mail.equalsIgnoreCase(m)).findFirst().orElse(null);
    }

    private User newUser(String mail, String password) {
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.mail = mail == null ? null : mail.trim();
        u.password = password;
        u.createdAt = u.updatedAt = now();
        users.put(u.id, u);
        return u;
    }

    private String issueToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.id);
        return t;
    }

    private static JsonObject authItem(String token) { return obj("token", token); }

    private JsonObject profile(User u) {
        JsonObject subscription = obj("subscriptions", follows.stream().filter(f -> f[0].equals(u.id)).count(),
                "followers", follows.stream().filter(f -> f[1].equals(u.id)).count());
        List<JsonObject> social = u.googleSub == null ? List.of() : List.of(obj("id", u.googleSub, "mail", u.mail));
        return obj("createdAt", u.createdAt, "updatedAt", u.updatedAt, "userId", u.id, "mail", u.mail,
                "displayName", u.displayName, "hasPassword", u.password != null, "about", u.about, "avatar", u.avatar,
                "userApps", u.userApps, "subscription", subscription, "userSocialData", social,
                "lastUpdateAppsTime", u.lastUpdateAppsTime, "friendship", null);
    }

    private static <V> Map<String, V> twoKeys(String k1, V v1, String k2, V v2) {
        Map<String, V> m = new LinkedHashMap<>(); // allows null values, unlike Map.of
        m.put(k1, v1);
        m.put(k2, v2);
        return m;
    }

    private static String now() { return Instant.now().toString(); }

    /** The declared type if it is a concrete image type, else guessed from the file name or JPEG magic, else PNG. */
    private static String imageType(String declared, String file, byte[] b) {
        if (declared != null && declared.startsWith("image/") && !declared.startsWith("image/*")) return declared;
        String f = file.toLowerCase(Locale.ROOT);
        for (String ext : List.of("png", "jpeg", "gif", "webp", "bmp")) if (f.endsWith("." + ext)) return "image/" + ext;
        boolean jpegMagic = b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
        return f.endsWith(".jpg") || jpegMagic ? "image/jpeg" : "image/png";
    }

    /** The named field of a multipart/form-data body, or null; boundary from any Content-Type value or the first line. */
    private static Part multipart(List<String> contentTypes, byte[] body, String field) {
        String s = new String(body, StandardCharsets.ISO_8859_1), boundary = null; // one char per byte
        for (String ct : contentTypes == null ? List.<String>of() : contentTypes) {
            int i = ct.toLowerCase(Locale.ROOT).indexOf("boundary=");
            if (i >= 0) boundary = ct.substring(i + 9).split(";")[0].trim().replace("\"", "");
        }
        if (boundary == null && s.startsWith("--") && s.indexOf("\r\n") > 2) boundary = s.substring(2, s.indexOf("\r\n"));
        if (boundary == null) return null;
        String delim = "\r\n--" + boundary;
        int pos = s.indexOf(delim.substring(2));
        while (pos >= 0 && !s.startsWith("--", pos + delim.length() - 2)) { // "--boundary--" closes the body
            int start = pos + delim.length() - 2, headersEnd = s.indexOf("\r\n\r\n", start), next;
            if (headersEnd < 0 || (next = s.indexOf(delim, headersEnd + 4)) < 0) return null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (field.equals(headerParam(headers, "name"))) return new Part(headerParam(headers, "filename"),
                    headerParam(headers, "content-type"), Arrays.copyOfRange(body, headersEnd + 4, next));
            pos = next + 2;
        }
        return null;
    }

    /** A Content-Disposition parameter of a part, or for name "content-type" the part's Content-Type. */
    private static String headerParam(String headers, String name) {
        for (String h : headers.split("\r\n")) {
            String lower = h.toLowerCase(Locale.ROOT);
            if (name.equals("content-type") && lower.startsWith("content-type:")) return h.substring(13).trim();
            if (!lower.startsWith("content-disposition:")) continue;
            for (String p : h.split(";")) {
                if (p.trim().startsWith(name + "=")) return p.trim().substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }
}
