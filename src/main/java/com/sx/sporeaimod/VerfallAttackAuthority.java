/*
 * Uses reflection to find the mob that owns an attack goal and treats that mob's getTarget() as
 * the authoritative target. It also reads and clears three per-head target ids through public
 * getter/setter pairs on the mob. What reflection finds is stored per concrete class in two
 * ConcurrentHashMaps via computeIfAbsent, so each class is inspected once and later calls only
 * invoke cached members. When reflection fails, the methods return null, -1, 0 or false instead of
 * throwing.
 */
package com.sx.sporeaimod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * 攻击 goal 的目标以其所属 mob 的当前目标为准。
 * 每个具体类的 mob 字段和头部目标访问方法只反射解析一次并缓存。
 */
public final class VerfallAttackAuthority {
    /**
     * A class with no Mob-typed field still gets a cached plan whose field is null, so it is not
     * searched again.
     */
    private static final ConcurrentHashMap<Class<?>, GoalPlan> GOAL_PLANS = new ConcurrentHashMap<>();
    /**
     * A cached head plan can hold fewer than three getter/setter pairs if some methods are
     * missing.
     */
    private static final ConcurrentHashMap<Class<?>, HeadPlan> HEAD_PLANS = new ConcurrentHashMap<>();

    private VerfallAttackAuthority() {
    }

    /**
     * Returns null when the goal has no readable Mob field or the mob has no target.
     */
    public static Entity currentTarget(Object goal) {
        Mob mob = resolveMob(goal);
        return mob == null ? null : mob.getTarget();
    }

    public static boolean canContinueGoal(Object goal, Entity cachedTarget) {
        Mob mob = resolveMob(goal);
        if (mob == null || cachedTarget == null) return false;
        LivingEntity authoritativeTarget = mob.getTarget();
        // The check compares by identity. If the mob switched targets, even to an equal-looking
        // entity, the goal stops; it also stops for dead targets and targets the protection rules
        // deny.
        return authoritativeTarget != null
                && authoritativeTarget.isAlive()
                && authoritativeTarget == cachedTarget
                && !SporeTargetProtection.shouldDenyVerfallAttack(mob, authoritativeTarget);
    }

    /** 清除各头部保存的、被目标保护规则拒绝的目标 ID；返回清除的数量。仅在服务端生效。 */
    public static int clearExactHeadTargets(Mob mob) {
        // The pattern binding supplies the ServerLevel that clearRejected uses to look up entities
        // by id.
        if (mob == null || !(mob.level() instanceof ServerLevel level)) return 0;
        HeadPlan plan = HEAD_PLANS.computeIfAbsent(mob.getClass(), VerfallAttackAuthority::discoverHeadPlan);
        return plan.clearRejected(mob, level);
    }

    /** 读取三个头部的目标 ID；访问方法不全时返回全为 -1 的快照。 */
    public static HeadTargetSnapshot snapshotExactHeadTargets(Mob mob) {
        if (mob == null) return HeadTargetSnapshot.EMPTY;
        HeadPlan plan = HEAD_PLANS.computeIfAbsent(mob.getClass(), VerfallAttackAuthority::discoverHeadPlan);
        return plan.snapshot(mob);
    }

    private static Mob resolveMob(Object goal) {
        if (goal == null) return null;
        GoalPlan plan = GOAL_PLANS.computeIfAbsent(goal.getClass(), VerfallAttackAuthority::discoverGoalPlan);
        return plan.readMob(goal);
    }

    /**
     * Walks from the concrete class up to, but not including, Object. Subclass fields are checked
     * before superclass fields. A non-static Mob-typed field named "mob" or "dragon" (any case)
     * wins at once; otherwise the first Mob-typed field seen is used.
     */
    private static GoalPlan discoverGoalPlan(Class<?> concreteClass) {
        Field fallback = null;
        for (Class<?> type = concreteClass; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Mob.class.isAssignableFrom(field.getType())) continue;
                tryMakeAccessible(field);
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (name.equals("mob") || name.equals("dragon")) return new GoalPlan(field);
                if (fallback == null) fallback = field;
            }
        }
        return new GoalPlan(fallback);
    }

    /**
     * Order matters: snapshot reads index 0, 1 and 2 as electrical, sonic and tar. If a pair is
     * missing, the indices would shift, so snapshot needs all three while clearRejected works on
     * whatever pairs were found.
     */
    private static HeadPlan discoverHeadPlan(Class<?> concreteClass) {
        List<HeadAccess> accesses = new ArrayList<>(3);
        addHeadAccess(concreteClass, accesses, "getElectricalTargetId", "setElectricalTargetId");
        addHeadAccess(concreteClass, accesses, "getSonicDataId", "setSonicTargetId");
        addHeadAccess(concreteClass, accesses, "getTarDataId", "setTarTargetId");
        return new HeadPlan(List.copyOf(accesses));
    }

    /**
     * getMethod finds only public methods, inherited ones included. If either method of a pair is
     * missing, that head is skipped.
     */
    private static void addHeadAccess(Class<?> type, List<HeadAccess> accesses, String getterName, String setterName) {
        try {
            Method getter = type.getMethod(getterName);
            Method setter = type.getMethod(setterName, int.class);
            tryMakeAccessible(getter);
            tryMakeAccessible(setter);
            accesses.add(new HeadAccess(getter, setter));
        } catch (NoSuchMethodException | RuntimeException ignored) {
        }
    }

    /**
     * trySetAccessible returns false instead of throwing when access is refused. A field that
     * stays inaccessible shows up later as an IllegalAccessException, which readMob turns into
     * null.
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

    public record HeadTargetSnapshot(int electricalTargetId, int sonicTargetId, int tarTargetId) {
        /**
         * All three ids are -1, so consensusTargetId on this value gives -1.
         */
        private static final HeadTargetSnapshot EMPTY = new HeadTargetSnapshot(-1, -1, -1);

        /** 三个头部目标 ID 相同且大于 0 时返回该 ID；否则返回 -1。 */
        public int consensusTargetId() {
            return electricalTargetId > 0
                    && electricalTargetId == sonicTargetId
                    && electricalTargetId == tarTargetId
                    ? electricalTargetId
                    : -1;
        }
    }

    private record GoalPlan(Field mobField) {
        Mob readMob(Object goal) {
            if (mobField == null) return null;
            try {
                Object value = mobField.get(goal);
                return value instanceof Mob mob ? mob : null;
            } catch (IllegalAccessException | RuntimeException ignored) {
                return null;
            }
        }
    }

    private record HeadPlan(List<HeadAccess> accesses) {
        /**
         * Sums one per head that was cleared, so the result ranges from 0 to the number of heads
         * found.
         */
        int clearRejected(Mob mob, ServerLevel level) {
            int cleared = 0;
            for (HeadAccess access : accesses) {
                cleared += access.clearRejected(mob, level);
            }
            return cleared;
        }

        HeadTargetSnapshot snapshot(Mob mob) {
            // This guard keeps a partial plan from reporting a shifted head as the wrong one.
            if (accesses.size() != 3) return HeadTargetSnapshot.EMPTY;
            return new HeadTargetSnapshot(
                    accesses.get(0).readTargetId(mob),
                    accesses.get(1).readTargetId(mob),
                    accesses.get(2).readTargetId(mob));
        }
    }

    private record HeadAccess(Method getter, Method setter) {
        int readTargetId(Mob mob) {
            try {
                Object raw = getter.invoke(mob);
                // A getter that returns something other than a Number counts as no target (-1).
                return raw instanceof Number number ? number.intValue() : -1;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return -1;
            }
        }

        int clearRejected(Mob mob, ServerLevel level) {
            try {
                int targetId = readTargetId(mob);
                // A negative id means that head has no target, so no lookup or protection check is
                // made.
                if (targetId < 0) return 0;
                Entity target = level.getEntity(targetId);
                if (!SporeTargetProtection.shouldDenyVerfallAttack(mob, target)) return 0;
                // Writes -1, the same no-target value that readTargetId and the snapshot use.
                setter.invoke(mob, -1);
                return 1;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return 0;
            }
        }
    }
}
