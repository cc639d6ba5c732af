// Stand-in for Sable: dev.ryanhcode.sable.companion.SableCompanion, sub-level aware queries (a level has no sub-levels here).
package dev.ryanhcode.sable.companion;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    public SubLevelAccess getContaining(Level level, BlockPos pos) {
        return null;
    }

    public double distanceSquaredWithSubLevels(Level level, Vec3 a, Vec3 b) {
        return a.distanceToSqr(b);
    }

    /** Applies the function to the block at origin in the level itself (the only place without sub-levels). */
    public <T> T runIncludingSubLevels(Level level, Vec3 origin, boolean checkOrigin, SubLevelAccess originSubLevel,
                                       BiFunction<SubLevelAccess, BlockPos, T> function) {
        BlockPos pos = new BlockPos((int) Math.floor(origin.x), (int) Math.floor(origin.y), (int) Math.floor(origin.z));
        return function.apply(null, pos);
    }
}
