// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.goal.GoalSelector, runs prioritised goals that do not share flags.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        // Sorting keeps goals in ascending priority order, with lower numbers tried first.
        // Minecraft keeps them in insertion order and settles conflicts only through the priority
        // check.
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void tick() {
        for (Entry e : goals) {
            if (e.running && !e.goal.canContinueToUse()) {
                e.running = false;
                e.goal.stop();
            }
        }
        for (Entry e : goals) {
            if (e.running || !e.goal.canUse()) continue;
            EnumSet<Goal.Flag> wanted = e.goal.getFlags();
            boolean blocked = false;
            for (Entry other : goals) {
                if (other == e || !other.running) continue;
                boolean shared = other.goal.getFlags().stream().anyMatch(wanted::contains);
                if (shared && (other.priority <= e.priority || !other.goal.isInterruptable())) {
                    blocked = true;
                    break;
                }
            }
            if (blocked) continue;
            for (Entry other : goals) {
                if (other != e && other.running && other.goal.getFlags().stream().anyMatch(wanted::contains)) {
                    other.running = false;
                    other.goal.stop();
                }
            }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : goals) {
            if (e.running) e.goal.tick();
        }
    }
}
