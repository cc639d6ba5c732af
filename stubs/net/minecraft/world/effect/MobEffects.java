// Stand-in for Minecraft 1.21.1: net.minecraft.world.effect.MobEffects, the vanilla effects the mod applies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
    public static final Holder<MobEffect> DIG_SLOWDOWN = register(MobEffectCategory.HARMFUL, 0x4A4217);
    public static final Holder<MobEffect> INVISIBILITY = register(MobEffectCategory.BENEFICIAL, 0xF6F6F6);
    public static final Holder<MobEffect> WEAKNESS = register(MobEffectCategory.HARMFUL, 0x484D48);
    public static final Holder<MobEffect> MOVEMENT_SPEED = register(MobEffectCategory.BENEFICIAL, 0x33EBFF);
    public static final Holder<MobEffect> DIG_SPEED = register(MobEffectCategory.BENEFICIAL, 0xD9C043);
    public static final Holder<MobEffect> DAMAGE_BOOST = register(MobEffectCategory.BENEFICIAL, 0xFFC700);
    public static final Holder<MobEffect> REGENERATION = register(MobEffectCategory.BENEFICIAL, 0xCD5CAB);
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register(MobEffectCategory.BENEFICIAL, 0x9146F0);
    public static final Holder<MobEffect> WATER_BREATHING = register(MobEffectCategory.BENEFICIAL, 0x98DAC0);
    public static final Holder<MobEffect> NIGHT_VISION = register(MobEffectCategory.BENEFICIAL, 0xC2FF66);
    public static final Holder<MobEffect> ABSORPTION = register(MobEffectCategory.BENEFICIAL, 0x2552A5);

    /**
     * Wraps each effect in a direct holder that sits outside any registry and carries no attribute
     * modifiers; vanilla registers the effects and gives registry reference holders.
     */
    private static Holder<MobEffect> register(MobEffectCategory category, int color) {
        return Holder.direct(new MobEffect(category, color));
    }
}
