/*
 * Stand-in for the app's cloud API, which this repository does not hold: a small HTTPS server on
 * localhost that keeps sessions and uploaded results in memory and ranks them. It serves the three
 * calls ApiClient makes (POST /v1/session, POST /v1/results, GET /v1/leaderboard) in the shape
 * ApiClient reads: {"ok":true,"data":{...}}, or an error status with {"ok":false,"code","message"}.
 */
package cloudapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an HTTPS server with one /v1/ context, where handle dispatches on method plus path and
 * turns a thrown Refusal into its status, or a JSON or number parse failure into 400, with an
 * error body. A client must call session first: it adds a 48-hex-character token to the shared
 * token set, and upload accepts only a matching "Bearer " header. upload stores each result under
 * its resultId, keeps the earlier serverId on a re-upload, and marks it with ranked(). board
 * filters the stored results to ranked ones and sorts them by t0100Ms; upload reads ranks from
 * that list and leaderboard returns its rows. The token set and the result map are shared state,
 * guarded by synchronized methods on the instance.
 */
public final class CloudApiStub {
    /** The port R.string.api_base_url names. */
    public static final int PORT = 18443;

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = new HashSet<>();
    /** Uploaded results by the app's resultId, with the server's id under "serverId". */
    private final Map<String, JSONObject> results = new LinkedHashMap<>();

    private CloudApiStub(HttpsServer server) {
        this.server = server;
    }

    /** Serves on localhost:port with the key in the PKCS12 keystore (password "changeit"). */
    public static CloudApiStub start(int port, String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        CloudApiStub stub = new CloudApiStub(server);
        server.createContext("/v1/", stub::handle);
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored upload of the app's result id, or null. */
    public synchronized JSONObject result(String resultId) {
        return results.get(resultId);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, args.length > 1 ? args[1] : "target/stub-keystore.p12");
        System.out.println("cloud API stand-in on https://localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            JSONObject data;
            switch (route) {
                case "POST /v1/session": data = session(read(exchange)); break;
                case "POST /v1/results": data = upload(exchange); break;
                case "GET /v1/leaderboard": data = leaderboard(query(exchange)); break;
                default: throw new Refusal(404, "NOT_FOUND", "没有这个接口");
            }
            body = new JSONObject().put("ok", true).put("data", data);
        } catch (Refusal e) {
            status = e.status;
            body = error(e.code, e.getMessage());
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            body = error("BAD_REQUEST", "请求格式错误");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject session(JSONObject request) throws Refusal, JSONException {
        if (request.optString("installationHash").isEmpty()) {
            throw new Refusal(400, "BAD_REQUEST", "缺少安装标识");
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.add(token.toString());
        return new JSONObject().put("token", token.toString());
    }

    private synchronized JSONObject upload(HttpExchange exchange) throws IOException, Refusal, JSONException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            throw new Refusal(401, "UNAUTHORIZED", "会话无效，请重新登录");
        }
        JSONObject result = read(exchange);
        String id = result.optString("resultId");
        if (id.isEmpty()) throw new Refusal(400, "BAD_REQUEST", "缺少成绩标识");
        JSONObject previous = results.get(id);
        result.put("serverId", previous != null ? previous.getString("serverId") : UUID.randomUUID().toString());
        result.put("ranked", ranked(result));
        results.put(id, result);

        JSONObject receipt = new JSONObject().put("resultId", result.getString("serverId"));
        String vehicle = result.optString("vehicleVariantId");
        List<JSONObject> vehicleBoard = board(vehicle);
        receipt.put("vehicleSampleCount", vehicleBoard.size());
        if (result.getBoolean("ranked")) {
            receipt.put("rankingStatus", "verified")
                    .put("globalRank", board(null).indexOf(result) + 1)
                    .put("vehicleRank", vehicleBoard.indexOf(result) + 1);
        } else {
            receipt.put("rankingStatus", "unverified")
                    .put("globalRank", JSONObject.NULL)
                    .put("vehicleRank", JSONObject.NULL);
        }
        return receipt;
    }

    private synchronized JSONObject leaderboard(Map<String, String> query) throws Refusal, JSONException {
        int limit = Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("limit", "50"))));
        String vehicle = null;
        if ("vehicle".equals(query.get("scope"))) {
            vehicle = query.getOrDefault("vehicleVariantId", "");
            if (vehicle.isEmpty()) throw new Refusal(400, "BAD_REQUEST", "缺少车型");
        }
        JSONArray rows = new JSONArray();
        List<JSONObject> board = board(vehicle);
        for (int i = 0; i < Math.min(limit, board.size()); i++) {
            JSONObject r = board.get(i);
            rows.put(new JSONObject()
                    .put("rank", i + 1)
                    .put("displayName", r.optString("displayName"))
                    .put("vehicleLabel", r.optString("vehicleLabel"))
                    .put("t0100Ms", r.getLong("t0100Ms"))
                    .put("qualityGrade", r.optString("qualityGrade"))
                    .put("createdAt", r.optLong("createdAt")));
        }
        return new JSONObject().put("rows", rows);
    }

    /** Ranked results, of one vehicle or (null) of all, fastest first. */
    private List<JSONObject> board(String vehicle) {
        List<JSONObject> board = new ArrayList<>();
        for (JSONObject r : results.values()) {
            if (r.optBoolean("ranked") && (vehicle == null || vehicle.equals(r.optString("vehicleVariantId")))) {
                board.add(r);
            }
        }
        board.sort(Comparator.comparingLong(r -> r.optLong("t0100Ms")));
        return board;
    }

    /** The app's official-ranking rules, applied to the uploaded fields. */
    static boolean ranked(JSONObject r) {
        String vehicle = r.isNull("vehicleVariantId") ? "" : r.optString("vehicleVariantId");
        long t0100 = r.isNull("t0100Ms") ? -1 : r.optLong("t0100Ms", -1);
        return r.optBoolean("reached100")
                && t0100 >= 1500 && t0100 <= 60000
                && "valid".equals(r.optString("validity"))
                && r.optBoolean("endpointGnssVerified")
                && r.optInt("acceptedGnss") >= 2
                && r.optLong("errorHighMs", Long.MAX_VALUE) <= 450
                && r.optLong("imuRateHz") >= 100
                && r.optInt("imuGaps", Integer.MAX_VALUE) <= 3
                && !vehicle.isEmpty() && !vehicle.startsWith("custom:");
    }

    private static JSONObject read(HttpExchange exchange) throws IOException, JSONException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("ok", false).put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
