/*
 * Wraps a JSON-over-HTTPS backend for opening a session, uploading a test result and reading
 * leaderboards. Each public call queues its work on a two-thread pool and builds its request
 * through request(). request() checks the base URL, sends the body and unwraps the "data" object
 * from a response envelope whose "ok" flag must be true. complete() then posts the outcome to the
 * callback on the main looper. The only mutable shared state is the session token that openSession
 * stores, which upload later sends as a bearer token.
 */
package com.peldatro.timer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
    /**
     * Holds the base URL with one trailing slash removed, so that paths starting with "/" join to
     * it without a doubled slash.
     */
    private final String baseUrl;
    /**
     * Two worker threads, so at most two requests run at once and later tasks wait in the pool's
     * queue.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2);
    /**
     * Bound to the main looper, so every callback runs on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by openSession on a pool thread and read by request on any pool thread, which is why
     * it is volatile. It stays null until a session opens.
     */
    private volatile String sessionToken;

    ApiClient(Context context) {
        String configured = context.getString(R.string.api_base_url).trim();
        this.baseUrl = configured.endsWith("/") ? configured.substring(0, configured.length() - 1) : configured;
    }

    boolean isConfigured() {
        return baseUrl.startsWith("https://");
    }

    /**
     * Sends a SHA-256 hex hash of the installation id, not the raw id, and stores the returned
     * token for later authenticated calls. A response without "token" makes getString throw, and
     * the callback then receives a NETWORK error.
     */
    void openSession(String installationId, Callback<String> callback) {
        network.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("installationHash", sha256(installationId));
                body.put("appVersion", "2.0");
                JSONObject result = request("POST", "/v1/session", body, false);
                sessionToken = result.getString("token");
                complete(callback, sessionToken, null);
            } catch (ApiException e) {
                complete(callback, null, e.error);
            } catch (Exception e) {
                complete(callback, null, networkError(e));
            }
        });
    }

    /**
     * Missing response fields fall back to defaults: the remote id to the local resultId, the
     * ranking status to "unverified" and the sample count to 0. Ranks stay null when they are
     * absent or JSON null.
     */
    void upload(TestResultRecord result, String displayName, Callback<UploadReceipt> callback) {
        network.execute(() -> {
            try {
                JSONObject response = request("POST", "/v1/results", resultJson(result, displayName), true);
                UploadReceipt receipt = new UploadReceipt();
                receipt.remoteId = response.optString("resultId", result.resultId);
                receipt.rankingStatus = response.optString("rankingStatus", "unverified");
                receipt.globalRank = nullableInt(response, "globalRank");
                receipt.vehicleRank = nullableInt(response, "vehicleRank");
                receipt.vehicleSampleCount = response.optInt("vehicleSampleCount", 0);
                complete(callback, receipt, null);
            } catch (ApiException e) {
                complete(callback, null, e.error);
            } catch (Exception e) {
                complete(callback, null, networkError(e));
            }
        });
    }

    void leaderboard(String variantId, int limit, Callback<List<LeaderboardRow>> callback) {
        network.execute(() -> {
            try {
                // The limit is clamped to 1..100, so 0 becomes 1 and 250 becomes 100.
                String path = "/v1/leaderboard?limit=" + Math.max(1, Math.min(100, limit));
                // A non-empty variant id selects the vehicle scope and is URL-encoded. Null or
                // empty selects the global scope.
                if (variantId != null && !variantId.isEmpty()) {
                    path += "&scope=vehicle&vehicleVariantId=" + URLEncoder.encode(variantId, "UTF-8");
                } else {
                    path += "&scope=global";
                }
                // This GET is sent without the session token. An absent "rows" array produces an
                // empty list rather than an error.
                JSONObject response = request("GET", path, null, false);
                JSONArray rows = response.optJSONArray("rows");
                ArrayList<LeaderboardRow> result = new ArrayList<>();
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject item = rows.getJSONObject(i);
                        LeaderboardRow row = new LeaderboardRow();
                        // A row without a rank is numbered by its position, starting at 1.
                        row.rank = item.optInt("rank", i + 1);
                        row.displayName = item.optString("displayName", "匿名车友");
                        row.vehicleLabel = item.optString("vehicleLabel", "未填写车型");
                        // The server sends milliseconds, which are converted to seconds here: 4235
                        // becomes 4.235. A missing value gives NaN from optDouble.
                        row.t0100 = item.optDouble("t0100Ms") / 1000.0;
                        row.qualityGrade = item.optString("qualityGrade", "D");
                        row.createdAt = item.optLong("createdAt", 0L);
                        result.add(row);
                    }
                }
                complete(callback, result, null);
            } catch (ApiException e) {
                complete(callback, null, e.error);
            } catch (Exception e) {
                complete(callback, null, networkError(e));
            }
        });
    }

    /**
     * Interrupts running requests. Queued tasks never start, so their callbacks are never posted.
     */
    void shutdown() {
        network.shutdownNow();
    }

    /**
     * Returns the envelope's "data" object, or an empty object when it is missing. It throws
     * ApiException for a non-2xx status, and also for a 2xx status whose "ok" is not true. The
     * error code defaults to HTTP_<status>. I/O and parse failures become status 0 with code
     * NETWORK.
     */
    private JSONObject request(String method, String path, JSONObject body, boolean auth) throws ApiException {
        if (!isConfigured()) {
            throw new ApiException(new ApiError(0, "NOT_CONFIGURED", "云服务尚未部署"));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestProperty("Accept", "application/json");
            // The token is attached only when the caller asks for auth and a session has already
            // been opened.
            if (auth && sessionToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Error bodies are read from the error stream so the server's code and message can be
            // reported. A null stream is turned into an empty string by read().
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String raw = read(stream);
            // An empty body parses as an empty object, and its missing "ok" then counts as
            // failure.
            JSONObject json = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            if (status < 200 || status >= 300 || !json.optBoolean("ok", false)) {
                throw new ApiException(new ApiError(status, json.optString("code", "HTTP_" + status),
                        json.optString("message", "请求失败")));
            }
            JSONObject data = json.optJSONObject("data");
            return data != null ? data : new JSONObject();
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(networkError(e));
        } finally {
            // Runs on every path, so the connection is released after failures as well.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Converts doubles to rounded integers: seconds to milliseconds, metres to decimetres and g to
     * milli-g, so 4.2356 s becomes 4236 ms. Optional timings are sent as JSON null rather than
     * left out. Free text passes through sanitize, and the curve is sent only as a hash.
     */
    private static JSONObject resultJson(TestResultRecord result, String displayName) throws Exception {
        JSONObject json = new JSONObject();
        json.put("resultId", result.resultId);
        json.put("createdAt", result.createdAtMs);
        json.put("algorithmVersion", result.algorithmVersion);
        json.put("displayName", sanitize(displayName, 20, "匿名车友"));
        json.put("vehicleVariantId", result.vehicleVariantId);
        json.put("vehicleLabel", sanitize(result.vehicleLabel, 80, "未填写车型"));
        json.put("reached100", result.reached100);
        json.put("t0100Ms", result.t0100 != null ? Math.round(result.t0100 * 1000.0) : JSONObject.NULL);
        json.put("t060Ms", result.t060 != null ? Math.round(result.t060 * 1000.0) : JSONObject.NULL);
        json.put("t60100Ms", result.t60100 != null ? Math.round(result.t60100 * 1000.0) : JSONObject.NULL);
        json.put("distanceDm", result.distanceM != null ? Math.round(result.distanceM * 10.0) : JSONObject.NULL);
        json.put("maxAccelMilliG", Math.round(result.maxAccelG * 1000.0));
        json.put("performanceGrade", result.performanceGrade);
        json.put("qualityGrade", result.qualityGrade);
        json.put("errorHighMs", Math.round(result.errorHighS * 1000.0));
        json.put("validity", result.validity);
        json.put("launchSource", result.launchSource);
        json.put("acceptedGnss", result.acceptedGnss);
        json.put("rejectedGnss", result.rejectedGnss);
        json.put("imuGaps", result.imuGaps);
        json.put("endpointGnssVerified", result.endpointGnssVerified);
        json.put("imuRateHz", Math.round(result.imuRateHz));
        json.put("curveDigest", curveDigest(result));
        return json;
    }

    /**
     * Encodes each sample as centiseconds:tenths of km/h, so 1.234 s at 56.78 km/h gives
     * "123:568;". The concatenated string is hashed, and rounding first keeps tiny floating
     * differences from changing the digest.
     */
    private static String curveDigest(TestResultRecord result) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (TestResultRecord.CurveSample sample : result.curve) {
            builder.append(Math.round(sample.seconds * 100.0)).append(':')
                    .append(Math.round(sample.speedKmh * 10.0)).append(';');
        }
        return sha256(builder.toString());
    }

    /**
     * Removes control characters, angle brackets and zero-width spaces, trims the rest and cuts it
     * to maxLength characters. A null value, or one left empty after stripping, returns the
     * fallback.
     */
    private static String sanitize(String value, int maxLength, String fallback) {
        if (value == null) {
            return fallback;
        }
        String clean = value.replaceAll("[\\p{Cntrl}<>\u200b]", "").trim();
        if (clean.isEmpty()) {
            return fallback;
        }
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Formats each byte as two lowercase hex characters, so the 32-byte digest always gives a
     * 64-character string.
     */
    private static String sha256(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte item : bytes) {
            builder.append(String.format("%02x", item));
        }
        return builder.toString();
    }

    /**
     * Line breaks are dropped while joining, which does not change how the JSON parses.
     */
    private static String read(InputStream input) throws Exception {
        if (input == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    private static Integer nullableInt(JSONObject json, String key) {
        // Returns null when the key is absent or holds JSON null, so a missing rank stays distinct
        // from rank 0.
        return json.isNull(key) || !json.has(key) ? null : json.optInt(key);
    }

    /**
     * Status 0 marks a failure that produced no HTTP response, and retryable() treats it as
     * retryable.
     */
    private static ApiError networkError(Exception exception) {
        String message = exception.getMessage();
        return new ApiError(0, "NETWORK", message == null ? "网络连接失败" : message);
    }

    /**
     * Posts to the main thread so callers can update UI directly. A null callback discards the
     * result.
     */
    private <T> void complete(Callback<T> callback, T value, ApiError error) {
        if (callback != null) {
            main.post(() -> callback.onComplete(value, error));
        }
    }

    interface Callback<T> {
        void onComplete(T value, ApiError error);
    }

    static final class ApiError {
        final int status;
        final String code;
        final String message;

        ApiError(int status, String code, String message) {
            this.status = status;
            this.code = code;
            this.message = message;
        }

        /**
         * Retries are allowed for no response (0), 408, 429 and any status of 500 or above. All
         * other statuses, including the remaining 4xx codes, are final.
         */
        boolean retryable() {
            return status == 0 || status == 408 || status == 429 || status >= 500;
        }
    }

    static final class UploadReceipt {
        String remoteId;
        String rankingStatus;
        Integer globalRank;
        Integer vehicleRank;
        int vehicleSampleCount;
    }

    static final class LeaderboardRow {
        int rank;
        String displayName;
        String vehicleLabel;
        double t0100;
        String qualityGrade;
        long createdAt;
    }

    /**
     * Carries an ApiError out of request(), so each lambda can hand it to its callback unchanged.
     */
    private static final class ApiException extends Exception {
        final ApiError error;

        ApiException(ApiError error) {
            super(error.message);
            this.error = error;
        }
    }
}
