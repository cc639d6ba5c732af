// Stand-in for the Spore mod: com.Harbinger.Spore.Sentities.Hyper.Hvindicator, a combat unit the mod recognises by its class.
package com.Harbinger.Spore.Sentities.Hyper;

import dev.sporeai.host.SporeEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Hvindicator extends SporeEntities.SporeMob {
    public Hvindicator(EntityType<? extends SporeEntities.SporeMob> type, Level level) {
        super(type, level);
    }
}
