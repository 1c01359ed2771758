/*
 * Checks job alerts from subscribing through listing, opening, editing and deleting them.
 * subscribe makes each alert in two places, on the server through API and in the local database,
 * and the screens show both together, for example the server's count of new jobs next to the local
 * title. Tests that add an ad after subscribing serve a copy of the data and stop the server at
 * the end. Helpers open the alert list or an alert's job list and drive the editor, running its
 * save task through a paused executor.
 */
package de.quatetra.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.DatabaseManager;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.applib.data.SearchResult.Job;
import de.quatetra.stubserver.JobMarketServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import net.efellows.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job alerts (subscribed searches), their list and their editor. */
public class SubscriptionsTest extends JobsTestBase {

	/**
	 * The app's database, where subscribe stores each alert next to its subscription on the
	 * server.
	 */
	private final DatabaseManager db = app().getDatabseManager();

	/** Subscribes to "Entwickler" in Köln on the server and keeps it in the database, as the job list's button does. */
	private String subscribe(Activity a) {
		API api = new API();
		// The search id comes from running the search on the server, and the subscription is made
		// for that id.
		String id = api.getSearchResult(a, "Entwickler", null, "Köln", null, new String[0]).getSearchID();
		assertTrue(api.subscribeToSearch(a, id).isSuccess());
		// The title, what, where, no categories and the current time, formatted with a German
		// locale, go into the local alert.
		db.addSubscribedSearch(id, "Mein Alarm", "Entwickler", "Köln", new String[0],
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(new Date()));
		return id;
	}

	/** Adds an ad in the served data that matches "Entwickler" in Köln; it counts as new for that job alert. */
	private static void addNewDeveloperAd(File data) throws Exception {
		// The marker line is replaced by the ad line followed by the same marker, so the data must
		// contain that marker and still contains it afterwards.
		change(data, "\nmarket|karriere-praxis", "\nad|1099|K-1099|y|2025-04-05 09:00|301|401|1111,21,32|Neue Firma|Java-Entwickler/in Neu\n"
				+ "market|karriere-praxis");
	}

	private static ListAdapter alerts(SubscriptionListScreen s) throws Exception {
		final ListAdapter a = fragment(s, R.id.subscription_list_container).getListAdapter();
		// The list loads in the background; the helper waits for a real first item, so it only
		// suits a list with at least one alert.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getItem(0) != null;
			}
		});
		return a;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The job list of the job alert, opened as the job alert list opens it. */
	private static JobListScreen alertList(String id) throws Exception {
		SubscriptionListScreen subs = Robolectric.buildActivity(SubscriptionListScreen.class).setup().get();
		// Selecting the alert starts its job list, which is then launched and loaded.
		subs.onSearchSelected(id);
		return loaded(AppTestBase.<JobListScreen>launch(nextStarted(subs)));
	}

	/** Opens the editor from the header of the job alert's list. */
	private static View edit(JobListScreen s) {
		shadowOf(Looper.getMainLooper()).idle();
		// The edit button sits in the first row of the job list; idling before the click lets the
		// list fill, and idling after it lets the editor show.
		fragment(s, R.id.position_list).getListView().getChildAt(0).findViewById(R.id.joblist_button_editsubscription).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return s.findViewById(R.id.subscription_edit_container);
	}

	/** Saves the editor and lets its task run (the screen is left at once, so no toast tells the end). */
	private static void save(JobListScreen s) {
		PausedExecutorService tasks = new PausedExecutorService();
		// Saving runs an AsyncTask; the paused executor holds it until runAll runs it here, and
		// the override is then cleared so that later tasks use the default executor again.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		s.findViewById(R.id.fragment_subscription_edit_save).performClick();
		tasks.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alertsWithNewCountsOpenTheirJobs() throws Exception {
		// a copy of the server's data, so that an ad can be added after subscribing
		File data = serveCopy();
		// The copy is served before the alert is made and the ad is added after it, so the ad
		// counts as new and the count shows 1.
		Activity a = useKarriere();
		String id = subscribe(a);
		addNewDeveloperAd(data);

		SubscriptionListScreen s = launch(new Intent(app(), SubscriptionListScreen.class));
		ListAdapter alerts = alerts(s);
		assertEquals(1, alerts.getCount());
		View row = row(alerts, 0);
		assertEquals("Mein Alarm", text(row, android.R.id.text1));
		assertEquals("Entwickler", text(row, R.id.what));
		assertEquals("Köln", text(row, R.id.where));
		assertEquals("1", text(row, R.id.count));

		// Position 1 of the list view is adapter item 0; opening the alert hides its count.
		shadowOf(fragment(s, R.id.subscription_list_container).getListView()).performItemClick(1);
		assertEquals(View.INVISIBLE, row(alerts, 0).findViewById(R.id.count).getVisibility());
		ListAdapter jobs = list(loaded(AppTestBase.<JobListScreen>launch(nextStarted(s))));
		assertEquals("Mein Alarm", text(row(jobs, 0), R.id.joblist_label));
		assertEquals(2, jobs.getCount());
		// Item 1 is the ad that was added.
		assertEquals("1099", ((Job) jobs.getItem(1)).getId());
		// fetched: the server counts no new job any more
		assertEquals(0, app().getMeta().getSubscribedSearches().get(0).getNewResults());
		assertEquals(id, app().getMeta().getSubscribedSearches().get(0).getSearchId());
		JobMarketServer.stop();
	}

	@Test
	public void recycledRowsShowTheirOwnCountAndTexts() throws Exception {
		File data = serveCopy();
		Activity a = useKarriere();
		String labelled = subscribe(a);
		API api = new API();
		String plain = api.getSearchResult(a, "Buchhalter", null, null, null, new String[0]).getSearchID();
		assertTrue(api.subscribeToSearch(a, plain).isSuccess());
		db.addSubscribedSearch(plain, null, "Buchhalter", "", new String[0], "2025-03-15 00:00:00");
		addNewDeveloperAd(data);

		ListAdapter alerts = alerts(launch(new Intent(app(), SubscriptionListScreen.class)));
		assertEquals(2, alerts.getCount());
		// The order of the two alerts is not asserted, so withNew finds the index of the alert
		// that has the new ad.
		int withNew = ((MetaResult.SubscribedSearch) alerts.getItem(0)).getSearchId().equals(labelled) ? 0 : 1;
		ListView parent = new ListView(app());
		// Each row is passed back as convertView, which checks that a recycled row shows the new
		// alert's count and texts and not those of the previous alert.
		View row = alerts.getView(1 - withNew, null, parent);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.count).getVisibility());
		row = alerts.getView(withNew, row, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.count).getVisibility());
		assertEquals("1", text(row, R.id.count));
		assertEquals("Köln", text(row, R.id.where));
		row = alerts.getView(1 - withNew, row, parent);
		// The plain alert has no title and an empty place, so its first line is built from the
		// search words while what and where stay empty.
		assertEquals("Buchhalter, any location", text(row, android.R.id.text1));
		assertEquals("", text(row, R.id.where));
		assertEquals("", text(row, R.id.what));
		JobMarketServer.stop();
	}

	@Test
	public void longPressUnsubscribes() throws Exception {
		Activity a = useKarriere();
		String id = subscribe(a);
		SubscriptionListScreen s = launch(new Intent(app(), SubscriptionListScreen.class));
		final ListAdapter alerts = alerts(s);
		ListView lv = fragment(s, R.id.subscription_list_container).getListView();
		// The listener is called directly with position 1, which is adapter item 0.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the job alert \"Mein Alarm\"?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// After the deletion the first item is the empty-list row of view type 2, with no
				// alert behind it.
				return alerts.getItem(0) == null && alerts.getItemViewType(0) == 2;
			}
		});
		assertEquals(app().getString(R.string.text_subscriptionlist_unsubscribed), ShadowToast.getTextOfLatestToast());
		assertEquals("You have no job alerts yet.", text(row(alerts, 0), android.R.id.text1));
		assertNull(db.getSubscribedSearchParameters(id));
		// The subscription is gone from the server as well, not only from the database.
		assertEquals(0, new API().getMeta(a, "karriere").getSubscribedSearches().size());
		// an id that is no number: no answer, as for any failed request
		assertNull(new API().unsubscribeFromSearch(a, "Mein Alarm"));
	}

	@Test
	public void editFromItsJobList() throws Exception {
		Activity a = useKarriere();
		String id = subscribe(a);
		JobListScreen s = alertList(id);
		View editor = edit(s);
		assertEquals(View.VISIBLE, editor.getVisibility());
		EditText label = (EditText) editor.findViewById(R.id.criterielist_label);
		assertEquals("Mein Alarm", label.getText().toString());
		assertEquals("Köln", text(editor, R.id.criterielist_where));
		// cancel: the editor closes, the list is back
		editor.findViewById(R.id.fragment_subscription_edit_cancel).performClick();
		assertEquals(View.GONE, editor.getVisibility());
		// Cancel brings the list back, and its first row is again of view type 2.
		assertEquals(2, list(s).getItemViewType(0));
		// rename
		label = (EditText) edit(s).findViewById(R.id.criterielist_label);
		label.setText("Backend in Köln");
		// Saving renames the alert in the database and leaves the job list.
		save(s);
		assertEquals("Backend in Köln", db.getTitleOfSubscribedSearch(id));
		assertTrue(s.isFinishing());
		// delete
		s = alertList(id);
		edit(s).findViewById(R.id.fragment_subscription_edit_delete).performClick();
		// Deleting reports through a toast once the server has answered, so the test waits for
		// that toast.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getString(R.string.toast_unsubscribe_ok).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(db.getSubscribedSearchParameters(id));
		assertEquals(0, app().getMeta().getSubscribedSearches().size());
		assertTrue(s.isFinishing());
	}

	@Test
	public void emptyNameRefused() throws Exception {
		Activity a = useKarriere();
		String id = subscribe(a);
		JobListScreen s = alertList(id);
		((EditText) edit(s).findViewById(R.id.criterielist_label)).setText("");
		// Saving with an empty label leaves the stored title unchanged.
		save(s);
		assertEquals("Mein Alarm", db.getTitleOfSubscribedSearch(id));
	}
}
