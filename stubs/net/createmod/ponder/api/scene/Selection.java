// Stand-in for Ponder: net.createmod.ponder.api.scene.Selection, a set of positions in a scene.
package net.createmod.ponder.api.scene;

public interface Selection {
}
