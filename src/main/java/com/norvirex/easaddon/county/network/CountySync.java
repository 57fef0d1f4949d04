/*
 * Builds a CountySyncPacket from CountyManager's current counties and sends it through
 * PacketDistributor, either to one player or to each online player. A null server or player is
 * ignored, and send exceptions are swallowed so one failed connection does not stop the rest.
 */
package com.norvirex.easaddon.county.network;

import com.norvirex.easaddon.county.County;
import com.norvirex.easaddon.county.CountyManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side helper to broadcast a snapshot of all counties to one player or
 * to every connected player.
 */
public final class CountySync {

    private CountySync() {}

    private static CountyNetworkPackets.CountySyncPacket snapshot() {
        // Copies the manager's collection into a fresh list, so the packet does not hold the
        // manager's own collection.
        List<County> all = new ArrayList<>(CountyManager.getInstance().getAllCounties());
        return new CountyNetworkPackets.CountySyncPacket(all);
    }

    public static void broadcastAll(MinecraftServer server) {
        if (server == null) return;
        // One snapshot is built once and shared by every recipient, so all players receive the
        // same state.
        CountyNetworkPackets.CountySyncPacket pkt = snapshot();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            try {
                // The empty array means no extra payloads are bundled with this one.
                PacketDistributor.sendToPlayer(p, pkt, new CustomPacketPayload[0]);
            } catch (Exception ignored) {
            }
        }
    }

    public static void sendTo(ServerPlayer player) {
        if (player == null) return;
        try { PacketDistributor.sendToPlayer(player, snapshot(), new CustomPacketPayload[0]); } catch (Exception ignored) {}
    }
}
