package com.tv.aplay.reply;

import com.common.utils.Logger;
import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.AudioItem;
import com.tv.aplay.protocol.message.CommandState;
import com.tv.aplay.protocol.message.ConnectionClosedMessage;
import com.tv.aplay.protocol.message.PhotoItem;
import com.tv.aplay.protocol.message.SeekCommand;
import com.tv.aplay.protocol.message.RateCommand;
import com.tv.aplay.protocol.message.SlideshowStateCommand;
import com.tv.aplay.protocol.message.VideoItem;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 *  消息调度者
 */
public class ReplyDispatcher
{
    /**
     * 总命令反馈
     */
    private AudioItem commandReply;
    
    /**
     * 设备描述反馈
     */
    private PhotoItem deviceReply;
    
    /**
     * 播放会话反馈
     */
    private SlideshowStateCommand sessionReply;
    
    /**
     * 播放反馈
     */
    private VideoItem playbackReply;
    
    private RateCommand discoveryStopReply;
    private SeekCommand discoveryStartReply;
    private ConnectionClosedMessage photoReply;

    /**
     * 执行回调操作
     * @param airPlayRequest
     * @param state
     */
    private void deliverResult(AirPlayRequest airPlayRequest, CommandState state)
    {
        // Wakes every thread waiting on the request's own condition after storing the result. A
        // null request means no waiter was registered for that code, and the call does nothing.
        Logger.debug("Reply", "signal in");
        if (airPlayRequest != null)
        {
            final ReentrantLock thelock = airPlayRequest.getLock();
            final Condition condition = airPlayRequest.getCondition();
            // The result is set under the same lock the waiter uses, so a waiter that re-checks
            // the result after waking sees the new state.
            thelock.lock();
            try
            {
                Logger.debug("Reply", "signal in lock");
                airPlayRequest.setResult(state);
                condition.signalAll();
            }
            finally
            {
                thelock.unlock();
            }
        }
    }

    /**
     * 处理采用同步锁进行消息处理
     */
    public void dispatchReply(int code, CommandState state)
    {
        Logger.debug("Reply", "post type :" + code + " result : " + state);
        // Maps a reply code to the request registered for it. Unknown codes are dropped without
        // waking anyone, so a waiter on an unmapped code stays blocked until its own timeout, if
        // it has one.
        switch (code)
        {
            case 100:
                deliverResult(playbackReply, state);
                break;
            
            case 101:
                deliverResult(photoReply, state);
                break;
            
            case 102:
                deliverResult(discoveryStartReply, state);
                break;
            
            case 103:
                deliverResult(discoveryStopReply, state);
                break;
            case 201:
                deliverResult(deviceReply, state);
                break;
            case 202:
                deliverResult(sessionReply, state);
                break;
            case 3001:
                deliverResult(commandReply, state);
                break;
            default:
                break;
        }
    }
    
    /**
     * 设置总命令应答
     */
    public void setCommandReply(AudioItem reply)
    {
        // Replaces any earlier request; a later reply for code 3001 wakes only the newest one.
        this.commandReply = reply;
    }
    
    /**
     * 设置设备描述的应答
     */
    public void setDeviceReply(PhotoItem reply)
    {
        this.deviceReply = reply;
    }
    
    /**
     * @param sessionReply 要设置的 sessionReply 
     */
    public void setSessionReply(SlideshowStateCommand sessionReply)
    {
        this.sessionReply = sessionReply;
    }
    
    public void setPlaybackReply(VideoItem playbackReply)
    {
        this.playbackReply = playbackReply;
    }

    public void setDiscoveryStopReply(RateCommand discoveryStopReply)
    {
        this.discoveryStopReply = discoveryStopReply;
    }

    public void setDiscoveryStartReply(SeekCommand discoveryStartReply)
    {
        this.discoveryStartReply = discoveryStartReply;
    }

    public void setPhotoReply(ConnectionClosedMessage photoReply)
    {
        this.photoReply = photoReply;
    }
}
