// Stand-in for Minecraft's chat Component: text with a style and sibling components; getString() gives the plain text.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    Style getStyle();
    List<Component> getSiblings();
    /** This component's own text followed by its siblings' text (formatting codes kept, as in Minecraft). */
    String getString();
    MutableComponent copy();

    static MutableComponent literal(String text) { return new MutableComponent(text); }
    static MutableComponent empty() { return new MutableComponent(""); }
}
