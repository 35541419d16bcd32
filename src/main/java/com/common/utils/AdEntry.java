package com.common.utils;

import android.graphics.Bitmap;
import android.graphics.Movie;

/**
 * One ad from the ad server: its slot (adType, e.g. 10006 pre-roll, 10014 pause), the kind of
 * picture loaded (picType 1 image, 2 GIF, 3 video, 0 unsupported, 10 no ad), the picture, and the
 * URLs to report an impression to.
 */
public class AdEntry {
	public int adType;
	public int picType;
	public Bitmap bitmap;
	/**
	 * Read by the handlers only when picType is 2; bitmap is read only when picType is 1.
	 */
	public Movie gifData;
	public String sourceUrl;
	public String clickUrl;
	public String intro;
	public String reportUrl;
	public String thirdPartyReportUrl;
}
