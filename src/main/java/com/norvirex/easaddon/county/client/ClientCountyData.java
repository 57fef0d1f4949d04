/*
 * Holds the latest county list received on the client; receive replaces it wholesale and
 * getCounties hands back that same list.
 */
package com.norvirex.easaddon.county.client;

import com.norvirex.easaddon.county.County;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Client-side mirror of synced county data. */
@OnlyIn(Dist.CLIENT)
public final class ClientCountyData {

    /**
     * Volatile, so a list set on one thread is seen by readers on others; null input becomes an
     * empty list.
     */
    private static volatile List<County> counties = List.of();

    private ClientCountyData() {}

    public static void receive(List<County> incoming) {
        counties = incoming != null ? incoming : List.of();
    }

    public static List<County> getCounties() {
        return counties;
    }
}
