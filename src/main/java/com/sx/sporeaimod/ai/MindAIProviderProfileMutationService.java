/*
 * Edits the providerProfiles object of the routing-profiles JSON in place: each change reads the
 * whole file, alters one entry in the parsed tree, writes the whole tree back through a temporary
 * file, and only then reloads the runtime. upsert and delete are synchronized on the class, so two
 * edits from these methods cannot interleave their read and write. listSafe reads the loaded
 * catalog rather than the file, so it reflects the last reload. Every outcome is a MutationResult
 * whose Reason says which check stopped it.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.MindAIProviderProfileMutationResult.Reason;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Writes the provider profiles of config/spore_ai/ai_routing_profiles.json for the in-game editor.
 *
 * <p>The caller has already checked the operator permission. Other entries and unknown fields of the
 * file are kept; a blank replacement key keeps the stored apiKey/apiKeyEnv; a profile that a Mind still
 * uses cannot be deleted. After each write the catalog is reloaded and bound Minds are re-applied.
 * Keys never leave the server: listSafe only reports whether a key is set.</p>
 */
public final class MindAIProviderProfileMutationService {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * matches() needs the whole id to fit, so 'deepseek-main' passes while 'my profile' fails on
     * the space and a 65-character id fails on length.
     */
    private static final Pattern PROFILE_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");
    private static final String PROVIDERS = "providerProfiles";

    private MindAIProviderProfileMutationService() {
    }

    /**
     * Checks run in order: id format, required fields, readable file, then a key for new profiles;
     * nothing is written until all pass. publicModelName may be blank.
     */
    public static synchronized MindAIProviderProfileMutationResult upsert(MindAIProviderProfileDraft draft) {
        // A null draft gives an id that fails PROFILE_ID, so the draft accessors below are never
        // called on null.
        String id = draft == null ? "" : draft.profileId();
        if (!PROFILE_ID.matcher(id).matches()) {
            return result(Reason.INVALID_PROFILE_ID, id, "保存失败：配置标识必须为 1-64 个英文字母、数字、点、下划线或连字符。");
        }
        if (draft.displayName().isBlank() || draft.providerPreset().isBlank()
                || draft.apiUrl().isBlank() || draft.model().isBlank()) {
            return result(Reason.MISSING_FIELDS, id, "保存失败：必须完整填写配置标识、显示名称、供应商、API 地址和模型。");
        }
        JsonObject root = readRoot();
        if (root == null) {
            return result(Reason.IO_ERROR, id, "保存失败：无法读取 ai_routing_profiles.json，请检查文件格式。");
        }
        JsonObject providers = providers(root);
        // Matches on the trimmed key, so an entry stored as ' main ' is found for id 'main' and is
        // later re-stored under the trimmed key.
        String existingKey = findKey(providers, id);
        // Only a new profile must bring a key; an existing one may keep its stored apiKey or
        // apiKeyEnv.
        if (existingKey == null && draft.replacementApiKey().isBlank()) {
            return result(Reason.MISSING_API_KEY, id, "保存失败：新建独立 AI 配置必须填写自己的 API 密钥（Key）。");
        }
        // Starts from a deep copy of the stored entry, so fields the editor does not know are
        // carried into the new entry.
        JsonObject profile = existingKey == null ? new JsonObject() : providers.getAsJsonObject(existingKey).deepCopy();
        // Stored upper-case, so 'deepseek' from the editor is written as 'DEEPSEEK'.
        profile.addProperty("providerPreset", draft.providerPreset().toUpperCase(Locale.ROOT));
        profile.addProperty("apiUrl", draft.apiUrl());
        if (!draft.replacementApiKey().isBlank()) {
            profile.addProperty("apiKey", draft.replacementApiKey());
            // A new literal key replaces any environment-variable reference, so the two never both
            // remain after a key change.
            profile.remove("apiKeyEnv");
        }
        profile.addProperty("model", draft.model());
        profile.addProperty("displayName", draft.displayName());
        profile.addProperty("publicModelName", draft.publicModelName());
        // When the stored key differed from the id only by whitespace, the old entry is dropped so
        // the profile is not kept twice.
        if (existingKey != null && !existingKey.equals(id)) {
            providers.remove(existingKey);
        }
        providers.add(id, profile);
        if (!write(root)) {
            return result(Reason.IO_ERROR, id, "保存失败：无法写入 ai_routing_profiles.json。");
        }
        // Reloads only after a successful write, so the runtime reloads from the file just
        // written.
        MindAIRoutingRuntime.reloadGlobalProfiles();
        return result(Reason.OK, id, "已保存独立 AI 配置「" + draft.displayName() + "」，已绑定的心智将使用新配置。");
    }

    /**
     * The in-use check runs against the caller's set before the file is read, so a bound profile
     * is refused even when the file is broken; a null set skips the check.
     */
    public static synchronized MindAIProviderProfileMutationResult delete(String profileId, Set<String> referencedProfileIds) {
        String id = profileId == null ? "" : profileId.trim();
        if (!PROFILE_ID.matcher(id).matches()) {
            return result(Reason.INVALID_PROFILE_ID, id, "删除失败：配置标识无效。");
        }
        if (referencedProfileIds != null && referencedProfileIds.contains(id)) {
            return result(Reason.PROFILE_IN_USE, id, "删除失败：仍有心智绑定独立 AI 配置「" + id + "」，请先解除这些心智的绑定。");
        }
        JsonObject root = readRoot();
        if (root == null) {
            return result(Reason.IO_ERROR, id, "删除失败：无法读取 ai_routing_profiles.json，请检查文件格式。");
        }
        JsonObject providers = providers(root);
        String existingKey = findKey(providers, id);
        if (existingKey == null) {
            return result(Reason.PROFILE_NOT_FOUND, id, "删除失败：找不到独立 AI 配置「" + id + "」。");
        }
        providers.remove(existingKey);
        if (!write(root)) {
            return result(Reason.IO_ERROR, id, "删除失败：无法写入 ai_routing_profiles.json。");
        }
        MindAIRoutingRuntime.reloadGlobalProfiles();
        return result(Reason.OK, id, "已删除独立 AI 配置「" + id + "」。");
    }

    /**
     * Reads the in-memory catalog, not the file, and turns each key into a flag that is true for
     * any non-blank key. It is not synchronized, so during an upsert it may still show the catalog
     * from before that upsert's reload.
     */
    public static Map<String, MindAIEditableProviderProfile> listSafe() {
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        Map<String, MindAIEditableProviderProfile> result = new LinkedHashMap<>();
        catalog.providerProfiles().forEach((id, target) -> {
            MindAIProviderProfilePublicInfo info = catalog.providerPublicInfo(id);
            result.put(id, new MindAIEditableProviderProfile(id, info.displayName(), info.publicModelName(),
                    target.providerPreset(), target.apiUrl(), !target.apiKey().isBlank(), target.model()));
        });
        return Collections.unmodifiableMap(result);
    }

    private static MindAIProviderProfileMutationResult result(Reason reason, String id, String message) {
        return new MindAIProviderProfileMutationResult(reason, id, message);
    }

    /** The file as a JSON object, created from the default template if missing; null if unreadable. */
    private static JsonObject readRoot() {
        Path file = MindAIRoutingProfileConfig.filePath();
        try {
            // A reload is used to create the missing file first; if it still does not exist,
            // readString throws and null is returned.
            if (!Files.exists(file)) {
                MindAIRoutingRuntime.reloadGlobalProfiles();
            }
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // A file holding an array or primitive counts as unreadable, so callers report
            // IO_ERROR instead of overwriting it.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception e) {
            System.err.println("[Spore AI] 无法读取 ai_routing_profiles.json，独立 AI 配置未修改。");
            return null;
        }
    }

    /**
     * A missing or non-object providerProfiles is replaced by an empty object on root; that
     * reaches disk only if the caller writes, which upsert does and delete does not, since delete
     * then finds no key.
     */
    private static JsonObject providers(JsonObject root) {
        if (root.has(PROVIDERS) && root.get(PROVIDERS).isJsonObject()) {
            return root.getAsJsonObject(PROVIDERS);
        }
        JsonObject providers = new JsonObject();
        root.add(PROVIDERS, providers);
        return providers;
    }

    /** The stored key of a profile object whose trimmed id is {@code id} (ids are trimmed when loaded). */
    private static String findKey(JsonObject providers, String id) {
        // Exact key first; a non-object value under the id is skipped, as in the scan below.
        if (providers.has(id) && providers.get(id).isJsonObject()) {
            return id;
        }
        // Falls back to the first entry whose trimmed key equals id; with both ' a' and 'a '
        // present, whichever comes first in the file is used.
        for (Map.Entry<String, JsonElement> entry : providers.entrySet()) {
            if (entry.getKey().trim().equals(id) && entry.getValue().isJsonObject()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Writes the tree to a sibling .tmp file and moves it over the target, so the config is
     * replaced in one step; an atomic move is tried first, and a plain replacing move where the
     * file system lacks one.
     */
    private static boolean write(JsonObject root) {
        Path file = MindAIRoutingProfileConfig.filePath();
        // Same directory as the target, so the move stays on one file system.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(temp, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            System.err.println("[Spore AI] 无法写入 ai_routing_profiles.json：" + e.getMessage());
            return false;
        }
    }
}
