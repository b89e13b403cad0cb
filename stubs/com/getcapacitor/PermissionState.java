// Stand-in for the bridge runtime, which cannot be had here: see README.
package com.getcapacitor;

/**
 * Only two states; Capacitor's enum also has PROMPT and PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
    GRANTED,
    DENIED
}
