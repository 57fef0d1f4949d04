// Stand-in for Minecraft's GuiGraphics: paints GUI drawing (fills, gradients, text, texture blits, buffered quads)
// into a java.awt.image.BufferedImage at SCALE image pixels per GUI pixel, honouring the pose (2D part) and scissor.
// renderScreen/savePng render a whole Screen so the launcher can save it as a PNG.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.imageio.ImageIO;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Paints into an AWT image on the CPU, while the game's class batches vertices for the GPU. Only
 * the 2D part of the pose is used, so z translation and perspective have no effect here.
 */
public class GuiGraphics {
    /** Image pixels per GUI pixel. */
    public static final int SCALE = 2;
    /** What the world behind a screen is painted as. */
    public static final int WORLD_BACKDROP = 0xFF5A7896;
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 1).deriveFont(8.5f);

    private final int guiWidth, guiHeight;
    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource() {
        @Override protected void drawQuad(RenderType type, float[][] quad) { paintQuad(type, quad); }
    };

    static { if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true"); }

    /**
     * The game's constructor takes the client and a buffer source and draws nothing, but this one
     * first fills the whole image with WORLD_BACKDROP.
     */
    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        image = new BufferedImage(guiWidth * SCALE, guiHeight * SCALE, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(WORLD_BACKDROP, true));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    /** Renders the screen as the game would each frame (mouse at mouseX/mouseY) into a new image. */
    public static BufferedImage renderScreen(Screen screen, int mouseX, int mouseY) {
        GuiGraphics gg = new GuiGraphics(screen.width, screen.height);
        screen.render(gg, mouseX, mouseY, 0f);
        gg.flush();
        return gg.image;
    }

    public static void savePng(Screen screen, int mouseX, int mouseY, File file) throws IOException {
        ImageIO.write(renderScreen(screen, mouseX, mouseY), "png", file);
    }

    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return buffers; }
    public void flush() { buffers.endBatch(); }

    /** Prepares the AWT context: clip from the scissor stack, transform = scale (x pose if withPose). */
    private Graphics2D begin(boolean withPose) {
        g.setTransform(new AffineTransform());
        Rectangle clip = scissors.peek();
        g.setClip(clip == null ? null : new Rectangle(clip.x * SCALE, clip.y * SCALE, clip.width * SCALE, clip.height * SCALE));
        g.scale(SCALE, SCALE);
        if (withPose) {
            Matrix4f m = pose.last().pose();
            g.transform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        }
        g.setComposite(AlphaComposite.SrcOver);
        return g;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        if (x0 > x1) { int t = x0; x0 = x1; x1 = t; }
        if (y0 > y1) { int t = y0; y0 = y1; y1 = t; }
        begin(true).setColor(new Color(color, true));
        g.fillRect(x0, y0, x1 - x0, y1 - y0);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
        begin(true).setPaint(new GradientPaint(0, y0, new Color(colorFrom, true), 0, y1, new Color(colorTo, true)));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void hLine(int x0, int x1, int y, int color) {
        if (x1 < x0) { int t = x0; x0 = x1; x1 = t; }
        fill(x0, y, x1 + 1, y + 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        Vector3f at = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        Font.record(text, Math.round(at.x), Math.round(at.y), color);
        begin(true).setFont(AWT_FONT);
        Font.forEachGlyph(text, color, (cell, c, argb, style) -> {
            int gx = x + cell * Font.CHAR_WIDTH;
            if (shadow) paintGlyph(gx + 1, y + 1, c, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), style);
            paintGlyph(gx, y, c, argb, style);
        });
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    private void paintGlyph(int x, int y, char c, int argb, int style) {
        g.setColor(new Color(argb, true));
        int awtStyle = ((style & Font.BOLD) != 0 ? java.awt.Font.BOLD : 0) | ((style & Font.ITALIC) != 0 ? java.awt.Font.ITALIC : 0);
        if (awtStyle != 0) g.setFont(AWT_FONT.deriveFont(awtStyle));
        if (c != ' ') g.drawString(String.valueOf(c), (float) x, (float) y + 7f);
        if (awtStyle != 0) g.setFont(AWT_FONT);
        if ((style & Font.UNDERLINE) != 0) g.fillRect(x - 1, y + 8, Font.CHAR_WIDTH + 1, 1);
        if ((style & Font.STRIKE) != 0) g.fillRect(x - 1, y + 3, Font.CHAR_WIDTH + 1, 1);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    /** A one-line tooltip box next to the mouse, kept on screen. */
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        String s = text.getString();
        int w = font.width(s), h = 8;
        int x = Math.max(4, Math.min(mouseX + 12, guiWidth - w - 4));
        int y = Math.max(4, Math.min(mouseY - 12, guiHeight - h - 4));
        fill(x - 3, y - 4, x + w + 3, y + h + 4, 0xF0100010);
        fillGradient(x - 3, y - 3, x + w + 3, y + h + 3, 0x505000FF, 0x5028007F);
        fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xF0100010);
        drawString(font, s, x, y, 0xFFFFFFFF);
    }

    /** Draws texels (u, v, uWidth, vHeight) of a texture of textureWidth x textureHeight into (x, y, width, height). */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        DynamicTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
        BufferedImage img = tex == null ? null : tex.uploadedImage();
        // A missing texture becomes a solid magenta fill here, whereas the game draws its
        // magenta-and-black checkerboard.
        if (img == null) { fill(x, y, x + width, y + height, 0xFFF800F8); return; } // missing texture
        double sx = img.getWidth() / (double) textureWidth, sy = img.getHeight() / (double) textureHeight;
        begin(true).drawImage(img, x, y, x + width, y + height, (int) Math.round(u * sx), (int) Math.round(v * sy),
                (int) Math.round((u + uWidth) * sx), (int) Math.round((v + vHeight) * sy), null);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Matrix4f m = pose.last().pose();
        Vector3f a = m.transformPosition(x0, y0, 0, new Vector3f()), b = m.transformPosition(x1, y1, 0, new Vector3f());
        Rectangle r = new Rectangle((int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y),
                (int) Math.abs(b.x - a.x), (int) Math.abs(b.y - a.y));
        Rectangle outer = scissors.peek();
        if (outer != null) r = r.intersection(outer);
        if (r.isEmpty()) r = new Rectangle(r.x, r.y, 0, 0);
        scissors.push(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /** Quads from bufferSource() (already in GUI space): axis-aligned textured quads blit their UV range,
     *  the rest are filled with their vertex colour. */
    private void paintQuad(RenderType type, float[][] q) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] v : q) { minX = Math.min(minX, v[0]); minY = Math.min(minY, v[1]); maxX = Math.max(maxX, v[0]); maxY = Math.max(maxY, v[1]); }
        boolean axisAligned = true;
        for (float[] v : q) axisAligned &= (v[0] == minX || v[0] == maxX) && (v[1] == minY || v[1] == maxY);
        DynamicTexture tex = type.texture() == null ? null : Minecraft.getInstance().getTextureManager().getTexture(type.texture());
        BufferedImage img = tex == null ? null : tex.uploadedImage();
        begin(false);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, q[0][6]))));
        if (img != null && axisAligned && img.getWidth() > 1) {
            float[] a = null, b = null;
            for (float[] v : q) { if (v[0] == minX && v[1] == minY) a = v; if (v[0] == maxX && v[1] == maxY) b = v; }
            g.drawImage(img, Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY),
                    Math.round(a[7] * img.getWidth()), Math.round(a[8] * img.getHeight()),
                    Math.round(b[7] * img.getWidth()), Math.round(b[8] * img.getHeight()), null);
        } else {
            Polygon p = new Polygon();
            g.scale(1.0 / 64, 1.0 / 64);
            for (float[] v : q) p.addPoint(Math.round(v[0] * 64), Math.round(v[1] * 64));
            g.setColor(new Color(q[0][3], q[0][4], q[0][5]));
            g.fillPolygon(p);
        }
    }
}
