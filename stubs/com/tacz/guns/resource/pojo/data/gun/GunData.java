// Stand-in for TaCZ: com.tacz.guns.resource.pojo.data.gun.GunData, a gun's data-pack stats (here the numbers of the stand-in pack's one gun).
package com.tacz.guns.resource.pojo.data.gun;

import com.tacz.guns.api.item.gun.FireMode;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** The stand-in pack's one gun, all its numbers in one place: an automatic rifle (times in seconds, as a pack gives them). */
public class GunData {
    private int roundsPerMinute = 600;
    private int burstRoundsPerMinute = 600;
    private int ammoAmount = 20;
    private float drawTime = 0.5F;
    private float reloadTime = 2.0F;
    /** 0: not bolt-action. */
    private float boltActionTime = 0.0F;
    private float damage = 2.0F;
    private float range = 64.0F;
    private List<FireMode> fireModeSet = List.of(FireMode.AUTO);

    /** Milliseconds between two shots. */
    public long getShootInterval(LivingEntity shooter, FireMode fireMode, ItemStack gunItem) {
        // Shooter, fire mode and stack are ignored here; TaCZ adjusts the rate by them.
        return 60_000L / Math.max(1, roundsPerMinute);
    }

    public long getBurstShootInterval() {
        return 60_000L / Math.max(1, burstRoundsPerMinute);
    }

    /** The magazine's size. */
    public int getAmmoAmount() {
        return ammoAmount;
    }

    public float getDrawTime() {
        return drawTime;
    }

    public float getReloadTime() {
        return reloadTime;
    }

    public float getBoltActionTime() {
        return boltActionTime;
    }

    /** The damage of one round. */
    public float getDamage() {
        return damage;
    }

    /** How far a round flies, in blocks. */
    public float getRange() {
        return range;
    }

    public List<FireMode> getFireModeSet() {
        return fireModeSet;
    }
}
