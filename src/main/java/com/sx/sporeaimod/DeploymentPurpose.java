/*
 * Four constant purpose values, with no fields or behaviour.
 */
package com.sx.sporeaimod;

public enum DeploymentPurpose {
    PERSONAL,
    DEFENSE,
    RESCUE,
    WAR
}
