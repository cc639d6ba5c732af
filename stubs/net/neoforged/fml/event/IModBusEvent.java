// Stand-in for NeoForge 21.1: net.neoforged.fml.event.IModBusEvent, marks an event posted on a mod's bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
