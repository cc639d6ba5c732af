// Stand-in for TaCZ: com.tacz.guns.api.item.gun.FireMode, a gun's trigger mode.
package com.tacz.guns.api.item.gun;

public enum FireMode {
    AUTO,
    SEMI,
    BURST,
    UNKNOWN
}
