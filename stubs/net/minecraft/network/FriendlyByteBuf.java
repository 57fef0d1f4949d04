// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf (sharing the wrapped buffer's bytes) with Minecraft's helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import java.util.UUID;
import net.minecraft.network.codec.ByteBufCodecs;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    /**
     * Has its own reader and writer indices; Minecraft's FriendlyByteBuf forwards every call to
     * the wrapped buffer, moving its indices.
     */
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf writeVarInt(int v) { ByteBufCodecs.writeVarInt(this, v); return this; }
    public int readVarInt() { return ByteBufCodecs.readVarInt(this); }
    public FriendlyByteBuf writeVarLong(long v) { ByteBufCodecs.writeVarLong(this, v); return this; }
    public long readVarLong() { return ByteBufCodecs.readVarLong(this); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, ByteBufCodecs.MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { ByteBufCodecs.writeUtf(this, s, maxLength); return this; }
    public String readUtf() { return readUtf(ByteBufCodecs.MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return ByteBufCodecs.readUtf(this, maxLength); }
    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }
    public UUID readUUID() { long m = readLong(); return new UUID(m, readLong()); }
}
