/*
 * Builds a GMT timestamp in the form "yyyy-MM-ddTHH:mm:ss" from two formatters and caches the
 * text, so calls less than a second apart reuse it.
 */
package com.samsung.spg;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateGenerator {

	public static final String PATTERN = "yyyy-MM-dd";
	public static final String PATTERN_TIME = "HH:mm:ss";
	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private long dateAsLong = 0;
	private String dateAsText = null;
	private String timeAsText = null;
	private String mDate = null;

	private final DateFormat dateformat = new SimpleDateFormat(PATTERN, Locale.US);
	private final DateFormat timeformat;

	public DateGenerator() {

		this.dateformat.setTimeZone(GMT);
		this.timeformat = new SimpleDateFormat(PATTERN_TIME,Locale.US);
		this.timeformat.setTimeZone(GMT);

	}

	/**
	 * Synchronized because the cache fields and the two SimpleDateFormat instances are shared, and
	 * SimpleDateFormat is not thread-safe.
	 */
	public synchronized String getCurrentDate() {

		long now = System.currentTimeMillis();

		// Reformats only after more than 1000 ms; the first call always formats because dateAsLong
		// starts at 0, while a call 400 ms later returns the cached text.
		if ((now - this.dateAsLong) > 1000) {
			this.dateAsText = this.dateformat.format(new Date(now));
			this.timeAsText = this.timeformat.format(new Date(now));
			this.dateAsLong = now;

			mDate = this.dateAsText + "T" + this.timeAsText;

		}

		return mDate;
	}
}
