/*
 * Builds a scrollable settings screen in which each row reads one ServerConfig value through a
 * getter and writes changes back through a setter as soon as the player toggles a button or types.
 * init() rebuilds every row and registers its widget with the screen. It then sums the row
 * heights, sizes the label column to the longest label the screen width allows, and centres the
 * label-plus-control group. Scrolling only changes scrollY, after which layoutRows() moves every
 * widget and hides those outside the band between header and footer. render() draws the labels
 * itself in that same band, using the same running-y arithmetic so text and widgets line up.
 */
package com.norvirex.easaddon.client;

import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.warngen.WarningIssuanceMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * In-game settings panel for the WARNGEN system and the
 * tornado / severe-thunderstorm auto-watch feature. Two-column scrollable
 * layout (label left, control right) — every control sits directly next to
 * its label.
 */
@OnlyIn(Dist.CLIENT)
public class WarnGenSettingsScreen extends Screen {

    /** Absolute floor on label width; the real width grows to fit the longest
     *  label as far as the screen width allows. */
    private static final int LABEL_W_MIN = 200;
    /** Width of the bool toggle / edit box next to each label. */
    private static final int CONTROL_W = 110;
    /** Horizontal space reserved for the control column. */
    private static final int CONTROL_AREA_W = 240;
    /** Horizontal gap between a label's right edge and its control. */
    private static final int LABEL_GAP = 10;
    /** Row height shared by every scrolling entry. */
    private static final int ROW_H = 22;
    /**
     * Vertical gap added after every row, the last one included, so contentHeight carries one
     * trailing gap.
     */
    private static final int ROW_GAP = 4;

    /** Region of the screen reserved for the title header (drawn separately at the top). */
    private static final int HEADER_H = 30;
    /** Reserved for the bottom Done button + small margin (does NOT scroll). */
    private static final int FOOTER_H = 36;

    /**
     * Screen restored by onClose when this one is dismissed.
     */
    private final Screen parentScreen;

    /**
     * Top and bottom of the scrolling band in screen pixels, set in init from HEADER_H and height
     * - FOOTER_H.
     */
    private int contentTop;
    private int contentBottom;
    /**
     * X of the label column, clamped in init to at least 10.
     */
    private int leftEdge;
    /** Effective label width for this screen instance — computed once the rows
     *  exist. */
    private int labelW = LABEL_W_MIN;
    /**
     * Pixels scrolled down; reset to 0 on each init and kept within 0..maxScroll by mouseScrolled.
     */
    private int scrollY = 0;
    /**
     * Sum of every row's height plus ROW_GAP, compared against the band height to decide whether
     * scrolling is possible.
     */
    private int contentHeight = 0;

    /** All scrollable rows in the screen, in display order. */
    private final java.util.List<Row> rows = new java.util.ArrayList<>();

    public WarnGenSettingsScreen(Screen parentScreen) {
        super(Component.literal("EAS Addon WarnGen / Auto-Watch Settings"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once on the same instance and re-adds every row each time, so the
        // list is emptied first to avoid duplicate rows.
        rows.clear();
        scrollY = 0;
        contentTop = HEADER_H;
        contentBottom = height - FOOTER_H;

        // Build all rows (the layout pass below positions them).
        addSection("Issuance Mode");
        // The cast is sound because the setter only ever receives elements of
        // WarningIssuanceMode.values(), which is the array passed below.
        addEnumRow("Mode (controls manual vs auto issuance)",
            () -> ServerConfig.warningIssuanceMode,
            v -> ServerConfig.setWarningIssuanceMode((WarningIssuanceMode) v),
            WarningIssuanceMode.values());

        addSection("Weather Channel");
        addBoolRow("Restrict to bound EAS coverage (false = world-wide)",
            () -> ServerConfig.weatherChannelLocalCoverageOnly,
            ServerConfig::setWeatherChannelLocalCoverageOnly);

        addSection("WARNGEN (player-issued warnings)");
        addBoolRow("Enable WarnGen GUI on EAS blocks",
            () -> ServerConfig.warngenEnabled,
            ServerConfig::setWarngenEnabled);
        addBoolRow("Storm anchoring required",
            () -> ServerConfig.warngenStormAnchoringRequired,
            ServerConfig::setWarngenStormAnchoringRequired);
        // The min/max bounds are enforced only by the edit box responder, and min and max vertices
        // are not checked against each other here.
        addIntRow("Min vertices (3..32)", 3, 32,
            () -> ServerConfig.warngenMinVertices,
            ServerConfig::setWarngenMinVertices);
        addIntRow("Max vertices (3..32)", 3, 32,
            () -> ServerConfig.warngenMaxVertices,
            ServerConfig::setWarngenMaxVertices);
        addIntRow("Max area (chunks²)", 16, 65536,
            () -> ServerConfig.warngenMaxAreaChunks,
            ServerConfig::setWarngenMaxAreaChunks);
        addIntRow("Max issue range (blocks)", 256, 32768,
            () -> ServerConfig.warngenMaxIssueRangeBlocks,
            ServerConfig::setWarngenMaxIssueRangeBlocks);
        addIntRow("Max EAS-block interact range²", 4, 4096,
            () -> ServerConfig.warngenMaxBlockInteractRangeSqr,
            ServerConfig::setWarngenMaxBlockInteractRangeSqr);
        addIntRow("Max duration (min)", 1, 1440,
            () -> ServerConfig.warngenMaxDurationMinutes,
            ServerConfig::setWarngenMaxDurationMinutes);
        addIntRow("Per-player cooldown (s)", 0, 3600,
            () -> ServerConfig.warngenPerPlayerCooldownSec,
            ServerConfig::setWarngenPerPlayerCooldownSec);
        addIntRow("Max active per player", 1, 32,
            () -> ServerConfig.warngenMaxActivePerPlayer,
            ServerConfig::setWarngenMaxActivePerPlayer);
        addIntRow("Alert tone range (blocks)", 0, 32768,
            () -> ServerConfig.warngenAlertToneRangeBlocks,
            ServerConfig::setWarngenAlertToneRangeBlocks);
        addBoolRow("Enforce convex polygons",
            () -> ServerConfig.warngenEnforceConvex,
            ServerConfig::setWarngenEnforceConvex);
        addBoolRow("Audit log to file",
            () -> ServerConfig.warngenAuditFileEnabled,
            ServerConfig::setWarngenAuditFileEnabled);
        addBoolRow("Persist warnings across restart",
            () -> ServerConfig.warngenPersistAcrossRestart,
            ServerConfig::setWarngenPersistAcrossRestart);

        // NWS county / jurisdiction settings.
        addSection("WarnGen Map / NWS Jurisdiction");
        addIntRow("Canvas half-width (blocks)", 512, 65536,
            () -> ServerConfig.warngenMapRangeBlocks,
            ServerConfig::setWarngenMapRangeBlocks);
        addBoolRow("Enforce NWS office jurisdiction boundaries",
            () -> ServerConfig.warngenNWSJurisdictionEnforcement,
            ServerConfig::setWarngenNWSJurisdictionEnforcement);
        addBoolRow("Allow warnings outside own jurisdiction (blocked by other offices)",
            () -> ServerConfig.warngenAllowWarnOutsideOwnJurisdiction,
            ServerConfig::setWarngenAllowWarnOutsideOwnJurisdiction);
        addBoolRow("Trim warnings to fit NWS counties (instead of rejecting)",
            () -> ServerConfig.warngenTrimToCounties,
            ServerConfig::setWarngenTrimToCounties);

        // Tornado / SevereTstorm watches
        addSection("Tornado / Severe-Thunderstorm Watches");
        addBoolRow("Auto-issue watches from SPC Day1 outlook",
            () -> ServerConfig.severeWatchEnabled,
            ServerConfig::setSevereWatchEnabled);
        addBoolRow("Allow players to manually issue watches",
            () -> ServerConfig.manualTornadoWatchEnabled,
            ServerConfig::setManualTornadoWatchEnabled);
        addBoolRow("Play alert beeps on auto-issuance",
            () -> ServerConfig.severeWatchPlayAlertTone,
            ServerConfig::setSevereWatchPlayAlertTone);
        addIntRow("Auto-evaluator tick interval (ticks)", 20, 1200,
            () -> ServerConfig.severeWatchTickIntervalTicks,
            ServerConfig::setSevereWatchTickIntervalTicks);

        // Now that the rows exist, compute bounds for scrolling.
        contentHeight = 0;
        // Example: 5 sections at 18+4 and 24 controls at 22+4 give 110 + 624 = 734 pixels.
        for (Row r : rows) contentHeight += r.height + ROW_GAP;

        // Size the label column to the longest label that fits, centre
        // the label+gap+control group horizontally, and place each control
        // immediately to the right of its own label.
        int longestLabel = LABEL_W_MIN;
        // The seed of LABEL_W_MIN sets the floor; section rows report 0, so only control labels
        // can widen the column.
        for (Row r : rows) longestLabel = Math.max(longestLabel, r.labelWidth(this.font));
        int availableWidth = this.width - 20;
        // Example: a 640-wide screen allows 620 - 10 - 240 = 370, so a longest label of 300 gives
        // labelW 300. On a 400-wide screen the cap is 130, and the floor of 200 wins even though
        // the group then overflows.
        labelW = Math.max(LABEL_W_MIN, Math.min(longestLabel, availableWidth - LABEL_GAP - CONTROL_AREA_W));
        int groupW = labelW + LABEL_GAP + CONTROL_AREA_W;
        leftEdge = (this.width - groupW) / 2;
        // Continuing the 400-wide case, groupW is 450, (400 - 450) / 2 = -25 is lifted to 10, and
        // the group runs past the right edge.
        if (leftEdge < 10) leftEdge = 10;

        // Bottom Done button.
        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> this.onClose())
            .bounds(this.width / 2 - 100, this.height - 28, 200, 20).build());

        // Every row widget was built at (0,0); this first pass places them, and it must run after
        // labelW and leftEdge are set because the rows read them.
        layoutRows();
    }

    /** Reposition all rows based on current scrollY + visibility. */
    private void layoutRows() {
        int y = contentTop - scrollY;
        for (Row r : rows) {
            r.layout(leftEdge, y);
            // A row counts as visible if any part of it overlaps the band. Hidden widgets are also
            // made inactive so they cannot take clicks outside the band.
            r.setVisible(y + r.height >= contentTop && y < contentBottom);
            y += r.height + ROW_GAP;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Example: with 734 pixels of content and a band of 174 (a 240-high screen), maxScroll is
        // 560; it is 0 when everything fits.
        int maxScroll = Math.max(0, contentHeight - (contentBottom - contentTop));
        // Each wheel notch moves 18 pixels, and a downward notch (deltaY = -1) increases scrollY
        // by 18. The clamps below absorb overshoot at either end.
        scrollY -= (int) (deltaY * 18);
        if (scrollY < 0) scrollY = 0;
        if (scrollY > maxScroll) scrollY = maxScroll;
        layoutRows();
        // Always consumes the scroll event, even when nothing can scroll.
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn first so the header, labels and widgets all paint over it.
        this.renderTransparentBackground(g);
        g.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
        // Orange rule 240 pixels wide, centred under the title.
        g.fill(this.width / 2 - 120, 24, this.width / 2 + 120, 26, 0xFFFF9000);

        // Scrolled rows (clipped to content area)
        g.enableScissor(0, contentTop, this.width, contentBottom);
        // Same start and step as layoutRows, so each label lands beside its own widget.
        int y = contentTop - scrollY;
        Row hovered = null;
        for (Row r : rows) {
            // The tooltip is offered only when the label is wider than labelW - 4, the width
            // drawClipped truncates to, and the mouse is over that row's label column. Rows do not
            // overlap, so at most one row matches.
            if (y + r.height >= contentTop && y < contentBottom) {
                r.renderLabel(g, leftEdge, y);
                // Tooltip: surface the full label of a row whose label is too long to fit
                if (r.fullLabel() != null && this.font.width(r.fullLabel()) > labelW - 4
                        && mouseX >= leftEdge && mouseX < leftEdge + labelW
                        && mouseY >= y && mouseY < y + r.height) {
                    hovered = r;
                }
            }
            y += r.height + ROW_GAP;
        }
        // Disabled before the tooltip is drawn so the tooltip is not clipped to the band.
        g.disableScissor();
        if (hovered != null) {
            g.renderTooltip(this.font, Component.literal(hovered.fullLabel()), mouseX, mouseY);
        }

        // Scroll indicator
        int maxScroll = Math.max(0, contentHeight - (contentBottom - contentTop));
        if (maxScroll > 0) {
            int trackH = contentBottom - contentTop;
            // Bar length is proportional to the visible fraction, with a floor of 20. Example: 174
            // * 174 / 734 = 41.
            int barH = Math.max(20, trackH * trackH / Math.max(trackH, contentHeight));
            // Example: scrollY 280 of 560 is halfway, so 0.5 * (174 - 41) = 66 and the bar top
            // sits at 30 + 66 = 96.
            int barY = contentTop + (int) ((double) scrollY / maxScroll * (trackH - barH));
            g.fill(this.width - 6, contentTop, this.width - 4, contentBottom, 0x40FFFFFF);
            g.fill(this.width - 6, barY, this.width - 4, barY + barH, 0xFFFF9000);
        }

        // Draws every registered widget (row controls and Done) on top of the labels.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }

    // ─────────────────────────────── Row factory helpers ────────────────────────────────

    private void addSection(String title) {
        // Section rows own no widget, so nothing is registered with the screen.
        rows.add(new SectionRow(title));
    }

    private void addBoolRow(String label, java.util.function.BooleanSupplier getter, BoolSetter setter) {
        BoolRow row = new BoolRow(label, getter, setter);
        rows.add(row);
        // Registering makes the screen draw the button and route input to it; its position is set
        // later by layoutRows.
        this.addRenderableWidget(row.button);
    }

    private void addIntRow(String label, int min, int max,
                           java.util.function.IntSupplier getter,
                           java.util.function.IntConsumer setter) {
        IntRow row = new IntRow(label, min, max, getter, setter);
        rows.add(row);
        this.addRenderableWidget(row.editBox);
    }

    private void addEnumRow(String label,
                              java.util.function.Supplier<Enum<?>> getter,
                              java.util.function.Consumer<Enum<?>> setter,
                              Enum<?>[] values) {
        EnumRow row = new EnumRow(label, getter, setter, values);
        rows.add(row);
        this.addRenderableWidget(row.button);
    }

    /**
     * A boolean-taking functional interface, so setter method references such as
     * ServerConfig::setWarngenEnabled bind directly.
     */
    @FunctionalInterface private interface BoolSetter { void accept(boolean v); }

    // ─────────────────────────────── Row types ────────────────────────────────

    private abstract static class Row {
        /**
         * Fixed pixel height used by init, layoutRows and render; all three step by height +
         * ROW_GAP and must stay in agreement.
         */
        final int height;
        Row(int h) { this.height = h; }
        abstract void layout(int leftEdge, int y);
        abstract void renderLabel(GuiGraphics g, int leftEdge, int y);
        /**
         * The no-op suits rows with no widget; rows that do have one override it to hide their
         * control.
         */
        void setVisible(boolean v) { /* default no-op */ }
        /** Pixel width the row's label needs to render fully (0 = not applicable). */
        int labelWidth(Font font) { return 0; }
        /** Full, untruncated label — used for a hover tooltip when clipped. */
        String fullLabel() { return null; }
    }

    /** Draw a label that is ellipsised if it would overflow {@code maxWidth};
     *  returns whether it was clipped. */
    private static boolean drawClipped(GuiGraphics g, String label, int x, int y, int maxWidth, int colour) {
        Font font = Minecraft.getInstance().font;
        if (font.width(label) <= maxWidth) {
            g.drawString(font, label, x, y, colour);
            return false;
        }
        String ellipsis = "…";
        // Takes the longest prefix that fits after reserving room for the ellipsis. Math.max keeps
        // the width non-negative when maxWidth is narrower than the ellipsis, leaving only the
        // ellipsis.
        String cut = font.plainSubstrByWidth(label, Math.max(0, maxWidth - font.width(ellipsis)));
        g.drawString(font, cut + ellipsis, x, y, colour);
        return true;
    }

    private static class SectionRow extends Row {
        final String title;
        /**
         * Sections are 18 pixels tall, shorter than the 22-pixel control rows.
         */
        SectionRow(String t) { super(18); this.title = t; }
        @Override void layout(int leftEdge, int y) { /* nothing to position */ }
        @Override void renderLabel(GuiGraphics g, int leftEdge, int y) {
            // The formatting codes render the title bold and underlined. It is not truncated, so
            // it may run past the label column.
            g.drawString(Minecraft.getInstance().font, "§n§l" + title, leftEdge, y + 4, 0xFFE060);
        }
    }

    /**
     * A non-static inner class so that layout and renderLabel can read the screen's current
     * labelW.
     */
    private class BoolRow extends Row {
        final String label;
        final java.util.function.BooleanSupplier getter;
        final BoolSetter setter;
        final Button button;
        BoolRow(String label, java.util.function.BooleanSupplier g, BoolSetter s) {
            super(ROW_H);
            this.label = label;
            this.getter = g;
            this.setter = s;
            // The initial caption reflects the config value at the time init builds the row.
            this.button = Button.builder(Component.literal(formatBool(g.getAsBoolean())), b -> {
                // The current value is re-read from the getter rather than cached, so the toggle
                // always flips whatever the config holds now. The caption is then set from the new
                // value.
                boolean nv = !getter.getAsBoolean();
                setter.accept(nv);
                b.setMessage(Component.literal(formatBool(nv)));
            }).bounds(0, 0, CONTROL_W, 18).build();
        }
        /**
         * Formatting codes colour ON green and OFF red.
         */
        private static String formatBool(boolean v) { return v ? "§aON" : "§cOFF"; }
        @Override void layout(int leftEdge, int y) {
            button.setX(leftEdge + labelW + LABEL_GAP);
            button.setY(y + 2);
        }
        @Override void setVisible(boolean v) { button.visible = v; button.active = v; }
        @Override int labelWidth(Font font) { return font.width(label); }
        @Override String fullLabel() { return label; }
        @Override void renderLabel(GuiGraphics g, int leftEdge, int y) {
            // The y + 7 offset roughly centres text against the control at y + 2. The 4-pixel
            // margin keeps truncated text clear of the gap.
            drawClipped(g, label, leftEdge, y + 7, labelW - 4, 0xCCCCCC);
        }
    }

    private class IntRow extends Row {
        final String label;
        final int min, max;
        final java.util.function.IntSupplier getter;
        final java.util.function.IntConsumer setter;
        final EditBox editBox;
        IntRow(String label, int min, int max,
               java.util.function.IntSupplier g, java.util.function.IntConsumer s) {
            super(ROW_H);
            this.label = label;
            this.min = min;
            this.max = max;
            this.getter = g;
            this.setter = s;
            this.editBox = new EditBox(Minecraft.getInstance().font, 0, 0, CONTROL_W, 18,
                Component.literal(label));
            // Eight characters is room for the largest bound here, 65536, with space to spare.
            editBox.setMaxLength(8);
            editBox.setValue(String.valueOf(g.getAsInt()));
            // Runs on every edit. Text that fails to parse or falls out of range is ignored, so
            // the config keeps the last accepted value while the box shows the typed text. Example
            // with bounds 3..32: typing "40" first saves 4, then rejects 40, leaving 4. With
            // 512..65536, typing "1000" saves nothing until the fourth digit.
            editBox.setResponder(v -> {
                try {
                    int n = Integer.parseInt(v);
                    if (n >= min && n <= max) setter.accept(n);
                } catch (NumberFormatException ignored) {}
            });
        }
        @Override void layout(int leftEdge, int y) {
            editBox.setX(leftEdge + labelW + LABEL_GAP);
            editBox.setY(y + 2);
        }
        @Override void setVisible(boolean v) { editBox.visible = v; editBox.active = v; }
        @Override int labelWidth(Font font) { return font.width(label); }
        @Override String fullLabel() { return label; }
        @Override void renderLabel(GuiGraphics g, int leftEdge, int y) {
            drawClipped(g, label, leftEdge, y + 7, labelW - 4, 0xCCCCCC);
            // The range hint sits 6 pixels right of the edit box, inside the 240-pixel control
            // area.
            g.drawString(Minecraft.getInstance().font, "§7(" + min + "-" + max + ")",
                leftEdge + labelW + LABEL_GAP + CONTROL_W + 6, y + 7, 0x666666);
        }
    }

    private class EnumRow extends Row {
        final String label;
        final java.util.function.Supplier<Enum<?>> getter;
        final java.util.function.Consumer<Enum<?>> setter;
        final Enum<?>[] values;
        final Button button;
        EnumRow(String label,
                java.util.function.Supplier<Enum<?>> g,
                java.util.function.Consumer<Enum<?>> s,
                Enum<?>[] values) {
            super(ROW_H);
            this.label = label;
            this.getter = g;
            this.setter = s;
            this.values = values;
            // The caption is the constant's name() at construction time.
            this.button = Button.builder(Component.literal(g.get().name()), b -> {
                Enum<?> cur = getter.get();
                // Advances to the next constant by ordinal and wraps at the end. Example with
                // three values: ordinal 2 gives 3 % 3 = 0. Indexing values by ordinal relies on
                // the array being the enum's values() order.
                int idx = (cur.ordinal() + 1) % values.length;
                setter.accept(values[idx]);
                b.setMessage(Component.literal(values[idx].name()));
            }).bounds(0, 0, 170, 18).build();
        }
        @Override void layout(int leftEdge, int y) {
            button.setX(leftEdge + labelW + LABEL_GAP);
            button.setY(y + 2);
        }
        @Override void setVisible(boolean v) { button.visible = v; button.active = v; }
        @Override int labelWidth(Font font) { return font.width(label); }
        @Override String fullLabel() { return label; }
        @Override void renderLabel(GuiGraphics g, int leftEdge, int y) {
            drawClipped(g, label, leftEdge, y + 7, labelW - 4, 0xCCCCCC);
        }
    }
}
