/*
 * Registers a Brigadier `/spotter` command tree and handles its subcommands, which let a spotter
 * report on storms held by the `ServerStormManager` singleton. Every handler that takes an id
 * first looks the storm up and, if it is missing, sends a red failure and returns 0. The tornado,
 * hail and wind reports all funnel into `confirmSpotterReport(id, tornado, hailSize, gust)`, with
 * zeros for the fields that do not apply. Report confirmations pass `true` as `sendSuccess`'s
 * second argument, while `list`, `info` and help pass `false`. Running `/spotter` with no
 * subcommand shows the help text.
 */
package com.norvirex.easaddon;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /spotter command for weather spotter reports.
 */
public class SpotterCommands {
    
    /**
     * The argument names "stormId", "size" and "gust" declared here must match the strings the
     * handlers pass to `getLong` and `getInteger`, or the lookups fail at run time.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The `requires` check sits on the root literal, so every subcommand and the help text are
        // limited to singleplayer worlds or sources with permission level 2 or higher.
        dispatcher.register(Commands.literal("spotter")
            .requires(source -> source.getServer().isSingleplayer() || source.hasPermission(2))
            .then(Commands.literal("confirm")
                .then(Commands.literal("tornado")
                    .then(Commands.argument("stormId", LongArgumentType.longArg())
                        .executes(SpotterCommands::confirmTornado)
                    )
                )
            )
            .then(Commands.literal("report")
                .then(Commands.literal("hail")
                    .then(Commands.argument("stormId", LongArgumentType.longArg())
                        .then(Commands.argument("size", IntegerArgumentType.integer(1, 5))
                            .executes(SpotterCommands::reportHail)
                        )
                    )
                )
                .then(Commands.literal("wind")
                    .then(Commands.argument("stormId", LongArgumentType.longArg())
                        .then(Commands.argument("gust", IntegerArgumentType.integer(40, 200))
                            .executes(SpotterCommands::reportWind)
                        )
                    )
                )
            )
            .then(Commands.literal("list")
                .executes(SpotterCommands::listStorms)
            )
            .then(Commands.literal("info")
                .then(Commands.argument("stormId", LongArgumentType.longArg())
                    .executes(SpotterCommands::stormInfo)
                )
            )
            .executes(SpotterCommands::spotterHelp)
        );
    }
    
    /**
     * Succeeds only when the storm exists and currently has a tornado on the ground, which
     * `TrackedStorm` defines as type 0, stage 3 or higher, and a positive on-ground tick count.
     */
    private static int confirmTornado(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Any long is accepted here, negatives included; whether the id is valid is decided only
        // by the manager lookup below.
        long stormId = LongArgumentType.getLong(context, "stormId");
        
        TrackedStorm storm = ServerStormManager.getInstance().getStorm(stormId);
        if (storm == null) {
            source.sendFailure(Component.literal("§cStorm #" + stormId + " not found"));
            return 0;
        }
        
        if (!storm.hasTornadoOnGround()) {
            source.sendFailure(Component.literal("§cStorm #" + stormId + " does not have a tornado on the ground"));
            return 0;
        }
        
        // The `true` flag marks this as a tornado confirmation; the hail and wind slots are passed
        // as 0.
        ServerStormManager.getInstance().confirmSpotterReport(stormId, true, 0, 0);
        
        // A non-player source, such as the console or a command block, is credited as "Server".
        String spotterName = source.getEntity() instanceof ServerPlayer player 
            ? player.getName().getString() 
            : "Server";
        
        // The message is supplied lazily and flagged `true`, unlike the read-only subcommands.
        source.sendSuccess(() -> Component.literal(
            "§a§lTORNADO CONFIRMED§r\n" +
            "§eSpotter: " + spotterName + "\n" +
            "§eStorm ID: #" + stormId + "\n" +
            "§cWarning will be upgraded to OBSERVED status"
        ), true);
        
        // Brigadier treats this as the command's result count; each failure path returns 0
        // instead.
        return 1;
    }
    
    private static int reportHail(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        long stormId = LongArgumentType.getLong(context, "stormId");
        // The parser rejects values outside 1–5 before this handler runs, so `size` always falls
        // within 1–5 here.
        int size = IntegerArgumentType.getInteger(context, "size");
        
        // Unlike `confirmTornado`, no storm-state check is made; any tracked storm accepts a hail
        // report.
        TrackedStorm storm = ServerStormManager.getInstance().getStorm(stormId);
        if (storm == null) {
            source.sendFailure(Component.literal("§cStorm #" + stormId + " not found"));
            return 0;
        }
        
        ServerStormManager.getInstance().confirmSpotterReport(stormId, false, size, 0);
        
        // Maps the 1–5 scale to a readable label; for example, size 3 becomes "Tennis ball (2.5
        // inch)". The same scale appears in the help text.
        String sizeDesc = switch (size) {
            case 1 -> "Quarter (1 inch)";
            case 2 -> "Golf ball (1.75 inch)";
            case 3 -> "Tennis ball (2.5 inch)";
            case 4 -> "Baseball (2.75 inch)";
            case 5 -> "Grapefruit (4+ inch)";
            default -> "Unknown";
        };
        
        String spotterName = source.getEntity() instanceof ServerPlayer player 
            ? player.getName().getString() 
            : "Server";
        
        source.sendSuccess(() -> Component.literal(
            "§6HAIL REPORT RECEIVED§r\n" +
            "§eSpotter: " + spotterName + "\n" +
            "§eStorm ID: #" + stormId + "\n" +
            "§eHail Size: " + sizeDesc
        ), true);
        
        return 1;
    }
    
    private static int reportWind(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        long stormId = LongArgumentType.getLong(context, "stormId");
        // The argument bounds 40–200 mean a gust of 35 is rejected by the parser and never reaches
        // this handler.
        int gust = IntegerArgumentType.getInteger(context, "gust");
        
        TrackedStorm storm = ServerStormManager.getInstance().getStorm(stormId);
        if (storm == null) {
            source.sendFailure(Component.literal("§cStorm #" + stormId + " not found"));
            return 0;
        }
        
        // The gust goes in the fourth slot, with the tornado flag false and hail size 0.
        ServerStormManager.getInstance().confirmSpotterReport(stormId, false, 0, gust);
        
        String spotterName = source.getEntity() instanceof ServerPlayer player 
            ? player.getName().getString() 
            : "Server";
        
        source.sendSuccess(() -> Component.literal(
            "§bWIND REPORT RECEIVED§r\n" +
            "§eSpotter: " + spotterName + "\n" +
            "§eStorm ID: #" + stormId + "\n" +
            "§eWind Gust: " + gust + " mph"
        ), true);
        
        return 1;
    }
    
    private static int listStorms(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // Storms are listed in whatever order this collection iterates.
        Collection<TrackedStorm> storms = ServerStormManager.getInstance().getTrackedStorms();
        
        // An empty list still counts as success and returns 1, with a grey notice instead of the
        // header.
        if (storms.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7No active storms being tracked"), false);
            return 1;
        }
        
        source.sendSuccess(() -> Component.literal("§6=== ACTIVE STORMS ==="), false);
        
        for (TrackedStorm storm : storms) {
            String typeStr = storm.getStormTypeName();
            // Shows the stored warning level, whereas `info` computes a fresh one, so the two
            // views can differ.
            String warningStr = storm.getCurrentWarningLevel().getShortCode();
            // Tornado takes priority, then stage. A supercell at stage 3 with zero on-ground ticks
            // shows [SVR], and a stage-1 storm shows [STM].
            String statusStr = storm.hasTornadoOnGround() 
                ? "§c[TOR]" 
                : storm.getStage() >= 2 ? "§6[SVR]" : "§e[STM]";
            
            String confirmed = storm.isSpotterConfirmed() ? " §a[CONFIRMED]" : "";
            
            final long id = storm.getId();
            final int stage = storm.getStage();
            
            // Produces one line per storm, e.g. "[SVR] #7 - Squall Line Stage 3 (code)", with an
            // optional trailing [CONFIRMED].
            source.sendSuccess(() -> Component.literal(
                String.format("%s §f#%d §7- %s Stage %d §7(%s)%s",
                    statusStr, id, typeStr, stage, warningStr, confirmed)
            ), false);
        }
        
        return 1;
    }
    
    /**
     * Prints a multi-line report. The tornado lines appear only while a tornado is on the ground,
     * and the spotter lines only for flags that are set.
     */
    private static int stormInfo(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        long stormId = LongArgumentType.getLong(context, "stormId");
        
        TrackedStorm storm = ServerStormManager.getInstance().getStorm(stormId);
        if (storm == null) {
            source.sendFailure(Component.literal("§cStorm #" + stormId + " not found"));
            return 0;
        }
        
        // Capture values in local final variables to avoid capturing 'storm' directly
        final WarningLevel level = storm.computeWarningLevel();
        final String typeName = storm.getStormTypeName();
        final int stage = storm.getStage();
        final int maxStage = storm.getMaxStage();
        final int windspeed = storm.getWindspeed();
        // Rounds the width to a whole number, so 150.6 prints as "151". The same string is reused
        // by the wide-tornado line.
        final String widthStr = String.format("%.0f", storm.getWidth());
        final String moveDir = storm.getMovementDirectionString();
        final int moveMph = storm.getMovementSpeedMPH();
        // Uses integer division by 20 ticks, so 650 ticks displays as 32 seconds.
        final int torSeconds = storm.getTornadoOnGroundSeconds();
        final String levelDisplay = level.getDisplayName();
        final int hailSize = storm.getHailSizeReported();
        final int windGust = storm.getWindGustReported();
        
        // Each `sendSuccess` call sends a separate chat line, none of them broadcast.
        source.sendSuccess(() -> Component.literal("§6=== STORM #" + stormId + " ==="), false);
        source.sendSuccess(() -> Component.literal("§eType: §f" + typeName), false);
        source.sendSuccess(() -> Component.literal("§eStage: §f" + stage + "/" + maxStage), false);
        source.sendSuccess(() -> Component.literal("§eWindspeed: §f" + windspeed + " mph"), false);
        source.sendSuccess(() -> Component.literal("§eWidth: §f" + widthStr + " blocks"), false);
        source.sendSuccess(() -> Component.literal("§eMovement: §f" + moveDir + " @ " + moveMph + " mph"), false);
        
        if (storm.hasTornadoOnGround()) {
            source.sendSuccess(() -> Component.literal("§cTORNADO ON GROUND: §f" + torSeconds + " seconds"), false);
            
            // Long-track means more than 600 ticks. At 601–619 ticks the line above still reads
            // "30 seconds" while this label already appears.
            if (storm.isLongTrack()) {
                source.sendSuccess(() -> Component.literal("§4LONG TRACK TORNADO"), false);
            }
            // The wide label (width over 100 blocks) is nested under the on-ground check, so a
            // wide storm without a grounded tornado does not get it.
            if (storm.isWideTornado()) {
                source.sendSuccess(() -> Component.literal("§4WIDE TORNADO (" + widthStr + " blocks)"), false);
            }
        }
        
        // `levelDisplay` comes from `computeWarningLevel`, which uses type, stage, windspeed,
        // spotter confirmation, long-track and width. It is not the stored `currentWarningLevel`.
        source.sendSuccess(() -> Component.literal("§eWarning Level: §f" + levelDisplay), false);
        
        if (storm.isSpotterConfirmed()) {
            source.sendSuccess(() -> Component.literal("§a✓ Spotter Confirmed"), false);
        }
        // The hail and wind lines depend on their own flags, not on the stored size or gust being
        // nonzero.
        if (storm.isSpotterReportedHail()) {
            source.sendSuccess(() -> Component.literal("§b✓ Hail Reported (Size " + hailSize + ")"), false);
        }
        if (storm.isSpotterReportedWind()) {
            source.sendSuccess(() -> Component.literal("§b✓ Wind Reported (" + windGust + " mph)"), false);
        }
        
        return 1;
    }
    
    private static int spotterHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.sendSuccess(() -> Component.literal("§6=== SPOTTER COMMANDS ==="), false);
        source.sendSuccess(() -> Component.literal("§e/spotter list §7- List all active storms"), false);
        source.sendSuccess(() -> Component.literal("§e/spotter info <id> §7- Get detailed storm info"), false);
        source.sendSuccess(() -> Component.literal("§e/spotter confirm tornado <id> §7- Confirm tornado sighting"), false);
        source.sendSuccess(() -> Component.literal("§e/spotter report hail <id> <size> §7- Report hail (1-5)"), false);
        source.sendSuccess(() -> Component.literal("§e/spotter report wind <id> <mph> §7- Report wind gust"), false);
        // An empty component prints a blank line separating the command list from the hail-size
        // legend.
        source.sendSuccess(() -> Component.literal(""), false);
        source.sendSuccess(() -> Component.literal("§7Hail sizes: 1=Quarter, 2=Golf ball, 3=Tennis ball, 4=Baseball, 5=Grapefruit"), false);
        
        return 1;
    }
}
