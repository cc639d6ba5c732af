// Stand-in for NeoForge 21.1: net.neoforged.fml.config.IConfigSpec, a config layout that can fix and accept a loaded config.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** Fills missing or invalid values of the config with defaults and sets the comments. */
    void correct(CommentedConfig config);

    /** Makes the spec read and write the given loaded config (null unloads it). */
    void acceptConfig(ILoadedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
