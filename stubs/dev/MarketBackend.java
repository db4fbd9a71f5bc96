package dev;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.zalroren.market.Json;

/**
 * Stand-in for the market backend, the website's mod API that ApiClient calls; not the real service. The JDK's HTTP
 * server on 127.0.0.1 with all state in memory. Start: {@code [port] username:linkcode:coins ...}, port 8080 by
 * default, the accepted server tokens comma-separated in MOD_SERVER_TOKENS.
 */
public final class MarketBackend {
    private static final Gson GSON = new Gson();

    private static final class Account {
        final String username;
        String code;
        String mcName;
        int withdrawable;
        int promo;

        Account(String username, String code, int coins) {
            this.username = username;
            this.code = code;
            this.withdrawable = coins;
        }
    }

    private record Listing(String id, String seller, String sellerName, String itemId, int qty, int unitPrice) {}

    private record Delivery(String id, String owner, String itemId, int qty) {}

    /** A request answered with a 4xx and {"error": message}. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Set<String> tokens;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> linked = new HashMap<>();
    private final Map<String, Listing> listings = new LinkedHashMap<>();
    private final Set<String> closed = new HashSet<>();
    private final Map<String, Delivery> deliveries = new LinkedHashMap<>();
    private final HttpServer http;
    private int nextId = 1;

    public MarketBackend(int port, Set<String> tokens, List<String> accounts) throws IOException {
        this.tokens = tokens;
        for (String spec : accounts) {
            String[] parts = spec.split(":");
            this.accounts.add(new Account(parts[0], parts[1], Integer.parseInt(parts[2])));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/mod/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        int status = 200;
        JsonElement answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), request(exchange));
        } catch (Refused e) {
            status = e.status;
            answer = object("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = object("error", "Bad request: " + e);
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The JSON body of a POST, or the query parameters of a GET, as one object. */
    private static JsonObject request(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
        JsonObject query = new JsonObject();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.addProperty(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    private JsonElement answer(String path, JsonObject in) throws Refused {
        String mcUuid = Json.optString(in, "mcUuid");
        Account account = linked.get(mcUuid);
        if (account == null && !path.equals("/api/mod/link") && !path.equals("/api/mod/market")) {
            return object("linked", false);
        }
        switch (path) {
            case "/api/mod/link" -> {
                String code = Json.optString(in, "code");
                Account bound = accounts.stream().filter(a -> a.code != null && a.code.equals(code)).findFirst()
                        .orElseThrow(() -> new Refused(400, "Код не найден или уже использован."));
                bound.code = null;
                bound.mcName = Json.optString(in, "mcName");
                linked.put(mcUuid, bound);
                return object("username", bound.username);
            }
            case "/api/mod/balance" -> {
                JsonObject balance = object("balance", account.withdrawable + account.promo);
                balance.addProperty("withdrawable", account.withdrawable);
                balance.addProperty("promo", account.promo);
                return balance;
            }
            case "/api/mod/market" -> {
                String item = Json.optString(in, "item");
                return object("items", listings.values().stream()
                        .filter(l -> item == null || l.itemId().contains(item)).collect(Collectors.toList()));
            }
            case "/api/mod/sell" -> {
                int qty = Json.optInt(in, "qty", 0);
                int unitPrice = Json.optInt(in, "unitPrice", 0);
                String itemId = Json.optString(in, "itemId");
                if (qty < 1 || unitPrice < 1 || itemId == null) {
                    throw new Refused(400, "Неверные данные листинга.");
                }
                Listing listing = new Listing(newId(), mcUuid, account.mcName, itemId, qty, unitPrice);
                listings.put(listing.id(), listing);
                return GSON.toJsonTree(listing);
            }
            case "/api/mod/buy" -> {
                Listing listing = open(Json.optString(in, "listingId"));
                int total = listing.qty() * listing.unitPrice();
                if (account.withdrawable + account.promo < total) {
                    throw new Refused(409, "Недостаточно монет.");
                }
                int fromPromo = Math.min(account.promo, total);
                account.promo -= fromPromo;
                account.withdrawable -= total - fromPromo;
                linked.get(listing.seller()).withdrawable += total;
                close(listing, mcUuid);
                JsonObject trade = object("itemId", listing.itemId());
                trade.addProperty("qty", listing.qty());
                trade.addProperty("total", total);
                return object("trade", trade);
            }
            case "/api/mod/cancel" -> {
                Listing listing = open(Json.optString(in, "listingId"));
                if (!listing.seller().equals(mcUuid)) {
                    throw new Refused(403, "Это не ваш листинг.");
                }
                close(listing, mcUuid);
                return object("cancelled", listing.id());
            }
            case "/api/mod/deliveries" -> {
                return object("deliveries", deliveries.values().stream()
                        .filter(d -> d.owner().equals(mcUuid)).collect(Collectors.toList()));
            }
            case "/api/mod/deliveries/claim" -> {
                int claimed = 0;
                for (JsonElement id : in.getAsJsonArray("ids")) {
                    Delivery delivery = deliveries.get(id.getAsString());
                    if (delivery != null && delivery.owner().equals(mcUuid)) {
                        deliveries.remove(delivery.id());
                        claimed++;
                    }
                }
                return object("claimed", claimed);
            }
            case "/api/mod/playtime" -> {
                int credited = Json.optInt(in, "seconds", 0) / 60;
                account.promo += credited;
                return object("credited", credited);
            }
            default -> throw new Refused(404, "Нет такого запроса.");
        }
    }

    /** The listing still on the market: an id that was sold or taken back is a conflict, an unknown one not found. */
    private Listing open(String id) throws Refused {
        Listing listing = listings.get(id);
        if (listing == null) {
            throw closed.contains(id) ? new Refused(409, "Листинг уже продан.") : new Refused(404, "Листинг не найден.");
        }
        return listing;
    }

    /** Takes the listing off the market and queues its items as a delivery for the receiver, its id unique for good. */
    private void close(Listing listing, String receiver) {
        listings.remove(listing.id());
        closed.add(listing.id());
        Delivery delivery = new Delivery(UUID.randomUUID().toString(), receiver, listing.itemId(), listing.qty());
        deliveries.put(delivery.id(), delivery);
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static JsonObject object(String field, Object value) {
        JsonObject object = new JsonObject();
        object.add(field, GSON.toJsonTree(value));
        return object;
    }

    public static void main(String[] args) throws IOException {
        boolean portGiven = args.length > 0 && args[0].matches("\\d+");
        int port = portGiven ? Integer.parseInt(args[0]) : 8080;
        String env = System.getenv("MOD_SERVER_TOKENS");
        Set<String> tokens = Arrays.stream(env == null ? new String[0] : env.split(","))
                .map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toSet());
        new MarketBackend(port, tokens, Arrays.asList(args).subList(portGiven ? 1 : 0, args.length));
        System.out.println("Market backend stand-in on http://localhost:" + port + ", " + tokens.size() + " token(s)");
    }
}
