// Stand-in for Minecraft's SoundType: the sound group a block uses (kept as a name; no sounds are played for it).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone"), WOOD = new SoundType("wood"), METAL = new SoundType("metal"),
            GLASS = new SoundType("glass"), WOOL = new SoundType("wool");
    private final String name;

    public SoundType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
