/*
 * Stores each mind's personality settings in a level's saved data, keyed by mind UUID, and gives
 * defaults for minds with no entry. Every change goes through a revision check: the caller passes
 * the revision it last read, a mismatch is refused, and a match stores a fresh record with the
 * revision raised by one and marks the data dirty so the next save writes it. load rebuilds
 * entries from NBT, passing traits and script through the same validation as writes. save writes
 * entries sorted by UUID string and traits by name, so the output order does not follow HashMap
 * iteration.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MindPersonalitySavedData extends SavedData {
    public static final String DATA_NAME = "spore_ai_mind_personality";

    /**
     * A missing key means the mind uses defaults; every value passes through the record's
     * normalizing constructor, so stored fields other than replyColor are never null.
     */
    private final Map<UUID, StoredMindPersonality> profiles = new HashMap<>();

    /**
     * computeIfAbsent returns the instance already held under DATA_NAME by this level's storage,
     * or builds one with load from saved NBT, or with the empty constructor when nothing is saved,
     * so the level passed in decides which store is used.
     */
    public static MindPersonalitySavedData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
                new Factory<>(MindPersonalitySavedData::new, MindPersonalitySavedData::load),
                DATA_NAME
        );
    }

    public MindPersonalityProfile profile(UUID mindId) {
        StoredMindPersonality stored = profiles.get(mindId);
        return stored == null ? MindPersonalityProfile.canonicalDefault() : stored.profile();
    }

    public List<MindPersonalityStyleTrait> styleTraits(UUID mindId) {
        StoredMindPersonality stored = profiles.get(mindId);
        return stored == null ? List.of() : stored.styleTraits();
    }

    public String advancedScript(UUID mindId) {
        StoredMindPersonality stored = profiles.get(mindId);
        return stored == null ? "" : stored.advancedScript();
    }

    /**
     * Unlike the other getters this returns null, not a default, when there is no entry; a stored
     * null also means no override.
     */
    public HiveConfig.MindReplyColor replyColor(UUID mindId) {
        StoredMindPersonality stored = profiles.get(mindId);
        return stored == null ? null : stored.replyColor();
    }

    public LegacyPersonalityImportState legacyImportState(UUID mindId) {
        StoredMindPersonality stored = profiles.get(mindId);
        return stored == null ? LegacyPersonalityImportState.NOT_DECIDED : stored.legacyImportState();
    }

    /**
     * A mind with no entry reports revision 0, so the first successful write for it must pass an
     * expected revision of 0 and leaves it at 1.
     */
    public long revision(UUID mindId) {
        StoredMindPersonality stored = mindId == null ? null : profiles.get(mindId);
        return stored == null ? 0L : stored.revision();
    }

    /**
     * An entry can exist while holding only default values, for example after tryReset or
     * tryDismissLegacy, so this differs from comparing the profile with the default.
     */
    public boolean hasExplicitProfile(UUID mindId) {
        return mindId != null && profiles.containsKey(mindId);
    }

    /**
     * Entries without a MindUUID are skipped, and a later entry with the same UUID replaces an
     * earlier one. Missing numeric keys read as 0 under the NBT getters.
     */
    public static MindPersonalitySavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        MindPersonalitySavedData data = new MindPersonalitySavedData();
        if (!tag.contains("Profiles", Tag.TAG_LIST)) {
            return data;
        }

        ListTag list = tag.getList("Profiles", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (!entry.hasUUID("MindUUID")) {
                continue;
            }
            UUID mindId = entry.getUUID("MindUUID");
            MindPersonalityProfile profile = new MindPersonalityProfile(
                    entry.getInt("Yandere"),
                    entry.getInt("Tsundere"),
                    entry.getInt("Aloof"),
                    entry.getInt("Gentle"),
                    entry.getInt("SharpTongue"),
                    entry.getInt("Dominant"),
                    entry.getInt("FungalTone")
            );
            // Clamps a negative saved revision to 0 so revision checks start from a valid value.
            long revision = Math.max(0L, entry.getLong("Revision"));

            List<MindPersonalityStyleTrait> rawTraits = new ArrayList<>();
            if (entry.contains("StyleTraits", Tag.TAG_LIST)) {
                ListTag traitTags = entry.getList("StyleTraits", Tag.TAG_COMPOUND);
                for (int j = 0; j < traitTags.size(); j++) {
                    CompoundTag traitTag = traitTags.getCompound(j);
                    rawTraits.add(new MindPersonalityStyleTrait(
                            traitTag.getString("Name"),
                            traitTag.getInt("Strength")
                    ));
                }
            }
            // The type check makes a ReplyColor or AdvancedScript stored under another tag type
            // fall back to an empty string instead of being read.
            String rawScript = entry.contains("AdvancedScript", Tag.TAG_STRING)
                    ? entry.getString("AdvancedScript")
                    : "";
            HiveConfig.MindReplyColor replyColor = MindReplyColorRules.parseOverride(
                    entry.contains("ReplyColor", Tag.TAG_STRING) ? entry.getString("ReplyColor") : ""
            );
            LegacyPersonalityImportState importState = entry.contains("LegacyImportState", Tag.TAG_STRING)
                    ? parseImportState(entry.getString("LegacyImportState"))
                    : LegacyPersonalityImportState.NOT_DECIDED;

            // If validation fails, both traits and script are dropped together, not only the bad
            // part; the seven personality values, reply color, import state and revision still
            // load.
            MindPersonalityCustomizationRules.Validation validation =
                    MindPersonalityCustomizationRules.validate(rawTraits, rawScript);
            List<MindPersonalityStyleTrait> traits = validation.valid() ? validation.styleTraits() : List.of();
            String script = validation.valid() ? validation.advancedScript() : "";
            data.profiles.put(
                    mindId,
                    new StoredMindPersonality(profile, traits, script, replyColor, importState, revision)
            );
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        List<UUID> mindIds = new ArrayList<>(profiles.keySet());
        // Sorting by the UUID's string form gives the same list order on every save of the same
        // data.
        mindIds.sort(Comparator.comparing(UUID::toString));
        for (UUID mindId : mindIds) {
            StoredMindPersonality stored = profiles.get(mindId);
            MindPersonalityProfile profile = stored.profile();
            CompoundTag entry = new CompoundTag();
            entry.putUUID("MindUUID", mindId);
            entry.putInt("Yandere", profile.yandere());
            entry.putInt("Tsundere", profile.tsundere());
            entry.putInt("Aloof", profile.aloof());
            entry.putInt("Gentle", profile.gentle());
            entry.putInt("SharpTongue", profile.sharpTongue());
            entry.putInt("Dominant", profile.dominant());
            entry.putInt("FungalTone", profile.fungalTone());
            // The copy is needed because the record holds an unmodifiable list from List.copyOf,
            // which cannot be sorted in place.
            List<MindPersonalityStyleTrait> sortedTraits = new ArrayList<>(stored.styleTraits());
            sortedTraits.sort(Comparator.comparing(MindPersonalityStyleTrait::name));
            ListTag traitTags = new ListTag();
            for (MindPersonalityStyleTrait trait : sortedTraits) {
                CompoundTag traitTag = new CompoundTag();
                traitTag.putString("Name", trait.name());
                traitTag.putInt("Strength", trait.strength());
                traitTags.add(traitTag);
            }
            entry.put("StyleTraits", traitTags);
            entry.putString("AdvancedScript", stored.advancedScript());
            // A null color is written as an empty string; load hands that string back to
            // MindReplyColorRules.parseOverride.
            entry.putString("ReplyColor", stored.replyColor() == null ? "" : stored.replyColor().name());
            // Written with name() so that parseImportState can read it back with valueOf.
            entry.putString("LegacyImportState", stored.legacyImportState().name());
            entry.putLong("Revision", stored.revision());
            list.add(entry);
        }
        tag.put("Profiles", list);
        return tag;
    }

    /**
     * Checks run in order: arguments, then validation, then revision, and any failure returns
     * false with nothing changed. Example: stored revision 3, expected 3 gives a record at
     * revision 4 and true; expected 2 gives false. The validated traits and script are stored, not
     * the raw input, and the import state is carried over from the current entry, or NOT_DECIDED
     * when there is none.
     */
    public boolean trySet(
            UUID mindId,
            MindPersonalityProfile profile,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            HiveConfig.MindReplyColor replyColor,
            long expectedRevision
    ) {
        if (mindId == null || profile == null || expectedRevision < 0L) {
            return false;
        }
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(styleTraits, advancedScript);
        if (!validation.valid()) {
            return false;
        }
        long currentRevision = revision(mindId);
        if (currentRevision != expectedRevision) {
            return false;
        }
        LegacyPersonalityImportState importState = legacyImportState(mindId);
        profiles.put(
                mindId,
                new StoredMindPersonality(
                        profile,
                        validation.styleTraits(),
                        validation.advancedScript(),
                        replyColor,
                        importState,
                        currentRevision + 1L
                )
        );
        setDirty();
        return true;
    }

    /**
     * Keeps the mind's current reply color and replaces only profile, traits and script.
     */
    public boolean trySet(
            UUID mindId,
            MindPersonalityProfile profile,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            long expectedRevision
    ) {
        return trySet(mindId, profile, styleTraits, advancedScript, replyColor(mindId), expectedRevision);
    }

    /**
     * Keeps current traits, script and reply color, so only the personality values change.
     */
    public boolean trySet(UUID mindId, MindPersonalityProfile profile, long expectedRevision) {
        return trySet(mindId, profile, styleTraits(mindId), advancedScript(mindId), expectedRevision);
    }

    /**
     * Puts the profile back to the canonical default and ends with no traits and an empty script;
     * reply color and import state are kept by the delegated trySet. A mind with no entry gets one
     * at revision 1 when called with expected revision 0.
     */
    public boolean tryReset(UUID mindId, long expectedRevision) {
        LegacyPersonalityImportState preservedImportState = legacyImportState(mindId);
        if (preservedImportState == null) {
            return false;
        }
        // When traits and script are already empty, passing the current ones is the same as
        // passing empty ones; the other branch clears them.
        if (styleTraits(mindId).isEmpty() && advancedScript(mindId).isEmpty()) {
            return trySet(mindId, MindPersonalityProfile.canonicalDefault(), expectedRevision);
        }
        return trySet(
                mindId,
                MindPersonalityProfile.canonicalDefault(),
                List.of(),
                "",
                expectedRevision
        );
    }

    /**
     * Works only while the import state is NOT_DECIDED, so a script can be imported once and not
     * after a dismissal. Only the script is validated, since an empty trait list is passed, and
     * the validated script replaces the existing one; profile, traits and reply color are kept.
     */
    public boolean tryImportLegacy(UUID mindId, String advancedScript, long expectedRevision) {
        if (mindId == null || advancedScript == null || expectedRevision < 0L) {
            return false;
        }
        long currentRevision = revision(mindId);
        if (currentRevision != expectedRevision
                || legacyImportState(mindId) != LegacyPersonalityImportState.NOT_DECIDED) {
            return false;
        }
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(List.of(), advancedScript);
        if (!validation.valid()) {
            return false;
        }
        profiles.put(
                mindId,
                new StoredMindPersonality(
                        profile(mindId),
                        styleTraits(mindId),
                        validation.advancedScript(),
                        replyColor(mindId),
                        LegacyPersonalityImportState.IMPORTED,
                        currentRevision + 1L
                )
        );
        setDirty();
        return true;
    }

    /**
     * Uses the same gate as tryImportLegacy but keeps all content and only records the decision,
     * still raising the revision so stale callers are refused.
     */
    public boolean tryDismissLegacy(UUID mindId, long expectedRevision) {
        if (mindId == null || expectedRevision < 0L) {
            return false;
        }
        long currentRevision = revision(mindId);
        if (currentRevision != expectedRevision
                || legacyImportState(mindId) != LegacyPersonalityImportState.NOT_DECIDED) {
            return false;
        }
        profiles.put(
                mindId,
                new StoredMindPersonality(
                        profile(mindId),
                        styleTraits(mindId),
                        advancedScript(mindId),
                        replyColor(mindId),
                        LegacyPersonalityImportState.DISMISSED,
                        currentRevision + 1L
                )
        );
        setDirty();
        return true;
    }

    /**
     * No revision check is made here. If the survivor already has an entry, the source entry is
     * just removed; otherwise the source's data moves to the survivor.
     */
    public void mergeMind(UUID source, UUID survivor) {
        if (source == null || survivor == null || source.equals(survivor)) {
            return;
        }

        StoredMindPersonality sourceStored = profiles.get(source);
        if (sourceStored == null) {
            return;
        }
        // Read before the containsKey branch; on the move path the survivor has no entry, so this
        // is 0, and a source at revision 5 lands on the survivor at revision 6.
        long survivorRevision = revision(survivor);
        // An existing survivor profile is kept; the source profile is dropped.
        if (profiles.containsKey(survivor)) {
            profiles.remove(source);
            setDirty();
            return;
        }
        profiles.remove(source);
        profiles.put(
                survivor,
                new StoredMindPersonality(
                        sourceStored.profile(),
                        sourceStored.styleTraits(),
                        sourceStored.advancedScript(),
                        sourceStored.replyColor(),
                        sourceStored.legacyImportState(),
                        Math.max(sourceStored.revision(), survivorRevision) + 1L
                )
        );
        setDirty();
    }

    /**
     * Marks dirty only when an entry was actually removed, so purging an unknown mind writes
     * nothing.
     */
    public void purgeMind(UUID mindId) {
        if (mindId != null && profiles.remove(mindId) != null) {
            setDirty();
        }
    }

    /**
     * Blank or unknown names fall back to NOT_DECIDED instead of failing the load; valueOf is
     * case-sensitive and matches the name() form that save writes.
     */
    private static LegacyPersonalityImportState parseImportState(String raw) {
        if (raw == null || raw.isBlank()) {
            return LegacyPersonalityImportState.NOT_DECIDED;
        }
        try {
            return LegacyPersonalityImportState.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return LegacyPersonalityImportState.NOT_DECIDED;
        }
    }

    /**
     * The compact constructor fills nulls with defaults, copies the trait list into an
     * unmodifiable one and clamps the revision at 0; replyColor is left as given, so null stays
     * null.
     */
    private record StoredMindPersonality(
            MindPersonalityProfile profile,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            HiveConfig.MindReplyColor replyColor,
            LegacyPersonalityImportState legacyImportState,
            long revision
    ) {
        private StoredMindPersonality {
            profile = profile == null ? MindPersonalityProfile.canonicalDefault() : profile;
            styleTraits = styleTraits == null ? List.of() : List.copyOf(styleTraits);
            advancedScript = advancedScript == null ? "" : advancedScript;
            legacyImportState = legacyImportState == null ? LegacyPersonalityImportState.NOT_DECIDED : legacyImportState;
            revision = Math.max(0L, revision);
        }
    }
}
