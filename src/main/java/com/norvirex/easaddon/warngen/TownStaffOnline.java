/*
 * Reports whether any town's mayor or operator is connected, walking every town from the town
 * manager and checking each UUID against the server's player list, stopping at the first match.
 */
package com.norvirex.easaddon.warngen;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Predicate: is any mayor or operator of any town currently online?
 */
public final class TownStaffOnline {

    private TownStaffOnline() {}

    public static boolean isAnyOnline(MinecraftServer server) {
        if (server == null) return false;
        java.util.Collection<com.norvirex.easaddon.town.Town> towns;
        // A failure reaching the town manager yields false rather than an exception, the same as a
        // null server or no towns.
        try {
            towns = com.norvirex.easaddon.town.TownManager.getInstance().getAllTowns();
        } catch (Throwable t) { return false; }
        if (towns == null || towns.isEmpty()) return false;
        for (var town : towns) {
            java.util.UUID mayor = town.getMayorUUID();
            if (mayor != null && isOnline(server, mayor)) return true;
            for (java.util.UUID op : town.getOperatorUUIDs()) {
                if (op != null && isOnline(server, op)) return true;
            }
        }
        return false;
    }

    private static boolean isOnline(MinecraftServer server, java.util.UUID uuid) {
        try {
            // Online means the player list returns a non-null entry; a lookup that throws counts
            // as offline.
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            return p != null;
        } catch (Throwable t) { return false; }
    }
}
