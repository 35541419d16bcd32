/*
 * Callback that receives each Android Message a reply handler passes on.
 */
package com.tv.aplay.reply;

import android.os.Message;

public interface ReplyListener
{
    /**
     * 消息反馈回调
     */
    public void onMessage(Message message);
}
