/*
 * Runs a candidate birth in two steps: commit runs only after insert reports true, while a false
 * result or a thrown RuntimeException runs discardCandidate and returns false, so a single call
 * never runs both commit and discard.
 */
package com.sx.sporeaimod;

import java.util.function.BooleanSupplier;

/** 先将肿瘤候选体写入世界，成功后再提交出生状态。 */
public final class MindTumorBirthTransaction {
    private MindTumorBirthTransaction() {}

    /**
     * @return 仅当候选体写入世界后执行 {@code commit}；否则清理候选体并保持状态不变。
     */
    public static boolean insertThenCommit(BooleanSupplier insert, Runnable commit, Runnable discardCandidate) {
        boolean inserted;
        try {
            inserted = insert.getAsBoolean();
        } catch (RuntimeException insertionFailure) {
            discardCandidate.run();
            return false;
        }
        if (!inserted) {
            discardCandidate.run();
            return false;
        }
        commit.run();
        return true;
    }
}
