package net.minecraft.network.chat;

/** Stand-in for Minecraft's chat text, not the real game. */
public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
