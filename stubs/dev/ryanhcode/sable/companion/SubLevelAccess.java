// Stand-in for Sable: dev.ryanhcode.sable.companion.SubLevelAccess, a moving sub-level inside a level.
package dev.ryanhcode.sable.companion;

public interface SubLevelAccess {
}
