/*
 * Client-only screen that lists stations as buttons, five at a time, starting at `scrollOffset`.
 * Clicking a station sends a subscribe packet carrying its name and closes the screen. Scrolling
 * moves the offset by one within 0 to size minus 5 and rebuilds the buttons. Below the list, a
 * line shows which range of stations is visible.
 */
package com.norvirex.easaddon.spc.client;

import com.norvirex.easaddon.client.gui.GuiTheme;
import com.norvirex.easaddon.spc.data.SPCStationData;
import com.norvirex.easaddon.spc.network.SPCNetworkPackets;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public class StationSelectScreen extends Screen {
    
    private static final int GUI_WIDTH = 250;
    private static final int GUI_HEIGHT = 180;
    private static final int ENTRY_HEIGHT = 22;
    
    private final List<SPCStationData> stations;
    private int leftPos;
    private int topPos;
    /**
     * Index of the first station shown. It is changed only by `mouseScrolled`, which keeps it
     * between 0 and `stations.size() - 5`.
     */
    private int scrollOffset = 0;
    
    public StationSelectScreen(List<SPCStationData> stations) {
        super(Component.literal("Select SPC Station"));
        this.stations = stations;
    }
    
    @Override
    protected void init() {
        super.init();
        
        this.leftPos = (this.width - GUI_WIDTH) / 2;
        this.topPos = (this.height - GUI_HEIGHT) / 2;
        
        rebuildButtons();
        
        // Cancel button
        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
            .bounds(leftPos + GUI_WIDTH / 2 - 40, topPos + GUI_HEIGHT - 28, 80, 20)
            .build());
    }
    
    /**
     * `clearWidgets` removes every widget, Cancel included, so Cancel is added again at the end.
     * The loop shows at most five entries. Example: with 8 stations and offset 3, it builds
     * buttons for indices 3 to 7, stacked 22 px apart from 35 px below the top.
     */
    private void rebuildButtons() {
        clearWidgets();
        
        int buttonY = topPos + 35;
        int maxVisibleStations = 5;
        
        for (int i = scrollOffset; i < Math.min(scrollOffset + maxVisibleStations, stations.size()); i++) {
            SPCStationData station = stations.get(i);
            // Captured in a final local so each button's handler sends its own station's name.
            final String stationName = station.getStationName();
            
            this.addRenderableWidget(Button.builder(
                Component.literal("NWS " + stationName), 
                b -> subscribeToStation(stationName))
                .bounds(leftPos + 20, buttonY, GUI_WIDTH - 40, 20)
                .build());
            
            buttonY += ENTRY_HEIGHT;
        }
        
        // Cancel button
        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
            .bounds(leftPos + GUI_WIDTH / 2 - 40, topPos + GUI_HEIGHT - 28, 80, 20)
            .build());
    }
    
    private void subscribeToStation(String stationName) {
        PacketDistributor.sendToServer(new SPCNetworkPackets.SubscribeStationPacket(stationName));
        onClose();
    }
    
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The transparent background is drawn once at the start of render, beneath the panel.
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(guiGraphics);
        
        // Main panel
        com.norvirex.easaddon.client.gui.GuiTheme.panel(guiGraphics, leftPos, topPos, GUI_WIDTH, GUI_HEIGHT);
        
        // Title
        guiGraphics.drawCenteredString(font, "Select SPC Station to Subscribe", 
            leftPos + GUI_WIDTH / 2, topPos + 10, 0xFFFFFFFF);
        
        guiGraphics.drawCenteredString(font, "§7Click a station to receive outlooks", 
            leftPos + GUI_WIDTH / 2, topPos + 22, 0xAAAAAA);
        
        if (stations.isEmpty()) {
            guiGraphics.drawCenteredString(font, "§cNo stations available", 
                leftPos + GUI_WIDTH / 2, topPos + 70, 0xFF5555);
        }
        
        // Scroll indicator
        if (stations.size() > 5) {
            guiGraphics.drawString(font, 
                String.format("§7Showing %d-%d of %d", scrollOffset + 1, 
                    Math.min(scrollOffset + 5, stations.size()), stations.size()),
                leftPos + 10, topPos + GUI_HEIGHT - 45, 0xAAAAAA);
        }
        
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (stations.size() > 5) {
            if (scrollY > 0 && scrollOffset > 0) {
                scrollOffset--;
                rebuildButtons();
                return true;
            } else if (scrollY < 0 && scrollOffset < stations.size() - 5) {
                scrollOffset++;
                rebuildButtons();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
