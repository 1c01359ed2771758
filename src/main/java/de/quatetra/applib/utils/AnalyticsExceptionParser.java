/*
 * Builds the description that Google Analytics attaches to an exception report: device model,
 * manufacturer, Android release, thread name and the full stack trace of the throwable.
 */
package de.quatetra.applib.utils;

import android.os.Build;

import com.google.android.gms.analytics.ExceptionParser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class AnalyticsExceptionParser implements ExceptionParser {

	@Override
	public String getDescription(String threadName, Throwable t) {
		return "Modlel: " + Build.MODEL + " Manufacturer: "
				+ Build.MANUFACTURER + " Version: " + Build.VERSION.RELEASE
				+ ", Thread: " + threadName + ", Exception: " + ExceptionUtils.getStackTrace(t);
	}

}
