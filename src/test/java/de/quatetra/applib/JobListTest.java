/*
 * Drives the job list screen against the local job-market server. It covers the order and marks of
 * results, a widened search and paging on scroll. It also covers opening a job, the detail's
 * favourite and share buttons, subscribing to a search, and the adapter's rows in each state.
 * Adapter position 0 is a header or spinner row with a null item, so jobs start at 1 unless the
 * list is disabled. Each test first selects market karriere; search then launches the list and
 * waits until it is loaded.
 */
package de.quatetra.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.quatetra.applib.data.DatabaseManager;
import de.quatetra.applib.data.DatabaseManager.STATE;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.applib.data.SearchResult.Job;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import net.efellows.app.R;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The job list of a search, its pages, the job detail and the job alert button. */
public class JobListTest extends JobsTestBase {

	/**
	 * The cast is unchecked, so this must only get a position that holds a job.
	 */
	private static String id(ListAdapter a, int position) {
		return ((Job) a.getItem(position)).getId();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ListView listView(JobListScreen s) {
		return fragment(s, R.id.position_list).getListView();
	}

	/** Taps the job at the position and opens the detail screen the list starts. */
	private static JobDetailScreen open(JobListScreen s, int position) throws Exception {
		// The click only records the detail intent; launch then builds that activity from it.
		shadowOf(listView(s)).performItemClick(position);
		return launch(nextStarted(s));
	}

	@Test
	public void listShowsMarksNoResultsAndExpansion() throws Exception {
		useKarriere();
		DatabaseManager db = app().getDatabseManager();
		// 1001 becomes a favourite, while 1002 is stored without being one, which the list marks
		// as read.
		db.setJobFavorite("1001", "K-1001", "karriere", true);
		db.setJobFavorite("1002", "K-1002", "karriere", false);
		// no job in Flensburg: the server widens the search to all places and says so
		ListAdapter a = list(search("Entwickler", "Flensburg"));
		// The header plus the seven matching jobs, newest first.
		assertEquals(8, a.getCount());
		assertNull(a.getItem(0));
		View header = row(a, 0);
		assertEquals(View.VISIBLE, header.findViewById(R.id.joblist_search_expansion_subscription).getVisibility());
		assertEquals("Keine Treffer in Flensburg, Treffer aus allen Orten", text(header, R.id.joblist_search_expansion_subscription));
		String[] ids = { "1024", "1019", "1015", "1009", "1008", "1002", "1001" };
		for (int i = 0; i < ids.length; i++) assertEquals(ids[i], id(a, i + 1));
		assertEquals("Java-Entwickler/in Teilzeit", text(row(a, 1), android.R.id.text1));
		assertEquals("03.04.2025 |    Falkenried Versicherungsdienste      Düsseldorf", text(row(a, 1), android.R.id.text2));
		// Position 1 (1024) was never stored, so it is new; position 6 is 1002 and position 7 is
		// 1001.
		assertEquals(R.drawable.ad_new, mark(a, 1));
		assertEquals(R.drawable.ad_read, mark(a, 6));
		assertEquals(R.drawable.ad_favorite, mark(a, 7));

		a = list(search("Zauberer", null));
		// With no match the list has the header and the no-results row, both with null items, and
		// no expansion notice.
		assertEquals(2, a.getCount());
		assertNull(a.getItem(1));
		assertEquals(app().getString(R.string.text_joblist_noresults), text(row(a, 1), android.R.id.text1));
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.joblist_search_expansion_subscription).getVisibility());
	}

	@Test
	public void scrollingAppendsTheNextPages() throws Exception {
		useKarriere();
		final JobListScreen s = search(null, null);
		final ListAdapter a = list(s);
		// The first page is the header plus ten jobs.
		assertEquals(11, a.getCount());
		// Each jump to the last row loads one more page: first ten more jobs, then the last five
		// of the 25.
		for (final int count : new int[] { 21, 26 }) {
			listView(s).setSelection(a.getCount() - 1);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return a.getCount() == count;
				}
			});
		}
		// the 25 active ads, newest first, each once
		for (int i = 1; i <= 25; i++) assertEquals(String.valueOf(1026 - i), id(a, i));
	}

	@Test
	public void openingAJobMarksItReadAndLoadsItsPage() throws Exception {
		useKarriere();
		JobListScreen s = search("Entwickler", null);
		ListAdapter a = list(s);
		JobDetailScreen d = open(s, 1);
		// Opening the detail stores the job as read, and the list's mark follows at once.
		assertEquals(STATE.READ, app().getDatabseManager().getJobState("1024", "karriere"));
		assertEquals(R.drawable.ad_read, mark(a, 1));

		WebView web = (WebView) d.findViewById(R.id.position_detail);
		String url = shadowOf(web).getLastLoadedUrl();
		// The detail loads the ad's URL with ?app=1 appended.
		assertEquals(((Job) a.getItem(1)).getUrl() + "?app=1", url);
		final String[] given = new String[2];
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				given[0] = user;
				given[1] = password;
			}
		};
		// a challenge from another host (a redirect away from the ad) gets no credentials
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "elsewhere.example", "jobmarket");
		assertNull(given[0]);
		// A challenge from the server's own host is answered; the handler records the user and
		// password it is given.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "jobmarket");
		OkHttpClient http = new OkHttpClient();
		// Direct OkHttp requests show the page needs those credentials: 401 without them and 200
		// with them.
		Response challenge = http.newCall(new Request.Builder().url(url).build()).execute();
		assertEquals(401, challenge.code());
		challenge.close();
		Response page = http.newCall(new Request.Builder().url(url)
				.header("Authorization", Credentials.basic(given[0], given[1])).build()).execute();
		assertEquals(200, page.code());
		assertTrue(page.body().string().contains("<h1>Java-Entwickler/in Teilzeit</h1>"));

		// recreated (a rotation): still one detail
		ActivityController<JobDetailScreen> rotated = Robolectric.buildActivity(JobDetailScreen.class, d.getIntent()).setup();
		// Recreating must reuse the restored detail fragment rather than add a second one to the
		// container.
		rotated.recreate();
		assertEquals(1, ((ViewGroup) rotated.get().findViewById(R.id.position_detail_container)).getChildCount());
	}

	@Test
	public void favouriteToggleInTheDetail() throws Exception {
		useKarriere();
		JobListScreen s = search("Entwickler", null);
		ToggleButton fav = (ToggleButton) open(s, 2).findViewById(R.id.position_detail_bottom_fav);
		DatabaseManager db = app().getDatabseManager();
		// Job 1019 is not a favourite yet, so the toggle starts off; each click writes the state
		// to the database at once.
		assertFalse(fav.isChecked());
		fav.performClick();
		assertEquals(STATE.FAVORITE, db.getJobState("1019", "karriere"));
		// The list's mark is refreshed through the main looper, so the looper runs before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ad_favorite, mark(list(s), 2));
		fav.performClick();
		assertEquals(STATE.UNFAVORITE, db.getJobState("1019", "karriere"));
		// a job that is a favourite opens with the toggle on
		db.setJobFavorite("1015", "K-1015", "karriere", true);
		assertTrue(((ToggleButton) open(s, 3).findViewById(R.id.position_detail_bottom_fav)).isChecked());
	}

	@Test
	public void shareAJob() throws Exception {
		useKarriere();
		JobListScreen s = search("Entwickler", null);
		Job job = (Job) list(s).getItem(1);
		JobDetailScreen d = open(s, 1);
		// Sharing starts a chooser around a SEND intent. Its subject is the title, and its text is
		// the job's short text, a newline and the URL the detail loads.
		d.findViewById(R.id.position_detail_bottom_share).performClick();
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Java-Entwickler/in Teilzeit", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Weiterentwicklung der Tarifrechner\n" + job.getUrl() + "?app=1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void subscribeToTheSearch() throws Exception {
		useKarriere();
		assertEquals(0, app().getMeta().getSubscribedSearches().size());
		JobListScreen s = search("Entwickler", "Köln");
		// The subscribe button sits in the header row, which is the list view's first child.
		Button subscribe = (Button) listView(s).getChildAt(0).findViewById(R.id.joblist_button_subscribe);
		subscribe.performClick();
		// The subscription runs in the background, and the success toast shows it has finished.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getString(R.string.toast_subscribe_ok).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Afterwards the button is disabled and reads as saved.
		assertFalse(subscribe.isEnabled());
		assertEquals(app().getString(R.string.job_alarm_saved), subscribe.getText().toString());
		// the server lists it for this device (meta refreshed in the app), the database keeps it with its label
		List<MetaResult.SubscribedSearch> subscribed = app().getMeta().getSubscribedSearches();
		assertEquals(1, subscribed.size());
		// The database keeps the search under the id the server returned, with a label built from
		// what and where: "Entwickler" and "Köln" give "Entwickler in Köln".
		DatabaseManager.SubscribedSearchParam saved = app().getDatabseManager().getSubscribedSearchParameters(subscribed.get(0).getSearchId());
		assertEquals("Entwickler in Köln", saved.getLabel());
		assertEquals("Köln", saved.getWhere());
	}

	@Test
	public void rowsOfTheList() throws Exception {
		useKarriere();
		// The paused executor holds AsyncTask work until runAll, so the spinner states stay
		// visible.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		JobListScreen s = launch(searchIntent(null, null));
		ListAdapter a = list(s);
		// loading: only the spinner row
		assertEquals(1, a.getCount());
		// View type 1 is the spinner row, and type 2 is the header.
		assertEquals(1, a.getItemViewType(0));
		assertNull(a.getItem(0));
		// runAll runs the loading task, and idle delivers its result on the main thread.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// header, then the jobs shifted by one
		assertEquals(11, a.getCount());
		assertEquals(2, a.getItemViewType(0));
		assertNull(a.getItem(0));
		assertEquals("1025", id(a, 1));
		assertEquals("1016", id(a, 10));
		// loading the next page: a spinner row after the jobs
		listView(s).setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, a.getCount());
		assertEquals(1, a.getItemViewType(11));
		assertNull(a.getItem(11));
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// Ten more jobs arrive: position 11 now holds 1015, right after 1016 at position 10.
		assertEquals(21, a.getCount());
		assertEquals("1015", id(a, 11));
		// disabled (a job alert being edited): no header, jobs from 0
		((JobListFragment) fragment(s, R.id.position_list)).setDisabled(true);
		assertEquals("1025", id(a, 0));
		assertEquals("1006", id(a, 19));
		assertNull(a.getItem(20));
		// no push sender (no header): loading the next page adds the spinner row after the jobs
		((JobListFragment) fragment(s, R.id.position_list)).setDisabled(false);
		// The private flag is set by reflection, so its name here must match the field in
		// JobListFragment.
		Field hide = JobListFragment.class.getDeclaredField("hideSubscriptionButton");
		hide.setAccessible(true);
		hide.set(fragment(s, R.id.position_list), true);
		// Position 19 is now the last job, so selecting it loads the next page and the spinner
		// takes position 20.
		listView(s).setSelection(19);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(21, a.getCount());
		assertEquals(1, a.getItemViewType(20));
		assertNull(a.getItem(20));
		// Building the spinner row's view must also work when there is no header.
		row(a, 20);
	}
}
