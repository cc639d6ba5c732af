// Stand-in for NeoForge 21.1: net.neoforged.neoforge.common.ModConfigSpec, a typed config layout backed by a night-config tree.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final UnmodifiableConfig spec;
    private final UnmodifiableConfig values;
    private final Map<List<String>, String> levelComments;
    private volatile CommentedConfig config = CommentedConfig.inMemory();
    private volatile ILoadedConfig loadedConfig;

    private ModConfigSpec(UnmodifiableConfig spec, UnmodifiableConfig values, Map<List<String>, String> levelComments) {
        this.spec = spec;
        this.values = values;
        this.levelComments = levelComments;
    }

    /** The tree of ValueSpec objects (sections are sub-configs). */
    public UnmodifiableConfig getSpec() {
        return spec;
    }

    /** The tree of ConfigValue objects (sections are sub-configs). */
    public UnmodifiableConfig getValues() {
        return values;
    }

    public boolean isLoaded() {
        return loadedConfig != null;
    }

    public void save() {
        ILoadedConfig loaded = loadedConfig;
        if (loaded != null) loaded.save();
    }

    @Override
    public void acceptConfig(ILoadedConfig loaded) {
        this.loadedConfig = loaded;
        this.config = loaded == null ? CommentedConfig.inMemory() : loaded.config();
    }

    @Override
    public void correct(CommentedConfig target) {
        correct(spec, target, new ArrayList<>());
    }

    /**
     * Keys in the target that the spec does not define are left in place here, whereas NeoForge's
     * correction removes such entries from the config.
     */
    private void correct(UnmodifiableConfig specs, CommentedConfig target, List<String> parent) {
        for (UnmodifiableConfig.Entry entry : specs.entrySet()) {
            List<String> path = new ArrayList<>(parent);
            path.add(entry.getKey());
            Object raw = entry.getRawValue();
            if (raw instanceof UnmodifiableConfig section) {
                if (!(target.get(path) instanceof Config)) target.set(path, target.createSubConfig());
                String comment = levelComments.get(path);
                if (comment != null) target.setComment(path, comment);
                correct(section, target, path);
            } else if (raw instanceof ValueSpec valueSpec) {
                Object current = target.get(path);
                if (!valueSpec.test(current)) target.set(path, valueSpec.correct(current));
                String comment = valueSpec.fullComment();
                if (comment != null) target.setComment(path, comment);
            }
        }
    }

    Object read(List<String> path) {
        return config.get(path);
    }

    void write(List<String> path, Object value) {
        config.set(path, value);
    }

    public static class Builder {
        private final Config storage = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Config valueTree = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> created = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private String comment;
        private String translation;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public Builder translation(String translationKey) {
            this.translation = translationKey;
            return this;
        }

        public Builder push(String path) {
            return push(List.of(path.split("\\.")));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) levelComments.put(List.copyOf(currentPath), comment);
            comment = null;
            // A translation key set before push is discarded in this stub, whereas NeoForge
            // records it as the section's translation key.
            translation = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " levels of " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> clazz = defaultValue instanceof List<?> ? List.class : defaultValue.getClass();
            return define(path, defaultValue, clazz::isInstance);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(fullPath(path), defaultValue), new ValueSpec(defaultValue, validator, null, comment, translation));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue),
                    new ValueSpec(defaultValue, v -> v instanceof Boolean, null, comment, translation));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue), rangeSpec(defaultValue, new Range<>(Integer.class, min, max)));
        }


        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue), rangeSpec(defaultValue, new Range<>(Double.class, min, max)));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> clazz = defaultValue.getDeclaringClass();
            EnumValue<V> value = new EnumValue<>(fullPath(path), defaultValue, clazz);
            ValueSpec spec = new ValueSpec(defaultValue.name(), v -> value.convert(v) != null, null,
                    comment == null ? "Allowed Values: " + allowed(clazz) : comment + "\nAllowed Values: " + allowed(clazz), translation);
            return add(value, spec);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return list(path, defaultValue, elementValidator, false);
        }

        /**
         * The newElementSupplier argument is ignored in this stub, whereas NeoForge keeps it for
         * creating new list entries.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return list(path, defaultValue, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return list(path, defaultValue, elementValidator, true);
        }

        /**
         * As in the other supplier overload, the element supplier is ignored here, unlike
         * NeoForge.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return list(path, defaultValue, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> list(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator, boolean allowEmpty) {
            List<? extends T> copy = List.copyOf(defaultValue);
            Predicate<Object> validator = v -> v instanceof List<?> list && (allowEmpty || !list.isEmpty())
                    && list.stream().allMatch(elementValidator);
            ValueSpec spec = new ValueSpec(copy, validator, null, comment, translation) {
                @Override
                Object correct(Object current) {
                    if (!(current instanceof List<?> list)) return getDefault();
                    List<Object> kept = new ArrayList<>();
                    for (Object element : list) if (elementValidator.test(element)) kept.add(element);
                    return kept.isEmpty() && !allowEmpty ? getDefault() : kept;
                }
            };
            return add(new ConfigValue<>(fullPath(path), copy), spec);
        }

        private ValueSpec rangeSpec(Object defaultValue, Range<?> range) {
            return new ValueSpec(defaultValue, range, range, comment, translation);
        }

        private static String allowed(Class<? extends Enum<?>> clazz) {
            return String.join(", ", Arrays.stream(clazz.getEnumConstants()).map(Enum::name).toList());
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(List.of(path.split("\\.")));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value, ValueSpec spec) {
            if (storage.contains(value.getPath())) throw new IllegalArgumentException("Config value " + value.getPath() + " is defined twice");
            storage.set(value.getPath(), spec);
            valueTree.set(value.getPath(), value);
            created.add(value);
            comment = null;
            translation = null;
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec built = new ModConfigSpec(storage, valueTree, Map.copyOf(levelComments));
            for (ConfigValue<?> value : created) value.spec = built;
            return built;
        }
    }

    public static class ValueSpec {
        private final Object defaultValue;
        private final Predicate<Object> validator;
        private final Range<?> range;
        private final String comment;
        private final String translationKey;

        ValueSpec(Object defaultValue, Predicate<Object> validator, Range<?> range, String comment, String translationKey) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.range = range;
            this.comment = comment;
            this.translationKey = translationKey;
        }

        public String getComment() {
            return comment;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> Range<V> getRange() {
            return (Range<V>) range;
        }

        public Object getDefault() {
            return defaultValue;
        }

        public boolean test(Object value) {
            return value != null && validator.test(value);
        }

        Object correct(Object current) {
            return range != null ? range.correct(current, defaultValue) : defaultValue;
        }

        String fullComment() {
            if (range == null) return comment;
            String rangeText = "Range: " + range;
            return comment == null ? rangeText : comment + "\n" + rangeText;
        }
    }

    public static class Range<V extends Comparable<? super V>> implements Predicate<Object> {
        private final Class<V> clazz;
        private final V min;
        private final V max;

        Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        @Override
        public boolean test(Object value) {
            V v = cast(value);
            return v != null && v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        Object correct(Object value, Object defaultValue) {
            V v = cast(value);
            if (v == null) return defaultValue;
            return v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : v;
        }

        private V cast(Object value) {
            if (!(value instanceof Number number)) return null;
            Object converted = clazz == Integer.class ? (Object) number.intValue() : (Object) number.doubleValue();
            return clazz.cast(converted);
        }

        @Override
        public String toString() {
            // Bounds are always printed as "min ~ max", whereas NeoForge writes a bound at the
            // type's extreme value as a one-sided range instead.
            return min + " ~ " + max;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public ModConfigSpec.ValueSpec getSpec() {
            return spec == null ? null : spec.spec.get(path);
        }

        /** The loaded value, or the default while no config is loaded or the stored value is unusable. */
        @Override
        public T get() {
            // While no config is loaded this stub falls back to the default, whereas NeoForge's
            // get throws IllegalStateException before loading.
            Object raw = spec == null ? null : spec.read(path);
            T value = raw == null ? null : convert(raw);
            return value == null ? defaultValue : value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            if (spec == null) throw new IllegalStateException("Config value " + path + " belongs to no built spec");
            spec.write(path, store(value));
        }

        public void save() {
            if (spec != null) spec.save();
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return defaultValue.getClass().isInstance(raw) || defaultValue instanceof List<?> && raw instanceof List<?> ? (T) raw : null;
        }

        Object store(T value) {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Boolean convert(Object raw) {
            if (raw instanceof Boolean b) return b;
            if (raw instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) return Boolean.parseBoolean(s);
            return null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Integer convert(Object raw) {
            return raw instanceof Number n ? n.intValue() : null;
        }
    }


    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Double defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Double convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : null;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(List<String> path, T defaultValue, Class<T> clazz) {
            super(path, defaultValue);
            this.clazz = clazz;
        }

        @Override
        T convert(Object raw) {
            if (clazz.isInstance(raw)) return clazz.cast(raw);
            if (raw instanceof String s) {
                for (T constant : clazz.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(s.trim())) return constant;
                }
            }
            if (raw instanceof Number n && n.intValue() >= 0 && n.intValue() < clazz.getEnumConstants().length) {
                return clazz.getEnumConstants()[n.intValue()];
            }
            return null;
        }

        @Override
        Object store(T value) {
            return value.name();
        }
    }
}
