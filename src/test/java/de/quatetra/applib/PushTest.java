/*
 * Checks the push path. A GCM broadcast is handed to GCMIntentService, which learns the
 * subscriptions' new jobs from the server. The service then posts a notification that opens the
 * start screen with counts per market. subscribeToNewJob prepares exactly one new job for one
 * subscription. The server is stopped afterwards because it served a changed copy of its data.
 */
package de.quatetra.applib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.SearchResult;
import de.quatetra.applib.data.SubscriptionResult;
import de.quatetra.stubserver.JobMarketServer;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A push message makes the app count new jobs per market and notify. */
public class PushTest extends AppTestBase {

	@Test
	public void gcmMessageCountsNewJobsAndNotifies() throws Exception {
		try {
			subscribeToNewJob();
			// The ordered broadcast is delivered when the main looper runs; the receiver then
			// starts the service, which Robolectric records instead of running.
			app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()), null);
			shadowOf(Looper.getMainLooper()).idle();
			Intent work = shadowOf(app()).getNextStartedService();
			assertEquals(GCMIntentService.class.getName(), work.getComponent().getClassName());
			// The service is built and its handler called directly on this thread, so its work is
			// done before the checks.
			GCMIntentService service = Robolectric.buildService(GCMIntentService.class, work).create().get();
			service.onHandleIntent(work);

			NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = shadowOf(manager).getAllNotifications().get(0);
			// One new job gets the single-job notification text.
			assertEquals(app().getString(net.efellows.app.R.string.text_push_notify_one),
					notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			Intent open = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(StartScreen.class.getName(), open.getComponent().getClassName());
			assertEquals(2, open.getIntExtra("nextscreen", 0));
			NewJobAdds counts = open.getParcelableExtra("newAddsCount");
			// Only karriere received the new job.
			assertEquals(1, counts.getCountForMarket("karriere"));
			assertEquals(0, counts.getCountForMarket("karriere-praxis"));
			assertEquals(1, counts.getTotalCount());
		} finally {
			// Stopping the server makes the next test start it again with its own data.
			JobMarketServer.stop();
		}
	}

	/**
	 * Serves a copy of the data, registers through StartScreen (market karriere stored), subscribes a
	 * search for "Java" and then adds a Java job to the market: one new job for the subscription.
	 */
	static void subscribeToNewJob() throws Exception {
		File data = serveCopy();
		// With a stored previous market, StartScreen goes on with karriere.
		app().getSharedPreferences("startscreen_prefs", 0).edit().putString("previousMarket", "karriere").commit();
		StartScreen start = launch(new Intent(app(), StartScreen.class));
		// Waiting for StartScreen to open its next screen lets its start-up, including
		// registration, finish before the API is used.
		nextStarted(start);
		API api = new API();
		SearchResult search = api.getSearchResult(start, "Java", null, null, null, null);
		assertEquals(SubscriptionResult.Status.SUBSCRIBED, api.subscribeToSearch(start, search.getSearchID()).getStatus());
		long subscribed = System.currentTimeMillis();
		while (System.currentTimeMillis() <= subscribed) Thread.sleep(1); // the job comes after the subscription
		// The new ad line is inserted just before the karriere-praxis market line, so it joins
		// karriere; change also moves the file time so the server reads it again.
		change(data, "\nmarket|karriere-praxis", "\nad|1028|K-1028|y|2025-04-07 09:00|301|401|1111,21,32|"
				+ "Lindqvist Software AG|Java-Entwickler/in Cloud\nct|Dienste in der Cloud\n\nmarket|karriere-praxis");
	}
}
