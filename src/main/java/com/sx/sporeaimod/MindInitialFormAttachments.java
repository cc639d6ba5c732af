package com.sx.sporeaimod;

/** Attachment coordinates in the initial form's model units. */
public final class MindInitialFormAttachments {
    private MindInitialFormAttachments() {}

    public record Point(float x, float y, float z) {}

    /** Palm socket for the given arm, in the same space as the bone origins. */
    public static Point palm(boolean left) {
        return new Point(left ? -4.32948F : 4.32948F, 13.30313F, 4.95734F);
    }
}
