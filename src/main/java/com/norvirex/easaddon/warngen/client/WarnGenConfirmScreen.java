/*
 * Confirmation modal that gates an issue action behind typing CONFIRM. The text box's responder
 * enables the issue button only when the trimmed text is exactly CONFIRM, and pressing that button
 * runs the caller's onConfirm callback. The screen does no navigation of its own after onConfirm
 * runs; only Cancel returns to the parent.
 */
package com.norvirex.easaddon.warngen.client;

import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.client.gui.GuiTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Confirmation modal shown before issuing a WarnGen.
 *
 * <ul>
 *   <li>Player must type {@code CONFIRM} into the box, AND</li>
 *   <li>Click the issue button, which is disabled until the typed text matches.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public class WarnGenConfirmScreen extends Screen {

    private final Screen parent;
    private final WarningLevel level;
    private final String headline;
    private final Runnable onConfirm;

    private EditBox confirmBox;
    private Button issueButton;

    public WarnGenConfirmScreen(Screen parent, WarningLevel level, String headline,
                                Runnable onConfirm) {
        super(Component.literal("Confirm WarnGen"));
        this.parent = parent;
        this.level = level;
        // A null headline becomes an empty string, so truncate in render can call length on it.
        this.headline = headline == null ? "" : headline;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        int cy = this.height / 2;

        confirmBox = new EditBox(this.font, cx - 80, cy + 30, 160, 18,
                Component.literal("CONFIRM"));
        // Ten characters fit CONFIRM with a little padding, which trim removes before the
        // comparison.
        confirmBox.setMaxLength(10);
        confirmBox.setHint(Component.literal("type CONFIRM"));
        confirmBox.setResponder(s -> {
            // The null check is needed because the responder is installed before issueButton is
            // built in init.
            if (issueButton != null) {
                // The match is case-sensitive, so "confirm" keeps the button disabled.
                issueButton.active = "CONFIRM".equals(s.trim());
            }
        });
        addRenderableWidget(confirmBox);

        issueButton = Button.builder(
                Component.literal("§cIssue " + level.getShortCode()),
                b -> onConfirm.run())
            .bounds(cx - 80, cy + 60, 75, 18).build();
        // The button starts disabled because the box starts empty.
        issueButton.active = false;
        addRenderableWidget(issueButton);

        addRenderableWidget(Button.builder(Component.literal("Cancel"),
                b -> minecraft.setScreen(parent))
            .bounds(cx + 5, cy + 60, 75, 18).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(g);
        int cx = this.width / 2, cy = this.height / 2;
        int pw = GuiTheme.fitWidth(this.width, 320);
        int px = GuiTheme.centerLeft(this.width, pw);
        // The panel runs from cy - 80 to cy + 90, which covers the text box at cy + 30 and the
        // buttons at cy + 60.
        GuiTheme.panel(g, px, cy - 80, pw, 170);

        g.drawCenteredString(this.font, "§lConfirm Issuance", cx, cy - 70, 0xFFFF5555);
        g.drawCenteredString(this.font,
                "§eThis will issue a §c" + level.getShortCode() + "§e visible to ALL players.",
                cx, cy - 50, 0xFFFFFF);
        g.drawCenteredString(this.font, "§7Headline: §f" + truncate(headline, 40),
                cx, cy - 30, 0xFFFFFF);
        g.drawCenteredString(this.font, "§7Type CONFIRM to issue.", cx, cy + 12, 0xAAAAAA);

        super.render(g, mouseX, mouseY, partialTick);
    }

    private static String truncate(String s, int n) {
        // Keeps n - 1 characters plus an ellipsis, so a long headline becomes exactly n
        // characters.
        return s.length() <= n ? s : s.substring(0, n - 1) + "…";
    }

    @Override public boolean isPauseScreen() { return false; }
}
