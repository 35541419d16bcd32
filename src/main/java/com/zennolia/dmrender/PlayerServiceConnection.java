/*
 * Binds the activity to the render service: on connect the binder is stored as remoteRenderer, and
 * on disconnect the field returns to null. Callers must therefore check remoteRenderer for null
 * before use.
 */
package com.zennolia.dmrender;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zennolia.service.RenderBinder;

class PlayerServiceConnection implements ServiceConnection {
    final RenderPlayerActivity activity;
    
    PlayerServiceConnection(RenderPlayerActivity playeractivity) {
    	this.activity = playeractivity;
    }

    @Override
    public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.remoteRenderer = ((RenderBinder)ibinder);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentname) {
        activity.remoteRenderer = null;
    }
}
