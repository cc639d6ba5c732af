// Stand-in for Ponder: net.createmod.ponder.api.scene.SceneBuilder, the scene being programmed (records nothing here).
package net.createmod.ponder.api.scene;

public interface SceneBuilder {
}
