package com.norvirex.easaddon.warngen;

import com.norvirex.easaddon.EASBlockEntity;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.town.TownManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Permission logic for the warning generator.
 *
 *   - Any player with op level 2 can always issue (unless manual issuance is disabled)
 *   - Otherwise town mayors/operators, or players authorized on the EAS block,
 *     depending on which check is used.
 */
public final class WarnGenPermissions {

    private WarnGenPermissions() {}

    /**
     * Global kill switch. Returns false when warningIssuanceMode is set to
     * MANUAL_DISABLED, which blocks manual issuance for everyone including ops.
     */
    public static boolean isManualIssuanceAllowedByMode() {
        return ServerConfig.warningIssuanceMode != WarningIssuanceMode.MANUAL_DISABLED;
    }

    /**
     * True if the player can issue a warning from the given EAS block: as mayor or
     * operator of the town containing the block, or, outside any town, as a player
     * authorized on an owned EAS block.
     */
    public static boolean canIssue(ServerPlayer player, ServerLevel level, BlockPos easPos) {
        if (player == null) return false;
        // The mode is checked before op status, so MANUAL_DISABLED also blocks ops.
        if (!isManualIssuanceAllowedByMode()) return false;
        if (player.hasPermissions(2)) return true;
        try {
            String dim = level.dimension().location().toString();
            // Inside a town, only town roles count. EAS block authorization is consulted only
            // outside any town.
            Town townAtBlock = TownManager.getInstance().getTownAt(easPos.getX(), easPos.getZ(), dim);
            if (townAtBlock != null) {
                UUID pid = player.getUUID();
                // A town without a mayor still lets its operators issue.
                return (townAtBlock.getMayorUUID() != null && townAtBlock.getMayorUUID().equals(pid))
                    || townAtBlock.isOperator(pid);
            }
            BlockEntity be = level.getBlockEntity(easPos);
            if (!(be instanceof EASBlockEntity eas)) return false;
            // An unowned EAS block authorizes nobody.
            if (eas.getOwnerUUID() == null) return false;
            return eas.isAuthorized(player.getUUID());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Overload without an EAS block: non-ops must be mayor of the town they stand in. */
    public static boolean canIssue(ServerPlayer player, ServerLevel level) {
        if (player == null) return false;
        if (!isManualIssuanceAllowedByMode()) return false;
        if (player.hasPermissions(2)) return true;
        // Uses the player's own position, not an EAS block, and only mayors qualify. Town
        // operators are not accepted here.
        return isMayorAtPlayerPosition(player, level);
    }

    /** Checks whether the player is standing inside their own mayored town. */
    public static boolean isMayorAtPlayerPosition(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) return false;
        try {
            String dim = level.dimension().location().toString();
            // Uses the player's exact double coordinates, whereas the block overload passes the
            // block's integer coordinates.
            Town town = TownManager.getInstance().getTownAt(player.getX(), player.getZ(), dim);
            if (town == null) return false;
            return town.getMayorUUID() != null && town.getMayorUUID().equals(player.getUUID());
        } catch (Throwable ignored) {
            return false;
        }
    }
}
