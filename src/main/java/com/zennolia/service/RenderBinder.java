/*
 * Binder that forwards startWorker calls, with their playback code and argument, to the render
 * service it wraps.
 */
package com.zennolia.service;

import android.os.Binder;

public class RenderBinder extends Binder {
    final RenderService service;

    public RenderBinder(RenderService service) {
        this.service = service;
    }

    public void startWorker(int playbackCode, int arg) {
        service.startWorker(playbackCode, arg);
    }
}
