/*
 * Drives the server settings screen by coordinates to check its range validation, and restarts the
 * game to check that each server setting is read back from the config file. Both tests save the
 * ServerConfig statics first and set them back in finally, so later tests see the old values. The
 * restart test reads and writes the public mirror fields, and calls their setters, by reflection
 * from the field names.
 */
package com.norvirex.easaddon.client;

import static com.norvirex.easaddon.client.SettingsScreensTest.retype;
import static org.junit.jupiter.api.Assertions.*;

import com.norvirex.easaddon.Game;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.warngen.WarningIssuanceMode;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The range rules of the server settings screen and server settings across a restart. */
class SettingsRulesTest {

    @Test
    void rangeFieldsRefuseValuesOutOfRangeAndOnlyErrorsBlockDone() {
        Game.host();
        // Saved so finally can undo what the screen stores.
        int detection = ServerConfig.radarDetectionRange, display = ServerConfig.radarDisplayRange;
        try {
            Game.run("config", "click Server Settings...");
            // Rows: the field at y 49 is the detection range (256 to 2048) and the one at y 73 the
            // display range (256 to 4096). Each case gives the y, the typed text and the expected
            // error; an empty field must be refused as not a number.
            String[][] refused = {{"49", "255", "Detection range minimum: 256"}, {"49", "2049", "Detection range maximum: 2048"},
                    {"49", "", "Enter a valid number"}, {"73", "255", "Display range minimum: 256"}, {"73", "4097", "Display range maximum: 4096"}};
            for (String[] r : refused) {
                // Done with an error must leave ServerSettingsScreen open and show the message.
                String out = Game.run(retype(340, Integer.parseInt(r[0]), r[1])) + Game.run("click Done", "screen");
                assertTrue(out.contains(r[2]) && out.contains("[screen] ServerSettingsScreen"), r[1] + "\n" + out);
                // Each field is put back to its maximum, which is valid, so the next case fails
                // only on its own field.
                Game.run(retype(340, Integer.parseInt(r[0]), r[0].equals("49") ? "2048" : "4096"));
            }
            // 256 is the lowest accepted value for both ranges.
            Game.run(retype(340, 49, "256"));
            Game.run(retype(340, 73, "256"));
            // Reset Names only shows a notice, so Done must still close to ConfigScreen and store
            // both values.
            String out = Game.run("click Reset Names", "click Done", "screen");
            assertTrue(out.contains("[screen] ConfigScreen"), "the green notice does not block Done\n" + out);
            assertEquals(256, ServerConfig.radarDetectionRange);
            assertEquals(256, ServerConfig.radarDisplayRange);
        } finally {
            // Two escapes close any screen left open if an assertion failed.
            Game.run("esc", "esc");
            ServerConfig.setRadarDetectionRange(detection);
            ServerConfig.setRadarDisplayRange(display);
        }
    }

    @Test
    void serverSettingsAreReadBackAfterARestart() throws Exception {
        Game.host();
        // The map is ordered, so the values are set and checked in the order listed.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("townCreationRequiresOp", false);
        values.put("radarDetectionRange", 700);
        values.put("radarDisplayRange", 3000);
        values.put("cycloneNamingMode", ServerConfig.CycloneNamingMode.DISABLED);
        values.put("enableRiskAutomation", true);
        values.put("warningIssuanceMode", WarningIssuanceMode.AUTO_DISABLED);
        values.put("weatherChannelLocalCoverageOnly", true);
        values.put("warngenEnabled", false);
        values.put("warngenStormAnchoringRequired", false);
        values.put("warngenMinVertices", 4);
        values.put("warngenMaxVertices", 20);
        values.put("warngenMaxAreaChunks", 1000);
        values.put("warngenMaxIssueRangeBlocks", 300);
        values.put("warngenMaxBlockInteractRangeSqr", 100);
        values.put("warngenMaxDurationMinutes", 90);
        values.put("warngenPerPlayerCooldownSec", 0);
        values.put("warngenMaxActivePerPlayer", 7);
        values.put("warngenAlertToneRangeBlocks", 0);
        values.put("warngenEnforceConvex", false);
        values.put("warngenAuditFileEnabled", false);
        values.put("warngenPersistAcrossRestart", false);
        values.put("warngenMapRangeBlocks", 600);
        values.put("warngenNWSJurisdictionEnforcement", true);
        values.put("warngenAllowWarnOutsideOwnJurisdiction", false);
        values.put("warngenTrimToCounties", true);
        values.put("severeWatchEnabled", false);
        values.put("severeWatchTickIntervalTicks", 20);
        values.put("severeWatchPlayAlertTone", true);
        values.put("manualTornadoWatchEnabled", false);
        values.put("severeWatchMinRiskLevel", 6);
        Map<String, Object> before = new LinkedHashMap<>();
        // The current values are read first so finally can write them back.
        for (String name : values.keySet()) before.put(name, ServerConfig.class.getField(name).get(null));
        try {
            values.forEach(SettingsRulesTest::set);
            // The mirrors go back to their old values, as in a fresh game, so only the file can bring the new ones.
            for (String name : values.keySet()) ServerConfig.class.getField(name).set(null, before.get(name));
            // The restart reloads the mirrors from the file the setters wrote.
            Game.run("restart");
            for (Map.Entry<String, Object> e : values.entrySet())
                assertEquals(e.getValue(), ServerConfig.class.getField(e.getKey()).get(null), e.getKey());
        } finally {
            // Restoring through the setters also writes the old values back to the file.
            before.forEach(SettingsRulesTest::set);
        }
    }

    /** Calls ServerConfig's setter for the public mirror field of that name. */
    private static void set(String field, Object value) {
        try {
            Field f = ServerConfig.class.getField(field);
            // The setter name is derived from the field name, for example radarDetectionRange to
            // setRadarDetectionRange, with the field's type as its parameter. An int field then
            // takes the boxed Integer from the map, unboxed by invoke.
            ServerConfig.class.getMethod("set" + Character.toUpperCase(field.charAt(0)) + field.substring(1), f.getType())
                    .invoke(null, value);
        } catch (ReflectiveOperationException e) {
            // A missing field or setter fails the test with the field's name.
            throw new AssertionError(field, e);
        }
    }
}
