// Stand-in for Minecraft's StateDefinition: the list of properties a block's states have, collected by its Builder.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.jetbrains.annotations.Nullable;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;

    private StateDefinition(O owner, List<Property<?>> properties) { this.owner = owner; this.properties = List.copyOf(properties); }
    public O getOwner() { return owner; }
    public Collection<Property<?>> getProperties() { return properties; }
    @Nullable public Property<?> getProperty(String name) {
        return properties.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }
        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.stream().anyMatch(q -> q.getName().equals(p.getName())))
                    throw new IllegalArgumentException(owner + " has duplicate property: " + p.getName());
                properties.add(p);
            }
            return this;
        }
        /**
         * This stub keeps only the property list and builds no states, unlike Minecraft, whose
         * create makes every combination of values and a default state.
         */
        public StateDefinition<O, S> create() { return new StateDefinition<>(owner, properties); }
    }
}
