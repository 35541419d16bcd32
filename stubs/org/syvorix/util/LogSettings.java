/*
 * Stand-in for the UPnP library's log switch (see org.syvorix.upnp.UpnpDevice): keeps the level.
 */
package org.syvorix.util;

public class LogSettings {
	private static int level;

	public static void setLevel(int newLevel) {
		level = newLevel;
	}

	public static int getLevel() {
		return level;
	}
}
