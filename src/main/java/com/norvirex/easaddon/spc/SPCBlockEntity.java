package com.norvirex.easaddon.spc;

import com.norvirex.easaddon.RegistryHandler;
import com.norvirex.easaddon.severe.SevereWatchManager;
import com.norvirex.easaddon.severe.SevereWatchStatus;
import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.RiskPolygon;
import com.norvirex.easaddon.spc.data.SPCStationData;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.spc.network.SPCNetworkPackets;
import com.norvirex.easaddon.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Block entity for Storm Prediction Center (SPC).
 * Caches the station name and handles interactions.
 */
public class SPCBlockEntity extends BlockEntity {
    
    /**
     * This counter is not saved, so it restarts at 0 after a reload and the first-tick initialize
     * runs again.
     */
    private int tickCounter = 0;
    
    // Cached station name for persistence
    private String cachedStationName = null;

    public SPCBlockEntity(BlockPos pos, BlockState state) {
        super(RegistryHandler.SPC_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Ticks the block entity - periodic station init and dawn automation.
     */
    public static void tick(ServerLevel level, BlockPos pos, BlockState state, SPCBlockEntity be) {
        be.tickCounter++;
        
        SPCManager manager = SPCManager.getInstance();
        
        // Ensure station data is initialized
        // Every 1200 ticks (60 seconds) or on the first tick
        if (be.tickCounter == 1 || be.tickCounter % 1200 == 0) {
            manager.initialize(level);
        }
        
        // Tick automatic dawn outlook generation
        manager.tickDawnAutomation(level);
    }

    /**
     * Opens the SPC UI Screen for the player.
     * Uses position-based lookup for stateless station management.
     */
    public void openScreen(ServerPlayer player) {
        String dimension = getLevel().dimension().location().toString();
        SPCManager manager = SPCManager.getInstance();
        
        // Get station by position and cache the name
        SPCStationData station = manager.getStation(getBlockPos(), dimension);
        // A null station ends the request with a message, and no packet is sent.
        if (station == null) {
            player.sendSystemMessage(Component.literal("§cStation not initialized. Right-click again."));
            return;
        }
        
        // Cache the station name for persistence
        cachedStationName = station.getStationName();

        int effectiveRadius = manager.calculateEffectiveRadius(station);
        long gameTime = getLevel().getGameTime();

        // Combine SPC watches with severe weather watches from SevereWatchManager
        List<WatchBox> allWatches = new ArrayList<>(station.getActiveWatches());
        allWatches.addAll(SevereWatchManager.getInstance()
                .getActiveAsWatchBoxes(dimension, getBlockPos(), station.getStationName(), gameTime));

        // Send data to client to open UI
        SPCNetworkPackets.SPCScreenDataPacket packet = new SPCNetworkPackets.SPCScreenDataPacket(
            getBlockPos(),
            station.getStationName(),
            effectiveRadius,
            dimension,
            station.getCurrentOutlooks(),
            allWatches
        );
        
        PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * Generates an automatic convective outlook.
     * @param player The player requesting the outlook
     * @param type The outlook type
     */
    public void generateOutlook(ServerPlayer player, ConvectiveOutlook.OutlookType type) {
        // Every action method here does nothing, and sends no message, unless the block is in a
        // server level.
        if (getLevel() instanceof ServerLevel serverLevel) {
            String dimension = serverLevel.dimension().location().toString();
            SPCManager manager = SPCManager.getInstance();
            SPCStationData station = manager.getStation(getBlockPos(), dimension);
            
            if (station == null) {
                player.sendSystemMessage(Component.literal("§cStation not found."));
                return;
            }
            
            if (!manager.canPlayerUseStation(player, station)) {
                player.sendSystemMessage(Component.literal("§cYou don't have permission."));
                return;
            }
            
            player.sendSystemMessage(Component.literal("§eGenerating " + type + " outlook... This may take a moment."));
            
            // Generate outlook asynchronously; the callback receives the finished outlook
            manager.generateOutlookAsync(station, type, player.getUUID(), serverLevel, outlook -> {
                // Send response to player
                int highestRisk = outlook.getHighestRiskLevel();
                String riskName = RiskPolygon.getRiskName(highestRisk);
                String riskColor = RiskPolygon.getRiskColor(highestRisk);
                
                player.sendSystemMessage(Component.literal(
                    String.format("§a%s Outlook generated. Highest risk: %s%s", type, riskColor, riskName)
                ));
                
                // Broadcast outlook to all players in the level
                broadcastOutlookUpdate(station, outlook);
            });
        }
    }

    /**
     * Issues a tornado or severe thunderstorm watch.
     * @param player The player issuing the watch
     * @param watchType The type of watch (TORNADO_WATCH or otherwise severe thunderstorm)
     * @param probabilities Array of at least 7 probabilities; a default set is used otherwise
     */
    public void issueWatch(ServerPlayer player, WatchBox.WatchType watchType, int[] probabilities) {
        if (getLevel() instanceof ServerLevel serverLevel) {
            String dimension = serverLevel.dimension().location().toString();
            SPCManager manager = SPCManager.getInstance();
            SPCStationData station = manager.getStation(getBlockPos(), dimension);

            if (station == null) {
                player.sendSystemMessage(Component.literal("§cStation not found."));
                return;
            }

            if (!manager.canPlayerUseStation(player, station)) {
                player.sendSystemMessage(Component.literal("§cYou don't have permission."));
                return;
            }

            // Map WatchType → SevereWatchStatus.WatchType
            var swType = watchType == WatchBox.WatchType.TORNADO_WATCH
                    ? SevereWatchStatus.WatchType.TORNADO_WATCH
                    : SevereWatchStatus.WatchType.SEVERE_THUNDERSTORM_WATCH;

            // Derive risk level from the probabilities
            int[] probs = (probabilities != null && probabilities.length >= 7)
                    ? probabilities : new int[]{0, 0, 1, 0, 1, 0, 1};
            int riskLevel = SevereWatchManager
                    .deriveRiskLevel(probs, swType);

            long gameTime = serverLevel.getGameTime();
            // The watch is issued through SevereWatchManager, not stored on this station. The
            // station is used here only for the permission check, and the player's name is
            // recorded as the issuer.
            SevereWatchManager.getInstance()
                    .issueManualWatch(serverLevel, gameTime, dimension, riskLevel, swType,
                            player.getName().getString());
        }
    }

    /**
     * Cancels an active watch.
     * @param player The player cancelling
     * @param watchNumber The watch number to cancel
     */
    public void cancelWatch(ServerPlayer player, int watchNumber) {
        if (getLevel() instanceof ServerLevel serverLevel) {
            String dimension = serverLevel.dimension().location().toString();
            SPCManager manager = SPCManager.getInstance();
            SPCStationData station = manager.getStation(getBlockPos(), dimension);
            
            if (station == null) {
                player.sendSystemMessage(Component.literal("§cStation not found."));
                return;
            }
            
            // Only players with permission may cancel
            if (!manager.canPlayerUseStation(player, station)) {
                player.sendSystemMessage(Component.literal("§cYou don't have permission."));
                return;
            }
            
            // Try to cancel SevereWatch first, then SPC watch
            boolean cancelled = SevereWatchManager.getInstance().cancelByNumber(watchNumber);
            if (!cancelled) {
                int activeBefore = station.getActiveWatches().size();
                manager.cancelWatch(station, watchNumber);
                cancelled = station.getActiveWatches().size() < activeBefore;
            }
            if (!cancelled) {
                player.sendSystemMessage(Component.literal("§cNo active watch #" + watchNumber + " found."));
                return;
            }
            
            // Notify all players
            for (ServerPlayer p : serverLevel.players()) {
                p.sendSystemMessage(Component.literal(
                    String.format("§eWatch #%d has been §cCANCELLED §eby NWS %s",
                        watchNumber, station.getStationName())
                ));
            }
        }
    }

    /**
     * Opens the drawing screen for manually drawing outlook polygons.
     * @param player The player opening the drawing screen
     * @param type The outlook type being drawn
     */
    public void openDrawingScreen(ServerPlayer player, ConvectiveOutlook.OutlookType type) {
        if (getLevel() instanceof ServerLevel serverLevel) {
            String dimension = serverLevel.dimension().location().toString();
            SPCManager manager = SPCManager.getInstance();
            SPCStationData station = manager.getStation(getBlockPos(), dimension);
            
            if (station == null) {
                player.sendSystemMessage(Component.literal("§cStation not found."));
                return;
            }
            
            if (!manager.canPlayerUseStation(player, station)) {
                player.sendSystemMessage(Component.literal("§cYou don't have permission."));
                return;
            }
            
            // Get existing polygons for this type (for editing)
            List<RiskPolygon> existingPolygons = new ArrayList<>();
            ConvectiveOutlook existing = station.getOutlook(type);
            if (existing != null) {
                existingPolygons.addAll(existing.getRiskPolygons());
            }
            
            // Sample the risk grid for the client
            Map<BlockPos, Float> riskGridRaw = manager.sampleRiskGridForClient(station, serverLevel, type);
            // BlockPos keys are packed into longs with asLong for the packet. The source map's
            // keys are unique, so no entries collide.
            Map<Long, Float> riskGrid = new HashMap<>();
            for (Map.Entry<BlockPos, Float> entry : riskGridRaw.entrySet()) {
                riskGrid.put(entry.getKey().asLong(), entry.getValue());
            }
            
            int effectiveRadius = manager.calculateEffectiveRadius(station);
            
            LogHelper.info("Opening drawing screen - station: {}, effectiveRadius: {} (base: {}), pos: {}, riskGrid size: {}", 
                station.getStationName(), effectiveRadius, station.getJurisdictionRadius(), getBlockPos(), riskGrid.size());
            
            // Send packet to open drawing screen
            SPCNetworkPackets.OpenDrawingScreenPacket packet = new SPCNetworkPackets.OpenDrawingScreenPacket(
                getBlockPos(),
                station.getStationName(),
                effectiveRadius,
                dimension,
                type.ordinal(),
                existingPolygons,
                riskGrid
            );
            
            PacketDistributor.sendToPlayer(player, packet);
        }
    }

    /**
     * Saves a manually drawn outlook from the client.
     * @param player The player saving the outlook
     * @param dimension The dimension ID
     * @param type The outlook type
     * @param polygons The drawn risk polygons
     */
    public void saveOutlook(ServerPlayer player, String dimension, ConvectiveOutlook.OutlookType type, List<RiskPolygon> polygons) {
        if (getLevel() instanceof ServerLevel serverLevel) {
            SPCManager manager = SPCManager.getInstance();
            // The station is looked up with the dimension passed in by the caller.
            SPCStationData station = manager.getStation(getBlockPos(), dimension);
            
            if (station == null) {
                player.sendSystemMessage(Component.literal("§cStation not found."));
                return;
            }
            
            if (!manager.canPlayerUseStation(player, station)) {
                player.sendSystemMessage(Component.literal("§cYou don't have permission."));
                return;
            }
            
            // Create the outlook
            ConvectiveOutlook outlook = new ConvectiveOutlook(type, station.getStationPos(), 
                station.getDimension(), player.getUUID(), false, station.getStationName());
            
            // Add all polygons
            for (RiskPolygon poly : polygons) {
                outlook.addRiskPolygon(poly);
            }
            
            // Save to station
            station.setOutlook(outlook);
            // The change is persisted before the player is notified and the update is broadcast.
            manager.save();
            
            // Notify player
            int highestRisk = outlook.getHighestRiskLevel();
            String riskName = RiskPolygon.getRiskName(highestRisk);
            String riskColor = RiskPolygon.getRiskColor(highestRisk);
            
            player.sendSystemMessage(Component.literal(
                String.format("§a%s Outlook saved and issued. Highest risk: %s%s §7(%d polygons)", 
                    type, riskColor, riskName, polygons.size())
            ));
            
            // Broadcast to all players in the level
            broadcastOutlookUpdate(station, outlook);
        }
    }

    /**
     * Broadcasts an outlook update to all players in the level.
     */
    private void broadcastOutlookUpdate(SPCStationData station, ConvectiveOutlook outlook) {
        if (getLevel() instanceof ServerLevel serverLevel) {
            SPCNetworkPackets.OutlookUpdatePacket packet = new SPCNetworkPackets.OutlookUpdatePacket(
                station.getStationName(),
                outlook
            );
            
            // Only players in this block's level receive the update; other dimensions do not.
            for (ServerPlayer p : serverLevel.players()) {
                PacketDistributor.sendToPlayer(p, packet);
            }
        }
    }

    /**
     * Broadcasts a watch update to all players in the level.
     */
    private void broadcastWatchUpdate(SPCStationData station, WatchBox watch) {
        if (getLevel() instanceof ServerLevel serverLevel) {
            SPCNetworkPackets.WatchUpdatePacket packet = new SPCNetworkPackets.WatchUpdatePacket(
                station.getStationName(),
                watch,
                false
            );
            
            for (ServerPlayer p : serverLevel.players()) {
                PacketDistributor.sendToPlayer(p, packet);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Save the cached station name for persistence across restarts
        if (cachedStationName != null) {
            tag.putString("stationName", cachedStationName);
        }
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Load the cached station name
        if (tag.contains("stationName")) {
            cachedStationName = tag.getString("stationName");
        }
    }
    
    public String getCachedStationName() {
        return cachedStationName;
    }
}
