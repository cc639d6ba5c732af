/*
 * Builds localized chat messages for war raid dispatch denials and raid endings, and decides
 * whether a source mind may dispatch a new raid. A static set of task ids makes sure each end
 * notice goes out only once. retain drops ids of tasks that are no longer in the given collection,
 * and clear empties the set. The availability checks run in a fixed order, so the first rule that
 * fails names the denial reason.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Deduplicated localized dispatch and end-feedback delivery. */
public final class WarDispatchFeedback {
	private WarDispatchFeedback() {
	}

	/**
	 * Task ids whose end message was already sent. It is shared by every level until clear or
	 * retain removes the ids.
	 */
	private static final Set<UUID> NOTIFIED = new HashSet<>();

	/**
	 * The reason key is nested inside the failed template, and the result's arguments fill that
	 * reason's placeholders.
	 */
	public static Component message(WarDispatchResult result) {
		return Component.translatable(
				"spore_ai.dispatch.failed",
				Component.translatable(
						"spore_ai.dispatch.reason." + result.reason(),
						result.arguments().toArray()));
	}

	static void clear() {
		NOTIFIED.clear();
	}

	static void retain(Collection<WarCoreRaidRecord> tasks) {
		NOTIFIED.retainAll(tasks.stream().map(WarCoreRaidRecord::taskId).toList());
	}

	static void ended(
			ServerLevel level,
			WarCoreRaidRecord task,
			WarCoreRaidEndReason reason) {
		// add returns false for an id already present, so a repeated end call for the same task
		// sends and logs nothing.
		if (!NOTIFIED.add(task.taskId())) {
			return;
		}
		HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
		MutableComponent message = Component.translatable(
				"spore_ai.dispatch.ended",
				hive.getMindName(task.sourceMindId()),
				hive.getMindName(task.targetMindId()),
				Component.translatable("spore_ai.core_raid.reason." + reason.name()),
				task.members().size(),
				task.charged());
		for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
			// The recipients are players whose active mind is the source, or the source mind's
			// favored player.
			if (task.sourceMindId().equals(hive.getActiveMind(player.getUUID()))
					|| player.getUUID().equals(hive.getFavoredPlayer(task.sourceMindId()))) {
				player.sendSystemMessage(message);
			}
		}
		LogUtils.getLogger().info(
				"[CoreRaid] ended task={} source={} target={} reason={} members={} charged={}",
				task.taskId(),
				task.sourceMindId(),
				task.targetMindId(),
				reason,
				task.members().size(),
				task.charged());
	}

	/** Fixed availability order: pending, cooldown, concurrency,
	 * record capacity, then success. */
	static WarDispatchResult availability(
			MultiMindWorldData state,
			UUID source,
			long now,
			int cap) {
		// Only the first record whose source matches is considered.
		WarCoreRaidRecord prior = state.getWarCoreRaids().stream()
				.filter(t -> source.equals(t.sourceMindId()))
				.findFirst()
				.orElse(null);
		if (prior != null && prior.active()) {
			return WarDispatchResult.denied("pending");
		}
		if (prior != null && now < prior.cooldownUntil()) {
			return WarDispatchResult.denied(
					"cooldown",
					(prior.cooldownUntil() - now + 19L) / 20L);
		}
		long active = state.getWarCoreRaids().stream()
				.filter(WarCoreRaidRecord::active)
				.count();
		if (active >= cap) {
			return WarDispatchResult.denied("concurrent", active, cap);
		}
		// A source that already has a record skips the store-size limit.
		if (prior == null && state.getWarCoreRaids().size() >= WarCoreRaidStoreRules.MAX_RECORDS) {
			return WarDispatchResult.denied("records");
		}
		return WarDispatchResult.success();
	}
}
