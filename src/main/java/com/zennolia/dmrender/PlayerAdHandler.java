/*
 * Handler that puts ads on the player screen and then hands over to the video. Message 0 carries
 * an AdEntry and is acted on only when renderType is 1. Type 10015 shows while adPlaying is set,
 * 10014 shows when adRequested is set and adPlaying is clear, and 10006 shows as a five-second
 * start ad. Message 11 takes the start ad down and starts the video, and message 12 updates the
 * countdown text. Each ad that gets shown is reported through both its reportUrl and
 * thirdPartyReportUrl.
 */
package com.zennolia.dmrender;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.common.utils.AdDownloader;
import com.common.utils.AdEntry;

/**
 * 广告handler
 */
class PlayerAdHandler extends Handler {
    final RenderPlayerActivity activity;

    PlayerAdHandler(RenderPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        AdEntry entry;
        switch (msg.what) {
            case 0:
                entry = (AdEntry) msg.obj;
                // A null entry, or any renderType other than 1, drops the message with no effect.
                if (entry != null && activity.renderType == 1) {
                    if (entry.adType == 10015 && activity.adPlaying) {

                        // picType 1 shows a bitmap in adView and picType 2 shows a movie in
                        // adGifView. Any other picType shows nothing for this ad type.
                        if (entry.picType == 1) {
                            activity.adView.setImageBitmap(entry.bitmap);
                            activity.adView.setVisibility(View.VISIBLE);
                            activity.adView.requestLayout();
                            AdDownloader.getInstance().reportAd(entry.reportUrl);
                            AdDownloader.getInstance().reportAd(entry.thirdPartyReportUrl);
                        } else if (entry.picType == 2) {
                            activity.adGifView.setMovie(entry.gifData);
                            activity.adGifView.setVisibility(View.VISIBLE);
                            AdDownloader.getInstance().reportAd(entry.reportUrl);
                            AdDownloader.getInstance().reportAd(entry.thirdPartyReportUrl);
                        }

                    } else if (entry.adType == 10014 && activity.adRequested && !activity.adPlaying) {

                        // Same display as the 10015 case, but gated on adRequested being set and
                        // adPlaying being clear. With the same flags, only one of the two types
                        // can pass.
                        if (entry.picType == 1) {
                            activity.adView.setImageBitmap(entry.bitmap);
                            activity.adView.setVisibility(View.VISIBLE);
                            activity.adView.requestLayout();
                            AdDownloader.getInstance().reportAd(entry.reportUrl);
                            AdDownloader.getInstance().reportAd(entry.thirdPartyReportUrl);
                        } else if (entry.picType == 2) {
                            activity.adGifView.setMovie(entry.gifData);
                            activity.adGifView.setVisibility(View.VISIBLE);
                            AdDownloader.getInstance().reportAd(entry.reportUrl);
                            AdDownloader.getInstance().reportAd(entry.thirdPartyReportUrl);
                        }

                    } else if (entry.adType == 10006) {

                        // The start ad uses its own adViewStart and adGifViewStart views. It hides
                        // the controls, shows adContent, starts the countdown and marks playingAd.
                        if (entry.picType == 1) {
                            activity.adViewStart.setImageBitmap(entry.bitmap);
                            activity.adViewStart.setVisibility(View.VISIBLE);
                            AdDownloader.getInstance().reportAd(entry.reportUrl);
                            AdDownloader.getInstance().reportAd(entry.thirdPartyReportUrl);
                            activity.controlHider.hideViews();
                            activity.adContent.setVisibility(View.VISIBLE);
                            activity.startPositionTask(5);
                            activity.playingAd = true;
                            // Message 11 is queued 5000 ms later (1000 * 5) to close the ad and
                            // start the video. startPositionTask is given the same count of 5
                            // seconds.
                            activity.adHandler.sendEmptyMessageDelayed(11, 1000 * 5);
                        } else if (entry.picType == 2) {
                            activity.adGifViewStart.setMovie(entry.gifData);
                            activity.adGifViewStart.setVisibility(View.VISIBLE);
                            AdDownloader.getInstance().reportAd(entry.reportUrl);
                            AdDownloader.getInstance().reportAd(entry.thirdPartyReportUrl);
                            activity.controlHider.hideViews();
                            activity.adContent.setVisibility(View.VISIBLE);
                            activity.startPositionTask(5);
                            activity.playingAd = true;
                            activity.adHandler.sendEmptyMessageDelayed(11, 1000 * 5);
                        } else {
                            // An unknown picType skips the start ad and starts the video at once.
                            activity.playingAd = false;
                            activity.startVideo();
                        }
                    }
                }
                break;
            // Queued five seconds after a start ad appears. It clears playingAd before startVideo
            // runs.
            case 11:
                Log.d("RenderPlayerActivity", "====>" + "MSG_START_PLAY_VIDEO");
                activity.adViewStart.setVisibility(View.INVISIBLE);
                activity.adViewStart.setImageBitmap(null);
                // The start ad's image or GIF is cleared; the in-play ad views are left alone.
                activity.adGifViewStart.setVisibility(View.INVISIBLE);
                activity.adGifViewStart.clear();
                activity.adContent.setVisibility(View.INVISIBLE);
                activity.playingAd = false;
                activity.startVideo();
                break;
            case 12:
                Log.d("RenderPlayerActivity", "=====>AD Remain time:" + activity.scheduledPosition);
                // Shows scheduledPosition as the remaining ad time. The message itself carries no
                // data.
                activity.adTimeText.setText(activity.scheduledPosition + "");
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
