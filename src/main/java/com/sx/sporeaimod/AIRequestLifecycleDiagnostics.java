/*
 * Logs the life of AI requests for each player and mind pair by reading private state of
 * HivemindAIController through reflection. A chat message picks the mind it names, or else the
 * player's active mind, then records an enqueue snapshot as a server task. Each post-tick handler
 * compares a fresh snapshot with the stored one to log request start and finish, and warns when a
 * queue or a running request stalls. OBSERVATIONS is the only state the two handlers share; an
 * entry is dropped once its player is offline. Reflection failures yield null snapshots and are
 * logged once.
 */
package com.sx.sporeaimod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class AIRequestLifecycleDiagnostics {
    /**
     * Used both as the quiet time after the last enqueue before a queue counts as stalled and as
     * the minimum gap between two stall warnings for the same entry.
     */
    private static final long STALL_LOG_INTERVAL_TICKS = 100L;
    /**
     * A request still in flight this many ticks after its start tick is reported as a request
     * stall.
     */
    private static final long REQUEST_STALL_TICKS = 300L;
    /**
     * A concurrent map lets the tick handler remove entries while it iterates without a
     * ConcurrentModificationException.
     */
    private static final Map<ObservationKey, Observation> OBSERVATIONS = new ConcurrentHashMap<>();
    /**
     * Never reset, so only the first reflection failure is logged while the game runs.
     */
    private static volatile boolean reflectionErrorLogged;

    private AIRequestLifecycleDiagnostics() {
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();
        if (message == null || message.isBlank()) {
            return;
        }

        // A mind named in the message wins over the player's active mind.
        UUID mentioned = MindIdentityManager.findMentionedMind(player.server, message);
        UUID mindId = mentioned != null ? mentioned : MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            return;
        }

        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }

        ObservationKey key = new ObservationKey(player.getUUID(), mindId);
        // The snapshot and the map update run as a task on the server, the same place the tick
        // handler reads the map.
        server.execute(() -> {
            Snapshot snapshot = snapshot(player, mindId);
            if (snapshot == null) {
                return;
            }

            long now = player.serverLevel().getGameTime();
            Observation observation = OBSERVATIONS.computeIfAbsent(key, ignored -> new Observation());
            observation.last = snapshot;
            observation.lastEnqueueTick = now;
            // If a request is already running at enqueue time, its measured duration starts here
            // rather than at an earlier start.
            if (snapshot.inFlight()) {
                observation.requestStartTick = now;
            }
            Sporeai.LOGGER.info(
                    "[AIRequestLifecycle] phase=enqueue mindId={} player={} queueSize={} inFlight={} cooldownRemaining={} retryRemaining={} failures={}",
                    mindId,
                    player.getUUID(),
                    snapshot.queueSize(),
                    snapshot.inFlight(),
                    snapshot.cooldownRemaining(now),
                    snapshot.retryRemaining(now),
                    snapshot.failures()
            );
        });
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        for (Map.Entry<ObservationKey, Observation> entry : OBSERVATIONS.entrySet()) {
            ObservationKey key = entry.getKey();
            Observation observation = entry.getValue();

            ServerPlayer player = server.getPlayerList().getPlayer(key.playerId());
            // An offline player's entry is removed, so it is recreated from scratch on their next
            // chat message.
            if (player == null) {
                OBSERVATIONS.remove(key);
                continue;
            }

            Snapshot current = snapshot(player, key.mindId());
            if (current == null) {
                // When the state cannot be read, the stored snapshot stays as it was, so a
                // transition is still caught on a later tick.
                continue;
            }

            long now = player.serverLevel().getGameTime();
            Snapshot previous = observation.last;

            // Transitions are found only by comparing with the previous snapshot; an in-flight
            // flag that turns on and off between two ticks is never seen.
            if (previous != null && !previous.inFlight() && current.inFlight()) {
                observation.requestStartTick = now;
                Sporeai.LOGGER.info(
                        "[AIRequestLifecycle] phase=request-start mindId={} player={} queueSize={} inFlight={} cooldownRemaining={} retryRemaining={} failures={}",
                        key.mindId(),
                        key.playerId(),
                        current.queueSize(),
                        current.inFlight(),
                        current.cooldownRemaining(now),
                        current.retryRemaining(now),
                        current.failures()
                );
            } else if (previous != null && previous.inFlight() && !current.inFlight()) {
                // A start tick of 0 means no start was seen, which is logged as -1; a start at
                // 1000 and a finish at 1040 logs 40.
                long durationTicks = observation.requestStartTick <= 0L ? -1L : now - observation.requestStartTick;
                Sporeai.LOGGER.info(
                        "[AIRequestLifecycle] phase=request-finish mindId={} player={} queueSize={} inFlight={} durationTicks={} retryRemaining={} failures={}",
                        key.mindId(),
                        key.playerId(),
                        current.queueSize(),
                        current.inFlight(),
                        durationTicks,
                        current.retryRemaining(now),
                        current.failures()
                );
                // Zeroing the start tick switches off the request-stall check below until a new
                // start is seen.
                observation.requestStartTick = 0L;
            }

            // For a last enqueue at 500 and an idle queue, warnings come at 600, 700 and so on, as
            // long as items wait and nothing runs.
            if (current.queueSize() > 0
                    && !current.inFlight()
                    && now - observation.lastEnqueueTick >= STALL_LOG_INTERVAL_TICKS
                    && now - observation.lastStallLogTick >= STALL_LOG_INTERVAL_TICKS) {
                observation.lastStallLogTick = now;
                Sporeai.LOGGER.warn(
                        "[AIRequestLifecycle] phase=queue-stall mindId={} player={} queueSize={} inFlight={} queuedForTicks={} cooldownRemaining={} retryRemaining={} failures={}",
                        key.mindId(),
                        key.playerId(),
                        current.queueSize(),
                        current.inFlight(),
                        now - observation.lastEnqueueTick,
                        current.cooldownRemaining(now),
                        current.retryRemaining(now),
                        current.failures()
                );
            }

            // For a start at 1000, the first request-stall warning comes at 1300 and then at most
            // every 100 ticks while the request stays in flight.
            if (current.inFlight()
                    && observation.requestStartTick > 0L
                    && now - observation.requestStartTick >= REQUEST_STALL_TICKS
                    && now - observation.lastRequestStallLogTick >= STALL_LOG_INTERVAL_TICKS) {
                observation.lastRequestStallLogTick = now;
                Sporeai.LOGGER.warn(
                        "[AIRequestLifecycle] phase=request-stall mindId={} player={} queueSize={} inFlight={} runningForTicks={} retryRemaining={} failures={}",
                        key.mindId(),
                        key.playerId(),
                        current.queueSize(),
                        current.inFlight(),
                        now - observation.requestStartTick,
                        current.retryRemaining(now),
                        current.failures()
                );
            }

            // Saved last, so the next tick's transition checks compare against this tick's values.
            observation.last = current;
        }
    }

    /**
     * Builds a snapshot from the mind's state fields and the controller's cooldown; a missing
     * mind, a missing field or a bad cast gives null.
     */
    private static Snapshot snapshot(ServerPlayer player, UUID mindId) {
        try {
            Object state = findExistingMind(player.getUUID(), mindId);
            if (state == null) {
                return null;
            }
            Class<?> type = state.getClass();
            boolean inFlight = readBoolean(type, state, "aiRequestInFlight");
            // A null pending list counts as a queue of 0.
            Collection<?> events = (Collection<?>) readField(type, state, "pendingEvents");
            long retryNotBefore = readLong(type, state, "aiRetryNotBeforeTick");
            long lastApiTick = readLong(type, state, "lastApiTick");
            int failures = readInt(type, state, "consecutiveAiFailures");
            long apiCooldown = readApiCooldown();
            return new Snapshot(inFlight, events == null ? 0 : events.size(), retryNotBefore, lastApiTick, apiCooldown, failures);
        } catch (ReflectiveOperationException | RuntimeException error) {
            if (!reflectionErrorLogged) {
                reflectionErrorLogged = true;
                // Only the exception class name is logged, not its message or stack.
                Sporeai.LOGGER.warn(
                        "[AIRequestLifecycle] phase=diagnostic-error errorClass={}",
                        error.getClass().getName()
                );
            }
            return null;
        }
    }

    // Looks up the controller's private mind map by reflection, matching on the key's mindId/playerId accessors
    private static Object findExistingMind(UUID playerId, UUID mindId) throws ReflectiveOperationException {
        Field mindsField = HivemindAIController.class.getDeclaredField("MINDS");
        mindsField.setAccessible(true);
        Object raw = mindsField.get(null);
        if (!(raw instanceof Map<?, ?> minds)) {
            return null;
        }
        for (Map.Entry<?, ?> entry : minds.entrySet()) {
            Object key = entry.getKey();
            if (key == null) {
                continue;
            }
            // Keys without mindId or playerId methods throw NoSuchMethodException, which snapshot
            // catches, so the whole snapshot fails rather than skipping that key.
            Method mindIdMethod = key.getClass().getDeclaredMethod("mindId");
            Method playerIdMethod = key.getClass().getDeclaredMethod("playerId");
            mindIdMethod.setAccessible(true);
            playerIdMethod.setAccessible(true);
            if (mindId.equals(mindIdMethod.invoke(key)) && playerId.equals(playerIdMethod.invoke(key))) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static long readApiCooldown() throws ReflectiveOperationException {
        Field field = HivemindAIController.class.getDeclaredField("API_COOLDOWN");
        field.setAccessible(true);
        return field.getLong(null);
    }

    private static Object readField(Class<?> type, Object instance, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    private static boolean readBoolean(Class<?> type, Object instance, String name) throws ReflectiveOperationException {
        // The unboxing cast throws on a null or non-Boolean value; snapshot catches it as a
        // RuntimeException.
        return (Boolean) readField(type, instance, name);
    }

    private static long readLong(Class<?> type, Object instance, String name) throws ReflectiveOperationException {
        // Accepting any Number lets the field be any boxed numeric type before widening to long.
        return ((Number) readField(type, instance, name)).longValue();
    }

    private static int readInt(Class<?> type, Object instance, String name) throws ReflectiveOperationException {
        return ((Number) readField(type, instance, name)).intValue();
    }

    private record ObservationKey(UUID playerId, UUID mindId) {
    }

    /**
     * A copy of one mind's request state at one tick; the remaining-time helpers are computed from
     * the tick passed in.
     */
    private record Snapshot(
            boolean inFlight,
            int queueSize,
            long retryNotBeforeTick,
            long lastApiTick,
            long apiCooldown,
            int failures
    ) {
        long cooldownRemaining(long now) {
            // With a cooldown of 40, a last call at 1000 and now at 1025, 15 remains; once the
            // cooldown has passed this is clamped to 0.
            return Math.max(0L, apiCooldown - (now - lastApiTick));
        }

        long retryRemaining(long now) {
            // With a retry tick of 1200 and now at 1150, 50 remains; it never goes below 0.
            return Math.max(0L, retryNotBeforeTick - now);
        }
    }

    /**
     * Mutable per-key tracking record; its tick fields start at 0, which the stall checks read as
     * never logged or not started.
     */
    private static final class Observation {
        Snapshot last;
        long lastEnqueueTick;
        long requestStartTick;
        long lastStallLogTick;
        long lastRequestStallLogTick;
    }
}
