package net.minecraft.world.item;

/** Stand-in for Minecraft's item type, not the real game: its name and how many make a stack. */
public class Item {
    final String name;
    final int maxStackSize;

    public Item(String name, int maxStackSize) {
        this.name = name;
        this.maxStackSize = maxStackSize;
    }
}
