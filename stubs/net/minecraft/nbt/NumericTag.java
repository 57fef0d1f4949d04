// Stand-in for Minecraft's numeric NBT tags (byte, short, int, long, float, double): one class keyed by the type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    private NumericTag(byte id, Number value) { this.id = id; this.value = value; }
    public static NumericTag valueOf(byte v) { return new NumericTag((byte) TAG_BYTE, v); }
    public static NumericTag valueOf(short v) { return new NumericTag((byte) TAG_SHORT, v); }
    public static NumericTag valueOf(int v) { return new NumericTag((byte) TAG_INT, v); }
    public static NumericTag valueOf(long v) { return new NumericTag((byte) TAG_LONG, v); }
    public static NumericTag valueOf(float v) { return new NumericTag((byte) TAG_FLOAT, v); }
    public static NumericTag valueOf(double v) { return new NumericTag((byte) TAG_DOUBLE, v); }

    public byte getAsByte() { return value.byteValue(); }
    public short getAsShort() { return value.shortValue(); }
    /**
     * Float and double tags truncate here but floor in Minecraft: -1.5 gives -1 here, -2 there.
     */
    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public float getAsFloat() { return value.floatValue(); }
    public double getAsDouble() { return value.doubleValue(); }
    public Number getAsNumber() { return value; }

    @Override public byte getId() { return id; }
    @Override public NumericTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }
    @Override public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> value.toString();
        };
    }
    /**
     * Boxed equals makes NaN equal NaN and 0.0 differ from -0.0; Minecraft's float and double tags
     * compare with ==.
     */
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.id == id && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + id; }
}
