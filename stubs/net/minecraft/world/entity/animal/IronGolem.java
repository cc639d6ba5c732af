// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.animal.IronGolem, the iron golem mob.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Sets Minecraft's base attributes, but unlike Minecraft's iron golem it adds no goals of its own.
 */
public class IronGolem extends PathfinderMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(15.0D);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.25D);
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
        setHealth(getMaxHealth());
    }
}
