/*
 * Reads device identity fields once, at construction, from a content provider and keeps them for
 * getDeviceMac and toString. queryDeviceInfo sorts the rows by devId and overwrites the fields for
 * each row, so with several rows the last one wins. Any failure, including a null cursor, is
 * caught, and its text is kept in exceptionMessage so that toString can report it.
 */
package com.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * 本地数据查询工具 查询设备MAC地址和其他信息
 */
public class DeviceInfo {

	// 设备信息查询的uri
	private static final String uriString = UserInfoUri.getUri();

	private String deviceId = null;
	private String deviceModel = null;
	private String deviceSerial = null;
	private String deviceKey = null;

	private String deviceNum = null;
	private String deviceMac = null;
	private String deviceSn = null;
	/**
	 * Row count of the last query; stays 0 if the query failed before a cursor existed.
	 */
	private int count = 0;
	/**
	 * Stays empty until a query throws, then holds that exception's toString.
	 */
	private String exceptionMessage = "";

	private ContentResolver contentResolver = null;
	private Uri uri;

	public DeviceInfo(Context context) {
		contentResolver = context.getContentResolver();

		// A null resolver is only logged; the query below then throws, and the failure is recorded
		// in exceptionMessage.
		if (contentResolver == null) {
			Logger.info("DeviceInfo",
					"----------------------------contentResolver IS NULL------------------------");
		}

		uri = Uri.parse(uriString);

		// Because the query runs in the constructor, the fields are filled, or left null, as soon
		// as the object exists.
		queryDeviceInfo();
	}

	public void queryDeviceInfo() {
		Cursor cursor = null;
		try {
			// 查询设备信息
			cursor = contentResolver.query(uri, null, null, null,
					"devId");

			// 查询结果为空
			if (cursor == null) {
				Logger.info("DeviceInfo",
						"----------------------------CURSOR IS NULL--------------------------------");
				// Thrown so that a null cursor takes the same catch path as other failures.
				throw new Exception("Cursor is null");
			} else {
				count = cursor.getCount();
				Logger.debug("DeviceInfo",
						"CURSOR IS NOT NULL | size : " + cursor.getCount());

				while (cursor.moveToNext()) {
					deviceId = cursor.getString(cursor
							.getColumnIndex("devId"));
					deviceModel = cursor
							.getString(cursor.getColumnIndex("devModel"));
					deviceSerial = cursor.getString(cursor
							.getColumnIndex("devSerial"));
					deviceKey = cursor.getString(cursor
							.getColumnIndex("devKey"));

					deviceNum = cursor.getString(cursor
							.getColumnIndex("devNum"));
					deviceMac = cursor
							.getString(cursor.getColumnIndex("devMac"));
					deviceSn = cursor.getString(cursor
							.getColumnIndex("searialCode"));
					// The serial code is cut to at most its first 24 characters and then trimmed.
					// A 30-character value keeps characters 0 to 23, and shorter values keep their
					// full length.
					if (deviceSn != null) {
						deviceSn = deviceSn.substring(0, Math.min(24, deviceSn.length())).trim();
					}

					Logger.info("DeviceInfo", "----------devId : " + deviceId
							+ "-----------------------");
					Logger.info("DeviceInfo", "----------devModel : "
							+ deviceModel + "-----------------------");
					Logger.info("DeviceInfo", "----------devSerial : "
							+ deviceSerial + "-----------------------");
					// Only a mask is logged for devKey.
					Logger.info("DeviceInfo", "----------devKey : ***"
							+ "-----------------------");
					Logger.info("DeviceInfo", "----------devNum : " + deviceNum
							+ "-----------------------");
					Logger.info("DeviceInfo", "----------devMac : " + deviceMac
							+ "-----------------------");
					Logger.info("DeviceInfo", "----------devSn : " + deviceSn
							+ "-----------------------");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			exceptionMessage = e.toString();
		} finally {
			// Closing in finally releases the cursor whether or not reading failed.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	@Override
	public String toString() {
		String content = "Device Information : " + "\n" + "devId : " + deviceId
				+ "\n" + "devModel : " + deviceModel + "\n" + "devSerial : "
				+ deviceSerial + "\n" + "devNum : " + deviceNum + "\n"
				+ "devMac : " + deviceMac + "\n" + "devSn : " + deviceSn
				+ "\n" + "devKey : " + deviceKey + "\n" + "count : " + count
				+ "\n" + "exception : " + exceptionMessage + "\n";

		return content;
	}

}
