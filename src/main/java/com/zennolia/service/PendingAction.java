package com.zennolia.service;

import org.syvorix.metadata.MediaItem;

/**
 * Holds the item and URL of a playback request until it can be run.
 */
class PendingAction {
    private MediaItem item;
    private String url;
    final RenderService service;

    public PendingAction(RenderService service, MediaItem item,
                         String url) {
        this.service = service;
        this.item = item;
        this.url = url;
    }

    public MediaItem getItem() {
        return item;
    }

    public String getUrl() {
        return url;
    }
}
