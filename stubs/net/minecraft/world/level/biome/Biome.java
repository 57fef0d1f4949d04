// Stand-in for Minecraft's Biome: a biome value; its identity is the registry key on the Holder that carries it.
package net.minecraft.world.level.biome;

public final class Biome {
}
