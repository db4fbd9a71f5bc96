/*
 * Wraps the text as a literal chat component, gives it one fixed colour per helper and sends it to
 * the player as a system message. No state is kept between calls.
 */
package ru.zalroren.market;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Chat feedback to a player, each kind of message in a colour of its own. */
public final class Feedback {

    /**
     * Only static helpers, so no instances.
     */
    private Feedback() {}

    public static void error(ServerPlayer player, String text) {
        send(player, text, ChatFormatting.RED);
    }

    public static void info(ServerPlayer player, String text) {
        send(player, text, ChatFormatting.GRAY);
    }

    public static void success(ServerPlayer player, String text) {
        send(player, text, ChatFormatting.GREEN);
    }

    public static void accent(ServerPlayer player, String text) {
        send(player, text, ChatFormatting.GOLD);
    }

    private static void send(ServerPlayer player, String text, ChatFormatting colour) {
        // Component.literal shows the text exactly as given, with no translation lookup, so
        // callers pass the finished message.
        player.sendSystemMessage(Component.literal(text).withStyle(colour));
    }
}
