/*
 * Pairs a style trait name with its integer strength.
 */
package com.sx.sporeaimod;

public record MindPersonalityStyleTrait(String name, int strength) {
}
