// Stand-in for Ponder: net.createmod.ponder.api.PonderPalette, named colours for scene overlays.
package net.createmod.ponder.api;

public enum PonderPalette {
    RED
}
