// Stand-in for the PMWeather weather-engine mod's main class: registers its blocks, block entities and
// game-bus listeners, and publishes its ModContainer for the addon registry.
package dev.protomanly.pmweather;

import dev.protomanly.pmweather.block.ModBlocks;
import dev.protomanly.pmweather.block.entity.ModBlockEntities;
import dev.protomanly.pmweather.event.GameBusEvents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(PMWeather.MODID)
public class PMWeather {
    public static final String MODID = "pmweather";
    /** Version reported to addons (AddonInfo.checkCompatibility). */
    public static final String VERSION = "0.17.0";
    private static ModContainer container;

    public PMWeather(IEventBus modBus, ModContainer modContainer) {
        container = modContainer;
        ModBlocks.BLOCKS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        GameBusEvents.register();
    }

    /** The mod's container; made on first use if the loader has not constructed this mod. */
    public static ModContainer getModContainer() {
        if (container == null) container = new ModContainer(MODID);
        return container;
    }
}
