// Stand-in for TaCZ: com.tacz.guns.api.entity.ShootResult, the outcome of a shot attempt.
package com.tacz.guns.api.entity;

public enum ShootResult {
    SUCCESS,
    COOL_DOWN,
    IS_RELOADING,
    IS_DRAWING,
    NO_AMMO,
    NOT_DRAW,
    NOT_GUN,
    NEED_BOLT
}
