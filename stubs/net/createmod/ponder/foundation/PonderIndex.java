// Stand-in for Ponder: net.createmod.ponder.foundation.PonderIndex, the list of registered Ponder plugins.
package net.createmod.ponder.foundation;

import net.createmod.ponder.api.registration.PonderPlugin;

import java.util.ArrayList;
import java.util.List;

public class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }
}
