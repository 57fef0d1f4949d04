// Stand-in for Minecraft's DynamicTexture: a NativeImage plus its last uploaded copy (what blits show).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.awt.image.BufferedImage;

public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;
    private BufferedImage uploaded;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    /** Copies the current pixels into the "GPU" image. */
    public void upload() {
        if (pixels != null) uploaded = pixels.toBufferedImage();
    }

    public NativeImage getPixels() { return pixels; }

    /** Filtering mode; drawing here always samples nearest texels, so nothing to change. */
    public void setFilter(boolean blur, boolean mipmap) {}

    /** The uploaded image in ARGB, or null once closed. */
    public BufferedImage uploadedImage() { return uploaded; }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        uploaded = null;
    }
}
