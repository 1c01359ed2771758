/*
 * Keeps per-job favourite and read marks and saved search subscriptions in a local SQLite database
 * for the rest of the app. Writes go through setJobState and addSubscribedSearch, which replace
 * the matching row inside a transaction and then call the registered listeners. Reads turn rows
 * back into STATE values, Favorite objects or SubscribedSearchParam objects, and filter copies
 * stored marks onto the jobs of a SearchResult. Job states are stored as enum ordinals, and
 * subscription criteria as one comma-joined string that is split again on read.
 */
package de.quatetra.applib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.quatetra.applib.QuatetraApp;
import de.quatetra.applib.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Stores favourite/read job states in table "favads" and subscribed searches in table "searches",
 * and notifies registered listeners after each write. The database file is "favs" at schema
 * version 5. Every method that opens the shared database closes it again, so they all lock this
 * manager: one thread never closes the database while another uses it.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	/**
	 * Supplies the current job market for new subscriptions, and the analytics setting and tracker
	 * used when a subscription query fails.
	 */
	private final QuatetraApp app;
	/**
	 * Listeners are held in HashSets, so adding the same listener twice registers it once, and
	 * call order is unspecified.
	 */
	private final Set<FavoritesChangedListener> listeners;
	private final Set<SubscriptionsChangedListener> subscriptionListeners;

	public DatabaseManager(QuatetraApp context) {
		// Version 5 drives onUpgrade: an existing file with a lower version is migrated on the
		// first getReadableDatabase or getWritableDatabase call.
		super(context, "favs", null, 5);
		listeners = new HashSet<FavoritesChangedListener>();
		subscriptionListeners = new HashSet<DatabaseManager.SubscriptionsChangedListener>();
		app = context;
	}

	/**
	 * Looks up one subscription by id. Returns null when no row matches, or when the cursor throws
	 * IllegalStateException; in that case the error is first sent to analytics if
	 * useGoogleAnalytics is enabled.
	 */
	public synchronized SubscribedSearchParam getSubscribedSearchParameters(String searchID) {
		SQLiteDatabase db = getReadableDatabase();
		try {
			final Cursor c = db.query("searches", new String[] { "searchid", "label", "what", "location", "criteria", "date" }, "searchid =?", new String[] { searchID }, null, null, null);
			try {
				if (c.moveToFirst()) {
					final int labelColumn = c.getColumnIndex("label");
					final int whatColumn = c.getColumnIndex("what");
					final int whereColumn = c.getColumnIndex("location");
					final int criteriaColumn = c.getColumnIndex("criteria");
					final int dateColumn = c.getColumnIndex("date");

					final String label = c.getString(labelColumn);
					final String what = c.getString(whatColumn);
					final String where = c.getString(whereColumn);
					// Criteria come back as the string written by addSubscribedSearch, e.g.
					// "it,sales" becomes {"it", "sales"}; a search saved with no criteria yields
					// one empty string, since "".split(",") returns [""].
					final String categories[] = c.getString(criteriaColumn).split(",");
					final String date = c.getString(dateColumn);
					return new SubscribedSearchParam(label, what, where, categories, date);
				} else {
					return null;
				}
			} catch (IllegalStateException ex) {
				if (ResourceUtils.getCustomizableBoolean(app, "useGoogleAnalytics")) {
					Tracker tracker = app.getTracker();

					tracker.send(new HitBuilders.ExceptionBuilder()
							.set("getSubscribedSearchParameters ISE", ExceptionUtils.getMessage(ex))
							.build());
				}
				return null;
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Lists only rows in FAVORITE state, ordered by market. A null marketId lists every market,
	 * otherwise only that market. READ and UNFAVORITE rows are skipped, so the list can be shorter
	 * than the row count used as its initial capacity.
	 */
	public synchronized List<Favorite> getFavorites(final String marketId) {
		final boolean onlyForMarket = marketId != null;
		final List<Favorite> retval;
		final SQLiteDatabase db = getReadableDatabase();
		try {
			final Cursor c = db.query("favads", new String[] { "jobid", "globaljobid", "market", "state" }, (onlyForMarket) ? "market =?" : null, (onlyForMarket) ? new String[] { marketId } : null, null, null, "market");
			try {
				retval = new ArrayList<Favorite>(c.getCount());
				final int jobIdColumn = c.getColumnIndex("jobid");
				final int globalJobIdColumn = c.getColumnIndex("globaljobid");
				final int jobMarketColumn = c.getColumnIndex("market");
				final int stateColumn = c.getColumnIndex("state");

				while (c.moveToNext()) {
					final int s = c.getInt(stateColumn);
					// Compares against the stored ordinal, the same encoding setJobState writes.
					if (s == STATE.FAVORITE.ordinal()) {
						final String jobId = c.getString(jobIdColumn);
						final String globalJobid = c.getString(globalJobIdColumn);
						final String jobMarketId = c.getString(jobMarketColumn);
						final Favorite item = new Favorite(jobId, globalJobid, jobMarketId);
						retval.add(item);
					}
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}

		return retval;
	}

	/**
	 * Rejects null ids before opening the database. A missing row means NONE; otherwise the stored
	 * ordinal is mapped back to its constant, e.g. 2 gives READ.
	 */
	public synchronized STATE getJobState(final String jobid, final String marketId) {
		if (marketId == null) {
			throw new IllegalArgumentException("null marketId given");
		}
		if (jobid == null) {
			throw new IllegalArgumentException("null jobid given");
		}

		final SQLiteDatabase db = getReadableDatabase();
		try {
			final Cursor c = db.query("favads", new String[] { "state" }, "jobid =? AND market=?", new String[] { jobid, marketId }, null, null, null);
			try {
				if (c.moveToFirst()) {
					int stateColumn = c.getColumnIndex("state");
					final int s = c.getInt(stateColumn);

					return STATE.values()[s];
				} else {
					return STATE.NONE;
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Replaces the row for jobid and market with one carrying newState, in a single transaction so
	 * readers never see the delete without the insert; NONE only deletes. Callbacks run on the
	 * writing thread after the database is closed but while this manager's lock is still held;
	 * calls back into the manager from that thread work because Java locks are reentrant.
	 */
	private synchronized void setJobState(final String jobid, final String globalJobid, final String marketId, final STATE newState) {
		// insert into db

		final SQLiteDatabase db = getWritableDatabase();

		try {
			final ContentValues values = new ContentValues();
			values.put("market", marketId);
			values.put("jobid", jobid);
			values.put("globaljobid", globalJobid);
			values.put("state", newState.ordinal());

			db.beginTransaction();
			try {
				db.delete("favads", "jobid=? AND market=?", new String[] { jobid, marketId });
				if (newState != STATE.NONE) {
					db.insert("favads", "", values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}

		// The listener set is copied first, so a callback that adds or removes a listener does not
		// disturb this loop.
		final List<FavoritesChangedListener> listenersSnapshot = new ArrayList<FavoritesChangedListener>(listeners);
		// NONE matches no branch and notifies no one.
		if (newState == STATE.READ) {
			for (FavoritesChangedListener l : listenersSnapshot) {
				l.onJobRead(this, jobid);
			}
		} else if (newState == STATE.FAVORITE) {
			for (FavoritesChangedListener l : listenersSnapshot) {
				l.onJobFavored(this, jobid);
			}
		} else if (newState == STATE.UNFAVORITE) {
			for (FavoritesChangedListener l : listenersSnapshot) {
				l.onJobUnFavored(this, jobid);
			}
		}
	}

	/**
	 * Unfavouring stores UNFAVORITE rather than deleting the row, so filter can later mark the job
	 * with setUnfavorite, and getFavorites stops listing it.
	 */
	public void setJobFavorite(final String jobid, final String globalJobid, final String marketId, final boolean faved) {
		if (faved) {
			setJobState(jobid, globalJobid, marketId, STATE.FAVORITE);
		} else {
			setJobState(jobid, globalJobid, marketId, STATE.UNFAVORITE);
		}
	}

	/**
	 * A favourite is never downgraded: reading a FAVORITE job changes nothing, while a job in
	 * NONE, READ or UNFAVORITE state becomes READ.
	 */
	public void setJobRead(SearchResult.Job job) {
		if (getJobState(job.getId(), job.getMarketId()) != STATE.FAVORITE) {
			setJobState(job.getId(), job.getGlobalid(), job.getMarketId(), STATE.READ);
		}
	}

	/**
	 * Saves or replaces the subscription with this id under the app's current job market, tells
	 * subscription listeners, and returns the given values as a SubscribedSearchParam without
	 * reading them back.
	 */
	public synchronized SubscribedSearchParam addSubscribedSearch(String searchID, String label, String searchArea, String searchLocation, String[] searchCriteria, String date) {
		final SQLiteDatabase db = getWritableDatabase();
		try {
			final ContentValues values = new ContentValues();
			values.put("searchid", searchID);
			values.put("market", app.getCurrentJobmarket());
			values.put("label", label);
			values.put("what", searchArea);
			values.put("location", searchLocation);
			// Joins criteria with commas: {"it", "sales"} gives "[it, sales]" from
			// Arrays.toString, and the replacements turn that into "it,sales"; an empty array
			// gives "".
			values.put("criteria", Arrays.toString(searchCriteria).replace("[", "").replace("]", "").replace(", ", ","));
			values.put("date", date);

			db.beginTransaction();
			try {
				db.delete("searches", "searchid=?", new String[] { searchID });
				db.insert("searches", "", values);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}

		final SubscribedSearchParam retval = new SubscribedSearchParam(label, searchArea, searchLocation, searchCriteria, date);

		for (SubscriptionsChangedListener l : subscriptionListeners) {
			l.onSubscriptionAdded(this, searchID);
		}

		return retval;
	}

	/**
	 * Listeners are notified even when no row with this id existed.
	 */
	public synchronized void removeSubscribedSearch(String searchID) {
		final SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete("searches", "searchid = ?", new String[] { searchID });
		} finally {
			db.close();
		}

		for (SubscriptionsChangedListener l : subscriptionListeners) {
			l.onSubscriptionRemoved(this, searchID);
		}
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Creates both tables at the current schema, so a fresh install never passes through
	 * onUpgrade. In favads, globaljobid is the primary key, while the write and read methods match
	 * rows by jobid and market.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("FavoritesManager", "onCreate called");

		String CREATE_TABLE = "CREATE TABLE favads(" + "globaljobid TEXT PRIMARY KEY," + "jobid TEXT," + "market TEXT," + "state INTEGER)";
		db.execSQL(CREATE_TABLE);

		CREATE_TABLE = "CREATE TABLE searches(" + "searchid TEXT PRIMARY KEY," + "market TEXT," + "label TEXT," + "what TEXT," + "location TEXT," + "criteria TEXT," + "date TEXT)";
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * From versions 1 to 3, both tables are dropped and rebuilt, which loses all stored marks and
	 * subscriptions. From version 4, only the date column is added and the data is kept. Any other
	 * old version changes nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		switch (oldVersion) {
			case 1:
			case 2:
			case 3:
				Log.e("FavoritesManager", "onUpgrade was called: Version: " + oldVersion + " New Version: " + newVersion);
				db.execSQL("DROP TABLE favads");
				db.execSQL("DROP TABLE searches");
				onCreate(db);
				// the recreated tables already contain the date column
				break;
			case 4:
				// version 5 adds the date column to the searches table
				Log.e("FavoritesManager", "onUpgrade was called: Version: " + oldVersion + " New Version: " + newVersion);
				db.execSQL("ALTER TABLE searches ADD COLUMN date TEXT");
		}

	}

	/**
	 * Copies stored marks onto the jobs of the given result in place and returns the same object;
	 * null gives null. Each job costs one getJobState call, which opens and closes the database.
	 */
	public SearchResult filter(SearchResult searchResult) {
		if (searchResult == null) {
			return null;
		}
		final List<SearchResult.Job> jobs = searchResult.getJobs();
		for (final SearchResult.Job job : jobs) {
			try {
				final STATE state = getJobState(job.getId(), job.getMarketId());
				switch (state) {
					case FAVORITE:
						job.setFavorite();
						break;
					case READ:
						job.setRead();
						break;
					case UNFAVORITE:
						job.setUnfavorite();
						break;
					// NONE lands here, so jobs without a stored row keep whatever flags they
					// already had.
					default:
						break;
				}
			} catch (Exception e) {
				Log.e("FavoritesManager", "SQL Error in getJobState() - threating as not ignored", e);
			}
		}
		return searchResult;
	}

	/**
	 * Listeners stay referenced by this manager until they are removed.
	 */
	public void addListener(FavoritesChangedListener listener) {
		listeners.add(listener);
	}

	public void removeListener(FavoritesChangedListener listener) {
		listeners.remove(listener);
	}

	public void addListener(SubscriptionsChangedListener listener) {
		subscriptionListeners.add(listener);
	}

	public void removeListener(SubscriptionsChangedListener listener) {
		subscriptionListeners.remove(listener);
	}

	/**
	 * Changes only the label. Returns true when a row with this id existed and false otherwise; no
	 * listeners are notified. The return inside the try still runs endTransaction and close
	 * through the finally blocks.
	 */
	public synchronized boolean editSubscribedSearch(String aSearchID, String label) {
		final SQLiteDatabase db = getWritableDatabase();
		try {
			final ContentValues values = new ContentValues();
			/**
			 * caution: other values are not overwritten!!!
			 */
			values.put("label", label);

			db.beginTransaction();
			try {
				int rowsAffected = db.update("searches", values, "searchid = ?", new String[] { aSearchID });
				db.setTransactionSuccessful();

				return rowsAffected > 0;
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}

	}

	/**
	 * Returns the label for the subscription with the given id.
	 * @return label or empty, if no subscription with this id exists
	 */
	public synchronized String getTitleOfSubscribedSearch(String searchId) {
		final SQLiteDatabase db = getReadableDatabase();
		try {
			final Cursor c = db.query("searches", new String[] { "label" }, "searchid =? ", new String[] { searchId }, null, null, null);
			try {
				if (c.moveToFirst()) {
					return c.getString(c.getColumnIndex("label"));
				} else {
					return "";
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Read-only view of one favourite row, built by getFavorites.
	 */
	public static class Favorite {
		private String jobId;
		private String globalJobId;

		private String jobMarketId;

		public String getJobId() {
			return jobId;
		}

		public String getGlobalJobId() {
			return globalJobId;
		}

		public String getJobMarketId() {
			return jobMarketId;
		}

		public Favorite(String jobId, String globalJobId, String jobMarketId) {
			super();
			this.jobId = jobId;
			this.globalJobId = globalJobId;
			this.jobMarketId = jobMarketId;
		}

		/**
		 * False for null; otherwise compares the two market ids with equals.
		 */
		public boolean isSameMarket(Favorite other) {
			return other != null && other.getJobMarketId().equals(getJobMarketId());
		}

	}

	/**
	 * Persisted by ordinal in favads.state, so reordering constants or inserting one before the
	 * last would reinterpret rows already stored.
	 */
	public enum STATE {
		NONE, FAVORITE, READ, UNFAVORITE
	}

	/**
	 * Non-static inner class, so each instance belongs to a DatabaseManager. getCategories returns
	 * the stored array itself, not a copy.
	 */
	public class SubscribedSearchParam {
		private String label;
		private String what;
		private String where;
		private String[] categories;
		private String date;

		public SubscribedSearchParam(String label, String what, String where, String[] categories, String date) {
			this.label = label;
			this.what = what;
			this.where = where;
			this.categories = categories;
			this.date = date;
		}

		public String getLabel() {
			return label;
		}

		public String getWhat() {
			return what;
		}

		public String getWhere() {
			return where;
		}

		public String[] getCategories() {
			return categories;
		}

		public String getDate() {
			return date;
		}

	}

	/**
	 * Called after the row is written or deleted, on the thread that made the change and while the
	 * manager's lock is held.
	 */
	public interface SubscriptionsChangedListener {
		public void onSubscriptionRemoved(DatabaseManager manager, String searchID);

		public void onSubscriptionAdded(DatabaseManager manager, String searchID);
	}

	/**
	 * The three callbacks match the READ, FAVORITE and UNFAVORITE states; a change to NONE calls
	 * none of them.
	 */
	public interface FavoritesChangedListener {
		public void onJobRead(DatabaseManager manager, String jobid);

		public void onJobFavored(DatabaseManager manager, String jobid);

		public void onJobUnFavored(DatabaseManager manager, String jobid);
	}
}
