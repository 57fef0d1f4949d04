/*
 * Lets the player edit client options: two volume sliders, three on/off toggles and a TTS server
 * URL field. Volumes take effect while dragging, because each move writes ClientConfig's field and
 * notifies the matching sound client. The toggles and URL change only this screen's copies.
 * applySettings pushes everything through ClientConfig's setters once, whether the screen closes
 * or is replaced. init can run again on the same instance, so widgets are rebuilt from the stored
 * copies rather than from ClientConfig.
 */
package com.norvirex.easaddon.client;

import com.norvirex.easaddon.AttentionToneClient;
import com.norvirex.easaddon.config.ClientConfig;
import com.norvirex.easaddon.tts.TomTTSClient;

import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientSettingsScreen extends Screen {

    private static final int BUTTON_WIDTH = 310;
    private static final int BUTTON_HEIGHT = 20;
    private static final int SPACING = 24;

    private final Screen parentScreen;

    /**
     * These are read from ClientConfig once, at construction, follow the user's edits, and seed the
     * widgets each time init runs.
     */
    private double currentVolume;
    private double currentTomVolume;
    private boolean currentUseIngameTime;
    private boolean currentDisableDebug;
    private boolean currentUseNwrAttentionTone;
    /**
     * Kept so applySettings can read the sliders' final values. Both sliders are replaced on every
     * init.
     */
    private VolumeSlider volumeSlider;
    private VolumeSlider tomVolumeSlider;
    /**
     * Survives a repeat init so the old field's typed text can move into the new one.
     */
    private EditBox ttsServerUrlField;

    public ClientSettingsScreen(Screen parentScreen) {
        super(Component.literal("EAS Addon - Client Settings"));
        this.parentScreen = parentScreen;
        this.currentVolume = ClientConfig.alertVolume;
        this.currentTomVolume = ClientConfig.tomVolume;
        this.currentUseIngameTime = ClientConfig.useIngameTime;
        this.currentDisableDebug = ClientConfig.disableDebugOutput;
        this.currentUseNwrAttentionTone = ClientConfig.useNwrAttentionTone;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        // Rows start at 50 and step by SPACING: sliders at 50 and 74, toggles at 98, 122 and 146,
        // and the URL field at 180.
        int y = 50;

        volumeSlider = new VolumeSlider(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                "Alert Volume", currentVolume, value -> {
                    // The value reaches ClientConfig and AttentionToneClient on every slider move,
                    // not only when the screen closes.
                    currentVolume = value;
                    ClientConfig.alertVolume = value;
                    AttentionToneClient.onVolumeChanged((float) value);
                });
        addRenderableWidget(volumeSlider);
        y += SPACING;

        tomVolumeSlider = new VolumeSlider(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                "Tom TTS Volume", currentTomVolume, value -> {
                    currentTomVolume = value;
                    ClientConfig.tomVolume = value;
                    TomTTSClient.onVolumeChanged((float) value);
                });
        addRenderableWidget(tomVolumeSlider);
        y += SPACING;

        addRenderableWidget(Button.builder(
                Component.literal(getTimeFormatText()),
                button -> {
                    // Only the local copy flips and the button is relabelled. ClientConfig
                    // receives the value in applySettings.
                    currentUseIngameTime = !currentUseIngameTime;
                    button.setMessage(Component.literal(getTimeFormatText()));
                }
        ).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        y += SPACING;

        addRenderableWidget(Button.builder(
                Component.literal(getDebugText()),
                button -> {
                    currentDisableDebug = !currentDisableDebug;
                    button.setMessage(Component.literal(getDebugText()));
                }
        ).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        y += SPACING;

        addRenderableWidget(Button.builder(
                Component.literal(getNwrToneText()),
                button -> {
                    currentUseNwrAttentionTone = !currentUseNwrAttentionTone;
                    button.setMessage(Component.literal(getNwrToneText()));
                }
        ).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // Room for the label drawn 10 pixels above the field.
        y += SPACING + 10;

        // On a repeat init, such as after a resize, the old field still exists and its unsaved
        // text is reused. On the first init the field is null, so the stored URL seeds it.
        String typedUrl = ttsServerUrlField != null ? ttsServerUrlField.getValue() : ClientConfig.ttsServerUrl;
        ttsServerUrlField = new EditBox(this.font, centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.literal("TTS Server URL"));
        ttsServerUrlField.setMaxLength(256);
        ttsServerUrlField.setValue(typedUrl);
        addRenderableWidget(ttsServerUrlField);

        addRenderableWidget(Button.builder(
                Component.literal("Done"),
                button -> onDone()
        ).bounds(centerX - 100, this.height - 28, 200, 20).build());
    }

    private String getTimeFormatText() {
        return "Alert Time Format: " + (currentUseIngameTime ? "In-Game" : "Real World");
    }

    private String getDebugText() {
        return "Disable Debug Output: " + (currentDisableDebug ? "ON" : "OFF");
    }

    private String getNwrToneText() {
        // §a and §c are Minecraft formatting codes that color the state green or red.
        return "NWR Attention Tone: " + (currentUseNwrAttentionTone ? "§aON" : "§cOFF");
    }

    private void onDone() {
        onClose();
    }

    /**
     * Never reset, so each instance writes settings at most once. ConfigScreen builds a new
     * instance every time it opens this screen.
     */
    private boolean applied = false;

    /**
     * Both onClose and removed call this, and onClose then switches screens. The flag lets only
     * the first call write. Slider values come from the widgets and the rest from the local
     * copies.
     */
    private void applySettings() {
        if (applied) return;
        applied = true;
        ClientConfig.setAlertVolume(volumeSlider.getValue());
        ClientConfig.setTomVolume(tomVolumeSlider.getValue());
        ClientConfig.setUseIngameTime(currentUseIngameTime);
        ClientConfig.setDisableDebugOutput(currentDisableDebug);
        ClientConfig.setUseNwrAttentionTone(currentUseNwrAttentionTone);

        // Blank input after trimming keeps the stored URL, and an unchanged URL skips the setter.
        // So "  " or the current value leaves ClientConfig untouched.
        String url = ttsServerUrlField.getValue().trim();
        if (!url.isEmpty() && !url.equals(ClientConfig.getTtsServerUrl())) {
            ClientConfig.setTtsServerUrl(url);
        }
    }

    @Override
    public void onClose() {
        applySettings();
        // Settings are applied before the switch, so the parent screen already sees the new
        // values.
        this.minecraft.setScreen(parentScreen);
    }

    @Override
    public void removed() {
        applySettings();
        super.removed();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(guiGraphics);
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 15, 0xFFFFFFFF);
        int leftEdge = this.width / 2 - BUTTON_WIDTH / 2;
        guiGraphics.fill(leftEdge, 27, leftEdge + BUTTON_WIDTH, 29, 0xFFFF9000);
        if (ttsServerUrlField != null) {
            // Drawn 10 pixels above the field, in the gap left by the extra 10 added to y in init.
            // It is skipped until init has created the field.
            guiGraphics.drawString(this.font, "§7Tom TTS Server URL:", ttsServerUrlField.getX(),
                    ttsServerUrlField.getY() - 10, 0xAAAAAA, false);
        }
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }

    /**
     * Shows the base class's fractional value as a percentage and passes each change to the
     * callback supplied by init.
     */
    private class VolumeSlider extends AbstractSliderButton {
        private final String label;
        private final DoubleConsumer onChange;

        public VolumeSlider(int x, int y, int width, int height, String label, double initialValue,
                            DoubleConsumer onChange) {
            super(x, y, width, height, Component.empty(), initialValue);
            this.label = label;
            this.onChange = onChange;
            // Called after label is assigned, because the text is built from it. This way the
            // slider shows its starting value before any drag.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The percent is truncated, not rounded: 0.456 shows 45%. A value of 0.004 shows 0%
            // rather than OFF, since only zero or below counts as off.
            if (this.value <= 0) {
                this.setMessage(Component.literal(label + ": OFF"));
            } else {
                this.setMessage(Component.literal(label + ": " + (int)(this.value * 100) + "%"));
            }
        }

        @Override
        protected void applyValue() {
            if (onChange != null) {
                onChange.accept(this.value);
            }
        }

        public double getValue() {
            return this.value;
        }
    }
}
