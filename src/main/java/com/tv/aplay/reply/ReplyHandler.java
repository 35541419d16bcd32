/*
 * Android Handler that passes each message it handles to a ReplyListener; messages are dropped
 * while the listener is null.
 */
package com.tv.aplay.reply;

import android.os.Handler;
import android.os.Message;

@SuppressWarnings("unused")
public class ReplyHandler extends Handler
{
    /* 回调监听 */
    private ReplyListener listener = null;
    
    @Override
    public void handleMessage(Message msg)
    {
        if(listener != null)
        {
            listener.onMessage(msg);
        }
    }
}
