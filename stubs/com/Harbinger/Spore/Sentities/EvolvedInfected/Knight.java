// Stand-in for the Spore mod: com.Harbinger.Spore.Sentities.EvolvedInfected.Knight, a combat unit the mod recognises by its class.
package com.Harbinger.Spore.Sentities.EvolvedInfected;

import dev.sporeai.host.SporeEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Knight extends SporeEntities.SporeMob {
    public Knight(EntityType<? extends SporeEntities.SporeMob> type, Level level) {
        super(type, level);
    }
}
