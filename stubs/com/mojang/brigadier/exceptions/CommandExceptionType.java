// Stand-in for Brigadier: com.mojang.brigadier.exceptions.CommandExceptionType, marker for kinds of command errors.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
