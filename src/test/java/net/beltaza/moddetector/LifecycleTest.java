package net.beltaza.moddetector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.beltaza.moddetector.lib.config.ConfigFile;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 10, 15, 16 and 17: start, reload, stop and restart, and the config files. */
class LifecycleTest {

    @Test
    void startWritesTheFilesAndChecksPlayersAlreadyOnline(@TempDir Path dir) {
        try (ServerRun run = new ServerRun(dir)) {
            for (String file : List.of("config.yml", "lang/EN/settings.yml", "lang/EN/menu-clients.yml", "mods.yml")) {
                assertTrue(Files.isRegularFile(run.file(file)), file);
            }
            run.expect("[INFO] [SKModDetector] PlaceholderAPI hooked", "[INFO] [SKModDetector] SKModDetector ready - 8 rules",
                    "[INFO] [SKModDetector] SKModDetector 1.0.0 enabled.");

            run.line("op Admin", "join Admin vanilla", "join Steve fabric");
            Plugin plugin = run.server.getPlugin("SKModDetector");
            run.server.disablePlugin(plugin);
            run.server.enablePlugin(plugin);
            run.ticks(3);
            run.expect("[to Admin] [ModDetector] Steve reports Fabric");
        }
    }

    @Test
    void aFailedStartIsLoggedAndDisablesThePlugin(@TempDir Path dir) throws Exception {
        ServerRun.write(dir, "clients.yml", "moddetector-clients: [broken");
        try (ServerRun run = new ServerRun(dir)) {
            run.expect("[SEVERE] [SKModDetector] Startup failed", "[INFO] Disabling SKModDetector");
            assertFalse(run.server.getPlugin("SKModDetector").isEnabled());
            assertEquals("moddetector-clients: [broken", run.read("clients.yml"));
        }
    }

    @Test
    void reloadReadsTheFilesAgainAndChecksEveryone(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            run.line("op Admin", "join Admin vanilla", "join Steve fabric").ticks(50).line("as Admin moddetector");
            run.edit("lang/EN/settings.yml", "prefix: \"&8[&bModDetector&8] &7\"", "prefix: \"[MD] \"");
            ServerRun.write(dir, "mods.yml", "rules:\n  plain:\n    name: Vanilla\n    brands: [vanilla]\n");
            run.line("moddetector reload").ticks(5);
            run.expect("[to CONSOLE] [MD] Reloaded: 1 rules, 2 players checked again.",
                    "[to Admin] [MD] Admin reports Vanilla (brand vanilla)");
            assertNull(run.server.player("Admin").getOpenInventory().getTopInventory().getHolder(), "menus closed");
            for (int i = 0; i < 200 && !Files.exists(run.file("clients.yml")); i++) {
                Thread.sleep(10);
            }
            assertTrue(Files.exists(run.file("clients.yml")), "the store is flushed");
        }
    }

    @Test
    void stopClosesMenusAndWritesStoreAndLog(@TempDir Path dir) {
        try (ServerRun run = new ServerRun(dir)) {
            run.line("op Admin", "join Admin vanilla", "join Steve fabric").ticks(50).line("as Admin moddetector");
            run.server.shutdown();
            assertNull(run.server.player("Admin").getOpenInventory().getTopInventory().getHolder(), "menus closed");
            assertTrue(run.read("clients.yml").contains("name: Steve"));
            assertTrue(run.read("detections.log").contains("Steve ("));
        }
    }

    @Test
    void storedRecordsSurviveARestart(@TempDir Path dir) {
        try (ServerRun run = new ServerRun(dir)) {
            run.line("join Steve fabric").ticks(50).line("quit Steve");
            run.restart();
            run.line("moddetector check steve");
            run.await("[to CONSOLE] [ModDetector] Steve - offline, last seen");
            run.expect("[to CONSOLE] [ModDetector] Known mods: Fabric");
        }
    }

    @Test
    void configFilesFollowTheLanguageAndKeepTheOwnersValues(@TempDir Path dir) {
        Path german = dir.resolve("de");
        ServerRun.write(german, "config.yml", "language: DE\n");
        try (ServerRun run = new ServerRun(german)) {
            assertTrue(Files.isRegularFile(run.file("lang/DE/settings.yml")));
            assertTrue(Files.isRegularFile(run.file("lang/DE/menu-clients.yml")));
            assertEquals(1, run.count("No DE translation shipped with this plugin - using English."));
        }

        Path old = dir.resolve("old");
        ServerRun.write(old, "settings.yml", "prefix: \"[Old] \"\n");
        ServerRun.write(old, "lang/EN/menu-clients.yml", "items:\n  \"#\": {material: STONE, name: Mine}\n");
        ServerRun.write(old, "mods.yml", "rules: [broken\n");
        try (ServerRun run = new ServerRun(old)) {
            run.line("moddetector rules");
            assertFalse(Files.exists(run.file("settings.yml")));
            assertTrue(run.read("lang/EN/settings.yml").contains("delay-seconds"));
            run.expect("[to CONSOLE] [Old] 8 rules loaded:", "[SEVERE] [SKModDetector] mods.yml has a YAML error");
            assertEquals("rules: [broken\n", run.read("mods.yml"));
            String menu = run.read("lang/EN/menu-clients.yml");
            assertTrue(menu.contains("heads") && menu.contains("Mine") && !menu.contains("Previous page"), menu);

            ServerRun.write(old, "lang/EN/extra.yml", "a: [broken\n");
            ConfigFile extra = new ConfigFile(run.server.getPlugin("SKModDetector"), "extra.yml").load(true);
            ServerRun.write(old, "lang/EN/extra.yml", "a: 1\n");
            extra.load(true).yaml().set("b", 2);
            extra.save();
            assertEquals("a: 1\nb: 2\n", run.read("lang/EN/extra.yml"), "a fixed file is written again");
        }
    }
}
