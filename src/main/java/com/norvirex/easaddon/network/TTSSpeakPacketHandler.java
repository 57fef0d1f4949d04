package com.norvirex.easaddon.network;

import com.norvirex.easaddon.config.ClientConfig;
import com.norvirex.easaddon.tts.TomTTSClient;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Handles TTS speak packets on the client side.
 */
@OnlyIn(Dist.CLIENT)
public class TTSSpeakPacketHandler {

    /**
     * Handle a TTS speak packet on the client.
     * Handles empty strings as stop requests, "__MUTE__" as mute request, and "__UNMUTE__" as unmute request.
     */
    public static void handleClient(String text, BlockPos tvPos, int priority) {
        // Null or empty text is checked first, so a stop never reaches the marker checks or speak.
        if (text == null || text.isEmpty()) {
            // Empty string signals a stop request
            TomTTSClient.stopPlayback();
            return;
        }

        // Check for special mute marker
        if ("__MUTE__".equals(text)) {
            TomTTSClient.mutePlayback();
            return;
        }

        // Check for special unmute marker
        if ("__UNMUTE__".equals(text)) {
            // Unmute uses the current config volume rather than the volume in effect before
            // muting.
            float volume = ClientConfig.getTomVolume();
            TomTTSClient.unmutePlayback(volume);
            return;
        }

        // Zero or negative Tom volume drops the message. It is not stored or replayed later.
        float volume = ClientConfig.getTomVolume();
        // Only speak when TTS is enabled
        if (volume > 0.0f) {
            // Play through TomTTSClient with TV position and priority for audio effects
            TomTTSClient.speak(text, volume, tvPos, priority);
        }
    }
}
