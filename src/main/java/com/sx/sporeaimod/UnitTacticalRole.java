/*
 * Five unit roles; the resolver falls back to STANDARD by default.
 */
package com.sx.sporeaimod;

/** 单位战术职责；配置中按枚举名称保存。 */
public enum UnitTacticalRole {
    CHEAP_SWARM,
    STANDARD,
    ELITE,
    ARTILLERY,
    PRIORITY
}
