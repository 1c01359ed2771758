/*
 * Checks connectivity through ConnectivityManager and shows long toasts for a missing network or a
 * failed search. The toasts are posted with runOnUiThread, so callers may run on a background
 * thread.
 */
package de.quatetra.applib.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import net.efellows.app.R;

public class NetworkUtils {

	public static boolean isOffline(final Activity context) {

		final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// No active network, a network that is not connected or one marked unavailable all count
		// as offline.
		return netInfo == null || !netInfo.isConnected() || !netInfo.isAvailable();
	}

	public static void createToastWhenOffline(final Activity context) {
		createToastWhenOffline(context, context.getResources().getString(R.string.no_network_connection));
	}

	public static void createToastWhenOffline(final Activity context, final String message) {
		if (isOffline(context)) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The check runs when the posted task executes, because the activity may
					// finish after the task is posted and before it runs.
					if (context != null && !context.isFinishing()) {
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Shows the toast whatever the network state; if the "searchresult_error" resource is missing,
	 * the lookup returns "" and an empty toast appears.
	 */
	public static void createToastOnSearchresultError(final Activity context) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (context != null && !context.isFinishing()) {
					Toast.makeText(
							context,
							ResourceUtils.getCustomizableString(context, "searchresult_error"),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

}
