package com.norvirex.easaddon.network;

import com.norvirex.easaddon.survey.ServerSurveyManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Survey update sent both ways. Client to server: the local player asks to start or stop a survey.
 * Server to client: the server relays a survey change (or an error for the asking player).
 */
public record SurveyUpdatePacket(
        long tornadoId,
        String action,      // see the ACTION_ constants
        String playerName,  // the surveying player
        String data         // free text: stop reason or error message, empty otherwise
) implements CustomPacketPayload {

    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_ERROR = "error";

    /**
     * The namespace and path identify this payload. The same id is needed on both sides.
     */
    public static final Type<SurveyUpdatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("easaddon", "survey_update")
    );

    /**
     * Fields are written in order: 8-byte id, then action, player name and data as UTF-8 strings.
     */
    public static final StreamCodec<FriendlyByteBuf, SurveyUpdatePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(FriendlyByteBuf buf, SurveyUpdatePacket p) {
            buf.writeLong(p.tornadoId);
            buf.writeUtf(p.action);
            buf.writeUtf(p.playerName);
            buf.writeUtf(p.data);
        }

        @Override
        public SurveyUpdatePacket decode(FriendlyByteBuf buf) {
            return new SurveyUpdatePacket(buf.readLong(), buf.readUtf(), buf.readUtf(), buf.readUtf());
        }
    };

    /**
     * Null strings are sent as empty ones.
     */
    public SurveyUpdatePacket {
        action = action == null ? "" : action;
        playerName = playerName == null ? "" : playerName;
        data = data == null ? "" : data;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SurveyUpdatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A ServerPlayer means the packet came from a client. The server takes the sender's own
            // name, not the one written in the packet.
            if (context.player() instanceof ServerPlayer player) {
                ServerSurveyManager.getInstance().handleClientAction(player, packet.tornadoId(), packet.action(), packet.data());
            } else {
                SurveyClientPacketHandler.handleSurveyUpdate(packet.tornadoId(), packet.action(), packet.playerName(), packet.data());
            }
        });
    }
}
