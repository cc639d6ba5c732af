// Stand-in for Minecraft 1.21.1: net.minecraft.server.level.ClientInformation, a client's settings (language, view distance).
package net.minecraft.server.level;

/**
 * Vanilla's record also holds chat, skin, main-hand and listing settings.
 */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2); }
}
