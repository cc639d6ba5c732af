// Stand-in for Brigadier: com.mojang.brigadier.Message, a text that can be shown to a user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
