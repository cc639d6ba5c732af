/*
 * Moves the candidate creature catalog section to the end of a prompt, keeping the text before it
 * and the behavior rules in place. The section runs from the earlier of two catalog headers up to
 * the behavior header; if no catalog header is found, there is no behavior header, or the catalog
 * comes after it, the prompt is returned unchanged.
 */
package com.sx.sporeaimod.ai;

/**
 * Moves the creature catalog section that precedes the behavior rules to the
 * end of the prompt, so the stable part before it forms a reusable prefix.
 */
public final class PromptCacheLayoutOptimizer {
    private static final String TOP_K_CATALOG =
            "========== 【本地检索的孢子生物候选】 ==========";
    private static final String LEGACY_CATALOG =
            "========== 【孢子生物战术知识库】 ==========";
    private static final String BEHAVIOR =
            "========== 【行为与诚实准则（极其重要）】 ==========";

    private PromptCacheLayoutOptimizer() {}

    public static String optimize(String prompt) {
        if (prompt == null || prompt.isEmpty()) return prompt;
        int catalogStart = firstCatalogStart(prompt);
        if (catalogStart < 0) return prompt;
        int behaviorStart = prompt.indexOf(BEHAVIOR);
        // The catalog must come before the behavior header, since its end is taken as that
        // header's position.
        if (behaviorStart < 0 || catalogStart > behaviorStart) return prompt;
        int catalogEnd = behaviorStart;

        String catalog = prompt.substring(catalogStart, catalogEnd).trim();
        if (catalog.isEmpty()) return prompt;
        String before = prompt.substring(0, catalogStart);
        String after = prompt.substring(catalogEnd);
        StringBuilder out = new StringBuilder(before.length() + after.length() + catalog.length() + 4);
        out.append(before);
        // Adds a newline so the text before the catalog does not run into the behavior header.
        if (!before.isEmpty() && !before.endsWith("\n") && !after.startsWith("\n")) {
            out.append('\n');
        }
        out.append(after);
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
        // Output always ends with a line break, a blank line, the trimmed catalog and a final
        // newline.
        out.append('\n').append(catalog).append('\n');
        return out.toString();
    }

    private static int firstCatalogStart(String prompt) {
        int topK = prompt.indexOf(TOP_K_CATALOG);
        int legacy = prompt.indexOf(LEGACY_CATALOG);
        // When both headers occur, the earlier one starts the section.
        if (topK < 0) return legacy;
        if (legacy < 0) return topK;
        return Math.min(topK, legacy);
    }
}
