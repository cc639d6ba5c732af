// Stand-in for the Spore mod: com.Harbinger.Spore.Sentities.EvolvedInfected.Brute, a combat unit the mod recognises by its class.
package com.Harbinger.Spore.Sentities.EvolvedInfected;

import dev.sporeai.host.SporeEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Brute extends SporeEntities.SporeMob {
    public Brute(EntityType<? extends SporeEntities.SporeMob> type, Level level) {
        super(type, level);
    }
}
