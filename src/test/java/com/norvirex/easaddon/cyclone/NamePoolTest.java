/*
 * Exercises the cyclone name pool through the config screens and through direct Config calls:
 * adding, refusing, deleting and resetting names for a letter, keeping them across a restart, and
 * clearing the names given to cyclones. Most tests copy the Q pool first and write it back with
 * Config.setNamesForLetter in finally. The tests that open screens press esc in finally to close
 * them.
 */
package com.norvirex.easaddon.cyclone;

import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Config;
import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.config.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The cyclone name pool screens, their rules in ServerConfig/Config, and Reset Names. */
class NamePoolTest {

    /**
     * Clicks the name field at (315, 329) and presses backspace eight times, which is more than
     * the six letters of "Quasar" left in it.
     */
    private static final String[] CLEAR_FIELD = {"clickat 315 329", "key backspace", "key backspace", "key backspace",
            "key backspace", "key backspace", "key backspace", "key backspace", "key backspace"};

    @Test
    void letterScreenAddsRefusesDeletesResetsAndSurvivesARestart() {
        Game.host();
        // A copy of the Q pool, written back in finally.
        List<String> before = new ArrayList<>(ServerConfig.getNamesForLetter('Q'));
        try {
            String out = Game.run("config", "click Server Settings...", "click Edit Name Pool...", "screen", "click Q",
                    "type #0 Quasar", "click Add", "screen");
            assertTrue(out.contains("[screen] CycloneNameEditorScreen") && out.contains("Added: Quasar"), out);
            assertTrue(ServerConfig.getNamesForLetter('Q').contains("Quasar"));
            // Add with an empty field is refused.
            out = Game.run("click Add", "screen");
            assertTrue(out.contains("Enter a name first"), out);
            // The same name again is refused as a duplicate.
            out = Game.run("type #0 Quasar", "click Add", "screen");
            assertTrue(out.contains("Name already exists"), out);
            // The field still holds "Quasar" after the refused add, so it is emptied before the
            // next entry.
            Game.run(CLEAR_FIELD);
            out = Game.run("type Bolt", "click Add", "screen");
            // The name must start with the selected letter, so Bolt is refused and kept out of the
            // pool.
            assertTrue(out.contains("Name must start with Q") && !ServerConfig.getNamesForLetter('Q').contains("Bolt"), out);
            // Selects the top row, which is expected to be the pool's original first name.
            out = Game.run("clickat 300 60", "click Delete", "screen");
            String first = before.get(0);
            assertTrue(out.contains("Deleted: " + first) && !ServerConfig.getNamesForLetter('Q').contains(first), out);
            // The restart checks that both the addition and the deletion were saved.
            Game.run("restart");
            assertTrue(ServerConfig.getNamesForLetter('Q').contains("Quasar"));
            assertFalse(ServerConfig.getNamesForLetter('Q').contains(first));
            // Reset puts the default names back, so the deleted first name returns and Quasar is
            // gone.
            out = Game.run("config", "click Server Settings...", "click Edit Name Pool...", "click Q", "click Reset", "screen", "click Back", "screen");
            assertTrue(out.contains("Reset to defaults") && out.contains("[screen] CycloneNameEditorScreen"), out);
            assertTrue(ServerConfig.getNamesForLetter('Q').contains(first) && !ServerConfig.getNamesForLetter('Q').contains("Quasar"));
        } finally {
            // One esc for each screen opened on the way to the editor.
            Game.run("esc", "esc", "esc", "esc");
            Config.setNamesForLetter('Q', before);
        }
    }

    @Test
    void deleteKeyInTheNameFieldEditsItAndDeletingBackToOnePageShowsTheTopName() {
        Game.host();
        List<String> before = new ArrayList<>(ServerConfig.getNamesForLetter('Q'));
        try {
            List<String> fourteen = new ArrayList<>();
            // %02d pads the number, so 1 becomes Q01 and 14 becomes Q14.
            for (int i = 1; i <= 14; i++) fourteen.add(String.format("Q%02d", i));
            Config.setNamesForLetter('Q', fourteen);
            // The scroll moves the list one row, so the top visible row selected at (300, 60) is
            // Q02. The field is then clicked, typed into, and Delete is pressed inside it.
            Game.run("config", "click Server Settings...", "click Edit Name Pool...", "click Q", "scroll 320 100 -1",
                    "clickat 300 60", "clickat 315 329", "type Qx", "key delete");
            // The Delete key only edits the field text and does not remove the selected name.
            assertEquals(14, ServerConfig.getNamesForLetter('Q').size(), "Delete in the field keeps the selected name");
            String out = Game.run("click Delete", "screen");
            // The Delete button removes Q02, leaving 13 names on one page, and the list shows Q01
            // first again.
            assertTrue(out.contains("Deleted: Q02") && out.contains("1. Q01"), out);
        } finally {
            Game.run("esc", "esc", "esc", "esc");
            Config.setNamesForLetter('Q', before);
        }
    }

    @Test
    void resetNamesClearsTheAssignedCycloneNames() {
        Game.host();
        ServerConfig.CycloneNamingMode mode = ServerConfig.cycloneNamingMode;
        try {
            // Manual mode allows naming id 40001 directly by command.
            Game.run("/cyclone mode manual", "/cyclone name 40001 Gale");
            assertEquals("Gale", CycloneNameManager.getInstance().getCycloneName(40001));
            // Reset Names sits on the server settings screen and clears every assigned name.
            String out = Game.run("config", "click Server Settings...", "click Reset Names", "screen");
            assertTrue(out.contains("All assigned names cleared"), out);
            assertNull(CycloneNameManager.getInstance().getCycloneName(40001));
        } finally {
            Game.run("esc", "esc");
            ServerConfig.setCycloneNamingMode(mode);
        }
    }

    @Test
    void poolRulesForLettersDuplicatesAndEmptyPools() {
        Game.host();
        List<String> before = new ArrayList<>(ServerConfig.getNamesForLetter('Q'));
        try {
            // A lowercase letter selects the same pool as its uppercase form, so the second
            // "Quill" is a duplicate, while "quill" differs in case and is added.
            Config.addNameToLetter('q', "Quill");
            Config.addNameToLetter('Q', "Quill");
            Config.addNameToLetter('Q', "quill");
            List<String> q = ServerConfig.getNamesForLetter('Q');
            assertEquals(1, q.stream().filter("Quill"::equals).count(), "a duplicate is not added twice");
            assertTrue(q.contains("quill"), "the duplicate check is case-sensitive");
            // Removal also accepts the lowercase letter.
            Config.removeNameFromLetter('q', "quill");
            assertFalse(ServerConfig.getNamesForLetter('Q').contains("quill"));
            // Only A-Z have pools, so '1' stays empty.
            Config.addNameToLetter('1', "Nobody");
            assertTrue(ServerConfig.getNamesForLetter('1').isEmpty(), "a character outside A-Z has no pool");

            // An emptied pool survives the restart, but opening its editor refills it with 10
            // default names.
            Config.setNamesForLetter('Q', List.of());
            Game.run("restart");
            assertTrue(ServerConfig.getNamesForLetter('Q').isEmpty(), "an emptied letter stays empty after a restart");
            String out = Game.run("config", "click Server Settings...", "click Edit Name Pool...", "click Q", "screen");
            assertTrue(out.contains("10 names in pool"), out);
            assertEquals(10, ServerConfig.getNamesForLetter('Q').size(), "opening an empty letter writes its defaults back");
        } finally {
            Game.run("esc", "esc", "esc", "esc");
            Config.setNamesForLetter('Q', before);
        }
    }
}
