// Stand-in for Minecraft's ByteBufCodecs: the basic wire codecs (booleans, ints, VarInts, UTF-8 strings, NBT compounds).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * Minecraft's ByteBufCodecs also has byte, short, float, double, byte-array, optional and
 * collection codecs, among others; only the ones below exist here.
 */
public final class ByteBufCodecs {
    private ByteBufCodecs() {}
    public static final int MAX_STRING_LENGTH = 32767;

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);
    /** Compound with a 2 MiB read quota, as for data coming from the other side. */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = compoundTag(2097152L);
    public static final StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = compoundTag(Long.MAX_VALUE);

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> writeUtf(buf, s, maxLength), buf -> readUtf(buf, maxLength));
    }

    private static StreamCodec<ByteBuf, CompoundTag> compoundTag(long quota) {
        return StreamCodec.of((buf, tag) -> {
            try (ByteBufOutputStream out = new ByteBufOutputStream(buf)) {
                out.writeByte(Tag.TAG_COMPOUND);
                tag.write(out);
            } catch (IOException e) { throw new EncoderException("Failed to write NBT", e); }
        }, buf -> {
            try (ByteBufInputStream in = new ByteBufInputStream(buf)) {
                byte id = in.readByte();
                if (id != Tag.TAG_COMPOUND) throw new DecoderException("Not a compound tag: type " + id);
                return (CompoundTag) NbtIo.readPayload(id, in, new NbtAccounter(quota, 512));
            } catch (IOException | IllegalStateException e) { throw new DecoderException("Failed to read NBT", e); }
        });
    }

    public static void writeVarInt(ByteBuf buf, int v) {
        while ((v & ~0x7F) != 0) { buf.writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        buf.writeByte(v);
    }
    public static int readVarInt(ByteBuf buf) {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = buf.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }
    public static void writeVarLong(ByteBuf buf, long v) {
        while ((v & ~0x7FL) != 0) { buf.writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        buf.writeByte((int) v);
    }
    public static long readVarLong(ByteBuf buf) {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new DecoderException("VarLong too big");
            byte b = buf.readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }
    /** VarInt byte length, then the UTF-8 bytes; at most maxLength characters. */
    public static void writeUtf(ByteBuf buf, CharSequence s, int maxLength) {
        if (s.length() > maxLength) throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }
    public static String readUtf(ByteBuf buf, int maxLength) {
        int n = readVarInt(buf);
        if (n > maxLength * 3) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        if (n > buf.readableBytes()) throw new DecoderException("Not enough bytes in buffer, expected " + n + ", but got " + buf.readableBytes());
        String s = buf.toString(buf.readerIndex(), n, StandardCharsets.UTF_8);
        buf.skipBytes(n);
        if (s.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
}
