/*
 * Lists the active watches of one weather station in a panel sized to the screen, and lets the
 * player select a watch and cancel it. The constructor keeps a snapshot of the watches that are
 * active. init sizes and centres the panel before placing its buttons. mouseClicked, mouseScrolled
 * and render all share scrollOffset and selectedWatch. They also share the same row layout: three
 * rows of ENTRY_HEIGHT, starting 40 pixels below the panel top. Cancelling sends a packet to the
 * server and removes the entry from the local list straight away, with no reply awaited.
 */
package com.norvirex.easaddon.spc.client;

import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.spc.network.SPCNetworkPackets;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shows active watches for a specific weather station.
 * Allows canceling watches.
 * Optimized for compact GUI display.
 * Scales down to fit smaller screens.
 */
@OnlyIn(Dist.CLIENT)
public class ActiveWatchesScreen extends Screen {
    // COMPACT GUI DIMENSIONS
    private static final int BASE_GUI_WIDTH = 320;
    private static final int BASE_GUI_HEIGHT = 220;
    private static final int MIN_GUI_WIDTH = 280;
    private static final int MIN_GUI_HEIGHT = 180;
    /**
     * Height of one list row in pixels. The last 2 pixels are a gap that neither the fill nor the
     * hit test covers.
     */
    private static final int ENTRY_HEIGHT = 45;
    
    private final Screen parent;
    /**
     * Identifies the station in the cancel packet. The name below is used only for display.
     */
    private final BlockPos stationPos;
    private final String stationName;
    /**
     * Only cancelSelectedWatch changes this list after construction, so a watch that expires while
     * the screen is open stays listed.
     */
    private final List<WatchBox> watches;
    
    private int actualGuiWidth;
    private int actualGuiHeight;
    private int leftPos;
    private int topPos;
    
    /**
     * Index of the first visible row, kept between 0 and size minus 3 by scrolling and by the
     * clamp after a cancel.
     */
    private int scrollOffset = 0;
    /**
     * Index into watches, or -1 when nothing is selected. Every reader checks it against the list
     * size before use.
     */
    private int selectedWatch = -1;
    
    /**
     * Calculates responsive GUI dimensions based on screen size.
     */
    private void calculateResponsiveDimensions() {
        // Calculate scale based on available screen size
        int availableWidth = width - 40;  // Leave margin
        // Both axes keep a 20-pixel margin on each side before the scale is worked out.
        int availableHeight = height - 40;
        
        double widthScale = (double) availableWidth / BASE_GUI_WIDTH;
        double heightScale = (double) availableHeight / BASE_GUI_HEIGHT;
        // The smaller ratio wins, so the panel keeps its shape. For a 300×200 screen: 260/320 =
        // 0.81 and 160/220 = 0.73, so the scale is 0.73.
        double scale = Math.min(widthScale, heightScale);
        
        // Don't scale up beyond base size
        scale = Math.min(scale, 1.0);
        
        actualGuiWidth = Math.max(MIN_GUI_WIDTH, (int)(BASE_GUI_WIDTH * scale));
        // The minimums take priority over fitting inside the margin. In the 300×200 case, 232×160
        // is raised to 280×180.
        actualGuiHeight = Math.max(MIN_GUI_HEIGHT, (int)(BASE_GUI_HEIGHT * scale));
        
        // Center the GUI
        leftPos = (width - actualGuiWidth) / 2;
        // With the 280×180 panel on a 300×200 screen, both offsets come out as 10.
        topPos = (height - actualGuiHeight) / 2;
    }
    
    public ActiveWatchesScreen(Screen parent, BlockPos stationPos, String stationName, List<WatchBox> watches) {
        super(Component.literal("Active Watches - " + stationName));
        this.parent = parent;
        this.stationPos = stationPos;
        this.stationName = stationName;
        // Inactive watches are dropped once, here. Every later index refers to this filtered list,
        // not the caller's list.
        this.watches = watches.stream()
            .filter(WatchBox::isActive)
            .collect(Collectors.toList());
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Calculate responsive dimensions
        calculateResponsiveDimensions();
        
        // Recomputed each time init runs, which includes window resizes, so the dimensions must be
        // calculated before the buttons are placed.
        int btnWidth = Math.min(100, actualGuiWidth / 3);
        // Cancel selected watch
        addRenderableWidget(Button.builder(
            Component.literal("Cancel"),
            b -> cancelSelectedWatch()
        ).bounds(leftPos + 10, topPos + actualGuiHeight - 30, btnWidth, 20).build());
        
        // Back to parent screen
        addRenderableWidget(Button.builder(
            Component.literal("Back"),
            b -> this.minecraft.setScreen(parent)
        ).bounds(leftPos + actualGuiWidth - btnWidth - 10, topPos + actualGuiHeight - 30, btnWidth, 20).build());
    }
    
    private void cancelSelectedWatch() {
        if (selectedWatch >= 0 && selectedWatch < watches.size()) {
            WatchBox watch = watches.get(selectedWatch);
            // The watch number and station position are all the server gets. The local removal
            // below does not depend on any reply.
            PacketDistributor.sendToServer(
                new SPCNetworkPackets.CancelWatchPacket(stationPos, watch.getWatchNumber())
            );
            watches.remove(selectedWatch);
            selectedWatch = -1;
            // Keeps the page full where possible. With 5 watches at offset 2, cancelling one
            // leaves 4, so the offset becomes 1. With fewer than 3 watches, the negative bound is
            // lifted to 0.
            scrollOffset = Math.max(0, Math.min(scrollOffset, watches.size() - 3));
        }
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Check watch entries
            int listY = topPos + 40;
            int maxVisible = 3; // Show max 3 per page for compactness
            
            // The loop stops at the rows actually shown, so near the end of the list it never
            // yields an index past the last watch.
            for (int i = 0; i < Math.min(maxVisible, watches.size() - scrollOffset); i++) {
                int entryY = listY + i * ENTRY_HEIGHT;
                if (mouseX >= leftPos + 10 && mouseX < leftPos + actualGuiWidth - 10 &&
                    mouseY >= entryY && mouseY < entryY + ENTRY_HEIGHT - 2) {
                    
                    // With topPos 10, a click at y=100 falls in row 1 (95 to 137), so it selects
                    // scrollOffset + 1. A click in a 2-pixel gap selects nothing and goes on to
                    // the buttons.
                    selectedWatch = scrollOffset + i;
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxVisible = 3;
        if (watches.size() > maxVisible) {
            // A positive scrollY moves toward earlier entries. With 5 watches, the offset ranges
            // from 0 to 2.
            if (scrollY > 0 && scrollOffset > 0) {
                scrollOffset--;
                return true;
            } else if (scrollY < 0 && scrollOffset < watches.size() - maxVisible) {
                scrollOffset++;
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn here, once and first, because renderBackground is left empty.
        renderTransparentBackground(guiGraphics);
        
        // Main panel (use responsive dimensions)
        GuiTheme.panel(guiGraphics, leftPos, topPos, actualGuiWidth, actualGuiHeight);
        
        // Title - centered with white text
        guiGraphics.drawCenteredString(font, "Active Watches - NWS " + stationName,
            leftPos + actualGuiWidth / 2, topPos + 8, 0xFFFFFFFF);
        
        if (watches.isEmpty()) {
            guiGraphics.drawCenteredString(font, "§7No active watches",
                leftPos + actualGuiWidth / 2, topPos + 100, 0x808080);
        } else {
            // Watch count
            guiGraphics.drawString(font, "§7" + watches.size() + " active watch(es)", 
                leftPos + 10, topPos + 25, 0xAAAAAA);
            
            // Watch list
            int listY = topPos + 40;
            int maxVisible = 3;  // Show 3 per page
            
            for (int i = 0; i < Math.min(maxVisible, watches.size() - scrollOffset); i++) {
                int index = scrollOffset + i;
                WatchBox watch = watches.get(index);
                int entryY = listY + i * ENTRY_HEIGHT;
                
                // Highlight selected
                int bgColor = (index == selectedWatch) ? 0x60FFFFFF : 0x40000000;
                guiGraphics.fill(leftPos + 10, entryY, leftPos + actualGuiWidth - 10, 
                    entryY + ENTRY_HEIGHT - 2, bgColor);
                
                // Watch info
                String watchColor = watch.getWatchType() == WatchBox.WatchType.TORNADO_WATCH ? "§c" : "§e";
                String watchName = watch.getWatchType() == WatchBox.WatchType.TORNADO_WATCH ? "TORNADO" : "SVR TSTM";
                String pdsTag = watch.isPDS() ? " §d[PDS]" : "";
                
                guiGraphics.drawString(font, watchColor + watchName + " WATCH #" + watch.getWatchNumber() + pdsTag,
                    leftPos + 15, entryY + 3, 0xFFFFFF);
                
                // Time remaining (compact)
                long currentGameTime = minecraft.level != null ? minecraft.level.getGameTime() : 0;
                guiGraphics.drawString(font, "§7Time remaining: §f" + watch.getFormattedRemainingTime(currentGameTime),
                    leftPos + 15, entryY + 15, 0xAAAAAA);
                
                // Probabilities (compact)
                if (watch.getWatchType() == WatchBox.WatchType.TORNADO_WATCH) {
                    guiGraphics.drawString(font, "§7Tornado prob: §f" + watch.getProbabilityTornado() + "%",
                        leftPos + 15, entryY + 27, 0xAAAAAA);
                }
                
                // Area coverage (compact)
                int townCount = watch.getAffectedTowns().size();
                int countyCount = watch.getAffectedCounties().size();
                // Counties take precedence over towns. "General area" is shown only when both
                // lists are empty.
                String areas = countyCount > 0 ? countyCount + " counties" : 
                               townCount > 0 ? townCount + " towns" : "General area";
                guiGraphics.drawString(font, "§7Areas: §f" + areas,
                    leftPos + 180, entryY + 27, 0xAAAAAA);
            }
            
            // Scroll indicator
            if (watches.size() > maxVisible) {
                // Shown as 1-based positions. At offset 2 of 5, it reads "3-5 of 5".
                guiGraphics.drawString(font, 
                    String.format("§7Scroll: %d-%d of %d", 
                        scrollOffset + 1, 
                        Math.min(scrollOffset + maxVisible, watches.size()), 
                        watches.size()),
                    leftPos + actualGuiWidth - 100, topPos + 25, 0x808080);
            }
        }
        
        // Selected watch info
        if (selectedWatch >= 0 && selectedWatch < watches.size()) {
            guiGraphics.drawString(font, "§aWatch #" + watches.get(selectedWatch).getWatchNumber() + " selected",
                leftPos + 120, topPos + actualGuiHeight - 25, 0x55FF55);
        }
        
        // Called last, so the Cancel and Back buttons are drawn on top of the panel.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single-player while the screen is open.
        return false;
    }
}
