package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's styled chat text, not the real game: a text and its colour. */
public final class MutableComponent implements Component {
    private final String text;
    private ChatFormatting colour = ChatFormatting.WHITE;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting colour) {
        this.colour = colour;
        return this;
    }

    public ChatFormatting getColour() {
        return colour;
    }

    @Override
    public String getString() {
        return text;
    }
}
