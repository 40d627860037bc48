// A small replacement of the app's web API server, for local runs and tests: not the real
// platform. It serves what the app's webapis classes call, under /api/v1/pridatra/, from the
// in-memory Store that seed.json fills.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Credentials are HTTP Basic. API users (seed.json "apiUsers") call the account resources; a device
 * calls the rest as usrId:idToken. Wrong or missing credentials get 401 with a Basic challenge.
 */
public final class ApiServer {
    public static final String PREFIX = "/api/v1/pridatra/";
    static final String FILES = "/files/";
    static final String REALM = "Basic realm=\"api\"";

    /** Who may call a resource. EITHER: an API user or a device (called before and after registration).
     *  USER: an API user or any known usrId, so that a stale token is answered "not valid" instead of 401. */
    private enum Auth { API_USER, DEVICE, EITHER, USER }

    private interface Handler { Object handle(Call c) throws IOException; }

    private record Route(String method, Auth auth, Handler handler) { }

    /** One request: resource path parts after the prefix, query, body, and the calling device if any. */
    private record Call(String[] parts, Map<String, String> query, String body, Store.Device device, String host) {
        JsonObject json() {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw new HttpError(400, "body is not a JSON object");
            }
        }
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static ApiServer running;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final Store store;
    private final Map<String, Route> routes = new HashMap<>();
    private final Deque<String> requestLog = new ArrayDeque<>();
    private volatile boolean down;

    /** Starts the server on port, or returns the one already started in this JVM. The seed is
     *  stubs/apiserver/seed.json under the working directory, or the system property apiserver.seed. */
    public static synchronized ApiServer start(int port) throws IOException {
        if (running == null) running = new ApiServer(port);
        return running;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("API server listening on http://localhost:" + server.port() + PREFIX);
        server.stopped.await();
    }

    private ApiServer(int port) throws IOException {
        store = new Store(Path.of(System.getProperty("apiserver.seed", "stubs/apiserver/seed.json")));
        routes.put("contactInfo", new Route("POST", Auth.API_USER, c -> list(obj("uuid", store.contactInfo(c.json())))));
        routes.put("contactInfoMilestone", new Route("POST", Auth.API_USER,
                c -> list(obj("responseCode", store.milestone(c.json()) ? "SUCCESS" : "INVALID"))));
        routes.put("login", new Route("POST", Auth.API_USER, c -> list(obj("DeviceInfo", store.login(c.json())))));
        routes.put("register", new Route("POST", Auth.API_USER, c -> list(store.register(c.json(), true))));
        routes.put("freemium", new Route("POST", Auth.API_USER, c -> list(store.register(c.json(), false))));
        routes.put("deviceInfo", new Route("POST", Auth.API_USER, c -> {
            JsonObject d = store.deviceForPhone(c.json());
            return d == null ? list() : list(d);
        }));
        routes.put("device", new Route("PUT", Auth.DEVICE, c -> {
            JsonObject d = c.parts().length == 2 ? store.updateDevice(c.device(), parseId(c.parts()[1]), c.json()) : null;
            if (d == null) throw new HttpError(404, "no such device of this user");
            return list(d);
        }));
        routes.put("usrDeviceValidation", new Route("POST", Auth.USER, c -> list(obj("Validation", store.validate(c.json())))));
        routes.put("drivenVehicle", new Route("GET", Auth.DEVICE,
                c -> page(store.vehicles(c.device().usrId, "", "driven"), c, "drivenVehicle/", Integer.MAX_VALUE)));
        routes.put("vehicle", new Route("GET", Auth.DEVICE,
                c -> page(store.vehicles(c.device().usrId, c.query().get("filter"), "id"), c, "vehicle/", Integer.MAX_VALUE)));
        routes.put("updateVehicle", new Route("POST", Auth.DEVICE, c -> {
            JsonObject body = c.json();
            JsonObject vehicle = body.has("vehicle") && body.get("vehicle").isJsonObject() ? body.getAsJsonObject("vehicle") : new JsonObject();
            long id = store.updateVehicle(c.device(), vehicle);
            return id == 0 ? list() : list(obj("data", obj("id", id)));
        }));
        routes.put("dot", new Route("GET", Auth.EITHER, c -> {
            String name = store.carrierName(String.valueOf(c.query().get("DOTnumber")).trim());
            return name == null ? list() : list(obj("carrierName", name));
        }));
        routes.put("fence", new Route("GET", Auth.DEVICE, c -> {
            long since = (long) number(c.query().get("ModifiedOn__gt"), 0);
            return page(store.fencesModifiedAfter(since), c, "fence/", store.pageSize((int) number(c.query().get("limit"), 1000)));
        }));
        routes.put("location", new Route("POST", Auth.DEVICE, c -> store.tripEvent("location", c.device(), c.json())));
        routes.put("travelEvent", new Route("POST", Auth.DEVICE, c -> store.tripEvent("travelEvent", c.device(), c.json())));
        routes.put("deviceLog", new Route("POST", Auth.DEVICE, c -> {
            store.deviceLog(c.device(), c.body());
            return list(obj("responseCode", "SUCCESS"));
        }));
        routes.put("applicationVersion", new Route("GET", Auth.EITHER, c -> {
            String type = String.valueOf(c.query().get("ApplicationType__Name"));
            int[] v = store.applicationVersion(type);
            if (v == null) return list();
            JsonObject o = obj("id", 1);
            o.addProperty("name", String.valueOf(v[0]));
            o.addProperty("minimumVersion", String.valueOf(v[1]));
            o.addProperty("location", "http://" + c.host() + FILES + type + "-" + v[0] + ".apk");
            o.addProperty("note", "");
            return list(o);
        }));
        routes.put("serviceVersion", new Route("GET", Auth.EITHER,
                c -> list(obj("WebService", obj("version", store.serviceVersion())))));

        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    // ---------------------------------------------------------------- API for tests

    public Store store() { return store; }

    public int port() { return http.getAddress().getPort(); }

    /** While down, every request answers 500 with a non-JSON body: the app ignores status codes, so only
     *  a body it cannot parse makes its calls fail (ApiException), as an outage would. */
    public void setDown(boolean down) { this.down = down; }

    /** The last requests, oldest first, as "METHOD /path?query -> status". */
    public List<String> requestLog() {
        synchronized (requestLog) { return new ArrayList<>(requestLog); }
    }

    /** Empties the request log, so that each test sees only its own requests. */
    public void clearRequestLog() {
        synchronized (requestLog) { requestLog.clear(); }
    }

    public void stop() {
        synchronized (ApiServer.class) {
            if (running == this) running = null;
        }
        http.stop(0);
        pool.shutdownNow();
        stopped.countDown();
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getRawPath();
            if (down) {
                status = send(ex, 500, "text/html", "<html><body>503 Service Unavailable</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(FILES) && "GET".equals(ex.getRequestMethod())) {
                status = sendApk(ex, path.substring(FILES.length()));
            } else {
                status = sendJson(ex, 200, dispatch(ex, path, body));
            }
        } catch (HttpError e) {
            if (e.code == 401) ex.getResponseHeaders().set("WWW-Authenticate", REALM);
            status = sendJson(ex, e.code, obj("error", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = sendJson(ex, 500, obj("error", String.valueOf(e)));
        } finally {
            synchronized (requestLog) {
                requestLog.addLast(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
                if (requestLog.size() > 500) requestLog.removeFirst();
            }
            ex.close();
        }
    }

    private Object dispatch(HttpExchange ex, String path, String body) throws IOException {
        if (!path.startsWith(PREFIX)) throw new HttpError(404, "not under " + PREFIX);
        String[] parts = path.substring(PREFIX.length()).replaceAll("/+$", "").split("/");
        Route route = routes.get(parts[0]);
        if (route == null) throw new HttpError(404, "unknown resource " + parts[0]);
        if (!route.method().equals(ex.getRequestMethod())) throw new HttpError(405, parts[0] + " takes " + route.method());
        Store.Device device = authenticate(ex, route.auth());
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + port();
        return route.handler().handle(new Call(parts, query(ex.getRequestURI().getRawQuery()), body, device, host));
    }

    /** Checks Basic credentials for the route; returns the calling device, or null for an API user. */
    private Store.Device authenticate(HttpExchange ex, Auth auth) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String user = null, password = null;
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon >= 0) { user = pair.substring(0, colon); password = pair.substring(colon + 1); }
            } catch (IllegalArgumentException ignored) {
                // not base64: treated as no credentials
            }
        }
        if (user != null) {
            boolean apiUser = store.isApiUser(user, password);
            Store.Device device = auth == Auth.API_USER ? null : store.deviceFor(user, password);
            switch (auth) {
                case API_USER: if (apiUser) return null; break;
                case DEVICE: if (device != null) return device; break;
                case EITHER: if (apiUser || device != null) return device; break;
                case USER: if (apiUser || store.isUser(user)) return device; break;
                default: break;
            }
        }
        throw new HttpError(401, "credentials required");
    }

    // ---------------------------------------------------------------- answers

    /** {"objects": [...], "meta": {...}} with everything on one page. */
    private static JsonObject list(JsonObject... objects) {
        return page(List.of(objects), null, null, Integer.MAX_VALUE);
    }

    /** One page of items by the query's offset; meta.next is the root-relative path of the next page
     *  (FenceWebApi.buildAbsoluteUrl puts it after protocol://host:port/), or null on the last page. */
    private static JsonObject page(List<JsonObject> all, Call c, String resource, int limit) {
        Map<String, String> q = c == null ? Map.of() : c.query();
        if (q.containsKey("limit") && limit == Integer.MAX_VALUE) limit = (int) Math.max(1, number(q.get("limit"), limit));
        int offset = (int) Math.min(all.size(), Math.max(0, number(q.get("offset"), 0)));
        int end = (int) Math.min(all.size(), (long) offset + limit);
        JsonArray objects = new JsonArray();
        for (JsonObject o : all.subList(offset, end)) objects.add(o);
        JsonObject meta = new JsonObject();
        meta.addProperty("limit", limit == Integer.MAX_VALUE ? all.size() : limit);
        meta.addProperty("offset", offset);
        meta.addProperty("total_count", all.size());
        meta.addProperty("next", end < all.size() ? pagePath(resource, q, limit, end) : null);
        meta.addProperty("previous", offset > 0 ? pagePath(resource, q, limit, Math.max(0, offset - limit)) : null);
        JsonObject r = new JsonObject();
        r.add("objects", objects);
        r.add("meta", meta);
        return r;
    }

    private static String pagePath(String resource, Map<String, String> q, int limit, int offset) {
        StringBuilder sb = new StringBuilder(PREFIX + resource + "?limit=" + limit + "&offset=" + offset);
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().equals("limit") || e.getKey().equals("offset")) continue;
            sb.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    private static final Pattern APK = Pattern.compile("([A-Za-z]+)-(\\d+)\\.apk");

    /** The APK of a known application type and its latest version: a tiny zip made here, gzip if asked. */
    private int sendApk(HttpExchange ex, String name) throws IOException {
        Matcher m = APK.matcher(name);
        int[] v = m.matches() ? store.applicationVersion(m.group(1)) : null;
        if (v == null || v[0] != Integer.parseInt(m.group(2))) return sendJson(ex, 404, obj("error", "no such file"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("version.txt"));
            z.write((m.group(1) + " versionCode " + v[0] + "\n").getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = zip.toByteArray();
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream g = new GZIPOutputStream(gz)) { g.write(bytes); }
            bytes = gz.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        return send(ex, 200, "application/vnd.android.package-archive", bytes);
    }

    private static int sendJson(HttpExchange ex, int status, Object body) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        return status;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement e) o.add(key, e);
        else if (value instanceof Number n) o.addProperty(key, n);
        else o.addProperty(key, value == null ? null : value.toString());
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    private static double number(String s, double fallback) {
        try {
            return s == null || s.isEmpty() ? fallback : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "not a number: " + s);
        }
    }

    private static long parseId(String s) { return (long) number(s, 0); }
}
