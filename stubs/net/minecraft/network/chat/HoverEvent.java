// Stand-in for Minecraft's HoverEvent: an action (only SHOW_TEXT here) and its value.
package net.minecraft.network.chat;

import java.util.Objects;
import org.jetbrains.annotations.Nullable;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }

    public Action<?> getAction() { return action; }
    /** The value if this event has the given action, else null. */
    @Nullable @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) { return this.action == action ? (T) value : null; }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }
    @Override public int hashCode() { return Objects.hash(action.getName(), value); }
    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }

    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        private final String name;

        private Action(String name) { this.name = name; }
        public String getName() { return name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
