/*
 * Binds a MindNutrientPower to each mind. Constructing the factory also registers Create-dependent
 * content through reflection, but only when the NeoForge mod list can be loaded and reports Create
 * as present. This lets the class load when neither is available. Registration failures surface as
 * runtime exceptions.
 */
package com.sx.sporeaimod.compat.create;

import com.sx.sporeaimod.kinetics.MindNutrientPower;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;
import java.util.UUID;

public final class CreateMindKinetics implements MindNutrientPower.Factory {

    public CreateMindKinetics() {
        // Registration runs from the constructor, once for each instance created.
        registerRuntimeContentIfAvailable();
    }

    @Override
    public MindNutrientPower bind(UUID mindId, MindNutrientPower.Account account) {
        return new MindNutrientPower(mindId, account);
    }

    private static void registerRuntimeContentIfAvailable() {
        ClassLoader loader = CreateMindKinetics.class.getClassLoader();
        Class<?> modListClass;
        try {
            modListClass = Class.forName("net.neoforged.fml.ModList", true, loader);
        } catch (ClassNotFoundException isolatedContractEnvironment) {
            // No mod loader present, nothing to register
            return;
        }
        try {
            Object modList = modListClass.getMethod("get").invoke(null);
            boolean createLoaded = (Boolean) modListClass
                    .getMethod("isLoaded", String.class)
                    .invoke(modList, "create");
            if (!createLoaded) return;

            Object containerLookup = modListClass
                    .getMethod("getModContainerById", String.class)
                    .invoke(modList, "spore_ai");
            // The spore_ai container must come back as a non-empty Optional, or registration
            // fails.
            if (!(containerLookup instanceof Optional<?> containerOptional)
                    || containerOptional.isEmpty()) {
                throw new IllegalStateException("Cannot resolve SporeAI ModContainer");
            }
            Object modContainer = containerOptional.get();
            Class<?> modContainerClass =
                    Class.forName("net.neoforged.fml.ModContainer", true, loader);
            Object modEventBus = modContainerClass.getMethod("getEventBus").invoke(modContainer);
            if (modEventBus == null) {
                throw new IllegalStateException("SporeAI ModContainer has no mod event bus");
            }
            // The registration class is looked up by name and given the bus as Object, so this
            // class makes no direct reference to it.
            Class<?> registration = Class.forName(
                    "com.sx.sporeaimod.compat.create.CreateMindKineticsRegistration", true, loader);
            registration.getMethod("register", Object.class).invoke(null, modEventBus);
            CreateMindSeatDismount.register();
            MindHandCrankRuntime.register();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException("Cannot register Create Mind Kinetics content", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register Create Mind Kinetics content", e);
        }
    }
}
