/*
 * Rewrites catalog ids to their canonical form and adds a verfall profile when that entity is
 * registered but absent. It then rebuilds the allowed-summons config. canonicalizeId supplies the
 * mapping for both catalog and config ids, and isRegistered gates every addition on the entity
 * type registry. normalize calls ensureOfficialCombatSummons last, so the catalog pass reads
 * already rewritten ids.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * 在发现层把旧的或别名实体 ID（如"spore:axtwerfer"）改写为当前注册名（如"spore:hvindicator"），
 * 并把已注册的官方可部署单位补进允许召唤名单。
 */
public final class SporeBestiaryCompatibility {
    private SporeBestiaryCompatibility() {
    }

    /**
     * Mutates the given list: ids are rewritten in place and a profile may be appended, so the
     * list must accept add. A null list is ignored, and null or blank ids are left as they are.
     */
    public static void normalize(List<SporeEntityCatalog.SporeUnitProfile> target) {
        if (target == null) {
            return;
        }

        for (SporeEntityCatalog.SporeUnitProfile profile : target) {
            if (profile == null || profile.id == null || profile.id.isBlank()) {
                continue;
            }
            profile.id = canonicalizeId(profile.id);
        }

        // Lowercased set of catalog ids, used only to test whether spore:verfall is already
        // present.
        Set<String> existing = new HashSet<>();
        for (SporeEntityCatalog.SporeUnitProfile profile : target) {
            if (profile != null && profile.id != null) {
                existing.add(profile.id.toLowerCase(Locale.ROOT));
            }
        }

        // 目录里缺少已注册的 spore:verfall 时补上。
        if (isRegistered("spore:verfall") && existing.add("spore:verfall")) {
            target.add(new SporeEntityCatalog.SporeUnitProfile(
                    "spore:verfall",
                    "朽翼魔（Verfalldrache）",
                    "Calamity/空中/远程/机动/Omega",
                    "官方 Wiki：空中灾厄，主要进行远程攻击，拥有尸焦油、电击和音波三种头部攻击；完整双翼时可以飞行并围绕目标盘旋。官方 ID 为 spore:verfall。"));
        }

        ensureOfficialCombatSummons(target);
    }

    /** 规范化允许召唤名单，并合并目录中已注册的官方可部署单位。 */
    private static void ensureOfficialCombatSummons(List<SporeEntityCatalog.SporeUnitProfile> target) {
        // When ALLOWED_SUMMONS is null, nothing is read or written.
        if (HiveConfig.ALLOWED_SUMMONS == null) {
            return;
        }

        List<String> merged = new ArrayList<>();
        // Configured ids come first, in their own order, each canonicalized and kept only if
        // SporeUnitCatalog deems it deployable, its entity type is registered, and it is not
        // already listed ignoring case.
        for (String id : HiveConfig.ALLOWED_SUMMONS.get()) {
            if (id == null || id.isBlank()) {
                continue;
            }
            String canonicalId = canonicalizeId(id.trim());
            if (SporeUnitCatalog.isDeployableUnit(canonicalId)
                    && isRegistered(canonicalId)
                    && !containsIgnoreCase(merged, canonicalId)) {
                merged.add(canonicalId);
            }
        }

        // Catalog profiles whose entity is registered and whose tags start with an official tier
        // are appended after the configured ids.
        for (SporeEntityCatalog.SporeUnitProfile profile : target) {
            if (profile == null || profile.id == null || profile.tags == null) {
                continue;
            }
            if (isRegistered(profile.id)
                    && isOfficialDeployableTier(profile.tags)
                    && !containsIgnoreCase(merged, profile.id)) {
                merged.add(profile.id);
            }
        }

        // The merged list replaces the configured value, so configured ids that fail these checks
        // are dropped.
        HiveConfig.ALLOWED_SUMMONS.set(merged);
    }

    /**
     * The prefix includes the slash: "Calamity/空中/远程/机动/Omega" lowercases to "calamity/..." and
     * qualifies.
     */
    private static boolean isOfficialDeployableTier(String tags) {
        String t = tags.toLowerCase(Locale.ROOT);
        return t.startsWith("infected/")
                || t.startsWith("evolved/")
                || t.startsWith("hyper evolved/")
                || t.startsWith("experiment/")
                || t.startsWith("combat abnormal/")
                || t.startsWith("calamity/");
    }

    private static boolean containsIgnoreCase(List<String> values, String wanted) {
        for (String value : values) {
            if (value.equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null id gives an empty string. " Spore:Axtwerfer " becomes "spore:hvindicator", while an
     * unmapped id such as "Spore:Stahl" only becomes "spore:stahl".
     */
    public static String canonicalizeId(String id) {
        if (id == null) {
            return "";
        }
        // 已知别名映射到注册名；其余 ID 只做去空白与小写。
        return switch (id.trim().toLowerCase(Locale.ROOT)) {
            case "spore:inf_wandering_trader" -> "spore:inf_wanderer";
            case "spore:inf_adventurer" -> "spore:inf_player";
            case "spore:inf_scientist" -> "spore:inf_hazmat";
            case "spore:brotkatze" -> "spore:brot";
            case "spore:hexenmeister" -> "spore:hevoker";
            case "spore:phayres" -> "spore:busser";
            case "spore:verdathorn" -> "spore:thorn";
            case "spore:jagdhund" -> "spore:jagd";
            case "spore:nuckelavee" -> "spore:nuclea";
            case "spore:hollenhund" -> "spore:hollen";
            case "spore:groberfub" -> "spore:grober";
            case "spore:axtwerfer" -> "spore:hvindicator";
            case "spore:bioblob" -> "spore:biobloob";
            case "spore:gastgeber" -> "spore:gastgaber";
            case "spore:infested_construct", "spore:inf_construct" -> "spore:inf_contruct";
            case "spore:grakensenker" -> "spore:kraken";
            case "spore:stahlmorder" -> "spore:stahl";
            case "spore:verfalldrache" -> "spore:verfall";
            default -> id.trim().toLowerCase(Locale.ROOT);
        };
    }

    private static boolean isRegistered(String id) {
        // tryParse returns null for text that is not a valid resource location, which then counts
        // as unregistered instead of throwing.
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location != null && BuiltInRegistries.ENTITY_TYPE.containsKey(location);
    }
}
