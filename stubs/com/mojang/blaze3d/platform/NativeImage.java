// Stand-in for Minecraft's NativeImage (CPU-side image): pixels in an int array in Minecraft's ABGR order.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final int width, height;
    private int[] pixels;

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        return y * width + x;
    }

    /** Colour in ABGR order (alpha in the top byte, red in the low byte), as in Minecraft. */
    public int getPixelRGBA(int x, int y) { return pixels[index(x, y)]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    /** Copy as an ARGB BufferedImage (what an upload to the GPU would hold). */
    public BufferedImage toBufferedImage() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            img.setRGB(i % width, i / width, (p & 0xFF00FF00) | ((p & 0xFF) << 16) | ((p >> 16) & 0xFF));
        }
        return img;
    }

    @Override public void close() { pixels = null; }
}
