package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Save/load rules for war strategy plans, detachments, observations and
 * player orders. Everything here works on plain {@link CompoundTag}s:
 * unreadable rows are skipped, duplicates collapse, caps are applied and
 * results come back in save order.
 */
public final class WarStrategyPersistenceRules {

    public static final int MAX_PERSISTED_DETACHMENTS = 256;
    public static final int MAX_PERSISTED_OBSERVATIONS_PER_SUBJECT = 12;

    private static final String CAMPAIGN_ID = "CampaignId";
    private static final String MIND_ID = "MindId";
    private static final String ACTION = "Action";
    private static final String DECIDED_AT_TICK = "DecidedAtTick";
    private static final String TARGET_COUNT = "TargetCount";
    private static final String TARGET_PREFIX = "Target";
    private static final String DOCTRINE_PREFIX = "Doctrine";
    private static final String DETACHMENT_ID = "DetachmentId";
    private static final String SOURCE_MIND = "SourceMind";
    private static final String FRONT_ID = "FrontId";
    private static final String ORIGIN_NODE = "OriginNode";
    private static final String TARGET_NODE = "TargetNode";
    private static final String ORDER = "Order";
    private static final String STRENGTH = "Strength";
    private static final String MAX_STRENGTH = "MaxStrength";
    private static final String STATE = "State";
    private static final String LAST_MATERIALIZED_TICK = "LastMaterializedTick";
    private static final String CREATED_AT_TICK = "CreatedAtTick";
    private static final String ROLE_COUNT = "RoleCount";
    private static final String ROLE_PREFIX = "Role";
    private static final String OBSERVATION_ID = "ObservationId";
    private static final String OBSERVER_MIND = "ObserverMind";
    private static final String SUBJECT_MIND = "SubjectMind";
    private static final String KIND = "Kind";
    private static final String DIMENSION = "Dimension";
    private static final String POSITION = "Position";
    private static final String CONFIDENCE = "Confidence";
    private static final String LAST_SEEN_TICK = "LastSeenTick";
    private static final String FIRST_SEEN_TICK = "FirstSeenTick";

    /**
     * Index i must stay paired with the same doctrine component in both planToTag and
     * doctrineFromTag. Saved rows depend on the resulting key strings, such as
     * "DoctrineAggression".
     */
    private static final List<String> DOCTRINE_AXES = List.of(
            "Aggression", "Caution", "Deception", "Territoriality",
            "CasualtyTolerance", "CalamityWillingness");

    private static final String ORDER_CAMPAIGN_ID = "OrderCampaignId";
    private static final String ORDER_MIND_ID = "OrderMindId";
    private static final String ORDER_ISSUING_PLAYER_ID = "OrderIssuingPlayerId";
    private static final String ORDER_ACTION = "OrderAction";
    private static final String ORDER_TARGET_ID = "OrderTargetId";
    private static final String ORDER_ISSUED_AT_TICK = "OrderIssuedAtTick";

    private WarStrategyPersistenceRules() {
    }

    public static CompoundTag planToTag(WarStrategyPlan plan) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(CAMPAIGN_ID, plan.campaignId());
        tag.putUUID(MIND_ID, plan.mindId());
        // Enum constants are saved by name(), so renaming a constant makes old plan rows
        // unreadable. For detachments, the order and state fall back to their defaults instead.
        tag.putString(ACTION, plan.action().name());
        tag.putLong(DECIDED_AT_TICK, plan.decidedAtTick());
        List<UUID> targets = plan.targetIds();
        tag.putInt(TARGET_COUNT, targets.size());
        for (int i = 0; i < targets.size(); i++) {
            tag.putUUID(TARGET_PREFIX + i, targets.get(i));
        }
        WarStrategyDoctrine doctrine = plan.doctrine();
        tag.putDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(0), doctrine.aggression());
        tag.putDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(1), doctrine.caution());
        tag.putDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(2), doctrine.deception());
        tag.putDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(3), doctrine.territoriality());
        tag.putDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(4), doctrine.casualtyTolerance());
        tag.putDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(5), doctrine.calamityWillingness());
        return tag;
    }

    /**
     * Reconstructs one plan from a save row. Unreadable rows (missing ids,
     * unknown action, impossible target count, missing target id) are
     * skipped rather than fabricated. A row missing any doctrine axis
     * restores with the neutral doctrine.
     */
    public static Optional<WarStrategyPlan> planFromTag(CompoundTag tag) {
        // Both ids must be checked first, because getUUID on an absent key would produce a value
        // instead of rejecting the row.
        if (tag == null || !tag.hasUUID(CAMPAIGN_ID) || !tag.hasUUID(MIND_ID)) {
            return Optional.empty();
        }

        WarStrategyAction action = enumOf(WarStrategyAction.class, tag.getString(ACTION)).orElse(null);
        if (action == null) {
            return Optional.empty();
        }

        // CompoundTag.getInt returns 0 for an absent key, so a row without a count loads with no
        // targets.
        int rawTargetCount = tag.getInt(TARGET_COUNT);
        // A count outside 0..8 rejects the whole row rather than truncating the targets.
        if (rawTargetCount < 0 || rawTargetCount > 8) {
            return Optional.empty();
        }
        List<UUID> targets = new ArrayList<>(rawTargetCount);
        for (int i = 0; i < rawTargetCount; i++) {
            String key = TARGET_PREFIX + i;
            // A single missing target slot drops the plan, so targets never come back partially
            // filled or shifted.
            if (!tag.hasUUID(key)) {
                return Optional.empty();
            }
            targets.add(tag.getUUID(key));
        }

        WarStrategyPlan plan = WarStrategyPlan.create(
                tag.getUUID(CAMPAIGN_ID),
                tag.getUUID(MIND_ID),
                action,
                tag.getLong(DECIDED_AT_TICK),
                doctrineFromTag(tag),
                targets.toArray(UUID[]::new));
        return Optional.of(plan);
    }

    /**
     * Decodes a saved plan list: a later row wins per (campaign, mind)
     * slot, the global plan cap is enforced, and the result comes back in
     * save order.
     */
    public static List<WarStrategyPlan> plansFromTags(Collection<CompoundTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return List.of();
        }

        // A repeated key replaces the value but keeps the position of its first occurrence; the
        // order is later replaced by the save sort anyway.
        Map<WarStrategyRequestKey, WarStrategyPlan> bySlot = new LinkedHashMap<>();
        for (CompoundTag tag : tags) {
            planFromTag(tag).ifPresent(plan -> bySlot.put(
                    new WarStrategyRequestKey(plan.campaignId(), plan.mindId()), plan));
        }

        List<WarStrategyPlan> plans = new ArrayList<>(bySlot.values());
        // The cap is applied before the save sort, so which plans are kept is decided by the plan
        // store rules, not by row order.
        WarStrategyPlanStoreRules.enforceGlobalCap(plans, WarStrategyPlanStoreRules.MAX_STORED_PLANS);
        return sortPlansForSave(plans);
    }

    /** Returns the plans in the plan store's save order. */
    public static List<WarStrategyPlan> sortPlansForSave(Collection<WarStrategyPlan> plans) {
        if (plans == null || plans.isEmpty()) {
            return List.of();
        }
        // The copy keeps the caller's collection from being passed to the store's sort.
        return WarStrategyPlanStoreRules.sortForSave(new ArrayList<>(plans));
    }

    private static WarStrategyDoctrine doctrineFromTag(CompoundTag tag) {
        // Doctrine is restored all-or-nothing. Stored values are never mixed with neutral ones for
        // the axes that are absent.
        for (int i = 0; i < DOCTRINE_AXES.size(); i++) {
            if (!tag.contains(DOCTRINE_PREFIX + DOCTRINE_AXES.get(i))) {
                return WarStrategyDoctrine.NEUTRAL;
            }
        }
        return new WarStrategyDoctrine(
                tag.getDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(0)),
                tag.getDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(1)),
                tag.getDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(2)),
                tag.getDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(3)),
                tag.getDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(4)),
                tag.getDouble(DOCTRINE_PREFIX + DOCTRINE_AXES.get(5)));
    }

    // Detachments: rows with missing ids, a malformed target or an
    // impossible role count are skipped; unknown roles are dropped and an
    // unknown order or state falls back to a default. The capacity rule
    // (keep the newest, then sort by id) lives in enforceDetachmentCap.

    public static CompoundTag detachmentToTag(WarDetachmentRecord detachment) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(DETACHMENT_ID, detachment.detachmentId());
        tag.putUUID(SOURCE_MIND, detachment.sourceMindId());
        tag.putUUID(CAMPAIGN_ID, detachment.campaignId());
        tag.putUUID(FRONT_ID, detachment.frontId());
        tag.putUUID(ORIGIN_NODE, detachment.originNodeId());
        // A null target leaves the key out entirely, which detachmentFromTag reads back as null.
        if (detachment.targetNodeId() != null) {
            tag.putUUID(TARGET_NODE, detachment.targetNodeId());
        }
        tag.putString(ORDER, detachment.order().name());
        tag.putInt(STRENGTH, detachment.strength());
        tag.putInt(MAX_STRENGTH, detachment.maxStrength());
        tag.putString(STATE, detachment.state().name());
        tag.putLong(LAST_MATERIALIZED_TICK, detachment.lastMaterializedTick());
        tag.putLong(CREATED_AT_TICK, detachment.createdAtTick());
        List<UnitTacticalRole> roles = detachment.roleMix();
        tag.putInt(ROLE_COUNT, roles.size());
        for (int i = 0; i < roles.size(); i++) {
            tag.putString(ROLE_PREFIX + i, roles.get(i).name());
        }
        return tag;
    }

    public static Optional<WarDetachmentRecord> detachmentFromTag(CompoundTag tag) {
        if (tag == null
                || !tag.hasUUID(DETACHMENT_ID)
                || !tag.hasUUID(SOURCE_MIND)
                || !tag.hasUUID(CAMPAIGN_ID)
                || !tag.hasUUID(FRONT_ID)
                || !tag.hasUUID(ORIGIN_NODE)) {
            return Optional.empty();
        }
        // An absent target is allowed; a present but malformed target value
        // is an unreadable row.
        if (tag.contains(TARGET_NODE) && !tag.hasUUID(TARGET_NODE)) {
            return Optional.empty();
        }
        // An absent role count reads as 0, so the detachment loads with an empty role mix.
        int rawRoleCount = tag.getInt(ROLE_COUNT);
        // The role count may not exceed the number of role constants. A count outside that range
        // drops the whole row, but unknown role names within it are dropped individually.
        if (rawRoleCount < 0 || rawRoleCount > UnitTacticalRole.values().length) {
            return Optional.empty();
        }
        List<UnitTacticalRole> roles = new ArrayList<>();
        for (int i = 0; i < rawRoleCount; i++) {
            // An unreadable role name is skipped and the row is kept, so the restored role mix can
            // be shorter than the count. Repeated names are kept as repeats.
            enumOf(UnitTacticalRole.class, tag.getString(ROLE_PREFIX + i)).ifPresent(roles::add);
        }
        // The record constructor may reject the combination of values read, for example strengths
        // that contradict each other. Both exception types turn that into a skipped row instead of
        // a failed load.
        try {
            return Optional.of(new WarDetachmentRecord(
                    tag.getUUID(DETACHMENT_ID),
                    tag.getUUID(SOURCE_MIND),
                    tag.getUUID(CAMPAIGN_ID),
                    tag.getUUID(FRONT_ID),
                    roles,
                    tag.getUUID(ORIGIN_NODE),
                    tag.hasUUID(TARGET_NODE) ? tag.getUUID(TARGET_NODE) : null,
                    enumOrDefault(WarDetachmentOrder.class, tag.getString(ORDER), WarDetachmentOrder.HOLD),
                    tag.getInt(STRENGTH),
                    tag.getInt(MAX_STRENGTH),
                    enumOrDefault(WarDetachmentState.class, tag.getString(STATE), WarDetachmentState.ABSTRACT),
                    tag.getLong(LAST_MATERIALIZED_TICK),
                    tag.getLong(CREATED_AT_TICK)));
        } catch (IllegalArgumentException contradiction) {
            // A record invariant violation makes the row unreadable.
            return Optional.empty();
        } catch (NullPointerException impossibleNull) {
            // A contract violation is an unreadable row, not a crash during load.
            return Optional.empty();
        }
    }

    /**
     * Decodes a saved detachment list with a fixed capacity. Duplicate ids
     * collapse (the later row wins); over cap, the newest records by
     * {@code createdAtTick} (ties by smaller id) are retained and the rest
     * evicted. Returns an unmodifiable list ordered by detachment id.
     */
    public static List<WarDetachmentRecord> detachmentsFromTags(Collection<CompoundTag> tags, int cap) {
        // A nonpositive cap returns an empty list even when every row is readable.
        if (tags == null || tags.isEmpty() || cap <= 0) {
            return List.of();
        }
        Map<UUID, WarDetachmentRecord> byId = new LinkedHashMap<>();
        for (CompoundTag tag : tags) {
            // A repeated detachment id keeps the later row's content.
            detachmentFromTag(tag).ifPresent(d -> byId.put(d.detachmentId(), d));
        }
        List<WarDetachmentRecord> loaded = new ArrayList<>(byId.values());
        enforceDetachmentCap(loaded, cap);
        // The result is unmodifiable, so callers that later enforce the cap or remove entries must
        // copy it first.
        return List.copyOf(loaded);
    }

    /**
     * Fixed-capacity rule for detachments, in place: under cap the list is
     * only sorted by id; over cap the newest records are kept by
     * {@code createdAtTick} then id, and the kept set is sorted by id.
     * A nonpositive cap clears the list. Returns the resulting size.
     */
    public static int enforceDetachmentCap(List<WarDetachmentRecord> detachments, int cap) {
        // A null list is reported as size 0 instead of throwing.
        if (detachments == null) {
            return 0;
        }
        if (cap <= 0) {
            detachments.clear();
            return 0;
        }
        if (detachments.size() > cap) {
            // The copy is needed because the input list is cleared next; newestFirst and its
            // subList stay intact while detachments is refilled.
            List<WarDetachmentRecord> newestFirst = new ArrayList<>(detachments);
            // Only the tick key is reversed, because reversed() comes before thenComparing; ties
            // on createdAtTick still go by ascending id. Example: ticks (b:100, a:100, c:50) with
            // cap 2 keep a and b and evict c.
            newestFirst.sort(Comparator
                    .comparingLong(WarDetachmentRecord::createdAtTick)
                    .reversed()
                    .thenComparing(WarDetachmentRecord::detachmentId));
            detachments.clear();
            detachments.addAll(newestFirst.subList(0, cap));
        }
        // This sort runs even when nothing was evicted, so the caller's list is always reordered
        // in place and must be mutable.
        detachments.sort(Comparator.comparing(WarDetachmentRecord::detachmentId));
        return detachments.size();
    }

    /** Save order: ascending detachment id. */
    public static List<WarDetachmentRecord> sortDetachmentsForSave(Collection<WarDetachmentRecord> detachments) {
        if (detachments == null || detachments.isEmpty()) {
            return List.of();
        }
        List<WarDetachmentRecord> sorted = new ArrayList<>(detachments);
        sorted.sort(Comparator.comparing(WarDetachmentRecord::detachmentId));
        return List.copyOf(sorted);
    }

    /** Removes every detachment commanded by the given mind and reports how many were removed. */
    public static int removeDetachmentsFor(List<WarDetachmentRecord> detachments, UUID mindId) {
        if (detachments == null || mindId == null) {
            return 0;
        }
        int before = detachments.size();
        // Null entries are left in the list and are not counted as removed.
        detachments.removeIf(d -> d != null && mindId.equals(d.sourceMindId()));
        return before - detachments.size();
    }

    /** Removes every detachment attached to the given campaign and reports how many were removed. */
    public static int removeDetachmentsForCampaign(List<WarDetachmentRecord> detachments, UUID campaignId) {
        if (detachments == null || campaignId == null) {
            return 0;
        }
        int before = detachments.size();
        detachments.removeIf(d -> d != null && campaignId.equals(d.campaignId()));
        return before - detachments.size();
    }

    /** The detachment ids attached to a campaign, in ascending order. */
    public static List<UUID> detachmentIdsForCampaign(List<WarDetachmentRecord> detachments, UUID campaignId) {
        if (detachments == null || detachments.isEmpty() || campaignId == null) {
            return List.of();
        }
        List<UUID> ids = new ArrayList<>();
        for (WarDetachmentRecord d : detachments) {
            if (d != null && campaignId.equals(d.campaignId())) {
                ids.add(d.detachmentId());
            }
        }
        ids.sort(Comparator.naturalOrder());
        return List.copyOf(ids);
    }

    /**
     * The detachment ids on every campaign the mind takes part in, matched
     * through the campaign id derived from each campaign's mind pair, in
     * ascending order.
     */
    public static List<UUID> detachmentIdsForMindCampaigns(
            List<WarDetachmentRecord> detachments,
            Collection<WarCampaignRecord> campaigns,
            UUID mindId) {
        if (detachments == null || detachments.isEmpty() || campaigns == null || campaigns.isEmpty() || mindId == null) {
            return List.of();
        }
        // A set, so a mind appearing in several records for the same pair adds that campaign id
        // once.
        Set<UUID> affected = new HashSet<>();
        for (WarCampaignRecord campaign : campaigns) {
            if (campaign != null && (mindId.equals(campaign.firstMindId()) || mindId.equals(campaign.secondMindId()))) {
                // Detachments are matched against the id recomputed from the mind pair, not
                // against any id stored on the campaign record.
                affected.add(WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId()));
            }
        }
        List<UUID> ids = new ArrayList<>();
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment != null && affected.contains(detachment.campaignId())) {
                ids.add(detachment.detachmentId());
            }
        }
        ids.sort(Comparator.naturalOrder());
        return List.copyOf(ids);
    }

    /**
     * The detachment ids that were in {@code before} but are absent from {@code after},
     * in ascending order.
     */
    public static List<UUID> evictedDetachmentIds(Collection<WarDetachmentRecord> before,
                                                  Collection<WarDetachmentRecord> after) {
        if (before == null || before.isEmpty()) {
            return List.of();
        }
        Set<UUID> surviving = new HashSet<>();
        // A null after set is treated as empty, so every id in before is reported as evicted.
        if (after != null) {
            for (WarDetachmentRecord d : after) {
                if (d != null) surviving.add(d.detachmentId());
            }
        }
        List<UUID> evicted = new ArrayList<>();
        for (WarDetachmentRecord d : before) {
            if (d != null && !surviving.contains(d.detachmentId())) {
                // An id repeated in before is reported once per occurrence.
                evicted.add(d.detachmentId());
            }
        }
        evicted.sort(Comparator.naturalOrder());
        return List.copyOf(evicted);
    }

    // Observations reuse the observation rules' per-subject capacity rule
    // when restored.

    public static CompoundTag observationToTag(WarObservationRecord observation) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(OBSERVATION_ID, observation.observationId());
        tag.putUUID(OBSERVER_MIND, observation.observerMindId());
        tag.putUUID(SUBJECT_MIND, observation.subjectMindId());
        tag.putString(KIND, observation.kind().name());
        tag.putString(DIMENSION, observation.dimension());
        tag.putLong(POSITION, observation.packedPosition());
        tag.putDouble(CONFIDENCE, observation.confidence());
        tag.putLong(LAST_SEEN_TICK, observation.lastSeenTick());
        tag.putLong(FIRST_SEEN_TICK, observation.firstSeenTick());
        return tag;
    }

    public static Optional<WarObservationRecord> observationFromTag(CompoundTag tag) {
        if (tag == null
                || !tag.hasUUID(OBSERVATION_ID)
                || !tag.hasUUID(OBSERVER_MIND)
                || !tag.hasUUID(SUBJECT_MIND)) {
            return Optional.empty();
        }

        WarObservationKind kind = enumOf(WarObservationKind.class, tag.getString(KIND)).orElse(null);
        if (kind == null) {
            return Optional.empty();
        }
        // This only validates the dimension; the record receives the string exactly as read.
        if (WarTheaterPersistenceRules.canonicalDimension(tag.getString(DIMENSION)).isEmpty()) {
            return Optional.empty();
        }

        try {
            return Optional.of(new WarObservationRecord(
                    tag.getUUID(OBSERVATION_ID),
                    tag.getUUID(OBSERVER_MIND),
                    tag.getUUID(SUBJECT_MIND),
                    kind,
                    tag.getString(DIMENSION),
                    tag.getLong(POSITION),
                    tag.getDouble(CONFIDENCE),
                    tag.getLong(LAST_SEEN_TICK),
                    tag.getLong(FIRST_SEEN_TICK)));
        } catch (IllegalArgumentException contradiction) {
            // A record invariant violation makes the row unreadable.
            return Optional.empty();
        } catch (NullPointerException impossibleNull) {
            return Optional.empty();
        }
    }

    /**
     * Decodes saved observation rows: dedupe by observation id (later row
     * wins), sort into save order, then apply the per-subject cap.
     */
    public static List<WarObservationRecord> observationsFromTags(
            Collection<CompoundTag> tags, int perSubjectCap) {
        if (tags == null || tags.isEmpty() || perSubjectCap <= 0) {
            return List.of();
        }
        Map<UUID, WarObservationRecord> byId = new LinkedHashMap<>();
        for (CompoundTag tag : tags) {
            observationFromTag(tag).ifPresent(o -> byId.put(o.observationId(), o));
        }
        // The per-subject cap runs on the save-sorted list, so which rows survive follows save
        // order rather than the order rows appear in the tag list.
        return WarObservationRules.enforceSubjectCap(
                WarObservationRules.sortForSave(byId.values()), perSubjectCap);
    }

    /** Returns the observations in the observation rules' save order. */
    public static List<WarObservationRecord> sortObservationsForSave(Collection<WarObservationRecord> observations) {
        if (observations == null || observations.isEmpty()) {
            return List.of();
        }
        return WarObservationRules.sortForSave(observations);
    }

    private static <E extends Enum<E>> Optional<E> enumOf(Class<E> type, String raw) {
        // Blank or absent strings count as unknown. Surrounding whitespace is ignored, but
        // matching is case-sensitive.
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Enum.valueOf(type, raw.trim()));
        } catch (IllegalArgumentException unknown) {
            return Optional.empty();
        }
    }

    /**
     * The fallback covers both a blank and an unrecognised name.
     */
    private static <E extends Enum<E>> E enumOrDefault(Class<E> type, String raw, E fallback) {
        return enumOf(type, raw).orElse(fallback);
    }
    public static CompoundTag orderToTag(WarPlayerOrderRules.Order order) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(ORDER_CAMPAIGN_ID, order.campaignId());
        tag.putUUID(ORDER_MIND_ID, order.mindId());
        // The issuer and target are optional and written only when present.
        if (order.issuingPlayerId() != null) {
            tag.putUUID(ORDER_ISSUING_PLAYER_ID, order.issuingPlayerId());
        }
        tag.putString(ORDER_ACTION, order.action().name());
        if (order.targetId() != null) {
            tag.putUUID(ORDER_TARGET_ID, order.targetId());
        }
        tag.putLong(ORDER_ISSUED_AT_TICK, order.issuedAtTick());
        return tag;
    }
    /**
     * Rebuilds one order from a save row. Rows missing the campaign or mind
     * id, or with an unknown action, are skipped.
     */
    public static Optional<WarPlayerOrderRules.Order> orderFromTag(CompoundTag tag) {
        if (tag == null
                || !tag.hasUUID(ORDER_CAMPAIGN_ID)
                || !tag.hasUUID(ORDER_MIND_ID)) {
            return Optional.empty();
        }
        WarPlayerAction action =
                enumOf(WarPlayerAction.class,
                        tag.getString(ORDER_ACTION)).orElse(null);
        if (action == null) {
            return Optional.empty();
        }
        // Absent optional ids come back as null, which matches orderToTag leaving those keys out.
        java.util.UUID issuingPlayerId = tag.hasUUID(ORDER_ISSUING_PLAYER_ID)
                ? tag.getUUID(ORDER_ISSUING_PLAYER_ID) : null;
        java.util.UUID targetId = tag.hasUUID(ORDER_TARGET_ID) ? tag.getUUID(ORDER_TARGET_ID) : null;
        return Optional.of(new WarPlayerOrderRules.Order(
                tag.getUUID(ORDER_CAMPAIGN_ID),
                tag.getUUID(ORDER_MIND_ID),
                issuingPlayerId,
                action,
                targetId,
                tag.getLong(ORDER_ISSUED_AT_TICK)));
    }

    public static List<WarPlayerOrderRules.Order> ordersFromTags(Collection<CompoundTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return List.of();
        }
        // One order is kept per (campaign, mind) slot, and the later row wins. Unlike plans, no
        // cap is applied here.
        Map<WarStrategyRequestKey, WarPlayerOrderRules.Order> bySlot = new LinkedHashMap<>();
        for (CompoundTag tag : tags) {
            orderFromTag(tag).ifPresent(o -> bySlot.put(
                    new WarStrategyRequestKey(o.campaignId(), o.mindId()), o));
        }
        return sortOrdersForSave(bySlot.values());
    }

    public static List<WarPlayerOrderRules.Order> sortOrdersForSave(Collection<WarPlayerOrderRules.Order> orders) {
        if (orders == null || orders.isEmpty()) {
            return List.of();
        }
        // The copy keeps the caller's collection from being passed to the store's sort.
        return WarPlayerOrderStoreRules.sortForSave(new ArrayList<>(orders));
    }

}
