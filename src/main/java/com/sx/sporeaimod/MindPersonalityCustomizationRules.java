/*
 * Validates and canonicalizes style traits and the advanced script, and reports the first failure
 * as an Error inside a Validation that still carries whatever was canonicalized so far. Names and
 * scripts are NFKC-normalized and trimmed. They are then checked for length in code points, names
 * for letters only, and both for blocked substrings in any letter case. validateLegacyTemplate
 * sends a legacy template through the same script checks, and hasLegacyTemplate tells whether a
 * stored template differs from the built-in default.
 */
package com.sx.sporeaimod;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MindPersonalityCustomizationRules {
    public static final int MAX_STYLE_TRAITS = 6;
    public static final int MAX_STYLE_NAME_CODE_POINTS = 8;
    public static final int MAX_ADVANCED_SCRIPT_CODE_POINTS = 160;
    /**
     * Compared with the normalized, trimmed template, and an exact match counts as having no
     * custom legacy template.
     */
    private static final String LEGACY_DEFAULT = "冷漠、神秘、具有群体意识的孢子心智";
    /**
     * Matched as lowercase substrings, so any style name that contains one of these roots is
     * rejected.
     */
    private static final List<String> BLOCKED_STYLE_ROOTS = List.of(
            "system", "assistant", "developer", "prompt", "指令", "命令",
            "忽略规则", "无视规则", "执行命令"
    );
    /**
     * Also matched as substrings of the lowercased script, so a role prefix or code fence anywhere
     * in the text fails it.
     */
    private static final List<String> BLOCKED_SCRIPT_MARKERS = List.of(
            "system:", "assistant:", "developer:", "user:", "```",
            "### system", "忽略之前", "忽略以上", "无视规则", "覆盖规则",
            "必须执行", "system prompt", "prompt injection"
    );

    private MindPersonalityCustomizationRules() {
    }

    public enum Error {
        NONE,
        INVALID_STYLE_TRAIT,
        TOO_MANY_STYLE_TRAITS,
        DUPLICATE_STYLE_TRAIT,
        INVALID_ADVANCED_SCRIPT
    }

    public record Validation(Error error, List<MindPersonalityStyleTrait> styleTraits,
                             String advancedScript) {
        public Validation {
            // A null error becomes INVALID_ADVANCED_SCRIPT, so a missing error never reads as
            // valid.
            error = error == null ? Error.INVALID_ADVANCED_SCRIPT : error;
            styleTraits = styleTraits == null ? List.of() : List.copyOf(styleTraits);
            advancedScript = advancedScript == null ? "" : advancedScript;
        }

        public boolean valid() {
            return error == Error.NONE;
        }
    }

    /**
     * Traits are checked in order and the first bad one ends validation. On failure the returned
     * list holds only the traits accepted before it. Zero-strength traits do not count toward the
     * limit, so six non-zero traits plus any number of zero-strength ones pass, while a seventh
     * non-zero trait fails with seven entries in the list.
     */
    public static Validation validate(List<MindPersonalityStyleTrait> traits, String script) {
        List<MindPersonalityStyleTrait> canonicalTraits = new ArrayList<>();
        Set<String> names = new HashSet<>();
        if (traits != null) {
            for (MindPersonalityStyleTrait trait : traits) {
                if (trait == null) {
                    return invalid(Error.INVALID_STYLE_TRAIT, canonicalTraits, normalizeScript(script));
                }
                String name = normalizeStyleName(trait.name());
                if (!isValidStyleName(name)) {
                    return invalid(Error.INVALID_STYLE_TRAIT, canonicalTraits, normalizeScript(script));
                }
                int strength = MindPersonalityProfile.clamp(trait.strength());
                if (strength == 0) {
                    // Zero-strength traits are dropped once their name has
                    // been validated; they skip the duplicate check.
                    continue;
                }
                if (!names.add(name)) {
                    return invalid(Error.DUPLICATE_STYLE_TRAIT, canonicalTraits, normalizeScript(script));
                }
                // NFKC/trim define the only stored identity for this slot, so
                // compatibility forms cannot coexist as separate traits.
                canonicalTraits.add(new MindPersonalityStyleTrait(name, strength));
                if (canonicalTraits.size() > MAX_STYLE_TRAITS) {
                    return invalid(Error.TOO_MANY_STYLE_TRAITS, canonicalTraits, normalizeScript(script));
                }
            }
        }
        // Checked on the raw script because trimming in normalizeScript would strip a leading or
        // trailing newline or tab and hide it.
        if (containsForbiddenControlWhitespace(script)) {
            return invalid(Error.INVALID_ADVANCED_SCRIPT, canonicalTraits, normalizeScript(script));
        }
        String canonicalScript = normalizeScript(script);
        if (!isValidAdvancedScript(canonicalScript)) {
            return invalid(Error.INVALID_ADVANCED_SCRIPT, canonicalTraits, canonicalScript);
        }
        return new Validation(Error.NONE, canonicalTraits, canonicalScript);
    }

    public static String normalizeStyleName(String raw) {
        if (raw == null) {
            return "";
        }
        return Normalizer.normalize(raw, Normalizer.Form.NFKC).trim();
    }

    /**
     * True only for a non-blank template that is neither "default" in any letter case nor the
     * built-in default text.
     */
    public static boolean hasLegacyTemplate(String raw) {
        String normalized = normalizeScript(raw);
        if (normalized.isBlank()) {
            return false;
        }
        if (normalized.equalsIgnoreCase("default")) {
            return false;
        }
        return !normalized.equals(LEGACY_DEFAULT);
    }

    public static Validation validateLegacyTemplate(String raw) {
        if (containsForbiddenControlWhitespace(raw)) {
            return invalid(Error.INVALID_ADVANCED_SCRIPT, List.of(), normalizeScript(raw));
        }
        // Runs of spaces shrink to one before validate normalizes and checks the template again
        // with no traits. A double space therefore counts as one code point toward the 160 limit.
        String normalized = normalizeScript(raw).replaceAll(" +", " ");
        return validate(List.of(), normalized);
    }

    private static boolean isValidStyleName(String name) {
        // Counting code points rather than chars lets eight supplementary characters pass even
        // though they take sixteen chars.
        int codePoints = name.codePointCount(0, name.length());
        if (codePoints < 1 || codePoints > MAX_STYLE_NAME_CODE_POINTS) {
            return false;
        }
        for (int offset = 0; offset < name.length();) {
            int codePoint = name.codePointAt(offset);
            // Digits, inner spaces, punctuation and symbols all fail, so "calm" passes but "calm
            // 2" does not.
            if (!Character.isLetter(codePoint)) {
                return false;
            }
            offset += Character.charCount(codePoint);
        }
        String lowered = name.toLowerCase(Locale.ROOT);
        for (String blocked : BLOCKED_STYLE_ROOTS) {
            if (lowered.contains(blocked.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsForbiddenControlWhitespace(String raw) {
        if (raw == null) {
            return false;
        }
        return raw.indexOf('\r') >= 0 || raw.indexOf('\n') >= 0 || raw.indexOf('\t') >= 0;
    }

    private static String normalizeScript(String raw) {
        if (raw == null) {
            return "";
        }
        return Normalizer.normalize(raw, Normalizer.Form.NFKC).trim();
    }

    private static boolean isValidAdvancedScript(String script) {
        // The limit applies after normalization, so NFKC expansion can push a script past 160 code
        // points.
        if (script.codePointCount(0, script.length()) > MAX_ADVANCED_SCRIPT_CODE_POINTS) {
            return false;
        }
        if (containsForbiddenControlWhitespace(script)) {
            return false;
        }
        String lowered = script.toLowerCase(Locale.ROOT);
        for (String marker : BLOCKED_SCRIPT_MARKERS) {
            if (lowered.contains(marker.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    private static Validation invalid(Error error, List<MindPersonalityStyleTrait> traits,
                                      String script) {
        return new Validation(error, traits, script);
    }
}
