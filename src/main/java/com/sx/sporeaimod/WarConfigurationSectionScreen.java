/*
 * Builds a NeoForge config screen for the "War" section, listing that section's entries from the
 * specs and values the caller passes in. It also adds one synthetic entry: a button that opens a
 * nested section screen for "coreRaid", whose specs and values come from the stored context.
 */
package com.sx.sporeaimod;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.ConfigurationScreen.ConfigurationSectionScreen;

final class WarConfigurationSectionScreen extends ConfigurationSectionScreen {
    /**
     * Kept so createSyntheticValues can read the "coreRaid" specs and mod values after
     * construction.
     */
    private final Context rootContext;

    WarConfigurationSectionScreen(
        Screen parent,
        Context context,
        UnmodifiableConfig rootSpecs,
        UnmodifiableConfig rootValues) {
        super(
            context,
            parent,
            rootSpecs.valueMap(),
            "War",
            rootValues.entrySet(),
            Component.translatable("spore_ai.configuration.War"));
        this.rootContext = context;
    }

    @Override
    protected Collection<? extends Element> createSyntheticValues() {
        Object rawSpecs =
            rootContext.valueSpecs().get("coreRaid");
        // If "coreRaid" has no spec subsection, no synthetic entry is added and the screen shows
        // only the normal War entries.
        if (!(rawSpecs instanceof UnmodifiableConfig specs)) {
            return List.of();
        }
        UnmodifiableConfig values = (UnmodifiableConfig) rootContext
            .modSpec()
            .getValues()
            .get("coreRaid");
        return List.of(new Element(
            Component.translatable("spore_ai.configuration.coreRaid"),
            Component.translatable("spore_ai.configuration.coreRaid.tooltip"),
            Button.builder(
                    Component.translatable("spore_ai.configuration.coreRaid.button"),
                    button -> Minecraft.getInstance().setScreen(
                        sectionCache.computeIfAbsent(
                            "coreRaid",
                            ignored -> new ConfigurationSectionScreen(
                                rootContext,
                                this,
                                specs.valueMap(),
                                "coreRaid",
                                values.entrySet(),
                                Component.translatable("spore_ai.configuration.coreRaid")))))
                .width(150)
                .build(),
            false));
    }
}
