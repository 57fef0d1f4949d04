// Stand-in for Minecraft's NbtIo: reads and writes CompoundTags in the binary NBT layout (plain or gzipped files).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    /** Writes a named root compound (empty name), as Minecraft's files do. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }
    public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }
    public static CompoundTag read(DataInput in, NbtAccounter acc) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(id, in, acc);
    }
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            write(tag, out);
        }
    }
    public static CompoundTag readCompressed(Path file, NbtAccounter acc) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            return read(in, acc);
        }
    }

    /** Reads the payload of a tag of the given type id. */
    public static Tag readPayload(byte id, DataInput in, NbtAccounter acc) throws IOException {
        // Every payload pushes a level here, primitives included; Minecraft pushes only for
        // compounds and lists, so a primitive inside the 512th nested compound fails here but not
        // there.
        acc.pushDepth();
        try {
            switch (id) {
                // Charges raw payload sizes (1 byte for a byte), unlike Minecraft, which charges
                // larger per-tag memory estimates, so the same quota admits more data here.
                case Tag.TAG_BYTE: acc.accountBytes(1); return NumericTag.valueOf(in.readByte());
                case Tag.TAG_SHORT: acc.accountBytes(2); return NumericTag.valueOf(in.readShort());
                case Tag.TAG_INT: acc.accountBytes(4); return NumericTag.valueOf(in.readInt());
                case Tag.TAG_LONG: acc.accountBytes(8); return NumericTag.valueOf(in.readLong());
                case Tag.TAG_FLOAT: acc.accountBytes(4); return NumericTag.valueOf(in.readFloat());
                case Tag.TAG_DOUBLE: acc.accountBytes(8); return NumericTag.valueOf(in.readDouble());
                case Tag.TAG_STRING: { String s = in.readUTF(); acc.accountBytes(2L + s.length()); return StringTag.valueOf(s); }
                case Tag.TAG_BYTE_ARRAY: { int n = in.readInt(); acc.accountBytes(4L + n); byte[] a = new byte[n]; in.readFully(a); return ArrayTag.of(a); }
                case Tag.TAG_INT_ARRAY: { int n = in.readInt(); acc.accountBytes(4L + 4L * n); int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.readInt(); return ArrayTag.of(a); }
                case Tag.TAG_LONG_ARRAY: { int n = in.readInt(); acc.accountBytes(4L + 8L * n); long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = in.readLong(); return ArrayTag.of(a); }
                case Tag.TAG_LIST: {
                    byte type = in.readByte();
                    int n = in.readInt();
                    acc.accountBytes(5L + 4L * n);
                    if (type == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                    ListTag list = new ListTag();
                    for (int i = 0; i < n; i++) list.add(readPayload(type, in, acc));
                    return list;
                }
                case Tag.TAG_COMPOUND: {
                    CompoundTag c = new CompoundTag();
                    for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                        String key = in.readUTF();
                        acc.accountBytes(3L + key.length());
                        c.put(key, readPayload(t, in, acc));
                    }
                    return c;
                }
                default: throw new IOException("Invalid tag id: " + id);
            }
        } finally {
            acc.popDepth();
        }
    }
}
