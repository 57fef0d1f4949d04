// Stand-in for Minecraft's Items: only air, the item of an empty stack.
package net.minecraft.world.item;

public final class Items {
    private Items() {}
    public static final Item AIR = new Item(new Item.Properties());
}
