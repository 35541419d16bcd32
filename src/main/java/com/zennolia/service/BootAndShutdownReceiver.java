package com.zennolia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.common.utils.Logger;

/**
 * Queues boot and shutdown intents for one worker thread, shared by every receiver instance the
 * system creates, so onReceive returns at once.
 */
public class BootAndShutdownReceiver extends BroadcastReceiver {

    private static final BootAndShutdownThread worker = new BootAndShutdownThread();

    static {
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
