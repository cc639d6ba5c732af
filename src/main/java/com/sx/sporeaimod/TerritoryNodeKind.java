/*
 * Names the four kinds of node a TerritoryNodeRecord can describe.
 */
package com.sx.sporeaimod;

public enum TerritoryNodeKind { CORE, NEST, OUTPOST, RESOURCE }
