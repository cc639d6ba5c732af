package com.sx.sporeaimod;

/** Entity tag keys that mark war detachment units and their front. */
public final class WarDetachmentEntityTags {
    public static final String DETACHMENT_KEY = "spore_ai_war_detachment";
    public static final String FRONT_KEY = "spore_ai_war_front";

    private WarDetachmentEntityTags() {}
}
