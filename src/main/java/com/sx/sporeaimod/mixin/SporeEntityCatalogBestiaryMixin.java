/*
 * After SporeEntityCatalog.scan returns, this hook edits the shadowed static knowledge base in
 * place. It normalizes the list, merges the official bestiary into it, then normalizes again. The
 * scan must already have filled the list before this runs.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.SporeBestiaryCompatibility;
import com.sx.sporeaimod.SporeEntityCatalog;
import com.sx.sporeaimod.SporeOfficialBestiary;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SporeEntityCatalog.class)
public abstract class SporeEntityCatalogBestiaryMixin {
    @Shadow
    @Final
    private static List<SporeEntityCatalog.SporeUnitProfile> KNOWLEDGE_BASE;

    @Inject(method = "scan", at = @At("RETURN"))
    private static void sporeai$mergeOfficialBestiary(CallbackInfo ci) {
        SporeBestiaryCompatibility.normalize(KNOWLEDGE_BASE);
        SporeOfficialBestiary.mergeInto(KNOWLEDGE_BASE);
        // The second normalize pass also covers the entries that the merge just added.
        SporeBestiaryCompatibility.normalize(KNOWLEDGE_BASE);
    }
}
