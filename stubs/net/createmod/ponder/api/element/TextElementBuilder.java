// Stand-in for Ponder: net.createmod.ponder.api.element.TextElementBuilder, configures a scene text box.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.PonderPalette;
import net.minecraft.world.phys.Vec3;

public interface TextElementBuilder {
    TextElementBuilder colored(PonderPalette color);

    TextElementBuilder pointAt(Vec3 vec);

    TextElementBuilder placeNearTarget();

    TextElementBuilder attachKeyFrame();

    TextElementBuilder text(String defaultText);
}
