/*
 * Visualizer capture callback. FFT bytes go to the activity's player handler as message 5006 to
 * update the waveform view. Waveform captures are only logged, since the handler registers for FFT
 * data alone.
 */
package com.zennolia.dmrender;

import android.media.audiofx.Visualizer;
import android.os.Message;

import com.common.utils.Logger;

class VisualizerListener implements Visualizer.OnDataCaptureListener{
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        Logger.debug("PlayMusic", "Listener Wave Data");
    }

    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        Message msg = Message.obtain();
        msg.what = 5006;
        msg.obj = bytes;
        handler.activity.playerHandler.sendMessage(msg);
    }

    final PlayerEventHandler handler;

    VisualizerListener(PlayerEventHandler handler) {
        this.handler = handler;
    }
}
