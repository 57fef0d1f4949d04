// Stand-in for Minecraft's player Inventory: 36 main slots, the selected hotbar slot and the offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>();
    public final List<ItemStack> offhand = new ArrayList<>(List.of(ItemStack.EMPTY));
    public int selected;

    public Inventory() { for (int i = 0; i < 36; i++) items.add(ItemStack.EMPTY); }
    public ItemStack getSelected() { return items.get(selected); }
    public boolean add(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) { items.set(i, stack); return true; }
        return false;
    }
}
