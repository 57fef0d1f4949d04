// Stand-in for Minecraft's Connection: only a parameter type of BlockEntity.onDataPacket here; the host delivers packets directly.
package net.minecraft.network;

public class Connection {
}
