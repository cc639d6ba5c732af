// Stand-in for NeoForge 21.1: net.neoforged.neoforge.common.TranslatableEnum, an enum with a display name for config screens.
package net.neoforged.neoforge.common;

import net.minecraft.network.chat.Component;

public interface TranslatableEnum {
    default Component getTranslatedName() {
        return Component.literal(((Enum<?>) this).name());
    }
}
