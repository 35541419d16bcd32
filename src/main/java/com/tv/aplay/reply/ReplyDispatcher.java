package com.tv.aplay.reply;

import com.common.utils.Logger;
import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.AudioItem;
import com.tv.aplay.protocol.message.CommandState;
import com.tv.aplay.protocol.message.ConnectionClosedMessage;
import com.tv.aplay.protocol.message.DeviceReply;
import com.tv.aplay.protocol.message.DiscoveryStartReply;
import com.tv.aplay.protocol.message.DiscoveryStopReply;
import com.tv.aplay.protocol.message.SessionReply;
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
    private DeviceReply deviceReply;
    
    /**
     * 播放会话反馈
     */
    private SessionReply sessionReply;
    
    /**
     * 播放反馈
     */
    private VideoItem playbackReply;
    
    /**
     * These three replies are only reached through codes 201, 202 and 3001 in dispatchReply; a
     * setter left uncalled leaves its code with no waiter to wake.
     */
    private DiscoveryStopReply discoveryStopReply;
    private DiscoveryStartReply discoveryStartReply;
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
                deliverResult(commandReply, state);
                break;
            
            case 101:
                deliverResult(deviceReply, state);
                break;
            
            case 102:
                deliverResult(sessionReply, state);
                break;
            
            case 103:
                deliverResult(playbackReply, state);
                break;
            case 201:
                deliverResult(discoveryStopReply, state);
                break;
            case 202:
                deliverResult(discoveryStartReply, state);
                break;
            case 3001:
                deliverResult(photoReply, state);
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
        // Replaces any earlier request; a later reply for code 100 wakes only the newest one.
        this.commandReply = reply;
    }
    
    /**
     * 设置设备描述的应答
     */
    public void setDeviceReply(DeviceReply reply)
    {
        this.deviceReply = reply;
    }
    
    /**
     * @param sessionReply 要设置的 sessionReply 
     */
    public void setSessionReply(SessionReply sessionReply)
    {
        this.sessionReply = sessionReply;
    }
    
    public void setPlaybackReply(VideoItem playbackReply)
    {
        this.playbackReply = playbackReply;
    }

    public void setDiscoveryStopReply(DiscoveryStopReply discoveryStopReply)
    {
        this.discoveryStopReply = discoveryStopReply;
    }

    public void setDiscoveryStartReply(DiscoveryStartReply discoveryStartReply)
    {
        this.discoveryStartReply = discoveryStartReply;
    }

    public void setPhotoReply(ConnectionClosedMessage photoReply)
    {
        this.photoReply = photoReply;
    }
}
