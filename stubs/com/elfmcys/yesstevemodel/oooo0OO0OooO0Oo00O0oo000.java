// Stand-in for YesSteveModel 2.6.5: com.elfmcys.yesstevemodel.oooo0OO0OooO0Oo00O0oo000, an animation controller's stage (stopped or playing).
package com.elfmcys.yesstevemodel;

public enum oooo0OO0OooO0Oo00O0oo000 {
    /** Stopped. */
    oOo0OO0O0o000OO0O000oo0o,
    PLAYING
}
