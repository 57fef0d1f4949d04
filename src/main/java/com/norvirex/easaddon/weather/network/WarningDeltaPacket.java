/*
 * Sends single add, update or remove changes to a warning list that clients hold. Server code
 * calls one broadcast helper per change, and each helper sends one packet to every player online.
 * On the client, the handler runs on the main thread and hands the change to
 * ClientWarningRegistry. The action byte decides which record field is used: REMOVE carries only
 * the UUID, and the other two carry a full WarningEntry.
 */
package com.norvirex.easaddon.weather.network;

import com.norvirex.easaddon.weather.ClientWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C incremental update to the client's warning list. Three
 * actions encoded in a single byte:
 * <ul>
 *   <li>{@code ADD}: new warning, client adds to its local list.</li>
 *   <li>{@code UPDATE}: existing warning changed. Client replaces the entry.</li>
 *   <li>{@code REMOVE}: warning removed server-side. Client drops it by UUID.</li>
 * </ul>
 */
public record WarningDeltaPacket(byte action, WarningEntry entry, UUID removedId)
        implements CustomPacketPayload {

    /**
     * The byte values are the wire format. Encode, decode and handle all compare against these
     * constants, and any other byte reaches the handler's default branch and changes nothing.
     */
    public static final byte ADD = 0;
    public static final byte UPDATE = 1;
    public static final byte REMOVE = 2;

    public static final CustomPacketPayload.Type<WarningDeltaPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "easaddon", "warning_delta"));

    public static final StreamCodec<FriendlyByteBuf, WarningDeltaPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(FriendlyByteBuf buf, WarningDeltaPacket p) {
                    buf.writeByte(p.action);
                    // For REMOVE only the UUID is written and entry is not read. For ADD and
                    // UPDATE only the entry is written and removedId is not read.
                    if (p.action == REMOVE) {
                        buf.writeUUID(p.removedId);
                    } else {
                        WarningEntry.STREAM_CODEC.encode(buf, p.entry);
                    }
                }

                @Override
                public WarningDeltaPacket decode(FriendlyByteBuf buf) {
                    byte action = buf.readByte();
                    // Decode mirrors encode: any byte other than REMOVE is followed by an entry,
                    // so an unknown action byte still reads an entry.
                    if (action == REMOVE) {
                        return new WarningDeltaPacket(action, null, buf.readUUID());
                    } else {
                        return new WarningDeltaPacket(action,
                                WarningEntry.STREAM_CODEC.decode(buf), null);
                    }
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WarningDeltaPacket p, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The registry is client state, so the packet is ignored anywhere else.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            ClientWarningRegistry reg = ClientWarningRegistry.getInstance();
            // Only ADD, UPDATE and REMOVE are handled, which matches the three action bytes the
            // broadcast helpers send.
            switch (p.action) {
                case ADD -> reg.applyAdd(p.entry);
                case UPDATE -> reg.applyUpdate(p.entry);
                case REMOVE -> reg.applyRemove(p.removedId);
                default -> { /* unknown action, ignore defensively */ }
            }
        });
    }

    // ── Server-side broadcast helpers ─────────────────────────────────────

    /** Sends to every connected player. */
    public static void broadcastAdd(MinecraftServer server, WarningEntry e) {
        // One packet instance is built and sent to each player in the list at the time of the
        // call.
        WarningDeltaPacket p = new WarningDeltaPacket(ADD, e, null);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, p);
        }
    }

    /**
     * Same fan-out as broadcastAdd. On the client, applyUpdate receives the entry in place of
     * applyAdd.
     */
    public static void broadcastUpdate(MinecraftServer server, WarningEntry e) {
        WarningDeltaPacket p = new WarningDeltaPacket(UPDATE, e, null);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, p);
        }
    }

    public static void broadcastRemove(MinecraftServer server, UUID id) {
        // The packet carries only the id, because the client drops the entry by UUID.
        WarningDeltaPacket p = new WarningDeltaPacket(REMOVE, null, id);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, p);
        }
    }
}
