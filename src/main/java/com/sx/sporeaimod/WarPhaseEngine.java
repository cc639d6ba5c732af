/*
 * Applies relation events to a war campaign as pressure and advances its phase over time.
 * applyEvent checks an event against the campaign's two minds and ordering rules, adds its
 * pressure, stamps the combat ticks and bumps the source side's counters. tick first decays
 * pressure for idle time. It then moves the phase at most one step: up when dwell time and
 * pressure allow, otherwise down when regression is enabled and pressure has fallen. Both methods
 * change the campaign record in place.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class WarPhaseEngine {
    private static final long TICKS_PER_SECOND = 20L;
    /**
     * 1200 ticks, used to scale per-minute decay.
     */
    private static final long TICKS_PER_MINUTE = 20L * 60L;

    private WarPhaseEngine() {
    }

    /**
     * rateLimited separates a throttled unit attack from other rejections; pressureAdded is 0
     * whenever the event is not accepted.
     */
    public record EventResult(boolean accepted, double pressureAdded, boolean rateLimited) {
    }

    /**
     * Both phases are null when the campaign or tuning is missing.
     */
    public record TickResult(WarPhase beforePhase, WarPhase afterPhase,
                             double pressureBefore, double pressureAfter,
                             boolean phaseChanged) {
    }

    public static EventResult applyEvent(WarCampaignRecord campaign, MindRelationEvent event, WarTuning tuning) {
        if (campaign == null || event == null || event.type() == null || tuning == null) {
            return new EventResult(false, 0.0D, false);
        }
        if (!belongsToPair(campaign, event.sourceMindId(), event.targetMindId())) {
            return new EventResult(false, 0.0D, false);
        }
        double pressure = WarPressureRules.pressureFor(event.type(), tuning);
        if (pressure <= 0.0D) {
            return new EventResult(false, 0.0D, false);
        }
        long previousCombatTick = campaign.lastMeaningfulCombatTick();
        // Negative game times are treated as tick 0.
        long eventTick = Math.max(0L, event.gameTime());
        if (previousCombatTick > eventTick) {
            // 마지막 교전 틱보다 이전 시점의 이벤트는 거부한다.
            return new EventResult(false, 0.0D, false);
        }
        if (event.type() == MindRelationEvent.Type.UNIT_ATTACK) {
            // 유닛 교전 압력은 진영별 독립 속도 제한이다.
            long previousUnitAttackTick = campaign.lastUnitAttackPressureTick(event.sourceMindId());
            // A previous tick of 0 counts as no earlier attack. Example: last unit attack at 100
            // and event at 115 gives 15 < 20, so it is throttled; at 120 it is accepted.
            if (previousUnitAttackTick > 0L && eventTick - previousUnitAttackTick < TICKS_PER_SECOND) {
                return new EventResult(false, 0.0D, true);
            }
        }

        // State changes only after every check has passed, so a rejected event leaves the campaign
        // untouched.
        campaign.setPressure(campaign.pressure() + pressure);
        campaign.setLastMeaningfulCombatTick(eventTick);
        if (event.type() == MindRelationEvent.Type.UNIT_ATTACK) {
            campaign.setLastUnitAttackPressureTick(event.sourceMindId(), eventTick);
        }
        incrementCounter(campaign, event.sourceMindId(), event.type());
        return new EventResult(true, pressure, false);
    }

    public static TickResult tick(WarCampaignRecord campaign, WarTuning tuning, long now, long elapsedTicks) {
        if (campaign == null || tuning == null) {
            return new TickResult(null, null, 0.0D, 0.0D, false);
        }
        long safeNow = Math.max(0L, now);
        long safeElapsed = Math.max(0L, elapsedTicks);
        WarPhase beforePhase = campaign.phase();
        double pressureBefore = campaign.pressure();
        // Decay runs before the phase checks, and even when escalation is disabled, so the decayed
        // pressure decides promotion or regression.
        applyIdleDecay(campaign, tuning, safeNow, safeElapsed);

        boolean changed = false;
        if (tuning.campaignEscalationEnabled()) {
            // Promotion is tried first; regression is considered only when promotion is not
            // possible on this tick.
            if (canPromote(campaign, tuning, safeNow)) {
                WarPhase next = nextPhase(campaign.phase());
                if (next != campaign.phase()) {
                    campaign.setPhase(next);
                    campaign.setPhaseStartTick(safeNow);
                    campaign.setLastPhaseChangeTick(safeNow);
                    changed = true;
                }
            } else if (canRegress(campaign, tuning, safeNow)) {
                WarPhase previous = previousPhase(campaign.phase());
                if (previous != campaign.phase()) {
                    campaign.setPhase(previous);
                    campaign.setPhaseStartTick(safeNow);
                    campaign.setLastPhaseChangeTick(safeNow);
                    changed = true;
                }
            }
        }

        return new TickResult(beforePhase, campaign.phase(), pressureBefore, campaign.pressure(), changed);
    }

    private static void applyIdleDecay(WarCampaignRecord campaign, WarTuning tuning, long now, long elapsedTicks) {
        if (elapsedTicks <= 0L || campaign.pressure() <= 0.0D || tuning.pressureDecayPerMinute() <= 0.0D) {
            return;
        }
        long lastCombat = campaign.lastMeaningfulCombatTick();
        // No decay until a combat tick above 0 has been recorded.
        if (lastCombat <= 0L) {
            return;
        }
        long idleDelay = tuning.idleDecayDelaySeconds() * TICKS_PER_SECOND;
        // Saturating add keeps a very large delay from wrapping to a negative tick.
        long decayStarts = saturatingAdd(lastCombat, idleDelay);
        if (now <= decayStarts) {
            return;
        }
        // Only the part of this interval after decayStarts counts. Example: last combat 1000 and
        // delay 30 s give decayStarts 1600; now 2000 with 1200 elapsed starts the interval at 800,
        // so 400 ticks decay, and 6 per minute removes 6 × 400 / 1200 = 2.0.
        long intervalStart = Math.max(0L, now - elapsedTicks);
        long decayIntervalStart = Math.max(intervalStart, decayStarts);
        long decayTicks = Math.max(0L, now - decayIntervalStart);
        if (decayTicks <= 0L) {
            return;
        }
        double amount = tuning.pressureDecayPerMinute() * (decayTicks / (double) TICKS_PER_MINUTE);
        campaign.setPressure(campaign.pressure() - amount);
    }

    private static boolean canPromote(WarCampaignRecord campaign, WarTuning tuning, long now) {
        WarPhase phase = campaign.phase();
        if (phase == null || phase == WarPhase.CALAMITY) {
            return false;
        }
        // The phase ordinal indexes both tuning lists; a missing entry blocks promotion.
        int index = phase.ordinal();
        if (index < 0 || index >= tuning.phaseMinimumSeconds().size()
                || index >= tuning.promotionPressure().size()) {
            return false;
        }
        // The phase must have lasted its minimum seconds, and pressure must reach at least its
        // threshold.
        long dwellTicks = tuning.phaseMinimumSeconds().get(index) * TICKS_PER_SECOND;
        if (now - campaign.phaseStartTick() < dwellTicks) {
            return false;
        }
        if (campaign.pressure() < tuning.promotionPressure().get(index)) {
            return false;
        }
        // Entering CALAMITY also needs the whole campaign to be at least
        // calamityMinimumTotalSeconds old.
        if (phase == WarPhase.ESCALATION) {
            long totalTicks = tuning.calamityMinimumTotalSeconds() * TICKS_PER_SECOND;
            return now - campaign.startTick() >= totalTicks;
        }
        return true;
    }

    private static boolean canRegress(WarCampaignRecord campaign, WarTuning tuning, long now) {
        if (!tuning.phaseRegressionEnabled()) {
            return false;
        }
        WarPhase phase = campaign.phase();
        if (phase == null || phase == WarPhase.MOBILIZATION) {
            return false;
        }
        // Regression waits for a cooldown after the last phase change in either direction.
        long cooldownTicks = tuning.regressionCooldownSeconds() * TICKS_PER_SECOND;
        if (now - campaign.lastPhaseChangeTick() < cooldownTicks) {
            return false;
        }
        // regressionPressure is indexed from the top phase down, so index 0 is the threshold for
        // leaving CALAMITY.
        int regressionIndex = switch (phase) {
            case CALAMITY -> 0;
            case ESCALATION -> 1;
            case BATTLE -> 2;
            case SKIRMISH -> 3;
            case MOBILIZATION -> -1;
        };
        if (regressionIndex < 0 || regressionIndex >= tuning.regressionPressure().size()) {
            return false;
        }
        // Strictly below: pressure equal to the threshold keeps the phase.
        return campaign.pressure() < tuning.regressionPressure().get(regressionIndex);
    }

    private static boolean belongsToPair(WarCampaignRecord campaign, UUID source, UUID target) {
        // The pair matches in either direction; self-targeted events never do.
        if (source == null || target == null || source.equals(target)) {
            return false;
        }
        UUID first = campaign.firstMindId();
        UUID second = campaign.secondMindId();
        return (first.equals(source) && second.equals(target))
                || (first.equals(target) && second.equals(source));
    }

    private static void incrementCounter(WarCampaignRecord campaign, UUID source, MindRelationEvent.Type type) {
        if (source == null) {
            return;
        }
        WarCampaignRecord.SideCounters old = campaign.sideCounters(source);
        // Only the four combat types count; other types keep the old counters.
        WarCampaignRecord.SideCounters next = switch (type) {
            case UNIT_ATTACK -> new WarCampaignRecord.SideCounters(
                    increment(old.unitAttacks()), old.unitKills(), old.coreAttacks(), old.coreDestructions());
            case UNIT_KILL -> new WarCampaignRecord.SideCounters(
                    old.unitAttacks(), increment(old.unitKills()), old.coreAttacks(), old.coreDestructions());
            case CORE_ATTACK -> new WarCampaignRecord.SideCounters(
                    old.unitAttacks(), old.unitKills(), increment(old.coreAttacks()), old.coreDestructions());
            case CORE_DESTROYED -> new WarCampaignRecord.SideCounters(
                    old.unitAttacks(), old.unitKills(), old.coreAttacks(), increment(old.coreDestructions()));
            case MIND_GIRL_ATTACK, INTRUSION, PLAYER_SIDED, DECLARE_WAR, BREAK_TRUCE, MUTUAL_CEASEFIRE -> old;
        };
        campaign.setSideCounters(source, next);
    }

    private static int increment(int value) {
        // Saturates at Integer.MAX_VALUE instead of overflowing.
        return value == Integer.MAX_VALUE ? Integer.MAX_VALUE : value + 1;
    }

    private static WarPhase nextPhase(WarPhase phase) {
        // Clamped to the last phase, so CALAMITY maps to itself; previousPhase likewise keeps
        // MOBILIZATION.
        int next = Math.min(WarPhase.values().length - 1, phase.ordinal() + 1);
        return WarPhase.values()[next];
    }

    private static WarPhase previousPhase(WarPhase phase) {
        int previous = Math.max(0, phase.ordinal() - 1);
        return WarPhase.values()[previous];
    }

    private static long saturatingAdd(long first, long second) {
        if (second > 0L && first > Long.MAX_VALUE - second) {
            return Long.MAX_VALUE;
        }
        return first + second;
    }
}
