/*
 * Enumerates ten playback states, from IDLE through END, with no behaviour attached.
 */
package com.common.utils;

public enum PlayerState {
    IDLE,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    STOPPED,
    PLAYBACK_COMPLETED,
    ERROR,
    END
}
