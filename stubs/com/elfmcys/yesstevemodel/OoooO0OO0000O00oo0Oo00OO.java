// Stand-in for YesSteveModel 2.6.5: com.elfmcys.yesstevemodel.OoooO0OO0000O00oo0Oo00OO, a player's model state (an attachment): the selected model and its extra animation.
package com.elfmcys.yesstevemodel;

import net.neoforged.neoforge.attachment.AttachmentType;

public final class OoooO0OO0000O00oo0Oo00OO {
    /** The state attached to each player. */
    public static final AttachmentType<OoooO0OO0000O00oo0Oo00OO> oOo0OO0O0o000OO0O000oo0o =
            AttachmentType.builder(OoooO0OO0000O00oo0Oo00OO::new).build();

    private String model;
    private boolean loaded;
    private String extra = "";

    /** Selects a model by id (texture: one of its textures, null for its default); it loads on the next refresh. */
    public void oOo0OO0O0o000OO0O000oo0o(String model, String texture) {
        this.model = model;
        loaded = false;
        extra = "";
    }

    /** Refresh: the selected model is loaded while the catalog holds it. */
    public void O0oo0O0O0O0oO0oooOOo00o0() {
        loaded = model != null && oo0o0Oooo0OOO00OOo0OO000.oOoo00O0o0oO0o0oO00OO0O0().containsKey(model);
    }

    /** Ready: a model is selected. */
    public boolean oOooO00OOooOO0ooo000o0o0() {
        return model != null;
    }

    /** Loaded: the selected model was in the catalog at the last refresh. */
    public boolean OOO0oooOOo00OOooo0OooOOo() {
        return loaded;
    }

    /** Dispose: drops the model and its animation. */
    public void oo000ooO0O00oo0OO0ooO000() {
        model = null;
        loaded = false;
        extra = "";
    }

    /** Plays an extra animation (it plays until stopped). */
    public void OoooO0OO0000O00oo0Oo00OO(String animation) {
        extra = animation;
    }

    /** Stops the extra animation. */
    public void o00oO00o0Oo0oO0OoOO00OOO() {
        extra = "";
    }

    /** Whether an extra animation plays. */
    public boolean OO0Oo0O00OOOo0oOo0oooooO() {
        return !extra.isEmpty();
    }

    /** The extra animation's name ("" when none plays). */
    public String OO0O0OooOoO000OooOO00O00() {
        return extra;
    }

    /** The stage of the named animation controller: only the extra controller plays here, while an extra animation plays. */
    public oooo0OO0OooO0Oo00O0oo000 ooOooOO0oO00o00o0o0oOOoO(String controller) {
        return controller.equals(oOoOO0oooOOO0O0OoOooOooo.oOo0OO0O0o000OO0O000oo0o) && !extra.isEmpty()
                ? oooo0OO0OooO0Oo00O0oo000.PLAYING : oooo0OO0OooO0Oo00O0oo000.oOo0OO0O0o000OO0O000oo0o;
    }
}
