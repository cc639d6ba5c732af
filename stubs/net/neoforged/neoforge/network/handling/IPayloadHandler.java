// Stand-in for NeoForge 21.1: net.neoforged.neoforge.network.handling.IPayloadHandler, handles one received payload.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
