package com.sx.sporeaimod;

/** The kind of enemy fact a war observation records. */
public enum WarObservationKind {
    NODE,
    UNIT,
    CORE
}
