package com.norvirex.easaddon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Issue 2: the mod starts, towns, storm tracking and the PMWeather addon registration. */
class StartTest {

    @Test
    void modStartsWithRegistriesPayloadsAndCommands() {
        Game.host();
        assertNotNull(BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("easaddon", "eas_alert")));
        assertNotNull(BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("easaddon", "eas_block")));
        assertNotNull(NetworkRegistry.get(ResourceLocation.fromNamespaceAndPath("easaddon", "warning_sync")));
        assertTrue(Files.exists(Game.worldDir().resolve("serverconfig/easaddon-server.toml")));
        String out = Game.run("/easaddon town list", "/spotter list");
        assertFalse(out.contains("Unknown or incomplete command"), out);
    }

    @Test
    void townsAreCreatedSavedAndLoadedAtStart() throws Exception {
        String out = Game.run("/easaddon town create Alpha 200", "/easaddon town create Beta 100 50 64 50",
                "/easaddon town setnws Alpha true", "/easaddon town setparent Beta Alpha", "/easaddon town info Beta",
                "/easaddon town list");
        assertTrue(out.contains("Created town 'Alpha'"), out);
        assertTrue(out.contains("Beta"), out);
        String json = Files.readString(Game.worldDir().resolve("easaddon/towns.json"));
        assertTrue(json.contains("\"Alpha\"") && json.contains("\"Beta\""), json);
        out = Game.run("restart", "/easaddon town list");
        assertTrue(out.contains("Alpha") && out.contains("Beta"), out);
        out = Game.run("/easaddon town delete Beta", "/easaddon town list");
        assertFalse(out.substring(out.lastIndexOf("town list")).contains("Beta"), out);
    }

    @Test
    void nonOperatorIsRefusedTownCreationOnAServer() {
        String out = Game.run("restart server", "join Bob", "/easaddon town create Gamma 100");
        try {
            assertFalse(out.contains("Created town 'Gamma'"), out);
        } finally {
            Game.run("restart single");
        }
    }

    @Test
    void stormsFromPMWeatherAreTrackedBySpotters() {
        String out = Game.run("storm add 0 300 300", "tick 3", "/spotter list");
        assertTrue(out.contains("Supercell"), out);
        String id = out.replaceAll("(?s).*storm (\\d+) added.*", "$1");
        out = Game.run("/spotter confirm tornado " + id, "/spotter report hail " + id + " 3",
                "storm remove " + id, "tick 3", "/spotter list");
        assertFalse(out.substring(out.lastIndexOf("spotter list")).contains("#" + id + " "), out);
    }
}
