/*
 * Keeps a bounded list of pending surrender offers, at most one per campaign, newest first.
 * acceptableBy decides whether a given mind can take an offer at a given tick. upsert uses it to
 * admit new offers, while restore admits loaded offers with structural checks only and no tick
 * check. Both insert paths replace the campaign's entry, re-sort by offer tick descending with
 * campaign id as tie-breaker, and drop the oldest entries beyond MAX_OFFERS. The caller's list is
 * modified in place.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class WarSurrenderOfferRules {
    public static final int MAX_OFFERS = 64;
    /**
     * Twenty ticks a second for two minutes gives 2400 ticks.
     */
    public static final long OFFER_TTL_TICKS = 20L * 60L * 2L;

    private WarSurrenderOfferRules() {
    }

    public static boolean acceptableBy(
            WarSurrenderOffer offer,
            UUID campaignId,
            UUID recipientMindId,
            long gameTime
    ) {
        // Only the two surrender outcomes qualify. The time window is half open: an offer made at
        // tick 100 that expires at 2500 is acceptable from 100 through 2499, but not at 2500.
        return offer != null
                && campaignId != null
                && recipientMindId != null
                && campaignId.equals(offer.campaignId())
                && recipientMindId.equals(offer.receivingMindId())
                && offer.offeringMindId() != null
                && offer.outcome() != null
                && (offer.outcome() == WarOutcomeRules.Outcome.EXHAUSTION_SURRENDER
                || offer.outcome() == WarOutcomeRules.Outcome.TERRITORIAL_SURRENDER)
                && gameTime >= offer.offeredAtTick()
                && gameTime < offer.expiresAtTick();
    }

    public static boolean upsert(
            List<WarSurrenderOffer> offers,
            WarSurrenderOffer offer,
            long gameTime
    ) {
        // The offer is checked against its own campaign and receiver, so this tests its fields,
        // outcome and time window rather than a particular recipient.
        if (offers == null || !acceptableBy(
                offer,
                offer == null ? null : offer.campaignId(),
                offer == null ? null : offer.receivingMindId(),
                gameTime)) {
            return false;
        }
        for (WarSurrenderOffer existing : offers) {
            if (existing != null
                    && offer.campaignId().equals(existing.campaignId())
                    && gameTime < existing.expiresAtTick()) {
                // An unexpired offer for the same campaign blocks any new one.
                return false;
            }
        }
        // Any entry still here for this campaign has expired, and it is dropped before the new
        // offer is added.
        removeCampaign(offers, offer.campaignId());
        offers.add(offer);
        offers.sort(Comparator.comparingLong(WarSurrenderOffer::offeredAtTick)
                .reversed()
                .thenComparing(WarSurrenderOffer::campaignId));
        // After the newest-first sort, removing from the end drops the offers with the lowest
        // offer tick.
        while (offers.size() > MAX_OFFERS) {
            offers.remove(offers.size() - 1);
        }
        return true;
    }

    public static boolean restore(
            List<WarSurrenderOffer> offers,
            WarSurrenderOffer offer
    ) {
        // Unlike upsert, this ignores the current tick and replaces the campaign's entry even when
        // it is unexpired. It rejects offers a mind makes to itself and offers whose expiry is not
        // after their offer tick.
        if (offers == null || offer == null
                || offer.campaignId() == null
                || offer.offeringMindId() == null
                || offer.receivingMindId() == null
                || offer.offeringMindId().equals(offer.receivingMindId())
                || offer.expiresAtTick() <= offer.offeredAtTick()
                || (offer.outcome() != WarOutcomeRules.Outcome.EXHAUSTION_SURRENDER
                && offer.outcome() != WarOutcomeRules.Outcome.TERRITORIAL_SURRENDER)) {
            return false;
        }
        removeCampaign(offers, offer.campaignId());
        offers.add(offer);
        offers.sort(Comparator.comparingLong(WarSurrenderOffer::offeredAtTick)
                .reversed()
                .thenComparing(WarSurrenderOffer::campaignId));
        while (offers.size() > MAX_OFFERS) {
            offers.remove(offers.size() - 1);
        }
        return true;
    }

    /**
     * Returns how many entries were removed; null entries stay in the list.
     */
    public static int removeCampaign(List<WarSurrenderOffer> offers, UUID campaignId) {
        if (offers == null || campaignId == null) {
            return 0;
        }
        int before = offers.size();
        offers.removeIf(offer -> offer != null && campaignId.equals(offer.campaignId()));
        return before - offers.size();
    }
}
