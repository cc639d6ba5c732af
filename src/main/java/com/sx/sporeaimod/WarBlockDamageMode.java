/*
 * Lists the war block-damage modes and gives each a translation key built from its constant name.
 */
package com.sx.sporeaimod;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.TranslatableEnum;

public enum WarBlockDamageMode implements TranslatableEnum {
    NONE,
    ENEMY_WAR_ASSETS_ONLY,
    FULL_WAR_DAMAGE;

    @Override
    public Component getTranslatedName() {
        return Component.translatable("spore_ai.configuration.warBlockDamageMode." + this.name());
    }
}
