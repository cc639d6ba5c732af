/*
 * Keeps a caller-owned, bounded list of pending truce offers, each from one mind for one campaign,
 * and detects when both minds of a campaign hold live offers at once. register validates the
 * offer, prunes nulls and expired entries, and replaces that mind's earlier offer for the
 * campaign. If the other mind's live offer is present, it clears the whole campaign and reports
 * agreement; otherwise the list is sorted newest first and trimmed. restore reinserts an intent
 * without any time check.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class WarTruceIntentRules {
    public static final int MAX_INTENTS = 128;
    /**
     * Evaluates to 2400 ticks.
     */
    public static final long INTENT_TTL_TICKS = 20L * 60L * 2L;

    private WarTruceIntentRules() {}

    /** Records an offer; returns true once both minds have live offers for the campaign. */
    public static boolean register(List<WarTruceIntent> intents, WarTruceIntent offer,
                                   UUID firstMindId, UUID secondMindId, long now) {
        // The offer is refused when the two minds are equal, when it comes from neither of them,
        // or when now falls outside its window.
        if (intents == null || !valid(offer) || firstMindId == null || secondMindId == null
                || firstMindId.equals(secondMindId)
                || !(offer.mindId().equals(firstMindId) || offer.mindId().equals(secondMindId))
                || !live(offer, now)) return false;
        intents.removeIf(intent -> intent == null || !live(intent, now));
        // One offer is kept per campaign and mind, so offering again refreshes the earlier offer
        // instead of duplicating it.
        intents.removeIf(intent -> offer.campaignId().equals(intent.campaignId())
                && offer.mindId().equals(intent.mindId()));
        intents.add(offer);
        UUID other = offer.mindId().equals(firstMindId) ? secondMindId : firstMindId;
        boolean bilateral = intents.stream().anyMatch(intent -> offer.campaignId().equals(intent.campaignId())
                && other.equals(intent.mindId()) && live(intent, now));
        if (bilateral) {
            // Both offers are consumed, including the one just added, so a matched truce leaves no
            // intents for that campaign.
            removeCampaign(intents, offer.campaignId());
            return true;
        }
        sortAndBound(intents);
        return false;
    }

    /**
     * Unlike register, no time is checked, so an expired intent read from saved data stays until
     * the next register prunes it.
     */
    public static boolean restore(List<WarTruceIntent> intents, WarTruceIntent offer) {
        if (intents == null || !valid(offer)) return false;
        intents.removeIf(intent -> intent != null && offer.campaignId().equals(intent.campaignId())
                && offer.mindId().equals(intent.mindId()));
        intents.add(offer);
        sortAndBound(intents);
        return true;
    }

    public static int removeCampaign(List<WarTruceIntent> intents, UUID campaignId) {
        if (intents == null || campaignId == null) return 0;
        int before = intents.size();
        intents.removeIf(intent -> intent != null && campaignId.equals(intent.campaignId()));
        return before - intents.size();
    }

    private static boolean valid(WarTruceIntent intent) {
        return intent != null && intent.campaignId() != null && intent.mindId() != null
                && intent.expiresAtTick() > intent.offeredAtTick();
    }

    private static boolean live(WarTruceIntent intent, long now) {
        // The window is half-open: with offeredAt 100 and expiresAt 2500, tick 2499 is live and
        // tick 2500 is not.
        return valid(intent) && now >= intent.offeredAtTick() && now < intent.expiresAtTick();
    }

    private static void sortAndBound(List<WarTruceIntent> intents) {
        // Newest offers come first, with ties broken by campaign and then mind id, so trimming to
        // MAX_INTENTS drops the oldest offers.
        intents.sort(Comparator.comparingLong(WarTruceIntent::offeredAtTick).reversed()
                .thenComparing(WarTruceIntent::campaignId).thenComparing(WarTruceIntent::mindId));
        while (intents.size() > MAX_INTENTS) intents.remove(intents.size() - 1);
    }
}
