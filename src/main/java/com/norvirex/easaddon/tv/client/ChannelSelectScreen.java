/*
 * Shows a centred panel with one button per TVChannel value, in enum order, plus a Close button.
 * Clicking a channel sends the TV's block position and the chosen channel to the server through
 * TVChannelChangePacket, then closes the screen. The current channel, fixed when the screen is
 * built, is marked in green and named in the header. While the mouse is over a channel row, that
 * channel's description is drawn above the Close button.
 */
package com.norvirex.easaddon.tv.client;

import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.network.TVChannelChangePacket;
import com.norvirex.easaddon.tv.TVChannel;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Channel selection GUI.
 *
 * Sends the chosen {@link TVChannel} back to the server via
 * {@link TVChannelChangePacket}.
 */
@OnlyIn(Dist.CLIENT)
public class ChannelSelectScreen extends Screen {

    private static final int GUI_WIDTH = 220;
    /**
     * The panel grows by 30 pixels for each channel. With four channels it is 60 + 120 = 180
     * pixels high.
     */
    private static final int GUI_HEIGHT = 60 + 30 * TVChannel.values().length;

    private final BlockPos tvPos;
    private final TVChannel currentChannel;

    private int leftPos;
    private int topPos;

    public ChannelSelectScreen(BlockPos tvPos, TVChannel currentChannel) {
        super(Component.literal("TV Channel"));
        this.tvPos = tvPos;
        this.currentChannel = currentChannel;
    }

    @Override
    protected void init() {
        super.init();
        // Integer division centres the panel. This is recomputed on every init, so a resized
        // window puts it back in the centre.
        this.leftPos = (this.width - GUI_WIDTH) / 2;
        this.topPos = (this.height - GUI_HEIGHT) / 2;

        // The first row starts 35 pixels below the top and each later row is 28 pixels lower, a
        // 20-pixel button plus an 8-pixel gap. The hover check in render uses the same numbers.
        int buttonY = this.topPos + 35;
        for (TVChannel channel : TVChannel.values()) {
            boolean isCurrent = channel == this.currentChannel;
            String label = (isCurrent ? "§a▶ " : "§f") + channel.getDisplayName();

            // Each loop pass gets its own copy of the channel for the click handler to use.
            TVChannel target = channel;
            addRenderableWidget(Button.builder(Component.literal(label), (button) -> selectChannel(target))
                    .bounds(this.leftPos + 15, buttonY, GUI_WIDTH - 30, 20)
                    .build());
            buttonY += 28;
        }

        addRenderableWidget(Button.builder(Component.literal("Close"), (button) -> onClose())
                .bounds(this.leftPos + (GUI_WIDTH / 2) - 30, this.topPos + GUI_HEIGHT - 25, 60, 18)
                .build());
    }

    private void selectChannel(TVChannel channel) {
        TVChannelChangePacket.sendToServer(this.tvPos, channel);
        // The screen closes right after the packet is sent, without waiting for any reply.
        onClose();
    }

    /**
     * Left empty so that super.render does not draw the background a second time over the panel.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(guiGraphics);

        GuiTheme.panel(guiGraphics, this.leftPos, this.topPos, GUI_WIDTH, GUI_HEIGHT);

        guiGraphics.drawCenteredString(this.font, "Select TV Channel", this.leftPos + GUI_WIDTH / 2, this.topPos + 10, -1);
        guiGraphics.drawCenteredString(this.font, "§7Current: " + this.currentChannel.getDisplayName(),
                this.leftPos + GUI_WIDTH / 2, this.topPos + 22, 0xAAAAAA);

        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Show a tooltip-like description for the currently hovered button row
        int idx = Math.floorDiv(mouseY - (this.topPos + 35), 28);
        // floorDiv makes positions above the first row negative, and those fail the idx >= 0
        // check. Each row also covers its 8-pixel gap, so mouseY = topPos + 35 + 30 gives idx 1
        // even though it lies between buttons.
        if (idx >= 0 && idx < TVChannel.values().length && mouseX >= this.leftPos + 15 && mouseX <= this.leftPos + GUI_WIDTH - 15) {
            TVChannel hovered = TVChannel.values()[idx];
            guiGraphics.drawCenteredString(this.font, "§7" + hovered.getDescription(),
                    this.leftPos + GUI_WIDTH / 2, this.topPos + GUI_HEIGHT - 40, 0xDDDDDD);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
