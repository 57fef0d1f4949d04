// Stand-in for NeoForge's PermissionAPI with the default handler: registered nodes resolve through their defaults.
package net.neoforged.neoforge.server.permission;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static final Map<String, PermissionNode<?>> NODES = new HashMap<>();
    private PermissionAPI() {}

    /** Gathers the nodes of every mod, as the server does at start. */
    public static void initializePermissionAPI() {
        NODES.clear();
        PermissionGatherEvent.Nodes event = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        for (PermissionNode<?> node : event.getNodes()) NODES.put(node.getNodeName(), node);
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!NODES.containsKey(node.getNodeName()))
            throw new IllegalStateException("Permission node " + node.getNodeName() + " is not registered");
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
