/*
 * Registers the /spc command tree with Brigadier and implements each branch as a static handler. A
 * handler reads its arguments, looks stations up by name through the SPCManager singleton and
 * reports back through the command source. Every handler that looks up a station first calls
 * initialize with the source's level, so the manager is prepared before any lookup. Handlers
 * return 1 on success and 0 on failure. The create, delete, outlook and debug branches require
 * singleplayer or permission level 2, while list and info have no requirement.
 */
package com.norvirex.easaddon.spc;

import com.norvirex.easaddon.spc.data.ConvectiveOutlook;
import com.norvirex.easaddon.spc.data.RiskPolygon;
import com.norvirex.easaddon.spc.data.SPCStationData;
import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.util.LogHelper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class SPCCommands {

    /**
     * Suggests the names of all stations known to the manager, read fresh each time completions
     * are requested, so newly created or deleted stations appear without registering the commands
     * again.
     */
    private static final SuggestionProvider<CommandSourceStack> STATION_SUGGESTIONS =
        (context, builder) -> {
            List<SPCStationData> stations = SPCManager.getInstance().getAllStations();
            return SharedSuggestionProvider.suggest(
                stations.stream().map(SPCStationData::getStationName).collect(Collectors.toList()),
                builder
            );
        };

    /**
     * Fixed completions for the outlook type; generateOutlook also accepts these in any letter
     * case and rejects anything else.
     */
    private static final SuggestionProvider<CommandSourceStack> OUTLOOK_TYPE_SUGGESTIONS =
        (context, builder) -> SharedSuggestionProvider.suggest(
            List.of("day1", "day2", "day3"),
            builder
        );

    /**
     * Builds the whole tree in one register call. Station names use StringArgumentType.string(),
     * so a name with spaces must be quoted, while the outlook type uses word(). Brigadier rejects
     * a create radius outside 100–50000 and a debug metar radius outside 16–1000 before any
     * handler runs. Giving a position after the radius makes create use that position instead of
     * the player's own block.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("spc")
                .then(Commands.literal("station")
                    .then(Commands.literal("create")
                        .requires(source -> source.getServer().isSingleplayer() || source.hasPermission(2))
                        .then(Commands.argument("name", StringArgumentType.string())
                            .then(Commands.argument("radius", IntegerArgumentType.integer(100, 50000))
                                .executes(context -> createStation(
                                    context,
                                    StringArgumentType.getString(context, "name"),
                                    IntegerArgumentType.getInteger(context, "radius")
                                ))
                                .then(Commands.argument("position", BlockPosArgument.blockPos())
                                    .executes(context -> createStationAtPos(
                                        context,
                                        StringArgumentType.getString(context, "name"),
                                        IntegerArgumentType.getInteger(context, "radius"),
                                        BlockPosArgument.getBlockPos(context, "position")
                                    ))
                                )
                            )
                        )
                    )
                    .then(Commands.literal("delete")
                        .requires(source -> source.getServer().isSingleplayer() || source.hasPermission(2))
                        .then(Commands.argument("name", StringArgumentType.string())
                            .suggests(STATION_SUGGESTIONS)
                            .executes(context -> deleteStation(
                                context,
                                StringArgumentType.getString(context, "name")
                            ))
                        )
                    )
                    .then(Commands.literal("list")
                        .executes(SPCCommands::listStations)
                    )
                    .then(Commands.literal("info")
                        .then(Commands.argument("name", StringArgumentType.string())
                            .suggests(STATION_SUGGESTIONS)
                            .executes(context -> stationInfo(
                                context,
                                StringArgumentType.getString(context, "name")
                            ))
                        )
                    )
                )
                .then(Commands.literal("outlook")
                    .then(Commands.literal("generate")
                        .requires(source -> source.getServer().isSingleplayer() || source.hasPermission(2))
                        .then(Commands.argument("station", StringArgumentType.string())
                            .suggests(STATION_SUGGESTIONS)
                            .then(Commands.argument("type", StringArgumentType.word())
                                .suggests(OUTLOOK_TYPE_SUGGESTIONS)
                                .executes(context -> generateOutlook(
                                    context,
                                    StringArgumentType.getString(context, "station"),
                                    StringArgumentType.getString(context, "type")
                                ))
                            )
                        )
                    )
                    .then(Commands.literal("clear")
                        .requires(source -> source.getServer().isSingleplayer() || source.hasPermission(2))
                        .then(Commands.argument("station", StringArgumentType.string())
                            .suggests(STATION_SUGGESTIONS)
                            .executes(context -> clearOutlook(
                                context,
                                StringArgumentType.getString(context, "station")
                            ))
                        )
                    )
                )
                .then(Commands.literal("debug")
                    .requires(source -> source.getServer().isSingleplayer() || source.hasPermission(2))
                    .then(Commands.literal("metar")
                        .executes(SPCCommands::debugMetar)
                        .then(Commands.argument("radius", IntegerArgumentType.integer(16, 1000))
                            .executes(context -> debugMetarWithRadius(
                                context,
                                IntegerArgumentType.getInteger(context, "radius")
                            ))
                        )
                    )
                    .then(Commands.literal("risk")
                        .then(Commands.argument("station", StringArgumentType.string())
                            .suggests(STATION_SUGGESTIONS)
                            .executes(context -> debugRisk(
                                context,
                                StringArgumentType.getString(context, "station")
                            ))
                        )
                    )
                )
        );

        LogHelper.info("SPC commands registered successfully");
    }

    /**
     * Creates a station at the running player's block position, in that player's dimension, stored
     * as the dimension's resource location string; a non-player source gets a failure and 0.
     */
    private static int createStation(CommandContext<CommandSourceStack> context, String name, int radius) {
        CommandSourceStack source = context.getSource();

        if (source.getEntity() instanceof ServerPlayer player) {
            ServerLevel level = player.serverLevel();
            SPCManager.getInstance().initialize(level);

            BlockPos pos = player.blockPosition();
            String dimension = level.dimension().location().toString();

            // Check if station already exists
            if (SPCManager.getInstance().getStationByName(name) != null) {
                source.sendFailure(Component.literal("§cA station with that name already exists"));
                return 0;
            }

            // A duplicate name was already rejected above with its own message, so a false here is
            // reported only as a generic failure.
            if (SPCManager.getInstance().registerStation(name, pos, dimension, radius)) {
                // Passing true lets the game broadcast this feedback to other operators as well as
                // the sender.
                source.sendSuccess(() -> Component.literal(
                    String.format("§aCreated SPC station '%s' at %d, %d, %d with radius %d blocks",
                        name, pos.getX(), pos.getY(), pos.getZ(), radius)),
                    true
                );
                return 1;
            } else {
                source.sendFailure(Component.literal("§cFailed to create station"));
                return 0;
            }
        }

        source.sendFailure(Component.literal("§cThis command must be run by a player"));
        return 0;
    }

    /**
     * Same flow as createStation, but with an explicit position and the source's own level, so it
     * does not require the source to be a player.
     */
    private static int createStationAtPos(CommandContext<CommandSourceStack> context, String name, int radius, BlockPos pos) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        SPCManager.getInstance().initialize(level);

        String dimension = level.dimension().location().toString();

        if (SPCManager.getInstance().getStationByName(name) != null) {
            source.sendFailure(Component.literal("§cA station with that name already exists"));
            return 0;
        }

        if (SPCManager.getInstance().registerStation(name, pos, dimension, radius)) {
            source.sendSuccess(() -> Component.literal(
                String.format("§aCreated SPC station '%s' at %d, %d, %d with radius %d blocks",
                    name, pos.getX(), pos.getY(), pos.getZ(), radius)),
                true
            );
            return 1;
        } else {
            source.sendFailure(Component.literal("§cFailed to create station"));
            return 0;
        }
    }

    /**
     * Looks the station up by name, then unregisters it by its stored position and dimension,
     * since that pair is what unregisterStation takes; an unknown name fails before any removal is
     * tried.
     */
    private static int deleteStation(CommandContext<CommandSourceStack> context, String name) {
        CommandSourceStack source = context.getSource();
        SPCManager.getInstance().initialize(source.getLevel());

        SPCStationData station = SPCManager.getInstance().getStationByName(name);
        if (station == null) {
            source.sendFailure(Component.literal("§cStation not found: " + name));
            return 0;
        }

        if (SPCManager.getInstance().unregisterStation(station.getStationPos(), station.getDimension())) {
            source.sendSuccess(() -> Component.literal("§aDeleted SPC station: " + name), true);
            return 1;
        } else {
            source.sendFailure(Component.literal("§cFailed to delete station"));
            return 0;
        }
    }

    /**
     * Prints a header and one line per station; an empty list still counts as success and returns
     * 1 after a single notice line.
     */
    private static int listStations(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        SPCManager manager = SPCManager.getInstance();
        manager.initialize(source.getLevel());

        List<SPCStationData> stations = manager.getAllStations();

        if (stations.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7No SPC stations registered"), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("§6=== SPC Stations ==="), false);

        for (SPCStationData station : stations) {
            BlockPos pos = station.getStationPos();
            // Effective radius and town count are asked of the manager for each station every time
            // the list is shown.
            int effectiveRadius = manager.calculateEffectiveRadius(station);
            int townCount = manager.getTownsInJurisdiction(station).size();
            boolean hasOutlook = !station.getCurrentOutlooks().isEmpty();

            String outlookInfo = hasOutlook ? " §a[OUTLOOK ACTIVE]" : "";
            // Shows the base radius alone when it matches the effective one, otherwise both joined
            // by an arrow: base 2000 and effective 2600 give "radius: 2000->2600", with colour
            // codes around the arrow.
            String radiusInfo = effectiveRadius != station.getJurisdictionRadius()
                ? String.format("radius: %d§e->§f%d", station.getJurisdictionRadius(), effectiveRadius)
                : String.format("radius: %d", station.getJurisdictionRadius());

            // The supplier captures per-iteration locals, which are effectively final, so each
            // line formats its own station.
            source.sendSuccess(() -> Component.literal(String.format(
                "§e%s§7 - %d, %d, %d (%s, %d towns)%s",
                station.getStationName(),
                pos.getX(), pos.getY(), pos.getZ(),
                radiusInfo,
                townCount,
                outlookInfo
            )), false);
        }

        return 1;
    }

    /**
     * Prints a multi-line report for one station: position, dimension, base and effective radius,
     * covered towns, and each current outlook with its risk polygons.
     */
    private static int stationInfo(CommandContext<CommandSourceStack> context, String name) {
        CommandSourceStack source = context.getSource();
        SPCManager manager = SPCManager.getInstance();
        manager.initialize(source.getLevel());

        SPCStationData station = manager.getStationByName(name);
        if (station == null) {
            source.sendFailure(Component.literal("§cStation not found: " + name));
            return 0;
        }

        int effectiveRadius = manager.calculateEffectiveRadius(station);
        List<Town> coveredTowns = manager.getTownsInJurisdiction(station);

        source.sendSuccess(() -> Component.literal("§6=== " + station.getStationName() + " ==="), false);
        source.sendSuccess(() -> Component.literal(String.format(
            "§7Position: §f%d, %d, %d",
            station.getStationPos().getX(),
            station.getStationPos().getY(),
            station.getStationPos().getZ()
        )), false);
        source.sendSuccess(() -> Component.literal("§7Dimension: §f" + station.getDimension()), false);
        source.sendSuccess(() -> Component.literal("§7Base Radius: §f" + station.getJurisdictionRadius() + " blocks"), false);
        source.sendSuccess(() -> Component.literal("§7Effective Radius: §e" + effectiveRadius + " blocks §7(" + coveredTowns.size() + " towns in jurisdiction)"), false);

        if (!coveredTowns.isEmpty()) {
            StringBuilder townList = new StringBuilder("§7Towns: §f");
            // Lists at most ten town names; with 13 towns, names 0–9 are joined by commas and "
            // ... and 3 more" is appended.
            for (int i = 0; i < Math.min(coveredTowns.size(), 10); i++) {
                if (i > 0) townList.append(", ");
                townList.append(coveredTowns.get(i).getName());
            }
            if (coveredTowns.size() > 10) {
                townList.append(" §7... and ").append(coveredTowns.size() - 10).append(" more");
            }
            // The finished text is copied into a local so the feedback supplier captures a fixed
            // string.
            String finalTownList = townList.toString();
            source.sendSuccess(() -> Component.literal(finalTownList), false);
        }

        // Outlook info
        Map<ConvectiveOutlook.OutlookType, ConvectiveOutlook> outlooks = station.getCurrentOutlooks();
        if (outlooks.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7Outlooks: §cNone"), false);
        } else {
            source.sendSuccess(() -> Component.literal("§7Active Outlooks: §f" + outlooks.size()), false);
            // Outlooks are printed in the map's iteration order; each polygon line shows the
            // colour and name RiskPolygon gives for its risk level, plus its vertex count.
            for (Map.Entry<ConvectiveOutlook.OutlookType, ConvectiveOutlook> entry : outlooks.entrySet()) {
                ConvectiveOutlook outlook = entry.getValue();
                source.sendSuccess(() -> Component.literal("§7  " + outlook.getOutlookType().name() + ":"), false);
                source.sendSuccess(() -> Component.literal("§7    Auto-generated: §f" + outlook.isAutoGenerated()), false);
                source.sendSuccess(() -> Component.literal("§7    Risk Polygons: §f" + outlook.getRiskPolygons().size()), false);

                for (RiskPolygon poly : outlook.getRiskPolygons()) {
                    source.sendSuccess(() -> Component.literal(String.format(
                        "      %s%s§7 - %d vertices",
                        RiskPolygon.getRiskColor(poly.getRiskLevel()),
                        RiskPolygon.getRiskName(poly.getRiskLevel()),
                        poly.getVertices().size()
                    )), false);
                }
            }
        }

        return 1;
    }

    /**
     * Resolves the station, parses the outlook type and asks the manager to build the outlook,
     * then reports how many risk polygons it produced.
     */
    private static int generateOutlook(CommandContext<CommandSourceStack> context, String stationName, String typeStr) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        SPCManager.getInstance().initialize(level);

        SPCStationData station = SPCManager.getInstance().getStationByName(stationName);
        if (station == null) {
            source.sendFailure(Component.literal("§cStation not found: " + stationName));
            return 0;
        }

        // Lowercasing lets "DAY2" or "Day2" match. Because the word argument accepts any word,
        // other text maps to null and is rejected below.
        ConvectiveOutlook.OutlookType type = switch (typeStr.toLowerCase()) {
            case "day1" -> ConvectiveOutlook.OutlookType.DAY1;
            case "day2" -> ConvectiveOutlook.OutlookType.DAY2;
            case "day3" -> ConvectiveOutlook.OutlookType.DAY3;
            default -> null;
        };

        if (type == null) {
            source.sendFailure(Component.literal("§cInvalid outlook type. Use: day1, day2, day3"));
            return 0;
        }

        // The progress line goes only to the sender (false), while the result line at the end is
        // broadcast (true).
        source.sendSuccess(() -> Component.literal("§eGenerating " + typeStr + " outlook for " + stationName + "..."), false);

        // The manager call returns the outlook directly, so the message below is built from the
        // finished result within the same command run.
        ConvectiveOutlook outlook = SPCManager.getInstance().generateOutlook(station, type, null, level);

        source.sendSuccess(() -> Component.literal(String.format(
            "§aGenerated %s outlook with %d risk polygons",
            type.name(),
            outlook.getRiskPolygons().size()
        )), true);

        return 1;
    }

    /**
     * Clears all of the station's outlooks directly on the station object, then calls the
     * manager's save, since the clear itself does not go through the manager.
     */
    private static int clearOutlook(CommandContext<CommandSourceStack> context, String stationName) {
        CommandSourceStack source = context.getSource();
        SPCManager.getInstance().initialize(source.getLevel());

        SPCStationData station = SPCManager.getInstance().getStationByName(stationName);
        if (station == null) {
            source.sendFailure(Component.literal("§cStation not found: " + stationName));
            return 0;
        }

        station.clearOutlooks();
        SPCManager.getInstance().save();

        source.sendSuccess(() -> Component.literal("§aCleared outlook for station: " + stationName), true);
        return 1;
    }

    /**
     * Without a radius argument the search uses 32 blocks.
     */
    private static int debugMetar(CommandContext<CommandSourceStack> context) {
        return debugMetarWithRadius(context, 32);
    }

    /**
     * Searches around the player's block through the manager, which writes field details to the
     * server log; chat only gets the two notice lines. The manager's result is not checked, so a
     * player source always gets 1.
     */
    private static int debugMetarWithRadius(CommandContext<CommandSourceStack> context, int radius) {
        CommandSourceStack source = context.getSource();

        if (source.getEntity() instanceof ServerPlayer player) {
            ServerLevel level = player.serverLevel();
            BlockPos playerPos = player.blockPosition();

            source.sendSuccess(() -> Component.literal("§eSearching for MetarBlock within " + radius + " blocks..."), false);
            source.sendSuccess(() -> Component.literal("§7Check server log for detailed field information"), false);

            SPCManager.getInstance().debugMetarBlockFields(level, playerPos, radius);

            return 1;
        }

        source.sendFailure(Component.literal("§cThis command must be run by a player"));
        return 0;
    }

    /**
     * Samples the station's DAY1 risk grid and summarises it in chat: total points, how many
     * exceed 0.01, the maximum value and a count per risk level.
     */
    private static int debugRisk(CommandContext<CommandSourceStack> context, String stationName) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        SPCManager.getInstance().initialize(level);

        SPCStationData station = SPCManager.getInstance().getStationByName(stationName);
        if (station == null) {
            source.sendFailure(Component.literal("§cStation not found: " + stationName));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§eSampling risk grid for " + stationName + "..."), false);
        source.sendSuccess(() -> Component.literal("§7Check server log for detailed risk data"), false);

        Map<BlockPos, Float> riskGrid = SPCManager.getInstance().sampleRiskGridForClient(
            station, level, com.norvirex.easaddon.spc.data.ConvectiveOutlook.OutlookType.DAY1);

        // Find the maximum risk and count non-zero points
        float maxRisk = 0f;
        // maxRisk starts at 0, so an empty grid, or one with no positive values, reports a max of
        // 0.000. For example, values 0.0, 0.005 and 0.2 give max 0.2 and one non-zero point,
        // because 0.005 is under the 0.01 threshold.
        int nonZero = 0;
        for (Float v : riskGrid.values()) {
            if (v > maxRisk) maxRisk = v;
            if (v > 0.01f) nonZero++;
        }

        // The counters are reassigned in the loop, so they are copied into effectively final
        // locals that the supplier can capture.
        float finalMaxRisk = maxRisk;
        int finalNonZero = nonZero;
        source.sendSuccess(() -> Component.literal(String.format(
            "§aRisk grid: %d total points, %d non-zero, max risk: %.3f",
            riskGrid.size(), finalNonZero, finalMaxRisk)), false);

        // Count risk levels
        int tstm = 0, mrgl = 0, slgt = 0, enh = 0, mdt = 0, high = 0;
        for (Float v : riskGrid.values()) {
            // Levels 1 to 6 feed the six counters and any other result is skipped, so the
            // breakdown can add up to less than the total point count.
            int risk = com.norvirex.easaddon.spc.data.RiskPolygon.getRiskFromValue(v);
            switch (risk) {
                case 1 -> tstm++;
                case 2 -> mrgl++;
                case 3 -> slgt++;
                case 4 -> enh++;
                case 5 -> mdt++;
                case 6 -> high++;
            }
        }

        // Effectively final copies again, needed by the breakdown supplier.
        int finalTstm = tstm, finalMrgl = mrgl, finalSlgt = slgt, finalEnh = enh, finalMdt = mdt, finalHigh = high;
        source.sendSuccess(() -> Component.literal(String.format(
            "§7Risk breakdown: §aTSTM:%d §2MRGL:%d §eSLGT:%d §6ENH:%d §cMDT:%d §5HIGH:%d",
            finalTstm, finalMrgl, finalSlgt, finalEnh, finalMdt, finalHigh)), false);

        return 1;
    }
}
