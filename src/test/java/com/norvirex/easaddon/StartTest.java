/*
 * Checks that the mod starts up in the shared game: its registries, payloads, commands and server
 * config file. It also checks that towns are saved to towns.json and reloaded across a restart,
 * that town creation is refused to a non-operator on a server, and that PMWeather storms reach the
 * spotter list. One test starts the launcher as a separate process under Latin-1 to check how the
 * towns file is encoded.
 */
package com.norvirex.easaddon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The mod starts, towns, storm tracking and the PMWeather addon registration. */
class StartTest {
    /**
     * Given to the separately launched JVM, so its default file encoding is Latin-1.
     */
    private static final List<String> LATIN_1 = List.of("-Dfile.encoding=ISO-8859-1");

    @Test
    void modStartsWithRegistriesPayloadsAndCommands() {
        Game.host();
        assertNotNull(BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("easaddon", "eas_alert")));
        assertNotNull(BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("easaddon", "eas_block")));
        assertNotNull(NetworkRegistry.get(ResourceLocation.fromNamespaceAndPath("easaddon", "warning_sync")));
        // The server config must already exist under the world's serverconfig directory.
        assertTrue(Files.exists(Game.worldDir().resolve("serverconfig/easaddon-server.toml")));
        String out = Game.run("/easaddon town list", "/spotter list");
        // An unregistered command would print this message, so its absence shows both command
        // trees exist.
        assertFalse(out.contains("Unknown or incomplete command"), out);
    }

    @Test
    void townsAreCreatedSavedAndLoadedAtStart() throws Exception {
        // Alpha is created without coordinates and Beta at (50, 64, 50); Beta is made a child of
        // Alpha.
        String out = Game.run("/easaddon town create Alpha 200", "/easaddon town create Beta 100 50 64 50",
                "/easaddon town setnws Alpha true", "/easaddon town setparent Beta Alpha", "/easaddon town info Beta",
                "/easaddon town list");
        assertTrue(out.contains("Created town 'Alpha'"), out);
        assertTrue(out.contains("Beta"), out);
        // towns.json is written as towns change, before any restart.
        String json = Files.readString(Game.worldDir().resolve("easaddon/towns.json"));
        assertTrue(json.contains("\"Alpha\"") && json.contains("\"Beta\""), json);
        out = Game.run("restart", "/easaddon town list");
        assertTrue(out.contains("Alpha") && out.contains("Beta"), out);
        out = Game.run("/easaddon town delete Beta", "/easaddon town list");
        // lastIndexOf limits the check to the last town list, after Beta's deletion.
        assertFalse(out.substring(out.lastIndexOf("town list")).contains("Beta"), out);
    }

    @Test
    void townsFileIsUtf8OnALatin1ServerAndOneThatFailsToLoadIsNotOverwritten() throws Exception {
        Path dir = Files.createTempDirectory("easaddon-latin1");
        Path file = dir.resolve("world/easaddon/towns.json");
        Files.createDirectories(dir.resolve("config"));
        // The child game gets the same client config, so its TTS address also points at
        // Game.LOCAL_TTS.
        Files.copy(Game.host().gameDir.resolve("config/easaddon-client.toml"), dir.resolve("config/easaddon-client.toml"));
        Game.launch(LATIN_1, dir, "/easaddon town create \"Z\u00fcrich\" 100");
        String json = Files.readString(file);
        // Files.readString decodes as UTF-8, so finding the name shows the file is UTF-8 despite
        // the Latin-1 default.
        assertTrue(json.contains("\"Z\u00fcrich\""), json);
        // The same towns as a build before UTF-8 wrote them on this server: read as UTF-8, the load fails.
        byte[] old = json.getBytes(StandardCharsets.ISO_8859_1);
        // Re-encoded as Latin-1, the ü becomes a single byte that is not valid UTF-8.
        Files.write(file, old);
        Game.launch(LATIN_1, dir, "/easaddon town create Beta 100");
        // Creating Beta would save the towns, so identical bytes show the unreadable file was
        // kept.
        assertArrayEquals(old, Files.readAllBytes(file));
    }

    @Test
    void nonOperatorIsRefusedTownCreationOnAServer() {
        // Bob joins as a plain player on a dedicated server, so the create command must fail.
        String out = Game.run("restart server", "join Bob", "/easaddon town create Gamma 100");
        try {
            assertFalse(out.contains("Created town 'Gamma'"), out);
        } finally {
            // Switching back to single player keeps later tests off the server setup.
            Game.run("restart single");
        }
    }

    @Test
    void stormsFromPMWeatherAreTrackedBySpotters() {
        String out = Game.run("storm add 0 300 300", "tick 3", "/spotter list");
        // A storm of type 0 is listed as a Supercell once the ticks have let the spotter list pick
        // it up.
        assertTrue(out.contains("Supercell"), out);
        String id = out.replaceAll("(?s).*storm (\\d+) added.*", "$1");
        out = Game.run("/spotter confirm tornado " + id, "/spotter report hail " + id + " 3",
                "storm remove " + id, "tick 3", "/spotter list");
        // The trailing space stops a longer id that begins with the same digits from matching.
        assertFalse(out.substring(out.lastIndexOf("spotter list")).contains("#" + id + " "), out);
    }
}
