// Stand-in for NeoForge 21.1: net.neoforged.neoforge.common.util.TriState, a true/default/false answer.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}
