// Stand-in for NeoForge's PermissionTypes.
package net.neoforged.neoforge.server.permission.nodes;

/**
 * Shared node value types: boolean, integer, string.
 */
public final class PermissionTypes {
    private PermissionTypes() {}
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class);
    public static final PermissionType<Integer> INTEGER = new PermissionType<>(Integer.class);
    public static final PermissionType<String> STRING = new PermissionType<>(String.class);
}
