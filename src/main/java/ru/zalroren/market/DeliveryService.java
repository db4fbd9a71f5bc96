package ru.zalroren.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Fetches a player's queued item deliveries from the backend, hands them the items, and
 * only acknowledges the ones actually placed in their inventory.
 *
 * <p><b>Everything touching the game runs on the server thread</b> (see {@link ApiClient}'s contract),
 * including mutating the player's inventory.
 */
public final class DeliveryService {

    /** Ids of the deliveries handed out so far, shared by every run: none is given twice. */
    private static final Set<String> HANDED_OUT = new HashSet<>();

    private final ApiClient api;
    private final MinecraftServer server;
    private final Logger logger;

    public DeliveryService(ApiClient api, MinecraftServer server, Logger logger) {
        this.api = api;
        this.server = server;
        this.logger = logger;
    }

    /**
     * @param announce whether to message the player when there are no deliveries / not
     *                 linked (true for {@code /deliveries}, false for the silent login check)
     */
    public void run(ServerPlayer player, boolean announce) {
        final String mcUuid = player.getStringUUID();
        final UUID playerId = player.getUUID();

        // Both stages hop onto the server thread before touching the game. The player is looked up
        // again by UUID rather than reusing the captured instance, so someone who left gets
        // nothing.
        api.deliveries(mcUuid).thenAccept(result -> server.execute(() -> {
            ServerPlayer current = server.getPlayerList().getPlayer(playerId);
            if (current == null) return; // disconnected while we were fetching

            // Network and HTTP errors are shown even when announce is false.
            if (!result.ok) {
                Feedback.error(current, result.error);
                return;
            }

            if (Json.isUnlinked(result.body)) {
                if (announce) {
                    Feedback.info(current, "Аккаунт не привязан. Используйте /link <код> с сайта.");
                }
                return;
            }

            JsonArray deliveries = Json.arrayField(result.body, "deliveries");
            if (deliveries == null || deliveries.isEmpty()) {
                if (announce) {
                    Feedback.info(current, "Нет ожидающих доставок.");
                }
                return;
            }

            List<String> receivedIds = new ArrayList<>();
            int receivedItems = 0;

            for (JsonElement element : deliveries) {
                if (!element.isJsonObject()) continue;
                JsonObject d = element.getAsJsonObject();
                String id = Json.optString(d, "id");
                String itemId = Json.optString(d, "itemId");
                int qty = Json.optInt(d, "qty", 0);
                // Entries without id or itemId, or with a missing, non-numeric or non-positive
                // qty, are skipped and stay unclaimed.
                if (id == null || itemId == null || qty <= 0) continue;

                // Acknowledge only what actually ends up in the player's inventory: a bad/unknown
                // item id must stay queued on the backend so it isn't silently destroyed. One already
                // handed out (its claim failed or is still under way) is claimed again, not given again.
                if (HANDED_OUT.contains(id)) {
                    receivedIds.add(id);
                } else if (giveItem(current, itemId, qty)) {
                    HANDED_OUT.add(id);
                    receivedIds.add(id);
                    receivedItems += qty;
                } else {
                    logger.warn("Skipping delivery {}: unknown item id '{}'", id, itemId);
                }
            }

            // If every entry was skipped, this reads the same as having no deliveries.
            if (receivedIds.isEmpty()) {
                if (announce) {
                    Feedback.info(current, "Нет ожидающих доставок.");
                }
                return;
            }

            final int itemsGiven = receivedItems;
            final int deliveriesGiven = receivedIds.size();

            // Only the ids actually handed out are claimed. If the claim fails, the items stay in
            // the inventory and the player is told so; the next run claims them without giving them again.
            api.claimDeliveries(mcUuid, receivedIds).thenAccept(claimResult -> server.execute(() -> {
                ServerPlayer afterClaim = server.getPlayerList().getPlayer(playerId);
                if (afterClaim == null) return;
                if (claimResult.ok) {
                    Feedback.success(afterClaim, "Получено доставок: " + deliveriesGiven + " (" + itemsGiven + " предметов).");
                } else {
                    Feedback.error(afterClaim, "Предметы выданы, но не удалось подтвердить доставку: " + claimResult.error);
                }
            }));
        }));
    }

    /** @return true if the item was placed into the inventory, false if the id was unknown. */
    private boolean giveItem(ServerPlayer player, String itemId, int qty) {
        ResourceLocation rl = ResourceLocation.tryParse(itemId);
        if (rl == null) return false;
        Item item = BuiltInRegistries.ITEM.get(rl);
        // The item registry falls back to air for unknown ids, so air means "unknown" unless air
        // itself was requested.
        if (item == BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:air")) && !"minecraft:air".equals(itemId)) {
            return false;
        }
        // Splits qty into stacks no larger than the item allows, e.g. 130 of a 64-stack item gives
        // 64, 64, 2. The max(1, …) keeps a zero size from looping forever.
        int maxStack = Math.max(1, new ItemStack(item).getMaxStackSize());
        int remaining = qty;
        while (remaining > 0) {
            int n = Math.min(remaining, maxStack);
            ItemStack stack = new ItemStack(item, n);
            player.getInventory().placeItemBackInInventory(stack);
            remaining -= n;
        }
        return true;
    }
}
