// Stand-in for the outside Tom TTS server program (not part of the mod): a small HTTP server on 127.0.0.1 that
// speaks the text POSTed to /speak with Debian's espeak-ng and answers the WAV, caching by text in memory.
// GET /tts-server.json answers a discovery document pointing at itself ({"ttsServer":"http://127.0.0.1:PORT"}).
// Run: java -cp target/classes tts.TtsServer [port]   (default port 5002; 0 picks a free port)
package tts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class TtsServer {
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();
    private final HttpServer http;

    private TtsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/speak", this::speak);
        http.createContext("/tts-server.json", ex -> {
            byte[] json = ("{\"ttsServer\":\"" + url() + "\"}").getBytes(StandardCharsets.UTF_8);
            answer(ex, "GET".equals(ex.getRequestMethod()) ? 200 : 405, "application/json", json, "discovery");
        });
        http.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "tts-server"); t.setDaemon(true); return t; }));
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static TtsServer start(int port) throws IOException {
        TtsServer s = new TtsServer(port);
        s.http.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        TtsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 5002);
        System.out.println("[tts] listening on " + s.url() + " (POST text to /speak)");
        // The server's own threads are daemons: keep the JVM up until killed.
        try { Thread.currentThread().join(); } catch (InterruptedException ignored) {}
    }

    private void speak(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { answer(ex, 405, "text/plain", "POST text here\n".getBytes(), "-"); return; }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) { answer(ex, 400, "text/plain", "empty text\n".getBytes(), "-"); return; }
        boolean cached = cache.containsKey(text);
        try {
            byte[] wav = cache.computeIfAbsent(text, TtsServer::synthesize);
            answer(ex, 200, "audio/wav", wav, (cached ? "cached " : "new ") + quote(text));
        } catch (RuntimeException e) {
            answer(ex, 500, "text/plain", (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8), "failed " + quote(text) + ": " + e.getMessage());
        }
    }

    /** espeak-ng writes the WAV to a temp file (so its header carries the real sizes); the text goes in on stdin. */
    private static byte[] synthesize(String text) {
        Path wav = null;
        try {
            wav = Files.createTempFile("tts-", ".wav");
            Process p = new ProcessBuilder("espeak-ng", "-v", "en-us", "-w", wav.toString(), "--stdin")
                    .redirectErrorStream(true).start();
            try (OutputStream in = p.getOutputStream()) { in.write(text.getBytes(StandardCharsets.UTF_8)); }
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (p.waitFor() != 0) throw new IOException("espeak-ng failed: " + out);
            return Files.readAllBytes(wav);
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        } finally {
            if (wav != null) try { Files.deleteIfExists(wav); } catch (IOException ignored) {}
        }
    }

    private static void answer(HttpExchange ex, int status, String type, byte[] body, String note) throws IOException {
        System.out.println("[tts] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status + " " + body.length + " bytes " + note);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static String quote(String text) {
        return "\"" + (text.length() > 60 ? text.substring(0, 57) + "..." : text) + "\"";
    }
}
