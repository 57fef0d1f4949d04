/*
 * Carries the permission-screen data for an EAS block between server and client, and applies
 * permission changes on the server. The server builds an OpenEASPermissionsPacket with
 * buildOpenPacket, turning the owner UUID and each authorized UUID into a display name, and the
 * client handler passes the packet to EASPermissionsScreen. The client answers with an
 * UpdateEASPermissionsPacket. Its server handler checks op level or ownership, adds a user found
 * by name or removes one by UUID, then sends a freshly built open packet back so the screen shows
 * the new list. Both name lookups try online players first, then the server's profile cache.
 */
package com.norvirex.easaddon.warngen.network;

import com.norvirex.easaddon.EASBlockEntity;
import com.norvirex.easaddon.warngen.client.EASPermissionsScreen;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Network payloads for the EAS block permissions screen.
 *
 * OpenEASPermissionsPacket (server -> client): opens the UI with current owner + auth list.
 * UpdateEASPermissionsPacket (client -> server): add or remove an authorized user by UUID+name.
 */
public class EASPermissionsNetworkPackets {

    // ===========================================================
    // Server -> Client: open permissions menu
    // ===========================================================

    public record OpenEASPermissionsPacket(
            BlockPos easBlockPos,
            String ownerName,
            List<AuthEntry> authorizedUsers,
            boolean isOwnerOrOp
    ) implements CustomPacketPayload {

        /** A single authorized user: UUID stored as two longs. */
        public record AuthEntry(long uuidMsb, long uuidLsb, String name) {}

        /**
         * Payload id; it must match on client and server and differ from the update packet's id.
         */
        public static final Type<OpenEASPermissionsPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "eas_perms_open"));

        public static final StreamCodec<ByteBuf, OpenEASPermissionsPacket> STREAM_CODEC =
                StreamCodec.of(OpenEASPermissionsPacket::encode, OpenEASPermissionsPacket::decode);

        /**
         * Wire layout: the block position as one packed long, the owner name, an int count, then
         * for each user the two UUID halves and the name, and finally the flag. Decode must read
         * the fields in exactly this order, or every later field is misread.
         */
        private static void encode(ByteBuf buf, OpenEASPermissionsPacket p) {
            buf.writeLong(p.easBlockPos.asLong());
            ByteBufCodecs.STRING_UTF8.encode(buf, p.ownerName);
            buf.writeInt(p.authorizedUsers.size());
            for (AuthEntry e : p.authorizedUsers) {
                buf.writeLong(e.uuidMsb());
                buf.writeLong(e.uuidLsb());
                ByteBufCodecs.STRING_UTF8.encode(buf, e.name());
            }
            buf.writeBoolean(p.isOwnerOrOp);
        }

        private static OpenEASPermissionsPacket decode(ByteBuf buf) {
            BlockPos pos = BlockPos.of(buf.readLong());
            String ownerName = ByteBufCodecs.STRING_UTF8.decode(buf);
            int n = buf.readInt();
            // The count read from the wire sizes the list; a count of 0 skips the loop and yields
            // an empty list.
            List<AuthEntry> entries = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                long msb = buf.readLong();
                long lsb = buf.readLong();
                String name = ByteBufCodecs.STRING_UTF8.decode(buf);
                entries.add(new AuthEntry(msb, lsb, name));
            }
            boolean isOwnerOrOp = buf.readBoolean();
            return new OpenEASPermissionsPacket(pos, ownerName, entries, isOwnerOrOp);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * enqueueWork defers opening the screen from the network thread to the client main thread,
         * where UI work has to happen.
         */
        public static void handle(OpenEASPermissionsPacket packet, final IPayloadContext context) {
            context.enqueueWork(() ->
                    EASPermissionsScreen.open(packet)
            );
        }
    }

    // ===========================================================
    // Client -> Server: add or remove an authorized user
    // ===========================================================

    public record UpdateEASPermissionsPacket(
            BlockPos easBlockPos,
            boolean add,         // true = add, false = remove
            long targetUuidMsb,  // for remove
            long targetUuidLsb,
            String targetName    // player name to look up (for add)
    ) implements CustomPacketPayload {

        public static final Type<UpdateEASPermissionsPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("easaddon", "eas_perms_update"));

        public static final StreamCodec<ByteBuf, UpdateEASPermissionsPacket> STREAM_CODEC =
                StreamCodec.of(UpdateEASPermissionsPacket::encode, UpdateEASPermissionsPacket::decode);

        private static void encode(ByteBuf buf, UpdateEASPermissionsPacket p) {
            buf.writeLong(p.easBlockPos.asLong());
            buf.writeBoolean(p.add);
            buf.writeLong(p.targetUuidMsb);
            buf.writeLong(p.targetUuidLsb);
            // A null name is sent as an empty string, so the decoded name is never null. A remove
            // packet can leave it empty, since removal reads only the UUID halves.
            ByteBufCodecs.STRING_UTF8.encode(buf, p.targetName == null ? "" : p.targetName);
        }

        private static UpdateEASPermissionsPacket decode(ByteBuf buf) {
            BlockPos pos = BlockPos.of(buf.readLong());
            boolean add  = buf.readBoolean();
            long msb     = buf.readLong();
            long lsb     = buf.readLong();
            String name  = ByteBufCodecs.STRING_UTF8.decode(buf);
            return new UpdateEASPermissionsPacket(pos, add, msb, lsb, name);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(UpdateEASPermissionsPacket packet, final IPayloadContext context) {
            // Deferred to the server main thread because the handler reads and changes the block
            // entity and sends chat messages.
            context.enqueueWork(() -> handleServer(packet, context));
        }

        private static void handleServer(UpdateEASPermissionsPacket packet, final IPayloadContext context) {
            Player p = context.player();
            if (!(p instanceof ServerPlayer player)) return;
            if (!(player.level() instanceof ServerLevel level)) return;

            // The position comes from the client, so the block entity there is checked for the EAS
            // type. A missing or different block gets a red error message and no refresh.
            BlockEntity be = level.getBlockEntity(packet.easBlockPos());
            if (!(be instanceof EASBlockEntity eas)) {
                player.sendSystemMessage(Component.literal("§cEAS block not found."));
                return;
            }

            // Must be op or owner
            boolean canManage = player.hasPermissions(2) || eas.isOwner(player.getUUID());
            // hasPermissions(2) accepts operator level 2 or above, so an op who is not the owner
            // can still manage the block.
            if (!canManage) {
                player.sendSystemMessage(Component.literal("§cYou don't have permission to manage this EAS block."));
                return;
            }

            // Both branches fall through to the refresh at the end; only the early returns skip
            // it, so a rejected add gets an error message but no new list.
            if (packet.add()) {
                // Resolve player name to UUID
                String targetName = packet.targetName().trim();
                // Trimming first means a name made only of spaces, or the empty string sent in
                // place of a null name, is rejected before any lookup.
                if (targetName.isEmpty()) {
                    player.sendSystemMessage(Component.literal("§cPlayer name cannot be empty."));
                    return;
                }

                MinecraftServer server = level.getServer();
                // Null when the player is neither online nor in the profile cache, or when the
                // cache lookup throws.
                UUID targetUUID = resolvePlayerUUID(server, targetName);
                if (targetUUID == null) {
                    player.sendSystemMessage(Component.literal(
                            "§cCould not find player \"" + targetName + "\". " +
                            "They must have joined this server before."));
                    return;
                }

                // The owner is not added to the list, though the refresh still follows.
                // UUID.equals(null) is false, so on an unowned block any resolved player is added.
                if (targetUUID.equals(eas.getOwnerUUID())) {
                    player.sendSystemMessage(Component.literal("§eThis player is already the block owner."));
                } else {
                    eas.addAuthorizedUser(targetUUID);
                    player.sendSystemMessage(Component.literal("§aAdded §f" + targetName + " §ato authorized users."));
                }

            } else {
                // Remove by UUID
                UUID targetUUID = new UUID(packet.targetUuidMsb(), packet.targetUuidLsb());
                // Removal is keyed only on the UUID halves from the packet; the name field plays
                // no part here.
                eas.removeAuthorizedUser(targetUUID);
                player.sendSystemMessage(Component.literal("§aRemoved authorized user."));
            }

            // Send updated auth list back to client
            PacketDistributor.sendToPlayer(player, buildOpenPacket(packet.easBlockPos(), eas, level));
        }
    }

    // ===========================================================
    // Helpers
    // ===========================================================

    /** Build an open/refresh packet from an EAS block entity. */
    public static OpenEASPermissionsPacket buildOpenPacket(BlockPos pos, EASBlockEntity eas, ServerLevel level) {
        MinecraftServer server = level.getServer();

        // Resolve owner name
        String ownerName = "Unclaimed";
        // A null block entity, or a block with no owner UUID, leaves the owner shown as Unclaimed.
        if (eas != null && eas.getOwnerUUID() != null) {
            ownerName = resolvePlayerName(server, eas.getOwnerUUID());
        }

        // Resolve authorized user names
        List<OpenEASPermissionsPacket.AuthEntry> entries = new ArrayList<>();
        if (eas != null) {
            // Each authorized UUID is split into its two halves for the wire and given a display
            // name, so the list order follows getAuthorizedUsers.
            for (UUID uuid : eas.getAuthorizedUsers()) {
                String name = resolvePlayerName(server, uuid);
                entries.add(new OpenEASPermissionsPacket.AuthEntry(
                        uuid.getMostSignificantBits(), uuid.getLeastSignificantBits(), name));
            }
        }

        boolean isOwnerOrOp = true;
        return new OpenEASPermissionsPacket(pos, ownerName, entries, isOwnerOrOp);
    }

    /**
     * Lookup order is the online player, then the profile cache. Any exception from the cache is
     * swallowed and treated as not found.
     */
    private static String resolvePlayerName(MinecraftServer server, UUID uuid) {
        // Try online player first
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) return online.getName().getString();
        // Fall back to usercache
        try {
            Optional<GameProfile> profile =
                    server.getProfileCache().get(uuid);
            if (profile.isPresent() && profile.get().getName() != null) {
                return profile.get().getName();
            }
        } catch (Throwable ignored) {}
        // Last resort is the first eight characters of the UUID string plus an ellipsis:
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567..., so the screen never shows a
        // blank name.
        return uuid.toString().substring(0, 8) + "...";
    }

    /**
     * Same lookup order as resolvePlayerName, but by name. It returns null instead of a
     * placeholder so the add path can report the player as unknown.
     */
    private static UUID resolvePlayerUUID(MinecraftServer server, String name) {
        // Try online player first
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID();
        // Fall back to profile cache
        try {
            Optional<GameProfile> profile =
                    server.getProfileCache().get(name);
            // A cached profile supplies the UUID even when the player is offline; a player absent
            // from both sources cannot be added.
            if (profile.isPresent()) return profile.get().getId();
        } catch (Throwable ignored) {}
        return null;
    }
}
