/*
 * Opens the per-letter name screens and summarises the whole pool, for players allowed to edit it.
 * On init it first checks operator status and closes at once when that fails. Otherwise it lays
 * out 26 letter buttons in two rows of 13 plus a Done button, all centred in a fixed 320 by 180
 * panel. Each letter button opens a CycloneLetterNamesScreen with this screen as its parent, so
 * that screen's Back returns here. Every frame, render reads the current letter from
 * CycloneNameManager and sums the Config pools of A to Z.
 */
package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.Config;
import com.norvirex.easaddon.client.gui.GuiTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * GUI for editing the pool of possible cyclone names, grouped by letter
 */
@OnlyIn(Dist.CLIENT)
public class CycloneNameEditorScreen extends Screen {
    
    private static final int GUI_WIDTH = 320;
    private static final int GUI_HEIGHT = 180;
    
    private final Screen parentScreen;
    private int leftPos, topPos;
    
    public CycloneNameEditorScreen(Screen parentScreen) {
        super(Component.literal("Cyclone Name Pool"));
        this.parentScreen = parentScreen;
    }
    
    /**
     * Grants access when this client runs an integrated server, as in singleplayer; otherwise it
     * needs permission level 2 on the client's player. No player, as outside a world, means no
     * access.
     */
    private boolean checkOperatorStatus() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        
        if (mc.getSingleplayerServer() != null) return true;
        return mc.player.hasPermissions(2);
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Closing before any widget is added sends the player back to the parent without showing
        // the grid; the early return skips the layout.
        if (!checkOperatorStatus()) {
            this.onClose();
            return;
        }
        
        // Top-left corner of the panel, which centres the fixed-size panel on the screen.
        this.leftPos = (this.width - GUI_WIDTH) / 2;
        this.topPos = (this.height - GUI_HEIGHT) / 2;
        
        // Create buttons for each letter in a 2-row flow layout
        int letterButtonSize = 22;
        int letterSpacing = 1;
        
        // Calculate total width needed for 13 letters per row
        int lettersPerRow = 13;
        // 13 buttons of 22 pixels with 12 one-pixel gaps make 298 pixels, so each row starts (320
        // - 298) / 2 = 11 pixels inside the panel.
        int totalRowWidth = lettersPerRow * letterButtonSize + (lettersPerRow - 1) * letterSpacing;
        int letterStartX = leftPos + (GUI_WIDTH - totalRowWidth) / 2;
        
        // Row 1: A-M
        int letterY = topPos + 35;
        for (int i = 0; i < 13; i++) {
            char letter = (char)('A' + i);
            int x = letterStartX + i * (letterButtonSize + letterSpacing);
            
            this.addRenderableWidget(
                Button.builder(
                    Component.literal(String.valueOf(letter)),
                    button -> openLetterScreen(letter)
                ).bounds(x, letterY, letterButtonSize, 20).build()
            );
        }
        
        // Row 2: N-Z
        letterY += 24;
        for (int i = 13; i < 26; i++) {
            char letter = (char)('A' + i);
            // Subtracting 13 restarts the column count so N sits under A and Z under M.
            int x = letterStartX + (i - 13) * (letterButtonSize + letterSpacing);
            
            this.addRenderableWidget(
                Button.builder(
                    Component.literal(String.valueOf(letter)),
                    button -> openLetterScreen(letter)
                ).bounds(x, letterY, letterButtonSize, 20).build()
            );
        }
        
        // Done button
        this.addRenderableWidget(
            Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(leftPos + GUI_WIDTH/2 - 40, topPos + GUI_HEIGHT - 30, 80, 20)
                .build()
        );
    }
    
    private void openLetterScreen(char letter) {
        // Passing this as the parent means the letter screen's Back reopens this screen, whose
        // init then runs again, including the operator check.
        minecraft.setScreen(new CycloneLetterNamesScreen(this, letter));
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(guiGraphics);
        
        // Panel background
        GuiTheme.panel(guiGraphics, leftPos, topPos, GUI_WIDTH, GUI_HEIGHT);
        
        // Title
        guiGraphics.drawCenteredString(this.font, this.title, leftPos + GUI_WIDTH/2, topPos + 10, 0xFFFFFFFF);
        
        // Instructions
        guiGraphics.drawCenteredString(this.font, "Click a letter to view/edit names", leftPos + GUI_WIDTH/2, topPos + 22, 0x808080);
        
        // Stats
        int infoY = topPos + 90;
        guiGraphics.drawCenteredString(this.font, "Current letter index: " + 
            CycloneNameManager.getInstance().getCurrentLetter(), leftPos + GUI_WIDTH/2, infoY, 0xFFFF80);
        
        // Count total names
        int totalNames = 0;
        // Summed every frame, so edits made in a letter screen show as soon as this screen is
        // back.
        for (char c = 'A'; c <= 'Z'; c++) {
            totalNames += Config.getNamesForLetter(c).size();
        }
        guiGraphics.drawCenteredString(this.font, "Total names in pool: " + totalNames, leftPos + GUI_WIDTH/2, infoY + 14, 0x80FF80);
        
        guiGraphics.drawCenteredString(this.font, "Names are randomly selected from each letter's pool", leftPos + GUI_WIDTH/2, infoY + 32, 0x707070);
        
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }
    
    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
