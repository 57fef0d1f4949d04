// Stand-in for Minecraft's Player: profile, inventory, hands and the permission level the host gives it.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public int permissionLevel;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
        this.uuid = profile.getId();
    }
    public GameProfile getGameProfile() { return profile; }
    @Override public Component getName() { return Component.literal(profile.getName()); }
    public String getScoreboardName() { return profile.getName(); }
    public Inventory getInventory() { return inventory; }
    /**
     * Compares with the settable permissionLevel field, not with the server's operator list as the
     * game does.
     */
    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    /**
     * Always false here, as is isSpectator; the game's players answer from their game mode.
     */
    public boolean isCreative() { return false; }
    public boolean isSpectator() { return false; }
    public void playSound(SoundEvent sound, float volume, float pitch) {}

    @Override
    public void sendSystemMessage(Component message) {
        // Prints to standard output, hover texts included, instead of delivering a chat message.
        System.out.println("[chat to " + profile.getName() + "] " + message.getString());
        printHover(message);
    }

    private static void printHover(Component c) {
        net.minecraft.network.chat.HoverEvent hover = c.getStyle().getHoverEvent();
        if (hover != null) {
            Component text = hover.getValue(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT);
            if (text != null) System.out.println("    (hover) " + text.getString().replace("\n", "\n            "));
        }
        for (Component sibling : c.getSiblings()) printHover(sibling);
    }
}
