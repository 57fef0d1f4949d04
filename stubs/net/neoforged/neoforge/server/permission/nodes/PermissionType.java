// Stand-in for NeoForge's PermissionType: the value type of a node.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionType<T>(Class<T> typeToken) {}
