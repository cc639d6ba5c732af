// Stand-in for Mojang DataFixerUpper: com.mojang.datafixers.types.Type, a data-fixer type descriptor (only named, never built here).
package com.mojang.datafixers.types;

public abstract class Type<A> {}
