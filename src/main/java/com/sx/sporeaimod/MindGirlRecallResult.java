package com.sx.sporeaimod;

/** Outcome of a recall attempt. */
public enum MindGirlRecallResult {
    SUCCESS,
    NOT_AUTHORIZED,
    NOT_AVAILABLE,
    NO_SAFE_POSITION
}
