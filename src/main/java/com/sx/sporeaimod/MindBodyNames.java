/*
 * Picks body display names: the default name, migration of one legacy stored variant, and the
 * label shown depending on whether details are visible.
 */
package com.sx.sporeaimod;

public final class MindBodyNames {
    public static final String ANNA = "Anna Beauveria";
    private static final String LEGACY_ANNA = "Anna Beauveria（安娜·博维里亚）";

    private MindBodyNames() {}

    public static String migrateLegacyName(String name, boolean initialNameAssigned, boolean playerNamed) {
        // Only a name that was assigned automatically and not chosen by a player is migrated.
        return initialNameAssigned && !playerNamed && LEGACY_ANNA.equals(name) ? ANNA : name;
    }

    public static String initialName(String current, String generated) {
        return current == null || current.isBlank() || current.equals(generated) ? ANNA : current;
    }

    public static String contextualName(String name, String generated, boolean human, boolean showDetails) {
        if (!showDetails) {
            // Without details, an unset or generated name is replaced by a generic label that
            // differs for human-form bodies.
            return name == null || name.isBlank() || name.equals(generated) ? human ? "心智娘" : "心智" : name;
        }
        return human ? name + "（人形）" : name;
    }
}
