/*
 * STAND-IN, not the real thing: a small plain-JDK HTTP server playing both the sign-in/API gateway
 * (OAuth token, logout, /sa/init_login with a one-time code, /sa/z/portal_sso with a session
 * cookie) and the backend OData v2 service ZLOGISTICS_SRV that the label-printing app talks to.
 * It reads users.json, orders.json, packages.json, settings.json and label_template.zpl from the
 * data folder (stubs/data) at construction and computes every answer from that data and the
 * request; sessions, tokens, one-time codes, CSRF tokens, downloaded devices and uploaded log ids live
 * in memory. Errors use the OData error shape
 * {"error":{"code","message":{"lang","value"},"innererror":{"errordetails":[]}}} except the OAuth
 * token endpoint, which answers {"error","error_description"} with an x-ca-err header.
 * It binds to 127.0.0.1 only, prints one line per request and the one-time codes to System.out.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class GatewayServer {
    public static final String ODATA_BASE = "/sa/z/sap/opu/odata/SAP/ZLOGISTICS_SRV/";
    public static final String SESSION_COOKIE = "SASESSION";
    /**
     * A set name with at most one single-quoted key, where '' stands for one quote. OData v2 also
     * allows named and composite keys, such as the PackageSet and PurchaseOrderLineItemSet uris
     * built below, but those do not match here and get 404.
     */
    private static final Pattern SEGMENT = Pattern.compile("^(\\w+)(?:\\('((?:[^']|'')*)'\\))?$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int requestedPort;
    private final String clientId;
    private final Map<String, String> passwords = new HashMap<>();
    /** The customers whose orders each user's list shows; any order can still be looked up by number. */
    private final Map<String, List<Object>> customers = new HashMap<>();
    private final List<Map<String, Object>> orders;
    private final Map<String, List<String>> packages = new LinkedHashMap<>();
    private final List<Map<String, Object>> settings;
    private final String labelTemplate;
    private final Map<String, Map<String, Object>> asnOrder = new HashMap<>(), asnItem = new HashMap<>();

    private final Map<String, Object[]> tokens = new HashMap<>();       // token -> {user, expiry ms}
    private final Map<String, String[]> otps = new HashMap<>();         // otptoken -> {user, code}
    private final Map<String, String> lastCodes = new HashMap<>();      // otptoken -> code last issued
    private final Map<String, Session> sessions = new HashMap<>();      // cookie -> session
    private final Set<String> downloadedDevices = new HashSet<>();
    private final List<String> logIds = new ArrayList<>();

    private HttpServer server;
    private ExecutorService executor;

    private static final class Session {
        final String id, user, csrf, token;
        long lastUsed = System.currentTimeMillis();
        Session(String id, String user, String csrf, String token) {
            this.id = id; this.user = user; this.csrf = csrf; this.token = token;
        }
    }

    /** Thrown inside a handler to answer with an error; body is already JSON. */
    private static final class Reply extends RuntimeException {
        final int status; final String body; final Map<String, String> headers = new LinkedHashMap<>();
        private static final long serialVersionUID = 1L;
        Reply(int status, String body) { super(null, null, false, false); this.status = status; this.body = body; }
        Reply header(String k, String v) { headers.put(k, v); return this; }
    }

    public GatewayServer(int port, Path dataDir) throws IOException {
        this.requestedPort = port;
        Map<String, Object> users = (Map<String, Object>) read(dataDir.resolve("users.json"));
        clientId = (String) users.get("client_id");
        for (Object u : (List<Object>) users.get("users")) {
            Map<String, Object> m = (Map<String, Object>) u;
            passwords.put((String) m.get("username"), (String) m.get("password"));
            customers.put((String) m.get("username"), (List<Object>) m.get("customers"));
        }
        orders = (List<Map<String, Object>>) read(dataDir.resolve("orders.json"));
        for (Map<String, Object> o : orders) {
            for (Map<String, Object> item : list(o, "PurchaseOrderLineItemSet")) {
                for (Map<String, Object> asn : list(item, "ShippingNotificationSet")) {
                    asnOrder.put((String) asn.get("ShipmentNotification"), o);
                    asnItem.put((String) asn.get("ShipmentNotification"), item);
                }
            }
        }
        Map<String, Object> pk = (Map<String, Object>) read(dataDir.resolve("packages.json"));
        for (Map.Entry<String, Object> e : pk.entrySet()) {
            packages.put(e.getKey(), (List<String>) e.getValue());
        }
        settings = (List<Map<String, Object>>) read(dataDir.resolve("settings.json"));
        labelTemplate = Files.readString(dataDir.resolve("label_template.zpl"), StandardCharsets.UTF_8);
    }

    private static Object read(Path p) throws IOException {
        return Json.parse(Files.readString(p, StandardCharsets.UTF_8));
    }

    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<Map<String, Object>>) v : Collections.emptyList();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "gateway-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("[gateway] listening on http://127.0.0.1:" + port());
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** The bound port (useful when constructed with port 0). */
    public synchronized int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** The one-time code last issued for this otptoken (kept after it is used), or null. */
    public synchronized String otpFor(String otpToken) { return lastCodes.get(otpToken); }


    /** DocumentIDs of all log entries received on LogSet, in arrival order. */
    public synchronized List<String> receivedLogIds() { return new ArrayList<>(logIds); }


    /** Ends all backend sessions, as a server-side timeout would (next OData call gets 401). */
    public synchronized void expireSessions() { sessions.clear(); }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            String raw = ex.getRequestURI().getRawPath()
                    + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
            String full = decode(raw, false);
            int q = full.indexOf('?');
            String path = q < 0 ? full : full.substring(0, q);
            String query = q < 0 ? "" : full.substring(q + 1);
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            byte[] body = ex.getRequestBody().readAllBytes();
            String answer;
            synchronized (this) {
                if (path.equals("/auth/oauth/v2/token")) answer = token(method, body);
                else if (path.equals("/connect/session/logout")) answer = logout(ex, method);
                else if (path.equals("/sa/init_login")) answer = initLogin(method, body);
                else if (path.equals("/sa/z/portal_sso")) answer = portalSso(ex, method, body);
                else if (path.startsWith(ODATA_BASE)) answer = odata(ex, method, path.substring(ODATA_BASE.length()), query, body);
                else throw notFound(path);
            }
            status = 200;
            send(ex, 200, answer, Collections.emptyMap());
        } catch (Reply r) {
            status = r.status;
            send(ex, r.status, r.body, r.headers);
        } catch (RuntimeException e) {
            status = 500;
            send(ex, 500, odataError("SYS001", "Internal error: " + e), Collections.emptyMap());
        }
        System.out.println("[gateway] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    private static void send(HttpExchange ex, int status, String body, Map<String, String> headers) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "application/json");
        for (Map.Entry<String, String> e : headers.entrySet()) h.add(e.getKey(), e.getValue());
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** Percent-decoding for paths ('+' stays '+'); form=true also turns '+' into a space. */
    private static String decode(String s, boolean form) {
        try {
            return URLDecoder.decode(form ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw error(400, "RES003", "Bad percent-encoding: " + s);
        }
    }

    /** name=value pairs split on '&' (form bodies are decoded, decoded queries are not again). */
    private static Map<String, String> params(String s, boolean form) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!pair.isEmpty()) m.put(form ? decode(k, true) : k, form ? decode(v, true) : v);
        }
        return m;
    }

    private static Map<String, String> form(byte[] body) {
        return params(new String(body, StandardCharsets.UTF_8), true);
    }

    /** An ordered JSON object from key, value, key, value, ... */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String odataError(String code, String message) {
        return Json.write(obj("error", obj("code", code, "message", obj("lang", "en", "value", message),
                "innererror", obj("errordetails", new ArrayList<>()))));
    }

    private static Reply error(int status, String code, String message) {
        return new Reply(status, odataError(code, message));
    }

    private static Reply notFound(String what) {
        return error(404, "RES001", "Resource not found for segment '" + what + "'");
    }

    private static void requireMethod(String method, String wanted) {
        if (!method.equals(wanted)) throw error(405, "RES002", "Method " + method + " not allowed, use " + wanted);
    }

    private static Reply oauthError(int status, String error, String description, String caErr) {
        Reply r = new Reply(status, Json.write(obj("error", error, "error_description", description)));
        return caErr == null ? r : r.header("x-ca-err", caErr);
    }

    private String token(String method, byte[] body) {
        requireMethod(method, "POST");
        Map<String, String> f = form(body);
        if (!clientId.equals(f.get("client_id"))) throw oauthError(401, "invalid_client", "The given client credentials were not valid", "3003201");
        if (!"password".equals(f.get("grant_type"))) throw oauthError(400, "unsupported_grant_type", "Only grant_type=password is supported", null);
        String user = f.get("username");
        if (!validUser(user, f.get("password"))) {
            throw oauthError(401, "invalid_grant", "The given resource owner credentials were not valid", "3003202");
        }
        String token = random(24);
        tokens.put(token, new Object[]{user, System.currentTimeMillis() + 3600_000L});
        return Json.write(obj("access_token", token, "token_type", "Bearer", "expires_in", 3600));
    }

    private boolean validUser(String user, String password) {
        return user != null && passwords.containsKey(user) && passwords.get(user).equals(password);
    }

    /** The bearer token of the request if it is live, else null. */
    private String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String t = auth.substring(7).trim();
        Object[] info = tokens.get(t);
        if (info == null) return null;
        if ((Long) info[1] < System.currentTimeMillis()) { tokens.remove(t); return null; }
        return t;
    }

    private static String cookie(HttpExchange ex) {
        List<String> all = ex.getRequestHeaders().get("Cookie");
        if (all == null) return null;
        for (String line : all) {
            for (String part : line.split(";")) {
                String p = part.trim();
                if (p.startsWith(SESSION_COOKIE + "=")) return p.substring(SESSION_COOKIE.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private String logout(HttpExchange ex, String method) {
        requireMethod(method, "POST");
        String token = bearer(ex);
        if (token == null) throw error(401, "AUTH004", "Missing, invalid or expired access token");
        tokens.remove(token);
        String c = cookie(ex);
        if (c != null) sessions.remove(c);
        sessions.values().removeIf(s -> s.token.equals(token));
        throw new Reply(200, "{}").header("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
    }

    private String initLogin(String method, byte[] body) {
        requireMethod(method, "POST");
        Map<String, String> f = form(body);
        if (!clientId.equals(f.get("masterkey"))) throw error(401, "AUTH002", "Unknown client (masterkey)");
        if (!"reg".equals(f.get("action"))) throw error(400, "AUTH005", "Unsupported action '" + f.get("action") + "'");
        String user = f.get("username");
        if (!validUser(user, f.get("password"))) throw error(401, "AUTH001", "Invalid username or password");
        String otpToken = random(18);
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        otps.put(otpToken, new String[]{user, code});
        lastCodes.put(otpToken, code);
        System.out.println("One-time code for " + user + ": " + code);
        return Json.write(Collections.singletonMap("otptoken", otpToken));
    }

    private String portalSso(HttpExchange ex, String method, byte[] body) {
        requireMethod(method, "POST");
        Headers h = ex.getRequestHeaders();
        String user = h.getFirst("x-sa-username");
        Map<String, String> f = form(body);
        String token = bearer(ex);
        if (token == null || !tokens.get(token)[0].equals(user)) {
            throw error(401, "AUTH004", "Missing, invalid or expired access token for user " + user);
        }
        if (!user.equals(f.getOrDefault("username", user)) || !validUser(user, f.getOrDefault("password", passwords.get(user)))) {
            throw error(401, "AUTH001", "Invalid username or password");
        }
        String[] otp = otps.get(h.getFirst("x-sa-otpauthtoken"));
        if (otp == null || !otp[0].equals(user) || !otp[1].equals(h.getFirst("x-sa-otp"))) {
            throw error(401, "AUTH003", "Invalid one-time code");
        }
        otps.remove(h.getFirst("x-sa-otpauthtoken"));
        Session s = new Session(random(24), user, random(18), token);
        sessions.put(s.id, s);
        Map<String, Object> d = Collections.singletonMap("d", Collections.singletonMap("Username", user));
        throw new Reply(200, Json.write(d)).header("Set-Cookie", SESSION_COOKIE + "=" + s.id + "; Path=/");
    }

    private String setting(String key, String fallback) {
        for (Map<String, Object> s : settings) if (key.equals(s.get("Zkey"))) return (String) s.get("Value");
        return fallback;
    }

    private String odata(HttpExchange ex, String method, String resource, String query, byte[] body) {
        Headers h = ex.getRequestHeaders();
        String c = cookie(ex);
        Session s = c == null ? null : sessions.get(c);
        long now = System.currentTimeMillis();
        if (s != null && now - s.lastUsed > Long.parseLong(setting("SessionTimeout", "600000"))) {
            sessions.remove(c);
            s = null;
        }
        if (s == null) throw error(401, "SESSION001", "Session expired or not logged in");
        s.lastUsed = now;
        // Set on the exchange now, so it goes out with the answer and with any error (e.g. the 400).
        if ("Fetch".equalsIgnoreCase(h.getFirst("X-CSRF-Token"))) ex.getResponseHeaders().set("X-CSRF-Token", s.csrf);
        return odataResource(h, s, method, resource, query, body);
    }

    private String odataResource(Headers h, Session s, String method, String resource, String query, byte[] body) {
        Matcher m = SEGMENT.matcher(resource);
        if (!m.matches()) throw notFound(resource);
        String set = m.group(1);
        String key = m.group(2) == null ? null : m.group(2).replace("''", "'");
        Set<String> expand = new HashSet<>();
        // Only $expand is read from the query. The other OData v2 system options, such as $filter,
        // $orderby, $top, $skip and $select, are ignored here, so every request gets the whole
        // set, where an OData service would apply them.
        String ex = params(query, false).get("$expand");
        if (ex != null) {
            for (String p : ex.split(",")) {
                String acc = "";
                for (String seg : p.trim().split("/")) { acc = acc.isEmpty() ? seg : acc + "/" + seg; expand.add(acc); }
            }
        }
        switch (set) {
            case "PurchaseOrderSet":
                requireMethod(method, "GET");
                if (key != null) {
                    for (Map<String, Object> o : orders) {
                        if (key.equals(o.get("Purchaseorder"))) return d(order(o, expand));
                    }
                    throw error(404, "ZLOG/002", "Purchase order " + key + " not found");
                }
                String device = String.valueOf(h.getFirst("device"));
                if (h.getFirst("refresh") == null && downloadedDevices.contains(device)) {
                    throw error(400, "ZLOG/001", "Data already downloaded on this device");
                }
                downloadedDevices.add(device);
                List<Object> all = new ArrayList<>();
                for (Map<String, Object> o : orders) {
                    if (customers.get(s.user).contains(o.get("Customer"))) all.add(order(o, expand));
                }
                return d(results(all));
            case "LabelSet":
                // A create here answers 200 through handle, with no Location header. For a
                // successful insert by POST to an entity set, OData v2 answers 201 Created with a
                // Location header; the LogSet POST below behaves the same way.
                if (method.equals("POST") && key == null) {
                    csrf(h, s);
                    return d(labels(body));
                }
                requireMethod(method, "GET");
                if (key == null) throw notFound(resource);
                if (key.equals("FORMAT")) {
                    return d(entity("LabelSet('FORMAT')", "Label", "ShipmentNotification", "FORMAT", "Payload", labelTemplate));
                }
                if (!packages.containsKey(key) && !asnOrder.containsKey(key)) {
                    throw error(404, "ZLOG/003", "Shipment notification " + key + " not found");
                }
                List<Object> pk = new ArrayList<>();
                for (String p : packages.getOrDefault(key, List.of())) {
                    pk.add(entity("PackageSet(PackageNumber='" + p + "',ShipmentNotification='" + key + "')", "Package",
                            "PackageNumber", p, "ShipmentNotification", key));
                }
                String self = "LabelSet('" + key + "')";
                return d(entity(self, "Label", "ShipmentNotification", key,
                        "PackageSet", expand.contains("PackageSet") ? results(pk) : deferred(self + "/PackageSet")));
            case "SettingSet":
                requireMethod(method, "GET");
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> row : settings) {
                    rows.add(entity("SettingSet('" + row.get("Zkey") + "')", "Setting", "Zkey", row.get("Zkey"), "Value", row.get("Value")));
                }
                return d(results(rows));
            case "LogSet":
                requireMethod(method, "POST");
                if (key != null) throw notFound(resource);
                csrf(h, s);
                return d(storeLogs(body));
            default:
                throw notFound(resource);
        }
    }

    private static void csrf(Headers h, Session s) {
        if (!s.csrf.equals(h.getFirst("X-CSRF-Token"))) {
            throw error(403, "CSRF001", "CSRF token validation failed").header("X-CSRF-Token", "Required");
        }
    }

    private Object body(byte[] body) {
        try {
            return Json.parse(new String(body, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw error(400, "ZLOG/006", "Malformed request body: " + e.getMessage());
        }
    }

    private Map<String, Object> labels(byte[] raw) {
        Object parsed = body(raw);
        if (!(parsed instanceof Map)) throw error(400, "ZLOG/006", "Malformed request body: object expected");
        Map<String, Object> req = (Map<String, Object>) parsed;
        Object asnValue = req.get("ShipmentNotification");
        String asn = asnValue == null ? null : asnValue.toString();
        if (asn == null || !packages.containsKey(asn) && !asnOrder.containsKey(asn)) {
            throw error(400, "ZLOG/003", "Shipment notification " + asn + " not found");
        }
        Object ps = req.get("PackageSet");
        if (ps instanceof Map) ps = ((Map<String, Object>) ps).get("results");
        if (!(ps instanceof List) || ((List<Object>) ps).isEmpty()) throw error(400, "ZLOG/005", "No packages selected");
        Map<String, Object> order = asnOrder.getOrDefault(asn, Map.of()), item = asnItem.getOrDefault(asn, Map.of());
        String format = "E:" + setting("XmlFormat", "asn_lbl.zpl").toUpperCase(Locale.ROOT);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-16\"?>");
        xml.append("<labels _FORMAT=\"").append(xmlEscape(format)).append("\" _QUANTITY=\"1\">");
        for (Object o : (List<Object>) ps) {
            Map<String, Object> p = o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
            String number = p.get("PackageNumber") == null ? null : p.get("PackageNumber").toString();
            Object pAsn = p.get("ShipmentNotification");
            if (number == null || pAsn != null && !asn.equals(pAsn.toString())
                    || !packages.getOrDefault(asn, Collections.emptyList()).contains(number)) {
                throw error(400, "ZLOG/004", "Package " + number + " does not belong to shipment notification " + asn);
            }
            xml.append("<label>");
            variable(xml, "Package", number);
            variable(xml, "ASN", asn);
            variable(xml, "PO", order.get("Purchaseorder"));
            variable(xml, "Item", item.get("PurchaseorderLineitem"));
            variable(xml, "Customer", order.get("Customer"));
            variable(xml, "Material", item.get("Material"));
            variable(xml, "Description", item.get("MaterialDescription"));
            variable(xml, "UnloadingPoint", item.get("UnloadingPoints"));
            xml.append("</label>");
        }
        xml.append("</labels>");
        return entity("LabelSet('" + asn + "')", "Label", "ShipmentNotification", asn, "Payload", xml.toString());
    }

    private static void variable(StringBuilder xml, String name, Object value) {
        xml.append("<variable name=\"").append(name).append("\">")
                .append(xmlEscape(value == null ? "" : value.toString())).append("</variable>");
    }

    private static String xmlEscape(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private Map<String, Object> storeLogs(byte[] raw) {
        Object parsed = body(raw);
        Object set = parsed instanceof Map ? ((Map<String, Object>) parsed).get("LogSet") : null;
        if (set instanceof Map) set = ((Map<String, Object>) set).get("results");
        if (!(set instanceof List)) throw error(400, "ZLOG/007", "LogSet array expected");
        List<Object> echoed = new ArrayList<>();
        for (Object o : (List<Object>) set) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> entry = (Map<String, Object>) o;
            Object id = entry.get("DocumentID");
            if (id != null && !id.toString().isEmpty()) {
                logIds.add(id.toString());
                echoed.add(entity("LogSet('" + id + "')", "Log", "DocumentID", id.toString()));
            }
        }
        return Collections.singletonMap("LogSet", results(echoed));
    }

    /** An entity: __metadata (absolute uri from rel) first, then the given key/value pairs. */
    private Map<String, Object> entity(String rel, String type, Object... kv) {
        // Entity and deferred uris are always built on localhost and the bound port, whatever host
        // the request used. An OData service bases them on the service root it was called at.
        String uri = "http://localhost:" + port() + ODATA_BASE + rel;
        Map<String, Object> m = obj("__metadata", obj("id", uri, "uri", uri, "type", "ZLOGISTICS_SRV." + type));
        m.putAll(obj(kv));
        return m;
    }

    /** {"results":[...]} with results as the only (so first) key: the app unwraps only that. */
    private static Map<String, Object> results(List<Object> list) {
        return Collections.singletonMap("results", list);
    }

    private Map<String, Object> deferred(String rel) {
        return obj("__deferred", obj("uri", "http://localhost:" + port() + ODATA_BASE + rel));
    }

    private static String d(Object v) {
        return Json.write(Collections.singletonMap("d", v));
    }

    /** One order in OData v2 form; navigation sets are inlined only when $expand names them. */
    private Map<String, Object> order(Map<String, Object> o, Set<String> expand) {
        String self = "PurchaseOrderSet('" + o.get("Purchaseorder") + "')";
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> item : list(o, "PurchaseOrderLineItemSet")) {
            String itemRel = "PurchaseOrderLineItemSet(Purchaseorder='" + o.get("Purchaseorder")
                    + "',PurchaseorderLineitem='" + item.get("PurchaseorderLineitem") + "')";
            List<Object> asns = new ArrayList<>();
            for (Map<String, Object> asn : list(item, "ShippingNotificationSet")) {
                asns.add(scalars(entity("ShippingNotificationSet('" + asn.get("ShipmentNotification") + "')", "ShippingNotification"), asn));
            }
            Map<String, Object> i = scalars(entity(itemRel, "PurchaseOrderLineItem"), item);
            i.put("ShippingNotificationSet", expand.contains("PurchaseOrderLineItemSet/ShippingNotificationSet")
                    ? results(asns) : deferred(itemRel + "/ShippingNotificationSet"));
            items.add(i);
        }
        Map<String, Object> out = scalars(entity(self, "PurchaseOrder"), o);
        out.put("PurchaseOrderLineItemSet", expand.contains("PurchaseOrderLineItemSet")
                ? results(items) : deferred(self + "/PurchaseOrderLineItemSet"));
        return out;
    }

    /** Copies the plain (non-list, non-object) fields of the data record into the entity. */
    private static Map<String, Object> scalars(Map<String, Object> to, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            if (!(e.getValue() instanceof List) && !(e.getValue() instanceof Map)) to.put(e.getKey(), e.getValue());
        }
        return to;
    }
}
