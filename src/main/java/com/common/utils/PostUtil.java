/*
 * Sends AirPlayRequest objects either through the application's main handler or straight to the
 * device. post queues a request and returns at once. postAndWait queues it and blocks until the
 * request's state leaves UNKNOWN; the handler side must signal the lock and condition attached to
 * the request. dispatchCommand fills progress, playback and device-info requests with current
 * player or service data before sending them through the protocol model.
 */
package com.common.utils;

import android.os.Message;

import com.zennolia.dmrender.DMRApplication;
import com.tv.aplay.discovery.ServiceInfo;
import com.tv.aplay.handler.MainHandler;
import com.tv.aplay.protocol.ProtocolModel;
import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.CommandState;
import com.tv.aplay.protocol.message.DeviceInfoCommand;
import com.tv.aplay.protocol.message.ProgressCommand;
import com.tv.aplay.protocol.message.VideoCommand;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PostUtil {

	/**
	 * 发送请求到Handler中。
	 */
	public static void post(AirPlayRequest req) {
		MainHandler handler = DMRApplication.getInstance().getMainHandler();
		Message msg = handler.obtainMessage();
		msg.obj = req;
		handler.sendMessage(msg);
	}

	/**
	 * 发送请求到Handler中，然后挂起等待处理结果。
	 */
    public static synchronized void postAndWait(AirPlayRequest req) throws InterruptedException {
        // The method is static synchronized, so concurrent callers queue up and only one request
        // is awaited at a time. Each call makes a fresh lock and condition and attaches them to
        // the request for the handler to signal.
        Logger.debug("PostUtil", "post type : " + req.getType());
        ReentrantLock lock = new ReentrantLock();
        Condition cond = lock.newCondition();
        req.setCondition(cond);
        req.setLock(lock);

        MainHandler handler = DMRApplication.getInstance().getMainHandler();
        Message msg = handler.obtainMessage();
        msg.obj = req;
        // The lock is taken before sendMessage. The handler must hold the same lock to signal the
        // condition, so it cannot signal before await releases the lock, and no wakeup is lost.
        lock.lock();
        try {
            Logger.info("PostUtil", "post type : " + req.getType() + " locked");
            handler.sendMessage(msg);
            // The loop re-checks the state after every wakeup, including spurious ones. There is
            // no timeout; an interrupt throws InterruptedException, and the finally block still
            // unlocks.
            while (req.getState() == CommandState.UNKNOWN) {
                cond.await();
            }
        } finally {
            lock.unlock();
            Logger.info("PostUtil", "post type : " + req.getType() + " unlocked");
        }
    }

    /**
     * 发送请求到设备。
     * <br>该方法直接发送请求到设备，不经过Handler。</br>
     * 
     * @param req 请求对象。
     * @return 是否发送成功。
     */
    public static boolean dispatchCommand(AirPlayRequest req) {
        DMRApplication app = DMRApplication.getInstance();
        PlayerController player = app.getPlayerController();
        ProtocolModel helper = app.getProtocolModel();
        
        boolean success = false;
        
        int type = req.getType();
        // Dispatch is by numeric type: 8388710 is cast to ProgressCommand, 8388712 to VideoCommand
        // and 8388609 to DeviceInfoCommand. Any other type is not sent and returns false.
        if (type == 8388710) {
            ProgressCommand pc = (ProgressCommand) req;
            // Player values are divided by 1000 with integer truncation, e.g. 125900 becomes 125.
            pc.setDuration(player.getDuration() / 1000);
            pc.setPosition(player.getPosition() / 1000);
            success = helper.sendCommand(req);
            
        } else if (type == 8388712) {
            VideoCommand pa = (VideoCommand)req;
            int total = player.getDuration();
            int position = player.getPosition();
            // Duration and position are read before refresh, so the reply carries the values from
            // before the refresh.
            player.refresh();
            // TimeRange is an inner class, so it is created through the command instance. One
            // range, from 0 to the full duration, serves as both the loaded and the seekable
            // range.
            VideoCommand.TimeRange range = Objects.requireNonNull(pa).new TimeRange();
            range.start = 0.0f;
            range.duration = total / 1000;
            ArrayList<VideoCommand.TimeRange> loadedRanges = new ArrayList<>();
            ArrayList<VideoCommand.TimeRange> seekableRanges = new ArrayList<>();
            loadedRanges.add(range);
            seekableRanges.add(range);
            
            pa.setDuration(total / 1000);
            pa.setPosition(position / 1000);
            // Buffer flags are fixed to ready, not empty and full. Only keep-up and rate come from
            // the player: rate is 1.0 while playing and 0.0 otherwise.
            pa.setReadyToPlay(true);
            pa.setBufferEmpty(false);
            pa.setBufferFull(true);
            pa.setLikelyToKeepUp(player.isLikelyToKeepUp());
            if (player.isPlaying()) pa.setRate(1.0f);
            else pa.setRate(0.0f);
            pa.setLoadedRanges(loadedRanges);
            pa.setSeekableRanges(seekableRanges);
            success = helper.sendCommand(req);
            
        } else if (type == 8388609) {
            DeviceInfoCommand dc = (DeviceInfoCommand) req;
            ServiceInfo serviceInfo = helper.getAirplayDevice();
            
            // With no device found, the request is not sent and false is returned.
            if (serviceInfo == null) {
                success = false;
                
            } else {
                dc.setDeviceId((String) serviceInfo.getProperties().get("deviceid"));
                dc.setFeatures((String) serviceInfo.getProperties().get("features"));
                dc.setModel((String) serviceInfo.getProperties().get("model"));
                dc.setProtocolVersion((String) serviceInfo.getProperties().get("protovers"));
                dc.setSourceVersion((String) serviceInfo.getProperties().get("srcvers"));
                
                success = helper.sendCommand(req);
            }
        }
        return success;
    }
    
}
