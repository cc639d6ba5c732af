// Stand-in for Minecraft 1.21.1: net.minecraft.world.effect.MobEffects, the vanilla effects the mod applies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
    public static final Holder<MobEffect> DIG_SLOWDOWN = register(MobEffectCategory.HARMFUL, 0x4A4217);
    public static final Holder<MobEffect> INVISIBILITY = register(MobEffectCategory.BENEFICIAL, 0xF6F6F6);
    public static final Holder<MobEffect> WEAKNESS = register(MobEffectCategory.HARMFUL, 0x484D48);

    private static Holder<MobEffect> register(MobEffectCategory category, int color) {
        return Holder.direct(new MobEffect(category, color));
    }
}
