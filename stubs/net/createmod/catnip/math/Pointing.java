// Stand-in for Catnip: net.createmod.catnip.math.Pointing, the direction an on-screen indicator points.
package net.createmod.catnip.math;

public enum Pointing {
    DOWN
}
