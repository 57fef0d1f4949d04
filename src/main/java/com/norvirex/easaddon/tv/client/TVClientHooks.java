package com.norvirex.easaddon.tv.client;

import com.norvirex.easaddon.tv.TVChannel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only entry points for the TV.
 */
@OnlyIn(Dist.CLIENT)
public final class TVClientHooks {

    private TVClientHooks() {}

    /**
     * Open the channel-select screen if a player is present.
     */
    public static void openChannelScreen(BlockPos tvPos, TVChannel currentChannel) {
        Minecraft mc = Minecraft.getInstance();
        // With no player loaded, for example on the title screen, nothing opens.
        if (mc.player == null) return;
        mc.setScreen(new ChannelSelectScreen(tvPos, currentChannel));
    }
}
