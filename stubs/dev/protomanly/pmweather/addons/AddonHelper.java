// Stand-in for PMWeather's addon registry: records compatible addons and rejects incompatible ones.
package dev.protomanly.pmweather.addons;

import dev.protomanly.pmweather.PMWeather;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddonHelper {
    private static final List<AddonInfo> ADDONS = new ArrayList<>();

    public static void registerAddon(AddonInfo info) {
        if (!info.checkCompatibility())
            throw new IllegalStateException("Addon " + info.getModId() + " supports PMWeather " + info.supportedVersions
                    + " but " + PMWeather.VERSION + " is running");
        ADDONS.add(info);
        System.out.println("[pmweather] registered addon " + info.getModId() + " (supports " + info.supportedVersions + ")");
    }

    public static List<AddonInfo> getAddons() { return Collections.unmodifiableList(ADDONS); }
}
