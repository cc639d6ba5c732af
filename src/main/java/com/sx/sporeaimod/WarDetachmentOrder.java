package com.sx.sporeaimod;

/** Orders a war detachment can receive. */
public enum WarDetachmentOrder {
    ADVANCE,
    HOLD,
    ESCORT,
    RAID,
    PURSUE,
    RETREAT
}
