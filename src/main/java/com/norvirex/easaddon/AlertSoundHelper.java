package com.norvirex.easaddon;

import com.norvirex.easaddon.network.AlertSoundPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Helper class for sending alert sounds to players.
 * Sends a network packet to clients instead of playing sounds server-side.
 */
public class AlertSoundHelper {
    
    /**
     * Play the EAS beep sound to a specific player.
     * Sends a packet to the client, which handles playback.
     * 
     * @param player The player to send the alert packet to
     * @param priority The alert priority
     */
    public static void playAlertToPlayer(ServerPlayer player, int priority) {
        // BlockPos.ZERO is sent when no position is given. The first packet field is false, which
        // marks this as the plain beep rather than the TV variant.
        playAlertToPlayer(player, priority, BlockPos.ZERO);
    }

    /**
     * Play the EAS beep sound to a specific player with a source position.
     * 
     * @param player The player to send the alert packet to
     * @param priority The alert priority
     * @param sourcePos The position of the alert source
     */
    public static void playAlertToPlayer(ServerPlayer player, int priority, BlockPos sourcePos) {
        // Send packet to player - client handles playback
        PacketDistributor.sendToPlayer(player, new AlertSoundPacket(false, priority, sourcePos));
    }
    
    /**
     * Play the TV alert beep to a specific player without a TV position.
     * 
     * @param player The player to send the alert packet to
     * @param priority The alert priority
     */
    public static void playTvAlertToPlayer(ServerPlayer player, int priority) {
        // This is the same as the plain beep, except the first packet field is true (TV variant).
        // BlockPos.ZERO is sent when the TV position is not known.
        playTvAlertToPlayer(player, priority, BlockPos.ZERO);
    }

    /**
     * Play the TV alert beep with the TV position.
     * 
     * @param player The player to send the alert packet to
     * @param priority The alert priority
     * @param tvPos The position of the TV block
     */
    public static void playTvAlertToPlayer(ServerPlayer player, int priority, BlockPos tvPos) {
        // Send packet to player - client handles playback
        PacketDistributor.sendToPlayer(player, new AlertSoundPacket(true, priority, tvPos));
    }
}
