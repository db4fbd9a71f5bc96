package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's item stack, not the real game: an item and a count. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("air")), 0);

    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return count <= 0 || item == EMPTY.item;
    }

    public int getCount() {
        return count;
    }

    public Item getItem() {
        return item;
    }

    public Component getHoverName() {
        return Component.literal(item.name);
    }

    public int getMaxStackSize() {
        return item.maxStackSize;
    }

    public void grow(int n) {
        count += n;
    }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        int taken = Math.max(0, Math.min(n, count));
        count -= taken;
        return new ItemStack(item, taken);
    }

    @Override
    public String toString() {
        return count + " x " + BuiltInRegistries.ITEM.getKey(item);
    }
}
