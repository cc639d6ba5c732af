/*
 * Builds the list of search aliases for one catalog entity: the lowercased id without its "spore:"
 * prefix, the trimmed display name, and fixed extra names for two specific ids. The result is
 * immutable.
 */
package com.sx.sporeaimod.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SporeCatalogAliases {
    private SporeCatalogAliases() {}

    public static List<String> aliasesFor(String entityId, String displayName) {
        String id = entityId == null ? "" : entityId.trim().toLowerCase(Locale.ROOT);
        List<String> aliases = new ArrayList<>();
        // The prefix is stripped from the lowercased, trimmed id, so " Spore:Sieger" gives
        // "sieger". A null id becomes "" and adds no id alias.
        if (id.startsWith("spore:")) {
            aliases.add(id.substring("spore:".length()));
        }
        if (displayName != null && !displayName.isBlank()) {
            aliases.add(displayName.trim());
        }
        switch (id) {
            case "spore:sieger" -> aliases.addAll(List.of("攻城者", "强袭魔"));
            case "spore:hindenburg" -> aliases.addAll(List.of("兴登堡飞艇", "空堡", "空中堡垒"));
            default -> {}
        }
        // Duplicates are kept. A display name equal to the short id appears twice.
        return List.copyOf(aliases);
    }
}
