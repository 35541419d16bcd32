/*
 * Lazily created singleton that classifies the device's active network links and relays integer
 * state changes to one registered listener. getNetworkType gathers connected interfaces from
 * ConnectivityManager, from the optional broadcast intent's networkInfo extra, and from the
 * hotspot status. It folds them into a bit mask with a separate bit per link kind and maps that
 * mask to a NetworkType. The listener is a single slot that each setListener call replaces, and
 * notifyStateChanged does nothing while it is null.
 */
package com.zennolia.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.common.utils.DeviceUtils;
import com.common.utils.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceStateUtils {


    /**
     * Created on the first getInstance call; the synchronized accessor stops concurrent first
     * calls from making two instances.
     */
    private static ServiceStateUtils instance;
    private StateListener listener;
    private String tag = "ServiceStateUtils";
    private static Class reflectClass = null;
    private static Method reflectMethodPrimary = null;
    private static Method reflectMethodSecondary = null;
    /**
     * Each link kind has its own bit (cable 0x001, Wi-Fi 0x010, soft AP 0x100), so combinations OR
     * together without colliding.
     */
    private final int noneFlag = 0;
    private final int cableFlag = 1;
    private final int wifiFlag = 1 << 4;
    private final int softApFlag = 1 << 8;

    /**
     * The combined masks are cable plus Wi-Fi = 17 and cable plus soft AP = 257.
     */
    private final int cableWifiFlag = 1 | wifiFlag;
    private final int cableSoftApFlag = 1 | softApFlag;


    private ServiceStateUtils() {
    }

    public static synchronized ServiceStateUtils getInstance() {
        if (instance == null) {
            instance = new ServiceStateUtils();
        }
        return instance;
    }

    /**
     * Only the five exact masks listed map to a type. Values such as 0, Wi-Fi plus soft AP (272)
     * and all three (273) give UNKNOW.
     */
    private NetworkType toNetworkType(int networkFlag) {
        NetworkType networkType = NetworkType.UNKNOW;
        switch (networkFlag) {
            case cableFlag:
                networkType = NetworkType.ONLY_CABLE;
                break;
            case wifiFlag:
                networkType = NetworkType.ONLY_WIFI;
                break;
            case softApFlag:
                networkType = NetworkType.ONLY_SOFTAP;
                break;
            case cableWifiFlag:
                networkType = NetworkType.CABLE_AND_WIFI;
                break;
            case cableSoftApFlag:
                networkType = NetworkType.CABLE_AND_SOFTAP;
                break;

        }
        return networkType;
    }


    public NetworkType getNetworkType(Context context, Intent intent) {
        Log.e(tag, "handleBroadcastReceiver  in");
        NetworkType networkType = NetworkType.UNKNOW;

        Map<String, Object> networkMap = new HashMap<String, Object>();

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only interfaces whose state is CONNECTED enter the map, keyed by type name with their
        // isConnected value.
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        if (networkInfos != null)
            for (int i = 0; i < networkInfos.length; i++) {
                if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                    networkMap.put(networkInfos[i].getTypeName(),
                            networkInfos[i].isConnected());
                }
            }

        // A non-null intent without extras, or without the networkInfo extra, throws here. Its
        // network is added, or overwrites an entry of the same type name from the list.
        if (intent != null) {
            NetworkInfo netInfo = (NetworkInfo) intent.getExtras().get(
                    "networkInfo");
            if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                networkMap.put(netInfo.getTypeName(), netInfo.isConnected());
            }
        }
        String hotspot = "softAP";

        // The hotspot entry is always put, true or false, so the map is never empty at this point.
        networkMap.put(hotspot, DeviceUtils.isHotspotActive(context));

        // combine the connected interfaces into one bit mask
        Iterator<String> iter = networkMap.keySet().iterator();
        int networkFlag = noneFlag;
        if (!networkMap.isEmpty()) {
            while (iter.hasNext()) {
                String key = iter.next();
                // Keys compare case-insensitively and only true values set a bit; other type
                // names, such as MOBILE, are ignored.
                if (key.equalsIgnoreCase("ETHERNET")
                        && networkMap.get(key).equals(true)) {
                    networkFlag |= cableFlag;
                } else if (key.equalsIgnoreCase("WIFI")
                        && networkMap.get(key).equals(true)) {
                    networkFlag |= wifiFlag;
                } else if (key.equalsIgnoreCase(hotspot)
                        && networkMap.get(key).equals(true)) {
                    networkFlag |= softApFlag;
                }
            }
        }
        networkMap.clear();

        // Example: ethernet and softAP both true gives 1 | 256 = 257, which maps to
        // CABLE_AND_SOFTAP.
        networkType = toNetworkType(networkFlag);
        return networkType;
    }

    public void notifyStateChanged(int state) {
        Logger.debug(tag, "notify   in ");
        // The listener runs on the caller's thread, and a state sent while no listener is set is
        // dropped.
        if (listener != null) {
            Logger.debug(tag, "notify  in   2");
            listener.onStateChanged(state);
        }

    }


    public void setListener(StateListener listener) {
        this.listener = listener;
    }


}
