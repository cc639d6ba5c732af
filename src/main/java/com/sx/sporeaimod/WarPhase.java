/*
 * Campaign phases in escalation order; ordinals index the phase tuning lists.
 */
package com.sx.sporeaimod;

public enum WarPhase {
    MOBILIZATION,
    SKIRMISH,
    BATTLE,
    ESCALATION,
    CALAMITY
}
