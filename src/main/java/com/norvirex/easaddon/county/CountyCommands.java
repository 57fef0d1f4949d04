/*
 * Registers the admin-only /county command tree, which lets a player trace a county polygon corner
 * by corner and then list, inspect, delete, reassign, teleport to, or open a map editor for
 * counties. An unfinished polygon lives only in two static maps keyed by player UUID: begin fills
 * both, point and undo edit the vertex list, and cancel or a successful finish clears both. The
 * expected order is begin, then point at least three times, then finish. Every handler except
 * point, undo and cancel first calls lvl so CountyManager is initialized from the server level.
 * Commands that change counties (finish, delete, assign) then push the new state to all players
 * through CountySync.
 */
package com.norvirex.easaddon.county;

import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.county.network.CountyNetworkPackets;
import com.norvirex.easaddon.county.network.CountySync;
import com.norvirex.easaddon.town.Town;
import com.norvirex.easaddon.town.TownManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * /county  (ADMIN): map the NWS counties.
 *
 *  - begin <name>      start a new county draft
 *  - point             drop the next vertex at your position
 *  - undo              remove the last vertex
 *  - cancel            abort the draft
 *  - finish [office]   close the polygon, assign it to an NWS office (a town name,
 *                      or omit / "none" for a local area), and save
 *  - list / info <n> / delete <n> / assign <n> <office> / tp <n> / gui
 */
public class CountyCommands {

    /**
     * Checks run in order and the first match decides: singleplayer always passes, and when the
     * config flag is off everyone passes, including non-ops. Otherwise a player needs the
     * TOWN_ADMIN permission node, while non-player sources such as the console or command blocks
     * need permission level 2.
     */
    private static final Predicate<CommandSourceStack> ADMIN = src -> {
        if (src.getServer().isSingleplayer()) return true;
        if (!ServerConfig.townCreationRequiresOp) return true;
        if (src.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp) {
            return net.neoforged.neoforge.server.permission.PermissionAPI.getPermission(sp,
                    com.norvirex.easaddon.EASAddonPermissions.TOWN_ADMIN);
        }
        return src.hasPermission(2);
    };

    /**
     * Drafts are held in memory only and never saved. Keying by UUID gives each player at most one
     * draft, and this map must stay in step with draftNames because finish requires an entry in
     * both.
     */
    private static final Map<UUID, List<BlockPos>> drafts = new HashMap<>();
    private static final Map<UUID, String> draftNames = new HashMap<>();

    /**
     * Built from CountyManager on every suggestion request, so newly created or deleted counties
     * show up at once.
     */
    private static final SuggestionProvider<CommandSourceStack> COUNTY_NAMES =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    CountyManager.getInstance().getAllCounties().stream().map(County::getName).toList(), b);

    /** Office suggestions = NWS office towns, plus the literal "none" (no office). */
    private static final SuggestionProvider<CommandSourceStack> OFFICE_NAMES =
            (ctx, b) -> {
                // "none" is added first so it is offered even when no town is an NWS office.
                List<String> names = new ArrayList<>();
                names.add("none");
                TownManager.getInstance().getNWSOffices().forEach(t -> names.add(t.getName()));
                return SharedSuggestionProvider.suggest(names, b);
            };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // requires(ADMIN) sits on the root literal, so it gates every subcommand. Bare finish
        // passes a null office, and finish with an argument passes the typed string.
        dispatcher.register(Commands.literal("county").requires(ADMIN)
            .then(Commands.literal("begin").then(Commands.argument("name", StringArgumentType.string())
                    .executes(CountyCommands::begin)))
            .then(Commands.literal("point").executes(CountyCommands::point))
            .then(Commands.literal("undo").executes(CountyCommands::undo))
            .then(Commands.literal("cancel").executes(CountyCommands::cancel))
            .then(Commands.literal("finish")
                    .executes(ctx -> finish(ctx, null))
                    .then(Commands.argument("office", StringArgumentType.string()).suggests(OFFICE_NAMES)
                            .executes(ctx -> finish(ctx, StringArgumentType.getString(ctx, "office")))))
            .then(Commands.literal("list").executes(CountyCommands::list))
            .then(Commands.literal("info").then(Commands.argument("name", StringArgumentType.string())
                    .suggests(COUNTY_NAMES).executes(CountyCommands::info)))
            .then(Commands.literal("delete").then(Commands.argument("name", StringArgumentType.string())
                    .suggests(COUNTY_NAMES).executes(CountyCommands::delete)))
            .then(Commands.literal("assign").then(Commands.argument("name", StringArgumentType.string())
                    .suggests(COUNTY_NAMES).then(Commands.argument("office", StringArgumentType.string())
                            .suggests(OFFICE_NAMES).executes(CountyCommands::assign))))
            .then(Commands.literal("tp").then(Commands.argument("name", StringArgumentType.string())
                    .suggests(COUNTY_NAMES).executes(CountyCommands::tp)))
            .then(Commands.literal("gui").executes(CountyCommands::gui))
        );
    }

    /** Open the click-map editor at the player's position. */
    private static int gui(CommandContext<CommandSourceStack> ctx) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            ctx.getSource().sendFailure(Component.literal("Players only."));
            return 0;
        }
        // Called only to initialize CountyManager; the returned level is not used here.
        lvl(ctx);
        java.util.List<String> offices = new java.util.ArrayList<>();
        TownManager.getInstance().getNWSOffices().forEach(t -> offices.add(t.getName()));
        BlockPos p = player.blockPosition();
        // The client receives the player's block X and Z, the dimension id, and the current NWS
        // office names to fill its editor.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new CountyNetworkPackets.OpenCountyEditorPacket(p.getX(), p.getZ(),
                        player.level().dimension().location().toString(), offices));
        return 1;
    }

    private static ServerLevel lvl(CommandContext<CommandSourceStack> ctx) {
        // Each command's own source level is used, so the manager is initialized from whatever
        // dimension the sender is in.
        ServerLevel level = ctx.getSource().getLevel();
        CountyManager.getInstance().initializeFromServer(level);
        return level;
    }

    private static int begin(CommandContext<CommandSourceStack> ctx) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            ctx.getSource().sendFailure(Component.literal("Players only."));
            return 0;
        }
        lvl(ctx);
        String name = StringArgumentType.getString(ctx, "name");
        // This is only an early check. The name is checked again at finish time, when createCounty
        // can report NAME_TAKEN if another county took the name in the meantime.
        if (CountyManager.getInstance().getCounty(name) != null) {
            ctx.getSource().sendFailure(Component.literal("A county named '" + name + "' already exists."));
            return 0;
        }
        // Running begin again replaces any existing draft with an empty list, so earlier vertices
        // are discarded.
        drafts.put(player.getUUID(), new ArrayList<>());
        draftNames.put(player.getUUID(), name);
        ctx.getSource().sendSuccess(() -> Component.literal("§aStarted county '" + name
                + "'. Walk the corners and run §e/county point§a at each, then §e/county finish§a."), false);
        return 1;
    }

    private static int point(CommandContext<CommandSourceStack> ctx) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) return 0;
        List<BlockPos> draft = drafts.get(player.getUUID());
        if (draft == null) {
            ctx.getSource().sendFailure(Component.literal("No county in progress - run /county begin <name> first."));
            return 0;
        }
        // The full block position is stored, including Y, even though the message shows only X and
        // Z. The count is read after adding, so the first point reports "Vertex 1".
        draft.add(player.blockPosition());
        ctx.getSource().sendSuccess(() -> Component.literal("§aVertex " + draft.size()
                + " added at " + player.blockPosition().getX() + ", " + player.blockPosition().getZ()), false);
        return 1;
    }

    private static int undo(CommandContext<CommandSourceStack> ctx) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) return 0;
        List<BlockPos> draft = drafts.get(player.getUUID());
        // A player with no draft and a player whose draft has no vertices both get the same
        // failure.
        if (draft == null || draft.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Nothing to undo."));
            return 0;
        }
        // Removes the newest vertex; for example, with 4 vertices one undo leaves 3 and reports "3
        // left".
        draft.remove(draft.size() - 1);
        ctx.getSource().sendSuccess(() -> Component.literal("§eRemoved last vertex ("
                + draft.size() + " left)."), false);
        return 1;
    }

    private static int cancel(CommandContext<CommandSourceStack> ctx) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) return 0;
        // Reports success even when there was no draft to cancel.
        drafts.remove(player.getUUID());
        draftNames.remove(player.getUUID());
        ctx.getSource().sendSuccess(() -> Component.literal("§7County draft cancelled."), false);
        return 1;
    }

    private static int finish(CommandContext<CommandSourceStack> ctx, String office) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) return 0;
        ServerLevel level = lvl(ctx);
        List<BlockPos> draft = drafts.get(player.getUUID());
        String name = draftNames.get(player.getUUID());
        if (draft == null || name == null) {
            ctx.getSource().sendFailure(Component.literal("No county in progress."));
            return 0;
        }
        // Rejects drafts with fewer than three vertices before touching the manager; for example,
        // two points fails with "have 2". The draft is kept so more points can be added.
        if (draft.size() < 3) {
            ctx.getSource().sendFailure(Component.literal("A county needs at least 3 vertices (have " + draft.size() + ")."));
            return 0;
        }

        // The office, if given, must be an NWS office.
        if (office != null && !office.equalsIgnoreCase("none")) {
            // The office lookup goes through TownManager, and the town must also be flagged as an
            // NWS office.
            Town t = TownManager.getInstance().getTown(office);
            if (t == null || !t.isNWSOffice()) {
                ctx.getSource().sendFailure(Component.literal("'" + office + "' is not an NWS office."));
                return 0;
            }
        }

        String dim = level.dimension().location().toString();
        // "none" in any letter case is turned into a null office, and any other office is passed
        // on as typed. The live draft list is handed to createCounty.
        CountyManager.CreateResult result = CountyManager.getInstance()
                .createCounty(name, dim, draft, office != null && office.equalsIgnoreCase("none") ? null : office, -1);
        // Only OK clears the draft, so after any failure the player keeps the vertices and can
        // undo, add points and run finish again. Results not listed fall through to default with
        // no message and return 0.
        switch (result) {
            case OK -> {
                drafts.remove(player.getUUID());
                draftNames.remove(player.getUUID());
                CountySync.broadcastAll(level.getServer());
                // Passing true to sendSuccess also echoes the message to other operators, as
                // delete and assign do.
                ctx.getSource().sendSuccess(() -> Component.literal("§aCreated county '" + name
                        + "' (" + draft.size() + " vertices"
                        + (office != null && !office.equalsIgnoreCase("none") ? ", office " + office : "") + ")."), true);
                return 1;
            }
            case NAME_TAKEN -> ctx.getSource().sendFailure(Component.literal("Name already taken."));
            case TOO_FEW_VERTICES -> ctx.getSource().sendFailure(Component.literal("Need at least 3 vertices."));
            case SELF_INTERSECTING -> ctx.getSource().sendFailure(Component.literal("Polygon edges cross - redraw."));
            case OVERLAPS_EXISTING -> ctx.getSource().sendFailure(Component.literal(
                    "Overlaps an existing county - counties may not overlap."));
            default -> {}
        }
        return 0;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        lvl(ctx);
        Collection<County> all = CountyManager.getInstance().getAllCounties();
        // An empty collection still counts as success and returns 1.
        if (all.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("§7No counties defined."), false);
            return 1;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("§6Counties (" + all.size() + "):"), false);
        for (County c : all) {
            // Counties with no office are shown as a grey "local area".
            String office = c.getNwsOfficeName() != null ? c.getNwsOfficeName() : "§7local area";
            ctx.getSource().sendSuccess(() -> Component.literal("§f- " + c.getName()
                    + " §7→ " + office + " §8(" + c.getVertices().size() + " verts)"), false);
        }
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        lvl(ctx);
        County c = CountyManager.getInstance().getCounty(StringArgumentType.getString(ctx, "name"));
        if (c == null) { ctx.getSource().sendFailure(Component.literal("No such county.")); return 0; }
        // The center comes from County, and only its X and Z are printed.
        BlockPos ctr = c.getCenter();
        ctx.getSource().sendSuccess(() -> Component.literal("§6" + c.getName() + "§7: office="
                + (c.getNwsOfficeName() != null ? c.getNwsOfficeName() : "local area")
                + ", verts=" + c.getVertices().size()
                + ", center=" + ctr.getX() + "," + ctr.getZ()
                + ", dim=" + c.getDimension()), false);
        return 1;
    }

    private static int delete(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = lvl(ctx);
        String name = StringArgumentType.getString(ctx, "name");
        // deleteCounty returning false is reported as an unknown county; nothing is broadcast in
        // that case.
        if (CountyManager.getInstance().deleteCounty(name)) {
            CountySync.broadcastAll(level.getServer());
            ctx.getSource().sendSuccess(() -> Component.literal("§aDeleted county '" + name + "'."), true);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("No such county."));
        return 0;
    }

    private static int assign(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = lvl(ctx);
        String name = StringArgumentType.getString(ctx, "name");
        String office = StringArgumentType.getString(ctx, "office");
        // "none" skips validation. Unlike finish, the literal string is passed to setOffice as
        // typed rather than as null, and the success message echoes it as typed.
        if (!office.equalsIgnoreCase("none")) {
            Town t = TownManager.getInstance().getTown(office);
            if (t == null || !t.isNWSOffice()) {
                ctx.getSource().sendFailure(Component.literal("'" + office + "' is not an NWS office."));
                return 0;
            }
        }
        // A false result from setOffice is reported as "No such county."
        if (CountyManager.getInstance().setOffice(name, office)) {
            CountySync.broadcastAll(level.getServer());
            ctx.getSource().sendSuccess(() -> Component.literal("§aAssigned '" + name + "' to " + office + "."), true);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("No such county."));
        return 0;
    }

    private static int tp(CommandContext<CommandSourceStack> ctx) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) return 0;
        lvl(ctx);
        County c = CountyManager.getInstance().getCounty(StringArgumentType.getString(ctx, "name"));
        if (c == null) { ctx.getSource().sendFailure(Component.literal("No such county.")); return 0; }
        BlockPos ctr = c.getCenter();
        // Only X and Z change, each offset by 0.5 to the middle of the center block. The player
        // keeps their current height and stays in their current level.
        player.teleportTo(ctr.getX() + 0.5, player.getY(), ctr.getZ() + 0.5);
        ctx.getSource().sendSuccess(() -> Component.literal("§aTeleported to " + c.getName() + "."), false);
        return 1;
    }
}
