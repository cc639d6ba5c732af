/*
 * Keeps a searchable list of spore units, used both to build prompts and to resolve free text to
 * entity ids. scan rebuilds the registered-name map from the entity registry and empties
 * KNOWLEDGE_BASE, which nothing in this class refills. Lookups build Candidate records from
 * profiles, registered names and the allowed-summon config. fuzzyMatchId then resolves a single
 * id, and selectAiCatalog renders a top-K list for the AI. Both collections are concurrent types,
 * so iterating them does not fail while scan clears or refills them.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.SporeCatalogAliases;
import com.sx.sporeaimod.ai.SporeCatalogSearch;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * 孢子生物知识库：scan 记下已注册的 spore:* 实体并清空知识库，随后由图鉴 mixin 合并官方 Wiki 资料；
 * AI 请求只拿到按玩家原话检索出的少量白名单候选。
 */
public final class SporeEntityCatalog {
    private static final String CATALOG_HEADER = "========== 【本地检索的孢子生物候选】 ==========";
    /**
     * Matches the first lowercase spore-namespaced id anywhere in the text.
     */
    private static final Pattern EXPLICIT_ID = Pattern.compile("spore:[a-z0-9_]+");
    /**
     * Descriptions longer than 90 characters are cut to 90 and followed by an ellipsis in the
     * prompt.
     */
    private static final int DESCRIPTION_LIMIT = 90;

    /**
     * Emptied by scan and read by profile and knownIds; no method here adds to it.
     */
    private static final List<SporeUnitProfile> KNOWLEDGE_BASE = new CopyOnWriteArrayList<>();
    /**
     * Maps each registered spore-namespace id string to its description text from the last scan.
     */
    private static final Map<String, String> REGISTERED_NAMES = new ConcurrentHashMap<>();

    private SporeEntityCatalog() {
    }

    /**
     * Mutable profile with public fields; any field may be null, and the lookups guard against
     * that.
     */
    public static class SporeUnitProfile {
        public String id;
        public String name;
        public String tags;
        public String description;

        public SporeUnitProfile(String id, String name, String tags, String description) {
            this.id = id;
            this.name = name;
            this.tags = tags;
            this.description = description;
        }
    }

    /**
     * The rendered prompt section and the number of candidates it lists; the text is empty and the
     * count 0 when nothing was selected.
     */
    public record CatalogSelection(String text, int count) {
    }

    /** 重新扫描实体注册表；知识库在返回时由 SporeEntityCatalogBestiaryMixin 填充。 */
    public static void scan() {
        KNOWLEDGE_BASE.clear();
        REGISTERED_NAMES.clear();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // Only the spore namespace is recorded; entities from other namespaces are ignored.
            if (id != null && "spore".equals(id.getNamespace())) {
                REGISTERED_NAMES.put(id.toString(), type.getDescription().getString());
            }
        }
    }

    /** 从玩家原话或 AI 字段中找出唯一对应的实体 ID；找不到时原样返回单个词（可能是不带命名空间的路径）。 */
    public static String fuzzyMatchId(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String lowered = text.trim().toLowerCase(Locale.ROOT);
        Matcher explicit = EXPLICIT_ID.matcher(lowered);
        // An explicit spore id anywhere in the text wins over every name match: "send
        // spore:stalker now" resolves to the canonical form of spore:stalker.
        if (explicit.find()) {
            return SporeBestiaryCompatibility.canonicalizeId(explicit.group());
        }
        List<SporeCatalogSearch.Candidate> candidates = candidates(knownIds());
        // Exact matches on the id path, display name or any alias are tried first, in candidate
        // order, before the looser explicitMatch search.
        for (SporeCatalogSearch.Candidate candidate : candidates) {
            String shortId = candidate.id().substring(candidate.id().indexOf(':') + 1);
            if (lowered.equals(shortId) || lowered.equalsIgnoreCase(candidate.name())
                    || candidate.aliases().stream().anyMatch(lowered::equalsIgnoreCase)) {
                return candidate.id();
            }
        }
        SporeCatalogSearch.Candidate matched = SporeCatalogSearch.explicitMatch(lowered, candidates);
        if (matched != null) {
            return matched.id();
        }
        // With no match, a single word is returned as a possible bare path, while text containing
        // a space gives null.
        return lowered.contains(" ") ? null : lowered;
    }

    public static String getLocalizedName(String entityId) {
        // Name precedence is the profile name, then the scanned description, then a live registry
        // lookup, then the id itself. An empty canonical id gives the fixed unknown-creature text.
        String id = SporeBestiaryCompatibility.canonicalizeId(entityId);
        if (id.isEmpty()) {
            return "未知生物";
        }
        SporeUnitProfile profile = profile(id);
        if (profile != null && profile.name != null && !profile.name.isBlank()) {
            return profile.name;
        }
        String scanned = REGISTERED_NAMES.get(id);
        if (scanned != null && !scanned.isBlank()) {
            return scanned;
        }
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location != null && BuiltInRegistries.ENTITY_TYPE.containsKey(location)) {
            return BuiltInRegistries.ENTITY_TYPE.get(location).getDescription().getString();
        }
        return id;
    }

    /** 只在允许召唤名单内按查询检索 top-K，渲染成提示词里的候选段。 */
    public static CatalogSelection selectAiCatalog(String query, int limit) {
        // Only allowed-summon ids become candidates for the top-K search.
        List<SporeCatalogSearch.Candidate> allowed = candidates(allowedIds());
        List<SporeCatalogSearch.Candidate> selected = SporeCatalogSearch.topK(query, allowed, limit);
        if (selected.isEmpty()) {
            return new CatalogSelection("", 0);
        }
        StringBuilder text = new StringBuilder(CATALOG_HEADER).append('\n')
                .append("以下是按玩家原话检索出的白名单候选；unit / wish_calamity 只能填写其中的精确 ID，标签含 Calamity 的是灾厄：\n");
        for (SporeCatalogSearch.Candidate candidate : selected) {
            text.append("- ").append(candidate.id()).append(" | ").append(candidate.name());
            if (!candidate.tags().isBlank()) {
                text.append(" | ").append(candidate.tags());
            }
            // Collapsing whitespace runs to single spaces keeps each candidate on one prompt line.
            String description = candidate.description().replaceAll("\\s+", " ").strip();
            if (!description.isEmpty()) {
                text.append(" | ").append(description.length() > DESCRIPTION_LIMIT
                        ? description.substring(0, DESCRIPTION_LIMIT) + "…" : description);
            }
            text.append('\n');
        }
        return new CatalogSelection(text.toString(), selected.size());
    }

    private static Set<String> allowedIds() {
        Set<String> ids = new LinkedHashSet<>();
        // Guards a config value that may not be set up yet; in that case the result is an empty
        // set.
        if (HiveConfig.ALLOWED_SUMMONS != null) {
            for (String id : HiveConfig.ALLOWED_SUMMONS.get()) {
                if (id != null && !id.isBlank()) {
                    ids.add(SporeBestiaryCompatibility.canonicalizeId(id));
                }
            }
        }
        return ids;
    }

    /**
     * Union of profile ids, scanned registry ids and allowed ids, inserted in that order with
     * duplicates removed. This order decides which candidate wins fuzzyMatchId's first pass.
     */
    private static Set<String> knownIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (SporeUnitProfile profile : KNOWLEDGE_BASE) {
            if (profile != null && profile.id != null && !profile.id.isBlank()) {
                ids.add(SporeBestiaryCompatibility.canonicalizeId(profile.id));
            }
        }
        ids.addAll(REGISTERED_NAMES.keySet());
        ids.addAll(allowedIds());
        return ids;
    }

    private static List<SporeCatalogSearch.Candidate> candidates(Set<String> ids) {
        List<SporeCatalogSearch.Candidate> result = new ArrayList<>(ids.size());
        for (String id : ids) {
            // Ids without a namespace separator are not turned into candidates.
            if (!id.contains(":")) {
                continue;
            }
            SporeUnitProfile profile = profile(id);
            String name = getLocalizedName(id);
            // When a profile has no tags, the built-in tactical role name is used instead.
            String tags = profile != null && profile.tags != null ? profile.tags : roleTag(id);
            String description = profile != null && profile.description != null ? profile.description : "";
            result.add(new SporeCatalogSearch.Candidate(id, name, tags, description,
                    SporeCatalogAliases.aliasesFor(id, name)));
        }
        return result;
    }

    private static SporeUnitProfile profile(String canonicalId) {
        for (SporeUnitProfile profile : KNOWLEDGE_BASE) {
            // Linear, case-insensitive scan; if ids repeat, the first matching profile wins.
            if (profile != null && profile.id != null && canonicalId.equalsIgnoreCase(profile.id)) {
                return profile;
            }
        }
        return null;
    }

    private static String roleTag(String id) {
        UnitTacticalRole role = SporeUnitCatalog.builtInTacticalRoleFor(id);
        // ARTILLERY is tagged Calamity/ARTILLERY, which the prompt header tells the AI marks a
        // calamity. Other roles use their bare name, and an unknown role gives an empty string.
        return role == null ? "" : role == UnitTacticalRole.ARTILLERY ? "Calamity/" + role.name() : role.name();
    }
}
