// Stand-in for NeoForge 21.1: net.neoforged.neoforge.capabilities.Capabilities, NeoForge's built-in capability keys.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        public static final EntityCapability<IItemHandler, Void> ENTITY =
                EntityCapability.createVoid(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), IItemHandler.class);

        private ItemHandler() {
        }
    }
}
