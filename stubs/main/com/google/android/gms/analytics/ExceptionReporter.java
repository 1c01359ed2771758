// Stand-in for Google Play services' analytics uncaught-exception handler: logs the parsed
// description, then hands the exception on to the handler it wraps.
package com.google.android.gms.analytics;

import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler next;
	private ExceptionParser parser;

	public ExceptionReporter(Thread.UncaughtExceptionHandler next) {
		this.next = next;
	}

	public void setExceptionParser(ExceptionParser parser) {
		this.parser = parser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable t) {
		Log.e("ExceptionReporter", parser == null ? String.valueOf(t) : parser.getDescription(thread.getName(), t));
		if (next != null) next.uncaughtException(thread, t);
	}
}
