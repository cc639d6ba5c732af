// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.state.StateDefinition, the properties of an owner and its interned states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.factory = factory;
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    /** The state whose every property takes its first value. */
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, property.getPossibleValues().get(0));
        return state(values);
    }

    S state(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(values);
        // States are made lazily on first request and cached here, whereas Minecraft builds every
        // property combination when the definition is created.
        return states.computeIfAbsent(key, k -> factory.create(owner, k));
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // A property added twice is skipped silently here, while Minecraft's builder
                // throws IllegalArgumentException for a duplicate property name.
                if (!properties.contains(property)) properties.add(property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
