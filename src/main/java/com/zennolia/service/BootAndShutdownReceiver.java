package com.zennolia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.common.utils.Logger;

/**
 * Queues boot and shutdown intents for a worker thread started with the receiver, so onReceive
 * returns at once.
 */
public class BootAndShutdownReceiver extends BroadcastReceiver {

    private BootAndShutdownThread worker = new BootAndShutdownThread();

    public BootAndShutdownReceiver() {
        worker.start();
    }

    public void onReceive(Context context, Intent intent) {
        Logger.debug("BootAndShutdownReceiver",
                (new StringBuilder("BootAndShutdownReceiver:")).append(intent.getAction()).toString());
        worker.intentQueue.add(intent);
        // Context is set after queuing, so the worker may see the intent before this receiver's
        // context.
        worker.setContext(context);
    }

}
