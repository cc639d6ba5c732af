/*
 * Hooks two map-returning methods on the targeted class and swaps each result for the map that
 * YsmPlayerMenuFilter.visibleCopy builds from it.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.YsmPlayerMenuFilter;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.elfmcys.yesstevemodel.O0o0Oo0Oo0Ooo0oO000o0OOO", remap = false)
public abstract class YsmPlayerMenuMixin {
    /**
     * require = 0 lets loading continue if neither signature exists, and the map then stays
     * untouched. Running at RETURN gives the filter the fully built result.
     */
    @Inject(
            method = {
                    "O0o0OoOOooOo0O0OOoo0Oo00()Ljava/util/Map;",
                    "OoooO0OO0000O00oo0Oo00OO()Ljava/util/Map;"
            },
            at = @At("RETURN"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void sporeAi$hideEntityModels(final CallbackInfoReturnable<Map<String, Object>> cir) {
        cir.setReturnValue(YsmPlayerMenuFilter.visibleCopy(cir.getReturnValue()));
    }
}
