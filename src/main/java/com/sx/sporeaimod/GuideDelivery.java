/*
 * Runs the receipt callback only after the delivery callback reports success, and returns that
 * outcome; a failed delivery leaves the receipt unrun.
 */
package com.sx.sporeaimod;

import java.util.function.BooleanSupplier;

public final class GuideDelivery {

    private GuideDelivery() {
    }

    public static boolean complete(BooleanSupplier delivery, Runnable receipt) {
        if (!delivery.getAsBoolean()) {
            return false;
        }
        receipt.run();
        return true;
    }
}
