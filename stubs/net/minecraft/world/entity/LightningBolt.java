// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.LightningBolt, a lightning strike entity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Unlike vanilla, this bolt never sets fires or hurts anything.
 */
public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

}
