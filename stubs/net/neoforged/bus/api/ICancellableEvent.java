// Stand-in for NeoForge 21.1: net.neoforged.bus.api.ICancellableEvent, the cancel flag of cancellable events.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).canceled = canceled;
    }

    default boolean isCanceled() {
        return ((Event) this).canceled;
    }
}
