/*
 * Client-only screen for editing the radar ranges, the cyclone naming mode and two gameplay
 * toggles. The constructor copies current values from Config and ServerConfig into fields, and the
 * widgets built in init edit those fields. The two gameplay toggles write to ServerConfig as soon
 * as they are clicked. The ranges and naming mode reach Config only when Done passes its check.
 * Range fields validate on each edit through responders, and the timed message set by showMessage
 * is both drawn by render and consulted by onDone to hold the screen open.
 */
package com.norvirex.easaddon.client;

import com.norvirex.easaddon.Config;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.cyclone.CycloneNameEditorScreen;
import com.norvirex.easaddon.cyclone.CycloneNameManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Server Settings screen - allows configuration of server-wide settings.
 */
@OnlyIn(Dist.CLIENT)
public class ServerSettingsScreen extends Screen {

    private static final int BUTTON_WIDTH = 310;
    private static final int BUTTON_HEIGHT = 20;
    private static final int SPACING = 24;

    /**
     * Values are read once here, not in init, so when init runs again on a resize the widgets are
     * refilled from the edited fields rather than from Config.
     */
    public ServerSettingsScreen(Screen parentScreen) {
        super(Component.literal("EAS Addon - Server Settings"));
        this.parentScreen = parentScreen;

        // Load current values from config
        this.currentDetectionRange = Config.getRadarDetectionRange();
        this.currentDisplayRange = Config.getRadarDisplayRange();
        this.currentNamingMode = Config.getCycloneNamingMode();
        this.currentRiskAutomation = ServerConfig.enableRiskAutomation;
        this.currentTownCreationRequiresOp = ServerConfig.townCreationRequiresOp;
    }

    private final Screen parentScreen;

    /**
     * These hold the last accepted values; a rejected entry in a text field never overwrites them,
     * so Done saves the last in-range number.
     */
    private int currentDetectionRange;
    private int currentDisplayRange;
    private Config.CycloneNamingMode currentNamingMode;
    private boolean currentRiskAutomation;
    private boolean currentTownCreationRequiresOp;

    private EditBox detectionRangeField;
    private EditBox displayRangeField;


    /**
     * Null means nothing is shown. The same slot carries green status text, which onDone tells
     * apart from validation errors only by its wording.
     */
    private String errorMessage = null;
    private long errorTime = 0;
    private int errorColor = 0xFF5555;

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        int y = 40;

        // === Tornado Radar Settings ===

        // Tornado Radar Detection Range input
        int fieldWidth = 50;
        // Both fields are 50 wide and centred; render places their labels at centerX - 100 and the
        // range hints at centerX + 30 so the text sits on either side.
        detectionRangeField = new EditBox(font, centerX - fieldWidth / 2, y, fieldWidth, 18, Component.literal("Detection"));
        // The value is set before the responder is attached, so filling the field does not trigger
        // validation or a message.
        detectionRangeField.setValue(String.valueOf(currentDetectionRange));
        // Four characters are enough for both upper limits; a value such as 9999 still fits and is
        // rejected by the responder.
        detectionRangeField.setMaxLength(4);
        detectionRangeField.setResponder(this::onDetectionValueChanged);
        this.addRenderableWidget(detectionRangeField);
        y += SPACING;

        // Tornado Radar Display Range input
        displayRangeField = new EditBox(font, centerX - fieldWidth / 2, y, fieldWidth, 18, Component.literal("Display"));
        displayRangeField.setValue(String.valueOf(currentDisplayRange));
        displayRangeField.setMaxLength(4);
        displayRangeField.setResponder(this::onDisplayValueChanged);
        this.addRenderableWidget(displayRangeField);
        y += SPACING;

        // Cyclone Naming Mode toggle
        this.addRenderableWidget(Button.builder(
            Component.literal(getNamingModeText()),
            btn -> {
                // Only the local mode changes here; Config receives it in onDone, so leaving
                // without Done discards the choice.
                cycleNamingMode();
                btn.setMessage(Component.literal(getNamingModeText()));
            }
        ).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        y += SPACING;

        // Name Pool Editor button
        int halfButton = BUTTON_WIDTH / 2 - 2;
        this.addRenderableWidget(Button.builder(
            Component.literal("Edit Name Pool..."),
            btn -> minecraft.setScreen(new CycloneNameEditorScreen(this))
        ).bounds(centerX - BUTTON_WIDTH / 2, y, halfButton, BUTTON_HEIGHT).build());

        // Reset Names button
        this.addRenderableWidget(Button.builder(
            Component.literal("Reset Names"),
            btn -> {
                // Clearing happens immediately and is not undone by leaving the screen. The green
                // confirmation contains none of the words onDone checks, so it does not block
                // Done.
                CycloneNameManager.getInstance().clearAllNames();
                showMessage("All assigned names cleared", 0x55FF55);
            }
        ).bounds(centerX - BUTTON_WIDTH / 2 + halfButton + 4, y, halfButton, BUTTON_HEIGHT).build());
        y += SPACING;

        // === Gameplay Settings ===

        // Risk Automation toggle
        this.addRenderableWidget(Button.builder(
            Component.literal(getRiskAutomationText()),
            btn -> {
                // Unlike the range and naming settings, this toggle is written to ServerConfig at
                // once, so closing without Done keeps it.
                currentRiskAutomation = !currentRiskAutomation;
                btn.setMessage(Component.literal(getRiskAutomationText()));
                // Apply immediately
                ServerConfig.setEnableRiskAutomation(currentRiskAutomation);
            }
        ).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        y += SPACING;

        // Town Creation Requires Op toggle
        this.addRenderableWidget(Button.builder(
            Component.literal(getTownCreationRequiresOpText()),
            btn -> {
                currentTownCreationRequiresOp = !currentTownCreationRequiresOp;
                btn.setMessage(Component.literal(getTownCreationRequiresOpText()));
                // Apply immediately
                ServerConfig.setTownCreationRequiresOp(currentTownCreationRequiresOp);
            }
        ).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        y += SPACING;

        // The extra 8 pixels set the sub-menu button apart from the toggle rows above.
        y += 8;

        // === Hazard Warning Sub-Menu ===
        this.addRenderableWidget(Button.builder(
            Component.literal("WarnGen / Auto-Watch Settings…"),
            btn -> minecraft.setScreen(new WarnGenSettingsScreen(this))
        ).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        // Done button
        this.addRenderableWidget(Button.builder(Component.literal("Done"), btn -> onDone())
                .bounds(centerX - 100, this.height - 28, 200, BUTTON_HEIGHT).build());
    }

    private String getRiskAutomationText() {
        return "Auto Outlook Generation: " + (currentRiskAutomation ? "§aON" : "§cOFF");
    }

    private String getTownCreationRequiresOpText() {
        return "Town Creation Requires Op: " + (currentTownCreationRequiresOp ? "§aON" : "§cOFF");
    }

    /**
     * Clicks cycle AUTOMATIC → MANUAL → DISABLED → AUTOMATIC. The switch has no default, so a new
     * enum constant makes this and getNamingModeText fail to compile until it is handled.
     */
    private void cycleNamingMode() {
        currentNamingMode = switch (currentNamingMode) {
            case AUTOMATIC -> Config.CycloneNamingMode.MANUAL;
            case MANUAL -> Config.CycloneNamingMode.DISABLED;
            case DISABLED -> Config.CycloneNamingMode.AUTOMATIC;
        };
    }

    private String getNamingModeText() {
        String modeName = switch (currentNamingMode) {
            case AUTOMATIC -> "Automatic";
            case MANUAL -> "Manual";
            case DISABLED -> "Disabled";
        };
        return "Cyclone Naming: " + modeName;
    }

    /**
     * Example: typing "100" shows the minimum message and keeps the old range. An empty field or
     * "12a" throws NumberFormatException and shows "Enter a valid number". "512" is stored and
     * clears any message, including a green one.
     */
    private void onDetectionValueChanged(String value) {
        try {
            int val = Integer.parseInt(value);
            if (val < 256) {
                showMessage("Detection range minimum: 256", 0xFF5555);
            } else if (val > 2048) {
                showMessage("Detection range maximum: 2048", 0xFF5555);
            } else {
                currentDetectionRange = val;
                errorMessage = null;
            }
        } catch (NumberFormatException e) {
            showMessage("Enter a valid number", 0xFF5555);
        }
    }

    /**
     * Same scheme as the detection field, but the upper bound is 4096. For example, "3000" is
     * accepted here but would be rejected by the detection field.
     */
    private void onDisplayValueChanged(String value) {
        try {
            int val = Integer.parseInt(value);
            if (val < 256) {
                showMessage("Display range minimum: 256", 0xFF5555);
            } else if (val > 4096) {
                showMessage("Display range maximum: 4096", 0xFF5555);
            } else {
                currentDisplayRange = val;
                errorMessage = null;
            }
        } catch (NumberFormatException e) {
            showMessage("Enter a valid number", 0xFF5555);
        }
    }

    /**
     * The timestamp lets render hide the message after three seconds.
     */
    private void showMessage(String message, int color) {
        this.errorMessage = message;
        this.errorTime = System.currentTimeMillis();
        this.errorColor = color;
    }

    /**
     * Called when Done is clicked - save config values before closing
     */
    private void onDone() {
        // Stay on the screen while a validation error is visible
        if (errorMessage != null && (errorMessage.contains("minimum") || errorMessage.contains("maximum") || errorMessage.contains("valid"))) {
            // The check relies on the error texts containing "minimum", "maximum" or "valid". Once
            // render has cleared an expired message, Done goes ahead and saves the last accepted
            // numbers, not whatever the field shows.
            return;
        }

        // All three values are written before leaving, and the screen closes only after they are
        // stored.
        Config.setRadarDetectionRange(currentDetectionRange);
        Config.setRadarDisplayRange(currentDisplayRange);
        Config.setCycloneNamingMode(currentNamingMode);

        onClose();
    }

    @Override
    public void onClose() {
        // Nothing is saved here, so any path that ends in onClose without onDone drops unsaved
        // range and mode edits.
        minecraft.setScreen(parentScreen);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Render semi-transparent background
        this.renderTransparentBackground(guiGraphics);

        // Label rows start at 44, four pixels below the field at 40, so the text lines up with the
        // 18-high boxes; SPACING keeps the second row in step with the second field.
        int centerX = this.width / 2;

        // Title
        guiGraphics.drawCenteredString(this.font, this.title, centerX, 15, 0xFFFFFFFF);

        // Line under title
        guiGraphics.fill(centerX - BUTTON_WIDTH / 2, 27, centerX + BUTTON_WIDTH / 2, 29, 0xFFFF9000);

        // Draw labels next to the input fields
        int y = 44;

        // Detection Range label
        guiGraphics.drawString(font, "Detection Range:", centerX - 100, y, 0xAAAAAA, false);
        guiGraphics.drawString(font, "(256-2048)", centerX + 30, y, 0x666666, false);
        y += SPACING;

        // Display Range label
        guiGraphics.drawString(font, "Display Range:", centerX - 100, y, 0xAAAAAA, false);
        guiGraphics.drawString(font, "(256-4096)", centerX + 30, y, 0x666666, false);

        // Error message if visible
        if (errorMessage != null) {
            long elapsed = System.currentTimeMillis() - errorTime;
            // A message lasts 3000 ms from showMessage. The reset to null happens only while a
            // frame is rendered, and that reset is what releases the Done check.
            if (elapsed < 3000) {
                guiGraphics.drawCenteredString(this.font, errorMessage, centerX, this.height - 50, errorColor);
            } else {
                errorMessage = null;
            }
        }

        // Render widgets (buttons)
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty so the background drawn at the start of render is not drawn again over the labels
     * when super.render runs.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }
}
