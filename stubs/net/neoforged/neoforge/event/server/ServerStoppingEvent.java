package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's server stopping event, not the real loader. */
public class ServerStoppingEvent extends Event {
}
