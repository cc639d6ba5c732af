// Stand-in for NeoForge 21.1: net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent, collects capability providers (mod bus).
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> entityType,
                                                        ICapabilityProvider<? super E, C, T> provider) {
        // One provider per entity type here; NeoForge queries every registered one.
        capability.register(entityType, provider);
    }
}
