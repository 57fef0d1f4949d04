/*
 * Draws a centered cyclone list panel and handles its scrolling, hovering and clicking. `init`
 * centers the panel, takes a snapshot list from `HurricaneTracker` and adds Close, Refresh and
 * Clear Inactive buttons. Each frame, `render` draws the panel, the header counts and up to seven
 * visible rows, then works out which row is under the mouse. `mouseScrolled` moves the
 * `scrollOffset` window over the snapshot. `mouseClicked` gives the buttons the first chance at a
 * click, then opens `CycloneDetailScreen` for the row last recorded as hovered. Refreshing or
 * clearing replaces the snapshot and returns the list to its top.
 */
package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.client.gui.GuiTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class CycloneTrackerScreen extends Screen {

    private static final int GUI_WIDTH = 300;
    private static final int GUI_HEIGHT = 220;

    private static final int ENTRY_HEIGHT = 18;
    private static final int BUTTON_AREA_HEIGHT = 35;
    private static final int LIST_START_Y = 55;

    /**
     * Vertical space between the list's first row and the button strip: 220 - 55 - 35 = 130
     * pixels.
     */
    private int getAvailableListHeight() {
        return GUI_HEIGHT - LIST_START_Y - BUTTON_AREA_HEIGHT;
    }

    /**
     * Number of whole rows that fit: 130 / 18 = 7 (126 pixels), so at most seven rows are ever
     * drawn, hovered or scrolled past.
     */
    private int getMaxDisplayCount() {
        return getAvailableListHeight() / ENTRY_HEIGHT;
    }


    private int leftPos;
    private int topPos;
    /**
     * Index in hurricaneList of the topmost visible row, kept between 0 and size - 7 by
     * mouseScrolled.
     */
    private int scrollOffset = 0;


    /**
     * Snapshot read from the tracker in init and refreshData; drawing, hover and click code all
     * index into this list, not into the tracker directly.
     */
    private List<HurricaneData> hurricaneList;

    /**
     * Index into hurricaneList of the row under the mouse, or -1; written near the end of render
     * and read by the next frame's row highlight and by mouseClicked.
     */
    private int hoveredIndex = -1;

    public CycloneTrackerScreen() {
        super(Component.literal("Cyclone Tracker"));
    }

    @Override
    protected void init() {
        super.init();
        // Center the GUI
        leftPos = (this.width - GUI_WIDTH) / 2;
        topPos = (this.height - GUI_HEIGHT) / 2;

        // Get updated hurricane data
        hurricaneList = HurricaneTracker.getInstance().getAllHurricaneData();

        // init runs again whenever the screen is resized, so the old buttons are removed first to
        // avoid stacking duplicates.
        clearWidgets();

        // All three buttons sit 25 pixels above the panel bottom, inside the 35-pixel button area:
        // Refresh at x+10, Clear Inactive at x+80 and Close at x+250.
        this.addRenderableWidget(Button.builder(Component.literal("Close"), button -> this.onClose())
                .bounds(leftPos + GUI_WIDTH - 50, topPos + GUI_HEIGHT - 25, 40, 20)
                .build());

        this.addRenderableWidget(Button.builder(Component.literal("Refresh"), button -> refreshData())
                .bounds(leftPos + 10, topPos + GUI_HEIGHT - 25, 60, 20)
                .build());

        this.addRenderableWidget(Button.builder(Component.literal("Clear Inactive"), button -> clearInactiveData())
                .bounds(leftPos + 80, topPos + GUI_HEIGHT - 25, 90, 20)
                .build());
    }

    private void clearInactiveData() {
        HurricaneTracker tracker = HurricaneTracker.getInstance();
        List<HurricaneData> allHurricanes = tracker.getAllHurricaneData();

        // Remove inactive hurricanes except pinned ones
        List<Long> toRemove = new ArrayList<>();
        int skippedPinned = 0;
        // Only ended storms are candidates; pinned ones are kept and counted.
        for (HurricaneData hurricane : allHurricanes) {
            if (!hurricane.isActive()) {
                if (hurricane.isPinned()) {

                    skippedPinned++;
                } else {
                    toRemove.add(hurricane.getId());
                }
            }
        }

        // IDs are gathered first and removed in a second pass, so nothing is removed while the
        // tracker's list is being iterated.
        for (Long id : toRemove) {
            tracker.removeInactiveHurricane(id);
        }


        refreshData();
    }

    /**
     * Asks the tracker to update and then takes a fresh snapshot; scrolling goes back to the top
     * so an offset from a longer list cannot point past the end of a shorter one.
     */
    private void refreshData() {
        // Force update of hurricane data
        HurricaneTracker.getInstance().forceUpdate();
        // Refresh local list
        hurricaneList = HurricaneTracker.getInstance().getAllHurricaneData();
        scrollOffset = 0; // Reset scroll
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // renderBackground is overridden to do nothing, so the dimming is drawn only here, before
        // the panel, and not again when super.render runs.
        this.renderTransparentBackground(guiGraphics);

        // Draw themed panel
        GuiTheme.panel(guiGraphics, leftPos, topPos, GUI_WIDTH, GUI_HEIGHT);

        // Draw title
        guiGraphics.drawCenteredString(font, title, leftPos + GUI_WIDTH / 2, topPos + 8, 0xFFFFFFFF);

        // Draw subtitle with hurricane counts
        int activeCount = HurricaneTracker.getInstance().getActiveHurricaneCount();
        int totalCount = HurricaneTracker.getInstance().getTotalHurricaneCount();
        // The §7 prefix is a Minecraft formatting code that colors the text gray.
        guiGraphics.drawCenteredString(font, "§7Active: " + activeCount + " / Total: " + totalCount,
                leftPos + GUI_WIDTH / 2, topPos + 22, 0x808080);

        // Draw hurricane list
        renderHurricaneList(guiGraphics);

        // Update hover state based on mouse position manually
        int listStartY = topPos + LIST_START_Y;
        int listEndY = listStartY + getAvailableListHeight();
        int relativeY = mouseY - listStartY;

        // The list has already been drawn this frame, so the highlight shown reflects the hover
        // computed on the previous frame. The bounds cover x+10 to x+290 and the 130-pixel list
        // band.
        if (mouseX >= leftPos + 10 && mouseX <= leftPos + GUI_WIDTH - 10 &&
                mouseY >= listStartY && mouseY < listEndY && relativeY >= 0) {
            // For example, a mouse 40 pixels below the list top gives row 40 / 18 = 2, so
            // hoveredIndex = scrollOffset + 2. Pixels 126 to 129 give row 7, which is past the
            // seventh visible row and is rejected below.
            int entryIndex = relativeY / ENTRY_HEIGHT;
            hoveredIndex = scrollOffset + entryIndex;
            // Ensure we don't hover over non-existent entries
            if (hoveredIndex >= hurricaneList.size() || entryIndex >= getMaxDisplayCount()) {
                hoveredIndex = -1;
            }
        } else {
            hoveredIndex = -1;
        }

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Draws one of three states: a notice when tracking is off, a notice when the snapshot is
     * empty, or headers plus the visible window of rows.
     */
    private void renderHurricaneList(GuiGraphics guiGraphics) {
        // Headers sit at y+38; the 17-pixel step below puts the first row at y+55, matching
        // LIST_START_Y used for hit-testing.
        int startY = topPos + 38;

        if (!HurricaneTracker.getInstance().isTrackingEnabled()) {
            guiGraphics.drawString(font, "§cHurricane tracking disabled", leftPos + 10, startY, 0xFF4444, true);
            guiGraphics.drawString(font, "§7PMWeather integration failed", leftPos + 10, startY + 12, 0x808080, true);
            return;
        }

        if (hurricaneList.isEmpty()) {
            guiGraphics.drawString(font, "No hurricane data available", leftPos + 10, startY, 0x808080, true);
            guiGraphics.drawString(font, "§7Hurricanes will appear when spawned", leftPos + 10, startY + 12, 0x808080, true);
            return;
        }

        // Column headers
        guiGraphics.drawString(font, "ID", leftPos + 10, startY, 0x404040, true);
        guiGraphics.drawString(font, "Name", leftPos + 35, startY, 0x404040, true);
        guiGraphics.drawString(font, "Status", leftPos + 90, startY, 0x404040, true);
        guiGraphics.drawString(font, "Cat", leftPos + 135, startY, 0x404040, true);
        guiGraphics.drawString(font, "Wind", leftPos + 165, startY, 0x404040, true);
        guiGraphics.drawString(font, "Dir", leftPos + 210, startY, 0x404040, true);
        guiGraphics.drawString(font, "Speed", leftPos + 240, startY, 0x404040, true);

        startY += 17;


        guiGraphics.hLine(leftPos + 8, leftPos + GUI_WIDTH - 8, startY - 3, 0xFF404040);

        // Set up scrollable rendering
        int maxDisplayCount = getMaxDisplayCount();
        // Shows the rows left after the offset, capped at seven; for example, 10 storms with an
        // offset of 3 shows rows 3 to 9.
        int displayCount = Math.min(maxDisplayCount, hurricaneList.size() - scrollOffset);

        for (int i = 0; i < displayCount; i++) {
            int index = i + scrollOffset;
            if (index >= hurricaneList.size()) break;

            HurricaneData hurricane = hurricaneList.get(index);
            int yPos = startY + (i * ENTRY_HEIGHT);

            // Highlight hovered entry
            if (index == hoveredIndex) {
                guiGraphics.fill(leftPos + 8, yPos - 2, leftPos + GUI_WIDTH - 8, yPos + 15, 0x40FFFFFF);
            }

            // Color based on category and status
            int color = hurricane.isActive() ? getCategoryColor(hurricane.getCategory()) : 0x808080;

            // Render data with pin indicator
            String idDisplay = hurricane.isPinned() ? "*" + hurricane.getId() : String.valueOf(hurricane.getId());
            // A pinned storm's ID gets a leading "*" and is drawn orange, whatever its state.
            guiGraphics.drawString(font, idDisplay, leftPos + 10, yPos, hurricane.isPinned() ? 0xFFAA00 : color, true);

            // The name comes from the tracker's own name lookup, not from HurricaneData.getName,
            // and falls back to "---" when that lookup returns null.
            String trackedName = HurricaneTracker.getInstance().getHurricaneName(hurricane.getId());
            String displayName = trackedName != null ? trackedName : "---";
            // Names longer than 8 characters keep 7 and add "..", so a 12-character name is drawn
            // as 9 characters.
            if (displayName.length() > 8) {
                displayName = displayName.substring(0, 7) + "..";
            }
            guiGraphics.drawString(font, displayName, leftPos + 35, yPos, color, true);

            guiGraphics.drawString(font, hurricane.isActive() ? "ACTIVE" : "ENDED", leftPos + 90, yPos, color, true);
            guiGraphics.drawString(font, hurricane.getCategory(), leftPos + 135, yPos, color, true);
            guiGraphics.drawString(font, "" + hurricane.getCurrentWindspeed(), leftPos + 165, yPos, color, true);
            guiGraphics.drawString(font, hurricane.getDirectionString(), leftPos + 210, yPos, color, true);
            guiGraphics.drawString(font, hurricane.getMovementSpeedMPH() + " mph", leftPos + 240, yPos, color, true);
        }


        // The separator line is at y+185, the bottom edge of the list band.
        int separatorY = topPos + GUI_HEIGHT - BUTTON_AREA_HEIGHT;
        guiGraphics.hLine(leftPos + 8, leftPos + GUI_WIDTH - 8, separatorY, 0xFF404040);


        // The range indicator appears only when the list cannot fit; for example, 10 storms at
        // offset 3 reads "Showing 4-10 of 10".
        if (hurricaneList.size() > maxDisplayCount) {
            guiGraphics.drawString(font, String.format("§7Showing %d-%d of %d",
                            scrollOffset + 1,
                            Math.min(scrollOffset + maxDisplayCount, hurricaneList.size()),
                            hurricaneList.size()),
                    leftPos + 10, separatorY - 12, 0x808080, true);
        }
    }

    /**
     * Maps the category labels from HurricaneData.getCategory to opaque ARGB colors; "TD" and any
     * other string fall to gray.
     */
    private int getCategoryColor(String category) {
        return switch (category) {
            case "Cat 5" -> 0xFF8B00FF;
            case "Cat 4" -> 0xFFFF0000;
            case "Cat 3" -> 0xFFFF8000;
            case "Cat 2" -> 0xFFFFFF00;
            case "Cat 1" -> 0xFF00FF80;
            case "TS" -> 0xFF00FFFF; // Cyan
            default -> 0xFF808080; // Gray for TD
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxDisplayCount = getMaxDisplayCount();
        if (hurricaneList.size() > maxDisplayCount) {
            // A positive scrollY (wheel up) moves toward the top. For 10 storms the offset stays
            // between 0 and 10 - 7 = 3; at either end the event is passed to super.
            if (scrollY > 0 && scrollOffset > 0) {
                scrollOffset--;
                return true;
            } else if (scrollY < 0 && scrollOffset < hurricaneList.size() - maxDisplayCount) {
                scrollOffset++;
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Let widgets handle first
        for (GuiEventListener widget : children()) {
            // The buttons get the click before the rows, so a click on a button never opens a
            // detail screen.
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }

        // Handle clicking on hurricane list entries
        if (button == 0 && hoveredIndex >= 0 && hoveredIndex < hurricaneList.size()) {
            // Check if click is in the list area
            int listStartY = topPos + LIST_START_Y;
            int listEndY = listStartY + getAvailableListHeight();

            if (mouseX >= leftPos + 10 && mouseX <= leftPos + GUI_WIDTH - 10 &&
                    mouseY >= listStartY && mouseY < listEndY) {

                // hoveredIndex was set by the last render, and the bounds check above ensures the
                // click falls inside the list band.
                HurricaneData clickedHurricane = hurricaneList.get(hoveredIndex);


                // Open detail screen for the clicked hurricane
                minecraft.setScreen(new CycloneDetailScreen(this, clickedHurricane));
                return true;
            }
        }

        return false;
    }
}
