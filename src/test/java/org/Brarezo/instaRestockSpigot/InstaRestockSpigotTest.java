/*
 * Drives the InstaRestock plug-in end to end through StandInServer, which loads the plug-in
 * compiled into target/classes with its data folder under a fresh temporary directory. Each test
 * feeds console lines (commands, spawns, trades, clicks, waits, ticks) through run and checks the
 * printed text or the saved config.yml. Entities are numbered from 1 in spawn order, and each
 * printed recipe reads uses/max, demand and price multiplier.
 */
package org.Brarezo.instaRestockSpigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class InstaRestockSpigotTest {
    /**
     * A recipe after an unlimited restock: uses back to 0, max at Integer.MAX_VALUE, and demand
     * and price zeroed because the default config disables the price penalty.
     */
    private static final String UNLIMITED = "0/2147483647 demand 0 price 0.0;";

    @TempDir
    Path dir;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private StandInServer server;

    // Console lines to the stand-in server, started first if need be; returns what they print.
    private String run(String... lines) throws Exception {
        // The server is built lazily so its enable messages land in that call's output; setting
        // server to null makes the next call start a new one over the same data folder.
        if (server == null) {
            server = new StandInServer(new PrintStream(bytes, true, StandardCharsets.UTF_8), Path.of("target/classes").toFile(), dir.toFile());
        }
        for (String line : lines) server.execute(line);
        String printed = bytes.toString(StandardCharsets.UTF_8);
        // Clearing the buffer makes each call return only its own lines.
        bytes.reset();
        return printed;
    }

    private String config() throws Exception {
        return Files.readString(dir.resolve("plugins/InstaRestock/config.yml"));
    }

    @Test
    void enableWritesDefaultConfigAndStopDisables() throws Exception {
        assertTrue(run("instarestock villagers").contains("InstaRestock has been enabled!"));
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), config());
        // stop calls onDisable, whose message is printed last; println supplies the trailing
        // newline.
        assertTrue(run("instarestock villagers max-trades 3", "stop").endsWith("InstaRestock has been disabled!\n"));
        // The fresh server reads the same folder, so the 3 below proves the earlier command was
        // saved to disk.
        server = null;
        assertTrue(run("instarestock villagers").contains("Max Trades: §f3"));
    }

    @Test
    void clickRestocksVillager() throws Exception {
        run("spawn villager 5 3", "trade 1 0", "trade 1 1");
        // Both recipes (max 5 and 3, each traded once) become unlimited, and their original maxima
        // are stored in recipe order under the key made from the lowercased plug-in name.
        assertTrue(run("click 1").contains(UNLIMITED + " " + UNLIMITED + " instarestock:instarestock_trades=[5, 3]"));
        run("instarestock villagers max-trades 4", "instarestock villagers disable-price-penalty false", "spawn villager 5", "trade 2 0");
        // With max-trades 4 and the penalty kept, the traded 1/5 recipe resets to 0/4 but keeps
        // demand 1 and price 0.05.
        assertTrue(run("click 2").contains("0/4 demand 1 price 0.05;"));
    }

    @Test
    void eachKindFollowsItsOwnSectionAndSwitch() throws Exception {
        run("instarestock villagers enabled false", "instarestock wandering-traders max-trades 3", "spawn villager 5", "spawn wandering-trader 5", "trade 1 0");
        // The disabled villager section leaves entity 1 as traded with no stored data, while the
        // trader follows its own max of 3.
        assertEquals("entity 1: 1/5 demand 1 price 0.05;\nentity 2: 0/3 demand 0 price 0.0; instarestock:instarestock_trades=[5]\n", run("click 1", "click 2"));
        run("instarestock wandering-traders enabled false", "trade 2 0");
        // With its switch off, the trader is neither restocked nor returned to its stored maximum
        // of 5.
        assertTrue(run("click 2").contains("1/3"));
    }

    @Test
    void cooldownBlocksUntilRestockTimePassesAndCleanupDropsIt() throws Exception {
        run("instarestock villagers restock-time 1", "instarestock wandering-traders restock-time 100", "spawn villager 5", "spawn wandering-trader 5",
                "click 1", "click 2", "trade 1 0", "trade 2 0");
        // Restock-time is in seconds; this click falls inside the 1-second cooldown begun by the
        // earlier click.
        assertTrue(run("click 1").contains("1/2147483647"));
        assertTrue(run("wait 1", "click 1").contains(UNLIMITED));
        // 2.1 seconds is far under the trader's 100, so its cooldown still blocks the click after
        // 6000 ticks.
        assertTrue(run("wait 2.1", "tick 6000", "click 2").contains("1/2147483647"));
        run("instarestock wandering-traders restock-time 0", "tick 6000", "instarestock villagers restock-time 100", "trade 1 0");
        // Villager 1 was last restocked about two seconds ago, so with restock-time now 100 this
        // click restocks only if the ticks above removed its cooldown entry.
        assertTrue(run("click 1").contains(UNLIMITED));
    }

    @Test
    void levelUpKeepsStoredOriginals() throws Exception {
        run("instarestock villagers max-trades 2", "spawn villager 5 3", "click 1", "click 1", "trade 1 0", "spawn villager 4");
        // The newly acquired 7-use trade is appended to the stored maxima and itself stays 0/7 at
        // price 0.05.
        assertTrue(run("levelup 1 7").contains("0/2 demand 0 price 0.0; 0/7 demand 0 price 0.05; instarestock:instarestock_trades=[5, 3, 7]"));
        // Once restocked, the new third recipe is capped at 2 like the others.
        assertTrue(run("trade 1 2", "click 1").contains("0/2 demand 0 price 0.0; instarestock"));
        // Entity 2 was never clicked, so no stored data follows its recipes.
        assertTrue(run("levelup 2 6").endsWith("0/4 demand 0 price 0.05; 0/6 demand 0 price 0.05;\n"));
    }

    @Test
    void commandShowsSetsAndReloads() throws Exception {
        // A leading slash sends as the player, who is not op yet, while the console is op.
        assertTrue(run("/instarestock").contains("§cYou don't have permission to use this command!"));
        assertTrue(run("instarestock").contains("=== InstaRestock Commands ==="));
        assertTrue(run("instarestock wandering-traders").contains("=== WANDERING TRADERS Settings ==="));
        assertTrue(run("op", "/instarestock villagers enabled false", "instarestock villagers restock-time 300").contains("Set villagers.enabled to false"));
        assertTrue(config().contains("enabled: false") && config().contains("restock-time: 300"));
        // The file is edited behind the plug-in's back, so only reload can bring 60 into the
        // settings.
        Files.writeString(dir.resolve("plugins/InstaRestock/config.yml"), config().replace("300", "60"));
        assertTrue(run("instarestock reload", "instarestock villagers").contains("reloaded!\n§6§l=== VILLAGERS Settings ===\n§eEnabled: §ffalse\n§eMax Trades: §f0\n§eDisable Price Penalty: §ftrue\n§eRestock Time: §f60s"));
    }

    @Test
    void commandRefusesBadInputAndLeavesConfig() throws Exception {
        // Starts the server so the default config exists before the snapshot.
        run();
        String before = config();
        // One error per command in order: unknown category, missing value, unknown setting, then
        // two non-numbers; unlimited is refused for restock-time.
        assertEquals("§cInvalid category! Use: villagers, wandering-traders, or reload\n§cUsage: /instarestock <category> <setting> <value>\n"
                + "§cInvalid setting for villagers!\n§cInvalid value! Expected a number.\n§cInvalid value! Expected a number.\n",
                run("instarestock cows", "instarestock villagers max-trades", "instarestock villagers speed 1",
                        "instarestock villagers max-trades lots", "instarestock villagers restock-time unlimited"));
        assertEquals(before, config());
    }

    @Test
    void maxTradesUnlimited() throws Exception {
        // unlimited is saved as Integer.MAX_VALUE.
        assertTrue(run("instarestock villagers max-trades unlimited").endsWith("to 2147483647\n"));
        assertTrue(run("spawn villager 5", "trade 1 0", "click 1").contains(UNLIMITED));
    }

    @Test
    void tabCompletesEachPosition() throws Exception {
        run();
        // A trailing space yields an empty last argument because the server splits with limit -1;
        // matches are by prefix, W matching regardless of case, and the player, not op here, gets
        // an empty list.
        assertEquals("[villagers, wandering-traders, reload]\n[wandering-traders]\n[max-trades]\n[true, false]\n[300, 3600]\n[]\n",
                run("tab instarestock ", "tab instarestock W", "tab instarestock villagers max", "tab instarestock villagers enabled ",
                        "tab instarestock villagers restock-time 3", "tab /instarestock "));
    }
}
