package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Stand-in for Minecraft's registries, not the real game: a handful of items, unknown ids giving air. */
public final class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry();

    static {
        ITEM.register("air", new Item("Air", 64));
        ITEM.register("stone", new Item("Stone", 64));
        ITEM.register("diamond", new Item("Diamond", 64));
        ITEM.register("ender_pearl", new Item("Ender Pearl", 16));
        ITEM.register("diamond_sword", new Item("Diamond Sword", 1));
    }

    private BuiltInRegistries() {}

    public static final class ItemRegistry {
        private final Map<ResourceLocation, Item> items = new LinkedHashMap<>();

        void register(String id, Item item) {
            items.put(ResourceLocation.parse(id), item);
        }

        public Item get(ResourceLocation id) {
            return items.getOrDefault(id, items.get(ResourceLocation.parse("air")));
        }

        public ResourceLocation getKey(Item item) {
            // An unregistered item throws NoSuchElementException here, unlike Minecraft's item
            // registry, which gives the air key.
            return items.keySet().stream().filter(id -> items.get(id) == item).findFirst().orElseThrow();
        }
    }
}
