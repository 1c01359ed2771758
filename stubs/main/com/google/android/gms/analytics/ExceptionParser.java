// Stand-in for Google Play services' analytics exception parser interface.
package com.google.android.gms.analytics;

public interface ExceptionParser {
	String getDescription(String threadName, Throwable t);
}
