/*
 * Checks canEdit's permission table: the second argument grants editing under every mode, the
 * third flag only under GLOBAL_ALLOWLIST and HYBRID, and the fourth only under PER_MIND_ALLOWLIST
 * and HYBRID.
 */
package com.sx.sporeaimod.ai;

import static com.sx.sporeaimod.ai.MindAIProfilePermissionMode.*;
import static com.sx.sporeaimod.ai.MindAIProfilePermissionRules.canEdit;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MindAIProfilePermissionRulesTest {
    @Test
    void eachModeGrantsEditingToOperatorsAndItsOwnAllowlist() {
        // The loop runs over values(), so any mode added later must also let operators edit, or
        // this test fails.
        for (MindAIProfilePermissionMode mode : MindAIProfilePermissionMode.values())
            assertTrue(canEdit(mode, true, false, false), mode.name());
        // OP_ONLY refuses a non-operator even when both allowlist flags are set.
        assertFalse(canEdit(OP_ONLY, false, true, true));
        assertTrue(canEdit(GLOBAL_ALLOWLIST, false, true, false));
        assertFalse(canEdit(GLOBAL_ALLOWLIST, false, false, true));
        assertTrue(canEdit(PER_MIND_ALLOWLIST, false, false, true));
        assertFalse(canEdit(PER_MIND_ALLOWLIST, false, true, false));
        assertTrue(canEdit(HYBRID, false, true, false));
        assertTrue(canEdit(HYBRID, false, false, true));
        assertFalse(canEdit(HYBRID, false, false, false));
    }
}
