/*
 * Shows a panel where the user sets seven probability levels, each 0 to 2, with paired arrow
 * buttons, then submits them as a watch. init lays out the buttons, and the two tornado rows
 * appear only for a tornado watch. render redraws the values and a live risk-tier preview every
 * frame from the same fields. issueWatch packs those fields in a fixed order, derives a risk
 * level, and either shows an error or sends a packet to the server and returns to the parent
 * screen. The probability fields are the state shared by the button callbacks, the preview and the
 * submission.
 */
package com.norvirex.easaddon.spc.client;

import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.severe.SevereWatchManager;
import com.norvirex.easaddon.severe.SevereWatchStatus;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.spc.network.SPCNetworkPackets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tornado or Severe Thunderstorm Watch issuance screen.
 *
 * Lets the issuing user set event probabilities. On submit the station position,
 * watch type and probabilities are sent to the server.
 */
@OnlyIn(Dist.CLIENT)
public class WatchDrawingScreen extends Screen {

    /**
     * Panel size, used to centre the panel in init and to place the bottom buttons and the error
     * line relative to the panel's bottom edge.
     */
    private static final int GUI_WIDTH  = 300;
    private static final int GUI_HEIGHT = 310;

    private final Screen           parent;
    private final BlockPos         stationPos;
    private final String           stationName;
    private final WatchBox.WatchType watchType;

    private int leftPos;
    private int topPos;

    /**
     * Null means no message is drawn; issueWatch sets it when it rejects a submission.
     */
    private String errorMessage = null;

    // Probability levels: 0=Low, 1=Moderate, 2=High
    private int probTornadoes2Plus      = 0;
    private int probStrongTornadoes     = 0;
    /**
     * Wind, hail and combined start at Mod (1) while the tornado fields start at Low (0). Every
     * value indexes PROB_LABELS and PROB_COLORS, so the arrow callbacks clamp each one to 0..2.
     */
    private int probWindEvents10Plus    = 1;
    private int probWind65Knots         = 0;
    private int probHailEvents10Plus    = 1;
    private int probHail2Inches         = 0;
    private int probCombinedSevere6Plus = 1;

    /**
     * Parallel arrays indexed by probability level; render puts the colour formatting code in
     * front of the label.
     */
    private static final String[] PROB_LABELS = { "Low", "Mod", "High" };
    private static final String[] PROB_COLORS = { "§a", "§e", "§c" };

    public WatchDrawingScreen(Screen parent, BlockPos stationPos, String stationName,
                               WatchBox.WatchType watchType) {
        // Any watch type other than TORNADO_WATCH gets the severe thunderstorm title.
        super(Component.literal("Issue " + (watchType == WatchBox.WatchType.TORNADO_WATCH
            ? "Tornado Watch" : "Severe Thunderstorm Watch")));
        this.parent      = parent;
        this.stationPos  = stationPos;
        this.stationName = stationName;
        this.watchType   = watchType;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the window is resized, so positions are recomputed here. topPos is
        // clamped to 8 so the panel top stays on screen; for a height of 240, (240 - 310) / 2 =
        // -35 becomes 8.
        leftPos = (this.width  - GUI_WIDTH)  / 2;
        topPos  = Math.max(8, (this.height - GUI_HEIGHT) / 2);

        int labelX = leftPos + 15;
        // With leftPos 0 the "<" button spans x 245 to 263 and ">" spans 267 to 285, leaving a 4
        // px gap between the 18 px buttons.
        int btnLeft  = leftPos + GUI_WIDTH - 55;
        int btnRight = btnLeft + 22;
        int btnW     = 18;
        // render draws a section heading at topPos + 50 and its first value row 12 px lower, at
        // 62. Its row step of 18 and group step of 26 + 12 match the 18 and 18 + 20 steps here, so
        // each arrow pair lines up with its value text. Changing the spacing on one side means
        // changing it on the other.
        int y = topPos + 62;

        // Tornado probabilities (Tornado Watch only)
        if (watchType == WatchBox.WatchType.TORNADO_WATCH) {
            // "<" floors at 0 with Math.max and ">" caps at 2 with Math.min. A press at the limit
            // leaves the value unchanged.
            addRenderableWidget(Button.builder(Component.literal("<"), b -> { probTornadoes2Plus  = Math.max(0, probTornadoes2Plus  - 1); errorMessage = null; }).bounds(btnLeft,  y, btnW, 14).build());
            addRenderableWidget(Button.builder(Component.literal(">"), b -> { probTornadoes2Plus  = Math.min(2, probTornadoes2Plus  + 1); errorMessage = null; }).bounds(btnRight, y, btnW, 14).build());
            y += 18;
            addRenderableWidget(Button.builder(Component.literal("<"), b -> { probStrongTornadoes = Math.max(0, probStrongTornadoes - 1); errorMessage = null; }).bounds(btnLeft,  y, btnW, 14).build());
            addRenderableWidget(Button.builder(Component.literal(">"), b -> { probStrongTornadoes = Math.min(2, probStrongTornadoes + 1); errorMessage = null; }).bounds(btnRight, y, btnW, 14).build());
            y += 18 + 20;
        }

        // Wind probabilities
        addRenderableWidget(Button.builder(Component.literal("<"), b -> probWindEvents10Plus   = Math.max(0, probWindEvents10Plus   - 1)).bounds(btnLeft,  y, btnW, 14).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> probWindEvents10Plus   = Math.min(2, probWindEvents10Plus   + 1)).bounds(btnRight, y, btnW, 14).build());
        y += 18;
        addRenderableWidget(Button.builder(Component.literal("<"), b -> probWind65Knots        = Math.max(0, probWind65Knots        - 1)).bounds(btnLeft,  y, btnW, 14).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> probWind65Knots        = Math.min(2, probWind65Knots        + 1)).bounds(btnRight, y, btnW, 14).build());
        y += 18 + 20;

        // Hail probabilities
        addRenderableWidget(Button.builder(Component.literal("<"), b -> probHailEvents10Plus   = Math.max(0, probHailEvents10Plus   - 1)).bounds(btnLeft,  y, btnW, 14).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> probHailEvents10Plus   = Math.min(2, probHailEvents10Plus   + 1)).bounds(btnRight, y, btnW, 14).build());
        y += 18;
        addRenderableWidget(Button.builder(Component.literal("<"), b -> probHail2Inches        = Math.max(0, probHail2Inches        - 1)).bounds(btnLeft,  y, btnW, 14).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> probHail2Inches        = Math.min(2, probHail2Inches        + 1)).bounds(btnRight, y, btnW, 14).build());
        y += 18 + 20;

        // Combined
        addRenderableWidget(Button.builder(Component.literal("<"), b -> probCombinedSevere6Plus = Math.max(0, probCombinedSevere6Plus - 1)).bounds(btnLeft,  y, btnW, 14).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> probCombinedSevere6Plus = Math.min(2, probCombinedSevere6Plus + 1)).bounds(btnRight, y, btnW, 14).build());

        // Bottom buttons
        int btnY   = topPos + GUI_HEIGHT - 30;
        // halfW is (300 - 20) / 2 - 5 = 135. Issue Watch sits at leftPos + 10 and Cancel at
        // leftPos + 155, ending at 290, so a 10 px margin remains on each side.
        int halfW  = (GUI_WIDTH - 20) / 2 - 5;
        addRenderableWidget(Button.builder(Component.literal("Issue Watch"), b -> issueWatch())
            .bounds(leftPos + 10, btnY, halfW, 18).build());
        // Cancel returns to the parent screen without sending anything.
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> minecraft.setScreen(parent))
            .bounds(leftPos + 10 + halfW + 10, btnY, halfW, 18).build());
    }

    private void issueWatch() {
        int[] probs    = buildProbs();
        // Any type other than TORNADO_WATCH is mapped to the severe thunderstorm status type, the
        // same way render maps it for its preview.
        SevereWatchStatus.WatchType swType = watchType == WatchBox.WatchType.TORNADO_WATCH
            ? SevereWatchStatus.WatchType.TORNADO_WATCH
            : SevereWatchStatus.WatchType.SEVERE_THUNDERSTORM_WATCH;
        int riskLevel  = SevereWatchManager.deriveRiskLevel(probs, swType);

        // A risk level below 3 falls below the lowest named tier in riskTierLabel. The submission
        // is refused, the message is stored for render, and the screen stays open with no packet
        // sent.
        if (riskLevel < 3) {
            errorMessage = watchType == WatchBox.WatchType.TORNADO_WATCH
                ? "Set at least Mod tornado probability to issue a watch."
                : "Set at least Mod wind/hail probability to issue a watch.";
            return;
        }

        // Send the station position, watch type and probabilities to the server
        PacketDistributor.sendToServer(
            new SPCNetworkPackets.IssueWatchPacket(stationPos, watchType.name(), probs),
            new CustomPacketPayload[0]
        );
        // The screen closes right after sending and does not wait for any reply from the server.
        minecraft.setScreen(parent);
    }

    /**
     * Array order is the contract shared with deriveRiskLevel and the packet: indices 0-1 are
     * tornado, 2-3 wind, 4-5 hail and 6 combined. For a severe thunderstorm watch the tornado
     * entries are still sent, but no buttons exist to change them, so they stay at 0.
     */
    private int[] buildProbs() {
        return new int[]{
            probTornadoes2Plus, probStrongTornadoes,
            probWindEvents10Plus, probWind65Knots,
            probHailEvents10Plus, probHail2Inches,
            probCombinedSevere6Plus
        };
    }

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* drawn once at the start of render */ }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Draw order is backdrop, then panel, then text, with super.render last so the buttons are
        // painted over the panel.
        renderTransparentBackground(g);
        GuiTheme.panel(g, leftPos, topPos, GUI_WIDTH, GUI_HEIGHT);
        boolean isTor = watchType == WatchBox.WatchType.TORNADO_WATCH;

        // Header
        String hdr = isTor ? "Issue Tornado Watch" : "Issue SVR Watch";
        g.drawCenteredString(font, hdr, leftPos + GUI_WIDTH / 2, topPos + 8, 0xFFFFFFFF);
        g.drawCenteredString(font, "§7NWS " + stationName, leftPos + GUI_WIDTH / 2, topPos + 20, 0xAAAAAA);

        // Labels start at lx and values are drawn in a column 90 px in from the panel's right
        // edge, just left of the arrow buttons.
        int lx = leftPos + 15, rx = leftPos + GUI_WIDTH - 90, y = topPos + 50;

        if (isTor) {
            g.drawString(font, "§6--- Tornado ---", lx, y, 0xFFFFFF); y += 12;
            g.drawString(font, "§72+ tornadoes:", lx, y, 0xAAAAAA); g.drawString(font, PROB_COLORS[probTornadoes2Plus]  + PROB_LABELS[probTornadoes2Plus],  rx, y, 0xFFFFFF); y += 18;
            g.drawString(font, "§71+ EF2-EF5:",  lx, y, 0xAAAAAA); g.drawString(font, PROB_COLORS[probStrongTornadoes] + PROB_LABELS[probStrongTornadoes], rx, y, 0xFFFFFF); y += 26;
        }

        g.drawString(font, "§b--- Wind ---", lx, y, 0xFFFFFF); y += 12;
        g.drawString(font, "§710+ wind events:", lx, y, 0xAAAAAA); g.drawString(font, PROB_COLORS[probWindEvents10Plus] + PROB_LABELS[probWindEvents10Plus], rx, y, 0xFFFFFF); y += 18;
        g.drawString(font, "§71+ >65 knots:", lx, y, 0xAAAAAA); g.drawString(font, PROB_COLORS[probWind65Knots] + PROB_LABELS[probWind65Knots], rx, y, 0xFFFFFF); y += 26;

        g.drawString(font, "§a--- Hail ---", lx, y, 0xFFFFFF); y += 12;
        g.drawString(font, "§710+ hail events:", lx, y, 0xAAAAAA); g.drawString(font, PROB_COLORS[probHailEvents10Plus] + PROB_LABELS[probHailEvents10Plus], rx, y, 0xFFFFFF); y += 18;
        g.drawString(font, "§71+ >2 inches:", lx, y, 0xAAAAAA); g.drawString(font, PROB_COLORS[probHail2Inches] + PROB_LABELS[probHail2Inches], rx, y, 0xFFFFFF); y += 26;

        g.drawString(font, "§d--- Combined ---", lx, y, 0xFFFFFF); y += 12;
        g.drawString(font, "§76+ severe events:", lx, y, 0xAAAAAA); g.drawString(font, PROB_COLORS[probCombinedSevere6Plus] + PROB_LABELS[probCombinedSevere6Plus], rx, y, 0xFFFFFF); y += 20;

        // Risk tier preview
        SevereWatchStatus.WatchType swType = isTor ? SevereWatchStatus.WatchType.TORNADO_WATCH : SevereWatchStatus.WatchType.SEVERE_THUNDERSTORM_WATCH;
        // The tier is recomputed each frame with the same derivation as issueWatch. A "None"
        // preview therefore means pressing Issue Watch will be refused.
        int risk = SevereWatchManager.deriveRiskLevel(buildProbs(), swType);
        String tierStr = riskTierLabel(risk);
        g.drawString(font, "§7Risk Tier: " + tierStr, lx, y, 0xFFFFFF);
        // The PDS tag appears for any risk of 6 or higher, next to the tier text on the same row.
        if (risk >= 6) g.drawString(font, "§5§lPDS WATCH", leftPos + GUI_WIDTH / 2 + 20, y, 0xFF00FF);

        // The error line sits 48 px above the panel bottom, which is 18 px above the bottom
        // buttons at -30.
        if (errorMessage != null)
            g.drawCenteredString(font, "§c" + errorMessage, leftPos + GUI_WIDTH / 2, topPos + GUI_HEIGHT - 48, 0xFF5555);

        super.render(g, mouseX, mouseY, pt);
    }

    /**
     * Only levels 3 to 6 have names; any other value, below 3 or above 6, shows as None.
     */
    private static String riskTierLabel(int risk) {
        return switch (risk) {
            case 3 -> "§eSLGT";
            case 4 -> "§6ENH";
            case 5 -> "§cMDT";
            case 6 -> "§5HIGH (PDS)";
            default -> "§8None (no watch)";
        };
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
