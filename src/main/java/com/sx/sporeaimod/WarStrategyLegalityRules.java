/*
 * Works out which war strategy actions a mind may take from a flat set of flags and one reserve
 * count. legalActions walks every WarStrategyAction in declaration order, skips the one forbidden
 * action, and keeps each action whose rule in isLegal holds, so the result follows enum order. A
 * null Facts is treated as none(), under which only RECONNOITER, FORTIFY and CONSERVE_RESOURCES
 * remain.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

public final class WarStrategyLegalityRules {
    private WarStrategyLegalityRules() {
    }

    public record Facts(
            boolean suppliedTerritory,
            boolean recoveryDefended,
            int reserveStrength,
            boolean activeFront,
            boolean enemySupplyKnown,
            boolean enemyCoreKnown,
            boolean calamityAvailable,
            boolean truceLegal,
            boolean surrenderLegal,
            boolean lastStandLegal,
            boolean coreRaidLegal) {
        /**
         * The ten-argument form sets coreRaidLegal to false, so CORE_RAID stays illegal unless the
         * full constructor is used.
         */
        public Facts(
                boolean suppliedTerritory,
                boolean recoveryDefended,
                int reserveStrength,
                boolean activeFront,
                boolean enemySupplyKnown,
                boolean enemyCoreKnown,
                boolean calamityAvailable,
                boolean truceLegal,
                boolean surrenderLegal,
                boolean lastStandLegal) {
            this(
                    suppliedTerritory,
                    recoveryDefended,
                    reserveStrength,
                    activeFront,
                    enemySupplyKnown,
                    enemyCoreKnown,
                    calamityAvailable,
                    truceLegal,
                    surrenderLegal,
                    lastStandLegal,
                    false);
        }

        public static Facts none() {
            return new Facts(false, false, 0, false, false, false, false, false, false, false);
        }
    }

    /**
     * Passing null as the forbidden action matches no constant, so nothing is skipped.
     */
    public static List<WarStrategyAction> legalActions(Facts facts) {
        return legalActions(facts, null);
    }

    public static List<WarStrategyAction> legalActions(
            Facts facts,
            WarStrategyAction forbiddenAction) {
        Facts safe = facts == null ? Facts.none() : facts;
        List<WarStrategyAction> legal = new ArrayList<>(WarStrategyAction.values().length);
        for (WarStrategyAction action : WarStrategyAction.values()) {
            // A forbidden action is removed even when its rule holds; for example, forbidding
            // FORTIFY drops it although it is always legal.
            if (action == forbiddenAction) {
                continue;
            }
            if (isLegal(action, safe)) {
                legal.add(action);
            }
        }
        return List.copyOf(legal);
    }

    /**
     * The switch expression has no default, so a new WarStrategyAction constant will not compile
     * until it gets a case here.
     */
    private static boolean isLegal(WarStrategyAction action, Facts facts) {
        return switch (action) {
            case RECONNOITER, FORTIFY, CONSERVE_RESOURCES -> true;
            case PROTECT_RECOVERY -> facts.recoveryDefended();
            // A zero or negative reserve blocks reinforcing.
            case REINFORCE -> facts.reserveStrength() > 0;
            case RETREAT_REGROUP, BUILD_OUTPOST, BUILD_RESOURCE_NODE -> facts.suppliedTerritory();
            case ASSAULT_FRONT, FEINT -> facts.activeFront();
            case FLANK_SUPPLY -> facts.enemySupplyKnown();
            case SIEGE_CORE -> facts.enemyCoreKnown();
            // SIEGE_CORE needs only a known enemy core, while CORE_RAID also needs the separate
            // coreRaidLegal flag.
            case CORE_RAID -> facts.enemyCoreKnown() && facts.coreRaidLegal();
            case COMMIT_CALAMITY -> facts.calamityAvailable();
            case SEEK_TRUCE -> facts.truceLegal();
            case ACCEPT_SURRENDER -> facts.surrenderLegal();
            case LAST_STAND -> facts.lastStandLegal();
        };
    }
}
