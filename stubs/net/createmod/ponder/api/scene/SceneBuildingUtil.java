// Stand-in for Ponder: net.createmod.ponder.api.scene.SceneBuildingUtil, position/selection/vector helpers for scenes.
package net.createmod.ponder.api.scene;

public interface SceneBuildingUtil {
    PositionUtil grid();

    SelectionUtil select();

    VectorUtil vector();
}
