/*
 * Relationship states a MindRelationRecord can hold; NEUTRAL is its default.
 */
package com.sx.sporeaimod;

/** Mind 之间的关系状态。 */
public enum MindRelationState {
    NEUTRAL,
    UNEASY,
    HOSTILE,
    CONFLICT,
    TRUCE
}
