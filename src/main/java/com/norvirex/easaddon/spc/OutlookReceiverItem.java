/*
 * This item lets a player view storm outlooks and watches from a station. When used on the server,
 * it sends the chosen station's outlooks and watches to the player's client. If the item has no
 * stored station, it sends the list of stations in the player's dimension so the player can pick
 * one. The chosen station is kept as a "subscribedStation" string in the stack's custom data, read
 * and written only through the two static helpers. Watch lists join the station's own watches with
 * the severe watches from SevereWatchManager. The chat display builds one line per outlook type
 * and one line per watch.
 */
package com.norvirex.easaddon.spc;

import com.norvirex.easaddon.severe.SevereWatchManager;
import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.RiskPolygon;
import com.norvirex.easaddon.spc.data.SPCStationData;
import com.norvirex.easaddon.spc.data.WatchBox;
import com.norvirex.easaddon.spc.network.SPCNetworkPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Outlook Receiver - Player item to view SPC outlooks and watches.
 */
public class OutlookReceiverItem extends Item {

    public OutlookReceiverItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        
        // On the client the use returns success at once, so station lookups, chat messages and
        // packet sends happen only in the server-side call.
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }
        
        // These casts hold only because the client-side call has already returned above.
        ServerPlayer serverPlayer = (ServerPlayer) player;
        ServerLevel serverLevel = (ServerLevel) level;
        SPCManager manager = SPCManager.getInstance();
        // The manager is initialized with this level on every use, before any station lookup
        // below.
        manager.initialize(serverLevel);
        
        // Check if player is subscribed to a station
        String subscribedStation = getSubscribedStation(stack);
        String dimension = level.dimension().location().toString();
        BlockPos playerPos = player.blockPosition();
        
        // A null name and an empty name both count as no subscription, which matches
        // setSubscribedStation removing the key for either.
        if (subscribedStation != null && !subscribedStation.isEmpty()) {
            // Get specific station by name (actual subscription)
            SPCStationData station = manager.getStationByName(subscribedStation);
            if (station == null) {
                player.sendSystemMessage(Component.literal("§cSubscribed station '" + subscribedStation + "' no longer exists."));
                // Removing the key sends the next use of this stack down the station-list branch.
                setSubscribedStation(stack, null); // Clear invalid subscription
            } else {
                // Send station data to client
                sendReceiverData(serverPlayer, station);
            }
        } else {
            // No subscription - send station list for selection
            List<SPCStationData> stations = manager.getStationsInDimension(dimension);
            if (stations.isEmpty()) {
                player.sendSystemMessage(Component.literal("§cNo SPC stations available in this dimension."));
                player.sendSystemMessage(Component.literal("§7Place an SPC Block in an NWS Office town first."));
            } else {
                // Send station list to client for selection
                SPCNetworkPackets.StationListPacket packet = new SPCNetworkPackets.StationListPacket(stations);
                // The list goes only to this player, and nothing is written to the item here.
                PacketDistributor.sendToPlayer(serverPlayer, packet);
            }
        }
        
        // Every server path returns consume, including the ones that only sent an error message to
        // chat.
        return InteractionResultHolder.consume(stack);
    }
    
    /**
     * Sends receiver data (station info, outlooks, watches) to client.
     */
    private void sendReceiverData(ServerPlayer player, SPCStationData station) {
        // Get all issued outlooks
        Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks = new HashMap<>();
        // Types with no outlook are left out of the map rather than stored as null. Expired
        // outlooks are not filtered here, unlike in displayOutlookInfo.
        for (ConvectiveOutlook.OutlookType type : ConvectiveOutlook.OutlookType.values()) {
            ConvectiveOutlook outlook = station.getOutlook(type);
            if (outlook != null) {
                outlooks.put(type, outlook);
            }
        }
        
        // Get active watches
        List<WatchBox> watches = activeWatches(player, station);
        
        // Send packet to client to open UI
        SPCNetworkPackets.ReceiverDataPacket packet = new SPCNetworkPackets.ReceiverDataPacket(
            station.getStationName(), outlooks, watches
        );
        PacketDistributor.sendToPlayer(player, packet);
    }
    
    /** The station's watches with the severe watches, as the station screen shows them. */
    private static List<WatchBox> activeWatches(ServerPlayer player, SPCStationData station) {
        // The station's watches are copied into a new list, so the addAll below changes only the
        // copy.
        List<WatchBox> watches = new ArrayList<>(station.getActiveWatches());
        // Severe watches are found using the station's dimension, position and name plus the
        // current game time. They are appended after the station's own watches.
        watches.addAll(SevereWatchManager.getInstance().getActiveAsWatchBoxes(station.getDimension(),
                station.getStationPos(), station.getStationName(), player.serverLevel().getGameTime()));
        return watches;
    }

    /**
     * Displays current outlook and watch information to the player.
     */
    private void displayOutlookInfo(ServerPlayer player, SPCStationData station, BlockPos playerPos) {
        player.sendSystemMessage(Component.literal("§6=== NWS " + station.getStationName() + " Outlooks ==="));
        
        // Check each outlook type
        for (ConvectiveOutlook.OutlookType type : ConvectiveOutlook.OutlookType.values()) {
            // An expired outlook is treated like a missing one and prints "No outlook issued".
            ConvectiveOutlook outlook = station.getOutlook(type);
            if (outlook != null && !outlook.isExpired()) {
                // Risk is sampled at the player's block X and Z only, so height plays no part.
                int riskAtPlayer = outlook.getRiskAtPosition(playerPos.getX(), playerPos.getZ());
                String riskName = RiskPolygon.getRiskName(riskAtPlayer);
                String riskColor = RiskPolygon.getRiskColor(riskAtPlayer);
                int highestRisk = outlook.getHighestRiskLevel();
                String highestRiskName = RiskPolygon.getRiskName(highestRisk);
                String highestRiskColor = RiskPolygon.getRiskColor(highestRisk);
                
                player.sendSystemMessage(Component.literal(
                    String.format("§e%s: §7Your risk: %s%s §7| Area max: %s%s",
                        type, riskColor, riskName, highestRiskColor, highestRiskName)
                ));
            } else {
                player.sendSystemMessage(Component.literal(
                    String.format("§e%s: §7No outlook issued", type)
                ));
            }
        }
        
        // Display active watches
        List<WatchBox> activeWatches = activeWatches(player, station);
        if (!activeWatches.isEmpty()) {
            // Game time is read once, so every remaining-time line is worked out from the same
            // tick.
            long currentGameTime = player.serverLevel().getGameTime();
            player.sendSystemMessage(Component.literal("§6--- Active Watches ---"));
            for (WatchBox watch : activeWatches) {
                boolean inWatch = watch.containsPoint(playerPos.getX(), playerPos.getZ());
                // Only tornado watches get the red code; every other watch type is shown in
                // yellow.
                String watchColor = watch.getWatchType() == WatchBox.WatchType.TORNADO_WATCH ? "§c" : "§e";
                String inWatchText = inWatch ? " §4[YOU ARE IN THIS WATCH]" : "";
                String pdsText = watch.isPDS() ? " §5(PDS)" : "";
                
                player.sendSystemMessage(Component.literal(
                    String.format("%s%s%s%s §7- %s remaining",
                        watchColor, watch.getWatchHeader(), pdsText, inWatchText,
                        watch.getFormattedRemainingTime(currentGameTime))
                ));
            }
        }
    }

    /**
     * Subscribes this receiver to a specific station.
     */
    public void subscribeToStation(ItemStack stack, String stationName, Player player) {
        // The name is stored without checking that a station by that name exists. If it doesn't,
        // the next use fails the lookup and clears the key.
        setSubscribedStation(stack, stationName);
        player.sendSystemMessage(Component.literal("§aSubscribed to NWS " + stationName));
    }

    /**
     * Gets the subscribed station name from the item's data.
     */
    public static String getSubscribedStation(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return null;
        
        // Reading from a copy leaves the stack's stored tag untouched. A missing key gives null
        // instead of the empty string that getString would return.
        CompoundTag tag = customData.copyTag();
        return tag.contains("subscribedStation") ? tag.getString("subscribedStation") : null;
    }

    /**
     * Sets the subscribed station in the item's data.
     */
    public static void setSubscribedStation(ItemStack stack, String stationName) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // Any other keys already in the custom data are kept, because the edit starts from a copy
        // of the existing tag.
        CompoundTag tag = customData != null ? customData.copyTag() : new CompoundTag();
        if (stationName != null && !stationName.isEmpty()) {
            tag.putString("subscribedStation", stationName);
        } else {
            // Removing the last key still leaves the stack with an empty custom data component
            // instead of no component.
            tag.remove("subscribedStation");
        }
        // The changed copy only takes effect once it is wrapped in a new CustomData and set back
        // on the stack.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag flag) {
        String subscribedStation = getSubscribedStation(stack);
        if (subscribedStation != null && !subscribedStation.isEmpty()) {
            tooltipComponents.add(Component.literal("§7Subscribed to: §e" + subscribedStation));
        } else {
            tooltipComponents.add(Component.literal("§7Right-click to subscribe to a station"));
        }
        // This hint line is added whether or not the item has a subscription.
        tooltipComponents.add(Component.literal("§8Right-click for outlook info"));
    }
}
