/*
 * Loads the bundled Create integration only when the caller reports Create as present, reaching
 * its classes by name through reflection instead of direct references. Without Create, client
 * registration does nothing and load returns an empty Optional.
 */
package com.sx.sporeaimod.compat;

import com.sx.sporeaimod.kinetics.MindNutrientPower;

import java.util.Optional;

public final class CreateCompatLoader {
    private CreateCompatLoader() {
    }

    public static void registerClient(boolean createPresent, Object modEventBus) {
        if (!createPresent) {
            return;
        }
        try {
            // The client entrypoint is found by name, and its static register(Object) method is
            // invoked with a null receiver, passing the event bus through untyped.
            var type = Class.forName("com.sx.sporeaimod.compat.create.client.CreateMindKineticsClient");
            type.getMethod("register", Object.class).invoke(null, modEventBus);
        } catch (ReflectiveOperationException exception) {
            // When Create is present, any reflection failure is rethrown as IllegalStateException
            // rather than ignored.
            throw new IllegalStateException("Cannot initialize bundled Create client compatibility", exception);
        }
    }

    public static Optional<MindNutrientPower.Factory> load(boolean createPresent) {
        if (!createPresent) {
            return Optional.empty();
        }
        try {
            // The initialize flag is true and this class's own loader is used, so the entrypoint's
            // static initializers run at this point.
            var entrypoint = Class.forName(
                    "com.sx.sporeaimod.compat.create.CreateMindKinetics",
                    true,
                    CreateCompatLoader.class.getClassLoader());
            // asSubclass throws ClassCastException if the entrypoint is not a Factory; the public
            // no-argument constructor builds the instance that is returned.
            return Optional.of(entrypoint.asSubclass(MindNutrientPower.Factory.class)
                    .getConstructor()
                    .newInstance());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot initialize bundled Create compatibility", exception);
        }
    }
}
