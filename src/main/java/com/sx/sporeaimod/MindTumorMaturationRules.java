/*
 * Pure decision helpers with no world access: ownership tests for absorbing a tumor and for
 * blocking maturation, plus the tick arithmetic used by the growth snapshot.
 */
package com.sx.sporeaimod;

import java.util.UUID;

/** 肿瘤与心灵体成熟事件的纯规则。 */
public final class MindTumorMaturationRules {
    private MindTumorMaturationRules() {}

    /** 未写入权威身份的旧肿瘤属于未分配生物；已分配肿瘤绝不会被另一个心智吸收。 */
    public static boolean mayAbsorb(UUID tumorMind, UUID coreMind) {
        return tumorMind == null || tumorMind.equals(coreMind);
    }

    /**
     * Only a living non-tumor entity of the same assigned mind blocks maturation; an unassigned
     * tumor never blocks it.
     */
    public static boolean blocksMaturation(UUID tumorMind, UUID candidateMind, boolean alive, boolean tumor) {
        return alive && !tumor && tumorMind != null && tumorMind.equals(candidateMind);
    }

    /** 已分配的肿瘤在保存的身体处于茧或人形状态、或不只剩核心时阻止成熟。 */
    public static boolean blocksMaturationForSavedBody(UUID tumorMind, boolean cocoonOrHumanState,
                                                        MindBodyStage bodyStage) {
        // An unassigned tumor never blocks; a null body stage counts only through the cocoon or
        // human flag.
        return tumorMind != null && (cocoonOrHumanState || (bodyStage != null && bodyStage != MindBodyStage.CORE_ONLY));
    }

    /** 每级增长间隔 20 tick；负输入返回 -1 表示未知。 */
    public static long remainingTicks(int growth, int threshold, int entityTick) {
        if (growth < 0 || threshold < 0) return -1L;
        // Subtracting in long avoids overflow. With growth 3, threshold 5 and tick 47, increments
        // is 2, giving 40 - 7 = 33; floorMod keeps the offset in 0..19 even for a negative tick.
        long increments = threshold - (long) growth;
        if (increments <= 0L) return 0L;
        return increments * 20L - Math.floorMod(entityTick, 20);
    }
}
