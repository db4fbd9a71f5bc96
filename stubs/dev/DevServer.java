package dev;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import ru.zalroren.market.ZalroRenMod;

/**
 * Console dev server: the host's part, standing in for the NeoForge loader and the Minecraft server, which can't be had
 * here. It loads ZalroRenMod as the loader does, posts the game's events on NeoForge.EVENT_BUS, runs the server thread
 * at 20 ticks a second and takes console lines (README). Tests drive it one tick at a time instead.
 */
public final class DevServer extends MinecraftServer {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private boolean running = true;

    /** Loads the mod with config/ under gameDir and lets it register its commands. */
    public DevServer(Path gameDir, Consumer<String> console) {
        super(console);
        FMLPaths.loadAbsolutePaths(gameDir);
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        new ZalroRenMod(BusBuilder.builder().build());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /** One tick: the queued tasks first, then ServerTickEvent.Post. */
    public void tick() {
        runTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Carries out one console line on the server thread. */
    public void handle(String line) {
        String[] words = line.trim().split(" ");
        try {
            switch (words[0]) {
                case "join" -> {
                    ServerPlayer player = new ServerPlayer(this, words[1]);
                    getPlayerList().getPlayers().add(player);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
                }
                case "give" -> player(words[1]).getInventory().items[0] = new ItemStack(
                        BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[2])), Integer.parseInt(words[3]));
                case "inv" -> print(words[1] + " holds " + Arrays.stream(player(words[1]).getInventory().items)
                        .filter(stack -> !stack.isEmpty()).map(String::valueOf).collect(Collectors.joining(", ")));
                case "leave" -> {
                    ServerPlayer player = player(words[1]);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                    getPlayerList().getPlayers().remove(player);
                }
                case "stop" -> {
                    NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
                    running = false;
                }
                default -> {
                    boolean console = words[0].startsWith("/");
                    String command = console ? line.trim() : line.trim().substring(words[0].length()).trim();
                    if (!command.startsWith("/")) {
                        throw new IllegalArgumentException("not a console line");
                    }
                    command(new CommandSourceStack(this, console ? null : player(words[0])), command.substring(1));
                }
            }
        } catch (RuntimeException e) {
            print("Failed: " + line + " (" + e + ")");
        }
    }

    private void command(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private ServerPlayer player(String name) {
        return getPlayerList().getPlayers().stream().filter(p -> p.getName().getString().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player " + name));
    }

    /** Runs in the current directory; the console is read on its own thread and handled on the server thread. */
    public static void main(String[] args) throws InterruptedException {
        DevServer server = new DevServer(Path.of(""), System.out::println);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    server.execute(() -> server.handle(typed));
                }
            } catch (IOException e) {
                server.print("Console closed: " + e);
            }
            server.execute(() -> server.handle("stop"));
        });
        console.setDaemon(true);
        console.start();
        while (server.running) {
            server.tick();
            Thread.sleep(50);
        }
    }
}
