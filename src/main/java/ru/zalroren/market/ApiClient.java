/*
 * Wraps each backend endpoint as an asynchronous call. The public methods build a JSON body or an
 * encoded query string. get and post then turn that into a request through baseRequest, which adds
 * the configured base URL, a 20-second timeout and the bearer token. send runs the blocking
 * exchange on a four-thread daemon pool, and interpret folds the response into a Result. Network
 * exceptions become a status-0 failure rather than an exceptional future, so callers need only
 * inspect the Result.
 */
package ru.zalroren.market;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Blocking-free HTTP client for the mod API. All methods run on a small
 * background thread pool and report back to the caller, which is responsible for hopping
 * onto the server thread (via {@code server.execute}) before touching any game state.
 *
 * Every request carries {@code Authorization: Bearer <serverToken>}.
 */
public final class ApiClient {

    /** Outcome of an API call: either a parsed JSON body, or a user-facing error. */
    public static final class Result {
        /**
         * True exactly when the status was 2xx, and then body is non-null and error is null; a
         * failure has the reverse.
         */
        public final boolean ok;
        /**
         * Zero when no HTTP response was received at all, because send failed before a status
         * existed.
         */
        public final int status;
        public final JsonObject body;
        public final String error;

        private Result(boolean ok, int status, JsonObject body, String error) {
            this.ok = ok;
            this.status = status;
            this.body = body;
            this.error = error;
        }

        static Result success(int status, JsonObject body) {
            return new Result(true, status, body, null);
        }

        static Result failure(int status, String error) {
            return new Result(false, status, null, error);
        }
    }

    private final ZalroRenConfig config;
    private final Logger logger;
    private final HttpClient http;
    private final ExecutorService executor;
    private final Gson gson = new Gson();

    public ApiClient(ZalroRenConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
        // Threads are numbered from one, e.g. zalroren-api-1, zalroren-api-2, and are daemons so a
        // pending request cannot keep the JVM alive.
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "zalroren-api-" + counter.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        };
        // At most four requests run at once; further calls wait in the pool's queue until a worker
        // frees up.
        this.executor = Executors.newFixedThreadPool(4, factory);
        // This limit covers only establishing the connection; the whole exchange is bounded
        // separately by the 20-second request timeout in baseRequest.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    public void close() {
        // Interrupts workers blocked in http.send; the interruption surfaces as an exception that
        // send turns into a failure Result.
        executor.shutdownNow();
    }

    // --- API surface -------------------------------------------------------

    public CompletableFuture<Result> link(String code, String mcUuid, String mcName) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("mcUuid", mcUuid);
        body.addProperty("mcName", mcName);
        return post("/api/mod/link", body);
    }

    public CompletableFuture<Result> balance(String mcUuid, String mcName) {
        // Both values are URL-encoded so spaces or an ampersand in a name cannot split the query;
        // a null becomes an empty parameter.
        return get("/api/mod/balance?mcUuid=" + enc(mcUuid) + "&mcName=" + enc(mcName));
    }

    /** {@code item} may be null to list every item. */
    public CompletableFuture<Result> market(String item) {
        String path = "/api/mod/market";
        // Null or blank omits the parameter entirely rather than sending an empty filter.
        if (item != null && !item.isBlank()) path += "?item=" + enc(item);
        return get(path);
    }

    public CompletableFuture<Result> sell(String mcUuid, String itemId, String displayName,
                                          int qty, int unitPrice) {
        JsonObject body = new JsonObject();
        body.addProperty("mcUuid", mcUuid);
        body.addProperty("itemId", itemId);
        body.addProperty("displayName", displayName);
        body.addProperty("qty", qty);
        body.addProperty("unitPrice", unitPrice);
        return post("/api/mod/sell", body);
    }

    public CompletableFuture<Result> buy(String mcUuid, String listingId) {
        JsonObject body = new JsonObject();
        body.addProperty("mcUuid", mcUuid);
        body.addProperty("listingId", listingId);
        return post("/api/mod/buy", body);
    }

    /** Reports passively-earned playtime seconds; the response carries the coins credited. */
    public CompletableFuture<Result> playtime(String mcUuid, long seconds) {
        JsonObject body = new JsonObject();
        body.addProperty("mcUuid", mcUuid);
        body.addProperty("seconds", seconds);
        return post("/api/mod/playtime", body);
    }

    public CompletableFuture<Result> deliveries(String mcUuid) {
        return get("/api/mod/deliveries?mcUuid=" + enc(mcUuid));
    }

    public CompletableFuture<Result> claimDeliveries(String mcUuid, List<String> ids) {
        JsonObject body = new JsonObject();
        body.addProperty("mcUuid", mcUuid);
        // A list such as a, b is serialised as the JSON array ["a","b"].
        body.add("ids", gson.toJsonTree(ids));
        return post("/api/mod/deliveries/claim", body);
    }

    public CompletableFuture<Result> cancel(String mcUuid, String listingId) {
        JsonObject body = new JsonObject();
        body.addProperty("mcUuid", mcUuid);
        body.addProperty("listingId", listingId);
        return post("/api/mod/cancel", body);
    }

    // --- plumbing ----------------------------------------------------------

    private CompletableFuture<Result> get(String path) {
        // The label is used only in log messages, to tell calls apart.
        HttpRequest request = baseRequest(path).GET().build();
        return send(request, "GET " + path);
    }

    private CompletableFuture<Result> post(String path, JsonObject body) {
        HttpRequest request = baseRequest(path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8))
                .build();
        return send(request, "POST " + path);
    }

    private HttpRequest.Builder baseRequest(String path) {
        // The path is appended directly to the base URL, so a malformed combination makes
        // URI.create throw here, on the caller's thread, before any future exists.
        return HttpRequest.newBuilder()
                .uri(URI.create(config.apiBaseUrl + path))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + config.serverToken)
                .header("Accept", "application/json");
    }

    private CompletableFuture<Result> send(HttpRequest request, String label) {
        // Running on the dedicated executor keeps the blocking send off the caller's thread, which
        // the class contract requires.
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<String> resp = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                return interpret(resp, label);
            } catch (Exception e) {
                logger.error("API call failed ({}): {}", label, e.toString());
                return Result.failure(0, "Не удалось связаться с сервером ZalroRen.");
            }
        }, executor);
    }

    private Result interpret(HttpResponse<String> resp, String label) {
        int status = resp.statusCode();
        JsonObject body = null;
        String raw = resp.body();
        // A null or blank body leaves body null. Non-JSON text, or a bare JSON primitive such as
        // 42, also leaves it null.
        if (raw != null && !raw.isBlank()) {
            try {
                JsonElement el = JsonParser.parseString(raw);
                if (el.isJsonObject()) {
                    body = el.getAsJsonObject();
                } else if (el.isJsonArray()) {
                    // Wrap bare arrays so callers can treat body as an object.
                    body = new JsonObject();
                    // For example, a response of [1,2] becomes {"items":[1,2]}.
                    body.add("items", el.getAsJsonArray());
                }
            } catch (JsonParseException e) {
                logger.warn("Non-JSON response ({} -> {}): {}", label, status, e.toString());
            }
        }

        if (status >= 200 && status < 300) {
            // Successful results always carry an object, empty when nothing usable was parsed, so
            // callers may read it without a null check.
            return Result.success(status, body != null ? body : new JsonObject());
        }

        // A message sent by the backend takes priority over any status-based text, even for 401 or
        // 403.
        String message = extractError(body);
        if (message == null) {
            message = "Ошибка сервера (HTTP " + status + ").";
            // The authorisation hint replaces the generic HTTP text only when the backend supplied
            // no error of its own.
            if (status == 401 || status == 403) {
                message = "Сервер не авторизован. Проверьте serverToken в config/zalroren.json.";
            }
        }
        return Result.failure(status, message);
    }

    /** The backend surfaces failures as {@code { "error": "..." }}. */
    private static String extractError(JsonObject body) {
        // Any primitive is accepted, so a numeric error of 5 is returned as the string "5"; an
        // object or array is ignored.
        if (body != null && body.has("error") && body.get("error").isJsonPrimitive()) {
            return body.get("error").getAsString();
        }
        return null;
    }

    private static String enc(String value) {
        // A null value is encoded as an empty string; spaces become plus signs under form
        // encoding.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
