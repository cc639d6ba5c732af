/*
 * Decides whether a projectile, given by its fully qualified class name, belongs to a fixed
 * pairing with the entity type id that fired it; any pairing not spelled out returns false.
 */
package com.sx.sporeaimod;

final class CalamityShotSource {

    static boolean matches(String sourceTypeId, String projectileClass) {
        // Because && binds tighter than ||, each source check with its projectile check forms one
        // clause; for example "spore:howitzer" with FleshBomb is true, but with AcidBall is false.
        // ThrownTumor is accepted for sieger, hindenburg and hohlfresser. A null sourceTypeId
        // throws NullPointerException.
        return sourceTypeId.equals("spore:leviathan")
                        && projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.AcidBall")
                || (sourceTypeId.equals("spore:kraken") || sourceTypeId.equals("spore:grakensenker"))
                        && projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.HarpoonProjectile")
                || sourceTypeId.equals("spore:gazenbreacher")
                        && projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.BileProjectile")
                || (sourceTypeId.equals("spore:sieger") || sourceTypeId.equals("spore:hindenburg"))
                        && projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.ThrownTumor")
                || sourceTypeId.equals("spore:howitzer")
                        && projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.FleshBomb")
                || sourceTypeId.equals("spore:hohlfresser")
                        && (projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.VomitHohlBall")
                                || projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.ThrownTumor"));
    }
}
