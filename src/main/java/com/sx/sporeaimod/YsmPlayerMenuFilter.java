/*
 * Builds a filtered copy of a model map for the player menu, leaving out models whose name begins
 * with "calamity_" or is one of a fixed set of mind model names. A leading "ysm:" is stripped only
 * for the test; the copy keeps the original keys and the source map is left unchanged.
 */
package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class YsmPlayerMenuFilter {
    private YsmPlayerMenuFilter() {
    }

    /**
     * Exact names compared after the optional "ysm:" prefix is removed; there is no prefix or
     * case-insensitive matching here.
     */
    private static final Set<String> MIND_MODELS = Set.of(
            "mind_sample", "mind_symbiosis", "mind_visible_neck", "mind_symbiosis_reborn",
            "mind_symbiosis_wine_v1", "mind_symbiosis_wine_v2", "mind_symbiosis_wine_spring",
            "mind_symbiosis_wine_cape", "mind_symbiosis_wine_night", "mind_symbiosis_wine_kimono",
            "mind_symbiosis_wine_academy", "mind_symbiosis_wine_ranger", "mind_symbiosis_spore_mooncap",
            "mind_symbiosis_spore_dew", "mind_symbiosis_spore_rosette", "mind_symbiosis_umbrella_study",
            "mind_symbiosis_academy_study");

    /**
     * Returns a new LinkedHashMap in the source's iteration order, so the menu order survives the
     * filtering. Keys must be non-null because startsWith is called on each one. Example:
     * "ysm:mind_sample" and "mind_sample" are both dropped, but "other:mind_sample" is kept
     * because only the "ysm:" prefix is stripped.
     */
    public static <V> Map<String, V> visibleCopy(Map<String, V> source) {
        Map<String, V> visible = new LinkedHashMap<>();
        source.forEach((id, model) -> {
            String name = id.startsWith("ysm:") ? id.substring(4) : id;
            if (!name.startsWith("calamity_") && !MIND_MODELS.contains(name))
                visible.put(id, model);
        });
        return visible;
    }
}
