// Stand-in for Minecraft 1.21.1: net.minecraft.advancements.AdvancementProgress, a player's done and remaining criteria of one advancement.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Iterable<String> criteriaNames) {
        for (String name : criteriaNames) criteria.put(name, false);
    }

    /**
     * Every criterion must be granted here; Minecraft instead checks requirement groups, where one
     * done criterion in each group is enough.
     */
    public boolean isDone() {
        return !criteria.isEmpty() && !criteria.containsValue(false);
    }

    public boolean grantProgress(String criterion) {
        if (!Boolean.FALSE.equals(criteria.get(criterion))) return false;
        criteria.put(criterion, true);
        return true;
    }

    public Iterable<String> getRemainingCriteria() {
        return criteria.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).toList();
    }

    public Iterable<String> getCompletedCriteria() {
        return List.copyOf(criteria.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).toList());
    }
}
