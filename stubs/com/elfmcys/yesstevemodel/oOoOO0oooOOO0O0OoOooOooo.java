// Stand-in for YesSteveModel 2.6.5: com.elfmcys.yesstevemodel.oOoOO0oooOOO0O0OoOooOooo, the name of the extra animation's controller.
package com.elfmcys.yesstevemodel;

public final class oOoOO0oooOOO0O0OoOooOooo {
    public static final String oOo0OO0O0o000OO0O000oo0o = "extra";

    private oOoOO0oooOOO0O0OoOooOooo() {
    }
}
