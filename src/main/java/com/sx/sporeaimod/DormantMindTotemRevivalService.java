/*
 * Deducts a point cost for a dormant-mind revival and decides who pays. Normally only the mind's
 * infection points are charged. When the player's affection for the mind reaches the yandere
 * threshold, the player's own points cover what the mind's non-negative balance cannot. Overdraft,
 * when allowed, drives only the mind balance below zero, no lower than the configured maximum.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class DormantMindTotemRevivalService {
    private DormantMindTotemRevivalService() {
    }

    static boolean tryDeductPoints(ServerPlayer player, UUID mindId, int amount, boolean allowOverdraft) {
        if (player == null || mindId == null) {
            return false;
        }
        if (amount <= 0) {
            return true;
        }

        HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
        int playerPoints = data.getPlayerPoints(player.getUUID());
        int mindPoints = data.getMindInfectionPoints(mindId);
        boolean yanderePlayer = HivemindAIController.getAffection(player, mindId)
                >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();

        if (!yanderePlayer) {
            return deductMindPoints(data, mindId, amount, allowOverdraft);
        }

        int spendableMindPoints = Math.max(0, mindPoints);
        // When combined funds are enough, the mind pays first and the player pays the rest: mind
        // 30, player 50 and amount 60 leave the mind at 0 and the player at 20.
        if (spendableMindPoints + playerPoints >= amount) {
            int mindShare = Math.min(spendableMindPoints, amount);
            int playerShare = amount - mindShare;
            if (mindShare == amount) {
                return deductMindPoints(data, mindId, amount, false);
            }
            if (mindShare > 0) {
                deductMindPoints(data, mindId, mindShare, false);
            }
            data.setPlayerPoints(player.getUUID(), playerPoints - playerShare);
            return true;
        }

        if (!allowOverdraft) {
            return false;
        }

        int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();
        int spendableBeforeOverdraft = playerPoints + spendableMindPoints;
        // Projects the mind's debt as existing debt plus the shortfall: player 10, mind -5, amount
        // 30 give spendable 10 and projected -5-20 = -25, refused if the maximum overdraft is
        // below 25.
        int projectedMindPoints = (mindPoints < 0 ? mindPoints : 0) - (amount - spendableBeforeOverdraft);
        if (projectedMindPoints < -maxOverdraft) {
            return false;
        }

        if (playerPoints > 0) {
            data.setPlayerPoints(player.getUUID(), 0);
        }
        // The player's positive balance is spent in full, and the remainder, amount minus those
        // points, is charged to the mind with overdraft allowed.
        return deductMindPoints(data, mindId, amount - playerPoints, true);
    }

    private static boolean deductMindPoints(HiveWorldData data, UUID mindId, int amount, boolean allowOverdraft) {
        if (amount <= 0) {
            return true;
        }
        int pts = data.getMindInfectionPoints(mindId);
        int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();
        // Without overdraft the mind must hold the full amount; with it, the balance may end as
        // low as minus MAX_OVERDRAFT_POINTS.
        if (!allowOverdraft) {
            if (pts < amount) {
                return false;
            }
        } else if (pts - amount < -maxOverdraft) {
            return false;
        }
        data.setMindInfectionPoints(mindId, pts - amount);
        return true;
    }
}
