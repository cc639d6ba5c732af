/*
 * Keeps only the latest crank snapshot received. get returns it only when its entity id matches,
 * so a newer snapshot for another entity hides the earlier one.
 */
package com.sx.sporeaimod;

public final class MindCrankBehaviorClientState {
    private static volatile MindCrankBehaviorPayloads.Snapshot latest;

    private MindCrankBehaviorClientState() {
    }

    public static void receive(MindCrankBehaviorPayloads.Snapshot snapshot) {
        latest = snapshot;
    }

    public static MindCrankBehaviorPayloads.Snapshot get(int entityId) {
        // Reads the volatile field once, so the null check and the id check see the same snapshot.
        MindCrankBehaviorPayloads.Snapshot current = latest;
        return current != null && current.entityId() == entityId ? current : null;
    }
}
