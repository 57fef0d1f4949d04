/*
 * Builds the /easaddon town command tree on a Brigadier dispatcher and sends each subcommand to a
 * private static handler that works through the TownManager singleton. Every handler first calls
 * initializeFromServer with a server level. It then looks up, creates or changes towns and answers
 * the sender with section-sign colour-coded chat lines, returning 1 on success and 0 on failure.
 * One shared predicate gates the administrative branches, while two suggestion providers fill tab
 * completion from the manager's town and NWS office lists. register must be given the dispatcher
 * while commands are being registered, and the handlers keep no state between calls.
 */
package com.norvirex.easaddon.town;

import com.norvirex.easaddon.EASAddonPermissions;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.util.LogHelper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;

/**
 * Holds only static members and is never instantiated; the three static fields are built once when
 * the class loads and are shared by every command execution.
 */
public class TownCommands {

    // Permission check helper
    private static final Predicate<CommandSourceStack> TOWN_ADMIN_PERMISSION = source -> {
        // Always allow in singleplayer
        if (source.getServer().isSingleplayer()) {
            // The checks run in a fixed order and the first match decides. Singleplayer passes
            // before the config flag is read, so even with townCreationRequiresOp set, every
            // source in a singleplayer world can use the admin subcommands.
            return true;
        }

        // If config allows non-ops, return true
        if (!ServerConfig.townCreationRequiresOp) {
            // With the flag off on a dedicated server, consoles, command blocks and players all
            // pass without any permission lookup. The node and op-level checks below apply only
            // when the flag is on.
            return true;
        }

        // Check permission for players
        if (source.getEntity() instanceof ServerPlayer player) {
            // Players are judged only by the TOWN_ADMIN node from the NeoForge permission API, so
            // their vanilla op level is not consulted. A non-player source such as the console or
            // a command block skips this branch and falls through to the level 2 check.
            return PermissionAPI.getPermission(player, EASAddonPermissions.TOWN_ADMIN);
        }

        // Fallback to op level 2 for non-player sources
        return source.hasPermission(2);
    };

    // Auto-completion for town names
    private static final SuggestionProvider<CommandSourceStack> TOWN_SUGGESTIONS = (context, builder) -> {
        // Reads the manager without calling initializeFromServer first, so tab completion offers
        // whatever towns the manager already holds. The names are only hints, and the handlers
        // still validate whatever the user finally types.
        Collection<Town> towns = TownManager.getInstance().getAllTowns();
        return SharedSuggestionProvider.suggest(
                towns.stream().map(Town::getName).collect(Collectors.toList()),
                builder
        );
    };

    // Auto-completion for NWS Office names only
    private static final SuggestionProvider<CommandSourceStack> NWS_OFFICE_SUGGESTIONS = (context, builder) -> {
        // Offers only NWS office names plus the literal none, which setParentOffice treats in any
        // letter case as clearing a town's parent. The coverage subcommand uses the same provider,
        // but there none gets no special handling and is looked up like any other town name.
        List<Town> offices = TownManager.getInstance().getNWSOffices();
        List<String> suggestions = offices.stream().map(Town::getName).collect(Collectors.toList());
        suggestions.add("none");
        return SharedSuggestionProvider.suggest(suggestions, builder);
    };

    /**
     * Builds the whole tree in one dispatcher.register call under the literal path easaddon town.
     * Branches with requires(TOWN_ADMIN_PERMISSION) are dropped from the tree for sources that
     * fail the predicate, so those users neither see nor run them. The list, info, coverage, here
     * and setoperator branches have no requirement; setoperator instead checks mayorship or op
     * level inside its handler.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // StringArgumentType.string() accepts one unquoted word or a quoted phrase, so a town name
        // with a space, such as "Old Harbor", must be quoted. Radius arguments are bounded 10 to
        // 10000 by IntegerArgumentType, so a radius of 5 is rejected while parsing and never
        // reaches a handler. The create branch can execute at two depths: stopping after radius
        // centres the town on the player, while adding a position uses that block instead, with
        // relative ~ coordinates resolved against the sender. Under setoperator, the add and
        // remove literals fix the boolean passed to mayorSetOperator.
        dispatcher.register(
                Commands.literal("easaddon")
                        .then(Commands.literal("town")

                                // Create town
                                .then(Commands.literal("create")
                                        .requires(TOWN_ADMIN_PERMISSION)
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .then(Commands.argument("radius", IntegerArgumentType.integer(10, 10000))
                                                        .executes(context -> createTownAtPlayer(context,
                                                                StringArgumentType.getString(context, "name"),
                                                                IntegerArgumentType.getInteger(context, "radius")
                                                        ))
                                                        .then(Commands.argument("position", BlockPosArgument.blockPos())
                                                                .executes(context -> createTownAtPosition(context,
                                                                        StringArgumentType.getString(context, "name"),
                                                                        IntegerArgumentType.getInteger(context, "radius"),
                                                                        BlockPosArgument.getBlockPos(context, "position")
                                                                ))
                                                        )
                                                )
                                        )
                                )

                                // Delete town
                                .then(Commands.literal("delete")
                                        .requires(TOWN_ADMIN_PERMISSION)
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .suggests(TOWN_SUGGESTIONS)
                                                .executes(context -> deleteTown(context,
                                                        StringArgumentType.getString(context, "name")
                                                ))
                                        )
                                )

                                // List all towns
                                .then(Commands.literal("list")
                                        .executes(TownCommands::listTowns)
                                )

                                // Get town info
                                .then(Commands.literal("info")
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .suggests(TOWN_SUGGESTIONS)
                                                .executes(context -> townInfo(context,
                                                        StringArgumentType.getString(context, "name")
                                                ))
                                        )
                                )

                                // Set town radius
                                .then(Commands.literal("setradius")
                                        .requires(TOWN_ADMIN_PERMISSION)
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .suggests(TOWN_SUGGESTIONS)
                                                .then(Commands.argument("radius", IntegerArgumentType.integer(10, 10000))
                                                        .executes(context -> setRadius(context,
                                                                StringArgumentType.getString(context, "name"),
                                                                IntegerArgumentType.getInteger(context, "radius")
                                                        ))
                                                )
                                        )
                                )

                                // Set town as NWS Office
                                .then(Commands.literal("setnws")
                                        .requires(TOWN_ADMIN_PERMISSION)
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .suggests(TOWN_SUGGESTIONS)
                                                .then(Commands.argument("isNWS", BoolArgumentType.bool())
                                                        .executes(context -> setNWSOffice(context,
                                                                StringArgumentType.getString(context, "name"),
                                                                BoolArgumentType.getBool(context, "isNWS")
                                                        ))
                                                )
                                        )
                                )

                                // Set parent NWS Office
                                .then(Commands.literal("setparent")
                                        .requires(TOWN_ADMIN_PERMISSION)
                                        .then(Commands.argument("town", StringArgumentType.string())
                                                .suggests(TOWN_SUGGESTIONS)
                                                .then(Commands.argument("nwsOffice", StringArgumentType.string())
                                                        .suggests(NWS_OFFICE_SUGGESTIONS)
                                                        .executes(context -> setParentOffice(context,
                                                                StringArgumentType.getString(context, "town"),
                                                                StringArgumentType.getString(context, "nwsOffice")
                                                        ))
                                                )
                                        )
                                )

                                // Set mayor
                                .then(Commands.literal("setmayor")
                                        .requires(TOWN_ADMIN_PERMISSION)
                                        .then(Commands.argument("town", StringArgumentType.string())
                                                .suggests(TOWN_SUGGESTIONS)
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(context -> setMayor(context,
                                                                StringArgumentType.getString(context, "town"),
                                                                EntityArgument.getPlayer(context, "player")
                                                        ))
                                                )
                                        )
                                )

                                // Add operator to town
                                .then(Commands.literal("addoperator")
                                        .requires(TOWN_ADMIN_PERMISSION)
                                        .then(Commands.argument("town", StringArgumentType.string())
                                                .suggests(TOWN_SUGGESTIONS)
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(context -> addOperator(context,
                                                                StringArgumentType.getString(context, "town"),
                                                                EntityArgument.getPlayer(context, "player")
                                                        ))
                                                )
                                        )
                                )

                                // Remove operator from town
                                .then(Commands.literal("removeoperator")
                                        .requires(TOWN_ADMIN_PERMISSION)
                                        .then(Commands.argument("town", StringArgumentType.string())
                                                .suggests(TOWN_SUGGESTIONS)
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(context -> removeOperator(context,
                                                                StringArgumentType.getString(context, "town"),
                                                                EntityArgument.getPlayer(context, "player")
                                                        ))
                                                )
                                        )
                                )

                                // Setoperator command (mayor-accessible)
                                .then(Commands.literal("setoperator")
                                        .then(Commands.argument("town", StringArgumentType.string())
                                                .suggests(TOWN_SUGGESTIONS)
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .then(Commands.literal("add")
                                                                .executes(context -> mayorSetOperator(context,
                                                                        StringArgumentType.getString(context, "town"),
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        true
                                                                ))
                                                        )
                                                        .then(Commands.literal("remove")
                                                                .executes(context -> mayorSetOperator(context,
                                                                        StringArgumentType.getString(context, "town"),
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        false
                                                                ))
                                                        )
                                                )
                                        )
                                )

                                // Show NWS Office coverage
                                .then(Commands.literal("coverage")
                                        .then(Commands.argument("nwsOffice", StringArgumentType.string())
                                                .suggests(NWS_OFFICE_SUGGESTIONS)
                                                .executes(context -> showCoverage(context,
                                                        StringArgumentType.getString(context, "nwsOffice")
                                                ))
                                        )
                                )

                                // Show current town
                                .then(Commands.literal("here")
                                        .executes(TownCommands::showTownHere)
                                )
                        )
        );

        // Runs only after dispatcher.register returns, so the message confirms that the tree was
        // built; it says nothing about any handler having run.
        LogHelper.info("Town commands registered successfully");
    }

    /**
     * Creates a town centred on the block where the executing player stands, in that player's
     * dimension. Non-player senders such as the console are refused with 0 because there is no
     * position to take; they must use the variant with an explicit position.
     */
    private static int createTownAtPlayer(CommandContext<CommandSourceStack> context, String name, int radius) {
        CommandSourceStack source = context.getSource();

        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("§cThis command must be run by a player"));
            return 0;
        }

        // blockPosition floors the player's coordinates, so x 10.7 gives a centre x of 10 and x
        // -0.3 gives -1. The dimension is kept as its resource location string, for example
        // minecraft:overworld, which is the same form showTownHere passes to getTownAt.
        BlockPos pos = player.blockPosition();
        String dimension = player.level().dimension().location().toString();

        // The manager is initialised from the player's own level, the same level the dimension
        // string is read from.
        TownManager.getInstance().initializeFromServer(player.serverLevel());

        // The name is checked before createTown so that a duplicate gets its own message. Whether
        // names match regardless of letter case is up to getTown, not this handler.
        if (TownManager.getInstance().getTown(name) != null) {
            source.sendFailure(Component.literal("§cA town with that name already exists"));
            return 0;
        }

        // A false result from createTown after the duplicate check gets a generic message, because
        // the handler has no detail on the cause. The true flag on sendSuccess also broadcasts the
        // message to admins. Every subcommand that changes towns passes true, while the read-only
        // replies in list, info, coverage and here pass false.
        if (TownManager.getInstance().createTown(name, pos, dimension, radius)) {
            source.sendSuccess(() -> Component.literal(
                    String.format("§aCreated town '%s' at %d, %d, %d with radius %d blocks",
                            name, pos.getX(), pos.getY(), pos.getZ(), radius)
            ), true);
            return 1;
        } else {
            source.sendFailure(Component.literal("§cFailed to create town"));
            return 0;
        }
    }

    /**
     * Follows the same flow as the player variant, but the centre comes from the position argument
     * and the dimension from the source's level. Senders without an entity can therefore use it,
     * with the position read in the source's current dimension.
     */
    private static int createTownAtPosition(CommandContext<CommandSourceStack> context, String name, int radius, BlockPos pos) {
        CommandSourceStack source = context.getSource();
        String dimension = source.getLevel().dimension().location().toString();

        TownManager.getInstance().initializeFromServer(source.getLevel());

        if (TownManager.getInstance().getTown(name) != null) {
            source.sendFailure(Component.literal("§cA town with that name already exists"));
            return 0;
        }

        if (TownManager.getInstance().createTown(name, pos, dimension, radius)) {
            source.sendSuccess(() -> Component.literal(
                    String.format("§aCreated town '%s' at %d, %d, %d with radius %d blocks",
                            name, pos.getX(), pos.getY(), pos.getZ(), radius)
            ), true);
            return 1;
        } else {
            source.sendFailure(Component.literal("§cFailed to create town"));
            return 0;
        }
    }

    /**
     * Depends entirely on the manager's boolean: any false result, whatever its cause, is reported
     * as the town not being found.
     */
    private static int deleteTown(CommandContext<CommandSourceStack> context, String name) {
        CommandSourceStack source = context.getSource();

        TownManager.getInstance().initializeFromServer(source.getLevel());

        if (TownManager.getInstance().deleteTown(name)) {
            source.sendSuccess(() -> Component.literal(
                    String.format("§aDeleted town '%s'", name)
            ), true);
            return 1;
        } else {
            source.sendFailure(Component.literal("§cTown not found: " + name));
            return 0;
        }
    }

    /**
     * An empty collection still returns 1, since having no towns is a valid answer rather than a
     * failed command. Otherwise a gold header is followed by one line per town, in the
     * collection's iteration order.
     */
    private static int listTowns(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        TownManager.getInstance().initializeFromServer(source.getLevel());
        Collection<Town> towns = TownManager.getInstance().getAllTowns();

        if (towns.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7No towns have been created"), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("§6=== Towns ==="), false);

        for (Town town : towns) {
            // Absent markers are empty strings, so the format below stays the same for every town.
            // For example, an office with no parent prints as Springfield [NWS] -
            // minecraft:overworld, radius: 200, while a covered town prints as Shelby (under
            // Springfield) - minecraft:overworld, radius: 80.
            String nwsMarker = town.isNWSOffice() ? " §b[NWS]" : "";
            String parentInfo = town.getParentOfficeName() != null ? " §7(under " + town.getParentOfficeName() + ")" : "";

            source.sendSuccess(() -> Component.literal(
                    String.format("§e%s%s%s §7- %s, radius: %d",
                            town.getName(), nwsMarker, parentInfo,
                            town.getDimension(), town.getRadius())
            ), false);
        }

        return 1;
    }

    /**
     * Always prints the header, centre, dimension, radius and office flag. The parent office,
     * mayor and operators lines are added only when that value is set or non-empty, and a missing
     * name sends only the not-found failure.
     */
    private static int townInfo(CommandContext<CommandSourceStack> context, String name) {
        CommandSourceStack source = context.getSource();

        TownManager.getInstance().initializeFromServer(source.getLevel());
        Town town = TownManager.getInstance().getTown(name);

        if (town == null) {
            source.sendFailure(Component.literal("§cTown not found: " + name));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§6=== " + town.getName() + " ==="), false);
        source.sendSuccess(() -> Component.literal(
                String.format("§7Center: §f%d, %d, %d", town.getCenterPos().getX(), town.getCenterPos().getY(), town.getCenterPos().getZ())
        ), false);
        source.sendSuccess(() -> Component.literal("§7Dimension: §f" + town.getDimension()), false);
        source.sendSuccess(() -> Component.literal("§7Radius: §f" + town.getRadius() + " blocks"), false);
        source.sendSuccess(() -> Component.literal("§7NWS Office: §f" + (town.isNWSOffice() ? "Yes" : "No")), false);

        if (town.getParentOfficeName() != null) {
            source.sendSuccess(() -> Component.literal("§7Parent Office: §f" + town.getParentOfficeName()), false);
        }

        if (town.getMayorUUID() != null) {
            // Names are resolved through the server's profile cache, which may not hold every
            // UUID. If the mayor's UUID is missing from the cache, the raw UUID string is shown,
            // while operators below fall back to Unknown.
            String mayorName = source.getServer().getProfileCache().get(town.getMayorUUID())
                    .map(profile -> profile.getName())
                    .orElse(town.getMayorUUID().toString());
            source.sendSuccess(() -> Component.literal("§7Mayor: §f" + mayorName), false);
        }

        if (!town.getOperatorUUIDs().isEmpty()) {
            StringBuilder operators = new StringBuilder("§7Operators: §f");
            // A separator goes before every entry except the first, so three operators read as A,
            // B, C with no trailing comma. The operator list is fetched again on each pass and
            // read by index, so the manager must return an indexable list.
            for (int i = 0; i < town.getOperatorUUIDs().size(); i++) {
                if (i > 0) operators.append(", ");
                String opName = source.getServer().getProfileCache().get(town.getOperatorUUIDs().get(i))
                        .map(profile -> profile.getName())
                        .orElse("Unknown");
                operators.append(opName);
            }
            // The builder is turned into a String before the lambda, so the supplier returns
            // finished text rather than reading the builder.
            String operatorList = operators.toString();
            source.sendSuccess(() -> Component.literal(operatorList), false);
        }

        return 1;
    }

    /**
     * The 10 to 10000 bound is enforced by the argument type, so this handler only forwards the
     * value. Any false result from the manager is reported as a missing town.
     */
    private static int setRadius(CommandContext<CommandSourceStack> context, String name, int radius) {
        CommandSourceStack source = context.getSource();

        TownManager.getInstance().initializeFromServer(source.getLevel());

        if (TownManager.getInstance().setTownRadius(name, radius)) {
            source.sendSuccess(() -> Component.literal(
                    String.format("§aSet radius of '%s' to %d blocks", name, radius)
            ), true);
            return 1;
        } else {
            source.sendFailure(Component.literal("§cTown not found: " + name));
            return 0;
        }
    }

    /**
     * The reply wording follows the requested value, not the town's previous state. Setting false
     * on a town that was never an office still reports that it is no longer one.
     */
    private static int setNWSOffice(CommandContext<CommandSourceStack> context, String name, boolean isNWS) {
        CommandSourceStack source = context.getSource();

        TownManager.getInstance().initializeFromServer(source.getLevel());

        if (TownManager.getInstance().setNWSOffice(name, isNWS)) {
            // Green text marks the town becoming an office and grey marks it being cleared.
            String status = isNWS ? "§anow an NWS Office" : "§7no longer an NWS Office";
            source.sendSuccess(() -> Component.literal(
                    String.format("§e%s §fis %s", name, status)
            ), true);
            return 1;
        } else {
            source.sendFailure(Component.literal("§cTown not found: " + name));
            return 0;
        }
    }

    /**
     * Validates in a fixed order: the town must exist, must not itself be an office, and only then
     * is the second argument read. Any casing of none clears the parent before that name is looked
     * up, so a town literally named none can never be chosen as a parent here. Otherwise the
     * parent must exist and be an office. Putting one office under another is refused on the child
     * side by the isNWSOffice check.
     */
    private static int setParentOffice(CommandContext<CommandSourceStack> context, String townName, String parentOfficeName) {
        CommandSourceStack source = context.getSource();

        TownManager.getInstance().initializeFromServer(source.getLevel());

        Town town = TownManager.getInstance().getTown(townName);
        if (town == null) {
            source.sendFailure(Component.literal("§cTown not found: " + townName));
            return 0;
        }

        if (town.isNWSOffice()) {
            source.sendFailure(Component.literal("§cAn NWS Office cannot have a parent office"));
            return 0;
        }

        if (parentOfficeName.equalsIgnoreCase("none")) {
            // The manager's result is not checked on this path, so clearing always replies with
            // success once the town has passed the earlier checks.
            TownManager.getInstance().setParentOffice(townName, null);
            source.sendSuccess(() -> Component.literal(
                    String.format("§aRemoved parent office from '%s'", townName)
            ), true);
            return 1;
        }

        Town parent = TownManager.getInstance().getTown(parentOfficeName);
        if (parent == null) {
            source.sendFailure(Component.literal("§cNWS Office not found: " + parentOfficeName));
            return 0;
        }

        if (!parent.isNWSOffice()) {
            source.sendFailure(Component.literal("§c'" + parentOfficeName + "' is not an NWS Office"));
            return 0;
        }

        // Reached only after both towns have been validated, so a false result here means the
        // manager itself declined the change, which gets a generic message.
        if (TownManager.getInstance().setParentOffice(townName, parentOfficeName)) {
            source.sendSuccess(() -> Component.literal(
                    String.format("§aSet '%s' under jurisdiction of NWS %s", townName, parentOfficeName)
            ), true);
            return 1;
        }

        source.sendFailure(Component.literal("§cFailed to set parent office"));
        return 0;
    }

    /**
     * The target must be a connected player, because EntityArgument.player resolves exactly one
     * online player while parsing. The mayor is stored by UUID, not name. Any false result from
     * the manager is reported as a missing town.
     */
    private static int setMayor(CommandContext<CommandSourceStack> context, String townName, ServerPlayer player) {
        CommandSourceStack source = context.getSource();

        TownManager.getInstance().initializeFromServer(source.getLevel());

        if (TownManager.getInstance().setMayor(townName, player.getUUID())) {
            source.sendSuccess(() -> Component.literal(
                    String.format("§aSet %s as mayor of '%s'", player.getName().getString(), townName)
            ), true);
            return 1;
        } else {
            source.sendFailure(Component.literal("§cTown not found: " + townName));
            return 0;
        }
    }

    /**
     * Adds the player's UUID to a town's operators through the manager. Unlike setoperator, this
     * branch is admin-gated by the tree, works for any town rather than only offices, and sends
     * the target player no message.
     */
    private static int addOperator(CommandContext<CommandSourceStack> context, String townName, ServerPlayer player) {
        CommandSourceStack source = context.getSource();

        TownManager.getInstance().initializeFromServer(source.getLevel());

        if (TownManager.getInstance().addOperator(townName, player.getUUID())) {
            source.sendSuccess(() -> Component.literal(
                    String.format("§aAdded %s as operator of '%s'", player.getName().getString(), townName)
            ), true);
            return 1;
        } else {
            source.sendFailure(Component.literal("§cTown not found: " + townName));
            return 0;
        }
    }

    /**
     * Mirrors addOperator using the manager's removeOperator. The affected player again gets no
     * notice, and any false result produces the not-found message.
     */
    private static int removeOperator(CommandContext<CommandSourceStack> context, String townName, ServerPlayer player) {
        CommandSourceStack source = context.getSource();

        TownManager.getInstance().initializeFromServer(source.getLevel());

        if (TownManager.getInstance().removeOperator(townName, player.getUUID())) {
            source.sendSuccess(() -> Component.literal(
                    String.format("§aRemoved %s as operator of '%s'", player.getName().getString(), townName)
            ), true);
            return 1;
        } else {
            source.sendFailure(Component.literal("§cTown not found: " + townName));
            return 0;
        }
    }

    /**
     * Lets a town's mayor or a level 2 operator manage operators without the admin permission, but
     * only for NWS office towns. Checks run in order: the sender is a player, the town exists, the
     * town is an office, and the sender is its mayor or an op. The first failure returns 0 before
     * anything changes.
     */
    private static int mayorSetOperator(CommandContext<CommandSourceStack> context, String townName, ServerPlayer targetPlayer, boolean add) {
        CommandSourceStack source = context.getSource();

        if (!(source.getEntity() instanceof ServerPlayer commandPlayer)) {
            source.sendFailure(Component.literal("§cThis command must be run by a player"));
            return 0;
        }

        TownManager.getInstance().initializeFromServer(source.getLevel());
        Town town = TownManager.getInstance().getTown(townName);

        if (town == null) {
            source.sendFailure(Component.literal("§cTown not found: " + townName));
            return 0;
        }

        if (!town.isNWSOffice()) {
            source.sendFailure(Component.literal("§cThis command only works for NWS Office towns"));
            return 0;
        }

        // The null check comes first, so a town with no mayor yields false instead of calling
        // equals on null. The op test uses the player's vanilla permission level 2 and ignores
        // both the TOWN_ADMIN node and the config flag used by the tree predicate.
        boolean isMayor = town.getMayorUUID() != null && town.getMayorUUID().equals(commandPlayer.getUUID());
        boolean isOp = commandPlayer.hasPermissions(2);

        if (!isMayor && !isOp) {
            source.sendFailure(Component.literal("§cOnly the mayor of " + town.getName() + " or server operators can use this command"));
            return 0;
        }

        // The add flag is fixed by whichever literal matched, add or remove, so one handler serves
        // both branches.
        if (add) {
            if (TownManager.getInstance().addOperator(townName, targetPlayer.getUUID())) {
                source.sendSuccess(() -> Component.literal(
                        String.format("§aAdded %s as NWS operator for %s", targetPlayer.getName().getString(), townName)
                ), true);
                // The target player is told directly, whether or not they ran the command; this
                // only happens once the manager reports success.
                targetPlayer.sendSystemMessage(Component.literal(
                        String.format("§aYou have been granted NWS operator access for %s", townName)
                ));
                return 1;
            }
        } else {
            if (TownManager.getInstance().removeOperator(townName, targetPlayer.getUUID())) {
                source.sendSuccess(() -> Component.literal(
                        String.format("§aRemoved %s as NWS operator for %s", targetPlayer.getName().getString(), townName)
                ), true);
                targetPlayer.sendSystemMessage(Component.literal(
                        String.format("§cYour NWS operator access for %s has been revoked", townName)
                ));
                return 1;
            }
        }

        // Reached only when the manager returned false for the chosen operation; add and remove
        // share this message.
        source.sendFailure(Component.literal("§cFailed to modify operator status"));
        return 0;
    }

    /**
     * Requires the named town to exist and to be an office. It then prints a header, the count of
     * covered towns and one line per town returned by getTownsUnderJurisdiction.
     */
    private static int showCoverage(CommandContext<CommandSourceStack> context, String nwsOfficeName) {
        CommandSourceStack source = context.getSource();

        TownManager.getInstance().initializeFromServer(source.getLevel());

        Town office = TownManager.getInstance().getTown(nwsOfficeName);
        if (office == null) {
            source.sendFailure(Component.literal("§cNWS Office not found: " + nwsOfficeName));
            return 0;
        }

        if (!office.isNWSOffice()) {
            source.sendFailure(Component.literal("§c'" + nwsOfficeName + "' is not an NWS Office"));
            return 0;
        }

        List<Town> coverage = TownManager.getInstance().getTownsUnderJurisdiction(nwsOfficeName);

        source.sendSuccess(() -> Component.literal(
                String.format("§6=== NWS %s Coverage ===", office.getName())
        ), false);
        source.sendSuccess(() -> Component.literal(
                String.format("§7Total towns under jurisdiction: §f%d", coverage.size())
        ), false);

        for (Town town : coverage) {
            // A covered town that is itself an office is tagged HQ. For example, if Springfield's
            // list contains Springfield, it prints - Springfield [HQ] (radius: 200), and the total
            // counted above includes that entry.
            String marker = town.isNWSOffice() ? " §b[HQ]" : "";
            source.sendSuccess(() -> Component.literal(
                    String.format("§e- %s%s §7(radius: %d)", town.getName(), marker, town.getRadius())
            ), false);
        }

        return 1;
    }

    /**
     * Reports where the executing player stands: the containing town and its office when inside
     * one, otherwise the nearest town and its distance. It returns 1 even when no town is found,
     * because standing outside every town is a valid answer.
     */
    private static int showTownHere(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("§cThis command must be run by a player"));
            return 0;
        }

        // Initialised from the player's level before the position and dimension are read, matching
        // createTownAtPlayer, so lookups use the same dimension string that towns were created
        // with.
        TownManager.getInstance().initializeFromServer(player.serverLevel());

        BlockPos pos = player.blockPosition();
        String dimension = player.level().dimension().location().toString();

        Town townAt = TownManager.getInstance().getTownAt(pos, dimension);

        if (townAt != null) {
            source.sendSuccess(() -> Component.literal(
                    String.format("§aYou are in: §e%s", townAt.getName())
            ), false);

            // The jurisdiction line appears only when the office is a different town. A town that
            // is itself flagged as an office gets the plain NWS Office line instead, and an
            // ordinary town with no office gets neither line.
            Town nwsOffice = TownManager.getInstance().getNWSOfficeForTown(townAt);
            if (nwsOffice != null && !nwsOffice.equals(townAt)) {
                source.sendSuccess(() -> Component.literal(
                        String.format("§7Under jurisdiction of: §bNWS %s", nwsOffice.getName())
                ), false);
            } else if (townAt.isNWSOffice()) {
                source.sendSuccess(() -> Component.literal("§bThis is an NWS Office"), false);
            }
        } else {
            source.sendSuccess(() -> Component.literal("§7You are not in any town"), false);

            // Show nearest town
            Town nearest = TownManager.getInstance().getNearestTown(pos, dimension);
            // A null result from getNearestTown leaves only the not-in-town line.
            if (nearest != null) {
                // The distance is formatted with %.0f, so 152.6 blocks prints as 153.
                double distance = nearest.getDistanceToCenter(pos);
                source.sendSuccess(() -> Component.literal(
                        String.format("§7Nearest town: §e%s §7(%.0f blocks away)", nearest.getName(), distance)
                ), false);
            }
        }

        return 1;
    }
}
