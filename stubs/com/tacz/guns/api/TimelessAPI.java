// Stand-in for TaCZ: com.tacz.guns.api.TimelessAPI, lookup of loaded gun packs (none are loaded here).
package com.tacz.guns.api;

import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private TimelessAPI() {
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.empty();
    }
}
