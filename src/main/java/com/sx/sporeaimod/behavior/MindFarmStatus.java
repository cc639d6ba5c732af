/*
 * Progress states for a farming mind; the behavior service reports the constant's name in its
 * snapshot.
 */
package com.sx.sporeaimod.behavior;

public enum MindFarmStatus {
    IDLE,
    SEARCHING,
    MOVING,
    NO_TARGET,
    NO_SEEDS,
    INVENTORY_FULL,
    WORKING,
    RESELECT_WORK_AREA
}
