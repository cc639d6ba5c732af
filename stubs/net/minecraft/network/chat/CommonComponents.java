// Stand-in for Minecraft 1.21.1: net.minecraft.network.chat.CommonComponents, shared GUI texts.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
}
