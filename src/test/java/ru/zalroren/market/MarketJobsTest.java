/*
 * Drives the mod end to end. Each test starts an in-memory market backend on a free loopback port
 * and writes a game folder whose config points the mod at it. It then feeds console lines to a dev
 * server and ticks it until the expected chat line is printed. Players appear with join, get items
 * with give and have their hands read back with inv. The backend's token set is shared and
 * mutable, so a test can make requests fail part-way through by clearing it. Calls that no command
 * makes, such as cancelling a listing, go through a fresh ApiClient built by loading the config
 * again.
 */
package ru.zalroren.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.DevServer;
import dev.MarketBackend;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job (../shared/JOBS.md) and the error paths it rests on, through the dev server with the mod loaded. */
class MarketJobsTest {
    /**
     * JUnit's temporary folder. Each start() makes a separate game folder inside it, so a test
     * that starts twice gets two config files.
     */
    @TempDir
    Path dir;
    /**
     * Every printed line, in order. await removes the line it matches, so the same text can be
     * awaited again later.
     */
    final List<String> lines = new ArrayList<>();
    /**
     * Concurrent because the backend's HTTP thread reads it while a test adds or clears tokens. An
     * empty set makes every request answer 401.
     */
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    int port;
    MarketBackend backend;
    DevServer server;

    @BeforeEach
    void startBackend() throws Exception {
        port = freePort();
        tokens.add("tok");
        // Parsed by the backend as username:code:coins: one-time link codes AAA and BBB, with 100
        // and 50 withdrawable coins.
        backend = new MarketBackend(port, tokens, List.of("Alice:AAA:100", "Bob:BBB:50"));
    }

    @AfterEach
    void stopBackend() {
        // A delay of 0 stops the HTTP server at once, which frees the port.
        backend.stop();
    }

    /** A dev server in a game folder of its own, its config pointing at the port with the token. */
    void start(String token, int apiPort) throws Exception {
        // A new folder on each call, so a second start in one test doesn't reuse the first config.
        Path game = Files.createTempDirectory(dir, "game");
        Files.createDirectories(game.resolve("config"));
        // The token and port go straight into the JSON. playtimeFlushMinutes 2 is what the
        // playtime test's tick count is built on.
        Files.writeString(game.resolve("config/zalroren.json"), "{\"apiBaseUrl\": \"http://localhost:" + apiPort
                + "\", \"serverToken\": \"" + token + "\", \"playtimeFlushMinutes\": 2}");
        // Building the dev server loads the mod, and the mod reads this config, so the file has to
        // be written first.
        server = new DevServer(game, lines::add);
    }

    void start() throws Exception {
        start("tok", port);
    }

    void run(String... consoleLines) {
        for (String line : consoleLines) {
            // Each line is handled at once and in order. Answers that need the backend only show
            // up in later prints, which is why tests await them.
            server.handle(line);
        }
    }

    /** Ticks until a printed line holds the text, and takes that line out; fails after 300 ticks. */
    String await(String text) throws InterruptedException {
        // 300 ticks with a 10 ms sleep each give the backend roughly three seconds to answer.
        for (int tick = 0; tick < 300; tick++) {
            // Ticking runs the server's queued tasks first, so work handed to the server thread is
            // done before the lines are checked.
            server.tick();
            for (String line : lines) {
                if (line.contains(text)) {
                    // Removing inside the for-each is fine only because the loop returns straight
                    // away. Taking the line out lets a later await for the same text match a new
                    // line instead.
                    lines.remove(line);
                    return line;
                }
            }
            Thread.sleep(10);
        }
        return fail("never printed: " + text + " in " + lines);
    }

    String inventory(String name) {
        run("inv " + name);
        // inv prints synchronously, so its answer is the last line printed.
        return lines.remove(lines.size() - 1);
    }

    void joinAndLink(String... names) throws InterruptedException {
        for (String name : names) {
            // alice links with AAA and any other name with BBB. Since codes are one-time, only one
            // name besides alice can be linked per backend.
            run("join " + name, name + " /link " + (name.equals("alice") ? "AAA" : "BBB"));
            // Waits for each confirmation before the next name starts linking.
            await(name + " [green] Аккаунт привязан:");
        }
    }

    String uuid(String name) {
        // Throws if no player has that name, for example after a leave.
        return server.getPlayerList().getPlayers().stream().filter(p -> p.getName().getString().equals(name))
                .findFirst().orElseThrow().getStringUUID();
    }

    /** A client of the mod's own kind, for the public calls that no command makes. */
    ApiClient api() {
        return new ApiClient(ZalroRenConfig.load(ZalroRenMod.LOGGER), ZalroRenMod.LOGGER);
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port. Closing the socket releases it, either for
        // the backend or, in the no-backend test, with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void loadWritesTheDefaultsThenNormalisesTheEditedFile() throws Exception {
        // The folder has no config, so loading the mod writes the defaults.
        server = new DevServer(dir, lines::add);
        Path file = dir.resolve("config/zalroren.json");
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("http://localhost:8080", written.get("apiBaseUrl").getAsString());
        assertEquals("", written.get("serverToken").getAsString());
        assertEquals(5, written.get("playtimeFlushMinutes").getAsInt());

        // Trailing slashes are trimmed, a null token becomes empty and a flush of 0 falls back to
        // the default 5.
        Files.writeString(file, "{\"apiBaseUrl\": \"http://host:1//\", \"serverToken\": null, \"playtimeFlushMinutes\": 0}");
        ZalroRenConfig edited = ZalroRenConfig.load(ZalroRenMod.LOGGER);
        assertEquals("http://host:1", edited.apiBaseUrl);
        assertEquals("", edited.serverToken);
        assertEquals(5, edited.playtimeFlushMinutes);
        // A blank URL also falls back to the default.
        Files.writeString(file, "{\"apiBaseUrl\": \" \", \"playtimeFlushMinutes\": 3}");
        assertEquals("http://localhost:8080", ZalroRenConfig.load(ZalroRenMod.LOGGER).apiBaseUrl);
        // Broken JSON gives the defaults instead of throwing: 5, not the 3 written.
        Files.writeString(file, "{\"playtimeFlushMinutes\": 3,");
        assertEquals(5, ZalroRenConfig.load(ZalroRenMod.LOGGER).playtimeFlushMinutes);
    }

    @Test
    void linkBindsTheAccountWithItsOneTimeCode() throws Exception {
        start();
        run("join alice", "alice /link AAA");
        await("alice [green] Аккаунт привязан: Alice");
        // AAA was used up by alice, so the backend refuses bob's attempt with a 400 and its
        // message is shown in red.
        run("join bob", "bob /link AAA");
        await("bob [red] Код не найден или уже использован.");
    }

    @Test
    void balanceShowsTheCoinsOrTheLinkHint() throws Exception {
        start();
        run("join alice", "alice /balance");
        // The backend answers an unlinked player with linked false, and the mod shows that as a
        // hint rather than an error.
        await("alice [gray] Аккаунт не привязан.");
        joinAndLink("bob");
        run("bob /balance");
        // Bob starts with 50 withdrawable and 0 promo.
        await("bob [gold] Баланс: 50 монет (50 к выводу, 0 игровых).");
    }

    @Test
    void sellTakesTheItemsFromTheHandAndListsThem() throws Exception {
        start();
        joinAndLink("alice");
        run("give alice minecraft:stone 64", "alice /market sell 3 10");
        // Checked before awaiting: the 10 are taken from the 64 at once, leaving 54, before the
        // backend replies.
        assertEquals("alice holds 54 x minecraft:stone", inventory("alice"));
        await("alice [green] Выставлено на продажу: 10 x Stone по 3 монет.");
        run("alice /market list");
        // The backend numbers listings from 1.
        await("#1 minecraft:stone x10 @ 3 монет (alice)");
    }

    @Test
    void listShowsEveryListingOrOnlyTheMatchingItem() throws Exception {
        start();
        joinAndLink("alice");
        run("give alice minecraft:stone 5", "alice /market sell 1");
        await("Выставлено на продажу: 5 x Stone");
        run("give alice minecraft:diamond 2", "alice /market sell 9");
        await("Выставлено на продажу: 2 x Diamond");
        run("alice /market list");
        await("alice [gray] #1 minecraft:stone x5 @ 1 монет");
        await("alice [gray] #2 minecraft:diamond x2 @ 9 монет");
        // Cleared so that only what the filtered list prints is compared.
        lines.clear();
        // The filter matches any item id containing the text, so diamond matches minecraft:diamond
        // and not stone.
        run("alice /market list diamond");
        await("alice [gold] Маркет (diamond):");
        // The header was removed by await, so only the single diamond line remains.
        assertEquals(List.of("alice [gray] #2 minecraft:diamond x2 @ 9 монет (alice)"), lines);
    }

    @Test
    void buyMovesTheCoinsAndDeliversAtOnce() throws Exception {
        start();
        joinAndLink("alice", "bob");
        // 5 diamonds at 10 each make 50, exactly bob's balance.
        run("give alice minecraft:diamond 5", "alice /market sell 10");
        await("Выставлено на продажу");
        run("bob /market buy 1");
        await("bob [green] Покупка: 5 x minecraft:diamond за 50 монет.");
        await("bob [green] Получено доставок: 1 (5 предметов).");
        assertEquals("bob holds 5 x minecraft:diamond", inventory("bob"));
        run("bob /balance", "alice /balance");
        await("bob [gold] Баланс: 0 монет");
        // Alice's 100 plus the 50 paid gives 150.
        await("alice [gold] Баланс: 150 монет");
    }

    @Test
    void deliveriesArriveOnceAndAreClaimed() throws Exception {
        start();
        joinAndLink("alice");
        run("give alice minecraft:stone 64", "alice /market sell 1 10");
        await("Выставлено на продажу");
        // Cancelling listing 1 queues its 10 stone back to alice as a delivery.
        assertTrue(api().cancel(uuid("alice"), "1").join().ok);
        run("alice /deliveries", "alice /deliveries"); // both fetch the delivery before either claims it
        await("alice [green] Получено доставок: 1 (10 предметов).");
        await("alice ["); // the second one's answer
        // The 54 left in hand plus 10 delivered once give 64, so the second fetch handed out
        // nothing more.
        assertEquals("alice holds 64 x minecraft:stone", inventory("alice"));
        run("alice /deliveries");
        await("alice [gray] Нет ожидающих доставок.");

        run("give alice minecraft:diamond 3", "alice /market sell 1");
        await("Выставлено на продажу");
        // The diamonds are listing 2.
        assertTrue(api().cancel(uuid("alice"), "2").join().ok);
        run("alice /deliveries");
        Thread.sleep(500); // the fetch is answered, the claim is refused
        // An empty token set turns the next request, the claim, into a 401.
        tokens.clear();
        await("alice [red] Предметы выданы, но не удалось подтвердить доставку");
        tokens.add("tok");
        // With the token back, the unclaimed delivery is fetched again. It is claimed with 0 items
        // handed out, so alice keeps only the 3 diamonds given the first time.
        run("alice /deliveries");
        await("alice [green] Получено доставок: 1 (0 предметов).");
        assertEquals("alice holds 3 x minecraft:diamond", inventory("alice"));
    }

    @Test
    void loginDeliversWhatWasQueuedMeanwhile() throws Exception {
        start();
        joinAndLink("alice");
        String alice = uuid("alice");
        run("give alice minecraft:ender_pearl 16", "alice /market sell 2");
        await("Выставлено на продажу");
        run("leave alice");
        // Cancelled while alice is offline, so the pearls wait on the backend until the check on
        // her next login.
        assertTrue(api().cancel(alice, "1").join().ok);
        run("join alice");
        await("alice [green] Получено доставок: 1 (16 предметов).");
        assertEquals("alice holds 16 x minecraft:ender_pearl", inventory("alice"));
    }

    @Test
    void playtimeIsPaidAtTheFlushAndTheRemainderOnLeave() throws Exception {
        start();
        joinAndLink("alice");
        String alice = uuid("alice");
        // 2400 ticks at 20 a second are the two-minute flush. The 120 seconds paid are credited by
        // the backend as 2 promo coins, since it divides seconds by 60.
        for (int tick = 0; tick < 2400; tick++) {
            server.tick();
        }
        await("alice [gold] +2 монет за время игры.");
        // 1300 more ticks, 65 seconds, are paid on leave. 65 / 60 rounds down to 1, so promo
        // reaches 3.
        for (int tick = 0; tick < 1300; tick++) {
            server.tick();
        }
        run("leave alice");
        ApiClient api = api();
        // The payment on leave arrives in the background, so this polls up to 100 times, 20 ms
        // apart, until promo reaches 3.
        for (int tries = 0; tries < 100 && Json.optInt(api.balance(alice, "alice").join().body, "promo", 0) < 3; tries++) {
            Thread.sleep(20);
        }
        assertEquals(3, Json.optInt(api.balance(alice, "alice").join().body, "promo", 0));
    }

    @Test
    void stoppingTheServerClosesTheClient() throws Exception {
        start();
        // After stop, alice's /balance can no longer be sent. The exception escapes the command,
        // and the dev server prints it as the last line.
        run("join alice", "stop", "alice /balance");
        assertTrue(lines.get(lines.size() - 1).contains("RejectedExecutionException"), lines.toString());
    }

    @Test
    void cancelTakesTheListingOffAndQueuesItsItemsBack() throws Exception {
        start();
        joinAndLink("alice");
        run("give alice minecraft:diamond_sword 1", "alice /market sell 7");
        await("Выставлено на продажу");
        ApiClient api = api();
        assertTrue(api.cancel(uuid("alice"), "1").join().ok);
        run("alice /market list");
        await("alice [gray] Листингов не найдено.");
        // The cancelled sword is the only delivery queued for alice.
        JsonObject delivery = api.deliveries(uuid("alice")).join().body.getAsJsonArray("deliveries").get(0).getAsJsonObject();
        assertEquals("minecraft:diamond_sword", delivery.get("itemId").getAsString());
        assertEquals(1, delivery.get("qty").getAsInt());
    }

    @Test
    void onlyAPlayerMayRunTheCommands() throws Exception {
        start();
        // Lines that start with '/' run with no player as the source.
        run("/link AAA", "/balance", "/market sell 1", "/market list", "/market buy 1", "/deliveries");
        // All six commands are refused the same way.
        assertEquals(6, lines.stream().filter("console [red] Эту команду может выполнить только игрок."::equals).count());
    }

    @Test
    void sellNeedsAHeldStackAPositivePriceAndListsAtMostTheHeldCount() throws Exception {
        start();
        joinAndLink("alice");
        // Her hand is still empty at this point.
        run("alice /market sell 5");
        await("alice [red] Возьмите предмет в основную руку");
        run("give alice minecraft:ender_pearl 16", "alice /market sell 0");
        // The integer argument refuses 0 before the command runs.
        await("alice [red] Integer must not be less than 1, found 0");
        // Asking for 64 from a stack of 16 lists just the 16 and empties the hand, so inv prints
        // nothing after holds.
        run("alice /market sell 5 64");
        await("alice [green] Выставлено на продажу: 16 x Ender Pearl по 5 монет.");
        assertEquals("alice holds ", inventory("alice"));
    }

    @Test
    void aSellRefusedByTheBackendOrAnUnlinkedAccountGivesTheItemsBack() throws Exception {
        // The backend doesn't accept this token, so every request gets a 401.
        start("wrong", port);
        run("join ann", "give ann minecraft:diamond 3", "ann /market sell 4");
        await("ann [red] Сервер не авторизован."); // the delivery check on login, then the sell
        await("ann [red] Сервер не авторизован. Проверьте serverToken в config/zalroren.json.");
        assertEquals("ann holds 3 x minecraft:diamond", inventory("ann"));
        // A second dev server in a new folder, this time with the accepted token.
        start();
        run("join bob", "give bob minecraft:stone 8", "bob /market sell 4 3");
        // Bob never linked, so the sell is refused and the 8 stone come back.
        await("bob [gray] Аккаунт не привязан.");
        assertEquals("bob holds 8 x minecraft:stone", inventory("bob"));
        run("bob /market sell 4 3", "leave bob"); // the refusal comes after bob left
        // Gives the refusal about half a second to arrive while bob is offline.
        for (int tick = 0; tick < 50; tick++) {
            server.tick();
            Thread.sleep(10);
        }
        run("join bob");
        // Rejoining creates a new player with an empty hand. Only the 3 refused stone come back,
        // on login, and the other 5 held earlier are not restored.
        assertEquals("bob holds 3 x minecraft:stone", inventory("bob"));
    }

    @Test
    void buyingWithTooFewCoinsShowsTheConflict() throws Exception {
        start();
        joinAndLink("alice", "bob");
        run("give alice minecraft:diamond 5", "alice /market sell 20");
        await("Выставлено на продажу");
        run("bob /market buy 1");
        // 5 × 20 = 100, more than bob's 50, so the backend answers 409.
        await("bob [red] Недостаточно средств или листинг уже продан: Недостаточно монет.");
    }

    @Test
    void aDeliveryOfAnUnknownItemStaysQueued() throws Exception {
        start();
        joinAndLink("alice");
        String alice = uuid("alice");
        ApiClient api = api();
        // The backend accepts any item id, including one the game's registry doesn't know.
        // Cancelling both listings queues two deliveries.
        api.sell(alice, "othermod:relic", "Relic", 1, 1).join();
        api.sell(alice, "minecraft:diamond", "Diamond", 2, 1).join();
        api.cancel(alice, "1").join();
        api.cancel(alice, "2").join();
        run("alice /deliveries");
        // Only the 2 diamonds are handed out, and the unknown item stays queued.
        await("alice [green] Получено доставок: 1 (2 предметов).");
        JsonObject left = api.deliveries(alice).join().body.getAsJsonArray("deliveries").get(0).getAsJsonObject();
        assertEquals("othermod:relic", left.get("itemId").getAsString());
    }

    @Test
    void noBackendListeningGivesTheConnectionMessage() throws Exception {
        // A port that was free a moment ago, with no backend on it.
        start("tok", freePort());
        run("join alice", "alice /balance");
        await("alice [red] Не удалось связаться с сервером ZalroRen.");
    }

    @Test
    void theMarketListStopsAtFiftyLines() throws Exception {
        start();
        joinAndLink("alice");
        ApiClient api = api();
        String alice = uuid("alice");
        for (int i = 0; i < 51; i++) {
            // 51 listings, one more than the list prints.
            api.sell(alice, "minecraft:stone", "Stone", 1, 1).join();
        }
        run("alice /market list");
        await("alice [gray] … показаны первые 50.");
        assertEquals(50, lines.stream().filter(line -> line.startsWith("alice [gray] #")).count());
    }
}
