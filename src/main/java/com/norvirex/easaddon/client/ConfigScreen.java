/*
 * Top-level settings menu with one button into ClientSettingsScreen and one into
 * ServerSettingsScreen. Each button opens a fresh instance with this screen as its parent. The
 * server button is enabled only if the operator check made at construction passed. init stores the
 * column's left edge and width, which render reuses to align the title rule and the section
 * labels.
 */
package com.norvirex.easaddon.client;

import com.norvirex.easaddon.client.gui.GuiTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ConfigScreen extends Screen {

    private static final int BUTTON_WIDTH = 310;
    private static final int BUTTON_HEIGHT = 20;

    private final Screen parentScreen;
    private boolean isOperator;
    private int leftEdge;
    private int buttonWidth;

    public ConfigScreen(Screen parentScreen) {
        super(Component.literal("EAS Addon Configuration"));
        this.parentScreen = parentScreen;
        // Checked once. If permissions change while this screen is open, the server button keeps
        // its state until a new ConfigScreen is built.
        this.isOperator = checkOperatorStatus();
    }

    /**
     * With no player, the result is false. Singleplayer, with its integrated server, counts as
     * operator without a permission check. Otherwise the player must be in the connection's player
     * list and hold permission level 2.
     */
    private boolean checkOperatorStatus() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;

        if (mc.getSingleplayerServer() != null) {
            return true;
        }

        ClientPacketListener connection = mc.getConnection();
        if (connection != null) {
            PlayerInfo playerInfo = connection.getPlayerInfo(mc.player.getUUID());
            if (playerInfo != null) {
                return mc.player.hasPermissions(2);
            }
        }

        return false;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        // Recomputed on every init so the column follows the current screen width. render reads
        // both of these fields.
        buttonWidth = GuiTheme.fitWidth(this.width, BUTTON_WIDTH);
        leftEdge = centerX - buttonWidth / 2;
        int y = 50;

        addRenderableWidget(Button.builder(
                Component.literal("Client Settings..."),
                button -> minecraft.setScreen(new ClientSettingsScreen(this))
        ).bounds(leftEdge, y, buttonWidth, BUTTON_HEIGHT).build());
        // The larger gap leaves room for the Server Options label drawn at 87.
        y += 50;

        Button serverButton = Button.builder(
                Component.literal("Server Settings..."),
                button -> minecraft.setScreen(new ServerSettingsScreen(this))
        ).bounds(leftEdge, y, buttonWidth, BUTTON_HEIGHT).build();
        serverButton.active = isOperator;
        addRenderableWidget(serverButton);

        addRenderableWidget(Button.builder(
                Component.literal("Done"),
                button -> onClose()
        ).bounds(centerX - 100, this.height - 28, 200, BUTTON_HEIGHT).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(guiGraphics);

        int centerX = this.width / 2;
        guiGraphics.drawCenteredString(this.font, this.title, centerX, 15, 0xFFFFFFFF);
        guiGraphics.fill(leftEdge, 27, leftEdge + buttonWidth, 29, 0xFFFF9000);

        // Each label sits 13 pixels above its button (37 over 50, 87 over 100), and §n underlines
        // the text.
        guiGraphics.drawString(this.font, "§nClient Options", leftEdge, 37, 0xFFFFFF, false);
        guiGraphics.drawString(this.font, "§nServer Options", leftEdge, 87, 0xFFFFFF, false);

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }
}
