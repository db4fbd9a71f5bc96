package ru.zalroren.market;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalroren.market.command.MarketCommands;

/**
 * ZalroRen Market (NeoForge).
 *
 * <p>The market logic lives on the backend; this mod (a) exposes the market commands,
 * (b) drains a player's pending deliveries into their inventory when they join, and
 * (c) optionally reports playtime for passive income.
 *
 * <p>This file is the thin composition root: it builds the single {@link ApiClient}
 * (owner of the HTTP thread pool) and registers the {@link MarketCommands} dispatcher
 * plus the {@link #onPlayerLogin} delivery hook on the NeoForge event bus.
 */
@Mod(ZalroRenMod.MOD_ID)
public final class ZalroRenMod {

    public static final String MOD_ID = "zalroren_market";
    public static final Logger LOGGER = LoggerFactory.getLogger("ZalroRenMarket");

    private final ApiClient apiClient;
    private final MarketCommands commands;
    private final boolean tokenSet;
    private final PlaytimeTracker tracker;

    public ZalroRenMod(IEventBus modEventBus) {
        ZalroRenConfig config = ZalroRenConfig.load(LOGGER);
        this.apiClient = new ApiClient(config, LOGGER);
        this.commands = new MarketCommands(apiClient, LOGGER);
        // Delivery drained on login only makes sense once a real server token is configured.
        this.tokenSet = config.serverToken != null && !config.serverToken.isBlank();
        // tracker is null when the token is missing or playtime is disabled; the tick and logout
        // listeners below are registered only when it exists.
        this.tracker = (tokenSet && config.playtimeEnabled)
                ? new PlaytimeTracker(apiClient, LOGGER, config.playtimeFlushMinutes)
                : null;
        LOGGER.info("ZalroRen Market (NeoForge) initializing — API base: {}", config.apiBaseUrl);

        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);

        // Passive playtime income for online players.
        if (tracker != null) {
            NeoForge.EVENT_BUS.addListener(this::onServerTick);
            NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);
            LOGGER.info("Playtime income enabled — flushing every {} min", config.playtimeFlushMinutes);
        }
    }

    /** Register every ZalroRen command on the server's CommandDispatcher. */
    private void onRegisterCommands(RegisterCommandsEvent event) {
        commands.register(event.getDispatcher());
    }

    /**
     * On player join, hand back the items of sales that failed while they were away, then silently
     * drain any queued deliveries into their inventory. The drain is a no-op when the server token
     * isn't configured, and only for real (server-side) players.
     */
    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            commands.returnUnsold(player);
        }
        if (!tokenSet) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player && player.getServer() != null) {
            // Each login builds a fresh DeliveryService, sharing only the ids already handed out; false
            // keeps it silent unless something goes wrong.
            new DeliveryService(apiClient, player.getServer(), LOGGER).run(player, false);
        }
    }

    /** Credit (and clear) any playtime that accrued since the last flush when a player leaves. */
    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (tracker != null && event.getEntity() instanceof ServerPlayer player && player.getServer() != null) {
            // Sends the unflushed remainder; see PlaytimeTracker.onLeave for the one-minute
            // minimum.
            tracker.onLeave(player.getServer(), player);
        }
    }

    /** Drive the per-player playtime accumulator once per server tick. */
    private void onServerTick(ServerTickEvent.Post event) {
        if (tracker != null) {
            tracker.onServerTick(event.getServer());
        }
    }

    /** Shut down the background HTTP thread pool when the server stops. */
    private void onServerStopping(ServerStoppingEvent event) {
        // Interrupts requests still running; see ApiClient.close.
        apiClient.close();
    }
}
