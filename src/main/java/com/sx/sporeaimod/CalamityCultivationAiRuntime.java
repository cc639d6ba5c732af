/*
 * Decides whether a tracked native proto may start a calamity womb, using an AI reply that arrives
 * asynchronously. admitNative reuses or captures the mind's cultivation route and builds Facts. If
 * RULES already permits those Facts it admits at once; otherwise it begins a request and sends a
 * prompt off the server thread. The reply is handed back through server.execute, where
 * RULES.complete records it against freshly recomputed Facts. Server start and stop clear RULES
 * and ROUTES and bump generation, so replies from an earlier session are dropped. Leaving the
 * level, war-strategy ownership, a stale route or a successful insertion each clear the mind's
 * cached state.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class CalamityCultivationAiRuntime {
	private static final CalamityCultivationAiRules RULES = new CalamityCultivationAiRules();
	/**
	 * Holds the route captured for each mind, stored only once a request begins, so permitsNative
	 * later checks against the same route revision.
	 */
	private static final Map<UUID, AIClient.CultivationRoute> ROUTES = new HashMap<>();
	/**
	 * Volatile because the asynchronous reply handler reads it from a pool thread to detect a
	 * stopped or replaced server.
	 */
	private static volatile MinecraftServer session;
	/**
	 * Incremented on every start and stop. A reply carries the value from request time: if a
	 * request is made in generation 3 and the server stops (4) and starts again (5), the reply is
	 * ignored.
	 */
	private static long generation;

	private CalamityCultivationAiRuntime() {
	}

	@SubscribeEvent
	public static void onStart(ServerStartedEvent event) {
		RULES.clear();
		ROUTES.clear();
		generation++;
		session = event.getServer();
	}

	@SubscribeEvent
	public static void onStop(ServerStoppedEvent event) {
		// A stop event for a server other than the current session leaves the current state
		// untouched.
		if (session != event.getServer()) {
			return;
		}
		session = null;
		generation++;
		RULES.clear();
		ROUTES.clear();
	}

	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		UUID mindId = CalamityCultivationRuntime.trackedNativeMind(event.getEntity());
		if (mindId != null) {
			invalidate(mindId);
		}
	}

	public static void invalidate(UUID mindId) {
		RULES.invalidate(mindId);
		ROUTES.remove(mindId);
	}

	public static boolean admitNative(Entity proto) {
		// Returns true only when RULES already permits the current Facts; otherwise it may start a
		// request and returns false, so admission comes from a later call.
		if (!(proto.level() instanceof ServerLevel level) || session != level.getServer()) {
			return false;
		}
		UUID mindId = CalamityCultivationRuntime.trackedNativeMind(proto);
		if (mindId == null) {
			return false;
		}
		// A mind whose war strategy is in a conflict campaign is refused a native start, and its
		// cached approval and route are dropped.
		if (strategyOwns(level, mindId)) {
			invalidate(mindId);
			return false;
		}
		AIClient.CultivationRoute route = ROUTES.get(mindId);
		// A route that is no longer current invalidates the mind's rules state too, and a fresh
		// route is captured below.
		if (route != null && !AIClient.cultivationRouteCurrent(route)) {
			invalidate(mindId);
			route = null;
		}
		if (route == null) {
			route = AIClient.captureCultivationRoute(mindId);
		}
		CalamityCultivationAiRules.Facts facts = facts(proto, route);
		long now = level.getServer().overworld().getGameTime();
		if (RULES.permits(facts, now)) {
			return true;
		}
		// A null request means no new question is sent on this call.
		CalamityCultivationAiRules.Request request = RULES.begin(facts, now);
		if (request == null) {
			return false;
		}
		ROUTES.put(mindId, route);
		AIClient.CultivationRoute capturedRoute = route;
		MinecraftServer server = level.getServer();
		long requestGeneration = generation;
		HiveWorldData hive = HiveWorldData.get(server.overworld());
		// Built on the server thread so the hive, config and personality reads are done before the
		// asynchronous call; nativeSignal and existingWomb are fixed values.
		String prompt = "mind=" + mindId
				+ "; nutrients=" + hive.getMindInfectionPoints(mindId)
				+ "; startup=" + HiveConfig.COST_CALAMITY_BASE.get()
				+ "; threshold=" + HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get()
				+ "; nativeSignal=true; existingWomb=false; personality="
				+ MindPersonalitySavedData.get(server.overworld()).profile(mindId);
		// supplyAsync without an executor runs askCultivation on the common fork-join pool; handle
		// runs for both success and exception.
		CompletableFuture
				.supplyAsync(() -> AIClient.askCultivation(capturedRoute, prompt))
				.handle((response, failure) -> {
					// Cheap early exit off-thread; the check is repeated on the server thread
					// because a stop or restart can happen in between.
					if (session != server) {
						return null;
					}
					server.execute(() -> {
						if (session != server || generation != requestGeneration) {
							return;
						}
						// Facts are recomputed with the captured route, so completion sees the
						// proto as it is now. A thrown failure and a reply rejected by
						// CalamityCultivationAiReplyRules are both recorded as not approved.
						CalamityCultivationAiRules.Facts current = facts(proto, capturedRoute);
						RULES.complete(
								request,
								current,
								server.overworld().getGameTime(),
								failure == null && CalamityCultivationAiReplyRules.approved(response));
					});
					return null;
				});
		return false;
	}

	/**
	 * Re-evaluates RULES against current Facts without ever starting a request; insertNative calls
	 * it just before inserting.
	 */
	public static boolean permitsNative(Entity proto) {
		UUID mindId = CalamityCultivationRuntime.trackedNativeMind(proto);
		return mindId != null
				&& proto.level() instanceof ServerLevel level
				&& session == level.getServer()
				&& RULES.permits(facts(proto, ROUTES.get(mindId)), level.getServer().overworld().getGameTime());
	}

	/**
	 * After a successful insertion the mind's approval is cleared, so the next womb needs a new
	 * decision.
	 */
	public static void nativeInserted(Entity proto, boolean inserted) {
		if (inserted) {
			invalidate(MindIdentityManager.peekMindId(proto));
		}
	}

	/**
	 * Returns null when any precondition fails: the proto is dead or missing, it is on another
	 * server's level or an unloaded chunk, the route is stale, it is untracked, the mind is
	 * recovering or permanently dead, a managed start is not possible, or there is no signal.
	 * Otherwise it packs the revisions, death count and signal position into Facts.
	 */
	private static CalamityCultivationAiRules.Facts facts(
			Entity proto,
			AIClient.CultivationRoute route) {
		if (proto == null
				|| !proto.isAlive()
				|| !(proto.level() instanceof ServerLevel level)
				|| session != level.getServer()
				|| !level.hasChunkAt(proto.blockPosition())
				|| !AIClient.cultivationRouteCurrent(route)) {
			return null;
		}
		UUID mindId = CalamityCultivationRuntime.trackedNativeMind(proto);
		if (mindId == null) {
			return null;
		}
		HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
		if (hive.isNativeRecoveryActive(mindId)
				|| hive.isPermanentlyDead(mindId)
				|| !CalamityCultivationRuntime.canStartManaged(
				level,
				mindId,
				DeploymentPurpose.PERSONAL)) {
			return null;
		}
		BlockPos signal = nativeSignal(proto, level);
		if (signal == null) {
			return null;
		}
		return new CalamityCultivationAiRules.Facts(
				mindId,
				proto.getUUID(),
				route.revision(),
				MindPersonalitySavedData.get(level.getServer().overworld()).revision(mindId),
				hive.getDeathCount(mindId),
				signal.asLong(),
				true,
				strategyOwns(level, mindId));
	}

	// Reads the proto's active signal reflectively; any missing member means no signal.
	private static BlockPos nativeSignal(Entity proto, ServerLevel level) {
		try {
			Object signal = proto.getClass().getMethod("getSignal").invoke(proto);
			if (signal == null
					|| !Boolean.TRUE.equals(signal.getClass().getMethod("active")
					.invoke(signal))) {
				return null;
			}
			Object raw = signal.getClass().getMethod("pos").invoke(signal);
			// The signal position must be a BlockPos in a loaded chunk.
			if (!(raw instanceof BlockPos pos) || !level.hasChunkAt(pos)) {
				return null;
			}
			// The position is used only when checkForCalamities returns Boolean.TRUE; false, null
			// or any other value gives null.
			return Boolean.TRUE.equals(proto.getClass()
					.getMethod("checkForCalamities", BlockPos.class)
					.invoke(proto, pos)) ? pos : null;
		} catch (ReflectiveOperationException | RuntimeException unavailable) {
			return null;
		}
	}

	/**
	 * True only when war AI strategy is enabled and some campaign pairs this mind with a rival
	 * whose relation is currently CONFLICT.
	 */
	private static boolean strategyOwns(ServerLevel level, UUID mindId) {
		if (!HiveConfig.ENABLE_WAR_AI_STRATEGY.get()) {
			return false;
		}
		MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
		for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
			// Picks the opposite side of the campaign, or null when the mind is in neither slot.
			UUID rival = mindId.equals(campaign.firstMindId())
					? campaign.secondMindId()
					: mindId.equals(campaign.secondMindId())
					? campaign.firstMindId()
					: null;
			if (rival != null
					&& MindConflictManager.relationState(level, mindId, rival)
					== MindRelationState.CONFLICT) {
				return true;
			}
		}
		return false;
	}
}
