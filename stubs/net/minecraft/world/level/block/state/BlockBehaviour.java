// Stand-in for Minecraft's BlockBehaviour: the block properties builder, the overridable interaction hooks, and the
// shared body of BlockState (property values, and forwarding of the hooks to the block).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }
    public Properties properties() { return properties; }

    /** Right-click with an empty hand (or after the held item passed). */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
    /** Right-click holding an item; PASS_TO_DEFAULT_BLOCK_INTERACTION goes on to useWithoutItem. */
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    /** Called by the level when this block's state is replaced by another block. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {}

    public static class Properties {
        float destroyTime, explosionResistance;
        boolean canOcclude = true, hasCollision = true;
        SoundType soundType = SoundType.STONE;

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = new Properties(), o = block.properties;
            p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance;
            p.canOcclude = o.canOcclude; p.hasCollision = o.hasCollision; p.soundType = o.soundType;
            return p;
        }
        public Properties strength(float destroyTime, float resistance) { this.destroyTime = destroyTime; explosionResistance = resistance; return this; }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties sound(SoundType type) { soundType = type; return this; }
        /**
         * This stub sets nothing here, while in Minecraft this makes the block drop its items only
         * when it is mined with a suitable tool.
         */
        public Properties requiresCorrectToolForDrops() { return this; }
    }

    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }
        private BlockState self() { return (BlockState) this; }

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        /**
         * Only the AIR block counts as air here, while Minecraft reads a flag set by
         * Properties.air(), which cave air and void air also carry.
         */
        public boolean isAir() { return owner == Blocks.AIR; }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
        public Map<Property<?>, Comparable<?>> getValues() { return values; }
        public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> v = values.get(property);
            if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return property.getValueClass().cast(v);
        }
        public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
            return hasProperty(property) ? Optional.of(getValue(property)) : Optional.empty();
        }
        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property))
                throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            if (!property.getPossibleValues().contains(value))
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            // Each call builds a new BlockState, so states here must be compared with equals;
            // Minecraft hands back the one shared instance for each combination of values, so ==
            // works there.
            Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
            copy.put(property, value);
            return new BlockState(owner, copy);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(self(), level, hit.getBlockPos(), player, hit);
        }
        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, self(), level, hit.getBlockPos(), player, hand, hit);
        }
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(self(), level, pos, newState, movedByPiston);
        }

        @Override public boolean equals(Object o) {
            return o instanceof BlockStateBase s && s.owner == owner && s.values.equals(values);
        }
        @Override public int hashCode() { return System.identityHashCode(owner) * 31 + values.hashCode(); }
        @Override public String toString() {
            String props = values.isEmpty() ? "" : values.entrySet().stream()
                    .map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue())).collect(Collectors.joining(",", "[", "]"));
            return "Block{" + BuiltInRegistries.BLOCK.getKey(owner) + "}" + props;
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static String name(Property p, Comparable v) { return p.getName(v); }
    }
}
