// Stand-in for NeoForge's PacketDistributor: client and server share one JVM, so a send encodes the payload with its
// registered codec, decodes it again and calls the other side's registered handler at once.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** Server to the client of {@code player}; delivered only if the host's client is that player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        Player local = mc == null ? null : mc.player;
        for (CustomPacketPayload p : all(payload, payloads)) {
            if (local == null || !local.getUUID().equals(player.getUUID())) {
                System.out.println("[net] " + p.type().id() + " to " + player.getName().getString() + ": no client attached");
            } else {
                deliver(p, local, true);
            }
        }
    }

    /** Client to the server, as the host's client player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = mc == null || mc.player == null || server == null ? null
                : server.getPlayerList().getPlayer(mc.player.getUUID());
        for (CustomPacketPayload p : all(payload, payloads)) {
            // Without an integrated server the payload is only logged and dropped, where NeoForge
            // would send it over the client's connection.
            if (sender == null) System.out.println("[net] " + p.type().id() + " to server: no server or no player connected");
            else deliver(p, sender, false);
        }
    }

    private static CustomPacketPayload[] all(CustomPacketPayload first, CustomPacketPayload[] more) {
        CustomPacketPayload[] a = new CustomPacketPayload[1 + more.length];
        a[0] = first;
        System.arraycopy(more, 0, a, 1, more.length);
        return a;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, Player receiver, boolean toClient) {
        String side = toClient ? "client" : "server";
        NetworkRegistry.Registration reg = NetworkRegistry.get(payload.type().id());
        IPayloadHandler handler = reg == null ? null : toClient ? reg.clientHandler() : reg.serverHandler();
        if (handler == null) {
            System.out.println("[net] " + payload.type().id() + ": no " + side + " handler registered, payload dropped");
            return;
        }
        Object decoded;
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            StreamCodec<RegistryFriendlyByteBuf, Object> codec = (StreamCodec<RegistryFriendlyByteBuf, Object>) reg.codec();
            codec.encode(buf, payload);
            decoded = codec.decode(buf);
            if (buf.isReadable()) throw new IllegalStateException(buf.readableBytes() + " extra bytes after decoding");
        } catch (RuntimeException e) {
            System.out.println("[net] " + payload.type().id() + " to " + side + ": codec failed: " + e);
            return;
        }
        try {
            // The handler runs inside the send call, so the sender sees its effects at once;
            // NeoForge delivers the payload later on the receiving side.
            handler.handle(decoded, new Context(receiver, payload.type().id().toString()));
        } catch (RuntimeException e) {
            System.out.println("[net] " + payload.type().id() + " " + side + " handler failed: " + e);
            e.printStackTrace();
        }
    }

    private record Context(Player player, String id) implements IPayloadContext {
        /**
         * Runs the task at once on the calling thread; NeoForge queues it for the receiving side's
         * main thread.
         */
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                System.out.println("[net] " + id + " work failed: " + e);
                e.printStackTrace();
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
