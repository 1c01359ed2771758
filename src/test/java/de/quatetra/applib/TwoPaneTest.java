/*
 * Robolectric tests run with the sw600dp qualifier, so the tablet layouts load and one activity
 * holds the form or list, job list, detail and editor panes side by side. Each test clicks rows
 * and buttons, then checks which containers are visible and which fragment each holds. It presses
 * Back to see panes close one at a time before the activity finishes. Results arrive only after a
 * click returns, so the helpers run the main looper until idle and poll conditions through
 * waitFor. Rows are read from position 1, because position 0 of every list here is a header row.
 */
package de.quatetra.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.applib.data.SearchResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import net.efellows.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** On a tablet (sw600dp) the screens show list and detail side by side; Back closes one pane at a time. */
@Config(qualifiers = "sw600dp")
public class TwoPaneTest extends AppTestBase {

	@Test
	public void searchShowsListThenDetailBesideTheFormAndBackClosesThemInTurn() throws Exception {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views exist before the first check.
		SearchScreen a = Robolectric.buildActivity(SearchScreen.class).setup().get();
		// Before any search only the criteria form shows; the list pane's container is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.position_list_container).getVisibility());
		((EditText) a.findViewById(R.id.criterielist_what)).setText("Entwickler");
		a.findViewById(R.id.fragment_main_button_search).performClick();
		// Idling lets the work posted by the click, such as fragment transactions, run before the
		// checks.
		idle();

		assertEquals(View.VISIBLE, a.findViewById(R.id.position_list_container).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.criteria_list).getVisibility());
		ListView list = loadedJobList(a, R.id.position_list);
		// A set is compared because jobIds ignores row order and skips non-job rows such as the
		// header.
		assertEquals(new HashSet<>(Arrays.asList("1001", "1002", "1008", "1009", "1015", "1019", "1024")), jobIds(list));

		// the editor of a job alert, the alert deleted there: the editor closes, the list stays
		a.onEditSubscription(subscribe(a, "Buchhalter", "Buchhaltung"));
		deleteInEditor(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.position_list_container).getVisibility());
		assertFalse(a.isFinishing());

		SearchResult.Job job = clickFirstJob(list);
		assertDetail(a, job);
		// Opening a detail hides the criteria form while the list stays visible.
		assertEquals(View.GONE, a.findViewById(R.id.criteria_list).getVisibility());

		// The first Back closes the detail and brings the form back, the second closes the list,
		// and only the third finishes the activity.
		a.onBackPressed();
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.position_detail_container).getVisibility());
		assertNull(fragment(a, R.id.position_detail_container));
		assertEquals(View.VISIBLE, a.findViewById(R.id.criteria_list).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.position_list_container).getVisibility());

		a.onBackPressed();
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.position_list_container).getVisibility());
		assertNull(fragment(a, R.id.position_list));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void jobListShowsDetailBesideTheList() throws Exception {
		Intent i = new Intent(app(), JobListScreen.class).putExtra("jobarea", "Buchhalter");
		JobListScreen a = Robolectric.buildActivity(JobListScreen.class, i).setup().get();
		ListView list = loadedJobList(a, R.id.position_list);
		assertEquals(new HashSet<>(Arrays.asList("1004", "1010", "1016", "1022")), jobIds(list));

		SearchResult.Job job = clickFirstJob(list);
		assertDetail(a, job);
		assertEquals(View.VISIBLE, a.findViewById(R.id.position_list_container).getVisibility());
		// The first job sits at position 1 below the header, and that row stays checked while its
		// detail shows.
		assertEquals(1, list.getCheckedItemPosition());

		a.onBackPressed();
		// No idle is needed here: the detail container is hidden as soon as onBackPressed returns.
		assertEquals(View.GONE, a.findViewById(R.id.position_detail_container).getVisibility());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());

		// launched with a job to show: its detail opens beside the list
		assertDetail(Robolectric.buildActivity(JobListScreen.class, withJob(i, job)).setup().get(), job);
	}

	@Test
	public void favouriteShowsItsDetailBesideTheList() throws Exception {
		// Job 1003 of market karriere is marked favourite in the database before the screen is
		// built, so the list has a row to load.
		app().getDatabseManager().setJobFavorite("1003", "K-1003", "karriere", true);
		FavListScreen a = Robolectric.buildActivity(FavListScreen.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.position_detail_container).getVisibility());
		ListView list = loadedFavourites(a);
		// Position 1 is the first favourite, below the header row.
		SearchResult.Job fav = (SearchResult.Job) list.getItemAtPosition(1);
		assertEquals("Systemadministrator/in Linux", fav.getTitle());

		click(list, 1);
		assertDetail(a, fav);
		assertEquals(1, list.getCheckedItemPosition());

		// launched with a job to show: its detail opens beside the list; selecting it by id checks its row
		FavListScreen b = Robolectric.buildActivity(FavListScreen.class, withJob(new Intent(app(), FavListScreen.class), fav)).setup().get();
		assertDetail(b, fav);
		ListView bList = loadedFavourites(b);
		b.onPositionSelected(fav);
		assertEquals(1, bList.getCheckedItemPosition());

		// Screen a still has the detail opened by the click above, so its first Back closes that
		// pane.
		a.onBackPressed();
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.position_detail_container).getVisibility());
		assertNull(fragment(a, R.id.position_detail_container));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void subscriptionShowsItsJobsThenDetailAndEditsFromTheList() throws Exception {
		// A plain Activity is enough as the context for the API calls that create the alert.
		subscribe(Robolectric.buildActivity(Activity.class).setup().get(), "Buchhalter", "Buchhaltung");

		SubscriptionListScreen a = Robolectric.buildActivity(SubscriptionListScreen.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.position_list_container).getVisibility());
		// The list is final so the anonymous Callable below can read it.
		final ListView subs = ((ListFragment) fragment(a, R.id.subscription_list_container)).getListView();
		// Waits until row 1 holds a subscribed search, meaning the alert from the stored meta
		// reached the list.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return subs.getItemAtPosition(1) instanceof MetaResult.SubscribedSearch;
			}
		});
		click(subs, 1);

		// the subscription's jobs published since its date, beside the list
		assertEquals(View.VISIBLE, a.findViewById(R.id.position_list_container).getVisibility());
		// On this screen the job list fragment sits in position_list_container itself, whereas on
		// the search screen it sits in position_list.
		ListView list = loadedJobList(a, R.id.position_list_container);
		// The same "Buchhalter" search returns 1004, 1010, 1016 and 1022 in
		// jobListShowsDetailBesideTheList, but the alert lists only two of them.
		assertEquals(new HashSet<>(Arrays.asList("1016", "1022")), jobIds(list));

		// getChildAt(0) is the first row view, the header row, which carries the button that opens
		// the alert's editor.
		list.getChildAt(0).findViewById(R.id.joblist_button_editsubscription).performClick();
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.subscription_edit_container).getVisibility());
		Fragment edit = fragment(a, R.id.subscription_edit_container);
		assertTrue(edit instanceof SubscriptionEditFragment);
		// The editor's label field is filled from the alert: it shows "Buchhaltung", stored by
		// subscribe.
		assertEquals("Buchhaltung", ((EditText) edit.getView().findViewById(R.id.criterielist_label)).getText().toString());
		edit.getView().findViewById(R.id.fragment_subscription_edit_cancel).performClick();
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.subscription_edit_container).getVisibility());
		assertNull(fragment(a, R.id.subscription_edit_container));

		SearchResult.Job job = clickFirstJob(list);
		assertDetail(a, job);
		// On this screen opening a detail hides the subscription list, the way the search screen
		// hides its form.
		assertEquals(View.GONE, a.findViewById(R.id.subscription_list_container).getVisibility());

		a.onBackPressed();
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.position_detail_container).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.subscription_list_container).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.position_list_container).getVisibility());
		a.onBackPressed();
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.position_list_container).getVisibility());
		assertNull(fragment(a, R.id.position_list_container));
		assertFalse(a.isFinishing());

		// deleted in its editor: the editor and the alert's jobs close
		click(subs, 1);
		loadedJobList(a, R.id.position_list_container).getChildAt(0).findViewById(R.id.joblist_button_editsubscription).performClick();
		deleteInEditor(a);
		// Deleting closes the alert's job list too, unlike the search screen, where the list
		// stays.
		assertEquals(View.GONE, a.findViewById(R.id.position_list_container).getVisibility());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/** Subscribes to a search on the server, keeps it in the database with its label and loads the meta listing it. */
	private static String subscribe(Activity ctx, String what, String label) throws Exception {
		// Each call builds a fresh API and connects it to market karriere; a failed connect fails
		// the test.
		API api = new API();
		assertTrue(api.connect(ctx, "karriere"));
		// Only the what text is given; the other criteria are null and the category array is
		// empty.
		String id = api.getSearchResult(ctx, what, null, null, null, new String[0]).getSearchID();
		assertTrue(api.subscribeToSearch(ctx, id).isSuccess());
		// The database row carries the label shown in the lists and the date that limits which
		// jobs the alert lists.
		app().getDatabseManager().addSubscribedSearch(id, label, what, "", new String[0], "2025-03-15 00:00:00");
		// The meta fetched after subscribing is handed to the app, so the screens see the new
		// alert.
		app().setMeta(api.getMeta(ctx, "karriere"), "karriere");
		return id;
	}

	/** Deletes the job alert in the open editor and waits until that is done; the editor is closed then. */
	private static void deleteInEditor(FragmentActivity a) throws Exception {
		// Idling first lets the editor fragment create its view before its delete button is looked
		// up.
		idle();
		a.findViewById(R.id.fragment_subscription_edit_delete).performClick();
		// The unsubscribe confirmation toast is the sign that the delete finished.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getString(R.string.toast_unsubscribe_ok).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// A second idle lets the editor close after the delete finished.
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.subscription_edit_container).getVisibility());
		assertNull(fragment(a, R.id.subscription_edit_container));
	}

	private static void idle() {
		// Runs the tasks queued on Robolectric's main looper, so posted UI work finishes before
		// the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment fragment(FragmentActivity a, int container) {
		// Gives null when the container holds no fragment, which the checks after Back rely on.
		return a.getSupportFragmentManager().findFragmentById(container);
	}

	/** The job list in the container, once its first page is there (header row plus jobs). */
	private static ListView loadedJobList(FragmentActivity a, int container) throws Exception {
		final ListView list = ((JobListFragment) fragment(a, container)).getListView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The condition needs more than one row, with every row but one being a distinct
				// job. For example, a header plus 7 jobs gives a count of 8 and 7 ids. Any other
				// extra row, or a duplicate id in the set, keeps it waiting.
				return list.getAdapter().getCount() > 1 && jobIds(list).size() == list.getAdapter().getCount() - 1;
			}
		});
		return list;
	}

	/** The favourites list of the screen, once its first favourite is there (below the header row). */
	private static ListView loadedFavourites(FavListScreen a) throws Exception {
		final ListView list = ((ListFragment) fragment(a, R.id.position_list_container)).getListView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// instanceof is false for null, so a list with fewer than two rows keeps it
				// waiting.
				return list.getItemAtPosition(1) instanceof SearchResult.Job;
			}
		});
		return list;
	}

	/**
	 * Rows that are not jobs, such as the header, are skipped.
	 */
	private static Set<String> jobIds(ListView list) {
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SearchResult.Job) ids.add(((SearchResult.Job) item).getId());
		}
		return ids;
	}

	private static SearchResult.Job clickFirstJob(ListView list) {
		// The job is read before the click, so the test knows which detail to expect.
		SearchResult.Job job = (SearchResult.Job) list.getAdapter().getItem(1);
		click(list, 1);
		return job;
	}

	private static void click(ListView list, int position) {
		// populateItems makes the ListView create its row views, which performItemClick needs
		// before it can click one.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		idle();
	}

	private static Intent withJob(Intent i, SearchResult.Job job) {
		// new Intent(i) copies the intent, so the given one stays unchanged. The four extras are
		// those the screens read to open a job's detail.
		return new Intent(i).putExtra("position_id", job.getId()).putExtra("position_global_id", job.getGlobalid())
				.putExtra("position_market", job.getMarketId()).putExtra("position_url", job.getUrl());
	}

	/** The detail pane is shown and holds the detail of that job. */
	private static void assertDetail(FragmentActivity a, SearchResult.Job job) {
		assertEquals(View.VISIBLE, a.findViewById(R.id.position_detail_container).getVisibility());
		Fragment detail = fragment(a, R.id.position_detail_container);
		assertTrue(detail instanceof JobDetailFragment);
		// The detail is matched by its arguments, the id and url, not by what it displays.
		assertEquals(job.getId(), detail.getArguments().getString("position_id"));
		assertEquals(job.getUrl(), detail.getArguments().getString("position_url"));
	}
}
