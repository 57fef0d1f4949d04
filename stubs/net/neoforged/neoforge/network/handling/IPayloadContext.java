// Stand-in for NeoForge's IPayloadContext: who sent/receives a payload and a way to run work on the main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server: the sending ServerPlayer; on the client: the client's LocalPlayer. */
    Player player();
    /** Single-threaded host: runs the work at once; the future is completed (exceptionally if it threw). */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
