/*
 * Tallies one mind's military strength in a campaign, split into per-front forces and detachments
 * not tied to any of those fronts. forSide keeps fronts that match the campaign's pair key and the
 * mind, and orders them by front id. It then sorts this mind's detachments in the campaign into
 * per-front lists or a standalone list. The private constructor sums each front's counted strength
 * and every standalone detachment's strength into a total fixed at construction. A null campaign
 * or mind gives a shared empty ledger with null ids and a zero total.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class WarStrengthLedger {
    /**
     * Orders detachments by strength, highest first, with the detachment id breaking ties so equal
     * strengths sort the same way on every run.
     */
    public static final Comparator<WarDetachmentRecord> STRONGEST_FIRST = Comparator
            .comparingInt(WarDetachmentRecord::strength)
            .reversed()
            .thenComparing(WarDetachmentRecord::detachmentId);

    public record FrontForce(UUID frontId, int committed, int reserve, int attachedStrength) {
        public FrontForce {
            Objects.requireNonNull(frontId, "frontId");
        }

        /**
         * Counts the larger of the front's own committed plus reserve and its attached
         * detachments, rather than adding both. Committed 10 and reserve 5 with attached 12 counts
         * 15, and with attached 20 it counts 20.
         */
        public int countedStrength() {
            return Math.max(committed + reserve, attachedStrength);
        }
    }

    /**
     * Shared result for a null campaign or mind; with empty lists its total is zero.
     */
    private static final WarStrengthLedger EMPTY = new WarStrengthLedger(
            null, null, List.of(), List.of(), Map.of());

    private final UUID campaignId;
    private final UUID mindId;
    private final List<FrontForce> frontForces;
    private final List<WarDetachmentRecord> standaloneDetachments;
    private final Map<UUID, List<WarDetachmentRecord>> attachedByFront;
    private final int total;

    private WarStrengthLedger(
            UUID campaignId,
            UUID mindId,
            List<FrontForce> frontForces,
            List<WarDetachmentRecord> standaloneDetachments,
            Map<UUID, List<WarDetachmentRecord>> attachedByFront
    ) {
        this.campaignId = campaignId;
        this.mindId = mindId;
        // The front and standalone lists are copied into unmodifiable lists, so the accessors
        // cannot be used to change them.
        this.frontForces = List.copyOf(frontForces);
        this.standaloneDetachments = List.copyOf(standaloneDetachments);
        this.attachedByFront = attachedByFront;
        // Attached detachments are not added here; they only count through each front's
        // countedStrength, so no detachment is counted twice.
        int sum = 0;
        for (FrontForce force : this.frontForces) {
            sum += force.countedStrength();
        }
        for (WarDetachmentRecord detachment : this.standaloneDetachments) {
            sum += detachment.strength();
        }
        this.total = sum;
    }

    public static WarStrengthLedger forSide(
            WarCampaignRecord campaign,
            UUID mindId,
            List<WarFrontRecord> fronts,
            List<WarDetachmentRecord> detachments
    ) {
        if (campaign == null || mindId == null) {
            return EMPTY;
        }
        // The campaign id is derived from the two mind ids and is used to match detachments, while
        // fronts are matched by the pair key instead.
        UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
        String pairKey = MindConflictRules.pairKey(campaign.firstMindId(), campaign.secondMindId());
        List<WarFrontRecord> campaignFronts = new ArrayList<>();
        if (fronts != null) {
            for (WarFrontRecord front : fronts) {
                if (front != null
                        && pairKey.equals(front.campaignPairKey())
                        && (mindId.equals(front.firstMindId()) || mindId.equals(front.secondMindId()))) {
                    campaignFronts.add(front);
                }
            }
        }
        // Sorting by front id makes the order of front forces independent of the input order.
        campaignFronts.sort(Comparator.comparing(WarFrontRecord::frontId));

        Map<UUID, List<WarDetachmentRecord>> attached = new HashMap<>();
        List<WarDetachmentRecord> standalone = new ArrayList<>();
        if (detachments != null) {
            for (WarDetachmentRecord detachment : detachments) {
                if (detachment == null
                        || !campaignId.equals(detachment.campaignId())
                        || !mindId.equals(detachment.sourceMindId())) {
                    continue;
                }
                // A detachment whose front id is null, or names a front outside this campaign and
                // mind, is kept as standalone, so its strength still reaches the total.
                if (frontById(campaignFronts, detachment.frontId()) != null) {
                    attached.computeIfAbsent(detachment.frontId(), ignored -> new ArrayList<>()).add(detachment);
                } else {
                    standalone.add(detachment);
                }
            }
        }
        standalone.sort(STRONGEST_FIRST);
        for (List<WarDetachmentRecord> records : attached.values()) {
            records.sort(STRONGEST_FIRST);
        }

        List<FrontForce> forces = new ArrayList<>(campaignFronts.size());
        for (WarFrontRecord front : campaignFronts) {
            // Takes committed strength and reserve from this mind's side of the front record; a
            // mind listed second reads the second fields.
            boolean first = mindId.equals(front.firstMindId());
            int attachedStrength = 0;
            for (WarDetachmentRecord detachment : attached.getOrDefault(front.frontId(), List.of())) {
                attachedStrength += detachment.strength();
            }
            forces.add(new FrontForce(
                    front.frontId(),
                    first ? front.firstCommittedStrength() : front.secondCommittedStrength(),
                    first ? front.firstReserve() : front.secondReserve(),
                    attachedStrength));
        }
        return new WarStrengthLedger(campaignId, mindId, forces, standalone, attached);
    }

    public UUID campaignId() {
        return campaignId;
    }

    public UUID mindId() {
        return mindId;
    }

    public List<FrontForce> frontForces() {
        return frontForces;
    }

    public List<WarDetachmentRecord> standaloneDetachments() {
        return standaloneDetachments;
    }

    /**
     * Returns a copy of the front's detachments in strongest-first order, or an empty list for a
     * null or unknown front.
     */
    public List<WarDetachmentRecord> attachedTo(UUID frontId) {
        return frontId == null
                ? List.of()
                : List.copyOf(attachedByFront.getOrDefault(frontId, List.of()));
    }

    public int total() {
        return total;
    }

    private static WarFrontRecord frontById(List<WarFrontRecord> fronts, UUID frontId) {
        if (frontId == null) {
            return null;
        }
        for (WarFrontRecord front : fronts) {
            if (front.frontId().equals(frontId)) {
                return front;
            }
        }
        return null;
    }
}
