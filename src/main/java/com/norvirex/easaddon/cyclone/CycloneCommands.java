/*
 * Registers the Brigadier commands /cyclone (name, list, clear, resetall, mode) and /easaddon
 * namelog. Each routes to a private handler that works with CycloneNameManager, HurricaneTracker
 * or Config and reports back through the command source. Handlers return 1 on success and 0 on
 * refusal or failure, which becomes the command result. The caller's name and operator status come
 * from the client's Minecraft instance, not from the command source. Naming rules are decided
 * inside setManualName, while resetall, setting the mode and namelog check isOperator here.
 * Listing and showing the mode need no check.
 */
package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.Config;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Commands for managing cyclone names.
 * 
 * COMMANDS:
 * - /cyclone name <id> <name> - Set a name for a cyclone
 * - /cyclone list - List all active cyclones with their IDs
 * - /cyclone clear <id> - Clear the name of a cyclone
 * - /cyclone resetall - Reset all cyclone names (operators only)
 * - /cyclone mode [automatic|manual|disabled] - Show or set cycloneNamingMode (setting is operators only)
 * - /easaddon namelog [count] - View recent name changes (operators only)
 */
public class CycloneCommands {
    
    /**
     * The greedy string takes the rest of the input, so a cyclone name can contain spaces but must
     * be the last argument. The storm id is parsed as a long before it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Main /cyclone command
        dispatcher.register(Commands.literal("cyclone")
            // Set name for a cyclone
            .then(Commands.literal("name")
                .then(Commands.argument("stormId", LongArgumentType.longArg())
                    .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(context -> {
                            // Both arguments are read back by the names they were registered
                            // under. A mismatch would fail at run time, not at compile time.
                            long stormId = LongArgumentType.getLong(context, "stormId");
                            String name = StringArgumentType.getString(context, "name");
                            return setName(context.getSource(), stormId, name);
                        })
                    )
                )
            )
            // List all cyclones
            .then(Commands.literal("list")
                .executes(context -> listCyclones(context.getSource()))
            )
            // Clear a cyclone's name
            .then(Commands.literal("clear")
                .then(Commands.argument("stormId", LongArgumentType.longArg())
                    .executes(context -> {
                        // Clearing needs only the storm id, and it is routed through the same
                        // setter as naming.
                        long stormId = LongArgumentType.getLong(context, "stormId");
                        return clearName(context.getSource(), stormId);
                    })
                )
            )
            // Reset all cyclone names (operators only)
            .then(Commands.literal("resetall")
                .executes(context -> resetAll(context.getSource()))
            )
            // Mode command: /cyclone mode [automatic|manual|disabled]
            .then(Commands.literal("mode")
                .executes(context -> showMode(context.getSource()))
                .then(Commands.literal("automatic")
                    .executes(context -> setMode(context.getSource(), Config.CycloneNamingMode.AUTOMATIC))
                )
                .then(Commands.literal("manual")
                    .executes(context -> setMode(context.getSource(), Config.CycloneNamingMode.MANUAL))
                )
                .then(Commands.literal("disabled")
                    .executes(context -> setMode(context.getSource(), Config.CycloneNamingMode.DISABLED))
                )
            )
        );
        
        // /easaddon namelog - operators only
        dispatcher.register(Commands.literal("easaddon")
            .then(Commands.literal("namelog")
                .executes(context -> showNameLog(context.getSource(), 20))  // Default: last 20 entries
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 100))
                    .executes(context -> {
                        // Brigadier has already enforced the range 1 to 100, so count is never
                        // zero or negative here. Without the argument the default is 20.
                        int count = IntegerArgumentType.getInteger(context, "count");
                        return showNameLog(context.getSource(), count);
                    })
                )
            )
        );
    }
    
    /**
     * Check if the current player is an operator.
     * Uses the client-side server info for checking.
     */
    private static boolean isOperator() {
        // Returns false when there is no local player. It returns true whenever an integrated
        // server is running. Otherwise it returns true only if the player appears in the
        // connection's player info and holds permission level 2.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        
        // In singleplayer, always operator
        if (mc.getSingleplayerServer() != null) {
            return true;
        }
        
        // Try to check permission level
        var connection = mc.getConnection();
        if (connection != null) {
            // Try to check permission (fallback - if we can't determine, assume not op)
            var playerInfo = connection.getPlayerInfo(mc.player.getUUID());
            // If the player info entry is missing, the permission check is skipped and the method
            // falls through to false.
            if (playerInfo != null) {
                return mc.player.hasPermissions(2);
            }
        }
        
        return false;
    }
    
    /**
     * Get the current player's name.
     */
    private static String getPlayerName() {
        Minecraft mc = Minecraft.getInstance();
        // Without a local player, "Unknown" is recorded as the acting name.
        return mc.player != null ? mc.player.getName().getString() : "Unknown";
    }
    
    /**
     * Passes the stormId, the new name, the caller's name and operator status to setManualName,
     * then maps each result to chat messages. Only SUCCESS returns 1.
     */
    private static int setName(CommandSourceStack source, long stormId, String name) {
        String playerName = getPlayerName();
        boolean isOp = isOperator();
        
        // setManualName handles the permission checks
        CycloneNameManager.SetNameResult result = CycloneNameManager.getInstance()
            .setManualName(stormId, name, playerName, isOp);
        
        switch (result) {
            case SUCCESS:
                source.sendSuccess(() -> Component.literal("§aSet cyclone " + stormId + " name to: §e" + name), false);
                return 1;
                
            case MODE_IS_AUTOMATIC:
                source.sendFailure(Component.literal("§cCannot change names in AUTOMATIC mode. Names are assigned from the hurricane name list."));
                source.sendFailure(Component.literal("§7Use /cyclone mode manual to enable manual naming."));
                return 0;
                
            case MODE_IS_DISABLED:
                source.sendFailure(Component.literal("§cCyclone naming is disabled."));
                source.sendFailure(Component.literal("§7Use /cyclone mode manual to enable naming."));
                return 0;
                
            case OWNED_BY_OTHER_PLAYER:
                // The owner is looked up again here only to build the message, after setManualName
                // has already refused the change.
                String owner = CycloneNameManager.getInstance().getNameOwner(stormId);
                source.sendFailure(Component.literal("§cThis cyclone was named by §e" + owner + "§c."));
                source.sendFailure(Component.literal("§7Only operators can change names set by other players."));
                return 0;
                
            default:
                source.sendFailure(Component.literal("§cFailed to set cyclone name."));
                return 0;
        }
    }
    
    private static int listCyclones(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("§6=== Active Cyclones ==="), false);
        
        // The list can include ended storms as well as active ones; each line is marked ACTIVE or
        // ENDED from isActive.
        List<HurricaneData> hurricanes = HurricaneTracker.getInstance().getAllHurricaneData();
        
        // The header is sent even when the list is empty, and an empty list still counts as
        // success.
        if (hurricanes.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7No cyclones currently tracked."), false);
            return 1;
        }
        
        for (HurricaneData data : hurricanes) {
            // With no stored name the line shows "(unnamed)". The owner tag is added only when an
            // owner is recorded.
            String name = CycloneNameManager.getInstance().getCycloneName(data.getId());
            String displayName = name != null ? name : "(unnamed)";
            
            // Check who set the name
            String owner = CycloneNameManager.getInstance().getNameOwner(data.getId());
            String ownerText = owner != null ? " §8[by " + owner + "]" : "";
            
            String category = data.getCategory();
            String status = data.isActive() ? "§aACTIVE" : "§7ENDED";
            
            // A line reads, for example, "Ana (ID: 12) - Cat 1, 80 mph ACTIVE [by Sam]". The name,
            // ID, category, wind speed, status and owner fill the placeholders in order.
            source.sendSuccess(() -> Component.literal(
                String.format("§e%s §7(ID: %d) - %s, %d mph %s%s", 
                    displayName, 
                    data.getId(),
                    category,
                    data.getCurrentWindspeed(),
                    status,
                    ownerText)
            ), false);
        }
        
        return 1;
    }
    
    /**
     * A null name passed to setManualName means clear. So clearing follows the same mode and
     * ownership rules as setting, and the same result values map to messages here.
     */
    private static int clearName(CommandSourceStack source, long stormId) {
        String playerName = getPlayerName();
        boolean isOp = isOperator();
        
        // Use setManualName with null to clear
        CycloneNameManager.SetNameResult result = CycloneNameManager.getInstance()
            .setManualName(stormId, null, playerName, isOp);
        
        switch (result) {
            case SUCCESS:
                source.sendSuccess(() -> Component.literal("§aCleared name for cyclone " + stormId), false);
                return 1;
                
            case MODE_IS_AUTOMATIC:
                source.sendFailure(Component.literal("§cCannot clear names in AUTOMATIC mode."));
                return 0;
                
            case MODE_IS_DISABLED:
                source.sendFailure(Component.literal("§cCyclone naming is disabled."));
                return 0;
                
            case OWNED_BY_OTHER_PLAYER:
                String owner = CycloneNameManager.getInstance().getNameOwner(stormId);
                source.sendFailure(Component.literal("§cThis cyclone was named by §e" + owner + "§c."));
                source.sendFailure(Component.literal("§7Only operators can clear names set by other players."));
                return 0;
                
            default:
                source.sendFailure(Component.literal("§cFailed to clear cyclone name."));
                return 0;
        }
    }
    
    /**
     * The operator check runs before any change, so non-operators leave every stored name
     * untouched.
     */
    private static int resetAll(CommandSourceStack source) {
        // Check if player is operator
        if (!isOperator()) {
            source.sendFailure(Component.literal("§cOnly operators can reset all cyclone names."));
            return 0;
        }
        
        // Clears every stored cyclone name in one call through the name manager.
        CycloneNameManager.getInstance().clearAllNames();
        source.sendSuccess(() -> Component.literal("§aReset all cyclone names. Next cyclone will start from the beginning of the name list."), false);
        return 1;
    }
    
    private static int showMode(CommandSourceStack source) {
        Config.CycloneNamingMode mode = Config.getCycloneNamingMode();
        // This switch expression has no default, so every naming mode constant needs a case here
        // for the code to compile.
        String modeDesc = switch (mode) {
            case AUTOMATIC -> "Automatic (names assigned from list, cannot be changed by players)";
            case MANUAL -> "Manual (players can set names with /cyclone name)";
            case DISABLED -> "Disabled (no names shown)";
        };
        source.sendSuccess(() -> Component.literal("§6Cyclone naming mode: §e" + modeDesc), false);
        return 1;
    }
    
    /**
     * Setting the mode requires operator status, while showing it does not.
     */
    private static int setMode(CommandSourceStack source, Config.CycloneNamingMode mode) {
        // Check if player is operator
        if (!isOperator()) {
            source.sendFailure(Component.literal("§cOnly operators can change the naming mode."));
            return 0;
        }
        
        // The mode is changed before the confirmation is built. The message only echoes the value
        // that was requested.
        Config.setCycloneNamingMode(mode);
        String modeDesc = switch (mode) {
            case AUTOMATIC -> "Automatic";
            case MANUAL -> "Manual";
            case DISABLED -> "Disabled";
        };
        source.sendSuccess(() -> Component.literal("§aCyclone naming mode set to: §e" + modeDesc), false);
        return 1;
    }
    
    /**
     * Show the name change log (operators only).
     */
    private static int showNameLog(CommandSourceStack source, int count) {
        // Check if player is operator
        if (!isOperator()) {
            source.sendFailure(Component.literal("§cOnly operators can view the name log."));
            return 0;
        }
        
        // The log may hold fewer than count entries, so the header reports the actual size, not
        // the requested number.
        List<CycloneNameManager.NameLogEntry> log = CycloneNameManager.getInstance().getNameLog(count);
        
        source.sendSuccess(() -> Component.literal("§6=== Cyclone Name Log (last " + log.size() + " entries) ==="), false);
        
        if (log.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7No name changes recorded."), false);
            return 1;
        }
        
        for (CycloneNameManager.NameLogEntry entry : log) {
            // Colors each entry by its action string: SET green, CHANGE yellow, CLEAR red, and any
            // other action grey.
            String actionColor = switch (entry.action) {
                case "SET" -> "§a";
                case "CHANGE" -> "§e";
                case "CLEAR" -> "§c";
                default -> "§7";
            };
            
            // A null old name shows as "(none)" and a null new name as "(cleared)", so a clear
            // reads as old name -> (cleared).
            String oldNameText = entry.oldName != null ? entry.oldName : "(none)";
            String newNameText = entry.newName != null ? entry.newName : "(cleared)";
            
            // Produces lines such as "[time] SET: Sam set ID 12: (none) -> Ana". The new name
            // reuses the action color passed as the second color argument.
            String logLine = String.format("§7[%s] %s%s§7: §f%s §7set ID %d: §8%s §7-> %s%s",
                entry.getFormattedTime(),
                actionColor, entry.action,
                entry.playerName,
                entry.stormId,
                oldNameText,
                actionColor, newNameText);
            
            source.sendSuccess(() -> Component.literal(logLine), false);
        }
        
        return 1;
    }
}
