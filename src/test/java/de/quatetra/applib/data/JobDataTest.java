/*
 * Robolectric tests of the rules below the job list, favourites and job alerts. Result pages built
 * from literal XML chain to earlier pages and merge their jobs. Read and favourite states are
 * stored per market and marked onto new pages. Favourite writes and state reads from two threads
 * finish without error. A database file written in version 4 form is read and then stores, renames
 * and removes job alerts.
 */
package de.quatetra.applib.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import de.quatetra.applib.QuatetraApp;
import de.quatetra.applib.data.DatabaseManager.STATE;
import de.quatetra.applib.data.SearchResult.Job;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the job list, favourites and job alerts rest on: result pages and the local database. */
@RunWith(RobolectricTestRunner.class)
public class JobDataTest {

	/**
	 * Each test runs with the application Robolectric created for it, and the database manager is
	 * reached through it.
	 */
	private final QuatetraApp app = (QuatetraApp) RuntimeEnvironment.getApplication();

	/** A result page of market karriere with ads of the given ids. */
	private static SearchResult page(int current, String... ids) throws Exception {
		// Every ad gets br "K-" plus its id and page id plus ".html". The pager always claims
		// three pages of two, whatever ids are given.
		StringBuilder b = new StringBuilder("<result><ads urlPart=\"http://h/\">");
		for (String id : ids) b.append("<ad id=\"" + id + "\" br=\"K-" + id + "\" p=\"" + id + ".html\"/>");
		b.append("</ads><pager cp=\"" + current + "\" pc=\"3\" ps=\"2\"/><search id=\"5\"/><expansionText/></result>");
		return new SearchResult(ResponseBody.create(MediaType.parse("application/xml"), b.toString()), "karriere", null, null, null);
	}

	/**
	 * Renders the job ids as a list string such as "[1, 2]" for one-line comparisons.
	 */
	private static String ids(SearchResult r) {
		List<String> ids = new ArrayList<>();
		for (Job j : r.getJobs()) ids.add(j.getId());
		return ids.toString();
	}

	@Test
	public void pagesChainAndRemove() throws Exception {
		// Job 2 is on both p1 and p2, which tests the handling of duplicates.
		SearchResult p1 = page(0, "1", "2"), p2 = page(1, "2", "3"), p3 = page(2, "4");
		p2.setLastPage(p1);
		p3.setLastPage(p2);
		// earlier pages first, a duplicate keeps its first position
		assertEquals("[1, 2, 3, 4]", ids(p3));
		assertEquals("[1, 2, 3]", ids(p2));
		// remove takes a job only from its own page; the combined list is built again
		p2.remove(p2.getJobs().get(2));
		assertEquals("[1, 2]", ids(p2));
		// Index 0 is job 1, which belongs to p1, so p2 has nothing to remove and the list stays.
		p2.remove(p2.getJobs().get(0));
		assertEquals("[1, 2]", ids(p2));
		// The page's expansionText element is empty, and that reads back as null rather than empty
		// text.
		assertNull(p1.getSearchExpansionText());
	}

	@Test
	public void jobStates() throws Exception {
		DatabaseManager db = app.getDatabseManager();
		// The jobs come from a page because setJobRead takes Job objects, while setJobFavorite
		// takes ids.
		List<Job> jobs = page(0, "1", "2", "3").getJobs();
		db.setJobFavorite("1", "K-1", "karriere", true);
		db.setJobRead(jobs.get(0));
		db.setJobRead(jobs.get(1));
		// Job 1 was marked favourite and then read, yet it reports FAVORITE, so reading it did not
		// replace the favourite state.
		assertEquals(STATE.FAVORITE, db.getJobState("1", "karriere"));
		assertEquals(STATE.READ, db.getJobState("2", "karriere"));
		db.setJobFavorite("2", "K-2", "karriere", true);
		db.setJobFavorite("1", "K-1", "karriere", false);
		// Unfavouring gives UNFAVORITE, not NONE. The same id in another market is NONE, so states
		// are kept per market.
		assertEquals(STATE.UNFAVORITE, db.getJobState("1", "karriere"));
		assertEquals(STATE.NONE, db.getJobState("1", "karriere-praxis"));
		// A fresh page of the same ids gets the stored states: job 1 is read but no longer
		// favourite, job 2 is favourite, and job 3 has neither.
		SearchResult marked = db.filter(page(0, "1", "2", "3"));
		assertTrue(marked.getJobs().get(0).isRead() && !marked.getJobs().get(0).isFavorite());
		assertTrue(marked.getJobs().get(1).isFavorite());
		assertFalse(marked.getJobs().get(2).isRead() || marked.getJobs().get(2).isFavorite());
		// favourites per market
		db.setJobFavorite("9", "P-9", "karriere-praxis", true);
		// Only K-2 remains in karriere since K-1 was unfavoured. A null market lists both markets,
		// so K-2 and P-9 make 2.
		assertEquals(1, db.getFavorites("karriere").size());
		assertEquals("K-2", db.getFavorites("karriere").get(0).getGlobalJobId());
		assertEquals("9", db.getFavorites("karriere-praxis").get(0).getJobId());
		assertEquals(2, db.getFavorites(null).size());
	}

	@Test
	public void statesWrittenAndReadFromTwoThreads() throws Exception {
		final DatabaseManager db = app.getDatabseManager();
		// A one-element array lets the anonymous Runnable hand a throwable back to the test
		// thread.
		final Throwable[] failed = new Throwable[1];
		Thread writer = new Thread(new Runnable() {
			public void run() {
				try {
					// The favourite flag alternates on and off for 300 writes while the test
					// thread reads the same job.
					for (int i = 0; i < 300; i++) db.setJobFavorite("1", "K-1", "karriere", i % 2 == 0);
				} catch (Throwable t) {
					failed[0] = t;
				}
			}
		});
		writer.start();
		for (int i = 0; i < 300; i++) db.getJobState("1", "karriere");
		writer.join();
		assertNull(failed[0]);
	}

	@Test
	public void subscriptionsRoundTripAndUpgradeFromVersion4() throws Exception {
		// The file is written before getDatabseManager is first called in this test, so the
		// manager opens it as an existing version 4 database.
		File file = app.getDatabasePath("favs");
		file.getParentFile().mkdirs();
		SQLiteDatabase v4 = SQLiteDatabase.openOrCreateDatabase(file, null);
		v4.execSQL("CREATE TABLE favads(globaljobid TEXT PRIMARY KEY, jobid TEXT, market TEXT, state INTEGER)");
		v4.execSQL("CREATE TABLE searches(searchid TEXT PRIMARY KEY, market TEXT, label TEXT, what TEXT, location TEXT, criteria TEXT)");
		// The state column holds STATE ordinals, so FAVORITE must keep its ordinal for the old row
		// to read back.
		v4.execSQL("INSERT INTO favads VALUES(?, ?, ?, ?)", new Object[] { "K-1", "1", "karriere", STATE.FAVORITE.ordinal() });
		// The version 4 searches table has no date column; its criteria column holds the single
		// category "11".
		v4.execSQL("INSERT INTO searches VALUES(?, ?, ?, ?, ?, ?)", new Object[] { "7", "karriere", "Alt", "Entwickler", "Köln", "11" });
		v4.setVersion(4);
		v4.close();

		DatabaseManager db = app.getDatabseManager();
		assertEquals(STATE.FAVORITE, db.getJobState("1", "karriere"));
		DatabaseManager.SubscribedSearchParam old = db.getSubscribedSearchParameters("7");
		assertEquals("Alt", old.getLabel());
		assertArrayEquals(new String[] { "11" }, old.getCategories());
		// An alert from version 4 has no date and reads back null.
		assertNull(old.getDate());

		// Two categories and a place name with an umlaut check that the new columns round-trip
		// unchanged.
		db.addSubscribedSearch("8", "Neu", "Entwickler", "Köln", new String[] { "11", "21" }, "2025-04-01 10:00:00");
		DatabaseManager.SubscribedSearchParam p = db.getSubscribedSearchParameters("8");
		assertEquals("Neu", p.getLabel());
		assertEquals("Entwickler", p.getWhat());
		assertEquals("Köln", p.getWhere());
		assertArrayEquals(new String[] { "11", "21" }, p.getCategories());
		assertEquals("2025-04-01 10:00:00", p.getDate());
		// Renaming returns true, and the new label is read back as the alert's title.
		assertTrue(db.editSubscribedSearch("8", "Anders"));
		assertEquals("Anders", db.getTitleOfSubscribedSearch("8"));
		db.removeSubscribedSearch("8");
		// After removal the parameters come back as null, not as an empty object.
		assertNull(db.getSubscribedSearchParameters("8"));
	}
}
