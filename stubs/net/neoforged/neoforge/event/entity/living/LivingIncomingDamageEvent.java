// Stand-in for NeoForge 21.1: net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent, posted before damage is applied; cancellable, amount settable.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    private float amount;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource() {
        return source;
    }

    /**
     * Read-only in this stub; NeoForge also offers setAmount so listeners can change the damage.
     */
    public float getAmount() {
        return amount;
    }
}
