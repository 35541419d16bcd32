/*
 * Returns a fixed content-provider URI for user info, built by appending literal pieces in order.
 */
package com.common.utils;

public class UserInfoUri {

	public static String getUri() {
		StringBuffer sb = new StringBuffer();
		sb.append("content://com.ex");
		sb.append("amp");
		sb.append("le");
		sb.append("vendor.dmt.itv.userloginmanager.userinfo/userinfo");
		return sb.toString();
	}

}
