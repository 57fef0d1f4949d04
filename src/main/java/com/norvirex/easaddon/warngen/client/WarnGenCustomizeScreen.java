/*
 * Edits a WarnGenOptions object in place through buttons that change its fields and relabel
 * themselves at once. Nothing is saved or sent here; Done or Escape returns to the parent, which
 * sees the changes through the shared object. The left column cycles the mode, source, hail and
 * wind settings, and the right column toggles call-to-action bit flags through opts.toggleCta.
 */
package com.norvirex.easaddon.warngen.client;

import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.warngen.WarnGenOptions;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * "Customize EAS Response" modal — toggles and choice buttons for the
 * EAS response options. Edits the given {@link WarnGenOptions} in place.
 */
@OnlyIn(Dist.CLIENT)
public class WarnGenCustomizeScreen extends Screen {

    /**
     * The wind speeds that the wind button cycles through, in order.
     */
    private static final int[] WIND_STEPS = {60, 70, 80, 90, 100};

    private final Screen parent;
    private final WarnGenOptions opts;

    private int panelW, panelH, leftPos, topPos;

    public WarnGenCustomizeScreen(Screen parent, WarnGenOptions opts) {
        super(Component.literal("Customize EAS Response"));
        this.parent = parent;
        this.opts = opts;
    }

    @Override
    protected void init() {
        // The panel is capped at 360 × 250 and shrinks to keep a 10-pixel margin on smaller
        // screens.
        panelW = Math.min(360, this.width - 20);
        panelH = Math.min(250, this.height - 20);
        leftPos = (this.width - panelW) / 2;
        topPos = (this.height - panelH) / 2;

        int colGap = 14;
        // Splits the panel into two columns; at panelW 360 each column is (360 - 20 - 14) / 2 =
        // 163 wide, and the right column starts 177 pixels after the left one.
        int colW = (panelW - 20 - colGap) / 2;
        int lx = leftPos + 10;
        int rx = lx + colW + colGap;

        int y = topPos + 26;
        int h = 18;
        int gap = 4;

        // --- LEFT: response semantics ---
        addRenderableWidget(Button.builder(Component.literal(basicLabel()),
                b -> { opts.basic = !opts.basic; b.setMessage(Component.literal(basicLabel())); })
            .bounds(lx, y, colW, h).build());
        y += h + gap;
        addRenderableWidget(Button.builder(Component.literal(sourceLabel()),
                b -> { opts.sourceOrdinal = (opts.sourceOrdinal + 1) % WarnGenOptions.Source.values().length;
                        b.setMessage(Component.literal(sourceLabel())); })
            .bounds(lx, y, colW, h).build());
        y += h + gap;
        addRenderableWidget(Button.builder(Component.literal(hailLabel()),
                b -> { opts.hailOrdinal = (opts.hailOrdinal + 1) % WarnGenOptions.Hail.values().length;
                        b.setMessage(Component.literal(hailLabel())); })
            .bounds(lx, y, colW, h).build());
        y += h + gap;
        addRenderableWidget(Button.builder(Component.literal(windLabel()),
                b -> { opts.windMph = nextWind(opts.windMph); b.setMessage(Component.literal(windLabel())); })
            .bounds(lx, y, colW, h).build());

        // --- RIGHT: calls to action ---
        int ry = topPos + 26;
        // Each call-to-action uses a distinct power of two, so each button flips its own bit. Each
        // call returns the y position for the next button.
        ry = ctaButton(rx, ry, colW, h, gap, "Large tornado", 16);
        ry = ctaButton(rx, ry, colW, h, gap, "Rain-wrapped", 4);
        ry = ctaButton(rx, ry, colW, h, gap, "Nighttime", 8);
        ry = ctaButton(rx, ry, colW, h, gap, "Motorists", 2);
        ry = ctaButton(rx, ry, colW, h, gap, "Squall line", 64);
        ry = ctaButton(rx, ry, colW, h, gap, "Water/lake", 128);
        ry = ctaButton(rx, ry, colW, h, gap, "Law enf report", 32);

        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
            .bounds(leftPos + panelW / 2 - 60, topPos + panelH - 24, 120, 20).build());
    }

    private int ctaButton(int x, int y, int w, int h, int gap, String label, int flag) {
        addRenderableWidget(Button.builder(Component.literal(ctaLabel(label, flag)),
                b -> { opts.toggleCta(flag); b.setMessage(Component.literal(ctaLabel(label, flag))); })
            .bounds(x, y, w, h).build());
        // Returns the top of the next row, so calls can be chained down the column.
        return y + h + gap;
    }

    private String basicLabel() { return opts.basic ? "§eMode: BASIC warning" : "Mode: Full (custom)"; }
    private String sourceLabel() { return "Source: " + opts.source().label; }
    private String hailLabel() { return "Hail: " + opts.hail().label; }
    private String windLabel() { return "Wind (SVR): " + opts.windMph + " mph"; }
    private String ctaLabel(String label, int flag) {
        return (opts.cta(flag) ? "§a[x] " : "§7[ ] ") + label;
    }

    /**
     * Moves to the next step and wraps from 100 back to 60; a value not in the list, such as 75,
     * resets to 60.
     */
    private static int nextWind(int cur) {
        for (int i = 0; i < WIND_STEPS.length; i++) {
            if (WIND_STEPS[i] == cur) return WIND_STEPS[(i + 1) % WIND_STEPS.length];
        }
        return WIND_STEPS[0];
    }

    /**
     * Closing goes back to the parent screen rather than leaving all screens; the Done button uses
     * this too.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* drawn once at the start of render */ }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderTransparentBackground(g);
        GuiTheme.panel(g, leftPos, topPos, panelW, panelH);
        g.drawCenteredString(this.font, "Customize EAS Response", leftPos + panelW / 2, topPos + 8, -1);
        // The hint sits 38 pixels above the panel bottom, clear of the Done button at -24.
        g.drawString(this.font, "§7Basic ignores the options below. CTAs append to the message.",
                leftPos + 10, topPos + panelH - 38, 0xFFA0A0A0);
        super.render(g, mx, my, pt);
    }

    @Override public boolean isPauseScreen() { return false; }
}
