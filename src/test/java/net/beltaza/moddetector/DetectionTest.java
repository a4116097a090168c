package net.beltaza.moddetector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 3, 4, 13, 14 and 18: what happens when clients join and report themselves. */
class DetectionTest {

    private static final String RULES = """
            rules:
              loader:
                name: Loader
                brands: ["fabric*"]
              logged:
                name: Logged
                channels: ["logmod:*"]
                action: log
              banned:
                name: Banned
                channels: ["bad:*"]
                action: kick
                kick-message: "&cNo %mod% here, %player%"
              scripted:
                name: Scripted
                brands: ["cmdclient"]
                action: command
                commands: ["/say %player% uses %mod%", "nosuchcommand %player%"]
            """;

    @Test
    void eachMatchingRuleActsByItsAction(@TempDir Path dir) {
        ServerRun.write(dir, "mods.yml", RULES);
        try (ServerRun run = new ServerRun(dir)) {
            run.line("op Admin", "join Admin vanilla", "join Steve fabric-loader logmod:main", "join Bob vanilla bad:x",
                    "join Carl cmdclient", "perm Dan skmoddetector.bypass true", "join Dan fabric",
                    "perm Eve skmoddetector.allow.loader true", "join Eve fabric").ticks(50);
            run.expect("[to Admin] [ModDetector] Steve reports Loader (brand fabric-loader) - staff notified"
                            + " [click: /moddetector check Steve] [hover: Brand the client reports: fabric-loader / Click for details]",
                    "[sound Admin] block.note_block.pling 1.0 1.5",
                    "[INFO] [SKModDetector] Steve (5627dd98-e6be-3c21-b8a8-e92344183641) reports Logged [logged]"
                            + " by channel logmod:main, brand fabric-loader - logged",
                    "[kick Bob] No Banned here, Bob",
                    "[to Admin] [ModDetector] Bob reports Banned (channel bad:x) - kicked",
                    "[to Admin] [ModDetector] Carl reports Scripted (brand cmdclient) - commands run",
                    "[to Admin] [Server] Carl uses Scripted",
                    "Rule scripted: the server did not know the command /nosuchcommand Carl",
                    "reports Loader [loader] by brand fabric, brand fabric - exempt",
                    "reports Loader [loader] by brand fabric, brand fabric - allowed (skmoddetector.allow.loader)");
            assertFalse(run.saw("[to Admin] [ModDetector] Steve reports Logged"));
            assertFalse(run.saw("[to Admin] [ModDetector] Dan"));
            assertFalse(run.saw("[to Admin] [ModDetector] Eve"));

            run.edit("lang/EN/settings.yml", "clickable: true", "clickable: false");
            run.line("moddetector reload").mark().line("join Zoe fabric").ticks(50);
            assertTrue(run.output().contains("[to Admin] [ModDetector] Zoe reports Loader (brand fabric) - staff notified"));
            assertEquals(1, run.count("[to Admin] [ModDetector]"), "a reload acts only on rules not yet fired");

            run.restart();
            assertTrue(run.read("clients.yml").contains("name: Steve"));
            assertTrue(run.read("clients.yml").contains("mods: Loader, Logged"));
        }
    }

    @Test
    void lateChannelsAndBrandsAreCheckedOnceMore(@TempDir Path dir) {
        try (ServerRun run = new ServerRun(dir)) {
            run.line("op Admin", "join Admin vanilla", "join Steve vanilla", "join Alex -").ticks(50).mark();
            run.line("register Steve fabric:networking", "register Steve fabric:registry",
                    "register Steve labymod3:main", "unregister Steve labymod3:main", "brand Alex forge").ticks(25);
            assertEquals(1, run.count("[to Admin] [ModDetector] Steve reports Fabric (channel fabric:networking)"));
            run.expect("[to Admin] [ModDetector] Alex reports Forge (brand forge)");
            assertFalse(run.saw("LabyMod"));

            run.mark().line("register Steve fabric:other").ticks(25);
            assertFalse(run.saw("reports"), "a rule acts once per session");
        }
    }

    @Test
    void aBrandHeardInTheSessionOutlivesARejoin(@TempDir Path dir) throws InterruptedException {
        try (ServerRun run = new ServerRun(dir)) {
            run.line("op Admin", "join Admin vanilla", "join Alex -");
            Thread.sleep(5); // the brand comes after the join, as a client sends it
            run.line("brand Alex forge").ticks(50);
            run.line("quit Alex").mark().line("moddetector list");
            assertFalse(run.saw("Alex"), "the session ends on quit");
            run.line("join Alex -").ticks(50);
            run.expect("[to Admin] [ModDetector] Alex reports Forge (brand forge)");
        }
    }

    @Test
    void placeholdersShowTheCheckedClient(@TempDir Path dir) {
        try (ServerRun run = new ServerRun(dir)) {
            String all = "%skmoddetector_brand%|%skmoddetector_mods%|%skmoddetector_modded%|%skmoddetector_count%"
                    + "|%skmoddetector_channels%|%skmoddetector_nope%";
            run.line("join Steve fabric fabric:networking minecraft:register", "papi Steve " + all).ticks(50);
            run.line("papi Steve " + all);
            run.expect("[papi Steve] |||||", "[papi Steve] fabric|Fabric|true|1|2|%skmoddetector_nope%");
        }
    }

    @Test
    void findingsGoToDetectionsLogWhichRollsOver(@TempDir Path dir) throws Exception {
        try (ServerRun run = new ServerRun(dir)) {
            run.edit("lang/EN/settings.yml", "max-size-mb: 5.0", "max-size-mb: 0");
            ServerRun.write(dir, "detections.log", "x".repeat(110_000) + "\n");
            run.line("moddetector reload", "join Steve fabric").ticks(50);
            run.restart();
            assertTrue(Files.size(run.file("detections-old.log")) > 110_000);
            assertTrue(run.read("detections.log").matches(
                    "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\| Steve \\(\\S+\\) reports Fabric .*\\R"));

            run.edit("lang/EN/settings.yml", "file: true", "file: false");
            run.line("moddetector reload", "join Alex fabric").ticks(50);
            run.restart();
            assertFalse(run.read("detections.log").contains("Alex"));
        }
    }

    @Test
    void configuredSoundsPlay(@TempDir Path dir) {
        try (ServerRun run = new ServerRun(dir)) {
            run.line("op Admin", "join Admin vanilla", "join Steve fabric", "as Steve moddetector list").ticks(50);
            run.line("as Admin moddetector", "click Admin 0");
            run.expect("[sound Steve] entity.villager.no 1.0 1.0", "[sound Admin] block.note_block.pling 1.0 1.5",
                    "[sound Admin] block.chest.open 0.6 1.0", "[sound Admin] ui.button.click 0.5 1.0");

            run.edit("lang/EN/settings.yml", "menu-click: \"ui.button.click 0.5 1.0\"", "menu-click: \"\"");
            run.line("moddetector reload").mark().line("as Admin moddetector", "click Admin 0");
            assertFalse(run.saw("ui.button.click"), "an empty sound is silent");
        }
    }
}
