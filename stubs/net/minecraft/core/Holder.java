// Stand-in for Minecraft 1.21.1: net.minecraft.core.Holder, a reference to a (registered) value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    default java.util.Optional<net.minecraft.resources.ResourceKey<T>> unwrapKey() { return java.util.Optional.empty(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {}
}
