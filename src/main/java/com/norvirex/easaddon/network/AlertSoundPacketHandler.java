package com.norvirex.easaddon.network;

import com.norvirex.easaddon.AttentionToneClient;
import com.norvirex.easaddon.config.ClientConfig;
import com.norvirex.easaddon.tts.TomTTSClient;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Handler that processes alert sound packets on the client side.
 */
@OnlyIn(Dist.CLIENT)
public class AlertSoundPacketHandler {

    /**
     * Handle receiving an alert packet on the client.
     * Only plays attention tone if Tom is not currently speaking a higher/equal priority message.
     */
    public static void handleClient(boolean fromTV, int priority, BlockPos sourcePos) {
        // Check if alert volume is enabled
        float volume = ClientConfig.getAlertVolume();
        // Zero or negative alert volume skips the tone entirely, before any priority check.
        if (volume <= 0.0f) {
            return; // Audio disabled
        }

        // Check if Tom is currently speaking at a higher or equal priority
        if (TomTTSClient.isPlayingPublic()) {
            // The priority is only consulted while Tom is actually playing. When idle, the tone
            // always plays if volume is above zero.
            int currentPriority = TomTTSClient.getCurrentPriority();
            // Equal priority also suppresses the tone. For example, Tom speaking at 2 blocks an
            // alert at 2, so only a strictly higher alert plays over speech.
            if (currentPriority >= priority) {
                // Tom is speaking something more important - don't play attention tone
                return;
            }
        }

        // Only bind to TV if the pos is not BlockPos.ZERO
        BlockPos boundTvPos = BlockPos.ZERO.equals(sourcePos) ? null : sourcePos;

        // Only play NWR tone if the source is a TV AND the config allows it
        AttentionToneClient.playIntro(boundTvPos, volume, (fromTV && ClientConfig.useNwrAttentionTone()));
    }
}
