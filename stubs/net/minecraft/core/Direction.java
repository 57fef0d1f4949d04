// Stand-in for Minecraft's Direction: the six block faces with their unit steps.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int sx, sy, sz;
    Direction(int sx, int sy, int sz) { this.sx = sx; this.sy = sy; this.sz = sz; }
    public int getStepX() { return sx; }
    public int getStepY() { return sy; }
    public int getStepZ() { return sz; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public String getSerializedName() { return getName(); }
    public Direction getOpposite() { return values()[ordinal() ^ 1]; }
    /**
     * UP and DOWN give themselves here, so getCounterClockWise gives their opposite; Minecraft
     * throws IllegalStateException for both.
     */
    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this; };
    }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }
    public float toYRot() {
        return switch (this) { case SOUTH -> 0; case WEST -> 90; case NORTH -> 180; case EAST -> 270; default -> 0; };
    }
    public static Direction fromYRot(double yRot) {
        int i = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return new Direction[]{SOUTH, WEST, NORTH, EAST}[i];
    }
    public static Direction[] horizontal() { return new Direction[]{NORTH, EAST, SOUTH, WEST}; }
    public boolean isHorizontal() { return sy == 0; }
}
