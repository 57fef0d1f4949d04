// Stand-in for NeoForge's IPayloadHandler: the function a payload type is handled by.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
