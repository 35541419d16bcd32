package start;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's network as a TV reports it: each network carries its type's name ("WIFI",
 * "MOBILE", ...), which Robolectric's stand-in leaves out. Registered for every run in
 * robolectric.properties.
 */
@Implements(NetworkInfo.class)
public class DeviceNetworkInfo extends ShadowNetworkInfo {
	/**
	 * Derives the name from the shadowed type, so a network of TYPE_WIFI reports "WIFI", as the
	 * platform maps it.
	 */
	@Implementation
	protected String getTypeName() {
		return ConnectivityManager.getNetworkTypeName(getType());
	}
}
