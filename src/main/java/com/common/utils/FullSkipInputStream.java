/*
 * Wraps a stream so that skip repeats the inner skip until the full count is skipped or a call
 * skips zero, and returns the total skipped.
 */
package com.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FullSkipInputStream extends FilterInputStream {
	public FullSkipInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long skipByteCount) throws IOException {
		long total = 0;

		while (total < skipByteCount) {
			long skipped = in.skip(skipByteCount - total);
			if (skipped == 0L) {
				break;
			}
			total += skipped;
		}

		return total;
	}
}
