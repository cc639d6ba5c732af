// Stand-in for the Spore mod: com.Harbinger.Spore.Sentities.Hyper.Wendigo, a combat unit the mod recognises by its class.
package com.Harbinger.Spore.Sentities.Hyper;

import dev.sporeai.host.SporeEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Wendigo extends SporeEntities.SporeMob {
    public Wendigo(EntityType<? extends SporeEntities.SporeMob> type, Level level) {
        super(type, level);
    }
}
