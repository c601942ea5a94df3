package standin;

/*
 * Stand-in for three outside servers that the SDK and the Unity bridge talk to over HTTPS:
 *
 *  - the SDK server        https://api-sdk.example/sdk/1.0/...  (every path UserApi calls, and the
 *                          customer-service form address of SdkHttpClient.postForm)
 *  - the game studio's server https://api.studio.example/...   (the order request Gold.Pay sends,
 *                          /api/roleupload and /uploadData/upload-data)
 *  - the IP look-up        https://ipinfo.io/json
 *
 * One com.sun.net.httpserver.HttpsServer on 127.0.0.1:443 serves all three, told apart by the Host
 * header. Its key is the PKCS12 file stubs/standin.p12 (relative to the working directory, which is
 * the project root under Maven; system property "standin.keystore" overrides the path and
 * "standin.keystore.password" the password, default "changeit"). The JVM under test reaches it
 * through a hosts file (-Djdk.net.hosts.file) and trusts its self-signed certificate
 * (-Djavax.net.ssl.trustStore), so the https URLs in the code stay as written.
 *
 * Everything is kept in memory and every answer is built from what the server was sent: users and
 * their tokens, bound accounts, safe emails, the login history, orders, uploads and customer-service
 * asks. Nothing is a canned reply. The IP look-up knows only loopback addresses (a fixed test
 * location); any other address is answered as ipinfo.io answers a private one ("bogon": true).
 *
 * SDK server error codes (header.errorCode; 200 = success):
 *   100001 unknown token            100002 missing or bad parameter    100003 wrong password
 *   100004 unknown email            100005 email already registered    100006 no safe email bound
 *   100010 unknown product          100012 unknown order               100015 product does not match the order
 *   relation/UserRela refusals, the codes UserApi.submitForbiddenUserAsk reads:
 *   -13 This account is bound to another user                          -14 this account already has an email
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final String SDK_HOST = "api-sdk.example";
    public static final String STUDIO_HOST = "api.studio.example";
    public static final String IPINFO_HOST = "ipinfo.io";
    public static final String SDK_PREFIX = "/sdk/1.0/";

    /** One user of the SDK server. */
    public static class User {
        public String uid;
        public String token;
        /** "anonymous", "email" or a third-party platform name. */
        public String platform;
        public String nickname;
        /** The account's email and password, when it has one (registered or bound). */
        public String email;
        public String password;
        public String safeEmail;
        /** Bound accounts: maps with keys platform, uname, nick_name. */
        public final List<Map<String, String>> bound = new ArrayList<>();

        public int userType() {
            return "anonymous".equals(platform) ? 1 : 2;
        }
    }

    // ---- state, read (and for switches, written) by tests ----
    /** uid -> user. */
    public static final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<String, User>());
    /** sdk_order_id -> order (sdk_order_id, uid, server_id, role_id, pay_way, product_id, ext, amount,
     *  currency, status "placed"/"paid", create_time, and store_order_id once confirmed). */
    public static final Map<String, Map<String, String>> orders = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    /** CooperatorOrderSerial -> the studio order (the callbackInfo fields plus the serial and Sign). */
    public static final Map<String, Map<String, String>> studioOrders = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    /** Form parameters of each /api/roleupload request. */
    public static final List<Map<String, String>> roleUploads = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Form parameters of each /uploadData/upload-data request. */
    public static final List<Map<String, String>> deviceUploads = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Accepted customer-service asks (form parameters plus askid). */
    public static final List<Map<String, String>> asks = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Login history, newest first, one entry per uid (nickname, platform, update_time, uid, third_uid). */
    public static final List<Map<String, String>> loginHistory = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Switch values the server sends ("1" on, "0" off): facebook, google, vk, line, twitter, email
     *  (login/onoff) and assistant_onoff_control, switching_onoff_control,
     *  history_user_onoff_control, is_tip_bind (in every user body). Editable by tests. */
    public static final Map<String, String> switches = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /** Products per pay way: product_id, amount, currency, game_coins, description. */
    private static final String[][] PRODUCTS = {
            {"002game.otd.901.0001", "0.99", "USD", "60", "60 diamonds"},
            {"002game.otd.901.0002", "4.99", "USD", "330", "330 diamonds"},
    };
    private static final String[] PAY_WAYS = {"google", "onestore", "web"};
    private static final String[] LOGIN_PLATFORMS = {"facebook", "google", "vk", "line", "twitter", "email"};

    private static final Object LOCK = new Object();
    private static HttpsServer server;
    private static ExecutorService executor;
    private static int nextUid;
    private static int nextOrder;
    private static int nextStudioOrder;
    private static int nextAsk;

    static {
        reset();
    }

    // ---- life cycle ----

    /** Starts the server on 127.0.0.1:443; does nothing when it already runs. */
    public static void start() {
        synchronized (LOCK) {
            if (server != null) {
                return;
            }
            try {
                HttpsServer s = bind();
                s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                s.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        dispatch(exchange);
                    }
                });
                executor = Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "StandInServer");
                        t.setDaemon(true);
                        return t;
                    }
                });
                s.setExecutor(executor);
                s.start();
                server = s;
            } catch (Exception e) {
                throw new IllegalStateException("StandInServer could not start: " + e, e);
            }
        }
    }

    /** Stops the server (its state stays until reset()). */
    public static void stop() {
        HttpsServer s;
        ExecutorService ex;
        synchronized (LOCK) {
            s = server;
            ex = executor;
            server = null;
            executor = null;
        }
        if (s != null) {
            s.stop(0);
        }
        if (ex != null) {
            ex.shutdownNow();
        }
    }

    /** Clears all state and restores the default switches. */
    public static void reset() {
        synchronized (LOCK) {
            users.clear();
            orders.clear();
            studioOrders.clear();
            roleUploads.clear();
            deviceUploads.clear();
            asks.clear();
            loginHistory.clear();
            switches.clear();
            for (String p : LOGIN_PLATFORMS) {
                switches.put(p, "1");
            }
            switches.put("assistant_onoff_control", "1");
            switches.put("switching_onoff_control", "1");
            switches.put("history_user_onoff_control", "0");
            switches.put("is_tip_bind", "0");
            nextUid = 10001;
            nextOrder = 1;
            nextStudioOrder = 1;
            nextAsk = 1;
        }
    }

    /**
     * Binds port 443 of the address that the hosts file gives the SDK host (127.0.0.1), retrying
     * briefly while a server stopped just before still holds it.
     */
    private static HttpsServer bind() throws IOException, InterruptedException {
        InetSocketAddress addr = new InetSocketAddress(java.net.InetAddress.getByName(SDK_HOST), 443);
        for (int i = 0; ; i++) {
            try {
                return HttpsServer.create(addr, 0);
            } catch (BindException e) {
                if (i >= 20) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore", "stubs" + File.separator + "standin.p12");
        char[] pass = System.getProperty("standin.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, pass);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        SSLContext ctx = SSLContext.getInstance("TLS");
        kmf.init(ks, pass);
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- dispatch ----

    /** What one handler produced: a status code and a JSON text. */
    private static class Reply {
        final int code;
        final String text;

        Reply(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase(Locale.ROOT);
            if (host.startsWith("[")) {
                host = host.substring(0, host.indexOf(']') + 1);
            } else if (host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            byte[] raw = readAll(exchange.getRequestBody());
            String body = new String(raw, "UTF-8");
            synchronized (LOCK) {
                if (SDK_HOST.equals(host) && path.startsWith(SDK_PREFIX)) {
                    reply = "POST".equals(method)
                            ? sdk(path.substring(SDK_PREFIX.length()), exchange, body)
                            : new Reply(405, "{\"error\":\"POST only\"}");
                } else if (STUDIO_HOST.equals(host)) {
                    reply = studio(path, exchange, body);
                } else if (IPINFO_HOST.equals(host) && "/json".equals(path)) {
                    reply = ipinfo(exchange);
                } else {
                    reply = null;
                }
            }
            if (reply == null) {
                reply = new Reply(404, "{\"error\":\"no such address on the stand-in: " + host + path + "\"}");
            }
        } catch (Exception e) {
            reply = new Reply(500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        byte[] out = reply.text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    // ---- SDK server ----

    /** An error raised by a handler, answered as the envelope's header. */
    private static class SdkError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        SdkError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static Reply sdk(String path, HttpExchange exchange, String text) throws JSONException {
        if ("service/ask".equals(path)) {
            return new Reply(200, serviceAsk(exchange, text).toString());
        }
        JSONObject body;
        try {
            JSONObject req = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            Headers h = exchange.getRequestHeaders();
            body = sdkCall(path, req, h.getFirst("uid"), h.getFirst("token"));
            if (body == null) {
                return new Reply(404, "{\"error\":\"unknown SDK path " + path + "\"}");
            }
        } catch (SdkError e) {
            return new Reply(200, envelope(e.code, e.getMessage(), new JSONObject()).toString());
        } catch (JSONException e) {
            return new Reply(200, envelope(100002, "request body is not JSON", new JSONObject()).toString());
        }
        return new Reply(200, envelope(200, "", body).toString());
    }

    private static JSONObject envelope(int code, String msg, JSONObject body) throws JSONException {
        JSONObject header = new JSONObject();
        header.put("errorCode", code);
        header.put("errorMsg", msg);
        JSONObject res = new JSONObject();
        res.put("header", header);
        res.put("body", body);
        return res;
    }

    /** Answers one SDK path with its body, or null for an unknown path. */
    private static JSONObject sdkCall(String path, JSONObject req, String hUid, String hToken) throws JSONException, SdkError {
        if ("login/onoff".equals(path)) {
            JSONObject onoff = new JSONObject();
            for (String p : LOGIN_PLATFORMS) {
                onoff.put(p, sw(p));
            }
            JSONObject body = new JSONObject();
            body.put("login_onoff", onoff);
            return body;
        } else if ("login/UserLogin".equals(path)) {
            return userLogin(req);
        } else if ("login/AutoLogin".equals(path)) {
            String uid = req.optString("uid", "");
            String token = req.optString("token", "");
            if (uid.isEmpty() && token.isEmpty()) {
                uid = hUid;
                token = hToken;
            }
            User u = auth(uid, token);
            String thirdUid = "";
            for (Map<String, String> b : u.bound) {
                if (b.get("platform").equals(u.platform)) {
                    thirdUid = b.get("uname");
                    break;
                }
            }
            return loggedIn(u, thirdUid);
        } else if ("login/UserRegister".equals(path)) {
            String email = param(req, "email");
            String pwd = param(req, "pwd");
            if (email.indexOf('@') <= 0) {
                throw new SdkError(100002, "bad email");
            }
            if (findByEmail(email) != null) {
                throw new SdkError(100005, "email already registered");
            }
            User u = newUser("email", email);
            u.email = email;
            u.password = pwd;
            u.bound.add(bound("email", email, email));
            return loggedIn(u, email);
        } else if ("login/history".equals(path)) {
            JSONArray list = new JSONArray();
            int page = Math.max(1, req.optInt("page", 1));
            int limit = req.optInt("page_limit", 500);
            limit = limit <= 0 ? 500 : limit;
            synchronized (loginHistory) {
                for (int i = (page - 1) * limit; i < loginHistory.size() && i < page * limit; i++) {
                    list.put(toJson(loginHistory.get(i)));
                }
            }
            JSONObject retinfo = new JSONObject();
            retinfo.put("historylist", list);
            JSONObject body = new JSONObject();
            body.put("retinfo", retinfo);
            return body;
        } else if ("relation/UserRela".equals(path)) {
            return bind(auth(hUid, hToken), req);
        } else if ("password/iforgot".equals(path)) {
            User u = findByEmail(param(req, "email"));
            if (u == null) {
                throw new SdkError(100004, "unknown email");
            }
            return status("send_email_status", 1);
        } else if ("password/reset".equals(path)) {
            User u = auth(hUid, hToken);
            String oldPwd = req.optString("old_pwd", "");
            String newPwd = param(req, "new_pwd");
            if (u.password == null || !u.password.equals(oldPwd)) {
                throw new SdkError(100003, "wrong password");
            }
            u.password = newPwd;
            return status(null, 0);
        } else if ("safe/email".equals(path)) {
            User u = auth(hUid, hToken);
            JSONObject body = status(null, 0);
            body.put("safe_email", u.safeEmail == null ? "" : u.safeEmail);
            return body;
        } else if ("safe/emailBind".equals(path)) {
            User u = auth(hUid, hToken);
            String safe = param(req, "safe_email");
            if (safe.indexOf('@') <= 0) {
                throw new SdkError(100002, "bad safe_email");
            }
            u.safeEmail = safe;
            JSONObject body = status(null, 0);
            body.put("send_email_status", "1");
            body.put("safe_email", safe);
            return body;
        } else if ("safe/emailUnbind".equals(path)) {
            User u = auth(hUid, hToken);
            if (u.safeEmail == null) {
                throw new SdkError(100006, "no safe email bound");
            }
            u.safeEmail = null;
            return status("send_email_status", 1);
        } else if ("pay/allPackage".equals(path)) {
            auth(hUid, hToken);
            return allPackage();
        } else if ("pay/PlacedOrder".equals(path)) {
            return placeOrder(auth(hUid, hToken), req);
        } else if ("pay/confirm".equals(path)) {
            return confirm(req);
        } else if ("pay/orderList".equals(path)) {
            return orderList(auth(hUid, hToken), req);
        }
        return null;
    }

    private static JSONObject userLogin(JSONObject req) throws JSONException, SdkError {
        int userType = req.optInt("user_type", 0);
        if (userType == 1) {
            User u = newUser("anonymous", null);
            return loggedIn(u, "");
        }
        if (userType != 2) {
            throw new SdkError(100002, "missing user_type");
        }
        String platform = param(req, "platform");
        if ("email".equals(platform)) {
            String email = param(req, "email");
            User u = findByEmail(email);
            if (u == null) {
                throw new SdkError(100004, "unknown email");
            }
            if (!req.optString("pwd", "").equals(u.password)) {
                throw new SdkError(100003, "wrong password");
            }
            return loggedIn(u, u.email);
        }
        String thirdUid = req.optString("third_uid", "");
        String platformToken = req.optString("platform_token", "");
        String id = thirdUid.isEmpty() ? platformToken : thirdUid;
        if (id.isEmpty()) {
            throw new SdkError(100002, "missing third_uid or platform_token");
        }
        User u = findByIdentity(platform, thirdUid, platformToken);
        if (u == null) {
            String nick = req.optString("sns_nick_name", "");
            u = newUser(platform, nick.isEmpty() ? platform + "_" + id : nick);
            u.bound.add(bound(platform, id, u.nickname));
        }
        return loggedIn(u, id);
    }

    /** relation/UserRela: binds a platform identity or an email and password to the user. */
    private static JSONObject bind(User u, JSONObject req) throws JSONException, SdkError {
        String platform = param(req, "platform");
        String nick = req.optString("sns_nick_name", "");
        if ("email".equals(platform)) {
            String email = param(req, "email");
            String pwd = param(req, "pwd");
            if (email.indexOf('@') <= 0) {
                throw new SdkError(100002, "bad email");
            }
            User owner = findByEmail(email);
            if (owner != null && owner != u) {
                throw new SdkError(-13, "This account is bound to another user");
            }
            if (owner == null) {
                if (u.email != null) {
                    throw new SdkError(-14, "this account already has an email");
                }
                u.email = email;
                u.password = pwd;
                u.bound.add(bound("email", email, nick.isEmpty() ? email : nick));
            }
            upgradeGuest(u, "email", email);
        } else {
            String token = param(req, "platform_token");
            String thirdUid = req.optString("third_uid", "");
            String id = thirdUid.isEmpty() ? token : thirdUid;
            User owner = findByIdentity(platform, thirdUid, token);
            if (owner != null && owner != u) {
                throw new SdkError(-13, "This account is bound to another user");
            }
            if (owner == null) {
                u.bound.add(bound(platform, id, nick));
            }
            upgradeGuest(u, platform, nick.isEmpty() ? platform + "_" + id : nick);
        }
        return userBody(u);
    }

    /** A guest that binds an account becomes an account of that platform. */
    private static void upgradeGuest(User u, String platform, String nickname) {
        if ("anonymous".equals(u.platform)) {
            u.platform = platform;
            u.nickname = nickname;
        }
    }

    private static JSONObject allPackage() throws JSONException {
        JSONArray packages = new JSONArray();
        int id = 1;
        for (String payWay : PAY_WAYS) {
            JSONArray prices = new JSONArray();
            for (String[] p : PRODUCTS) {
                JSONObject price = new JSONObject();
                price.put("id", String.valueOf(id++));
                price.put("game_appid", "1001");
                price.put("os", "android");
                price.put("pay_way", payWay);
                price.put("channel", payWay);
                price.put("product_id", p[0]);
                price.put("amount", p[1]);
                price.put("country", "US");
                price.put("currency", p[2]);
                price.put("game_coins", p[3]);
                price.put("description", p[4]);
                prices.put(price);
            }
            JSONObject pkg = new JSONObject();
            pkg.put("pay_way", payWay);
            pkg.put("pay_url", "web".equals(payWay) ? "https://" + SDK_HOST + "/pay/web" : "");
            pkg.put("price", prices);
            packages.put(pkg);
        }
        JSONObject all = new JSONObject();
        all.put("package", packages);
        JSONObject body = new JSONObject();
        body.put("package_all", new JSONArray().put(all));
        return body;
    }

    private static JSONObject placeOrder(User u, JSONObject req) throws JSONException, SdkError {
        String payWay = param(req, "pay_way");
        String productId = param(req, "product_id");
        String[] product = null;
        for (String w : PAY_WAYS) {
            if (w.equals(payWay)) {
                for (String[] p : PRODUCTS) {
                    if (p[0].equals(productId)) {
                        product = p;
                    }
                }
            }
        }
        if (product == null) {
            throw new SdkError(100010, "unknown product " + productId + " for pay way " + payWay);
        }
        Map<String, String> order = new LinkedHashMap<>();
        String orderId = "SDK" + (nextOrder++);
        order.put("sdk_order_id", orderId);
        order.put("uid", u.uid);
        order.put("server_id", req.optString("server_id", ""));
        order.put("role_id", req.optString("role_id", ""));
        order.put("pay_way", payWay);
        order.put("product_id", productId);
        order.put("ext", req.optString("ext", ""));
        order.put("amount", product[1]);
        order.put("currency", product[2]);
        order.put("status", "placed");
        order.put("create_time", now());
        orders.put(orderId, order);
        JSONObject body = status(null, 0);
        body.put("sdk_order_id", orderId);
        return body;
    }

    private static JSONObject confirm(JSONObject req) throws JSONException, SdkError {
        Map<String, String> order = orders.get(req.optString("sdk_order_id", ""));
        if (order == null) {
            throw new SdkError(100012, "unknown order");
        }
        if (!order.get("product_id").equals(req.optString("product_id", ""))) {
            throw new SdkError(100015, "product does not match the order");
        }
        int orderStatus;
        if ("paid".equals(order.get("status"))) {
            orderStatus = 10003;
        } else {
            order.put("status", "paid");
            String storeOrder = req.optString("google_order_id", req.optString("one_order_id", ""));
            order.put("store_order_id", storeOrder);
            orderStatus = 10002;
        }
        JSONObject body = status(null, 0);
        body.put("order_status", orderStatus);
        body.put("sdk_order_id", order.get("sdk_order_id"));
        return body;
    }

    private static JSONObject orderList(User u, JSONObject req) throws JSONException {
        int page = Math.max(1, req.optInt("page", 1));
        int limit = req.optInt("page_limit", 30);
        limit = limit <= 0 ? 30 : limit;
        List<Map<String, String>> mine = new ArrayList<>();
        synchronized (orders) {
            for (Map<String, String> o : orders.values()) {
                if (u.uid.equals(o.get("uid"))) {
                    mine.add(0, o);
                }
            }
        }
        JSONArray list = new JSONArray();
        String[] keys = {"sdk_order_id", "product_id", "pay_way", "amount", "currency", "status", "create_time"};
        for (int i = (page - 1) * limit; i < mine.size() && i < page * limit; i++) {
            JSONObject o = new JSONObject();
            for (String k : keys) {
                o.put(k, mine.get(i).get(k));
            }
            list.put(o);
        }
        JSONObject body = status(null, 0);
        body.put("orders", list);
        return body;
    }

    /** service/ask: a form body, answered flat (no envelope). */
    private static JSONObject serviceAsk(HttpExchange exchange, String text) throws JSONException {
        Map<String, String> form = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), form);
        parseForm(text, form);
        JSONObject res = new JSONObject();
        String sign = form.get("sign");
        if (isEmpty(form.get("ask_type")) || isEmpty(form.get("contact_email")) || isEmpty(form.get("desc"))
                || sign == null || !sign.matches("[0-9a-fA-F]{32}")) {
            res.put("status", "fail");
            return res;
        }
        String askId = "ASK" + (nextAsk++);
        form.put("askid", askId);
        asks.add(form);
        res.put("status", "ok");
        res.put("askid", askId);
        return res;
    }

    // ---- users ----

    private static User auth(String uid, String token) throws SdkError {
        User u = uid == null ? null : users.get(uid);
        if (u == null || token == null || !u.token.equals(token)) {
            throw new SdkError(100001, "unknown token");
        }
        return u;
    }

    private static User newUser(String platform, String nickname) {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.platform = platform;
        u.nickname = nickname == null ? "guest_" + u.uid : nickname;
        users.put(u.uid, u);
        return u;
    }

    private static User findByEmail(String email) {
        synchronized (users) {
            for (User u : users.values()) {
                if (u.email != null && u.email.equalsIgnoreCase(email.trim())) {
                    return u;
                }
            }
        }
        return null;
    }

    /** The user with a bound identity of this platform whose uname is the third uid or the token. */
    private static User findByIdentity(String platform, String thirdUid, String token) {
        synchronized (users) {
            for (User u : users.values()) {
                for (Map<String, String> b : u.bound) {
                    String uname = b.get("uname");
                    if (platform.equals(b.get("platform"))
                            && ((!thirdUid.isEmpty() && thirdUid.equals(uname)) || (!token.isEmpty() && token.equals(uname)))) {
                        return u;
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> bound(String platform, String uname, String nick) {
        Map<String, String> b = new LinkedHashMap<>();
        b.put("platform", platform);
        b.put("uname", uname);
        b.put("nick_name", nick);
        return b;
    }

    /** Records a successful login in the history and answers the user body. */
    private static JSONObject loggedIn(User u, String thirdUid) throws JSONException {
        synchronized (loginHistory) {
            Iterator<Map<String, String>> it = loginHistory.iterator();
            while (it.hasNext()) {
                if (u.uid.equals(it.next().get("uid"))) {
                    it.remove();
                }
            }
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("nickname", u.nickname);
            entry.put("platform", u.platform);
            entry.put("update_time", now());
            entry.put("uid", u.uid);
            entry.put("third_uid", thirdUid == null ? "" : thirdUid);
            loginHistory.add(0, entry);
        }
        return userBody(u);
    }

    private static JSONObject userBody(User u) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("uid", u.uid);
        body.put("token", u.token);
        body.put("user_type", u.userType());
        body.put("platform", u.platform);
        body.put("nickname", u.nickname);
        if (u.email != null) {
            body.put("email", u.email);
        }
        JSONArray muti = new JSONArray();
        for (Map<String, String> b : u.bound) {
            muti.put(toJson(b));
        }
        body.put("muti_info", muti);
        body.put("assistant_onoff_control", sw("assistant_onoff_control"));
        body.put("switching_onoff_control", sw("switching_onoff_control"));
        body.put("history_user_onoff_control", sw("history_user_onoff_control"));
        body.put("is_tip_bind", sw("is_tip_bind"));
        return body;
    }

    // ---- studio server ----

    private static Reply studio(String path, HttpExchange exchange, String text) throws JSONException {
        if ("/platsdk/gold-brazil-pre".equals(path)) {
            Map<String, String> query = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            JSONObject res = new JSONObject();
            JSONObject info;
            try {
                info = new JSONObject(query.containsKey("callbackInfo") ? query.get("callbackInfo") : "");
            } catch (JSONException e) {
                info = null;
            }
            if (info == null || isEmpty(info.optString("productId", ""))) {
                res.put("respCode", "400");
                return new Reply(200, res.toString());
            }
            Map<String, String> order = new LinkedHashMap<>();
            Iterator<String> keys = info.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                order.put(k, info.optString(k, ""));
            }
            String serial = "CO" + (nextStudioOrder++);
            String account = info.optString("playerId", "");
            String sign = md5(serial + "|" + info.optString("productId", "") + "|" + account + "|" + info.optString("rmb", ""));
            order.put("CooperatorOrderSerial", serial);
            order.put("Sign", sign);
            studioOrders.put(serial, order);
            res.put("respCode", "200");
            res.put("sdkAccountId", account);
            res.put("Sign", sign);
            res.put("CooperatorOrderSerial", serial);
            res.put("notifyUrl", "https://" + STUDIO_HOST + "/notify");
            return new Reply(200, res.toString());
        }
        List<Map<String, String>> target;
        if ("/api/roleupload".equals(path)) {
            target = roleUploads;
        } else if ("/uploadData/upload-data".equals(path)) {
            target = deviceUploads;
        } else {
            return null;
        }
        Map<String, String> form = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), form);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(text, form);
        }
        target.add(form);
        return new Reply(200, "{\"code\":200}");
    }

    // ---- IP look-up ----

    private static Reply ipinfo(HttpExchange exchange) throws JSONException {
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        JSONObject res = new JSONObject();
        res.put("ip", ip);
        // ipinfo.io itself reports a loopback address as a bogon; here it gets a location instead.
        // A real answer would also carry fields such as loc, org and timezone.
        if (exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
            // A fixed test location for this machine's own address; no real geo data here.
            res.put("city", "Loopback");
            res.put("region", "Stand-in");
            res.put("country", "US");
        } else {
            res.put("bogon", true);
        }
        return new Reply(200, res.toString());
    }

    // ---- helpers ----

    private static String sw(String key) {
        String v = switches.get(key);
        return v == null ? "0" : v;
    }

    private static String param(JSONObject req, String key) throws SdkError {
        String v = req.optString(key, "").trim();
        if (v.isEmpty()) {
            throw new SdkError(100002, "missing " + key);
        }
        return v;
    }

    private static JSONObject status(String key, int value) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("status", "success");
        if (key != null) {
            body.put(key, value);
        }
        return body;
    }

    private static JSONObject toJson(Map<String, String> map) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> e : map.entrySet()) {
            o.put(e.getKey(), e.getValue());
        }
        return o;
    }

    /** Adds the pairs of an x-www-form-urlencoded text (empty pairs, as Volley's trailing '&', skipped). */
    private static void parseForm(String text, Map<String, String> into) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
