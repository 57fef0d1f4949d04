package com.norvirex.easaddon.tts;

import com.norvirex.easaddon.config.ClientConfig;
import com.norvirex.easaddon.util.LogHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Points the mod at the recommended TomTTS server.
 *
 * <p>The configured discovery endpoint publishes the current server as
 * {@code {"ttsServer": "https://..."}}. We ask that endpoint on startup and
 * apply whatever it recommends.
 *
 * <p>Runs only on the client, never blocks startup, and on any failure
 * (offline, timeout, malformed reply) it keeps the server already configured.
 * A manually customised server URL is never discovered over.
 */
@OnlyIn(Dist.CLIENT)
public final class TTSServerDiscovery {

    private static final int CONNECT_TIMEOUT_MS = 4_000;
    private static final int READ_TIMEOUT_MS = 6_000;
    // Tiny JSON document - cap the read.
    private static final int MAX_BODY_BYTES = 8_192;

    /**
     * Set once and never reset, so only the first call in a session does anything.
     */
    private static volatile boolean started = false;

    private TTSServerDiscovery() {}

    /**
     * Kick off an async discovery refresh on a daemon thread. Safe to call once
     * at startup; repeat calls are ignored.
     */
    public static void refreshAsync() {
        if (started) {
            return;
        }
        // Marked before the config checks, so a call that finds discovery disabled or skipped
        // still uses up the single attempt.
        started = true;

        String endpoint = ClientConfig.getTtsDiscoveryUrl();
        if (endpoint == null || endpoint.isBlank()) {
            LogHelper.info("[TomTTS] Server discovery disabled (no discovery URL configured)");
            return;
        }

        // Don't bother hitting the network for a user with their own server.
        if (ClientConfig.isTtsServerUrlCustom()) {
            LogHelper.info("[TomTTS] Using your configured TTS server - skipping discovery");
            return;
        }

        // The network round trip runs off the calling thread. Malformed URIs, I/O errors and JSON
        // errors thrown by fetch all land in the catch below, which leaves the current server in
        // place.
        Thread worker = new Thread(() -> {
            try {
                String discovered = fetch(endpoint);
                if (discovered == null) {
                    return; // failure already logged
                }
                // Read before applying so the log line can show both the old and the new address.
                String previous = ClientConfig.getTtsServerUrl();
                ClientConfig.applyDiscoveredTtsServerUrl(discovered);
                if (!discovered.equals(previous)) {
                    LogHelper.info("[TomTTS] Recommended TTS server moved to {} (was {})", discovered, previous);
                } else {
                    LogHelper.info("[TomTTS] Recommended TTS server unchanged");
                }
            } catch (Exception e) {
                // Never let discovery break startup; keep the existing server.
                LogHelper.info("[TomTTS] Could not reach TTS server discovery ({}), keeping {}",
                        e.toString(), ClientConfig.getTtsServerUrl());
            }
        }, "EASAddon-TTS-Discovery");
        // Daemon, so a request still hanging on its timeouts cannot keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Fetch and parse the discovery document, returning the recommended TTS
     * server URL, or {@code null} on any failure.
     */
    private static String fetch(String endpoint) throws Exception {
        // URI.create throws IllegalArgumentException on a malformed string. The worker's catch
        // handles it.
        URI uri = URI.create(endpoint);
        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
            LogHelper.warn("[TomTTS] Discovery URL is not http(s), ignoring: {}", endpoint);
            return null;
        }

        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "easaddon");

            // This call performs the request. Anything other than exactly 200 counts as a failure,
            // including other 2xx codes.
            int status = conn.getResponseCode();
            if (status != 200) {
                LogHelper.info("[TomTTS] Discovery endpoint returned {}", status);
                return null;
            }

            String body;
            try (InputStream is = conn.getInputStream()) {
                // Reads at most 8192 bytes. A longer body is cut off, then fails to parse and
                // throws into the worker's catch.
                byte[] bytes = is.readNBytes(MAX_BODY_BYTES);
                body = new String(bytes, StandardCharsets.UTF_8);
            }

            // Throws if the top level is not a JSON object, for example an array or a bare string.
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (!json.has("ttsServer")) {
                LogHelper.warn("[TomTTS] Discovery document has no 'ttsServer' field");
                return null;
            }

            // getAsString throws on a JSON null, object or array. Numbers and booleans come back
            // as text.
            String value = json.get("ttsServer").getAsString().trim();
            if (value.isEmpty()) {
                return null;
            }

            // Sanity-check it's an http(s) URL before we ever apply it to config.
            URI parsed = URI.create(value);
            String parsedScheme = parsed.getScheme();
            // The host check rejects inputs like "http:foo", which have a valid scheme but no
            // authority.
            if (parsedScheme == null
                    || (!parsedScheme.equalsIgnoreCase("http") && !parsedScheme.equalsIgnoreCase("https"))
                    || parsed.getHost() == null) {
                LogHelper.warn("[TomTTS] Discovery returned an unusable server address: {}", value);
                return null;
            }

            return value;
        } finally {
            // Runs on every return path, including the early null returns and thrown exceptions.
            conn.disconnect();
        }
    }
}
