// Stand-in for TaCZ: com.tacz.guns.api.TimelessAPI, lookup of loaded gun packs (here the stand-in pack with its one gun).
package com.tacz.guns.api;

import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    /** The stand-in gun pack: one gun, its numbers those of GunData. */
    private static final Map<ResourceLocation, CommonGunIndex> GUNS =
            Map.of(ResourceLocation.fromNamespaceAndPath("tacz", "ak47"), new CommonGunIndex(new GunData()));

    private TimelessAPI() {
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(gunId == null ? null : GUNS.get(gunId));
    }

    public static Set<Map.Entry<ResourceLocation, CommonGunIndex>> getAllCommonGunIndex() {
        return GUNS.entrySet();
    }
}
