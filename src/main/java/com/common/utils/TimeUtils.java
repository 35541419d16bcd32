/*
 * Converts between clock strings and milliseconds.
 */
package com.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtils {
	/**
	 * 转换时间字符串到毫秒
	 */
	public static int parseTimeToMillis(String timeString) {
		int result = 0;

		if (timeString != null && !"".equals(timeString)) {
			// Accepts H:MM:SS or HH:MM:SS with an optional .mmm part; anything else, null or empty
			// gives 0. For example, 1:02:03.500 gives 3600000 + 120000 + 3000 + 500 = 3723500, and
			// the two-digit hour limit of 99 keeps the sum within int range.
			Pattern pattern = Pattern
					.compile("^\\d{1,2}:\\d{2}:\\d{2}(\\.\\d{3}){0,1}$");
			Matcher matcher = pattern.matcher(timeString);

			if (matcher != null && matcher.find()) {
				String[] times = timeString.split(":");
				result = Integer.parseInt(times[0]) * 60 * 60 * 1000;
				result += Integer.parseInt(times[1]) * 60 * 1000;

				if (times[2].contains(".")) {
					String[] secondArr = times[2].split("\\.");
					result += Integer.parseInt(secondArr[0]) * 1000;
					result += Integer.parseInt(secondArr[1]);
				} else {
					result += Integer.parseInt(times[2]) * 1000;
				}
			} else {
				result = 0;
			}
		} else {
			result = 0;
		}

		return result;
	}

	/**
	 * 转换毫秒为[H:]MM:SS字符串
	 */
	public static String formatTime(int millis) {
		if (millis <= 0) {
			return "00:00";
		}

		StringBuffer buffer = new StringBuffer();
		long hour = millis / (60 * 60 * 1000);
		// minute holds the milliseconds left after whole hours, not a count of minutes. For
		// example, 3723500 gives hour 1 and a remainder of 123500, hence 02 minutes and 03
		// seconds, printed as 1:02:03. Without hours the result is MM:SS, and leftover
		// milliseconds are dropped.
		long minute = millis % (60 * 60 * 1000);

		if (hour > 0) {
			buffer.append(hour).append(":");
		}

		buffer.append(minute / (60 * 1000) < 10 ? "0" + minute / (60 * 1000)
				: minute / (60 * 1000)).append(":");
		long second = (minute % (60 * 1000)) / 1000;
		buffer.append(second < 10 ? "0" + second : second);

		return buffer.toString();
	}
}
