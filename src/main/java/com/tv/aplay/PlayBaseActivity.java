package com.tv.aplay;

import android.content.DialogInterface;
import android.os.Message;
import android.view.View;

import com.changhong.dmr.R;
import com.common.widgets.LoadingView;
import com.zennolia.dmrender.BaseActivity;

/**
 * Base of the AirPlay screens: the loading view, and the AirPlay registration that lets a DLNA
 * item stop them first while they show.
 */
public abstract class PlayBaseActivity extends BaseActivity implements DialogInterface.OnCancelListener {

	/** Loading over an opaque background. */
	protected void showLoading(View loadingLayout, LoadingView loadingView) {
		// A background already set is kept; only a bare layout gets the default one.
		if (loadingLayout.getBackground() == null) {
			loadingLayout.setBackgroundResource(R.drawable.loading_background);
		}
		loadingLayout.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.VISIBLE);
	}

	/** Buffering over the picture that is still shown. */
	protected void showBuffering(View loadingLayout, LoadingView loadingView) {
		// With no background, the last video frame stays visible under the spinner.
		loadingLayout.setBackgroundResource(0);
		loadingLayout.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.VISIBLE);
	}

	protected void hideLoading(View loadingLayout, LoadingView loadingView) {
		// The spinner's own visibility is left alone; the next show call sets it again.
		loadingLayout.setBackgroundResource(0);
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Messages reaching this base class are ignored unless a subclass overrides this method.
	 */
	@Override
	protected void handleMessage(Message msg) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// AirPlay is registered only while the screen is in the foreground, between these two
		// calls.
		app.registerAirPlay();
	}

	@Override
	protected void onPause() {
		app.unRegisterAirPlay();
		super.onPause();
	}
}
