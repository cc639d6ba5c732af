// Stand-in for Minecraft 1.21.1: net.minecraft.client.multiplayer.ServerData, a multiplayer server entry.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public enum Type {
        LAN, REALM, OTHER
    }
}
