/*
 * Thin wrappers over Android Log that prefix every message with "===>>".
 */
package org.syvorix.metadata;

import android.util.Log;

public class DlnaLog {
	public static void debug(String tag, String message) {
		Log.d(tag, "===>>" + message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, "===>>" + message);
	}
}
