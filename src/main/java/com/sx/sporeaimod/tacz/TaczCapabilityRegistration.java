/*
 * Registers an item-handler capability for the MIND_GIRL entity type when NeoForge fires its
 * capability event. Each lookup gets a new MindInventoryItemHandler wrapping that entity, whatever
 * side is asked.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.Sporeai;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class TaczCapabilityRegistration {
    private TaczCapabilityRegistration() {}

    @SubscribeEvent
    public static void registerCapabilities(final RegisterCapabilitiesEvent event) {
        event.registerEntity(
                Capabilities.ItemHandler.ENTITY,
                Sporeai.MIND_GIRL.get(),
                (entity, side) -> new MindInventoryItemHandler(entity)
        );
    }
}
