// Stand-in for Minecraft's StringRepresentable: values with a lower-case name, as block state properties print them.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
