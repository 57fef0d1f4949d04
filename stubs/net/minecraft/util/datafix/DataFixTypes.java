// Stand-in for Minecraft's DataFixTypes: the data-version tag a SavedData factory may name; no upgrading is done here.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, SAVED_DATA_COMMAND_STORAGE
}
