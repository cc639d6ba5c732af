/*
 * Builds the Ponder scene that shows how to place, bind, power and unbind the drive on a 5 by 5
 * base plate. Each overlay text is followed by an idle slightly longer than its display time, so
 * the texts appear one after another. Kinetic speed on the shaft line is switched from 0 to 32 and
 * back to 0 to show the drive stopped, running and stopped again.
 */
package com.sx.sporeaimod.compat.create.ponder;

import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class MindDriveScenes {
    private MindDriveScenes() {
    }

    public static void binding(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("mind_resonance_drive", "Powering a Mind Resonance Drive");
        scene.configureBasePlate(0, 0, 5);

        // The drive sits at z 3, and the shafts fill z 1 and 2 to its north, next to the NORTH
        // face that the texts point at.
        BlockPos drive = util.grid().at(2, 1, 3);
        // The selection includes the drive itself, so each speed change applies to the drive and
        // its shafts together.
        Selection transmission = util.select().fromTo(2, 1, 1, 2, 1, 3);

        scene.showBasePlate();
        scene.idle(10);

        scene.world().showSection(util.select().position(drive), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().fromTo(2, 1, 1, 2, 1, 2), Direction.SOUTH);
        // Speed is zeroed before the first text so the shafts stay still until the binding step.
        scene.world().setKineticSpeed(transmission, 0);
        scene.overlay().showText(100)
                .text("Connect shafts to the protruding output face. The sealed rear does not transmit rotation.")
                .pointAt(util.vector().blockSurface(drive, Direction.NORTH))
                .placeNearTarget();
        // The 110-tick idle outlasts the 100-tick text by 10 ticks; the later texts keep the same
        // 10-tick margin.
        scene.idle(110);

        scene.overlay().showControls(util.vector().topOf(drive), Pointing.DOWN, 65).rightClick();
        scene.overlay().showText(100)
                .text("Right-click the drive to open its Mind binding screen.")
                .pointAt(util.vector().topOf(drive))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(110);
        scene.overlay().showText(140)
                .text("Use Refresh to update nearby candidates, select the intended Mind, then press Connect. The drive binds that exact Mind identity.")
                .pointAt(util.vector().topOf(drive))
                .placeNearTarget();
        scene.idle(150);

        // The value 32 matches the RPM stated in the next text.
        scene.world().setKineticSpeed(transmission, 32.0f);
        // The rotation indicator sits on the far shaft at z 1, at the end of the line.
        scene.effects().rotationDirectionIndicator(util.grid().at(2, 1, 1));
        scene.effects().indicateSuccess(drive);
        scene.overlay().showText(160)
                .text("A connected Mind Girl with available nutrient power supplies 32 RPM. Keep her loaded in the same dimension and within 32 blocks of the drive.")
                .pointAt(util.vector().blockSurface(drive, Direction.NORTH))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(170);

        scene.overlay().showText(140)
                .text("Available stress capacity comes from that Mind Girl. Nutrients pay for actual load; losing the connection or available power stops the output.")
                .pointAt(util.vector().centerOf(2, 1, 1))
                .placeNearTarget();
        scene.idle(150);

        scene.overlay().showControls(util.vector().topOf(drive), Pointing.DOWN, 65).rightClick();
        scene.overlay().showText(130)
                .text("Right-click the drive again and choose Unbind to disconnect its Mind and stop its power output.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().topOf(drive))
                .placeNearTarget()
                .attachKeyFrame();
        // Output stops 40 ticks into the 130-tick unbind text, and the remaining 100 ticks let
        // that text finish before the scene ends.
        scene.idle(40);
        scene.world().setKineticSpeed(transmission, 0);
        scene.idle(100);
        scene.markAsFinished();
    }
}
