/*
 * Keeps every player's declared homes in one saved-data record, held in the overworld's data
 * storage so all dimensions share it. setHome and removeNearest change the per-player lists under
 * the object's lock and call setDirty so that save writes them out, and load rebuilds the same map
 * from the "Players" list tag. isProtected checks whether a block lies within the configured
 * protection radius of any home in the same dimension. buildPrompt renders one player's homes, the
 * radius and the behaviour rules as text.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PlayerHomeSavedData extends SavedData {
    private static final String DATA_NAME = "spore_ai_player_homes";

    /**
     * The dimension is the level's resource location as a string, and homes match a level only by
     * exact string equality with it.
     */
    public record Home(String name, String dimension, BlockPos pos) {
    }

    /**
     * Maps each player UUID to that player's homes in insertion order. load can leave an empty
     * list here when none of a player's stored homes are valid.
     */
    private final Map<UUID, List<Home>> homes = new HashMap<>();

    public static PlayerHomeSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        PlayerHomeSavedData data = new PlayerHomeSavedData();
        ListTag players = tag.getList("Players", Tag.TAG_COMPOUND);
        for (int index = 0; index < players.size(); index++) {
            CompoundTag playerTag = players.getCompound(index);
            // Player entries without a UUID are dropped. Home entries with a blank dimension are
            // skipped, and a blank name becomes the same default name that setHome uses.
            if (!playerTag.hasUUID("PlayerUUID")) {
                continue;
            }
            UUID playerId = playerTag.getUUID("PlayerUUID");
            List<Home> list = data.homes.computeIfAbsent(playerId, ignored -> new ArrayList<>());
            ListTag homeList = playerTag.getList("Homes", Tag.TAG_COMPOUND);
            for (int homeIndex = 0; homeIndex < homeList.size(); homeIndex++) {
                CompoundTag homeTag = homeList.getCompound(homeIndex);
                String name = homeTag.getString("Name");
                String dimension = homeTag.getString("Dimension");
                if (dimension.isBlank()) {
                    continue;
                }
                int x = homeTag.getInt("X");
                int y = homeTag.getInt("Y");
                int z = homeTag.getInt("Z");
                list.add(new Home(name.isBlank() ? "主基地" : name, dimension, new BlockPos(x, y, z)));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, List<Home>> entry : homes.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("PlayerUUID", entry.getKey());
            ListTag homeList = new ListTag();
            for (Home home : entry.getValue()) {
                CompoundTag homeTag = new CompoundTag();
                homeTag.putString("Name", home.name());
                homeTag.putString("Dimension", home.dimension());
                homeTag.putInt("X", home.pos().getX());
                homeTag.putInt("Y", home.pos().getY());
                homeTag.putInt("Z", home.pos().getZ());
                homeList.add(homeTag);
            }
            playerTag.put("Homes", homeList);
            players.add(playerTag);
        }
        tag.put("Players", players);
        return tag;
    }

    public static PlayerHomeSavedData get(ServerLevel level) {
        // Always resolves the overworld, so a call made from any dimension gets the same single
        // instance.
        ServerLevel overworld = level.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PlayerHomeSavedData::new, PlayerHomeSavedData::load),
                DATA_NAME
        );
    }

    public synchronized Home setHome(ServerPlayer player, String name, BlockPos pos) {
        UUID playerId = player.getUUID();
        String dimension = player.serverLevel().dimension().location().toString();
        // A null or blank name falls back to the default name, and any other name is trimmed
        // before it is compared or stored.
        String safeName = name == null || name.isBlank() ? "主基地" : name.trim();
        List<Home> list = homes.computeIfAbsent(playerId, ignored -> new ArrayList<>());
        Home updated = new Home(safeName, dimension, pos.immutable());
        for (int index = 0; index < list.size(); index++) {
            Home old = list.get(index);
            // The first home in list order that has the same name ignoring case, or that is in the
            // same dimension and closer than sameHomeRadius, is overwritten in its slot. For
            // example, with a configured radius of 2 the floor of 4.0 applies, so a new home three
            // blocks from an existing one replaces it even under a different name.
            if (old.name().equalsIgnoreCase(safeName)
                    || (old.dimension().equals(dimension) && old.pos().closerThan(pos, sameHomeRadius()))) {
                list.set(index, updated);
                setDirty();
                return updated;
            }
        }
        list.add(updated);
        // Caps each player at 8 homes by evicting from the front, so adding a ninth distinct home
        // drops the oldest appended one.
        while (list.size() > 8) {
            list.remove(0);
        }
        setDirty();
        return updated;
    }

    /** Within this distance a home stands for the same place: declaring one replaces it, forgetting "here" removes it. */
    private static double sameHomeRadius() {
        // Config radii below 4 are raised to 4, so replacement and removal always reach at least
        // four blocks.
        return Math.max(4.0, HomeProtectionConfig.HOME_PROTECTION_RADIUS.get());
    }

    public synchronized boolean removeNearest(ServerPlayer player) {
        List<Home> list = homes.get(player.getUUID());
        if (list == null || list.isEmpty()) {
            return false;
        }
        String dimension = player.serverLevel().dimension().location().toString();
        Home nearest = null;
        double best = Double.MAX_VALUE;
        // Only homes in the player's current dimension and inside sameHomeRadius are candidates.
        // The smallest squared distance wins, and on a tie the earlier entry is kept because the
        // comparison is strict.
        for (Home home : list) {
            if (!home.dimension().equals(dimension)
                    || !home.pos().closerThan(player.blockPosition(), sameHomeRadius())) {
                continue;
            }
            double d = home.pos().distSqr(player.blockPosition());
            if (d < best) {
                best = d;
                nearest = home;
            }
        }
        if (nearest == null) {
            return false;
        }
        list.remove(nearest);
        // Drops the player's entry once the list is empty, so it is not saved as an empty Homes
        // list.
        if (list.isEmpty()) {
            homes.remove(player.getUUID());
        }
        setDirty();
        return true;
    }

    public synchronized List<Home> getHomes(UUID playerId) {
        // Returns an unmodifiable snapshot, so callers cannot change the stored list.
        return List.copyOf(homes.getOrDefault(playerId, List.of()));
    }

    public boolean isProtected(ServerLevel level, BlockPos pos) {
        if (!HomeProtectionConfig.ENABLE_HOME_PROTECTION.get()) {
            return false;
        }
        int radius = HomeProtectionConfig.HOME_PROTECTION_RADIUS.get();
        // A radius of zero or less turns protection off, as does the enable flag.
        if (radius <= 0) {
            return false;
        }
        String dimension = level.dimension().location().toString();
        // The test uses inclusive squared Euclidean distance, with each axis delta computed as a
        // long. For example, with radius 16 (so radiusSq is 256), a block offset by (10, 0, 12)
        // gives 100 + 144 = 244, which is protected.
        int radiusSq = radius * radius;
        for (List<Home> list : homes.values()) {
            for (Home home : list) {
                if (!home.dimension().equals(dimension)) {
                    continue;
                }
                long dx = (long) pos.getX() - home.pos().getX();
                long dy = (long) pos.getY() - home.pos().getY();
                long dz = (long) pos.getZ() - home.pos().getZ();
                if ((dx * dx) + (dy * dy) + (dz * dz) <= radiusSq) {
                    return true;
                }
            }
        }
        return false;
    }

    public String buildPrompt(ServerPlayer player) {
        // Goes through getHomes, so it reads a copy taken under the lock.
        List<Home> list = getHomes(player.getUUID());
        if (list.isEmpty()) {
            return "玩家尚未告诉心智任何明确的家园位置。\n";
        }
        StringBuilder sb = new StringBuilder("========== 玩家已声明的家园 ==========\n");
        // Prints the raw config radius, not the floored sameHomeRadius used for replacing and
        // removing homes.
        sb.append("家园保护半径：").append(HomeProtectionConfig.HOME_PROTECTION_RADIUS.get()).append(" 格\n");
        for (Home home : list) {
            sb.append("- ").append(home.name())
                    .append(" | ").append(home.dimension())
                    .append(" | ").append(home.pos().toShortString())
                    .append("\n");
        }
        sb.append("规则：家园区域内允许战斗，但普通子体不得主动破坏建筑；攻城单位也应避免在玩家家园内执行环境破坏行为。\n");
        return sb.toString();
    }
}
