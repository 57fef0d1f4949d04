/*
 * Lists the ClientWarningRegistry warnings that are manual and were issued by the given player
 * UUID, with a Cancel button on each row, inside a scrollable band between contentTop and
 * contentBottom. rebuildList refreshes the snapshot and recreates every widget. It runs from init,
 * Refresh, scrolling and each cancel, so button positions always follow scrollY. render walks the
 * same snapshot with the same row arithmetic, so text rows and buttons line up. Cancelling sends a
 * CancelWarningPacket and records the id here, so the row disappears at once even while the
 * registry still holds it.
 */
package com.norvirex.easaddon.warngen.client;

import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.warngen.network.WarnGenNetworkPackets;
import com.norvirex.easaddon.weather.ClientWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side screen listing the local player's active manual warnings,
 * with a Cancel button per row. Backed by {@link ClientWarningRegistry}
 * and pushes {@link WarnGenNetworkPackets.CancelWarningPacket}.
 */
@OnlyIn(Dist.CLIENT)
public class WarnGenCancelScreen extends Screen {

    private final Screen parent;
    private final UUID localPlayerUuid;

    private static final int ROW_H = 22;
    private static final int ROW_GAP = 2;
    private static final int LIST_W = 420;
    private static final int CANCEL_BTN_W = 70;

    /**
     * Cleared and refilled by rebuildList; render and mouseScrolled both read it.
     */
    private List<WarningEntry> snapshot = new ArrayList<>();
    /** Ids cancelled from this screen; kept out of the list even while still in the registry. */
    private final Set<UUID> cancelledIds = new HashSet<>();
    /**
     * Pixel offset of the list, kept between 0 and maxScroll by mouseScrolled.
     */
    private int scrollY = 0;
    private int contentTop;
    private int contentBottom;

    public WarnGenCancelScreen(Screen parent, UUID localPlayerUuid) {
        super(Component.literal("WarnGen - Active warnings"));
        this.parent = parent;
        this.localPlayerUuid = localPlayerUuid;
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        super.init();
        // The list band stops 36 pixels from the top and from the bottom, leaving room for the
        // title and for the bottom buttons at height - 28.
        contentTop = 36;
        contentBottom = this.height - 36;

        rebuildList();

        addRenderableWidget(Button.builder(Component.literal("Refresh"),
                b -> rebuildList())
            .bounds(this.width / 2 - 160, this.height - 28, 100, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Back"),
                b -> minecraft.setScreen(parent))
            .bounds(this.width / 2 + 60, this.height - 28, 100, 20).build());
    }

    /** Builds / rebuilds the visible row widgets. Called from init, refresh, scroll and cancel. */
    private void rebuildList() {
        snapshot.clear();
        for (WarningEntry e : ClientWarningRegistry.getInstance().getAll()) {
            if (!e.isManual()) continue;
            // Entries with no issuer are skipped before equals is called.
            if (e.issuerUuid() == null || !e.issuerUuid().equals(localPlayerUuid)) continue;
            if (cancelledIds.contains(e.id())) continue;
            snapshot.add(e);
        }
        // clearWidgets also removes Refresh and Back, which is why they are added again below.
        clearWidgets();
        addRenderableWidget(Button.builder(Component.literal("Refresh"),
                b -> rebuildList())
            .bounds(this.width / 2 - 160, this.height - 28, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"),
                b -> minecraft.setScreen(parent))
            .bounds(this.width / 2 + 60, this.height - 28, 100, 20).build());

        layoutRowButtons();
    }

    private void layoutRowButtons() {
        // List width and left edge are computed the same way as in render, so buttons sit on their
        // drawn rows.
        int lw = GuiTheme.fitWidth(this.width, LIST_W);
        int leftEdge = GuiTheme.centerLeft(this.width, lw);
        // Rows start at contentTop and shift up by the scroll offset.
        int y = contentTop - scrollY;
        for (WarningEntry e : snapshot) {
            // The button is right-aligned inside the row with a 4-pixel inset.
            int btnX = leftEdge + lw - CANCEL_BTN_W - 4;
            Button btn = Button.builder(Component.literal("§cCancel"),
                    b -> sendCancel(e.id()))
                .bounds(btnX, y + 2, CANCEL_BTN_W, ROW_H - 4).build();
            // A row counts as visible if any part of it is in the band. With contentTop 36 and
            // scrollY 30, the first row at y = 6 ends at 28 and is hidden, while the second at y =
            // 30 ends at 52 and shows. Hidden buttons are also made inactive so they cannot be
            // clicked.
            btn.visible = (y + ROW_H) >= contentTop && y < contentBottom;
            btn.active = btn.visible;
            addRenderableWidget(btn);
            y += ROW_H + ROW_GAP;
        }
    }

    private void sendCancel(UUID warningId) {
        PacketDistributor.sendToServer(
                new com.norvirex.easaddon.warngen.network.WarnGenNetworkPackets.CancelWarningPacket(
                        warningId, "Cancelled via GUI"));
        // Remember the cancelled entry so rebuilds skip it, then rebuild from the registry.
        cancelledIds.add(warningId);
        // Rebuilding right away drops the cancelled row without waiting for the registry to
        // change.
        rebuildList();
    }

    // ── Scroll ────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // For example, ten rows give 10 × 24 = 240 pixels; on a 240-tall screen the view is 168
        // pixels high, so maxScroll is 72.
        int totalH = snapshot.size() * (ROW_H + ROW_GAP);
        int viewH = contentBottom - contentTop;
        int maxScroll = Math.max(0, totalH - viewH);
        // A positive dy (wheel up) lowers scrollY by 18 pixels per notch, and the next lines clamp
        // the result.
        scrollY -= (int) (dy * 18);
        if (scrollY < 0) scrollY = 0;
        if (scrollY > maxScroll) scrollY = maxScroll;
        // Buttons are rebuilt at their new positions after every scroll.
        rebuildList();
        return true;
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(g);

        g.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
        g.fill(this.width / 2 - 120, 24, this.width / 2 + 120, 26, 0xFFFF9000);

        if (snapshot.isEmpty()) {
            g.drawCenteredString(this.font, "§7No active warnings issued by you.",
                    this.width / 2, this.height / 2, 0xAAAAAA);
        }

        int lw = GuiTheme.fitWidth(this.width, LIST_W);
        int leftEdge = GuiTheme.centerLeft(this.width, lw);

        // The scissor clips rows that cross the band edges, so partly visible rows are cut off
        // rather than drawn over the header or footer.
        g.enableScissor(0, contentTop, this.width, contentBottom);
        int y = contentTop - scrollY;
        for (WarningEntry e : snapshot) {
            if (y + ROW_H >= contentTop && y < contentBottom) {
                // Keeps the level's RGB colour and forces half alpha, giving a translucent row
                // tint.
                int color = 0x80000000 | (e.level().getColor() & 0xFFFFFF);
                g.fill(leftEdge, y, leftEdge + lw, y + ROW_H, color);
                g.drawString(this.font,
                        "§f" + e.level().getShortCode()
                                + " §7• " + truncate(e.headline(), 50),
                        leftEdge + 6, y + 7, 0xFFFFFF);
            }
            y += ROW_H + ROW_GAP;
        }
        g.disableScissor();

        super.render(g, mouseX, mouseY, partialTick);
    }

    private static String truncate(String s, int n) {
        if (s == null) return "";
        // A long string keeps n - 1 characters plus an ellipsis, so the result is n characters
        // long; a null string gives an empty string.
        return s.length() <= n ? s : s.substring(0, n - 1) + "…";
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
