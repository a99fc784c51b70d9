// Stand-in for the provider's API server (which can't be had): the JDK's HTTP server on 127.0.0.1,
// state in memory seeded from apiserver/data/*.json. Checks each request's envelope as MyNetwork builds it.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /apiv6/&lt;name&gt; with a signed JSON body answers JSON; GET &lt;path&gt; answers a registered file.
 * Endpoint groups are classes with {@code static void register(ApiServer s)}, called by the
 * constructor, which add their endpoints with {@link #on} or {@link #onAnonymous}.
 */
public class ApiServer {
    /** The key the app signs with (MyObject.secret). */
    static final String SECRET = "HMAC_SECRET_PLACEHOLDER";
    /** The username MyNetwork sends when nobody is signed in. */
    public static final String ANONYMOUS = "unknown@unknown.com";
    /** How far the request time may be from the server's, in seconds. */
    static final long TIME_WINDOW = 300;

    /** One endpoint: the request in, the JSON reply out. */
    public interface Endpoint {
        JSONObject answer(ApiRequest r) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Set<String> anonymousOk = new HashSet<>();
    private final Map<String, Object[]> files = new HashMap<>();
    /** Accounts by lower-case email; each is the JSON object from data/accounts.json, changed in place. */
    final Map<String, JSONObject> accounts = new LinkedHashMap<>();

    private ApiServer(int port) throws IOException {
        JSONArray seed = data("accounts").optJSONArray("accounts");
        for (int i = 0; i < seed.length(); i++) {
            addAccount(seed.optJSONObject(i));
        }
        SessionApi.register(this);
        MessagesApi.register(this);
        ContactsApi.register(this);
        SettingsApi.register(this);
        CallsApi.register(this);
        NumbersApi.register(this);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/apiv6/", this::api);
        http.createContext("/", this::file);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The address the app's API setting takes: http://127.0.0.1:PORT/apiv6/ */
    public String apiUrl() {
        return baseUrl() + "apiv6/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds an endpoint for signed-in accounts. */
    public void on(String name, Endpoint e) {
        endpoints.put(name, e);
    }

    /** Adds an endpoint that the anonymous user may call as well (ApiRequest.account is then null). */
    public void onAnonymous(String name, Endpoint e) {
        endpoints.put(name, e);
        anonymousOk.add(name);
    }

    /** Answers a request with another endpoint of this server, as if it had been sent there. */
    JSONObject call(String name, ApiRequest r) throws Exception {
        return endpoints.get(name).answer(r);
    }

    /** Serves bytes at GET /path and returns the full address to hand out. */
    public synchronized String serve(String path, String contentType, byte[] bytes) {
        files.put("/" + path, new Object[]{contentType, bytes});
        return baseUrl() + path;
    }

    public synchronized JSONObject account(String email) {
        return email == null ? null : accounts.get(email.toLowerCase());
    }

    public synchronized void addAccount(JSONObject account) {
        accounts.put(account.optString("email").toLowerCase(), account);
    }

    public static JSONObject ok() {
        try {
            return new JSONObject().put("success", 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject fail(String message) {
        try {
            return new JSONObject().put("success", 0).put("error_message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads apiserver/data/NAME.json from the class path. */
    public static JSONObject data(String name) {
        try (InputStream in = ApiServer.class.getResourceAsStream("data/" + name + ".json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("data/" + name + ".json", e);
        }
    }

    /** Base64(HMAC-SHA256(SECRET, text)), as MyObject.GenKey computes it. */
    public static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request time the app would send now: epoch seconds minus the Los Angeles offset. */
    static long appTime() {
        long now = new Date().getTime();
        return now / 1000 - TimeZone.getTimeZone("America/Los_Angeles").getOffset(now) / 1000;
    }

    private void api(HttpExchange x) throws IOException {
        JSONObject reply;
        try {
            String name = x.getRequestURI().getPath().substring("/apiv6/".length());
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = answer(name, x.getRequestMethod(), text);
            }
        } catch (Exception e) {
            reply = fail("Server error: " + e);
        }
        send(x, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(String name, String method, String text) throws Exception {
        if (!method.equals("POST")) return fail("Use POST");
        JSONObject body;
        try {
            body = new JSONObject(text);
        } catch (Exception e) {
            return fail("The request is not JSON");
        }
        String username = body.optString("username", "");
        String time = body.optString("time", "");
        if (username.isEmpty() || !time.matches("-?\\d+") || !body.has("sign") || !body.has("lc")) {
            return fail("Incomplete request");
        }
        if (!sign(time + username).equals(body.getString("sign"))) return fail("Wrong signature");
        if (Math.abs(Long.parseLong(time) - appTime()) > TIME_WINDOW) return fail("Request time out of range");
        Endpoint e = endpoints.get(name);
        if (e == null) return fail("Unknown request: " + name);
        JSONObject account = account(username);
        if (account == null && !(username.equals(ANONYMOUS) && anonymousOk.contains(name))) {
            return fail("Unknown account");
        }
        return e.answer(new ApiRequest(this, name, body, username, account));
    }

    private void file(HttpExchange x) throws IOException {
        Object[] f;
        synchronized (this) {
            f = files.get(x.getRequestURI().getPath());
        }
        if (f == null || !x.getRequestMethod().equals("GET")) {
            send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(x, 200, (String) f[0], (byte[]) f[1]);
        }
    }

    private static void send(HttpExchange x, int status, String contentType, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", contentType);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server alone: args[0] is the port (default 8080). */
    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server replacement at " + s.apiUrl());
    }
}
