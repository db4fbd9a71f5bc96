package ru.zalroren.market;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Tracks each online player's session time and, every {@code flushMinutes}, reports the
 * accumulated seconds to the backend economy as a passive wage. The backend applies the
 * coin rate; this class only counts time.
 *
 * <p>Counting is done in server ticks (20/sec), so no scheduler is needed —
 * {@link #onServerTick} is driven by a NeoForge event. On logout the remainder is
 * flushed via {@link #onLeave} if it amounts to at least a minute. A credit result is
 * reported back to the player through the accent channel.
 */
public final class PlaytimeTracker {

    /**
     * Time is counted in ticks, so reported seconds follow game ticks rather than wall-clock time.
     */
    private static final int TPS = 20;

    private final ApiClient api;
    private final Logger logger;
    private final int flushTicks;

    /** ticks since the last flush, per online player */
    private final Map<UUID, Integer> ticks = new ConcurrentHashMap<>();

    public PlaytimeTracker(ApiClient api, Logger logger, int flushMinutes) {
        this.api = api;
        this.logger = logger;
        // E.g. 5 minutes gives 5 * 60 * 20 = 6000 ticks.
        this.flushTicks = Math.max(1, flushMinutes) * 60 * TPS;
    }

    /** Called once per server tick. Accrues time then flushes any player ready to be paid. */
    public void onServerTick(MinecraftServer server) {
        if (server.getPlayerCount() == 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // An absent player starts at 1; each tick adds one.
            int t = ticks.merge(player.getUUID(), 1, Integer::sum);
            if (t >= flushTicks) {
                ticks.put(player.getUUID(), 0);
                // t normally equals flushTicks here, so a 5-minute flush reports 6000 / 20 = 300
                // seconds.
                flush(server, player, t / TPS);
            }
        }
    }

    /** On disconnect, credit and forget whatever time accumulated since the last flush. */
    public void onLeave(MinecraftServer server, ServerPlayer player) {
        Integer t = ticks.remove(player.getUUID());
        if (t != null) {
            int seconds = t / TPS;
            // A remainder under 60 seconds (1200 ticks) is dropped, not carried over.
            if (seconds >= 60) flush(server, player, seconds);
        }
    }

    private void flush(MinecraftServer server, ServerPlayer player, int seconds) {
        UUID id = player.getUUID();
        api.playtime(player.getStringUUID(), seconds).thenAccept(result -> {
            // This callback runs on an API pool thread; only the chat message hops to the server
            // thread, and the player is looked up again because they may have left.
            if (!result.ok || result.body == null) return; // unlinked / network errors: silent
            int credited = Json.optInt(result.body, "credited", 0);
            if (credited <= 0) return;
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null) {
                    Feedback.accent(p, "+" + credited + " монет за время игры.");
                }
            });
        });
    }
}
