// Stand-in for Minecraft's SoundManager: prints the sounds played and stopped; openAudio() opens the real OpenAL
// device and context (OpenAL Soft from lwjgl-openal) that raw AL10 calls then use.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

public class SoundManager {
    private final Set<ResourceLocation> playing = new HashSet<>();
    private long device, context;

    public void play(SoundEvent sound, float volume, float pitch) {
        playing.add(sound.getLocation());
        System.out.printf("[sound] %s volume=%.2f pitch=%.2f%n", sound.getLocation(), volume, pitch);
    }

    /** Stops the sound with this id (any category when source is null); prints only if it was playing. */
    public void stop(ResourceLocation id, SoundSource source) {
        if (playing.remove(id)) System.out.println("[sound] stop " + id + (source == null ? "" : " (" + source + ")"));
    }

    /** Opens the default OpenAL device and makes a context current; false (with a message) when none is usable. */
    public boolean openAudio() {
        if (context != 0) return true;
        try {
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0) { System.out.println("[sound] no OpenAL device"); return false; }
            ALCCapabilities caps = ALC.createCapabilities(device);
            context = ALC10.alcCreateContext(device, (IntBuffer) null);
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(caps);
            System.out.println("[sound] OpenAL device: " + ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
            return true;
        } catch (Throwable t) {
            System.out.println("[sound] OpenAL unavailable: " + t);
            return false;
        }
    }

    public void closeAudio() {
        if (context != 0) { ALC10.alcMakeContextCurrent(0); ALC10.alcDestroyContext(context); context = 0; }
        if (device != 0) { ALC10.alcCloseDevice(device); device = 0; }
    }
}
