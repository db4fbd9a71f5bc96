package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/**
 * Stand-in for NeoForge's holder of the game event bus, not the real loader. The bus is the real one from
 * net.neoforged:bus; the host makes a new one for each server it starts, before it loads the mod.
 */
public class NeoForge {
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();
}
