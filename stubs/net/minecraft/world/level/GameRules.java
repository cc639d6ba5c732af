// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.GameRules, the per-world rule values (vanilla defaults).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", true);

    private final Map<Key<BooleanValue>, BooleanValue> booleans = new HashMap<>();

    public <T> T getRule(Key<T> key) {
        @SuppressWarnings("unchecked")
        T rule = (T) booleans.computeIfAbsent((Key<BooleanValue>) key, k -> new BooleanValue(k.defaultValue));
        return rule;
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        public String getId() {
            return id;
        }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * Ignores the server; vanilla also runs the rule's change callback with it.
         */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) {
            this.value = value;
        }
    }
}
