// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.attributes.AttributeSupplier, the base attribute values of an entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> values;

    AttributeSupplier(Map<Holder<Attribute>, Double> values) {
        this.values = Map.copyOf(values);
    }

    public static AttributeSupplier.Builder builder() {
        return new AttributeSupplier.Builder();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double value = values.get(attribute);
        if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return value;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return values.containsKey(attribute);
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();

        public AttributeSupplier.Builder add(Holder<Attribute> attribute) {
            values.put(attribute, attribute.value().getDefaultValue());
            return this;
        }

        public AttributeSupplier.Builder add(Holder<Attribute> attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        /**
         * The builder stays usable after build; vanilla freezes it, so a later add throws.
         */
        public AttributeSupplier build() {
            return new AttributeSupplier(values);
        }
    }
}
