// Stand-in for Minecraft's HolderLookup: the registry access handed to NBT save/load; nothing is looked up here.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {};
    }
}
