// Stand-in for NeoForge's PermissionDynamicContext: extra context of a permission query.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContext<T>(Object key, T value) {}
