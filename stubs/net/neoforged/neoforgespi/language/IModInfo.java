// Stand-in for NeoForge 21.1: net.neoforged.neoforgespi.language.IModInfo, a mod's id and version.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    /** The real type is Maven's ArtifactVersion; the mod only calls toString() on it. */
    Object getVersion();
}
