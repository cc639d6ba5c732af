/*
 * Relationship categories between a player and a mind, ordered from hostile to bonded.
 */
package com.sx.sporeaimod;

/** 玩家与心智之间的关系定位，随行动决策一并交给 HiveBrain。 */
public enum PlayerRelationship {
    HOSTILE,
    STRANGER,
    ACQUAINTANCE,
    FAVORED,
    BONDED
}
