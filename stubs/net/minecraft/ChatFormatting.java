package net.minecraft;

/** Stand-in for Minecraft's chat colours, not the real game. */
public enum ChatFormatting {
    WHITE, GRAY, GREEN, GOLD, RED
}
