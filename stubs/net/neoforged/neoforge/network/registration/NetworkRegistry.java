// Stand-in for NeoForge's NetworkRegistry: the static table of registered payload types, codecs and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    private NetworkRegistry() {}

    /** One payload type; a null handler means the payload is not accepted on that side. */
    public record Registration(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            @Nullable IPayloadHandler<?> clientHandler, @Nullable IPayloadHandler<?> serverHandler, String version, boolean optional) {}

    private static final Map<ResourceLocation, Registration> REGISTRATIONS = new LinkedHashMap<>();

    public static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> clientHandler,
            @Nullable IPayloadHandler<T> serverHandler, String version, boolean optional) {
        if (REGISTRATIONS.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is already registered");
        REGISTRATIONS.put(type.id(), new Registration(type, codec, clientHandler, serverHandler, version, optional));
    }
    @Nullable public static synchronized Registration get(ResourceLocation id) { return REGISTRATIONS.get(id); }
    public static synchronized Collection<Registration> all() { return Collections.unmodifiableCollection(new java.util.ArrayList<>(REGISTRATIONS.values())); }
    /** For a host that restarts the mod in the same JVM. */
    public static synchronized void clear() { REGISTRATIONS.clear(); }
}
