/*
 * Pure helpers turn mind state into dashboard decisions and text: permission checks, a name
 * cleaner, a lifecycle label, and countdown and navigation strings. No method keeps state; each
 * result depends only on its arguments. Navigation text uses a private bearing helper that maps
 * the target direction against player yaw onto one of eight arrows.
 */
package com.sx.sporeaimod;

/** 仪表盘按钮和文本格式化的纯转换，不触碰游戏运行时代码。 */
final class MindUiRules {
    private MindUiRules() {}

    /**
     * Returns -1 when there are no items. Otherwise it wraps the current index into range first,
     * so a stale or negative index still works. Any negative direction steps back one, and zero or
     * positive steps forward. Example: index -1 with 3 items and direction 1 normalizes to 2, then
     * steps to 0.
     */
    static int cycleViewedIndex(int currentIndex, int itemCount, int direction) {
        if (itemCount <= 0) return -1;
        int normalized = Math.floorMod(currentIndex, itemCount);
        int step = direction < 0 ? -1 : 1;
        return Math.floorMod(normalized + step, itemCount);
    }

    static boolean canConnect(boolean entityAvailable, boolean archived, boolean permanentlyDead) {
        return entityAvailable && !archived && !permanentlyDead;
    }

    /** 只有操作员或受青睐的玩家可以改名。 */
    static boolean canRename(boolean archived, boolean operator, boolean favoredPlayer) {
        return !archived && (operator || favoredPlayer);
    }

    /** 去除首尾空白；为空、超过 32 个字符或含控制字符时返回空串。 */
    static String normalizeMindName(String raw) {
        if (raw == null) return "";
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || trimmed.length() > 32) return "";
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) return "";
        }
        return trimmed;
    }

    /** 只接受操作员或受青睐玩家“已归档 + 显式确认”的删除。 */
    static boolean canDelete(boolean archived, boolean confirmed, boolean operator, boolean favoredPlayer) {
        return archived && confirmed && (operator || favoredPlayer);
    }

    /**
     * The checks run in priority order, so the first true flag wins. Tumor recovery is tested
     * before the general recovery flag, and a respawnAt of zero or more means a respawn is
     * scheduled.
     */
    static String lifecycleStatus(boolean archived, boolean permanentlyDead, boolean dormant,
                                  boolean nativeRecoveryActive, boolean nativeTumorRecovery, long respawnAt,
                                  boolean entityAvailable, boolean humanForm) {
        if (archived) return "ARCHIVED";
        if (permanentlyDead) return "PERMANENTLY_DEAD";
        if (dormant) return "DORMANT_CORE";
        if (nativeTumorRecovery) return "TUMOR_RECOVERY";
        if (nativeRecoveryActive) return "REMNANT_RECOVERY";
        if (respawnAt >= 0L) return "PENDING_RESPAWN";
        if (!entityAvailable) return "UNLOADED";
        return humanForm ? "HUMAN" : "PROTO";
    }

    /**
     * Ticks left are the ready tick minus the snapshot tick, minus the ticks counted locally since
     * the snapshot. A negative local count is treated as zero, and a negative ready tick or an
     * overdue result gives zero.
     */
    static long remainingCountdownTicks(long readyTick, long snapshotTick, long localTicks) {
        if (readyTick < 0L) return 0L;
        long elapsed = Math.max(0L, localTicks);
        return Math.max(0L, readyTick - snapshotTick - elapsed);
    }

    static String countdownText(String type, long remainingTicks) {
        if (type == null || type.isBlank() || "NONE".equals(type)) return "";
        if ("TUMOR_UNKNOWN".equals(type)) return "肿瘤成熟：未加载或进度未知";
        String label = switch (type) {
            case "CORE_RESPAWN" -> "核心重构";
            case "TUMOR_GROWTH" -> "肿瘤成熟（实时快照）";
            case "WORLD_REBIRTH" -> "心智重生";
            default -> "";
        };
        if (label.isEmpty()) return "";
        if (remainingTicks <= 0L) return label + "：即将完成…";
        // Rounds up to whole seconds at 20 ticks each, so 21 ticks shows 00:02; hours appear only
        // from 72000 ticks on.
        long totalSeconds = (remainingTicks + 19L) / 20L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return hours > 0L
                ? String.format("%s：%02d:%02d:%02d", label, hours, minutes, seconds)
                : String.format("%s：%02d:%02d", label, minutes, seconds);
    }

    static String navigationText(String kind, String dimension, int x, int y, int z,
                                 String playerDimension, double playerX, double playerZ,
                                 float playerYawDegrees) {
        if (kind == null || "NONE".equals(kind) || dimension == null || dimension.isBlank()) {
            return "暂无可用定位";
        }
        if (!dimension.equals(playerDimension)) {
            return String.format("目标位于 %s · X:%d Y:%d Z:%d", dimension, x, y, z);
        }
        double dx = x - playerX;
        double dz = z - playerZ;
        // Distance is horizontal only: Y is ignored and the result is rounded to whole blocks.
        long distance = Math.round(Math.sqrt(dx * dx + dz * dz));
        String label = "LAST_KNOWN".equals(kind) ? "最后记录" : "核心距离";
        return String.format("%s：%d 格 · %s", label, distance, directionArrow(dx, dz, playerYawDegrees));
    }

    private static String directionArrow(double dx, double dz, float playerYawDegrees) {
        if (Math.abs(dx) < 0.0001D && Math.abs(dz) < 0.0001D) return "◎";
        // The bearing is 0 when the target lies toward +Z and 90 when it lies toward -X. It is
        // then taken relative to the yaw and wrapped.
        double target = Math.toDegrees(Math.atan2(-dx, dz));
        double relative = wrapDegrees(target - playerYawDegrees);
        // Each arrow covers a 45-degree sector centred on its direction, so straight ahead is
        // -22.5 up to 22.5.
        if (relative < -157.5D || relative >= 157.5D) return "↓";
        if (relative < -112.5D) return "↙";
        if (relative < -67.5D) return "←";
        if (relative < -22.5D) return "↖";
        if (relative < 22.5D) return "↑";
        if (relative < 67.5D) return "↗";
        if (relative < 112.5D) return "→";
        return "↘";
    }

    private static double wrapDegrees(double degrees) {
        // Java's remainder keeps the sign, so the result is shifted into -180 up to just below
        // 180; for example, 270 becomes -90.
        double result = degrees % 360.0D;
        if (result >= 180.0D) result -= 360.0D;
        if (result < -180.0D) result += 360.0D;
        return result;
    }
}
