// Stand-in for NeoForge 21.1: net.neoforged.fml.IExtensionPoint, the marker of mod extension points.
package net.neoforged.fml;

public interface IExtensionPoint {
}
