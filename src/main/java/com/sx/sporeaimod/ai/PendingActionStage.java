package com.sx.sporeaimod.ai;

/** Follow-up stage for parameterized actions. */
public enum PendingActionStage {
    WAITING_VALUE,
    WAITING_COUNT,
    WAITING_LEVEL,
    WAITING_TARGET
}
