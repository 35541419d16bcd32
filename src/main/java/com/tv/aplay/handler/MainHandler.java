/*
 * Routes each AirPlay request in msg.obj by its type code. For video, photo and audio play it
 * records the request in the ReplyDispatcher. It then hands the request to the render service when
 * a DMR is registered, otherwise to the first set listener in a per-type order, otherwise to a
 * fallback. Track info and album image requests that arrive with no PlaybackListener are held and
 * replayed once one is set.
 */
package com.tv.aplay.handler;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.common.utils.Logger;
import com.zennolia.dmrender.DMRApplication;
import com.zennolia.service.RenderService;
import com.tv.aplay.AudioActivity;
import com.tv.aplay.PhotoActivity;
import com.tv.aplay.VideoActivity;
import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.PhotoItem;
import com.tv.aplay.protocol.message.AudioItem;
import com.tv.aplay.protocol.message.AudioStartCommand;
import com.tv.aplay.protocol.message.CommandState;
import com.tv.aplay.protocol.message.ConnectionClosedMessage;
import com.tv.aplay.protocol.message.RateCommand;
import com.tv.aplay.protocol.message.SeekCommand;
import com.tv.aplay.protocol.message.SlideshowStateCommand;
import com.tv.aplay.protocol.message.VideoItem;
import com.tv.aplay.reply.ReplyDispatcher;

/**
 * Dispatches received AirPlay requests to the registered listeners,
 * or starts the matching activity when none is registered.
 */
public class MainHandler extends Handler {
	/**
	 * Application singleton: the Context for launching activities and the source of both the DMR
	 * check and the reply dispatcher.
	 */
	private DMRApplication app;
	private Handler activityHandler;
	private ReplyDispatcher replyDispatcher;
	/**
	 * A null listener means that screen is absent; each request type checks the listeners in its
	 * own order.
	 */
	private PlaybackListener playbackListener;
	private PhotoCallback photoCallback;
	private RenderListener renderListener;
	/**
	 * Latest 3004 request seen while no PlaybackListener was set, as pendingAlbumImage is for
	 * 3005; a newer request replaces it, and a 3001 drops it.
	 */
	private AirPlayRequest pendingTrackInfo;
	private AirPlayRequest pendingAlbumImage;

	/**
	 * Handler() binds to the calling thread's Looper, as does the ActivityHandler, so construct
	 * this on a thread that has one.
	 */
	public MainHandler() {
		activityHandler = new ActivityHandler(this);
		app = DMRApplication.getInstance();
		replyDispatcher = app.getReplyDispatcher();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required when starting from the application Context rather than
	 * from an Activity.
	 */
	public void startPhotoActivity() {
		Intent intent = new Intent(app, PhotoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(intent);
	}

	/**
	 * Flushes the held album image and then the track info to a new listener, clearing each;
	 * passing null keeps them held.
	 */
	public void setPlaybackListener(PlaybackListener listener) {
		playbackListener = listener;
		if (playbackListener != null) {
			if (pendingAlbumImage != null) {
				playbackListener.onPlayerMessage(pendingAlbumImage);
				pendingAlbumImage = null;
			}
			if (pendingTrackInfo != null) {
				playbackListener.onPlayerMessage(pendingTrackInfo);
				pendingTrackInfo = null;
			}
		}
	}

	public void setPhotoCallback(PhotoCallback callback) {
		photoCallback = callback;
	}

	public void setRenderListener(RenderListener listener) {
		renderListener = listener;
	}

	public void acknowledgeAudio(AudioItem audioItem) {
		replyDispatcher.dispatchReply(3001, CommandState.SUCCESS);
	}

	/**
	 * The request must be a VideoItem or the cast throws; the playback reply is registered before
	 * the launch.
	 */
	public void startVideoActivity(AirPlayRequest request) {
		VideoItem videoItem = (VideoItem) request;
		Intent intent = new Intent(app, VideoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("VideoUrl", videoItem.getUrl());
		bundle.putFloat("StartPosition", videoItem.getStartPosition());
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		replyDispatcher.setPlaybackReply(videoItem);
		app.startActivity(intent);
	}

	public void startAudioActivity(boolean hasInfo) {
		Intent intent = new Intent(app, AudioActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("hasInfo", hasInfo);
		app.startActivity(intent);
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.obj must be a non-null AirPlayRequest; a type code with no case below is ignored and
		// gets no reply.
		AirPlayRequest request = (AirPlayRequest) msg.obj;
		int type = request.getType();
		switch (type) {
			// video play
			case 100: {
				Logger.debug("ReceiverHandler", "First start play video.");
				VideoItem videoItem = (VideoItem) request;
				replyDispatcher.setPlaybackReply(videoItem);
				// Only the first target present plays it: render service, render listener, photo
				// callback, playback listener, then a new VideoActivity.
				if (app.isDmrRegistered()) {
					RenderService.postEvent(request);
				} else if (renderListener != null) {
					renderListener.onReplaceVideo(videoItem.getUrl(), videoItem.getStartPosition());
				} else if (photoCallback != null) {
					photoCallback.onShowVideo(videoItem);
				} else if (playbackListener != null) {
					playbackListener.onShowVideo(videoItem);
				} else {
					startVideoActivity(request);
				}

				break;
			}
			// video stop
			case 101: {
				ConnectionClosedMessage stop = (ConnectionClosedMessage) request;

				// A silent stop stores no reply and sends none, but the screen is still stopped.
				if (!stop.isSilent()) {
					replyDispatcher.setStopReply(stop);
				}
				// The photo callback is told only when no render listener is set; the playback
				// listener is never told here.
				if (renderListener != null) {
					Logger.debug("ReceiverHandler", "11 Stop media.");
					renderListener.onStopVideo();
				} else if (photoCallback != null) {
					Logger.debug("ReceiverHandler", "11 Stop photo.");
					photoCallback.onStopPhoto();
				}
				if (!stop.isSilent()) {
					replyDispatcher.dispatchReply(101, CommandState.SUCCESS);
				}

				break;
			}
			// video scrub
			case 102:
				Logger.debug("ReceiverHandler", "ProtocolCommandType.VIDEO_SCRUB=========");
				SeekCommand scrubCommand = (SeekCommand) request;
				replyDispatcher.setSeekReply(scrubCommand);
				Logger.debug("ReceiverHandler", "Seek media and seek the time is :" + (int) scrubCommand.getPosition());
				if (renderListener != null) {
					// The cast binds before the multiply, so fractions are dropped: a position of
					// 12.7 becomes 12, then 12000 ms.
					renderListener.onSeekTo((int) scrubCommand.getPosition() * 1000);
				}
				// Answers FAILED only when no screen took the seek.
				replyDispatcher.dispatchReply(102, renderListener != null ? CommandState.SUCCESS : CommandState.FAILED);
				break;
			// video rate
			case 103:
				RateCommand rateCommand = (RateCommand) request;
				replyDispatcher.setRateReply(rateCommand);
				if (renderListener != null) {
					// Only exact rates act: 0 pauses and 1 resumes, while any other rate such as
					// 0.5 changes nothing and is still answered with success.
					if (rateCommand.getRate() == 0.0f) {
						Logger.debug("ReceiverHandler", "post type Pause media.");
						renderListener.onPauseVideo();
					} else if (rateCommand.getRate() == 1.0f) {
						Logger.debug("ReceiverHandler", "post type Replay media.");
						renderListener.onStartVideo();
					}
				} else {
					Logger.debug("ReceiverHandler", "ProtocolCommandType.VIDEO_RATE====else====");
				}
				replyDispatcher.dispatchReply(103, CommandState.SUCCESS);
				break;
			// photo play
			case 201: {
				PhotoItem assetItem = (PhotoItem) request;
				replyDispatcher.setPhotoReply(assetItem);
				Logger.debug("ReceiverHandler", "11 getAssetKey====>" + assetItem.getAssetKey());
				// Order: render service, photo callback with the bitmap itself, then render
				// listener, playback listener, PhotoActivity. No reply is dispatched here.
				if (app.isDmrRegistered()) {
					RenderService.postEvent(request);
				} else if (photoCallback != null) {
					photoCallback.onShowPhoto(assetItem.getBitmap());
				} else if (renderListener != null) {
					// The photo is stored in the application for the screen to show.
					DMRApplication.getInstance().setScreenshot(assetItem.getBitmap());
					renderListener.onShowPhoto();
				} else if (playbackListener != null) {
					DMRApplication.getInstance().setScreenshot(assetItem.getBitmap());
					playbackListener.onShowPhoto(assetItem.getSourceAddress());
				} else {
					DMRApplication.getInstance().setScreenshot(assetItem.getBitmap());
					startPhotoActivity();
				}
				break;
			}
			// photo session
			case 202: {
				SlideshowStateCommand sessionItem = (SlideshowStateCommand) request;
				replyDispatcher.setSlideshowReply(sessionItem);
				// Success is replied whether or not a photo callback took the state.
				if (photoCallback != null) {
					photoCallback.onSlideShowState(sessionItem.getSlideshowState());
				}
				replyDispatcher.dispatchReply(202, CommandState.SUCCESS);
				break;
			}
			// audio play
			case 3001: {
				Logger.debug("ReceiverHandler", "ProtocolCommandType.AUDIO_PLAY");

				// Held info from the previous track is discarded so a listener set later does not
				// receive it.
				pendingTrackInfo = null;
				pendingAlbumImage = null;

				AudioItem audioItem = (AudioItem) request;
				replyDispatcher.setAudioReply(audioItem);

				// Here the playback listener comes before the photo and render listeners; with no
				// target the request is still answered through acknowledgeAudio.
				if (app.isDmrRegistered()) {
					RenderService.postEvent(request);
				} else if (playbackListener != null) {
					playbackListener.onShowAudio(audioItem);
				} else if (photoCallback != null) {
					photoCallback.onShowAudio(audioItem);
				} else if (renderListener != null) {
					renderListener.onShowAudio(audioItem);
				} else {
					acknowledgeAudio(audioItem);
				}

				break;
			}
			// audio pause
			case 3002: {
				Logger.debug("ReceiverHandler", "ProtocolCommandType.AUDIO_PAUSE");
				// Pause and stop reach only the playback listener and send no reply; with none set
				// they are dropped.
				if (playbackListener != null) {
					playbackListener.onPauseAudio();
				}

				break;
			}
			// audio stop
			case 3003: {
				Logger.debug("ReceiverHandler", "ProtocolCommandType.AUDIO_STOP");
				if (playbackListener != null) {
					playbackListener.onStopAudio();
				}

				break;
			}
			// further audio requests; 3004 and 3005 are kept until a playback listener is set
			case 3004:
			case 3005:
			case 3006:
			case 3007: {
				if (playbackListener != null) {
					playbackListener.onPlayerMessage(request);
				} else if (type == 3004) {
					pendingTrackInfo = request;
				} else if (type == 3005) {
					pendingAlbumImage = request;
				}

				break;
			}
			// audio start
			case 3008: {
				Logger.debug("ReceiverHandler", "ProtocolCommandType.AUDIO_START");
				AudioStartCommand audioStartCommand = (AudioStartCommand) request;
				// No DMR or listener check and no reply: AudioActivity is always started.
				startAudioActivity(audioStartCommand.isWithInfo());
				break;
	        }
			// a new AirPlay connection stops everything playing
			case 4000: {
				// Unlike request 101, every set listener is told to stop, and no reply is sent.
				if (renderListener != null) {
					Logger.debug("ReceiverHandler", "Airplay In, Stop media.");
					renderListener.onStopVideo();
				}
				if (photoCallback != null) {
					Logger.debug("ReceiverHandler", "Airplay In, Stop photo.");
					photoCallback.onStopPhoto();
				}
				if (playbackListener != null) {
					Logger.debug("ReceiverHandler", "Airplay In, Stop audio.");
					playbackListener.onStopAudio();
				}
				break;
			}
		}
    }
}
