/*
 * Stand-in for the GSP servers the SDK talks to: the REST API (game config, GCM token), the DC log
 * intake (restapi.php), push polling (/apis/l) and the payment server (userpayment init, pay,
 * track). One JDK HttpServer on 127.0.0.1 that the SDK reaches as its HTTP proxy
 * (http.proxyHost/http.proxyPort), so it routes on the request URI's path only. It works only from
 * what it is sent and what it is given: app id, secret and a game_config_info JSON file.
 * Usage: java gsp.standin.GspServer <appId> <secret> <configFile> (org.json on the class path).
 */
package gsp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class GspServer implements HttpHandler {

    /** One DC post as it arrived: deflated (header gz: on), its record count, whether it was kept. */
    public static final class DcPost {
        public final boolean deflated;
        public final int records;
        public final boolean accepted;

        DcPost(boolean deflated, int records, boolean accepted) {
            this.deflated = deflated;
            this.records = records;
            this.accepted = accepted;
        }
    }

    private static final Pattern CONFIG = Pattern.compile(".*/v1/app_([^/]+)/config");
    private static final Pattern TOKEN = Pattern.compile(".*/v1/app_([^/]+)/user_([^/]+)/token");
    private static final Pattern PAYMENT = Pattern.compile(".*/userpayment/53/1/(init|pay)/([^/]+)/([^/]+)");
    private static final Pattern TRACK = Pattern.compile(".*/userpayment/53/1/track/([^/]+)/?");

    private final String appId, secret;
    private final File configFile;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> requests = new ArrayList<String>();
    private final Map<String, List<String>> tokens = new HashMap<String, List<String>>();
    private final List<Object> dcRecords = new ArrayList<Object>();
    private final List<DcPost> dcPosts = new ArrayList<DcPost>();
    private final Map<String, List<JSONObject>> pushQueue = new HashMap<String, List<JSONObject>>();
    /** orderId -> {userId, productId, paid purchase data or null} */
    private final Map<String, String[]> orders = new LinkedHashMap<String, String[]>();
    private final List<Map<String, String>> payCalls = new ArrayList<Map<String, String>>();
    private final List<String> trackQueries = new ArrayList<String>();
    private boolean dcFailing, payRefused;
    private int nid, orderSeq;
    private final long started = System.currentTimeMillis() / 1000;

    private GspServer(String appId, String secret, File configFile) throws IOException {
        this.appId = appId;
        this.secret = secret;
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
    }

    public static GspServer start(String appId, String secret, File configFile) throws IOException {
        GspServer s = new GspServer(appId, secret, configFile);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: GspServer <appId> <secret> <game_config_info.json>");
            System.exit(2);
        }
        GspServer s = start(args[0], args[1], new File(args[2]));
        System.out.println("GspServer listening on 127.0.0.1:" + s.getPort()
                + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort() + ")");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- what a test reads and sets ----

    /** "METHOD uri" of every request received, in order. */
    public synchronized List<String> requests() { return new ArrayList<String>(requests); }

    public synchronized List<String> tokens(String userId) {
        List<String> t = tokens.get(userId);
        return t == null ? new ArrayList<String>() : new ArrayList<String>(t);
    }

    /** Every DC record kept, in arrival order: a JSONObject, or the text of a record that is not one. */
    public synchronized List<Object> dcRecords() { return new ArrayList<Object>(dcRecords); }

    public synchronized List<DcPost> dcPosts() { return new ArrayList<DcPost>(dcPosts); }

    /** When true, DC posts are answered 500 and nothing of them is kept. */
    public synchronized void setDcFailing(boolean failing) { dcFailing = failing; }

    /** Queues a push message for the user's next poll; answers its nid. */
    public synchronized int queuePush(String userId, String id, String message) {
        List<JSONObject> q = pushQueue.get(userId);
        if (q == null) {
            pushQueue.put(userId, q = new ArrayList<JSONObject>());
        }
        q.add(json("id", id, "message", message, "nid", String.valueOf(++nid)));
        return nid;
    }

    /** Issues an order as the init call does (e.g. for a purchase left owned by an earlier run). */
    public synchronized String newOrder(String userId, String productId) {
        String id = started + String.format("%05d", ++orderSeq);
        orders.put(id, new String[] {userId, productId, null});
        return id;
    }

    public synchronized boolean isPaid(String orderId) {
        String[] o = orders.get(orderId);
        return o != null && o[2] != null;
    }

    /** The forms of every pay call received (with "a"="repair" for repairs). */
    public synchronized List<Map<String, String>> payCalls() { return new ArrayList<Map<String, String>>(payCalls); }

    /** When true, every pay call is answered {"result":"failed"}. */
    public synchronized void setPayRefused(boolean refused) { payRefused = refused; }

    public synchronized List<String> trackQueries() { return new ArrayList<String>(trackQueries); }

    /** The version the config call answers: the first 8 hex digits of the config file's MD5. */
    public String configVersion() throws IOException {
        return hex(md5(read(new FileInputStream(configFile)))).substring(0, 8);
    }

    // ---- the server ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        byte[] body = read(ex.getRequestBody());
        System.out.println("[GspServer] " + method + " " + ex.getRequestURI() + " (" + body.length + " bytes)");
        int code = 200;
        String answer;
        Matcher m;
        try {
            synchronized (this) {
                requests.add(method + " " + ex.getRequestURI());
                Map<String, String> query = form(ex.getRequestURI().getRawQuery(), "UTF-8");
                if ((m = CONFIG.matcher(path)).matches()) {
                    answer = encipher(config(m.group(1), query));
                } else if ((m = TOKEN.matcher(path)).matches()) {
                    Map<String, String> params = "DELETE".equals(method) ? query : restForm(body, ex);
                    answer = encipher(token(m.group(1), m.group(2), method, params, query));
                } else if (path.endsWith("restapi.php")) {
                    code = dc(body, "on".equals(ex.getRequestHeaders().getFirst("gz")), ex);
                    answer = code == 200 ? "ok" : "failed";
                } else if (path.endsWith("/apis/l")) {
                    answer = poll(form(new String(body, "ISO-8859-1"), charset(ex)));
                    code = answer == null ? 403 : 200;
                    answer = answer == null ? "bad sign" : answer;
                } else if ((m = PAYMENT.matcher(path)).matches()) {
                    Map<String, String> f = form(new String(body, "ISO-8859-1"), charset(ex));
                    answer = (m.group(1).equals("init") ? init(m.group(2), m.group(3), f) : pay(m.group(2), m.group(3), f)).toString();
                } else if ((m = TRACK.matcher(path)).matches()) {
                    trackQueries.add(ex.getRequestURI().getRawQuery());
                    answer = json("result", "success").toString();
                } else {
                    code = 404;
                    answer = "no such path: " + path;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = String.valueOf(e);
        }
        byte[] out = answer.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", answer.startsWith("{") || answer.startsWith("[")
                ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private JSONObject config(String app, Map<String, String> q) throws Exception {
        String random = q.containsKey("random") ? q.get("random") : "";
        if (!appId.equals(app)) {
            return json("ret", 1, "msg", "unknown app " + app, "checkRandomString", random);
        }
        String version = configVersion();
        JSONObject data = version.equals(q.get("version")) ? json("status", "nochange")
                : json("status", "new", "version", version, "config",
                        json("game_config_info", new JSONObject(new String(read(new FileInputStream(configFile)), "UTF-8"))));
        return json("ret", 0, "checkRandomString", random, "data", data);
    }

    private JSONObject token(String app, String user, String method, Map<String, String> p, Map<String, String> q) throws Exception {
        String random = p.containsKey("random") ? p.get("random") : q.containsKey("random") ? q.get("random") : "";
        String token = p.get("user_token");
        if (!appId.equals(app) || token == null || token.length() == 0) {
            return json("ret", 1, "msg", !appId.equals(app) ? "unknown app " + app : "no user_token", "checkRandomString", random);
        }
        List<String> t = tokens.get(user);
        if (t == null) {
            tokens.put(user, t = new ArrayList<String>());
        }
        t.remove(token);
        if ("POST".equals(method) || "PUT".equals(method)) {
            t.add(token);
        } else if (!"DELETE".equals(method)) {
            return json("ret", 2, "msg", "method " + method, "checkRandomString", random);
        }
        return json("ret", 0, "checkRandomString", random);
    }

    private int dc(byte[] body, boolean deflated, HttpExchange ex) throws Exception {
        Map<String, String> f;
        if (deflated) {
            byte[] packed = Base64.getMimeDecoder().decode(URLDecoder.decode(new String(body, "ISO-8859-1"), "ISO-8859-1"));
            f = form(new String(read(new InflaterInputStream(new java.io.ByteArrayInputStream(packed))), "UTF-8"), "UTF-8");
        } else {
            f = form(new String(body, "ISO-8859-1"), charset(ex));
        }
        JSONArray batch;
        try {
            batch = new JSONArray(f.get("_batch_value"));
        } catch (Exception e) {
            dcPosts.add(new DcPost(deflated, 0, false));
            return 400;
        }
        dcPosts.add(new DcPost(deflated, batch.length(), !dcFailing));
        if (dcFailing) {
            return 500;
        }
        for (int i = 0; i < batch.length(); i++) {
            Object r = batch.get(i);
            dcRecords.add(r instanceof JSONObject ? r : String.valueOf(r));
        }
        return 200;
    }

    /** Answers the user's queued messages as a JSON array, or null for a bad sign. */
    private String poll(Map<String, String> f) throws Exception {
        String a = f.get("a"), t = f.get("t"), u = f.get("u"), s = f.get("s");
        if (a == null || t == null || u == null || s == null || !appId.equals(a)
                || !hex(md5((a + t + u + secret).getBytes("UTF-8"))).substring(0, 10).equals(s)) {
            return null;
        }
        List<JSONObject> q = pushQueue.remove(u);
        return q == null ? "[]" : new JSONArray(q).toString();
    }

    private JSONObject init(String app, String user, Map<String, String> f) throws Exception {
        String product = f.get("product_id");
        if (!appId.equals(app) || product == null || product.length() == 0) {
            return json("result", "failed", "msg", !appId.equals(app) ? "unknown app " + app : "no product_id");
        }
        return json("result", "success", "order_id", newOrder(user, product));
    }

    private JSONObject pay(String app, String user, Map<String, String> f) throws Exception {
        payCalls.add(f);
        String orderId = f.get("order_id");
        String[] order = orderId == null ? null : orders.get(orderId);
        String fault = payRefused ? "refused"
                : !appId.equals(app) ? "unknown app " + app
                : order == null ? "unknown order " + orderId : null;
        if (fault == null) {
            try {
                JSONObject purchase = new JSONObject(f.get("purchase_data"));
                fault = !orderId.equals(purchase.optString("developerPayload")) ? "developerPayload is not the order id"
                        : !order[1].equals(purchase.optString("productId")) ? "product is not the order's" : null;
            } catch (Exception e) {
                fault = "bad purchase_data";
            }
        }
        if (fault != null) {
            return json("result", "failed", "msg", fault);
        }
        order[2] = f.get("purchase_data");
        return json("result", "success", "order_id", orderId);
    }

    // ---- helpers ----

    /** The REST cipher: AES (ECB, PKCS#5) under the MD5 of the secret. */
    private Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(md5(secret.getBytes("UTF-8")), "AES"));
        return c;
    }

    private String encipher(JSONObject answer) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(answer.toString().getBytes("UTF-8")));
    }

    /** A REST body: a form, plain or enciphered (Commucation's isNeedToEnc). */
    private Map<String, String> restForm(byte[] body, HttpExchange ex) throws Exception {
        String text = new String(body, "ISO-8859-1").trim();
        if (text.matches("[A-Za-z0-9+/\\s]+={0,2}")) {
            try {
                return form(new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text)), "UTF-8"), "UTF-8");
            } catch (Exception notEnciphered) {
                // a plain form after all
            }
        }
        return form(text, charset(ex));
    }

    private static String charset(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        return i < 0 ? "UTF-8" : type.substring(i + 8).split(";")[0].trim();
    }

    private static Map<String, String> form(String text, String charset) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (text != null && text.length() > 0) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return m;
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
