// Stand-in for NeoForge's PermissionGatherEvent: mods add their permission nodes.
package net.neoforged.neoforge.server.permission.events;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * Nodes keeps each added node in order, duplicates included.
 */
public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();
        public void addNodes(PermissionNode<?>... add) { nodes.addAll(List.of(add)); }
        public List<PermissionNode<?>> getNodes() { return nodes; }
    }
}
