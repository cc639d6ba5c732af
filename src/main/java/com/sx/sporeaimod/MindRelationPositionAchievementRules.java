/*
 * Pure geometric and arithmetic tests used by the relation achievement manager. isSandwiched
 * decides whether a player stands roughly midway on the line between an attacker and its target.
 * isBalancedAttention decides whether a player's attention weight is split evenly between two
 * minds while neither affection is below the initial value. Distances are compared as squares, in
 * the units of the given coordinates.
 */
package com.sx.sporeaimod;

public final class MindRelationPositionAchievementRules {
    /**
     * Squared limits: the pair must be 8 to 48 apart, and the player within 24 of each end. The
     * player must lie within 8 of the line.
     */
    private static final double MIN_PAIR_DISTANCE_SQ = 64.0;
    private static final double MAX_PAIR_DISTANCE_SQ = 2304.0;
    private static final double MAX_PLAYER_ENDPOINT_DISTANCE_SQ = 576.0;
    private static final double MIN_PROJECTION = 0.15;
    private static final double MAX_PROJECTION = 0.85;
    private static final double MAX_LINE_DISTANCE_SQ = 64.0;
    private static final int MIN_BALANCED_ATTENTION_WEIGHT = 8;
    private static final double MIN_BALANCED_SHARE = 0.40;
    private static final double MAX_BALANCED_SHARE = 0.60;

    private MindRelationPositionAchievementRules() {
    }

    /**
     * The player's position is projected onto the attacker-to-target line, then four checks run in
     * turn: pair length, distance to each end, position along the line, and distance from the
     * line. For example, source (0,0,0), target (20,0,0) and player (10,3,0) give projection 0.5
     * and squared offset 9, so the result is true.
     */
    public static boolean isSandwiched(
            double sourceX,
            double sourceY,
            double sourceZ,
            double targetX,
            double targetY,
            double targetZ,
            double playerX,
            double playerY,
            double playerZ) {
        double lineX = targetX - sourceX;
        double lineY = targetY - sourceY;
        double lineZ = targetZ - sourceZ;
        double lineLengthSq = lineX * lineX + lineY * lineY + lineZ * lineZ;
        if (lineLengthSq < MIN_PAIR_DISTANCE_SQ || lineLengthSq > MAX_PAIR_DISTANCE_SQ) {
            return false;
        }

        double sourceDeltaX = playerX - sourceX;
        double sourceDeltaY = playerY - sourceY;
        double sourceDeltaZ = playerZ - sourceZ;
        double targetDeltaX = playerX - targetX;
        double targetDeltaY = playerY - targetY;
        double targetDeltaZ = playerZ - targetZ;
        double sourceDistanceSq = sourceDeltaX * sourceDeltaX
                + sourceDeltaY * sourceDeltaY
                + sourceDeltaZ * sourceDeltaZ;
        double targetDistanceSq = targetDeltaX * targetDeltaX
                + targetDeltaY * targetDeltaY
                + targetDeltaZ * targetDeltaZ;
        if (sourceDistanceSq > MAX_PLAYER_ENDPOINT_DISTANCE_SQ
                || targetDistanceSq > MAX_PLAYER_ENDPOINT_DISTANCE_SQ) {
            return false;
        }

        // Projection is 0 at the source and 1 at the target. Requiring 0.15 to 0.85 keeps the
        // player out of the end portions of the segment.
        double projection = (sourceDeltaX * lineX
                + sourceDeltaY * lineY
                + sourceDeltaZ * lineZ) / lineLengthSq;
        if (projection < MIN_PROJECTION || projection > MAX_PROJECTION) {
            return false;
        }

        // Closest point on the line to the player. The squared gap from it must be at most 64.
        double closestX = sourceX + projection * lineX;
        double closestY = sourceY + projection * lineY;
        double closestZ = sourceZ + projection * lineZ;
        double lineDeltaX = playerX - closestX;
        double lineDeltaY = playerY - closestY;
        double lineDeltaZ = playerZ - closestZ;
        return lineDeltaX * lineDeltaX + lineDeltaY * lineDeltaY + lineDeltaZ * lineDeltaZ
                <= MAX_LINE_DISTANCE_SQ;
    }

    /**
     * Negative weights count as 0, and the sum is taken as a long to avoid int overflow. The total
     * must be at least 8, and each share must fall in 0.40 to 0.60. For example, 5 and 4 give
     * 0.556 and 0.444, which passes, while 6 and 3 give 0.667, which fails.
     */
    public static boolean isBalancedAttention(
            int firstAttentionWeight,
            int secondAttentionWeight,
            double firstAffection,
            double secondAffection,
            int initialAffection,
            boolean playerSidedInWindow) {
        if (playerSidedInWindow || firstAffection < initialAffection
                || secondAffection < initialAffection) {
            return false;
        }
        int first = Math.max(0, firstAttentionWeight);
        int second = Math.max(0, secondAttentionWeight);
        long total = (long) first + (long) second;
        if (total < MIN_BALANCED_ATTENTION_WEIGHT) {
            return false;
        }
        double firstShare = (double) first / (double) total;
        double secondShare = (double) second / (double) total;
        return firstShare >= MIN_BALANCED_SHARE && firstShare <= MAX_BALANCED_SHARE
                && secondShare >= MIN_BALANCED_SHARE && secondShare <= MAX_BALANCED_SHARE;
    }
}
