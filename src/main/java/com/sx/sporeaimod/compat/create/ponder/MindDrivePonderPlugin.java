/*
 * Registers a Ponder plugin under the spore_ai namespace with a single storyboard,
 * mind_resonance_drive, built by MindDriveScenes.binding; PonderIndex only learns of the plugin
 * once register is called.
 */
package com.sx.sporeaimod.compat.create.ponder;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.resources.ResourceLocation;

public final class MindDrivePonderPlugin implements PonderPlugin {
    public static void register() {
        PonderIndex.addPlugin(new MindDrivePonderPlugin());
    }

    @Override
    public String getModId() {
        return "spore_ai";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // The scene id is built from getModId, so its namespace always matches the plugin's.
        helper.addStoryBoard(
                ResourceLocation.fromNamespaceAndPath(getModId(), "mind_resonance_drive"),
                "mind_resonance_drive",
                MindDriveScenes::binding
        );
    }
}
