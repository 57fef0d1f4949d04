// Stand-in for Minecraft's array NBT tags (byte[], int[], long[]): one class keyed by the type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Minecraft has three classes, ByteArrayTag, IntArrayTag and LongArrayTag, where this stub has one
 * class with a type id, so type checks against those class names have no counterpart here.
 */
public final class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    private ArrayTag(byte id, Object array) { this.id = id; this.array = array; }
    public static ArrayTag of(byte[] a) { return new ArrayTag((byte) TAG_BYTE_ARRAY, a); }
    public static ArrayTag of(int[] a) { return new ArrayTag((byte) TAG_INT_ARRAY, a); }
    public static ArrayTag of(long[] a) { return new ArrayTag((byte) TAG_LONG_ARRAY, a); }

    public byte[] getAsByteArray() { return (byte[]) array; }
    public int[] getAsIntArray() { return (int[]) array; }
    public long[] getAsLongArray() { return (long[]) array; }

    @Override public byte getId() { return id; }
    @Override public ArrayTag copy() {
        return switch (id) {
            case TAG_BYTE_ARRAY -> of(getAsByteArray().clone());
            case TAG_INT_ARRAY -> of(getAsIntArray().clone());
            default -> of(getAsLongArray().clone());
        };
    }
    @Override public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE_ARRAY -> { out.writeInt(getAsByteArray().length); out.write(getAsByteArray()); }
            case TAG_INT_ARRAY -> { out.writeInt(getAsIntArray().length); for (int v : getAsIntArray()) out.writeInt(v); }
            default -> { out.writeInt(getAsLongArray().length); for (long v : getAsLongArray()) out.writeLong(v); }
        }
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder(id == TAG_BYTE_ARRAY ? "[B;" : id == TAG_INT_ARRAY ? "[I;" : "[L;");
        int n = java.lang.reflect.Array.getLength(array);
        for (int i = 0; i < n; i++) {
            if (i > 0) b.append(',');
            b.append(java.lang.reflect.Array.get(array, i)).append(id == TAG_BYTE_ARRAY ? "B" : id == TAG_LONG_ARRAY ? "L" : "");
        }
        return b.append(']').toString();
    }
    @Override public boolean equals(Object o) {
        return o instanceof ArrayTag t && t.id == id && Arrays.deepEquals(new Object[] {array}, new Object[] {t.array});
    }
    @Override public int hashCode() { return Arrays.deepHashCode(new Object[] {array}) * 31 + id; }
}
