/*
 * Sends a complete warning list from the server to a client, which replaces its whole cache with
 * it. WarningDeltaPacket covers single changes. sendToPlayer targets one player. On the client,
 * the handler runs on the main thread and passes the decoded list to
 * ClientWarningRegistry.applySync.
 */
package com.norvirex.easaddon.weather.network;

import com.norvirex.easaddon.weather.ClientWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C — replaces the client's warning cache with this list.
 */
public record WarningSyncPacket(List<WarningEntry> entries) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WarningSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("easaddon", "warning_sync"));

    public static final StreamCodec<FriendlyByteBuf, WarningSyncPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(FriendlyByteBuf buf, WarningSyncPacket p) {
                    // The count comes before the entries, so decode knows how many WarningEntry
                    // records to read. An empty list encodes as a count of 0.
                    buf.writeVarInt(p.entries.size());
                    for (WarningEntry e : p.entries) WarningEntry.STREAM_CODEC.encode(buf, e);
                }

                @Override
                public WarningSyncPacket decode(FriendlyByteBuf buf) {
                    int n = buf.readVarInt();
                    // The list is presized to the count. A count of 0 gives an empty list, which
                    // still reaches applySync.
                    List<WarningEntry> list = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) list.add(WarningEntry.STREAM_CODEC.decode(buf));
                    return new WarningSyncPacket(list);
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WarningSyncPacket p, IPayloadContext context) {
        // Replace the client's warning cache.
        context.enqueueWork(() -> {
            // Only a client holds the warning registry, so on any other side the packet has no
            // effect.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientWarningRegistry.getInstance().applySync(p.entries);
            }
        });
    }

    /** Sends the full warning list to one player. */
    public static void sendToPlayer(ServerPlayer player,
            List<WarningEntry> entries) {
        // Only the given player receives the list. The delta broadcasts send to every player.
        PacketDistributor.sendToPlayer(player, new WarningSyncPacket(entries));
    }
}
