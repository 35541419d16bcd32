/*
 * Static helpers for device and network state: the local IPv4 address and a short tag built from
 * it, hotspot and connectivity checks, and change detection over the host address list. They also
 * cover build and firmware tag tests, a few UI and file utilities, and URL parsing for private
 * hosts and file extensions. Only hasIpChanged and getSerialNumber keep state, in static fields
 * shared by every caller.
 */
package com.common.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemProperties;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;
import app.network.HostInterfaces;

public class DeviceUtils {
    /**
     * Empty means not yet set; getSerialNumber fills it on first use.
     */
    private static String serialNumber = "";
	private static String deviceModel = "Smart TV";
	private static String softwareVersion = "1.0";
	
	public static String getShortIpTag() {
    	String DLNAHostAddress = getLocalIpAddress();
    	Log.d("DMRApplication", "IP address:" + DLNAHostAddress);
    	if (DLNAHostAddress != null && DLNAHostAddress.length() > 0) {
    		if (DLNAHostAddress.contains(".")) {
    			int index = DLNAHostAddress.lastIndexOf(".");
    			DLNAHostAddress = "@" + DLNAHostAddress.substring(index + 1);
    		}
    	}
    	
    	return DLNAHostAddress;
    }
	
	/**
	 * Returns the first non-loopback IPv4 address, walking interfaces and their addresses in
	 * enumeration order. It returns "" when none is found or the enumeration throws.
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();			
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				Log.d("DMRApplication", "DisplayName:" + networkInterface.getDisplayName());
				Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						return inetAddress.getHostAddress();
			        }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return "";
	}
	
	/**
	 * True while the access point is enabled or enabling. Any other value counts as inactive,
	 * including the preset that getWifiApState returns when its lookup fails.
	 */
	public static boolean isHotspotActive(Context context) {
		int state = getWifiApState(context);
		
		return (state == /*WifiManager.WIFI_AP_STATE_ENABLED*/13 || state == /*WifiManager.WIFI_AP_STATE_ENABLING*/12);
	}
	
	/**
	 * Snapshot of the host address list, taken from the last call that saw a change. The count
	 * starts at 0 and the array starts null.
	 */
	private static int lastHostCount = 0;
	private static String[] lastHostAddrs;
	/**
	 * Compares the current address list with the snapshot position by position, so the same
	 * addresses in a different order count as a change. The snapshot is replaced only when a
	 * change is found.
	 */
	public static boolean hasIpChanged() {
		boolean isIpAddressChanged = false;
		int curNHostCount = HostInterfaces.countHostAddresses();
		String[] curNHostAddrs = new String[curNHostCount];
		for (int i = 0; i < curNHostAddrs.length; i++) {
			curNHostAddrs[i] = HostInterfaces.findAddress(i).getHostAddress();
		}
		
		Log.d("Utils", "curNHostAddrs=" + curNHostCount + ", lastNHostAddrs=" + lastHostCount);
		// Equal counts mean the arrays have the same length. When both counts are zero, the loop
		// is skipped, a still-null snapshot is never read, and the result is false.
		if (curNHostCount == lastHostCount) {
			for (int i = 0; i < curNHostAddrs.length; i++) {
				Log.d("Utils", i + ": cur->" + curNHostAddrs[i] + ", last->" + lastHostAddrs[i]);
				if (!curNHostAddrs[i].equals(lastHostAddrs[i])) {
					isIpAddressChanged = true;
					break;
				}
			}
		} else {
			isIpAddressChanged = true;
		}
		if (isIpAddressChanged) {
			lastHostCount = curNHostCount;
			lastHostAddrs = curNHostAddrs;
		}
		
		Log.d("Utils", "isIpAddressChanged=" + isIpAddressChanged);
		return isIpAddressChanged;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		// An active hotspot counts as available even when no upstream network is active.
		if (isHotspotActive(context)) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		// A connecting network also counts, so this can be true before traffic is possible.
		return (info != null && info.isConnectedOrConnecting());
	}
	
	/**
	 * True when the trimmed Build.DISPLAY contains a fixed build tag; an empty or null display
	 * gives false.
	 */
	public static boolean isZls59Build() {
		String displayName = Build.DISPLAY;
		if (TextUtils.isEmpty(displayName)) {
			return false;
		}
		displayName = displayName.trim();
		
		return displayName.contains("ZLS59Gi");
	}
	
	public static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is fetched, and the app counts as foreground when that task's top
		// activity belongs to this package.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Fills the cached value on first use. Since initSerialNumber sets a non-empty string, later
	 * calls return it without reinitializing.
	 */
	public static String getSerialNumber(Context context) {
		if (serialNumber == null || serialNumber.length() <= 0) {
			initSerialNumber(context);
		}
		
		return serialNumber;
	}
	
	public static String getDeviceModel() {
		return deviceModel;
	}
	
	public static String getSoftwareVersion() {
		return softwareVersion;
	}
	
	/**
	 * Copies the asset at filePath into the app's private files directory under its base name
	 * only, so "fonts/a.ttf" is written as files/a.ttf. MODE_PRIVATE replaces any earlier copy.
	 */
	public static void copyAssetToFiles(ContextWrapper contextWrapper, String filePath) {
		String fullPath = contextWrapper.getFilesDir().getAbsolutePath() + "/" + filePath;
		File file = new File(fullPath);
		try (InputStream in = contextWrapper.getAssets().open(filePath);
				FileOutputStream out = contextWrapper.openFileOutput(file.getName(), Context.MODE_PRIVATE)) {
			while (in.available() > 0) {
				byte[] buffer = new byte[1024];
				int readLength = in.read(buffer);
				out.write(buffer, 0, readLength);
			}
			
			String pluginPath = contextWrapper.getFilesDir().getAbsolutePath() + "/" + file.getName();
			file = new File(pluginPath);
			// Opening the written file throws FileNotFoundException if it is absent. That
			// exception, like other I/O errors here, is only printed.
			FileInputStream fin = new FileInputStream(file);
			fin.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the text directly when it fits the view's current width. Otherwise it appends one extra
	 * character and makes it invisible with a transparent span over just that position. getWidth
	 * is 0 before layout, so any text with a nonzero measured width takes the padded path at that
	 * time.
	 */
	public static void setTruncatedText(String text, TextView nameView) {
        float wholeWidth = nameView.getPaint().measureText(text);
        if (wholeWidth > nameView.getWidth()) {
            String toDivide = text + "空";            
            SpannableStringBuilder textToDraw = new SpannableStringBuilder(toDivide);
            textToDraw.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), text.length(), text.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            nameView.setText(textToDraw);
        } else {
        	nameView.setText(text);
        }
	}
	
	/**
	 * Both bounds are inclusive.
	 */
	private static boolean isInRange(long ip, long ipLower, long ipUpper) {
		return (ip >= ipLower) && (ip <= ipUpper);
	}
	
	/**
	 * Compares className with the full class name of each running service and returns true at the
	 * first match, otherwise false.
	 */
	public static boolean isServiceRunning(Context mContext, String className) {  
        boolean isRunning = false;  
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);  
  
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {  
            if (className.equals(serviceInfo.service.getClassName()))  
                return true;  
        }  
       
        return isRunning;  
    }
	
	public static boolean isLocalUrl(String urlString) {	
		String ip = "";
		try {
			URL url = new URL(urlString);
			//取url中的主机
			ip = url.getHost();
		} catch (Exception e) {
			return false;
		}

		//将ip转换为long
		long ipAddr = ipToLong(ip);

		//定义3个ip范围
		long ipRange1Start = ipToLong("10.0.0.0");
		long ipRange1End = ipToLong("10.255.255.255");

		long ipRange2Start = ipToLong("172.16.0.0");
		long ipRange2End = ipToLong("172.31.255.255");

		long ipRange3Start = ipToLong("192.168.0.0");
		long ipRange3End = ipToLong("192.168.255.255");

		//依次判断ip是否在指定范围内
		if (isInRange(ipAddr, ipRange1Start, ipRange1End) ||
		    isInRange(ipAddr, ipRange2Start, ipRange2End) ||
		    isInRange(ipAddr, ipRange3Start, ipRange3End) ||
		    "127.0.0.1".equals(ip)) {
		    return true;
		}

		return false;
	}
	
	/**
	 * Returns the extension with its leading dot when it comes from the path or from an "I$image/"
	 * segment. When the fileext query parameter is used, it returns that raw value without a dot.
	 * A null URL or no match gives "".
	 */
	public static String getFileExtension(String url) {
		String result = "";
		if (url == null) {
			return result;
		}
		if (url.contains("?")) {
			String[] split = url.split("\\?");
			if (url.contains("fileext") && split.length == 2) {
				if (split[1].contains("&")) {
					String[] split2 = split[1].split("&");
					int length = split2.length;
					for (int i = 0; i < length; i++) {
						String[] split3 = split2[i].split("=");
						if ("fileext".equals(split3[0])) {
							result = split2[i].split("=")[1];
							break;
						}
					}					
				} else {
					result = split[1].substring(split[1].indexOf("=") + 1);
				} 
			} else {
				int dot = split[0].lastIndexOf(".");
				result = dot > split[0].lastIndexOf("/") ? split[0].substring(dot) : "";
			}
		} else {
			if (url.contains("I$image/")) {
				//取 I$image/ 与最后一个 / 之间的图片类型
				result = "." + url.substring(url.indexOf("I$image/") + "I$image/".length(), url.lastIndexOf("/"));
			} else {
				//取最后一个点开始的扩展名
				int dot = url.lastIndexOf(".");
				result = dot > url.lastIndexOf("/") ? url.substring(dot) : "";
			}
        }
		return result;
	}
	
	private static long ipToLong(String strIp) {
		long ipLong = 0L;
		try {
			String[] ip = strIp.split("\\.");
			ipLong = (Integer.parseInt(ip[0]) * 256L * 256L * 256L) + (Integer.parseInt(ip[1]) * 256L * 256L) + (Integer.parseInt(ip[2]) * 256L) + Integer.parseInt(ip[3]);			
		} catch (Exception e) { }

		return ipLong;
	}
	
	/**
	 * Assigns a fixed value whatever context is passed.
	 */
	public static void initSerialNumber(Context context) {
		serialNumber = "1234567890";
    }
	
	/**
	 * Reads the firmware tag system property and tests whether its trimmed value starts with a
	 * fixed prefix; an empty or missing property gives false.
	 */
	public static boolean isZlm60Firmware() {
        final String FIRMWARE_TAG_PROPERTY = "ro.build.firmwaretag";
        String firmwareTag = SystemProperties.get(FIRMWARE_TAG_PROPERTY);
        Logger.info("Utils", "firmware = " + firmwareTag);
        
        return TextUtils.isEmpty(firmwareTag) ? false : firmwareTag.trim().startsWith("ZLM60HiS");
	}
	
	public static int getWifiApState(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returned unchanged when the lookup or the call throws, and isHotspotActive treats it as
        // inactive.
        int tmp = 14;
        try {
           // Resolved by reflection at run time instead of being called directly; any failure is
           // caught and logged.
           Method method = wifi.getClass().getMethod("getWifiApState");
           tmp = ((Integer) method.invoke(wifi));
           Log.i("Utils", "wifi state:  " + tmp);
        } catch (Exception e) {
           Log.e ("Utils", "Cannot get WiFi AP state" + e);
        }
        return tmp;
	}
}
