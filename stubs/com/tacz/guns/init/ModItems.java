// Stand-in for TaCZ: com.tacz.guns.init.ModItems, its gun item (tacz:modern_kinetic_gun) and ammo item (tacz:ammo).
package com.tacz.guns.init;

import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ModItems {
    public static final ModernKineticGunItem MODERN_KINETIC_GUN = new ModernKineticGunItem();
    public static final Item AMMO = new Item(new Item.Properties());

    private ModItems() {}

    /** Host hook: registers tacz:modern_kinetic_gun and tacz:ammo as TaCZ's registry does. */
    public static void register() {
        ResourceLocation gun = ResourceLocation.fromNamespaceAndPath("tacz", "modern_kinetic_gun");
        if (BuiltInRegistries.ITEM.containsKey(gun)) return;
        Registry.register(BuiltInRegistries.ITEM, gun, MODERN_KINETIC_GUN);
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tacz", "ammo"), AMMO);
    }
}
