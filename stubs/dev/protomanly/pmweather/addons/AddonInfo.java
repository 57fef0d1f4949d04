// Stand-in for PMWeather's addon descriptor: an addon's ModContainer and the PMWeather versions it supports.
package dev.protomanly.pmweather.addons;

import dev.protomanly.pmweather.PMWeather;
import java.util.List;
import net.neoforged.fml.ModContainer;

public class AddonInfo {
    public final ModContainer container;
    public final List<String> supportedVersions;

    public AddonInfo(ModContainer container, List<String> supportedVersions) {
        this.container = container;
        this.supportedVersions = List.copyOf(supportedVersions);
    }

    public String getModId() { return container.getModId(); }

    /** True if the running version equals a supported one or starts with it plus "." ("0.17" accepts "0.17.0"). */
    public boolean checkCompatibility() {
        for (String v : supportedVersions)
            if (PMWeather.VERSION.equals(v) || PMWeather.VERSION.startsWith(v + ".")) return true;
        return false;
    }
}
