// Stand-in for NeoForge 21.1: net.neoforged.bus.EventBus, an IEventBus that dispatches posted events to listeners by type and priority.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private volatile Listener[] listeners = new Listener[0];
    private long nextOrder;

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method method : owner.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take exactly one Event");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            add(params[0], event -> invokeMethod(method, receiver, event), annotation.priority(), annotation.receiveCanceled());
        }
    }

    private static void invokeMethod(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, eventType, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        addListener(priority, false, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> listener) {
        // NeoForge resolves a lambda's event type when it is added and fails if it cannot; here
        // the type may stay null, and Listener.invoke learns it from posted events.
        addUnchecked(resolveType(listener), listener, priority, receiveCanceled);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener) {
        addUnchecked(eventType, listener, priority, receiveCanceled);
    }

    @SuppressWarnings("unchecked")
    private void addUnchecked(Class<?> type, Consumer<?> listener, EventPriority priority, boolean receiveCanceled) {
        add(type, (Consumer<Event>) listener, priority, receiveCanceled);
    }

    private synchronized void add(Class<?> type, Consumer<Event> consumer, EventPriority priority, boolean receiveCanceled) {
        Listener[] next = Arrays.copyOf(listeners, listeners.length + 1);
        next[listeners.length] = new Listener(type, consumer, priority, receiveCanceled, nextOrder++);
        Arrays.sort(next, Comparator.comparingInt((Listener l) -> l.priority.ordinal()).thenComparingLong(l -> l.order));
        listeners = next;
    }

    /** The event type of a listener whose class names it (null for lambdas, whose type is learned on first post). */
    private static Class<?> resolveType(Consumer<?> listener) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                        && p.getActualTypeArguments()[0] instanceof Class<?> arg) {
                    return arg;
                }
            }
        }
        return null;
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) {
            if (!listener.receiveCanceled && event instanceof ICancellableEvent c && c.isCanceled()) continue;
            listener.invoke(event);
        }
        return event;
    }

    private static final class Listener {
        final Class<?> type;
        final Consumer<Event> consumer;
        final EventPriority priority;
        final boolean receiveCanceled;
        final long order;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(Class<?> type, Consumer<Event> consumer, EventPriority priority, boolean receiveCanceled, long order) {
            this.type = type;
            this.consumer = consumer;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.order = order;
        }

        void invoke(Event event) {
            if (type != null) {
                if (type.isInstance(event)) consumer.accept(event);
                return;
            }
            // With no known type, each new concrete event class is first passed to the listener to
            // test it. A ClassCastException from the lambda's argument cast marks that class as
            // refused. Later posts of the same class use the cached answer, which NeoForge never
            // needs.
            Boolean known = accepts.get(event.getClass());
            if (known == Boolean.FALSE) return;
            if (known == Boolean.TRUE) {
                consumer.accept(event);
                return;
            }
            try {
                consumer.accept(event);
                accepts.put(event.getClass(), Boolean.TRUE);
            } catch (ClassCastException e) {
                // A lambda's argument cast fails inside its hidden frame, so the top visible frame is this method;
                // once that cast has failed often, the JIT throws it without a trace.
                StackTraceElement[] trace = e.getStackTrace();
                boolean argumentCast = trace.length == 0 || (trace[0].getClassName().contains("$$Lambda")
                        || (trace[0].getClassName().equals(Listener.class.getName()) && trace[0].getMethodName().equals("invoke")));
                accepts.put(event.getClass(), !argumentCast);
                if (!argumentCast) throw e;
            }
        }
    }
}
