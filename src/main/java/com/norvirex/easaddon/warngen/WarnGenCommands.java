/*
 * Registers the op-only /warngen command tree and routes each subcommand to the permission checks,
 * the shared warning registry or the network packet helpers. The open handler checks permission
 * and sends the GUI packet with the current config limits. The list handler reads manual warnings
 * from the registry, filtered to the caller's dimension. The cancel handler parses a UUID and
 * passes it to the server-side cancel handler. The issue handler builds an IssueWarningPacket in
 * code from its text arguments and passes it straight to doIssue, without going over the network.
 * Each handler needs a player source, so running it from the console ends in the catch block with
 * a "Failed" message.
 */
package com.norvirex.easaddon.warngen;

import com.norvirex.easaddon.WarningLevel;
import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.warngen.network.WarnGenNetworkPackets;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * /warngen subcommands:
 *   /warngen open                                  - open GUI
 *   /warngen list                                  - show manual warnings in current dim
 *   /warngen cancel <uuid> [reason]                - cancel a manual warning
 *   /warngen issue <lvl> <dur> <verts> <stormId> <headline>  - hand-fire (testing/scripts)
 *
 * Permission = op level 2.
 */
public class WarnGenCommands {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The op level 2 check sits on the root node, so every subcommand inherits it. Cancel has
        // two executes: without a reason the literal "/warngen" is passed as the reason, and with
        // one the greedy string takes the rest of the line. Headline must come last because
        // greedyString consumes all remaining input. Vertices and stormId use string(), so a
        // vertex list must be quoted, because Brigadier's unquoted strings do not allow commas or
        // semicolons. Brigadier rejects any duration outside 1..1440 before the handler runs.
        dispatcher.register(Commands.literal("warngen")
                .requires(src -> src.hasPermission(2))   // ops only
                .then(Commands.literal("open")
                        .executes(WarnGenCommands::open))
                .then(Commands.literal("list")
                        .executes(WarnGenCommands::list))
                .then(Commands.literal("cancel")
                        .then(Commands.argument("warningId", StringArgumentType.string())
                                .executes(ctx -> cancel(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "warningId"),
                                        "/warngen"))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> cancel(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "warningId"),
                                                StringArgumentType.getString(ctx, "reason"))))))
                .then(Commands.literal("issue")
                        .then(Commands.argument("level", StringArgumentType.string())
                                .then(Commands.argument("durationMinutes", IntegerArgumentType.integer(1, 1440))
                                        .then(Commands.argument("vertices", StringArgumentType.string())
                                                .then(Commands.argument("stormId", StringArgumentType.string())
                                                        .then(Commands.argument("headline", StringArgumentType.greedyString())
                                                                .executes(WarnGenCommands::issue))))))));
    }

    private static int open(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            // If the player's level is not a ServerLevel, the command returns 0 without sending
            // any message.
            if (!(player.level() instanceof ServerLevel level)) return 0;
            // Ops already passed the root requirement, so for them this check only fails when the
            // issuance mode is MANUAL_DISABLED.
            if (!WarnGenPermissions.canIssue(player, level)) {
                ctx.getSource().sendFailure(Component.literal("Not authorized."));
                return 0;
            }
            BlockPos easPos = player.blockPosition();   // best-effort: GUI uses player loc
            // The limits are read from ServerConfig each time the command runs, so a config change
            // shows up the next time the screen is opened.
            PacketDistributor.sendToPlayer(player,
                    new WarnGenNetworkPackets.OpenWarnGenScreenPacket(easPos,
                            ServerConfig.warngenMaxVertices,
                            ServerConfig.warngenMaxDurationMinutes,
                            ServerConfig.warngenMapRangeBlocks,
                            ServerConfig.warngenStormAnchoringRequired));
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("Failed: " + e.getMessage()));
            return 0;
        }
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        try {
            CommandSourceStack src = ctx.getSource();
            ServerPlayer player = src.getPlayerOrException();
            // This is the dimension id in string form, compared with the dimension string stored
            // on each entry.
            String dim = player.level().dimension().location().toString();
            int n = 0;
            for (WarningEntry e : ServerWarningRegistry.getInstance().getAllManual()) {
                if (!e.dimension().equals(dim)) continue;
                // Only the first 8 characters of the UUID are shown, and cancel needs the full
                // UUID. Passing this short prefix to cancel fails in UUID.fromString and is
                // reported as an invalid UUID. A null or empty issuer name is shown as "?".
                src.sendSuccess(() -> Component.literal(String.format("§7• §f%s §8(%s)§7 by §f%s §7at §f(%d,%d)",
                        e.level().getShortCode(),
                        e.id().toString().substring(0, 8),
                        e.issuerName() != null && !e.issuerName().isEmpty() ? e.issuerName() : "?",
                        (int) e.posX(), (int) e.posZ())), false);
                n++;
            }
            // The lambda can only capture an effectively final variable, so the loop counter is
            // copied first. The count is also the command's return value.
            final int total = n;
            src.sendSuccess(() -> Component.literal("§7" + total + " manual warning(s) in this dimension."), false);
            return total;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("Failed: " + e.getMessage()));
            return 0;
        }
    }

    private static int cancel(CommandSourceStack src, String idStr, String reason) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            // This is an unchecked cast; a ClassCastException would be caught by the generic
            // handler below.
            ServerLevel level = (ServerLevel) player.level();
            // A malformed string makes fromString throw IllegalArgumentException, which the first
            // catch reports as an invalid UUID.
            UUID id = UUID.fromString(idStr);
            WarnGenNetworkPackets.handleCancelOnServer(player, level, id, reason);
            return 1;
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("Invalid UUID: " + idStr));
            return 0;
        } catch (Exception e) {
            src.sendFailure(Component.literal("Failed: " + e.getMessage()));
            return 0;
        }
    }

    private static int issue(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            ServerLevel level = (ServerLevel) player.level();
            String levelStr = StringArgumentType.getString(ctx, "level");
            int dur = IntegerArgumentType.getInteger(ctx, "durationMinutes");
            String vertsStr = StringArgumentType.getString(ctx, "vertices");
            String stormIdStr = StringArgumentType.getString(ctx, "stormId");
            String headline = StringArgumentType.getString(ctx, "headline");

            WarningLevel lvl;
            // The input is upper-cased before lookup, so "tor_pds" resolves to TOR_PDS. Any name
            // that is not an enum constant throws and is reported as an unknown level.
            try { lvl = WarningLevel.valueOf(levelStr.toUpperCase()); }
            catch (Exception e) {
                ctx.getSource().sendFailure(Component.literal("Unknown level: " + levelStr));
                return 0;
            }

            // Vertices format: "x1,z1;x2,z2;..." (Y defaults to player's feet Y)
            List<BlockPos> verts = parseVertices(vertsStr, player.blockPosition().getY());
            // Only an empty result is rejected here, so one or two parsed points get through this
            // check.
            if (verts.isEmpty()) {
                ctx.getSource().sendFailure(Component.literal("No vertices parsed from: " + vertsStr));
                return 0;
            }

            long stormId;
            // A non-numeric storm id falls back to 0 without an error; for example "abc" becomes
            // 0L.
            try { stormId = Long.parseLong(stormIdStr); }
            catch (Exception e) { stormId = 0L; }

            // The player's position fills the EAS position, and the level is sent as its ordinal.
            // The sixth argument is an empty string. The default options are source ordinal 0,
            // hail ordinal 0, wind 60, no CTA flags and basic false.
            WarnGenNetworkPackets.IssueWarningPacket pkt =
                    new WarnGenNetworkPackets.IssueWarningPacket(
                            player.blockPosition(),
                            lvl.ordinal(),
                            verts,
                            dur,
                            headline,
                            "",
                            stormId,
                            WarnGenOptions.defaults());
            WarnGenNetworkPackets.IssueResult result =
                    WarnGenNetworkPackets.doIssue(player, level, pkt);
            if (result.success()) {
                // Passing true to sendSuccess also sends the success line to other ops who get
                // command feedback.
                ctx.getSource().sendSuccess(() -> Component.literal("§a[WarnGen] Issued. ID=" + result.warningId()), true);
                return 1;
            } else {
                ctx.getSource().sendFailure(Component.literal("§c" + result.message()));
                return 0;
            }
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("Failed: " + e.getMessage()));
            return 0;
        }
    }

    /** Parse "x1,z1;x2,z2;..." into a list of BlockPos with y = given base Y. */
    private static List<BlockPos> parseVertices(String s, int y) {
        // Input is split on ';' and then on ','. A pair is skipped without error if it does not
        // have exactly two parts or if either part is not an integer. For example, "10,20; 30 ,
        // 40;bad;5,x" gives (10,y,20) and (30,y,40). Null or empty input returns an empty list.
        List<BlockPos> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        String[] pairs = s.split(";");
        for (String pair : pairs) {
            String[] parts = pair.trim().split(",");
            if (parts.length != 2) continue;
            try {
                int x = Integer.parseInt(parts[0].trim());
                int z = Integer.parseInt(parts[1].trim());
                out.add(new BlockPos(x, y, z));
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }
}
