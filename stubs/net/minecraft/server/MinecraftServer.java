package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.server.players.PlayerList;

/**
 * Stand-in for Minecraft's server, not the real game: the tasks queued for the server thread, the player list and the
 * console that chat is printed on. The dev server in stubs/dev drives it.
 */
public class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final Consumer<String> console;

    protected MinecraftServer(Consumer<String> console) {
        this.console = console;
    }

    /** Queues a task for the server thread; it runs at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    protected void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    /** Prints a line on the server console. */
    public void print(String line) {
        console.accept(line);
    }
}
