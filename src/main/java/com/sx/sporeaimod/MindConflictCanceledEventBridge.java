/*
 * Runs at lowest priority with receiveCanceled, so it sees target and damage events after every
 * other listener has had its turn. Uncanceled events return at once; only canceled ones that match
 * a narrow spore-versus-mind shape reach MindConflictManager.
 */
package com.sx.sporeaimod;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Passes target and damage events canceled by other listeners on to the conflict manager.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MindConflictCanceledEventBridge {
    private MindConflictCanceledEventBridge() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCanceledTarget(LivingChangeTargetEvent event) {
        // Forwards a canceled retarget only when a spore entity without the peaceful-helper tag
        // was about to target a humanoid mind.
        if (!event.isCanceled()
                || !(event.getNewAboutToBeSetTarget() instanceof HumanoidMindEntity)
                || !HiveBrain.isSporeEntity(event.getEntity())
                || event.getEntity().getTags().contains("spore_peaceful_helper")) {
            return;
        }
        MindConflictManager.onLivingChangeTarget(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCanceledDamage(LivingIncomingDamageEvent event) {
        // Forwards canceled damage only when a humanoid mind is hit and the resolved source is a
        // spore entity.
        if (!event.isCanceled()
                || !(event.getEntity() instanceof HumanoidMindEntity)
                || !HiveBrain.isSporeEntity(MindCombatSourceResolver.resolve(event.getSource()))) {
            return;
        }
        MindConflictManager.onLivingIncomingDamage(event);
    }
}
