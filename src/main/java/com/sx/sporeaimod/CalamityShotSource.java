package com.sx.sporeaimod;

final class CalamityShotSource {

    static boolean matches(String sourceClass, String projectileClass) {
        return sourceClass.equals("spore:leviathan")
                        && projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.AcidBall")
                || (sourceClass.equals("spore:kraken") || sourceClass.equals("spore:grakensenker"))
                        && projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.HarpoonProjectile")
                || sourceClass.equals("spore:gazenbreacher")
                        && projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.BileProjectile")
                || (sourceClass.equals("spore:sieger") || sourceClass.equals("spore:hindenburg"))
                        && projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.ThrownTumor")
                || sourceClass.equals("spore:howitzer")
                        && projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.FleshBomb")
                || sourceClass.equals("spore:hohlfresser")
                        && (projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.VomitHohlBall")
                                || projectileClass.equals("com.Harbinger.Spore.Sentities.Projectile.ThrownTumor"));
    }
}
