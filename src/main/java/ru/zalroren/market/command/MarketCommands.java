/*
 * Registers the chat commands that link a player's account, show a balance, sell, list or buy
 * market items, and fetch deliveries, all backed by an asynchronous ApiClient. Each handler reads
 * its arguments and the player on the command thread, starts an API call and returns at once. The
 * result is then handled on the server thread, where the player is looked up again by UUID so a
 * player who logged out meanwhile gets no feedback. Selling is the only stateful path: it takes
 * the items out of the hand before the call and either keeps them removed, returns them, or parks
 * them in the unsold map until returnUnsold runs for that player.
 */
package ru.zalroren.market.command;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

import ru.zalroren.market.ApiClient;
import ru.zalroren.market.DeliveryService;
import ru.zalroren.market.Feedback;
import ru.zalroren.market.Json;

/**
 * All commands: /link, /balance, /market (sell/list/buy), /deliveries.
 * API results are handled back on the server thread before touching game state or sending feedback.
 */
public final class MarketCommands {
    private final ApiClient api;
    private final Logger logger;
    /** Items reserved for sales that failed after their seller left, kept for the next login. */
    private final Map<UUID, List<ItemStack>> unsold = new HashMap<>();

    public MarketCommands(ApiClient api, Logger logger) {
        this.api = api;
        this.logger = logger;
    }

    /**
     * Adds the four root literals link, balance, market and deliveries to the dispatcher; each is
     * independent, so the order does not matter.
     */
    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        registerLink(dispatcher);
        registerBalance(dispatcher);
        registerMarket(dispatcher);
        registerDeliveries(dispatcher);
    }

    // ---- /link <code> ----
    private void registerLink(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The code argument is a single word, so a code with spaces is cut at the first space by
        // the parser.
        dispatcher.register(Commands.literal("link").then(Commands.argument("code", StringArgumentType.word())
            .executes(ctx -> {
                ServerPlayer player = requirePlayer(ctx);
                if (player == null) return 0;
                String code = StringArgumentType.getString(ctx, "code");
                MinecraftServer server = player.getServer();
                UUID playerId = player.getUUID();
                // Server and UUID are captured first because the callback may run after the
                // ServerPlayer object is gone; the name is sent along with the UUID string.
                api.link(code, player.getStringUUID(), player.getName().getString())
                    .thenAccept(result -> onMain(server, playerId, p -> {
                        if (!result.ok) {
                            Feedback.error(p, result.error);
                            return;
                        }
                        String username = Json.optString(result.body, "username");
                        Feedback.success(p, "Аккаунт привязан: " + (username != null ? username : "?"));
                    }));
                // Returning 1 only means the request was started; the API result arrives later and
                // is reported by chat feedback, not by this return value.
                return 1;
            })));
    }

    // ---- /balance ----
    private void registerBalance(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("balance").executes(ctx -> {
            ServerPlayer player = requirePlayer(ctx);
            if (player == null) return 0;
            MinecraftServer server = player.getServer();
            UUID playerId = player.getUUID();
            api.balance(player.getStringUUID(), player.getName().getString())
                .thenAccept(result -> onMain(server, playerId, p -> {
                    if (!result.ok) {
                        Feedback.error(p, result.error);
                        return;
                    }
                    // A successful response can still describe an unlinked account, so this is
                    // checked after ok and before any balance field is read.
                    if (Json.isUnlinked(result.body)) {
                        Feedback.info(p, "Аккаунт не привязан. Используйте /link <код> с сайта.");
                        return;
                    }
                    // Missing fields default to 0, so a partial body prints zeros rather than
                    // failing.
                    int balance = Json.optInt(result.body, "balance", 0);
                    int withdrawable = Json.optInt(result.body, "withdrawable", 0);
                    int promo = Json.optInt(result.body, "promo", 0);
                    Feedback.accent(p, "Баланс: " + balance + " монет (" + withdrawable
                        + " к выводу, " + promo + " игровых).");
                }));
            return 1;
        }));
    }

    // ---- /market sell | list | buy ----
    private void registerMarket(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Price and qty must be at least 1; sell without qty passes -1 to doSell, meaning the
        // whole held stack.
        dispatcher.register(Commands.literal("market")
            .then(Commands.literal("sell")
                .then(Commands.argument("price", IntegerArgumentType.integer(1))
                    .executes(ctx -> doSell(ctx, -1))
                    .then(Commands.argument("qty", IntegerArgumentType.integer(1))
                        .executes(ctx -> doSell(ctx, IntegerArgumentType.getInteger(ctx, "qty"))))))
            .then(Commands.literal("list")
                .executes(ctx -> doList(ctx, null))
                .then(Commands.argument("item", StringArgumentType.greedyString())
                    .executes(ctx -> doList(ctx, StringArgumentType.getString(ctx, "item")))))
            .then(Commands.literal("buy")
                .then(Commands.argument("listingId", StringArgumentType.word())
                    .executes(this::doBuy))));
    }

    private int doSell(CommandContext<CommandSourceStack> ctx, int requestedQty) {
        ServerPlayer player = requirePlayer(ctx);
        if (player == null) return 0;
        int price = IntegerArgumentType.getInteger(ctx, "price");
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            Feedback.error(player, "Возьмите предмет в основную руку, чтобы выставить его на продажу.");
            return 0;
        }
        int heldCount = held.getCount();
        // With 64 held, -1 gives 64, 10 gives 10 and 100 is capped at 64; no more than the hand
        // holds is ever sold.
        int qty = requestedQty < 0 ? heldCount : Math.min(requestedQty, heldCount);
        if (qty <= 0) {
            Feedback.error(player, "Нечего продавать.");
            return 0;
        }
        // The item id sent to the API is the registry key in namespace:path form, while the
        // display name is the stack's shown name.
        String itemId = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        String displayName = held.getHoverName().getString();

        MinecraftServer server = player.getServer();
        UUID playerId = player.getUUID();
        // Reserve the items before the listing is created, so they cannot be moved or dropped meanwhile.
        ItemStack reserved = held.split(qty);
        // split has already shrunk the stack in the hand, so the reserved stack exists only in
        // this closure until the callback decides its fate.
        api.sell(player.getStringUUID(), itemId, displayName, qty, price)
            .thenAccept(result -> server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                if (p == null) {
                    // The seller left meanwhile: the items of a failed sale wait for their next login.
                    if (!result.ok || Json.isUnlinked(result.body)) {
                        // Failed or unlinked results are kept per UUID in a list, so several
                        // failed sales while offline all come back; a successful listing keeps the
                        // items removed.
                        unsold.computeIfAbsent(playerId, id -> new ArrayList<>()).add(reserved);
                    }
                    return;
                }
                if (!result.ok) {
                    // Listing NOT created — give the reserved items back.
                    returnItems(p, reserved);
                    if (Json.isUnlinked(result.body)) {
                        Feedback.info(p, "Аккаунт не привязан. Используйте /link <код> с сайта.");
                    } else {
                        Feedback.error(p, result.error);
                    }
                    return;
                }
                // An ok response flagged as unlinked means no listing was made, so the items go
                // back just as on failure.
                if (Json.isUnlinked(result.body)) {
                    returnItems(p, reserved);
                    Feedback.info(p, "Аккаунт не привязан. Используйте /link <код> с сайта.");
                    return;
                }
                // Listing created — the reserved items stay removed.
                Feedback.success(p, "Выставлено на продажу: " + qty + " x " + displayName + " по " + price + " монет.");
            }));
        return 1;
    }

    /** Hands back the items of the player's sales that failed while they were offline. Server thread only. */
    public void returnUnsold(ServerPlayer player) {
        // remove clears the entry, so calling this twice hands the items back only once; the map
        // is touched only on the server thread.
        List<ItemStack> stacks = unsold.remove(player.getUUID());
        if (stacks != null) {
            stacks.forEach(stack -> returnItems(player, stack));
        }
    }

    /**
     * Inventory.add puts in as much of the stack as fits and shrinks it by that amount; whatever
     * is left is dropped at the player instead of being lost.
     */
    private static void returnItems(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    /**
     * Sends the trimmed filter, or null for the whole market.
     */
    private int doList(CommandContext<CommandSourceStack> ctx, String item) {
        ServerPlayer player = requirePlayer(ctx);
        if (player == null) return 0;
        MinecraftServer server = player.getServer();
        UUID playerId = player.getUUID();
        final String filter = item == null ? null : item.trim();
        api.market(filter).thenAccept(result -> onMain(server, playerId, p -> {
            if (!result.ok) {
                Feedback.error(p, result.error);
                return;
            }
            // The listings are read from the items array, or from listings if items is absent;
            // neither present or an empty array ends with a not-found message.
            JsonArray listings = Json.arrayField(result.body, "items");
            if (listings == null) listings = Json.arrayField(result.body, "listings");
            if (listings == null || listings.isEmpty()) {
                Feedback.info(p, "Листингов не найдено.");
                return;
            }
            // The header shows the filter in brackets only when it is non-blank.
            Feedback.accent(p, "Маркет" + (filter != null && !filter.isBlank() ? " (" + filter + ")" : "") + ":");
            int shown = 0;
            for (JsonElement el : listings) {
                // Non-object entries are skipped and do not count toward the limit of 50.
                if (!el.isJsonObject()) continue;
                JsonObject l = el.getAsJsonObject();
                String id = Json.optString(l, "id");
                String itemId = Json.optString(l, "itemId");
                int qty = Json.optInt(l, "qty", 0);
                int unitPrice = Json.optInt(l, "unitPrice", 0);
                String seller = Json.optString(l, "sellerName");
                Feedback.info(p, "#" + (id != null ? id : "?") + " "
                    + (itemId != null ? itemId : "?") + " x" + qty + " @ " + unitPrice + " монет"
                    + (seller != null ? " (" + seller + ")" : ""));
                // After the 50th printed listing a hint to narrow the search is shown and the rest
                // are not printed.
                if (++shown >= 50) {
                    Feedback.info(p, "… показаны первые 50. Уточните: /market list <предмет>.");
                    break;
                }
            }
        }));
        return 1;
    }

    /**
     * Buys a listing by its id word and, on success, reports the trade and starts a delivery run
     * for the buyer.
     */
    private int doBuy(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = requirePlayer(ctx);
        if (player == null) return 0;
        String listingId = StringArgumentType.getString(ctx, "listingId");
        MinecraftServer server = player.getServer();
        UUID playerId = player.getUUID();
        api.buy(player.getStringUUID(), listingId).thenAccept(result -> onMain(server, playerId, p -> {
            if (!result.ok) {
                // Status 409 is checked before the unlinked flag, so a conflict always gets the
                // funds or already-sold message.
                if (result.status == 409) {
                    // Conflict: insufficient funds or listing no longer available.
                    Feedback.error(p, "Недостаточно средств или листинг уже продан: " + result.error);
                } else if (Json.isUnlinked(result.body)) {
                    Feedback.info(p, "Аккаунт не привязан. Используйте /link <код> с сайта.");
                } else {
                    Feedback.error(p, result.error);
                }
                return;
            }
            if (Json.isUnlinked(result.body)) {
                Feedback.info(p, "Аккаунт не привязан. Используйте /link <код> с сайта.");
                return;
            }
            // The trade object is optional; without it a generic success message is shown, and the
            // delivery run starts either way.
            JsonObject trade = result.body.has("trade") && result.body.get("trade").isJsonObject()
                ? result.body.getAsJsonObject("trade") : null;
            if (trade != null) {
                int total = Json.optInt(trade, "total", 0);
                int qty = Json.optInt(trade, "qty", 0);
                String itemId = Json.optString(trade, "itemId");
                Feedback.success(p, "Покупка: " + qty + " x " + (itemId != null ? itemId : "?")
                    + " за " + total + " монет.");
            } else {
                Feedback.success(p, "Покупка совершена.");
            }
            // Deliver purchased items right away.
            new DeliveryService(api, server, logger).run(p, false);
        }));
        return 1;
    }

    // ---- /deliveries ----
    private void registerDeliveries(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Runs the DeliveryService straight from the command, with true as the flag where a
        // purchase passes false.
        dispatcher.register(Commands.literal("deliveries").executes(ctx -> {
            ServerPlayer player = requirePlayer(ctx);
            if (player == null) return 0;
            MinecraftServer server = player.getServer();
            new DeliveryService(api, server, logger).run(player, true);
            return 1;
        }));
    }

    /**
     * getPlayer yields null for a non-player source such as the console; the failure message is
     * sent here so callers only need to return 0.
     */
    private ServerPlayer requirePlayer(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("Эту команду может выполнить только игрок."));
        }
        return player;
    }

    /** Hop to the server thread and re-resolve the player before touching state/feedback. */
    private void onMain(MinecraftServer server, UUID playerId, Consumer<ServerPlayer> action) {
        // The lookup happens on the server thread at run time, so an action for a player who is
        // offline by then is dropped without running.
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(playerId);
            if (p != null) action.accept(p);
        });
    }
}
