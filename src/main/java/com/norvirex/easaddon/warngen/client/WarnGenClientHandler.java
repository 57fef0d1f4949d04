/*
 * Opens a WarnGenScreen from an OpenWarnGenScreenPacket, passing the packet's block position and
 * limits through unchanged with no parent screen. The screen change runs through Minecraft.execute
 * on the client thread.
 */
package com.norvirex.easaddon.warngen.client;

import com.norvirex.easaddon.warngen.network.WarnGenNetworkPackets;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side packet handler that routes {@link WarnGenNetworkPackets.OpenWarnGenScreenPacket}
 * into a {@link WarnGenScreen}.
 */
@OnlyIn(Dist.CLIENT)
public final class WarnGenClientHandler {

    /**
     * Only has static members, so it is never instantiated.
     */
    private WarnGenClientHandler() {}

    public static void openScreen(WarnGenNetworkPackets.OpenWarnGenScreenPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        // The parent argument is null because this screen is opened from a packet, not from
        // another screen.
        mc.execute(() -> mc.setScreen(new WarnGenScreen(
                null,
                packet.easBlockPos(),
                packet.maxVertices(),
                packet.maxDurationMin(),
                packet.mapRangeBlocks(),
                packet.stormAnchoringRequired()
        )));
    }
}
