// Stand-in for TaCZ: com.tacz.guns.resource.pojo.data.gun.GunData, a gun's data-pack stats.
package com.tacz.guns.resource.pojo.data.gun;

import com.tacz.guns.api.item.gun.FireMode;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class GunData {
    private int roundsPerMinute = 300;
    private int burstRoundsPerMinute = 300;

    /** Milliseconds between two shots. */
    public long getShootInterval(LivingEntity shooter, FireMode fireMode, ItemStack gunItem) {
        return 60_000L / Math.max(1, roundsPerMinute);
    }

    public long getBurstShootInterval() {
        return 60_000L / Math.max(1, burstRoundsPerMinute);
    }
}
