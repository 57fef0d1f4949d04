// Stand-in for Minecraft's ClientPacketListener: the client connection's player list, read from the (same-JVM)
// server's player list.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ClientPacketListener {
    /**
     * Reads the in-process server, so the list is empty without one, whereas the game's list comes
     * from server packets.
     */
    public Collection<PlayerInfo> getOnlinePlayers() {
        List<PlayerInfo> out = new ArrayList<>();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null)
            for (ServerPlayer p : server.getPlayerList().getPlayers()) out.add(new PlayerInfo(p.getGameProfile()));
        return out;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        for (PlayerInfo info : getOnlinePlayers()) if (info.getProfile().getId().equals(id)) return info;
        return null;
    }
}
