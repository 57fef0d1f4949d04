// Stand-in for Minecraft's chat Style: an immutable colour and hover event (null = not set).
package net.minecraft.network.chat;

import java.util.Objects;
import org.jetbrains.annotations.Nullable;

/**
 * Minecraft's Style also holds bold, italic, underline, click event, font and more; this one keeps
 * only colour and hover, so equals and applyTo compare and merge just those two.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null);
    @Nullable private final Integer color;
    @Nullable private final HoverEvent hoverEvent;

    private Style(@Nullable Integer color, @Nullable HoverEvent hoverEvent) { this.color = color; this.hoverEvent = hoverEvent; }

    /** RGB colour, 0xRRGGBB. */
    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, hoverEvent); }
    public Style withHoverEvent(@Nullable HoverEvent event) { return new Style(color, event); }
    @Nullable public HoverEvent getHoverEvent() { return hoverEvent; }
    public boolean isEmpty() { return this.equals(EMPTY); }
    /** This style's set fields laid over {@code other}. */
    public Style applyTo(Style other) {
        return new Style(color != null ? color : other.color, hoverEvent != null ? hoverEvent : other.hoverEvent);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.hoverEvent, hoverEvent);
    }
    @Override public int hashCode() { return Objects.hash(color, hoverEvent); }
    @Override public String toString() {
        return "Style{" + (color == null ? "" : String.format("color=#%06X", color)) + (hoverEvent == null ? "" : (color == null ? "" : ",") + "hoverEvent=" + hoverEvent) + "}";
    }
}
