/*
 * Takes fixed snapshots of a pending-event deque and later removes exactly the snapshotted events
 * by identity, leaving events queued meanwhile.
 */
package com.sx.sporeaimod;

import java.util.Deque;
import java.util.Iterator;
import java.util.List;

final class PendingEventBatchRules {
    private PendingEventBatchRules() {
    }

    static <T> List<T> snapshot(Deque<T> queue) {
        return List.copyOf(queue);
    }

    /**
     * Removes each batch element by reference, from the head when it is first, otherwise at its
     * first match; missing elements are skipped.
     */
    static <T> void consume(Deque<T> queue, List<T> batch) {
        if (queue == null || batch == null || batch.isEmpty()) {
            return;
        }
        for (T expected : batch) {
            if (queue.peekFirst() == expected) {
                queue.removeFirst();
                continue;
            }
            Iterator<T> iterator = queue.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == expected) {
                    iterator.remove();
                    break;
                }
            }
        }
    }
}
