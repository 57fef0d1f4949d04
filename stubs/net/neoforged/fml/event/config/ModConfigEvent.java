// Stand-in for FML's ModConfigEvent: a config was loaded, reloaded or is unloading.
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.config.ModConfig;

/**
 * Unlike NeoForge's class, this does not implement IModBusEvent.
 */
public class ModConfigEvent extends Event {
    private final ModConfig config;
    protected ModConfigEvent(ModConfig config) { this.config = config; }
    public ModConfig getConfig() { return config; }

    public static class Loading extends ModConfigEvent { public Loading(ModConfig c) { super(c); } }
    public static class Reloading extends ModConfigEvent { public Reloading(ModConfig c) { super(c); } }
    public static class Unloading extends ModConfigEvent { public Unloading(ModConfig c) { super(c); } }
}
