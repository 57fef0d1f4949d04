// Stand-in for Minecraft's MutableComponent: literal text plus style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) { this.text = Objects.requireNonNull(text); }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public String getString() {
        StringBuilder b = new StringBuilder(text);
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }
    @Override public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text);
        c.siblings.addAll(siblings);
        c.style = style;
        return c;
    }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    /** Fields set in the given style override this component's; unset ones are kept. */
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.text.equals(text) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, style, siblings); }
    /**
     * Prints literal{text}[style]siblings; Minecraft puts style= and siblings= parts,
     * comma-separated, inside one bracket.
     */
    @Override public String toString() {
        return "literal{" + text + "}" + (style.equals(Style.EMPTY) ? "" : "[" + style + "]") + (siblings.isEmpty() ? "" : siblings);
    }
}
