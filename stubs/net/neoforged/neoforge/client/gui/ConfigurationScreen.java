// Stand-in for NeoForge 21.1: net.neoforged.neoforge.client.gui.ConfigurationScreen, the generic config screen and its section screens editing config values (saved when the top section closes).
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;
    private final TetraFunction<ConfigurationScreen, ModConfig.Type, ModConfig, Component, Screen> sectionScreen;

    public ConfigurationScreen(ModContainer mod, Screen parent,
                               TetraFunction<ConfigurationScreen, ModConfig.Type, ModConfig, Component, Screen> sectionScreen) {
        super(Component.translatable("neoforge.configuration.uitext.title", mod.getModId()));
        this.mod = mod;
        this.parent = parent;
        this.sectionScreen = sectionScreen;
    }

    /** One button per config file of the mod, opening its section screen. */
    @Override
    protected void init() {
        for (ModConfig config : ConfigTracker.INSTANCE.configs()) {
            if (!config.getModId().equals(mod.getModId())) continue;
            Component name = Component.literal(config.getFileName());
            addRenderableWidget(Button.builder(name, button -> {
                if (minecraft != null) minecraft.setScreen(sectionScreen.apply(this, config.getType(), config, name));
            }).width(150).build());
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @FunctionalInterface
    public interface TetraFunction<A, B, C, D, R> {
        R apply(A a, B b, C c, D d);
    }

    public static class ConfigurationSectionScreen extends Screen {
        protected final Context context;
        protected final Map<String, ConfigurationSectionScreen> sectionCache = new HashMap<>();
        protected boolean changed;
        private final List<Element> elements = new ArrayList<>();

        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
            super(title);
            ModConfigSpec spec = (ModConfigSpec) modConfig.getSpec();
            this.context = new Context(modConfig.getModId(), parent, modConfig, spec,
                    spec.getValues().entrySet(), spec.getSpec().valueMap(), List.of());
        }

        public ConfigurationSectionScreen(Context parentContext, Screen parent, Map<String, Object> valueSpecs, String key,
                                          Set<? extends UnmodifiableConfig.Entry> entrySet, Component title) {
            super(title);
            List<String> keylist = new ArrayList<>(parentContext.keylist());
            keylist.add(key);
            this.context = new Context(parentContext.modId(), parent, parentContext.modConfig(), parentContext.modSpec(),
                    entrySet, valueSpecs, List.copyOf(keylist));
        }

        /** Lists the section: one Element per value or sub-section, then the synthetic ones. */
        @Override
        protected void init() {
            elements.clear();
            for (UnmodifiableConfig.Entry entry : context.entries()) {
                String key = entry.getKey();
                Object raw = entry.getRawValue();
                Element element = null;
                if (raw instanceof UnmodifiableConfig subsection && context.valueSpecs().get(key) instanceof UnmodifiableConfig subconfig) {
                    element = createSection(key, subconfig, subsection);
                } else if (raw instanceof ModConfigSpec.EnumValue<?> value
                        && context.valueSpecs().get(key) instanceof ModConfigSpec.ValueSpec spec) {
                    element = enumElement(key, spec, value);
                } else if (raw instanceof ModConfigSpec.ConfigValue<?> value
                        && context.valueSpecs().get(key) instanceof ModConfigSpec.ValueSpec spec) {
                    element = valueElement(key, spec, value);
                }
                if (element != null) elements.add(element);
            }
            elements.addAll(createSyntheticValues());
            for (Element element : elements) {
                // Widgets are added at their builder positions, with no labels or scrolling list
                // as in NeoForge's screen.
                if (element.widget() != null) addRenderableWidget(element.widget());
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Element enumElement(String key, ModConfigSpec.ValueSpec spec, ModConfigSpec.EnumValue value) {
            return createEnumValue(key, spec, (Supplier) value, (Consumer) value::set);
        }

        /** A boolean cycles on a button; a number, a string or a list (elements split at commas) is typed into an edit box. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private Element valueElement(String key, ModConfigSpec.ValueSpec spec, ModConfigSpec.ConfigValue value) {
            Component name = getTranslationComponent(key, spec);
            Object current = value.get();
            if (current instanceof Boolean) {
                Button button = Button.builder(booleanMessage(name, (Boolean) current), b -> {
                    boolean next = !(Boolean) value.get();
                    value.set(next);
                    onChanged(key);
                    b.setMessage(booleanMessage(name, next));
                }).width(150).build();
                return new Element(name, getTooltipComponent(key, null), button, true);
            }
            // Long values find no parser here and get no editor, though NeoForge edits them. Lists
            // are typed comma-separated instead of in NeoForge's list screen, so a comma inside a
            // string element splits it in two.
            Function<String, Object> parser = current instanceof Integer ? Integer::valueOf : current instanceof Double ? Double::valueOf
                    : current instanceof String ? text -> text
                    : current instanceof List<?> ? text -> Arrays.stream(text.split(",")).map(String::strip).filter(e -> !e.isEmpty()).toList() : null;
            if (parser == null) return new Element(name, getTooltipComponent(key, spec.getRange()), null, true);
            EditBox box = new EditBox(font, 0, 0, 150, 20, name);
            box.setMaxLength(2048);
            box.setValue(current instanceof List<?> list ? list.stream().map(String::valueOf).collect(Collectors.joining(", ")) : String.valueOf(current));
            box.setResponder(text -> {
                try {
                    Object parsed = parser.apply(text);
                    if (spec.test(parsed) && !parsed.equals(value.get())) {
                        value.set(parsed);
                        onChanged(key);
                    }
                } catch (NumberFormatException ignored) {
                    // not a number yet: the value stays as it was
                }
            });
            return new Element(name, getTooltipComponent(key, spec.getRange()), box, true);
        }

        private static Component booleanMessage(Component name, boolean value) {
            return Component.translatable("options.generic_value", name, Component.translatable(value ? "options.on" : "options.off"));
        }

        /** A value of this section was set: on close the section saves, or marks its parent section changed. */
        protected void onChanged(String key) {
            changed = true;
        }

        protected Element createSection(String key, UnmodifiableConfig subconfig, UnmodifiableConfig subsection) {
            Component name = getTranslationComponent(key, null);
            return new Element(name, getTooltipComponent(key, null), Button.builder(name, button -> {
                if (minecraft != null) {
                    minecraft.setScreen(sectionCache.computeIfAbsent(key, ignored -> new ConfigurationSectionScreen(
                            context, this, subconfig.valueMap(), key, subsection.entrySet(), name)));
                }
            }).width(150).build(), false);
        }

        protected <T extends Enum<T>> Element createEnumValue(String key, ModConfigSpec.ValueSpec spec, Supplier<T> source, Consumer<T> target) {
            Button button = Button.builder(enumName(source.get()), b -> {
                T current = source.get();
                T[] constants = current.getDeclaringClass().getEnumConstants();
                // Every constant is cycled here without spec.test, whereas NeoForge offers only
                // the enum values the spec allows.
                T next = constants[(current.ordinal() + 1) % constants.length];
                target.accept(next);
                onChanged(key);
                b.setMessage(enumName(next));
            }).width(150).build();
            return new Element(getTranslationComponent(key, spec), getTooltipComponent(key, null), button, true);
        }

        private static Component enumName(Enum<?> value) {
            return value instanceof TranslatableEnum translatable ? translatable.getTranslatedName() : Component.literal(value.name());
        }

        protected Collection<? extends Element> createSyntheticValues() {
            return List.of();
        }

        private Component getTranslationComponent(String key, ModConfigSpec.ValueSpec spec) {
            String translation = spec != null && spec.getTranslationKey() != null
                    ? spec.getTranslationKey() : context.modId() + ".configuration." + key;
            return Component.translatableWithFallback(translation, key);
        }

        protected Component getTooltipComponent(String key, ModConfigSpec.Range<?> range) {
            Object raw = context.valueSpecs().get(key);
            String comment = raw instanceof ModConfigSpec.ValueSpec spec && spec.getComment() != null ? spec.getComment() : "";
            if (range != null) comment = comment.isEmpty() ? "Range: " + range : comment + "\nRange: " + range;
            return Component.translatableWithFallback(context.modId() + ".configuration." + key + ".tooltip", comment);
        }

        /** As NeoForge's: a changed sub-section marks its parent; a changed top section saves its config file. */
        @Override
        public void onClose() {
            if (changed) {
                if (context.parent() instanceof ConfigurationSectionScreen parent) parent.changed = true;
                else context.modSpec().save();
            }
            if (minecraft != null) minecraft.setScreen(context.parent());
        }

        public record Context(String modId, Screen parent, ModConfig modConfig, ModConfigSpec modSpec,
                              Set<? extends UnmodifiableConfig.Entry> entries, Map<String, Object> valueSpecs, List<String> keylist) {
        }

        public record Element(Component name, Component tooltip, AbstractWidget widget, boolean undoable) {
        }
    }
}
