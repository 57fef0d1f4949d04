/*
 * Draws a centred, read-only panel for one HurricaneData and re-reads that storm on every render
 * call, so its values keep changing while the screen is open. init places the panel and adds the
 * Pin and Back buttons. render draws the header, the two-column info block and a scrollable,
 * newest-first list of path positions, then calls super so the buttons are drawn on top. Pinning
 * writes directly to the shared HurricaneData object. The scroll offset changed by the mouse wheel
 * is clamped again each frame against the current history size, and closing the screen returns to
 * the parent screen.
 */
package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.client.gui.GuiTheme;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only detail view of one tracked storm, opened from a row of CycloneTrackerScreen. It reads
 * the live HurricaneData every frame, so the values keep moving while it is open.
 */
@OnlyIn(Dist.CLIENT)
public class CycloneDetailScreen extends Screen {

    private static final int GUI_WIDTH = 300;
    private static final int GUI_HEIGHT = 220;

    /**
     * Shared by the info rows and the history rows; the info block's six rows span 38 to 93, below
     * the header at 22.
     */
    private static final int ROW_HEIGHT = 11;
    private static final int INFO_START_Y = 38;
    /**
     * Relative to topPos; the history caption sits 15 pixels above this, at 108.
     */
    private static final int HISTORY_START_Y = 123;
    /**
     * Same separator line as the tracker screen: 220 - 35 = 185.
     */
    private static final int SEPARATOR_Y = GUI_HEIGHT - 35;

    /**
     * Formats times in the client machine's default time zone, not in game time.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Shown again by onClose, so the player lands back on the tracker list.
     */
    private final Screen parent;
    private final HurricaneData hurricane;

    private int leftPos;
    private int topPos;
    /**
     * Index into the newest-first path history of the first visible row.
     */
    private int scrollOffset = 0;
    private Button pinButton;

    public CycloneDetailScreen(Screen parent, HurricaneData hurricane) {
        super(Component.literal("Cyclone Details"));
        this.parent = parent;
        this.hurricane = hurricane;
    }

    /**
     * (185 - 123) / 11 = 5 history rows.
     */
    private int getMaxHistoryRows() {
        return (SEPARATOR_Y - HISTORY_START_Y) / ROW_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        // Centres the panel; for example, a 480-wide window gives leftPos (480 - 300) / 2 = 90.
        leftPos = (this.width - GUI_WIDTH) / 2;
        topPos = (this.height - GUI_HEIGHT) / 2;

        // Drops the widgets from any earlier init before both buttons are added again, so a second
        // init does not stack duplicate buttons.
        clearWidgets();

        // Kept in a field so that togglePin can relabel this button.
        pinButton = this.addRenderableWidget(Button.builder(pinLabel(), button -> togglePin())
                .bounds(leftPos + 10, topPos + GUI_HEIGHT - 25, 60, 20)
                .build());

        this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
                .bounds(leftPos + GUI_WIDTH - 50, topPos + GUI_HEIGHT - 25, 40, 20)
                .build());
    }

    private Component pinLabel() {
        return Component.literal(hurricane.isPinned() ? "Unpin" : "Pin");
    }

    /**
     * A pinned storm is starred in the tracker list and survives Clear Inactive.
     */
    private void togglePin() {
        hurricane.setPinned(!hurricane.isPinned());
        // The label is refreshed after the flag flips; without this the button would show the old
        // text until init runs again.
        pinButton.setMessage(pinLabel());
    }

    /**
     * The name the tracker resolves (a name set with /cyclone name wins), else the stored one.
     */
    private String getDisplayName() {
        // The tracker's lookup by id is tried first; "---" is shown only when both sources return
        // null.
        String name = HurricaneTracker.getInstance().getHurricaneName(hurricane.getId());
        if (name == null) name = hurricane.getName();
        return name != null ? name : "---";
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(guiGraphics);
        GuiTheme.panel(guiGraphics, leftPos, topPos, GUI_WIDTH, GUI_HEIGHT);

        guiGraphics.drawCenteredString(font, title, leftPos + GUI_WIDTH / 2, topPos + 8, 0xFFFFFFFF);

        // An ended storm is always grey, whatever its category; an active storm's colour is also
        // passed on to the Status and Category values.
        int color = hurricane.isActive() ? getCategoryColor(hurricane.getCategory()) : 0xFF808080;
        String header = getDisplayName() + " (#" + hurricane.getId() + ")" + (hurricane.isPinned() ? " *" : "");
        guiGraphics.drawCenteredString(font, header, leftPos + GUI_WIDTH / 2, topPos + 22, color);

        renderInfo(guiGraphics, color);
        renderHistory(guiGraphics);

        guiGraphics.hLine(leftPos + 8, leftPos + GUI_WIDTH - 8, topPos + SEPARATOR_Y, 0xFF404040);

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Two columns of six rows: the storm's state on the left, its extremes and times on the right.
     */
    private void renderInfo(GuiGraphics guiGraphics, int color) {
        int y = topPos + INFO_START_Y;
        int left = leftPos + 10;
        int right = leftPos + 152;

        Vec3 pos = hurricane.getCurrentPosition();
        // Only x and z are rounded and shown; a null position shows "---".
        String position = pos != null ? String.format("%d, %d", Math.round(pos.x), Math.round(pos.z)) : "---";

        label(guiGraphics, left, y, "Status", hurricane.isActive() ? "ACTIVE" : "ENDED", color);
        label(guiGraphics, left, y + ROW_HEIGHT, "Category", hurricane.getCategory(), color);
        label(guiGraphics, left, y + 2 * ROW_HEIGHT, "Wind", hurricane.getCurrentWindspeed() + " mph", GuiTheme.TEXT);
        label(guiGraphics, left, y + 3 * ROW_HEIGHT, "Moving", hurricane.getDirectionString() + " " + hurricane.getMovementSpeedMPH() + " mph", GuiTheme.TEXT);
        label(guiGraphics, left, y + 4 * ROW_HEIGHT, "Position", position, GuiTheme.TEXT);
        label(guiGraphics, left, y + 5 * ROW_HEIGHT, "Width", Math.round(hurricane.getCurrentWidth()) + " blocks", GuiTheme.TEXT);

        label(guiGraphics, right, y, "Max wind", hurricane.getMaxWindspeed() + " mph", GuiTheme.WARNING);
        label(guiGraphics, right, y + ROW_HEIGHT, "Max width", Math.round(hurricane.getMaxWidth()) + " blocks", GuiTheme.WARNING);
        label(guiGraphics, right, y + 2 * ROW_HEIGHT, "First seen", TIME_FORMAT.format(Instant.ofEpochMilli(hurricane.getFirstSeenTime())), GuiTheme.TEXT);
        label(guiGraphics, right, y + 3 * ROW_HEIGHT, "Last seen", TIME_FORMAT.format(Instant.ofEpochMilli(hurricane.getLastSeenTime())), GuiTheme.TEXT);
        label(guiGraphics, right, y + 4 * ROW_HEIGHT, "Pinned", hurricane.isPinned() ? "Yes" : "No", hurricane.isPinned() ? 0xFFFFAA00 : GuiTheme.MUTED);
    }

    /**
     * Label in muted gray; the value starts after the column's longest label ("Category:" on the
     * left, "First seen:" on the right), so left values end before the right column.
     */
    private void label(GuiGraphics guiGraphics, int x, int y, String name, String value, int valueColor) {
        guiGraphics.drawString(font, name + ":", x, y, GuiTheme.MUTED, true);
        // The column is found by comparing x with the left column's origin; any other x gets the
        // 70-pixel offset.
        guiGraphics.drawString(font, value, x + (x == leftPos + 10 ? 60 : 70), y, valueColor, true);
    }

    /**
     * Newest record first; the wheel scrolls when there are more records than rows.
     */
    private void renderHistory(GuiGraphics guiGraphics) {
        List<HurricaneData.PositionRecord> history = hurricane.getPositionHistory();
        int y = topPos + HISTORY_START_Y - 15;

        GuiTheme.divider(guiGraphics, leftPos + 8, y - 4, leftPos + GUI_WIDTH - 8);
        guiGraphics.drawString(font, String.format("Path history: %d points, %.0f blocks",
                history.size(), hurricane.getTotalPathLength()), leftPos + 10, y, GuiTheme.INFO, true);

        if (history.isEmpty()) {
            guiGraphics.drawString(font, "§7No positions recorded yet", leftPos + 10, topPos + HISTORY_START_Y, 0x808080, true);
            return;
        }

        int maxRows = getMaxHistoryRows();
        // Clamps every frame because the history can grow or shrink; for example, 8 records with 5
        // rows allow offsets 0 to 3, and 3 records give 3 - 5 = -2, which clamps to 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, history.size() - maxRows));
        // With fewer records than rows, only that many rows are drawn, for example 3.
        int rows = Math.min(maxRows, history.size() - scrollOffset);
        for (int i = 0; i < rows; i++) {
            // Maps a row to a list index counted from the end; with 8 records, offset 2 and i = 0,
            // this reads get(5).
            HurricaneData.PositionRecord record = history.get(history.size() - 1 - (scrollOffset + i));
            int rowY = topPos + HISTORY_START_Y + i * ROW_HEIGHT;
            guiGraphics.drawString(font, TIME_FORMAT.format(Instant.ofEpochMilli(record.timestamp)), leftPos + 10, rowY, GuiTheme.MUTED, true);
            guiGraphics.drawString(font, String.format("%d, %d", Math.round(record.position.x), Math.round(record.position.z)),
                    leftPos + 70, rowY, GuiTheme.TEXT, true);
            guiGraphics.drawString(font, record.windspeed + " mph", leftPos + 170, rowY, GuiTheme.TEXT, true);
            guiGraphics.drawString(font, Math.round(record.width) + "w", leftPos + 230, rowY, GuiTheme.MUTED, true);
        }

        // Passes the offset, the maximum offset (which is negative when every record fits) and the
        // total content height of size × 11.
        GuiTheme.scrollbar(guiGraphics, leftPos + GUI_WIDTH - 8, topPos + HISTORY_START_Y, topPos + SEPARATOR_Y - 2,
                scrollOffset, history.size() - maxRows, history.size() * ROW_HEIGHT);
    }

    /**
     * Same colors as the tracker list, keyed by HurricaneData.getCategory strings.
     */
    private int getCategoryColor(String category) {
        // Any string not listed here, including an unexpected one, falls back to grey.
        return switch (category) {
            case "Cat 5" -> 0xFF8B00FF;
            case "Cat 4" -> 0xFFFF0000;
            case "Cat 3" -> 0xFFFF8000;
            case "Cat 2" -> 0xFFFFFF00;
            case "Cat 1" -> 0xFF00FF80;
            case "TS" -> 0xFF00FFFF;
            default -> 0xFF808080;
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Computed from the live history, so the limit follows new records. A positive scrollY
        // moves toward newer records; the event is consumed only when the offset actually changes,
        // otherwise it goes to super.
        int maxScroll = hurricane.getPositionHistory().size() - getMaxHistoryRows();
        if (maxScroll > 0) {
            if (scrollY > 0 && scrollOffset > 0) {
                scrollOffset--;
                return true;
            } else if (scrollY < 0 && scrollOffset < maxScroll) {
                scrollOffset++;
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The translucent background is drawn once at the start of render, beneath the panel.
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running underneath while this screen is open.
        return false;
    }
}
