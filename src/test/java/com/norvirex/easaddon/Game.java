package com.norvirex.easaddon;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.host.Launcher;

/**
 * The game as the launcher starts it, shared by every test in this JVM (the mod loads once, as in the game).
 * {@link #run} feeds host lines to it and returns what they printed.
 */
public final class Game {
    /** A TTS address on this machine where nothing listens. */
    public static final String LOCAL_TTS = "http://127.0.0.1:1";
    private static Launcher host;

    private Game() {}

    public static synchronized Launcher host() {
        if (host == null) {
            try {
                Path dir = Files.createTempDirectory("easaddon-test");
                // Tom's TTS server is set to this machine before the game starts, so nothing calls the default address.
                Files.createDirectories(dir.resolve("config"));
                Files.writeString(dir.resolve("config/easaddon-client.toml"),
                        "ttsServerUrl = \"" + LOCAL_TTS + "\"\nttsServerUrlIsCustom = true\n");
                host = new Launcher(dir);
                host.start(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /** Runs host lines (chat, ticks, blocks, storms, screens) and returns their output. */
    public static synchronized String run(String... lines) {
        Launcher h = host();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new Tee(out, captured), true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                System.out.println("> " + line);
                try {
                    h.run(line);
                } catch (Exception e) {
                    System.out.println("[host] " + e);
                }
                Minecraft.getInstance().runTasks();
            }
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** Starts the launcher as its own program on dir, with these java options, feeds it lines and returns what it printed. */
    public static String launch(List<String> javaOptions, Path dir, String... lines) throws Exception {
        Path conf = dir.resolve("alsoft.conf");
        Files.writeString(conf, "drivers=wave\n[wave]\nfile=" + dir.resolve("sound.wav") + "\n");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(javaOptions);
        command.addAll(List.of("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "net.minecraft.host.Launcher", "--dir", dir.toString()));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().put("ALSOFT_CONF", conf.toString());
        Process p = pb.start();
        try (var in = p.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS)) throw new IllegalStateException("the launcher did not quit: " + out);
        return out;
    }

    public static Path worldDir() {
        return host().gameDir.resolve("world");
    }

    private static final class Tee extends OutputStream {
        private final OutputStream a, b;
        Tee(OutputStream a, OutputStream b) { this.a = a; this.b = b; }
        @Override public void write(int c) throws java.io.IOException { a.write(c); b.write(c); }
    }
}
