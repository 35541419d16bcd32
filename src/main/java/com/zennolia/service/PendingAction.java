package com.zennolia.service;

import org.syvorix.metadata.MediaItem;

/**
 * Holds the callback and tag of a playback request until it can be run.
 */
class PendingAction {
    private MediaItem callback;
    private String tag;
    final RenderService service;

    public PendingAction(RenderService service, MediaItem callback,
                         String tag) {
        this.service = service;
        this.callback = callback;
        this.tag = tag;
    }

    public MediaItem getCallback() {
        return callback;
    }

    public String getTag() {
        return tag;
    }
}
