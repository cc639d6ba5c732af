/*
 * Adds custom rows to the NeoForge configuration section screen by overriding how sections and
 * enum values become elements. The coreRaid section and the aiProviderPreset enum get null in
 * place of an element. The Personality section becomes a button to MindPersonalityScreen that can
 * only be clicked inside a world. The DeepSeek, Economy_Costs and War sections, when not empty,
 * become buttons that open dedicated screens with this screen as parent. Every other section or
 * enum is left to the parent class.
 */
package com.sx.sporeaimod;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class AIConfigurationSectionScreen extends ConfigurationScreen.ConfigurationSectionScreen {
    private static final String WAR_SECTION_KEY = "War";

    public AIConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
        super(parent, type, modConfig, title);
    }

    @Override
    protected Element createSection(String name, UnmodifiableConfig config, UnmodifiableConfig comments) {
        // Hidden from the generic config screen
        if ("coreRaid".equals(name)) return null;
        if ("Personality".equals(name)) {
            // Read once, when the row is built, so the label and the active flag describe the
            // moment the screen opened, not later world changes.
            boolean inWorld = Minecraft.getInstance().level != null;
            Button button = Button.builder(Component.literal(inWorld ? "打开 Mind Monitor → 人格剧本" : "已迁移至 Mind Monitor → 人格剧本"), ignored -> {
                // The click handler checks for a loaded world again, so the personality screen
                // never opens from the main menu even if the button somehow fires.
                if (Minecraft.getInstance().level != null) Minecraft.getInstance().setScreen(new MindPersonalityScreen());
            }).tooltip(Tooltip.create(Component.literal("已迁移至 Mind Monitor → 人格剧本"))).width(150).build();
            button.active = inWorld;
            return new Element(Component.literal("旧版全局人格"), Component.literal("已迁移至 Mind Monitor → 人格剧本"), button, false);
        }
        // Empty sections skip every custom branch below and are built by the parent class like any
        // other section.
        if ("DeepSeek".equals(name) && !config.isEmpty()) {
            return new Element(Component.translatable("spore_ai.configuration.DeepSeek"), getTooltipComponent(name, null), Button.builder(Component.translatable("spore_ai.configuration.DeepSeek.button"), button -> Minecraft.getInstance().setScreen(new AIConfigScreen(this))).tooltip(Tooltip.create(getTooltipComponent(name, null))).width(150).build(), false);
        }
        if ("Economy_Costs".equals(name) && !config.isEmpty()) {
            // A new economy screen is built on each click from the same context, config and
            // comment tree this section received.
            return new Element(Component.translatable("spore_ai.configuration.Economy_Costs"), getTooltipComponent(name, null), Button.builder(Component.translatable("spore_ai.configuration.Economy_Costs.button"), button -> Minecraft.getInstance().setScreen(new UnitEconomyConfigScreen(this, context, config, comments))).tooltip(Tooltip.create(getTooltipComponent(name, null))).width(150).build(), false);
        }
        if (WAR_SECTION_KEY.equals(name) && !config.isEmpty()) {
            // The War screen is stored in sectionCache under the section name, so repeated clicks
            // reopen the same instance instead of building a new one.
            return new Element(Component.translatable("spore_ai.configuration.War"), getTooltipComponent(name, null), Button.builder(Component.translatable("spore_ai.configuration.War.button"), button -> Minecraft.getInstance().setScreen(sectionCache.computeIfAbsent(name, ignored -> new WarConfigurationSectionScreen(this, context, config, comments)))).width(150).build(), false);
        }
        return super.createSection(name, config, comments);
    }

    @Override
    protected <T extends Enum<T>> Element createEnumValue(String name, ModConfigSpec.ValueSpec value, Supplier<T> getter, Consumer<T> setter) {
        // Returning null drops this enum from the generic list, while all other enums keep the
        // default editor.
        if ("aiProviderPreset".equals(name)) return null;
        return super.createEnumValue(name, value, getter, setter);
    }
}
