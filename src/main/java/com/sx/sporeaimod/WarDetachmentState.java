/*
 * States a detachment record can be in; this runtime sets MATERIALIZED and RETURNING.
 */
package com.sx.sporeaimod;

public enum WarDetachmentState {
    ABSTRACT,
    MATERIALIZED,
    RETURNING
}
