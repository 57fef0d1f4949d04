package com.norvirex.easaddon.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Shared dark styling for every EAS screen: a solid dark panel with a thin
 * border and colored top bar, semantic accent colors for state (green = live,
 * amber = test/warning, red = EAS alert, cyan = info/utility), and consistent
 * section spacing.
 *
 * The fit helpers let screens shrink to small client windows. Widget placement
 * stays in each screen and uses these helpers for frames, scroll indicators,
 * panels, titles, and dividers.
 */
public final class GuiTheme {

    public static final int MIN_W = 320;
    public static final int MIN_H = 240;
    public static final int MARGIN = 8;

    // ---- Surfaces ----------------------------------------------------------
    public static final int FRAME = 0xFF000000;      // Opaque black outer frame
    public static final int PANEL_BG = 0xF0141414;   // Solid dark panel fill
    public static final int PANEL_INSET = 0xFF1F1F1F; // Recessed field background
    public static final int PANEL_EDGE = 0xFF2E2E2E;  // Gray panel border
    public static final int ACCENT = 0xFFFF9000;     // Orange title glow/accent bar
    public static final int ACCENT_DIM = 0xFF7A4A12; // Slider track fill

    // ---- Text --------------------------------------------------------------
    public static final int TITLE = 0xFFFFFFFF;
    public static final int TEXT = 0xFFE6E6E6;
    public static final int MUTED = 0xFFA0A0A0;
    public static final int FAINT = 0xFF6E6E6E;

    // ---- Semantic state ----------------------------------------------------
    public static final int SUCCESS = 0xFF55E066;    // Live / Online
    public static final int WARNING = 0xFFFFB02E;    // Test / Caution
    public static final int DANGER = 0xFFFF5555;     // EAS Alert / Error
    public static final int INFO = 0xFF5AA9F0;       // Info / Utility
    /**
     * An alpha of 0x40 makes this a faint translucent white over whatever is behind it.
     */
    public static final int DIVIDER = 0x40FFFFFF;

    // ---- Inline chat-color codes (use in drawString text) ------------------
    public static final String C_TITLE = "§f";
    public static final String C_ACCENT = "§6";
    public static final String C_MUTED = "§7";
    public static final String C_SUCCESS = "§a";
    public static final String C_WARNING = "§e";
    public static final String C_DANGER = "§c";
    public static final String C_INFO = "§b";

    private GuiTheme() {}

    public static int fitWidth(int screenW, int desired) {
        // Leaves 16 px, two MARGINs, free across the screen. For a 300 px screen asking for 320,
        // the result is 284. Below 16 px of screen the result is negative.
        return Math.min(desired, screenW - 16);
    }

    public static int fitHeight(int screenH, int desired) {
        return Math.min(desired, screenH - 16);
    }

    public static int centerLeft(int screenW, int panelW) {
        // Integer division floors, so any odd leftover pixel lands on the right. For example, (321
        // - 300) / 2 = 10.
        return (screenW - panelW) / 2;
    }

    public static int centerTop(int screenH, int panelH) {
        return (screenH - panelH) / 2;
    }

    /** Main panel: opaque-black frame, dark body, gray edge, orange top accent bar. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The frame is drawn first and one pixel outside the panel, so the later fills paint over
        // its inner area. Only a 1 px black ring stays visible.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, FRAME);
        g.fill(x, y, x + w, y + h, PANEL_BG);
        g.fill(x, y, x + w, y + 1, PANEL_EDGE);
        g.fill(x, y + h - 1, x + w, y + h, PANEL_EDGE);
        g.fill(x, y, x + 1, y + h, PANEL_EDGE);
        g.fill(x + w - 1, y, x + w, y + h, PANEL_EDGE);
        // Drawn last so this 2 px bar covers the top edge line drawn above.
        g.fill(x, y, x + w, y + 2, ACCENT);
    }

    /** Recessed field/section: inset fill with a black edge. */
    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, PANEL_INSET);
        g.fill(x, y, x + w, y + 1, FRAME);
        g.fill(x, y + h - 1, x + w, y + h, FRAME);
        g.fill(x, y, x + 1, y + h, FRAME);
        g.fill(x + w - 1, y, x + w, y + h, FRAME);
    }

    /** Centered title with drop shadow. */
    public static void title(GuiGraphics g, Font font, Component text, int centerX, int y) {
        g.drawCenteredString(font, text, centerX, y, TITLE);
    }

    public static void title(GuiGraphics g, Font font, String text, int centerX, int y) {
        g.drawCenteredString(font, text, centerX, y, TITLE);
    }

    /** Subtle horizontal rule under a section header. */
    public static void divider(GuiGraphics g, int x1, int y, int x2) {
        g.fill(x1, y, x2, y + 1, DIVIDER);
    }

    /**
     * Minimal scrollbar: thin track with an accent-colored thumb. Drawn only when
     * maxScroll is positive, so short lists stay clean.
     */
    public static void scrollbar(GuiGraphics g, int x, int top, int bottom,
                                 int scroll, int maxScroll, int contentHeight) {
        // This guard also keeps maxScroll from being a zero divisor in the thumb position below.
        if (maxScroll <= 0) {
            return;
        }
        int trackH = bottom - top;
        // The thumb height is the visible fraction of the content, but never under 20 px. Using
        // the max keeps it from growing taller than the track. With a 100 px track and 400 px of
        // content, 100 * 100 / 400 = 25.
        int barH = Math.max(20, trackH * trackH / Math.max(trackH, contentHeight));
        // Maps scroll / maxScroll onto the travel range trackH - barH, so at maxScroll the thumb
        // touches the bottom. With scroll 150 of 300, a track of 100 and a bar of 25, barY = top +
        // 37.
        int barY = top + (int) ((double) scroll / maxScroll * (trackH - barH));
        g.fill(x, top, x + 2, bottom, DIVIDER);
        g.fill(x, barY, x + 2, barY + barH, ACCENT);
    }
}
