/*
 * End-to-end tests of /moddetector, each run through ServerRun in a fresh JUnit temporary folder.
 * A test may first write a menu layout or stored client data, then feeds joins, permission
 * changes, commands, clicks and tab requests as lines, advances ticks, and checks the lines the
 * run records. Together they cover the clients menu with paging and PlaceholderAPI, check with
 * live and stored details, list, rules, the alerts toggle, permissions and tab completion.
 */
package net.beltaza.moddetector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5 to 9, 11 and 12: /moddetector as staff, players and the console use it. */
class CommandTest {

    /**
     * The pattern "<p#####x>" has one content slot, slot 1, so two online players need two pages;
     * the title going from 1/2 to 2/2 and the arrows trading places with filler show paging at
     * work.
     */
    @Test
    void theMenuPagesThroughHeadsAndPrintsAClickedOne(@TempDir Path dir) {
        // Written before the run starts, so this layout is in place when the menu is first built.
        ServerRun.write(dir, "lang/EN/menu-clients.yml", """
                menu:
                  layout:
                    title: "Clients %online% (%detected% detected) page %page%/%max_page%"
                    pattern: ["<p#####x>"]
                    filler-symbol: "#"
                  content-symbol: "p"
                items:
                  "#": {material: GRAY_STAINED_GLASS_PANE, name: " "}
                  "<": {material: ARROW, name: "Back", action: previous}
                  ">": {material: ARROW, name: "Forward", action: next}
                  "x": {material: BARRIER, name: "Close", action: close}
                heads:
                  clean: {material: PLAYER_HEAD, name: "%player% clean", lore: ["%brand%"]}
                  detected: {material: PLAYER_HEAD, name: "%player% uses %mods%", lore: ["%count% mods"]}
                """);
        try (ServerRun run = new ServerRun(dir)) {
            run.line("moddetector", "op Admin", "join Admin vanilla", "join Steve fabric").ticks(50);
            run.line("as Admin moddetector");
            // The first line answers the bare console command. On page 1, slot 0 shows filler
            // because paging replaced the previous arrow, and slot 8 still shows Forward.
            run.expect("[to CONSOLE] [ModDetector] Usage from the console", "[menu Admin] Clients 2 (1 detected) page 1/2",
                    "[menu Admin]   0: GRAY_STAINED_GLASS_PANE", "[menu Admin]   1: PLAYER_HEAD \"Admin clean\" | vanilla",
                    "[menu Admin]   8: ARROW \"Forward\"");

            // Slot 8 holds '>', whose action is next.
            run.mark().line("click Admin 8").ticks(2);
            // On the last page the roles flip: Back appears in slot 0 and slot 8 falls back to
            // filler; Steve's head uses the detected item, so fabric shows as the mod Fabric.
            run.expect("[menu Admin] Clients 2 (1 detected) page 2/2", "[menu Admin]   0: ARROW \"Back\"", "[menu Admin]   1: PLAYER_HEAD \"Steve uses Fabric\" | 1 mods",
                    "[menu Admin]   8: GRAY_STAINED_GLASS_PANE");
            // Clicking a head prints that player's details to the clicker.
            run.line("click Admin 1").ticks(2);
            run.expect("[to Admin] [ModDetector] Steve - online, checked", "[to Admin] [ModDetector] Known mods: Fabric");

            // Slot 7 holds 'x' with the close action; afterwards the top inventory has no holder,
            // so the menu has closed.
            run.line("as Admin moddetector", "click Admin 7").ticks(2);
            assertNull(run.server.player("Admin").getOpenInventory().getTopInventory().getHolder(), "closed");
        }
    }

    /**
     * The title and head lore use skmoddetector placeholders that only PlaceholderAPI fills.
     * Steve's head reads "You: fabric", which is Admin's brand, because placeholders are resolved
     * for the viewer rather than for the head's player.
     */
    @Test
    void menuTextGoesThroughPlaceholderApiUnlessSwitchedOff(@TempDir Path dir) {
        // "ppp" is a single row of three content symbols, padded to nine with the default '#'
        // filler; with no '#' item those slots stay empty.
        ServerRun.write(dir, "lang/EN/menu-clients.yml", """
                menu:
                  layout: {title: "%skmoddetector_count% known mods (%page%/%max_page%)", pattern: ["ppp"]}
                  content-symbol: "p"
                heads:
                  clean: {material: PLAYER_HEAD, name: "%player%", lore: ["You: %skmoddetector_brand%"]}
                  detected: {material: PLAYER_HEAD, name: "%player%", lore: ["You: %skmoddetector_brand%"]}
                """);
        try (ServerRun run = new ServerRun(dir)) {
            run.line("op Admin", "join Admin fabric", "join Steve vanilla").ticks(50).line("as Admin moddetector");
            run.expect("[menu Admin] 1 known mods (1/1)", "[menu Admin]   1: PLAYER_HEAD \"Steve\" | You: fabric");

            // Turning menus.placeholderapi off in config.yml and reloading leaves the same tokens
            // as written, since the menu reads the setting again on every open.
            run.edit("config.yml", "placeholderapi: true", "placeholderapi: false");
            run.mark().line("moddetector reload", "as Admin moddetector");
            run.expect("[menu Admin] %skmoddetector_count% known mods (1/1)",
                    "[menu Admin]   1: PLAYER_HEAD \"Steve\" | You: %skmoddetector_brand%");
        }
    }

    @Test
    void checkShowsLiveThenStoredDetails(@TempDir Path dir) {
        // Two stored records share the name Twin but differ in uuid, brand and seen value.
        ServerRun.write(dir, "clients.yml", """
                moddetector-clients:
                  00000000-0000-0000-0000-000000000001: {name: Twin, brand: older, mods: '', channels: '', seen: '1000'}
                  00000000-0000-0000-0000-000000000002: {name: Twin, brand: newer, mods: '', channels: '', seen: '2000'}
                """);
        try (ServerRun run = new ServerRun(dir)) {
            run.line("op Admin", "join Admin vanilla", "join Steve fabric fabric:networking").ticks(50);
            // Steve quits first so his details must come from storage; the console call without a
            // player gets the usage line, and info with a lower-case name finds the online Admin.
            run.line("quit Steve", "moddetector check", "as Admin moddetector info admin");
            run.expect("[to CONSOLE] [ModDetector] Usage: /moddetector check <player|uuid>",
                    "[to Admin] [ModDetector] Admin - online, checked");

            // Looks Steve up by a uuid; the expected lines show his stored brand, the mod
            // recognised from it and the one reported channel.
            run.line("moddetector check 5627dd98-e6be-3c21-b8a8-e92344183641");
            run.await("[to CONSOLE] [ModDetector] Steve - offline, last seen");
            run.expect("Brand the client reports: fabric", "Known mods: Fabric",
                    "Channels the client reports (1): fabric:networking");

            // The upper-case name matches both Twin records, and the one seen at 2000 wins, so the
            // brand newer is reported.
            run.line("moddetector check TWIN");
            run.await("[to CONSOLE] [ModDetector] Twin - offline");
            run.expect("[to CONSOLE] [ModDetector] Brand the client reports: newer");
            run.line("moddetector check Nobody");
            run.await("[to CONSOLE] [ModDetector] No client is known as Nobody.");
        }
    }

    @Test
    void listShowsCheckedPlayers(@TempDir Path dir) {
        try (ServerRun run = new ServerRun(dir)) {
            // Listing before anyone joins reports none; afterwards Admin and Steve count as 2,
            // with only Steve's fabric giving a known mod.
            run.line("moddetector list", "join Admin vanilla", "join Steve fabric").ticks(50).line("moddetector list");
            run.expect("[to CONSOLE] [ModDetector] No checked players online.",
                    "[to CONSOLE] [ModDetector] 2 checked players online, 1 with known mods",
                    "[to CONSOLE] [ModDetector] Admin - vanilla, 0 channels",
                    "[to CONSOLE] [ModDetector] Steve - fabric: Fabric (0 channels)");
        }
    }

    @Test
    void rulesListsEachLoadedRule(@TempDir Path dir) {
        try (ServerRun run = new ServerRun(dir)) {
            run.mark().line("moddetector rules");
            // Each loaded rule prints one line naming its action and how many brand and channel
            // patterns it has.
            run.expect("[to CONSOLE] [ModDetector] 8 rules loaded:",
                    "[to CONSOLE] [ModDetector] fabric (Fabric) - notify, 1 brand and 2 channel patterns",
                    "[to CONSOLE] [ModDetector] worldedit-cui (WorldEdit CUI) - log, 0 brand and 1 channel patterns");
            // Eight lines mention channel patterns, one per rule, matching the 8 rules loaded.
            assertEquals(8, run.count("channel patterns"));
        }
    }

    @Test
    void staffMuteAndUnmuteTheirAlerts(@TempDir Path dir) {
        try (ServerRun run = new ServerRun(dir)) {
            // Alerts come from staff only, so the console is refused; Admin's first toggle turns
            // alerts off, and Steve's join then sends Admin nothing.
            run.line("moddetector alerts", "op Admin", "join Admin vanilla", "as Admin moddetector alerts",
                    "join Steve fabric").ticks(50);
            run.expect("[to CONSOLE] [ModDetector] Only players can do that.", "[to Admin] [ModDetector] Mod alerts are off.");
            assertFalse(run.saw("[to Admin] [ModDetector] Steve reports"));

            // The second toggle turns alerts back on, so Alex's forge join reaches Admin.
            run.line("as Admin moddetector alerts", "join Alex forge").ticks(50);
            run.expect("[to Admin] [ModDetector] Mod alerts are on.", "[to Admin] [ModDetector] Alex reports Forge");
        }
    }

    @Test
    void eachSubcommandNeedsItsPermission(@TempDir Path dir) {
        try (ServerRun run = new ServerRun(dir)) {
            // Without permissions, list, the slashed command and reload are refused, three times
            // in all, each with the villager no sound; with skmoddetector.check granted, the
            // unknown subcommand gets the usage line instead.
            run.line("join Steve vanilla", "as Steve moddetector list", "as Steve /moddetector",
                    "perm Steve skmoddetector.check true", "as Steve moddetector reload", "as Steve moddetector frobnicate");
            assertEquals(3, run.count("[to Steve] [ModDetector] You do not have permission for that."));
            assertEquals(3, run.count("[sound Steve] entity.villager.no"));
            run.expect("[to Steve] [ModDetector] Usage: /moddetector [check <player>|list|rules|alerts|reload]");
        }
    }

    @Test
    void tabCompletesSubcommandsAndNames(@TempDir Path dir) {
        try (ServerRun run = new ServerRun(dir)) {
            run.line("join Admin vanilla", "join Steve fabric").ticks(50);
            // An empty argument lists every subcommand, "r" narrows the list to rules and reload,
            // and "info st" completes the online name Steve.
            run.line("tab console moddetector ", "tab console moddetector r", "tab console moddetector info st");
            run.expect("[tab CONSOLE] check, list, rules, alerts, reload", "[tab CONSOLE] rules, reload",
                    "[tab CONSOLE] Steve");
        }
    }
}
