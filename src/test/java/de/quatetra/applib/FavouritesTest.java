/*
 * Checks the favourites screen against the server. The list shows only the current market's
 * favourites that are still active. Confirming a removal after a long press unfavourites the job
 * and leaves the empty-list row. A favourite of another market is fetched with that market's id.
 */
package de.quatetra.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.DatabaseManager;
import de.quatetra.applib.data.DatabaseManager.STATE;
import de.quatetra.applib.data.SearchResult.Job;

import java.util.Collections;
import java.util.concurrent.Callable;

import net.efellows.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The favourites of the current market. */
public class FavouritesTest extends JobsTestBase {

	@Test
	public void favouritesOfTheMarketWithoutInactiveOnesAndDelete() throws Exception {
		useKarriere();
		DatabaseManager db = app().getDatabseManager();
		// This sets up two favourites in the current market, one of them no longer listed by the
		// server, and one favourite in another market.
		db.setJobFavorite("1001", "K-1001", "karriere", true);
		db.setJobFavorite("1026", "K-1026", "karriere", true); // no longer active on the server
		db.setJobFavorite("2001", "P-2001", "karriere-praxis", true);
		FavListScreen s = launch(new Intent(app(), FavListScreen.class));
		ListView lv = fragment(s, R.id.position_list_container).getListView();
		final ListAdapter a = fragment(s, R.id.position_list_container).getListAdapter();
		// The wait ends once the first job has been loaded into the adapter.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getItem(0) != null;
			}
		});
		assertEquals("Your favourites", ((TextView) shadowOf(lv).getHeaderViews().get(0)).getText().toString());
		// Only 1001 appears: 1026 is inactive, and 2001 belongs to karriere-praxis.
		assertEquals(1, a.getCount());
		assertEquals("Java-Entwickler/in Backend", ((Job) a.getItem(0)).getTitle());
		assertEquals("03.03.2025 |    Lindqvist Software AG      Köln", ((TextView) row(a, 0).findViewById(android.R.id.text2)).getText().toString());
		// Showing the list unfavourited the inactive job in the database, but the other market's
		// favourite was kept.
		assertEquals(STATE.UNFAVORITE, db.getJobState("1026", "karriere"));
		assertEquals(STATE.FAVORITE, db.getJobState("2001", "karriere-praxis"));

		// ListView position 1 is adapter item 0, because the header view takes position 0.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove \"Java-Entwickler/in Backend\" from your favourites?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the removal posted, so the adapter reflects it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(STATE.UNFAVORITE, db.getJobState("1001", "karriere"));
		// An empty list still has one row with a null item; that row carries the no-favourites
		// text.
		assertEquals(1, a.getCount());
		assertNull(a.getItem(0));
		assertEquals("You have no favourites yet.", ((TextView) row(a, 0).findViewById(android.R.id.text1)).getText().toString());

		// the favourites of another market than the current one are that market's jobs
		Job other = new API().getSearchResult(s, Collections.singletonList("P-2001"), "karriere-praxis").getJobs().get(0);
		assertEquals("2001", other.getId());
		assertEquals("karriere-praxis", other.getMarketId());
	}
}
