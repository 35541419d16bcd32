package com.zennolia.service;

import android.os.Message;

/**
 * Runs one renderer event on its own thread. Codes 1102 to 1104 are play events and 1202 to 1203
 * are seek events.
 */
class EventDispatchThread extends Thread {
    private final int eventCode;
    private final int arg;
    final RenderService service;

    EventDispatchThread(RenderService service, int eventCode, int arg) {
        this.service = service;
        this.eventCode = eventCode;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (eventCode) {
            case 1102:
            case 1103:
            case 1104:
                // A play event supersedes any queued start, so the pending state is cleared before
                // it is forwarded.
                service.pendingMessage = null;
                service.mediaQueued = false;
                RenderService.dlnaRenderer.handleTransportCommand(eventCode, arg);
                break;
            case 1202:
            case 1203:
                RenderService.dlnaRenderer.handleRenderingCommand(eventCode, arg);
                break;

            // 1301 delivers a held message if one exists and always clears mediaQueued. Unlisted
            // codes do nothing.
            case 1301:
                // Read once, as a play event on another thread may clear it meanwhile.
                Message pending = service.pendingMessage;
                if (pending != null) {
                    RenderService.sendToHandler(pending);
                    service.pendingMessage = null;
                }
                service.mediaQueued = false;
        }
    }
}
