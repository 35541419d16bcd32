/*
 * Wakes threads waiting on AirPlay requests once the app reports a result. Each setter stores the
 * latest pending request of one kind. dispatchReply maps a reply code to the stored request,
 * writes the CommandState into it, and signals the request's condition under the request's own
 * lock. A code with no mapping, or a slot that is still null, is dropped. Stored requests are not
 * cleared after a reply, so a second reply with the same code signals the same request again.
 */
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
     * 音频会话反馈
     */
    private AudioItem audioReply;
    
    /**
     * 照片反馈
     */
    private PhotoItem photoReply;
    
    /**
     * 幻灯片反馈
     */
    private SlideshowStateCommand slideshowReply;
    
    /**
     * 播放反馈
     */
    private VideoItem playbackReply;
    
    /**
     * Pending rate, seek and stop requests, answered by codes 103, 102 and 101.
     */
    private RateCommand rateReply;
    private SeekCommand seekReply;
    private ConnectionClosedMessage stopReply;

    /**
     * 执行回调操作
     * @param airPlayRequest
     * @param state
     */
    private void deliverResult(AirPlayRequest airPlayRequest, CommandState state)
    {
        Logger.debug("Reply", "signal in");
        if (airPlayRequest != null)
        {
            final ReentrantLock thelock = airPlayRequest.getLock();
            final Condition condition = airPlayRequest.getCondition();
            // The result is set and signalAll is called while the request's lock is held, which
            // signalAll on a ReentrantLock condition requires. A waiter that wakes then sees the
            // new result.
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
        // Codes: 100 playback, 101 stop, 102 seek, 103 rate, 201 photo, 202 slideshow, 3001 audio;
        // any other code does nothing.
        switch (code)
        {
            case 100:
                deliverResult(playbackReply, state);
                break;
            
            case 101:
                deliverResult(stopReply, state);
                break;
            
            case 102:
                deliverResult(seekReply, state);
                break;
            
            case 103:
                deliverResult(rateReply, state);
                break;
            case 201:
                deliverResult(photoReply, state);
                break;
            case 202:
                deliverResult(slideshowReply, state);
                break;
            case 3001:
                deliverResult(audioReply, state);
                break;
            default:
                break;
        }
    }
    
    /**
     * 设置音频会话应答
     */
    public void setAudioReply(AudioItem reply)
    {
        // Replaces any earlier request; a later reply for code 3001 wakes only the newest one.
        this.audioReply = reply;
    }
    
    /**
     * 设置照片的应答
     */
    public void setPhotoReply(PhotoItem reply)
    {
        // Replaces any earlier photo request, so a reply for code 201 reaches only the newest one.
        this.photoReply = reply;
    }
    
    /**
     * @param slideshowReply 要设置的 slideshowReply 
     */
    public void setSlideshowReply(SlideshowStateCommand slideshowReply)
    {
        this.slideshowReply = slideshowReply;
    }
    
    public void setPlaybackReply(VideoItem playbackReply)
    {
        this.playbackReply = playbackReply;
    }

    public void setRateReply(RateCommand rateReply)
    {
        this.rateReply = rateReply;
    }

    public void setSeekReply(SeekCommand seekReply)
    {
        this.seekReply = seekReply;
    }

    public void setStopReply(ConnectionClosedMessage stopReply)
    {
        this.stopReply = stopReply;
    }
}
