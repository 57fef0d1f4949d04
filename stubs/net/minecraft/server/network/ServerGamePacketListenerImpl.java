// Stand-in for Minecraft's server-side connection of a player: vanilla packets go to the host's client, if attached.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Set by the host: delivers a vanilla packet to the client of the given player. */
    public static java.util.function.BiConsumer<ServerPlayer, Object> clientSink = (p, pkt) -> {};
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }
    public void send(Object packet) { clientSink.accept(player, packet); }
}
