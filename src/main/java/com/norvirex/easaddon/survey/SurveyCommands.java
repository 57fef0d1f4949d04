/*
 * Registers the client-side /survey command tree and runs its four actions, each returning 1 on
 * success and 0 after a failure message. Listing reads the recorded tornadoes from
 * ClientTornadoPersistence and the current surveyor names from ClientSurveyManager. Start and stop
 * change no local state; they only send a SurveyUpdatePacket to the server, which decides and
 * relays the outcome. Start first checks that the id is a tornado recorded on this client, because
 * the server's startSurvey accepts any id. The result action only reads the local result held by
 * ClientSurveyManager.
 */
package com.norvirex.easaddon.survey;

import com.norvirex.easaddon.network.SurveyUpdatePacket;
import com.norvirex.easaddon.tornado.ClientTornadoPersistence;
import com.norvirex.easaddon.tornado.TornadoData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client commands for tornado damage surveys.
 *
 * COMMANDS:
 * - /survey - List the tornadoes recorded in this world with their IDs
 * - /survey start <id> - Start a damage survey of a recorded tornado
 * - /survey stop - End your survey
 * - /survey result - Show the damage found by your survey
 */
public class SurveyCommands {

    /**
     * A bare /survey runs the list. Start needs a long argument; longArg has no bounds, so a
     * negative or unknown id is turned away by the lookup in startSurvey.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("survey")
            .executes(context -> listTornadoes(context.getSource()))
            .then(Commands.literal("start")
                .then(Commands.argument("tornadoId", LongArgumentType.longArg())
                    .executes(context -> startSurvey(context.getSource(), LongArgumentType.getLong(context, "tornadoId")))
                )
            )
            .then(Commands.literal("stop")
                .executes(context -> stopSurvey(context.getSource()))
            )
            .then(Commands.literal("result")
                .executes(context -> showResult(context.getSource()))
            )
        );
    }

    /**
     * Falls back to "Unknown" when no local player exists, so a packet is still built.
     */
    private static String getPlayerName() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null ? mc.player.getName().getString() : "Unknown";
    }

    private static int listTornadoes(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("§6=== Recorded Tornadoes ==="), false);

        // The list arrives oldest first (by first-seen time, then id), and the copy keeps that
        // order.
        List<TornadoData> tornadoes = new ArrayList<>(ClientTornadoPersistence.getInstance().getAllTornadoes());
        if (tornadoes.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7No tornadoes recorded in this world."), false);
            return 1;
        }

        for (TornadoData data : tornadoes) {
            List<String> surveyors = ClientSurveyManager.getInstance().getSurveyors(data.getId());
            // With surveyors "A" and "B" this gives " [surveyed by A, B]"; with none the line ends
            // after the status.
            String surveyText = surveyors.isEmpty() ? "" : " §8[surveyed by " + String.join(", ", surveyors) + "]";
            String status = data.isActive() ? "§aON GROUND" : "§7ENDED";
            // Width and path length are rounded to whole blocks; path points (0,0), (3,4) and
            // (3,10) in x and z give 5 + 6 = 11 blocks.
            source.sendSuccess(() -> Component.literal(
                String.format("§eTornado %d §7- peak %d mph, max width %d, path %d blocks, %d points %s%s",
                    data.getId(),
                    data.getMaxWindspeed(),
                    Math.round(data.getMaxWidth()),
                    Math.round(data.getPathLength()),
                    data.getPositionHistory().size(),
                    status,
                    surveyText)
            ), false);
        }
        source.sendSuccess(() -> Component.literal("§7Use /survey start <id> to begin a damage survey."), false);
        return 1;
    }

    private static int startSurvey(CommandSourceStack source, long tornadoId) {
        if (ClientTornadoPersistence.getInstance().getTornado(tornadoId) == null) {
            source.sendFailure(Component.literal("§cNo recorded tornado with ID " + tornadoId + "."));
            source.sendFailure(Component.literal("§7Use /survey to list the recorded tornadoes."));
            return 0;
        }

        // The server records the survey and relays it to every player, this one included; the
        // damage is simulated when that relay arrives.
        PacketDistributor.sendToServer(new SurveyUpdatePacket(tornadoId, SurveyUpdatePacket.ACTION_START, getPlayerName(), ""));
        return 1;
    }

    private static int stopSurvey(CommandSourceStack source) {
        // Stop relies on the survey this client knows about; with none, nothing is sent, even
        // though the server would answer with its own error.
        Long tornadoId = ClientSurveyManager.getInstance().getLocalSurvey();
        if (tornadoId == null) {
            source.sendFailure(Component.literal("§cYou have no active survey."));
            return 0;
        }

        // The server's stopSurvey ends whatever survey this player has and does not look at the
        // tornado id sent here.
        PacketDistributor.sendToServer(new SurveyUpdatePacket(tornadoId, SurveyUpdatePacket.ACTION_STOP, getPlayerName(), ""));
        return 1;
    }

    private static int showResult(CommandSourceStack source) {
        ClientSurveyManager.SurveyResult result = ClientSurveyManager.getInstance().getLocalResult();
        if (result == null) {
            source.sendFailure(Component.literal("§cYou have no survey results. Start one with /survey start <id>."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§6=== Damage Survey: Tornado " + result.getTornadoId() + " ==="), false);
        source.sendSuccess(() -> Component.literal("§7Affected chunks: §f" + result.getAffectedChunks()
            + " §7(" + result.getDamagedChunks() + " with damage)"), false);
        source.sendSuccess(() -> Component.literal("§7Damage points: §f" + result.getDamagePoints()), false);
        source.sendSuccess(() -> Component.literal("§7Debarked trees (EF-3+): §f" + result.getDebarkingPoints()), false);

        // Sums the counts over all scouring levels; levels counted 3 and 5 print a total of 8
        // ahead of the per-level lines.
        int scoured = 0;
        for (int count : result.getScouringCounts().values()) {
            scoured += count;
        }
        // A final copy is needed because the message lambda can only capture effectively final
        // locals.
        final int totalScoured = scoured;
        source.sendSuccess(() -> Component.literal("§7Ground scouring (EF-3+): §f" + totalScoured), false);
        for (Map.Entry<ChunkDamageData.ScouringLevel, Integer> entry : result.getScouringCounts().entrySet()) {
            source.sendSuccess(() -> Component.literal("§7  " + entry.getKey().getDisplayName() + ": §f" + entry.getValue()), false);
        }

        // The damage-point wind is rounded to whole mph before printing; the path wind is printed
        // as returned.
        source.sendSuccess(() -> Component.literal("§7Highest wind reached: §f" + result.getPeakPathWindspeed()
            + " mph §7on the path, §f" + Math.round(result.getPeakDamageWind()) + " mph §7at a damage point"), false);
        return 1;
    }
}
