/*
 * Runs each job as a user does: the stand-in server enables HomesPlugin from plugin.yml on a fresh
 * data folder, takes console lines from ../shared/JOBS.md and prints what Steve is shown.
 */
package sk.sellerex.homes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each test gets a new temporary dir, so the first start writes the default config.yml; tests that
 * call run twice reuse the folder, which is how homes are checked across a restart.
 */
class HomesPluginTest {

    @TempDir
    File dir;
    /**
     * Replaced by start, so run returns everything the latest server printed, from its Enabled
     * line through Stopped, including earlier runs on that server.
     */
    private ByteArrayOutputStream output;

    private Server start() throws Exception {
        output = new ByteArrayOutputStream();
        Server server = new Server(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
        return server;
    }

    private String run(Server server, String... lines) throws Exception {
        // The joined input ends after the last line, so the server adds stop itself and run
        // returns only after onDisable has saved YAML homes.
        server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return output.toString(StandardCharsets.UTF_8);
    }

    private String run(String... lines) throws Exception {
        return run(start(), lines);
    }

    /** Writes the server owner's config.yml; what it leaves out comes from the jar's copy. */
    private void config(String yaml) throws Exception {
        // The server gives a plugin the folder plugins/<name>, here Homes; writing after start
        // leaves the running plugin on its old text until homesreload.
        File file = new File(dir, "plugins/Homes/config.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), yaml);
    }

    private static void assertInOrder(String output, String... expected) {
        // Each expected string is a substring searched for after the previous match: for output "a
        // b a", expecting a then a passes, b then b fails.
        int from = 0;
        for (String line : expected) {
            int at = output.indexOf(line, from);
            assertTrue(at >= 0, "missing, in order: " + line + "\n--- output:\n" + output);
            from = at + line.length();
        }
    }

    // Jobs 1 and 12: start, stop and texts

    @Test
    void startWritesConfigAndStopSavesYamlHomes() throws Exception {
        String out = run("/shome base");
        // Steve starts at 0.5 64 0.5, so the message shows block coordinates 0 64 0; homes.yml
        // holds base only once Stopped has run.
        assertInOrder(out, "Enabled Homes 1.0.0", "chat: Home base saved at 0 64 0.", "Stopped");
        assertTrue(Files.readString(new File(dir, "plugins/Homes/config.yml").toPath()).contains("default-limit: 3"));
        assertTrue(Files.readString(new File(dir, "plugins/Homes/homes.yml").toPath()).contains("base:"));
    }

    @Test
    void reloadRereadsConfigForConsoleOrPermittedPlayer() throws Exception {
        Server server = start();
        // Written after start, so the first /homes still shows the startup text; only homesreload,
        // refused for Steve without homes.admin, brings in the new one.
        config("messages:\n  no-homes: \"<bold>Nothing saved\"\n");
        String out = run(server, "/homes", "/homesreload", "console homesreload", "/homes",
                "perm homes.admin", "/homesreload");
        assertInOrder(out, "chat: You have no homes yet. Save one with /shome <name>.",
                "chat: You don't have permission to do that.",
                "console: Configuration reloaded successfully.", "chat: Nothing saved", "chat: Configuration reloaded.");
    }

    // Job 2: saving

    @Test
    void saveChecksUsageNameAndLimit() throws Exception {
        // Traced: a bare /SHOME echoes its label as typed; two words, a bang and 17 letters are
        // rejected; Base is stored as base; four is refused at the default limit 3 but resaving
        // base is not; a false homes.limit.10 is skipped, so homes.limit.4 admits four but not
        // five.
        String out = run("console shome base", "/SHOME", "/shome a b", "/shome bad!", "/shome abcdefghijklmnopq",
                "/shome Base", "/shome two", "/shome three", "/shome four", "/shome base",
                "perm homes.limit.10 false", "perm homes.limit.4", "/shome four", "/shome five",
                "perm homes.limit.unlimited", "/shome five");
        assertInOrder(out, "console: Only players can use this command.",
                "chat: Usage: /SHOME <name>", "chat: Usage: /shome <name>",
                "chat: A home name is 1 to 16 letters", "chat: A home name is 1 to 16 letters",
                "chat: Home base saved", "chat: Home two saved", "chat: Home three saved",
                "chat: You can't save more than 3 homes.", "chat: Home base saved",
                "chat: Home four saved", "chat: You can't save more than 4 homes.", "chat: Home five saved");
    }

    @Test
    void iconIsBlockUnderFeetElseByWorldAndKeptOnResave() throws Exception {
        // Steve stands on 0 63 0, AIR at first, so a gets GRASS_BLOCK; with STONE placed b gets
        // STONE, but resaving a keeps GRASS_BLOCK; WATER has no item form and also gives
        // GRASS_BLOCK.
        String out = run("perm homes.limit.unlimited", "/shome a", "block 0 63 0 STONE", "/shome b", "/shome a",
                "block 0 63 0 WATER", "/shome c", "move 0.5 64 0.5 world_nether", "/shome d",
                "move 0.5 64 0.5 world_the_end", "/shome e", "/homes");
        assertInOrder(out, "slot 0: GRASS_BLOCK a", "slot 1: STONE b", "slot 2: GRASS_BLOCK c",
                "slot 3: NETHERRACK d | World: world_nether", "slot 4: END_STONE e");
    }

    // Jobs 3 and 4: teleports

    @Test
    void teleportAfterWarmupThenCooldownUnlessBypassed() throws Exception {
        config("settings:\n  warmup-seconds: 1\n  cooldown-seconds: 2\n");
        // The move to 5 64 5 makes the return to the saved 0.5 64 0.5 visible; the second move
        // does the same once the 2 s cooldown is bypassed.
        String out = run("/ghome nope", "/shome base", "move 5 64 5", "/ghome base", "wait 1.5", "/ghome base",
                "perm homes.bypass.cooldown", "move 5 64 5", "/ghome base");
        assertInOrder(out, "chat: You have no home called nope.", "chat: Teleporting to base in 1s",
                "action bar: Teleporting in 1s...", "teleport: world 0.5 64.0 0.5", "chat: Teleported to base.",
                "chat: Wait 2s before teleporting again.", "teleport: world 0.5 64.0 0.5");
        // One action bar line in the whole run: only the first attempt shows a countdown.
        assertEquals(1, out.split("action bar:").length - 1);
    }

    @Test
    void warmupEndsOnBlockMoveDamageAndQuit() throws Exception {
        config("settings:\n  warmup-seconds: 1\n  cooldown-seconds: 0\n");
        // 0.9 64 0.1 is still block 0 64 0, so the first warmup lasts until 2 64 2; damage ends
        // the second; quit ends the third without a counted cancel message and no teleport
        // follows.
        String out = run("/shome base", "/ghome base", "move 0.9 64 0.1", "wait 0.2", "move 2 64 2",
                "/ghome base", "damage", "/ghome base", "quit", "wait 1.5", "join");
        assertEquals(2, out.split("chat: Teleport cancelled.").length - 1, out);
        assertFalse(out.contains("teleport:"), out);
    }

    @Test
    void cancelSwitchesKeepWarmupGoing() throws Exception {
        config("settings:\n  warmup-seconds: 1\n  cancel-on-move: false\n  cancel-on-damage: false\n");
        String out = run("/shome base", "move 3 64 3", "/ghome base", "move 5 64 5", "damage", "wait 1.5");
        assertFalse(out.contains("cancelled"), out);
        assertInOrder(out, "teleport: world 0.5 64.0 0.5");
    }

    // Jobs 5, 6 and 10: deleting, icons, completion

    @Test
    void deleteRemovesKnownHome() throws Exception {
        // BASE finds the lowercased base; a blank tab line afterwards is an empty completion list.
        String out = run("/dhome base", "/shome base", "/dhome BASE", "tab /ghome ");
        assertInOrder(out, "chat: You have no home called base.", "chat: Home base deleted.", "tab: \n");
    }

    @Test
    void setIconTakesHeldItem() throws Exception {
        String out = run("/sethomeicon base", "/shome base", "/sethomeicon base", "hand WATER", "/sethomeicon base",
                "hand DIAMOND_BLOCK", "/sethomeicon base", "/homes");
        assertInOrder(out, "chat: You have no home called base.", "chat: Hold the item", "chat: Hold the item",
                "chat: Icon of base set to DIAMOND_BLOCK.", "slot 0: DIAMOND_BLOCK base");
    }

    @Test
    void tabOffersSavedNamesForHomeCommands() throws Exception {
        // Names come sorted and prefix-matched regardless of case (B gives base, bed); /shome and
        // a second argument get none.
        String out = run("/shome camp", "/shome bed", "/shome base", "tab /ghome B", "tab /dhome ", "tab /sethomeicon c",
                "tab /shome b", "tab /ghome base x");
        assertInOrder(out, "tab: base, bed\n", "tab: base, bed, camp\n", "tab: camp\n", "tab: \n", "tab: \n");
    }

    // Jobs 7 and 8: menus

    @Test
    void menuRowsClicksAndDrags() throws Exception {
        config("settings:\n  warmup-seconds: 0\n");
        // Ten homes saved at 3 64 3 need two rows, so the menu has 18 slots with h9 in slot 9.
        Stream<String> saves = IntStream.range(0, 10).mapToObj(i -> "/shome h" + i);
        String out = run(Stream.concat(Stream.of("/homes", "perm homes.limit.unlimited", "move 3 64 3"),
                Stream.concat(saves, Stream.of("/homes", "click 0 left bottom", "drag 4", "click 1 right", "wait 0.2",
                        "click 0 left"))).toArray(String[]::new));
        // The right click deletes h1 and the menu reopens with 9 slots only after the wait, h2 now
        // in slot 1; the left click teleports to h0's exact saved 3 64 3.
        assertInOrder(out, "chat: You have no homes yet.", "menu: Your homes (18 slots)", "slot 9: GRASS_BLOCK h9",
                "cancelled click", "cancelled drag", "menu closed", "chat: Home h1 deleted.", "cancelled click",
                "menu: Your homes (9 slots)", "slot 0: GRASS_BLOCK h0", "slot 1: GRASS_BLOCK h2",
                "menu closed", "teleport: world 3.0 64.0 3.0", "cancelled click");
    }

    @Test
    void menuHoldsAtMostSixRows() throws Exception {
        // Homes h10 to h69 sort by name in numeric order, all having two digits; 54 slots end at
        // h63.
        String out = run(Stream.concat(Stream.of("perm homes.limit.unlimited"),
                Stream.concat(IntStream.range(10, 70).mapToObj(i -> "/shome h" + i), Stream.of("/homes")))
                .toArray(String[]::new));
        assertInOrder(out, "menu: Your homes (54 slots)", "slot 53: GRASS_BLOCK h63");
        // Looks for h64 followed by " |", as only a menu item line would show it, since save
        // messages also contain h64.
        assertFalse(out.contains("h64 |"), out);
    }

    @Test
    void iconPickerOffersHandPresetsAndBack() throws Exception {
        // With an empty hand slot 10 holds no AIR item and its click changes nothing; Back returns
        // to the homes menu; with OAK_LOG held, slot 10 offers it.
        String out = run("/shome base", "/homes", "click 0 shift", "click 10 left", "click 18 left",
                "hand OAK_LOG", "click 0 shift", "click 10 left", "wait 0.2");
        assertInOrder(out, "menu: Icon for base (27 slots)", "slot 12: GRASS_BLOCK GRASS_BLOCK", "slot 18: ARROW Back",
                "slot 23: END_STONE END_STONE", "cancelled click", "menu: Your homes",
                "menu: Icon for base", "slot 10: OAK_LOG Item in your hand | OAK_LOG | Click to use it",
                "chat: Icon of base set to OAK_LOG.", "menu: Your homes", "slot 0: OAK_LOG base");
        assertFalse(out.contains("slot 10: AIR"), out);
    }

    // Job 11: storage

    private static String env(String name, String fallback) {
        return System.getenv().getOrDefault(name, fallback);
    }

    @ParameterizedTest
    @ValueSource(strings = {"YAML", "SQLITE", "MYSQL"})
    void homesSurviveRestartAndReload(String type) throws Exception {
        // The time in the table name gives each run a new MySQL table, so earlier rows can't
        // appear.
        config("storage:\n  type: " + type + "\n  mysql:\n"
                + "    host: " + env("HOMES_MYSQL_HOST", "localhost") + "\n"
                + "    port: " + env("HOMES_MYSQL_PORT", "3306") + "\n"
                + "    database: " + env("HOMES_MYSQL_DATABASE", "homes_test") + "\n"
                + "    username: " + env("HOMES_MYSQL_USER", "homes") + "\n"
                + "    password: '" + env("HOMES_MYSQL_PASSWORD", "homes") + "'\n"
                + "    table: homes_" + System.currentTimeMillis() + "\n");
        run("/shome base", "/shome camp", "/shome gone", "hand STONE", "/sethomeicon camp", "/dhome gone");
        // A second server on the same folder loads what the first saved; the MYSQL case fails with
        // a fallback message unless MySQL is reachable.
        String out = run("/homes", "console homesreload", "/homes");
        assertInOrder(out, "menu: Your homes (9 slots)", "slot 0: GRASS_BLOCK base", "slot 1: STONE camp",
                "reloaded", "menu: Your homes (9 slots)", "slot 0: GRASS_BLOCK base", "slot 1: STONE camp");
        assertFalse(out.contains("gone") || out.contains("falling back"), out);
    }

    @Test
    void unknownTypeOrUnreachableDatabaseFallsBackToYaml() throws Exception {
        config("storage:\n  type: postgres\n");
        assertInOrder(run("/shome base"), "[Homes] WARNING: Unknown storage.type 'POSTGRES', falling back to YAML.",
                "chat: Home base saved");
        config("storage:\n  type: MYSQL\n  mysql:\n    port: 1\n");
        // base still shows because the YAML fallback reads homes.yml written by the first run in
        // this folder.
        assertInOrder(run("/homes"), "[Homes] SEVERE: Failed to connect to MySQL, falling back to YAML",
                "slot 0: GRASS_BLOCK base");
    }
}
