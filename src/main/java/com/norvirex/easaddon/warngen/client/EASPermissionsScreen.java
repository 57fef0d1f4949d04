/*
 * Shows a centered permissions panel for one EAS block, built from the data carried by an open
 * packet, and sends add and remove requests back to the server. open() schedules construction on
 * the client thread, init() lays out the name field, the Add and Done buttons and up to six remove
 * buttons, and render() draws the owner and the same first six names at matching row offsets. This
 * class never changes authorizedUsers itself. Adding or removing only sends an
 * UpdateEASPermissionsPacket, so the rows shown stay as they were when the screen was built.
 */
package com.norvirex.easaddon.warngen.client;

import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.warngen.network.EASPermissionsNetworkPackets;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side EAS block permissions management screen.
 *
 * <p>Lists the owner and authorized players of the EAS block at
 * {@code easBlockPos} and lets the user add or remove authorized players.
 */
@OnlyIn(Dist.CLIENT)
public class EASPermissionsScreen extends Screen {

    private final BlockPos easBlockPos;
    private final String ownerName;
    /**
     * List order defines the row index that init hands to removeUser, so each ✕ button maps to the
     * entry drawn on the same row.
     */
    private final List<EASPermissionsNetworkPackets.OpenEASPermissionsPacket.AuthEntry> authorizedUsers;

    /**
     * Created in init, so addPlayer can only read it after the screen has been initialised.
     */
    private EditBox addNameField;

    private static final int PANEL_W = 240;
    private static final int PANEL_H = 220;
    /**
     * Shared by the remove-button positions in init and the name rows in render, which keeps each
     * ✕ button level with its name.
     */
    private static final int ROW_H   = 18;

    public EASPermissionsScreen(BlockPos easBlockPos, String ownerName,
                                List<EASPermissionsNetworkPackets.OpenEASPermissionsPacket.AuthEntry> authorizedUsers) {
        super(Component.literal("EAS Block Permissions"));
        this.easBlockPos      = easBlockPos;
        this.ownerName        = ownerName;
        this.authorizedUsers  = authorizedUsers;
    }

    // ── Static opener ─────────────────────────────────────────────────────────

    public static void open(EASPermissionsNetworkPackets.OpenEASPermissionsPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Returns without doing anything if there is no client instance.
        if (mc == null) return;
        // execute hands the screen change to the client's main thread instead of running it on the
        // caller's thread.
        mc.execute(() -> mc.setScreen(new EASPermissionsScreen(
                packet.easBlockPos(),
                packet.ownerName(),
                packet.authorizedUsers()
        )));
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // Centers the fixed panel; for example, a 480-wide screen gives left = (480 - 240) / 2 =
        // 120.
        int left = (this.width  - PANEL_W) / 2;
        int top  = (this.height - PANEL_H) / 2;

        // Puts the field 46 pixels above the panel bottom, below the divider at -58 and the label
        // at -62 that render draws.
        int fieldY = top + PANEL_H - 46;

        addNameField = new EditBox(this.font, left + 8, fieldY, 160, 16, Component.literal("Player name"));
        addNameField.setMaxLength(40);
        addNameField.setHint(Component.literal("Player name..."));
        addRenderableWidget(addNameField);

        addRenderableWidget(Button.builder(Component.literal("Add"),
                btn -> addPlayer())
            .bounds(left + PANEL_W - 68, fieldY - 1, 60, 18).build());

        addRenderableWidget(Button.builder(Component.literal("Done"),
                btn -> this.onClose())
            .bounds(left + PANEL_W / 2 - 40, top + PANEL_H - 22, 80, 16).build());

        // Remove buttons for each visible authorized user
        int usersTop = top + 54;
        // Uses the same cap of six as render, so entries past the sixth get no remove button and
        // appear only in the "... and N more" line.
        int maxVisible = Math.min(authorizedUsers.size(), 6);
        for (int i = 0; i < maxVisible; i++) {
            // Copies the loop index into a local that the button lambda can capture.
            int idx = i; // capture
            EASPermissionsNetworkPackets.OpenEASPermissionsPacket.AuthEntry entry = authorizedUsers.get(i);
            addRenderableWidget(Button.builder(Component.literal("✕"),
                    btn -> removeUser(idx))
                .bounds(left + PANEL_W - 26, usersTop + i * ROW_H - 1, 18, 14).build());
        }
    }

    @Override public boolean isPauseScreen() { return false; }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The background is drawn here because renderBackground is left empty, so it sits under
        // the panel rather than over it.
        this.renderTransparentBackground(g);

        int left = (this.width  - PANEL_W) / 2;
        int top  = (this.height - PANEL_H) / 2;

        GuiTheme.panel(g, left, top, PANEL_W, PANEL_H);

        g.drawCenteredString(this.font, "EAS Block Permissions",
                left + PANEL_W / 2, top + 7, -1);

        // Owner info
        g.drawString(this.font, "§7Owner: §f" + ownerName, left + 8, top + 24, 0xFFFFFF);
        g.drawString(this.font, "§7Authorized Users:", left + 8, top + 40, 0xFFFFFF);

        // Authorized users list
        int usersTop = top + 54;
        // An empty list shows a "(none)" placeholder in place of rows.
        if (authorizedUsers.isEmpty()) {
            g.drawString(this.font, "§8(none)", left + 14, usersTop + 3, 0xFFFFFF);
        } else {
            int maxVisible = Math.min(authorizedUsers.size(), 6);
            for (int i = 0; i < maxVisible; i++) {
                String name = authorizedUsers.get(i).name();
                g.drawString(this.font, "§f" + name,
                        left + 14, usersTop + i * ROW_H + 3, 0xFFFFFF);
            }
            if (authorizedUsers.size() > 6) {
                // With nine users, rows 0 to 5 are drawn and this line reads "... and 3 more" at
                // row slot 6, usersTop + 108.
                g.drawString(this.font, "§8... and " + (authorizedUsers.size() - 6) + " more",
                        left + 14, usersTop + 6 * ROW_H + 3, 0xFFFFFF);
            }
        }

        // Divider above add field
        int divY = top + PANEL_H - 58;
        g.fill(left + 4, divY, left + PANEL_W - 4, divY + 1, 0xFF334455);

        // Label
        g.drawString(this.font, "§7Add player:", left + 8, top + PANEL_H - 62, 0xFFFFFF);

        // Widgets are drawn last, so the field and buttons appear on top of the panel.
        super.render(g, mx, my, pt);
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void addPlayer() {
        // Surrounding spaces are trimmed, and a blank name sends nothing.
        String name = addNameField.getValue().trim();
        if (name.isEmpty()) return;
        // An add request passes true, zero for both UUID halves, and the typed name as the player
        // to add.
        PacketDistributor.sendToServer(new EASPermissionsNetworkPackets.UpdateEASPermissionsPacket(
            easBlockPos, true, 0L, 0L, name));
        // The field is cleared after sending, but the list shown does not change here.
        addNameField.setValue("");
    }

    private void removeUser(int idx) {
        // Ignores indexes outside the list bounds.
        if (idx < 0 || idx >= authorizedUsers.size()) return;
        EASPermissionsNetworkPackets.OpenEASPermissionsPacket.AuthEntry entry = authorizedUsers.get(idx);
        // A remove request passes false, the entry's two UUID halves and an empty name, so the
        // player is identified by UUID rather than by name.
        PacketDistributor.sendToServer(new EASPermissionsNetworkPackets.UpdateEASPermissionsPacket(
            easBlockPos, false, entry.uuidMsb(), entry.uuidLsb(), ""));
    }
}
