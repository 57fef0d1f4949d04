// Stand-in for Minecraft's CompoundTag (NBT compound): map storage with Minecraft's defaults for missing keys.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order, so getAllKeys and write follow it; Minecraft's CompoundTag keeps
     * its tags in a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    @Nullable public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public void putByte(String key, byte v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putShort(String key, short v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putFloat(String key, float v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putIntArray(String key, int[] v) { tags.put(key, ArrayTag.of(v)); }
    public void putLongArray(String key, long[] v) { tags.put(key, ArrayTag.of(v)); }
    /** Stored as an int array of four, as Minecraft does. */
    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    @Nullable public Tag get(String key) { return tags.get(key); }
    public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.getId(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean contains(String key, int type) {
        int t = getTagType(key);
        return t == type || (type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE);
    }
    public void remove(String key) { tags.remove(key); }

    private NumericTag num(String key) { return contains(key, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(key) : null; }
    public byte getByte(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsByte(); }
    public short getShort(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsShort(); }
    public int getInt(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String key) { NumericTag n = num(key); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(String key) { NumericTag n = num(key); return n == null ? 0f : n.getAsFloat(); }
    public double getDouble(String key) { NumericTag n = num(key); return n == null ? 0d : n.getAsDouble(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return contains(key, TAG_STRING) ? tags.get(key).getAsString() : ""; }
    public int[] getIntArray(String key) { return contains(key, TAG_INT_ARRAY) ? ((ArrayTag) tags.get(key)).getAsIntArray() : new int[0]; }
    public long[] getLongArray(String key) { return contains(key, TAG_LONG_ARRAY) ? ((ArrayTag) tags.get(key)).getAsLongArray() : new long[0]; }
    public CompoundTag getCompound(String key) { return contains(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag(); }
    public ListTag getList(String key, int elementType) {
        if (!contains(key, TAG_LIST)) return new ListTag();
        ListTag list = (ListTag) tags.get(key);
        return !list.isEmpty() && list.getElementType() != elementType ? new ListTag() : list;
    }
    public boolean hasUUID(String key) { return contains(key, TAG_INT_ARRAY) && getIntArray(key).length == 4; }
    public UUID getUUID(String key) {
        if (!hasUUID(key)) throw new IllegalArgumentException("Expected UUID-Tag to be an int array of 4 at " + key + ", got " + tags.get(key));
        int[] a = getIntArray(key);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }
    @Override public String toString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        keys.sort(null);
        StringBuilder b = new StringBuilder("{");
        for (String k : keys) {
            if (b.length() > 1) b.append(',');
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(tags.get(k));
        }
        return b.append('}').toString();
    }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
