/*
 * Clears, by reflection, any target stored on a mob that a caller-supplied predicate marks as
 * protected. The first call for a concrete class scans its declared fields and methods, stopping
 * before Mob, for names containing "target" and caches the result per class. Each call then walks
 * synced data accessors, plain fields, array fields and paired indexed getters and setters,
 * resolves each stored value to an entity and writes an empty value back when the predicate
 * matches. Each read or write swallows its own reflective or runtime failure, so one bad member
 * does not stop the rest.
 */
package com.sx.sporeaimod;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class VerfallIndependentHeadTargetSanitizer {
    /**
     * Keyed by concrete runtime class; computeIfAbsent keeps concurrent first calls on one plan
     * per class.
     */
    private static final ConcurrentHashMap<Class<?>, ReflectionPlan> PLANS = new ConcurrentHashMap<>();

    /**
     * Indexed getters are probed for indices 0, 1 and 2 only.
     */
    private static final int MAX_HEAD_INDEX = 3;

    private VerfallIndependentHeadTargetSanitizer() {
    }

    public static void clearProtectedTargets(Mob mob, Predicate<Entity> protectedTarget) {
        if (mob == null || protectedTarget == null) {
            return;
        }

        ReflectionPlan plan = PLANS.computeIfAbsent(mob.getClass(), VerfallIndependentHeadTargetSanitizer::discoverPlan);

        for (Field field : plan.entityDataAccessors()) {
            clearSyncedTarget(mob, field, protectedTarget);
        }
        for (Field field : plan.directTargetFields()) {
            clearDirectTarget(mob, field, protectedTarget);
        }
        for (Field field : plan.targetArrays()) {
            clearArrayTargets(mob, field, protectedTarget);
        }
        for (IndexedTargetAccessors accessors : plan.indexedTargetAccessors()) {
            clearIndexedTargets(mob, accessors, protectedTarget);
        }
    }

    private static ReflectionPlan discoverPlan(Class<?> concreteClass) {
        List<Field> entityDataAccessors = new ArrayList<>();
        List<Field> directTargetFields = new ArrayList<>();
        List<Field> targetArrays = new ArrayList<>();
        List<Method> targetGetters = new ArrayList<>();
        List<Method> targetSetters = new ArrayList<>();

        // Stops before Mob, so members declared by Mob and its superclasses are never scanned,
        // only those of its subclasses.
        for (Class<?> type = concreteClass; type != null && type != Mob.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                String normalized = field.getName().toLowerCase(Locale.ROOT);
                // Matching is a case-insensitive substring test, so names such as lastTargetId or
                // headTargets qualify.
                if (!normalized.contains("target")) {
                    continue;
                }

                tryMakeAccessible(field);

                // Accessor fields are kept even when static; array and plain fields must be
                // instance fields.
                if (EntityDataAccessor.class.isAssignableFrom(field.getType())) {
                    entityDataAccessors.add(field);
                } else if (!Modifier.isStatic(field.getModifiers()) && field.getType().isArray()) {
                    targetArrays.add(field);
                } else if (!Modifier.isStatic(field.getModifiers()) && isSupportedFieldTargetType(field.getType())) {
                    directTargetFields.add(field);
                }
            }

            for (Method method : type.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers())) {
                    continue;
                }

                String normalized = method.getName().toLowerCase(Locale.ROOT);
                if (!normalized.contains("target")) {
                    continue;
                }

                Class<?>[] parameters = method.getParameterTypes();
                // A getter must take one int and return a supported type; a setter must take an
                // int and a supported type; other signatures are ignored.
                if (parameters.length == 1 && parameters[0] == int.class && supportedTargetValue(method.getReturnType())) {
                    tryMakeAccessible(method);
                    targetGetters.add(method);
                } else if (parameters.length == 2 && parameters[0] == int.class && supportedClearValue(parameters[1])) {
                    tryMakeAccessible(method);
                    targetSetters.add(method);
                }
            }
        }

        List<IndexedTargetAccessors> indexedTargetAccessors = new ArrayList<>();
        // Getters without a setter are dropped, and several getters can end up sharing one setter.
        for (Method getter : targetGetters) {
            Method setter = findSetter(getter, targetSetters);
            if (setter != null) {
                indexedTargetAccessors.add(new IndexedTargetAccessors(getter, setter));
            }
        }

        return new ReflectionPlan(
                List.copyOf(entityDataAccessors),
                List.copyOf(directTargetFields),
                List.copyOf(targetArrays),
                List.copyOf(indexedTargetAccessors)
        );
    }

    private static void clearSyncedTarget(Mob mob, Field field, Predicate<Entity> protectedTarget) {
        try {
            // Static accessor fields are read with a null receiver.
            Object rawAccessor = field.get(Modifier.isStatic(field.getModifiers()) ? null : mob);
            if (!(rawAccessor instanceof EntityDataAccessor<?> accessor)) {
                return;
            }

            Object value = getEntityData(mob, accessor);
            Entity candidate = resolveCandidate(mob, value);
            if (candidate == null || !protectedTarget.test(candidate)) {
                return;
            }

            // With no declared type, the cleared form is chosen from the value's runtime class;
            // value is not null here, since a null value resolves to no candidate and returns
            // above.
            Object cleared = clearedValue(value, value == null ? Object.class : value.getClass());
            if (cleared != Unsupported.INSTANCE) {
                setEntityData(mob, accessor, cleared);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void clearDirectTarget(Mob mob, Field field, Predicate<Entity> protectedTarget) {
        try {
            Object value = field.get(mob);
            Entity candidate = resolveCandidate(mob, value);
            if (candidate == null || !protectedTarget.test(candidate)) {
                return;
            }

            Object cleared = clearedValue(value, field.getType());
            // Final fields are left as they are even when they hold a protected target.
            if (cleared != Unsupported.INSTANCE && !Modifier.isFinal(field.getModifiers())) {
                field.set(mob, cleared);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void clearArrayTargets(Mob mob, Field field, Predicate<Entity> protectedTarget) {
        try {
            Object array = field.get(mob);
            if (array == null || !field.getType().isArray()) {
                return;
            }

            // For int[] fields Array.get boxes each element and Array.set unboxes the cleared 0
            // back.
            int length = Array.getLength(array);
            for (int i = 0; i < length; i++) {
                Object value = Array.get(array, i);
                Entity candidate = resolveCandidate(mob, value);
                if (candidate == null || !protectedTarget.test(candidate)) {
                    continue;
                }

                Object cleared = clearedValue(value, field.getType().getComponentType());
                if (cleared != Unsupported.INSTANCE) {
                    Array.set(array, i, cleared);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void clearIndexedTargets(
            Mob mob,
            IndexedTargetAccessors accessors,
            Predicate<Entity> protectedTarget
    ) {
        Method getter = accessors.getter();
        Method setter = accessors.setter();

        // Each index has its own try, so a getter that throws for one index still lets the others
        // be checked.
        for (int index = 0; index < MAX_HEAD_INDEX; index++) {
            try {
                Object value = getter.invoke(mob, index);
                Entity candidate = resolveCandidate(mob, value);
                if (candidate == null || !protectedTarget.test(candidate)) {
                    continue;
                }

                // The cleared form follows the setter's second parameter type, not the getter's
                // return type.
                Object cleared = clearedValue(value, setter.getParameterTypes()[1]);
                if (cleared != Unsupported.INSTANCE) {
                    setter.invoke(mob, index, cleared);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Lowercases the getter name and swaps a leading "get" for "set"; an exact match wins at once,
     * e.g. getHeadTarget pairs with setheadtarget. Otherwise the first setter declared in the
     * getter's class, a superclass or a subclass of it is returned, or null if none. A getter
     * without the prefix only matches a setter overloading its own name.
     */
    private static Method findSetter(Method getter, List<Method> setters) {
        String getterName = getter.getName().toLowerCase(Locale.ROOT);
        String expectedSetterName = getterName.startsWith("get") ? "set" + getterName.substring(3) : getterName;

        Method fallback = null;
        for (Method setter : setters) {
            String setterName = setter.getName().toLowerCase(Locale.ROOT);
            if (setterName.equals(expectedSetterName)) {
                return setter;
            }

            boolean relatedClass = setter.getDeclaringClass().isAssignableFrom(getter.getDeclaringClass())
                    || getter.getDeclaringClass().isAssignableFrom(setter.getDeclaringClass());

            if (fallback == null && relatedClass) {
                fallback = setter;
            }
        }

        return fallback;
    }

    private static boolean isSupportedFieldTargetType(Class<?> type) {
        return supportedTargetValue(type);
    }

    private static boolean supportedTargetValue(Class<?> type) {
        return Entity.class.isAssignableFrom(type)
                || type == int.class
                || type == Integer.class
                || type == UUID.class
                || Optional.class.isAssignableFrom(type)
                || OptionalInt.class.isAssignableFrom(type);
    }

    private static boolean supportedClearValue(Class<?> type) {
        return supportedTargetValue(type);
    }

    private static Entity resolveCandidate(Mob mob, Object value) {
        if (value instanceof Entity entity) {
            return entity;
        }

        if (value instanceof Integer id) {
            // Ids of zero or below mean no target.
            if (id <= 0) {
                return null;
            }
            Entity target = mob.level().getEntity(id);
            // The returned entity's id is re-checked before it is accepted.
            return target != null && target.getId() == id ? target : null;
        }

        // UUIDs resolve only on a ServerLevel; on a client level a UUID value yields null and is
        // left alone.
        if (value instanceof UUID uuid && mob.level() instanceof ServerLevel serverLevel) {
            return serverLevel.getEntity(uuid);
        }

        if (value instanceof Optional<?> optional) {
            // Optionals are unwrapped recursively, so an Optional of an Integer or UUID is handled
            // like its content.
            return optional.map(inner -> resolveCandidate(mob, inner)).orElse(null);
        }

        if (value instanceof OptionalInt optionalInt) {
            // An empty OptionalInt falls back to 0 and so resolves to no target.
            int id = optionalInt.orElse(0);
            if (id <= 0) {
                return null;
            }
            Entity target = mob.level().getEntity(id);
            return target != null && target.getId() == id ? target : null;
        }

        return null;
    }

    /**
     * Checks run in order, so an Integer in an Object-typed slot gets 0, which resolveCandidate
     * reads as no target, while Entity and UUID slots get null. Anything else gets the Unsupported
     * sentinel, which callers use to tell a value that cannot be cleared from a legitimate null.
     */
    private static Object clearedValue(Object current, Class<?> declaredType) {
        if (declaredType == int.class || declaredType == Integer.class || current instanceof Integer) {
            return 0;
        }

        if (Optional.class.isAssignableFrom(declaredType) || current instanceof Optional<?>) {
            return Optional.empty();
        }

        if (OptionalInt.class.isAssignableFrom(declaredType) || current instanceof OptionalInt) {
            return OptionalInt.empty();
        }

        if (Entity.class.isAssignableFrom(declaredType) || current instanceof Entity) {
            return null;
        }

        if (declaredType == UUID.class || current instanceof UUID) {
            return null;
        }

        return Unsupported.INSTANCE;
    }

    /**
     * trySetAccessible reports failure by returning false and the catch covers a thrown exception;
     * members left inaccessible stay in the plan and fail later with IllegalAccessException, which
     * the clear methods ignore.
     */
    private static void tryMakeAccessible(Field field) {
        try {
            field.trySetAccessible();
        } catch (RuntimeException ignored) {
        }
    }

    private static void tryMakeAccessible(Method method) {
        try {
            method.trySetAccessible();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The raw accessor type lets a value of unknown type be read without a generic cast.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object getEntityData(Mob mob, EntityDataAccessor accessor) {
        return mob.getEntityData().get(accessor);
    }

    /**
     * The raw type lets the cleared value be written whatever the accessor's declared type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void setEntityData(Mob mob, EntityDataAccessor accessor, Object value) {
        mob.getEntityData().set(accessor, value);
    }

    private record ReflectionPlan(
            List<Field> entityDataAccessors,
            List<Field> directTargetFields,
            List<Field> targetArrays,
            List<IndexedTargetAccessors> indexedTargetAccessors
    ) {
    }

    private record IndexedTargetAccessors(Method getter, Method setter) {
    }

    /**
     * A sentinel distinct from null, since null is itself a valid cleared value.
     */
    private enum Unsupported {
        INSTANCE
    }
}
