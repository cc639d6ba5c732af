/*
 * Remembers each Mind's chosen profile selection and pushes it into the routing registry through
 * MindAIRoutingSelectionApplier, resolving ids against the catalog current at that moment. Because
 * selections are kept, refreshAll can re-resolve every Mind after the catalog changes, which
 * reloadGlobalProfiles does for the global instance. A null or empty selection removes both the
 * stored selection and the Mind's registry entries.
 */
package com.sx.sporeaimod.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * Server-side reconciliation point for selected runtime AI routes.
 *
 * <p>Resolves the selected profile ids against the profile catalog; a selected
 * provider profile that is missing maps to a placeholder target.</p>
 */
public final class MindAIRoutingRuntime {
    private static final MindAIRoutingRuntime GLOBAL = new MindAIRoutingRuntime(
            MindAIRoutingRegistry.global(),
            MindAIRoutingProfileConfig::get
    );

    private final MindAIRoutingRegistry registry;
    private final Supplier<MindAIRoutingProfileCatalog> catalogSupplier;
    /**
     * Needed by refreshAll, because the registry holds only resolved targets, not the ids required
     * to re-resolve them.
     */
    private final ConcurrentMap<UUID, MindAIRoutingSelection> selections = new ConcurrentHashMap<>();

    public MindAIRoutingRuntime(
            MindAIRoutingRegistry registry,
            Supplier<MindAIRoutingProfileCatalog> catalogSupplier
    ) {
        // Null arguments fall back to the global registry and the file-backed catalog, so a
        // runtime built with nulls shares registry state with global().
        this.registry = registry == null ? MindAIRoutingRegistry.global() : registry;
        this.catalogSupplier = catalogSupplier == null ? MindAIRoutingProfileConfig::get : catalogSupplier;
    }

    public static MindAIRoutingRuntime global() {
        return GLOBAL;
    }

    public void sync(UUID mindId, MindAIRoutingSelection selection) {
        if (mindId == null) {
            return;
        }
        if (selection == null || selection.isEmpty()) {
            selections.remove(mindId);
            registry.clear(mindId);
            return;
        }
        // Stored before applying, so a later refresh re-applies it even if the current catalog
        // lacks the referenced profiles.
        selections.put(mindId, selection);
        MindAIRoutingSelectionApplier.apply(mindId, selection, currentCatalog(), registry);
    }

    public void refreshAll() {
        refreshAll(currentCatalog());
    }

    public void clear(UUID mindId) {
        if (mindId == null) {
            return;
        }
        selections.remove(mindId);
        registry.clear(mindId);
    }

    public void clearAll() {
        selections.clear();
        registry.clearAll();
    }

    public static MindAIRoutingProfileCatalog reloadGlobalProfiles() {
        MindAIRoutingProfileCatalog reloaded = MindAIRoutingProfileConfig.reload();
        // Only the global runtime is refreshed; other instances keep routes resolved from the
        // older catalog until they are refreshed themselves.
        GLOBAL.refreshAll(reloaded);
        return reloaded;
    }

    private MindAIRoutingProfileCatalog currentCatalog() {
        MindAIRoutingProfileCatalog catalog = catalogSupplier.get();
        return catalog == null ? MindAIRoutingProfileCatalog.empty() : catalog;
    }

    private void refreshAll(MindAIRoutingProfileCatalog catalog) {
        MindAIRoutingProfileCatalog effective = catalog == null ? MindAIRoutingProfileCatalog.empty() : catalog;
        // Iterates the concurrent map's weakly consistent view, so a selection synced during the
        // loop may be missed here, though sync applies that selection itself.
        for (Map.Entry<UUID, MindAIRoutingSelection> entry : selections.entrySet()) {
            MindAIRoutingSelectionApplier.apply(entry.getKey(), entry.getValue(), effective, registry);
        }
    }
}
