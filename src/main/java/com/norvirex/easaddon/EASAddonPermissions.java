package com.norvirex.easaddon;

import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Permission nodes for the EAS Addon mod.
 */
public final class EASAddonPermissions {
    /**
     * This class only holds static nodes. TOWN_ADMIN's default denies when no player is given and
     * otherwise requires permission level 2.
     */
    private EASAddonPermissions() {}

    /**
     * Permission node for town admin commands.
     * Default: Requires permission level 2 (game master)
     */
    public static final PermissionNode<Boolean> TOWN_ADMIN = new PermissionNode<>(
            "easaddon",
            "town.admin",
            PermissionTypes.BOOLEAN,
            (player, playerUUID, context) -> player != null && player.hasPermissions(2)
    );
}
