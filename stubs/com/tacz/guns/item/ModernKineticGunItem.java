// Stand-in for TaCZ: com.tacz.guns.item.ModernKineticGunItem, the gun item; a stack keeps its gun id, magazine and fire mode in its custom data.
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ModernKineticGunItem extends Item implements IGun {
    private static final String GUN_ID = "GunId";
    private static final String AMMO_COUNT = "GunCurrentAmmoCount";
    private static final String FIRE_MODE = "GunFireMode";

    /** A new stack is the loaded pack's gun with a full magazine, in its first fire mode. */
    public ModernKineticGunItem() {
        // TaCZ's own gun item has no such default: a plain new stack there holds no gun id, ammo
        // count or fire mode.
        super(new Item.Properties().stacksTo(1).component(DataComponents.CUSTOM_DATA, newGun()));
    }

    private static CustomData newGun() {
        Map.Entry<ResourceLocation, CommonGunIndex> gun = TimelessAPI.getAllCommonGunIndex().iterator().next();
        GunData data = gun.getValue().getGunData();
        CompoundTag tag = new CompoundTag();
        tag.putString(GUN_ID, gun.getKey().toString());
        tag.putInt(AMMO_COUNT, data.getAmmoAmount());
        tag.putString(FIRE_MODE, data.getFireModeSet().get(0).name());
        return CustomData.of(tag);
    }

    private static CompoundTag tag(ItemStack gun) {
        return gun.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Override
    public ResourceLocation getGunId(ItemStack gun) {
        return ResourceLocation.tryParse(tag(gun).getString(GUN_ID));
    }

    @Override
    public int getCurrentAmmoCount(ItemStack gun) {
        return tag(gun).getInt(AMMO_COUNT);
    }

    @Override
    public void setCurrentAmmoCount(ItemStack gun, int ammoCount) {
        CustomData.update(DataComponents.CUSTOM_DATA, gun, tag -> tag.putInt(AMMO_COUNT, Math.max(0, ammoCount)));
    }

    @Override
    public FireMode getFireMode(ItemStack gun) {
        String mode = tag(gun).getString(FIRE_MODE);
        for (FireMode fireMode : FireMode.values()) if (fireMode.name().equals(mode)) return fireMode;
        return FireMode.UNKNOWN;
    }
}
