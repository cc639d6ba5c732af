// Stand-in for Minecraft 1.21.1: net.minecraft.network.PacketListener, the handler side of a connection.
package net.minecraft.network;

public interface PacketListener {}
