/*
 * Callback that receives a popup's view after it is removed.
 */
package com.milelia;

import android.view.View;

public interface DismissListener {
	public void onDismiss(View view);
}
