/*
 * Callback that receives the integer states ServiceStateUtils.notifyStateChanged relays.
 */
package com.zennolia.service;

public interface StateListener {
    public void onStateChanged(int state);    
}
