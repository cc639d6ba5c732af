package com.sx.sporeaimod.kinetics;

import java.util.UUID;

/**
 * Block entity holding a drive's manually bound Mind and its rotation direction.
 *
 * <p>A {@code null} binding is the explicit unbound state.</p>
 */
public interface MindDriveBindingTarget {
    UUID getBoundMindId();

    void setBoundMindId(UUID mindId);

    boolean isReversed();

    void setReversed(boolean reversed);
}
