package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** Stand-in for Minecraft's server-side player, not the real game. */
public class ServerPlayer extends Player {
    public ServerPlayer(MinecraftServer server, String name) {
        super(server, name);
    }
}
