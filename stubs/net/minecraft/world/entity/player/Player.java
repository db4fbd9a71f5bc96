package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's player, not the real game: a name with its offline-mode UUID, an inventory, and the chat it
 * gets and the items it drops printed on the server console.
 */
public class Player {
    private final MinecraftServer server;
    private final String name;
    private final UUID uuid;
    private final Inventory inventory = new Inventory(this);

    protected Player(MinecraftServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Component getName() {
        return Component.literal(name);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    /** Drops the stack at the player's feet. */
    public void drop(ItemStack stack, boolean includeThrowerName) {
        server.print(name + " dropped " + stack);
    }

    public void sendSystemMessage(Component message) {
        String colour = ((MutableComponent) message).getColour().name().toLowerCase();
        server.print(name + " [" + colour + "] " + message.getString());
    }
}
