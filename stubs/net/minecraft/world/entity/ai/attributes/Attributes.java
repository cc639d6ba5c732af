// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.attributes.Attributes, the vanilla attributes the mod uses.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> ARMOR = register("generic.armor", 0.0D);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("generic.attack_damage", 2.0D);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("generic.knockback_resistance", 0.0D);
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", 20.0D);
    public static final Holder<Attribute> FOLLOW_RANGE = register("generic.follow_range", 32.0D);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", 0.7D);

    /**
     * Holders here are direct, not registry references, so none carries a registry key.
     */
    private static Holder<Attribute> register(String name, double defaultValue) {
        return Holder.direct(new Attribute("attribute.name." + name, defaultValue));
    }
}
