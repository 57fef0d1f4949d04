// Stand-in for Minecraft's Font: fixed 6 px per character, line height 9, "§" formatting codes understood.
// Every string drawn (by GuiGraphics or drawInBatch) is recorded in Font.DRAWN for the launcher to print and clear.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    static final int BOLD = 1, ITALIC = 2, UNDERLINE = 4, STRIKE = 8;
    private static final int[] COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00,
            0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    private static final ResourceLocation GLYPHS = ResourceLocation.fromNamespaceAndPath("minecraft", "font/ascii");

    /** A drawn string: plain text (formatting removed), position (GUI pixels, or text space for 3D), colour. */
    public record Drawn(String text, int x, int y, int color) {
        @Override public String toString() { return "(" + x + "," + y + ") " + text; }
    }

    /** Every string drawn since the last clear. */
    public static final List<Drawn> DRAWN = Collections.synchronizedList(new ArrayList<>());

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    interface GlyphSink { void accept(int cell, char c, int argb, int style); }

    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : stripFormatting(text).length() * CHAR_WIDTH; }
    public int width(Component text) { return width(text.getString()); }

    /** Longest prefix of the text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') { i++; continue; }
            w += CHAR_WIDTH;
            if (w > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    public static String stripFormatting(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') i++;
            else sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    /** Minecraft draws text whose alpha bits are (almost) zero as opaque. */
    static int adjustColor(int color) { return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color; }

    /** Walks the visible characters with their cell index, colour (after "§" codes) and style bits. */
    static void forEachGlyph(String text, int color, GlyphSink sink) {
        int base = adjustColor(color), cur = base, style = 0, cell = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                if (++i >= text.length()) break;
                char code = Character.toLowerCase(text.charAt(i));
                int idx = "0123456789abcdef".indexOf(code);
                if (idx >= 0) { cur = (base & 0xFF000000) | COLORS[idx]; style = 0; }
                else if (code == 'l') style |= BOLD;
                else if (code == 'o') style |= ITALIC;
                else if (code == 'n') style |= UNDERLINE;
                else if (code == 'm') style |= STRIKE;
                else if (code == 'r') { cur = base; style = 0; }
                continue;
            }
            sink.accept(cell++, c, cur, style);
        }
    }

    static void record(String text, int x, int y, int color) {
        String plain = stripFormatting(text);
        if (!plain.isBlank()) DRAWN.add(new Drawn(plain, x, y, color));
    }

    /** Emits one textured quad per visible character (plus shadow quads) in the pose's space; returns the end x. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        record(text, Math.round(x), Math.round(y), color);
        VertexConsumer vc = buffers.getBuffer(RenderType.text(GLYPHS));
        forEachGlyph(text, color, (cell, c, argb, style) -> {
            if (c == ' ') return;
            float gx = x + cell * CHAR_WIDTH;
            if (dropShadow) glyph(vc, pose, gx + 1, y + 1, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), packedLight);
            glyph(vc, pose, gx, y, argb, packedLight);
        });
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    private static void glyph(VertexConsumer vc, Matrix4f pose, float x, float y, int argb, int light) {
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        vc.addVertex(pose, x, y, 0).setColor(r, g, b, a).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x, y + 8, 0).setColor(r, g, b, a).setUv(0, 1).setLight(light);
        vc.addVertex(pose, x + 5, y + 8, 0).setColor(r, g, b, a).setUv(1, 1).setLight(light);
        vc.addVertex(pose, x + 5, y, 0).setColor(r, g, b, a).setUv(1, 0).setLight(light);
    }
}
