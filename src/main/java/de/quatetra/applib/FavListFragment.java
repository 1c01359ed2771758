/*
 * Shows the user's saved favorite jobs for the current job market in a single-choice list with a
 * title header. A long press removes a favorite after confirmation, and a tap is reported to the
 * hosting activity through Callbacks. When the view is created, doSearch registers the adapter as
 * a favorites listener and runs a background task: it asks the server which favorites are
 * inactive, unfavors those, then fetches full job data for the remaining global IDs. The result
 * reaches FavListAdapter on the UI thread, and the shared loadingTask field lets the adapter show a
 * loading row until data arrives. Later favorite changes reported by DatabaseManager trigger a new
 * search or a local removal.
 */
package de.quatetra.applib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.DatabaseManager;
import de.quatetra.applib.data.PingResult;
import de.quatetra.applib.data.SearchResult;
import de.quatetra.applib.utils.ResourceUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.efellows.app.R;

/**
 * A list fragment representing a list of Items. This fragment also
 * supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link de.quatetra.applib.JobDetailFragment}.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class FavListFragment extends ListFragment {

	/**
	 * Contract the hosting activity must fulfil; onAttach throws for any activity that does not
	 * implement it. The fragment invokes it only with a non-null job.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onPositionSelected(SearchResult.Job j);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onPositionSelected(SearchResult.Job j) {
		}
	};
	
	/**
	 * The custom ListAdapter of this ListFragment
	 */
	private FavListAdapter favListAdapter = new FavListAdapter();
	
	/**
	 * Task that when not null is currently trying to retrieve data.
	 */
	private AsyncTask<Void, Void, SearchResult> loadingTask = null;

	/**
	 * The currently configured callback object.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Unfavors the job in the database first, then drops it from the adapter's data and refreshes
	 * the list. It is reached only from the delete dialog, and only for a job taken from the
	 * adapter, so the adapter's data is non-null here.
	 */
	private void deleteFav(SearchResult.Job aJob) {
		QuatetraApp app = ((QuatetraApp)getActivity().getApplication());
		app.getDatabseManager().setJobFavorite(aJob.getId(), aJob.getGlobalid(), aJob.getMarketId(), false);
		
		favListAdapter.getData().remove(aJob);
		favListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Starts an AsyncTask that retrieves all favorite jobs of the current job market and populates the given
	 * adapter on the UI thread.
	 */
	private void doSearch(final FavListAdapter adapter) {
		// A task counts as running until onPostExecute clears loadingTask or the task is cancelled.
		// A second call while one runs only logs, so a favorite change during loading starts no
		// parallel search.
		if (loadingTask != null && !loadingTask.isCancelled()) {
			Log.w("FavList", "Refusing to do a search while another search is still in progress");
		} else {
			final Activity context = getActivity();

			final QuatetraApp app = (QuatetraApp) context.getApplication();
			// The database manager supplies the stored favorites and receives the adapter as a
			// listener; onDestroy removes that listener again.
			final DatabaseManager favMgr = app.getDatabseManager();
			
			// react to any favorite-changing events
			favMgr.addListener(favListAdapter);
			
			// Background work: drop inactive favorites, collect the global IDs and fetch full job
			// entries for all of them in one request. Returns null when there are no favorites,
			// none has a global ID, or the request yields nothing; the adapter then shows its
			// no-results row.
			loadingTask = new AsyncTask<Void, Void, SearchResult>() {
				@Override
				protected SearchResult doInBackground(Void... unused) {
					SearchResult result = null;

					API api = new API();

					List<DatabaseManager.Favorite> favorites = favMgr.getFavorites(app.getCurrentJobmarket());
					
					// Filter out jobs that are no longer active
					filterInactive(context, favMgr, api, favorites);

					// This also covers the case where filterInactive removed every favorite.
					if (favorites.size() == 0) {
						Log.e("FavList", "We have no favorites to search for.");
					} else {
						List<String> globalJobIDs = new LinkedList<>();

						for (int i = 0; i < favorites.size(); i++) {
							DatabaseManager.Favorite favorite = favorites.get(i);
							String globalJobId = favorite.getGlobalJobId();
							// Favorites without a global ID are skipped, not fatal; for example,
							// three favorites with one null ID produce a request for two.
							if (globalJobId == null) {
								Log.w("FavList", "a favorite job has no global id");
							} else
								globalJobIDs.add(globalJobId);
						}
						
						if (globalJobIDs.size() == 0) {
							Log.e("FavList", "We have no favorites with global IDs to search for.");
						} else {
							result = api.getSearchResult(context, globalJobIDs, app.getCurrentJobmarket());
							globalJobIDs.clear();
							
							if (result == null) {
								Log.e("FavList", "Searches for our active favorites returned no result.");
							}
						}
						
					}

					return result;
				}

				// Linear search that matches both the job ID and the market, so the same job ID
				// under another market is not confused. Returns null when no entry matches.
				private DatabaseManager.Favorite findFavorite(String jobID, String market,
						List<DatabaseManager.Favorite> favorites) {
					for (DatabaseManager.Favorite f : favorites)
						if (f.getJobId().equals(jobID) && f.getJobMarketId().equals(market))
							return f;
					
					return null;
				}

				// Groups consecutive favorites by market and sends one status request per run of
				// same-market entries. For markets A, A, B the two A IDs go out together when the
				// second A is reached, then B goes alone; this batching relies on entries of one
				// market being adjacent. Inactive IDs are unfavored in the database at once but
				// removed from the list only after the loop, so the index-based loop is not
				// disturbed.
				private void filterInactive(Activity context, DatabaseManager favMgr, API api,
						List<DatabaseManager.Favorite> favorites) {
					List<String> jobIDs = new LinkedList<>(); 
					List<String> jobIDsToRemove = new LinkedList<>();
					
					for (int i = 0; i < favorites.size(); i++) {
						DatabaseManager.Favorite favorite = favorites.get(i);
						
						// Not the last entry, and the next one has the same market: keep
						// collecting IDs.
						if (i < favorites.size() - 1 && favorite.isSameMarket(favorites.get(i + 1)))
							jobIDs.add(favorite.getJobId());
						else {
							// End of a run (last entry or the market changes next): add this entry
							// and query the server for the whole batch.
							jobIDs.add(favorite.getJobId());
							String currentMarket = favorite.getJobMarketId();
							
							PingResult jobStatus = api.getJobStatus(context, currentMarket, jobIDs);
							// Cleared after each request so the next market starts a fresh batch.
							jobIDs.clear();

							// Returns early: later markets are not checked and nothing is removed
							// from the list, while unfavors already written for earlier markets
							// stay in the database.
							if (jobStatus == null) {
								Log.e("FavList", "filterInactive(): jobStatus is null, possibly no network connection");
								return;
							}
							
							for (String jobID : jobStatus.getInactiveAds()) {
								favMgr.setJobFavorite(jobID, findFavorite(jobID,  currentMarket, favorites).getGlobalJobId(), currentMarket, false);
								jobIDsToRemove.add(jobID);
							}
						}
					}
					
					// Removes every list entry with a matching job ID, whatever its market, before
					// the caller collects global IDs from the list.
					for (String jobid : jobIDsToRemove) {
						for (Iterator<DatabaseManager.Favorite> iterator = favorites.iterator(); iterator.hasNext();) {
							DatabaseManager.Favorite fav = iterator.next();
							if(fav.getJobId().equals(jobid)) 
								iterator.remove();
						}
					}
				}

				// Runs on the UI thread. loadingTask is cleared only if it still refers to this
				// task; setData then stores the possibly null result and refreshes, which turns
				// the loading row into job rows or the no-results row.
				@Override
				protected void onPostExecute(SearchResult result) {
					if (loadingTask == this)
						loadingTask = null;

					adapter.setData(result);
				}
			};

			// loadingTask is already set and data may still be null, so this refresh makes the
			// adapter show its loading row right away.
			adapter.notifyDataSetChanged();
			loadingTask.execute((Void) null);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listView = getListView();
		
		// Restores the checked row saved by onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
		view.setBackgroundColor(getResources().getColor(R.color.mainscreen_bg));
		// Single choice mode makes setItemChecked keep at most one row checked.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


		// adding a header
		TextView v = (TextView) getActivity().getLayoutInflater().inflate(
				R.layout.fragment_header_item, null);
		v.setText(ResourceUtils.getCustomizableString(getActivity(), "fav_list_title"));
		// The header takes list position 0, so ListView positions run one ahead of adapter
		// positions. Item lookups go through getListView().getItemAtPosition, which accounts for
		// the header and returns null for it.
		listView.addHeaderView(v);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long lID)
			{
				// Long-pressing the header, the loading row or the no-results row gives null,
				// which showDeleteDialog ignores. Returning true consumes the press so no click
				// follows.
				SearchResult.Job tJob = ((SearchResult.Job)getListView().getItemAtPosition(pos));
				showDeleteDialog(tJob);
				return true;
			}});
		
		// Set before the search so the refresh inside doSearch reaches this list.
		setListAdapter(favListAdapter);
		doSearch(favListAdapter);
	}


	/**
	 * Asks for confirmation with the job title in the message. Only the positive button deletes;
	 * the negative one just dismisses. A null job shows no dialog.
	 */
	private void showDeleteDialog(final SearchResult.Job aJob)
	{
		if (aJob != null)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(
					getActivity()).create();

			// Setting Dialog Title
			alertDialog.setTitle(getString(R.string.info));

			// Setting Dialog Message
			alertDialog.setMessage(
					ResourceUtils.getCustomizableString(getActivity(), "confirm_delete_favorite", aJob.getTitle()));

			// Setting Icon to Dialog
			alertDialog.setIcon(android.R.drawable.ic_dialog_info);

			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteFav(aJob);
				}
			});

			// Showing Alert Message
			alertDialog.show();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	/**
	 * Pairs with addListener in doSearch so the database manager stops notifying this adapter.
	 */
	@Override
	public void onDestroy() {
		((QuatetraApp)getActivity().getApplication()).getDatabseManager().removeListener(favListAdapter);
		
		super.onDestroy();
	}
	
	/**
	 * position is a ListView position that counts the header, so the item comes from the ListView.
	 * The header and placeholder rows give null and are still checked, but they are not reported
	 * to the activity.
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		setActivatedPosition(position);
		listView.setItemChecked(position, true);
		SearchResult.Job item = (SearchResult.Job) listView.getItemAtPosition(position);
		if (item != null) {
			mCallbacks.onPositionSelected(item);
		}
	}

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a real selection is saved; onViewCreated restores it only when the key is present.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Marks the item at the given position as checked, or unchecks the
	 * previously activated item when given INVALID_POSITION.
	 */
	public void setActivatedPosition(int position) {
		// INVALID_POSITION unchecks the previously activated row. Any other value checks the new
		// row, and single choice mode clears the old check.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
	
	/**
	 * Walks the adapter's items, skips null entries, and activates the ListView row (one past the
	 * header) of the first job whose ID equals jobID. When nothing matches, the checked row stays
	 * unchanged.
	 */
	public void setSelectedItem(String jobID) {
		int count = favListAdapter.getCount();
		for (int j = 0; j < count; j++) {
			SearchResult.Job item = favListAdapter.getItem(j);
			if (item != null && item.getId().equals(jobID)) {
				setActivatedPosition(j + getListView().getHeaderViewsCount());
				break;
			}
		}
	}
	
	/**
	 * Produces one of three row kinds. It shows a loading row (type 0) while no data exists and a
	 * task runs, a single no-results row (type 2) when data is null or empty, and otherwise one
	 * row per job (type 1). As a favorites listener it also keeps the list in step with changes
	 * made elsewhere.
	 */
	private class FavListAdapter extends BaseAdapter implements DatabaseManager.FavoritesChangedListener {
		private SearchResult data;
		
		public SearchResult getData() {
			return this.data;
		}

		/**
		 * Accepts null, which counts as no results once loading has ended.
		 */
		public void setData(SearchResult newdata) {
			this.data = newdata;
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// There is always at least one row. For example, null data while loading gives 1
			// (loading row), empty data gives 1 (no-results row), and five jobs give 5.
			if ((isBottomSpinner(0) || data == null || data.getJobs().size() == 0))
				return 1;
			else
				return getData().getJobs().size();
		}

		/**
		 * Ignores position: the loading row is the only row whenever no data exists and the
		 * fragment's task is running.
		 */
		private boolean isBottomSpinner(int position) {
			return (getData() == null && loadingTask != null && !loadingTask.isCancelled());
		}

		@Override
		public SearchResult.Job getItem(int position) {
			if (isBottomSpinner(position) || this.data == null || this.data.getJobs().size() == 0)
				return null;
			else
				return getData().getJobs().get(position);
		}

		@Override
		public long getItemId(int position) {
			// -2 for the loading row, -1 for the no-results row, otherwise the hash of the job ID.
			return isBottomSpinner(position) ? -2 :
			   (this.data == null || this.data.getJobs().size() == 0 ? -1 : getItem(position).getId().hashCode());
		}

		@Override
		public int getItemViewType(int position) {
			return isBottomSpinner(position) ? 0 : (this.data == null || this.data.getJobs().size() == 0 ? 2 : 1);
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		/**
		 * The loading and job branches reuse convertView; the no-results branch always inflates a
		 * fresh view.
		 */
		@SuppressLint("CutPasteId")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (isBottomSpinner(position)) {
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(
							ResourceUtils.getCustomizableLayoutID(getActivity(), "fragment_joblist_spinner"), parent, false);
				}

				// The loading row is hidden once no task is running.
				if (loadingTask == null || loadingTask.isCancelled())
					convertView.setVisibility(View.GONE);
				else
					convertView.setVisibility(View.VISIBLE);
			} else if (this.data == null || this.data.getJobs().size() == 0) {
				// if there are no results
				convertView = FavListFragment.this.getActivity().getLayoutInflater()
						.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(), "fragment_joblist_noresults"), parent, false);
				TextView message = (TextView) convertView.findViewById(android.R.id.text1);
				message.setText(ResourceUtils.getCustomizableString(getActivity(), "text_favlist_noresults"));
			} else {
				// A recycled Spinner view is never reused as a job row.
				if (convertView == null || convertView instanceof Spinner) {
					convertView = getActivity().getLayoutInflater().inflate(
							ResourceUtils.getCustomizableLayoutID(getActivity(), "fragment_joblist_item"), parent, false);
				}

				TextView title = (TextView) convertView.findViewById(android.R.id.text1);
				TextView subtext = (TextView) convertView.findViewById(android.R.id.text2);
				TextView cttext = (TextView) convertView.findViewById(R.id.cttext);
				ImageView left_image = (ImageView) convertView.findViewById(R.id.left_image);

				SearchResult.Job item = getItem(position);

				// INVISIBLE rather than GONE, so the image keeps its space in every favorite row.
				left_image.setVisibility(View.INVISIBLE);
				title.setText(item.getTitle());
				subtext.setText(item.getDate() + " |    " + item.getCompany() + "      "	+ item.getLocation());
				
				// The cttext view is optional in the layout. When its text is blank after
				// trimming, the view is removed from the layout.
				if (cttext != null) {
					String ctTextValue = item.getCTText(); 
					cttext.setText(ctTextValue);
					if (ctTextValue.trim().length() == 0)
						cttext.setVisibility(View.GONE);
					else
						cttext.setVisibility(View.VISIBLE);
				}
			}
			
			return convertView;
		}

		@Override
		public void onJobRead(DatabaseManager mgr, String jobid) {
		}

		/**
		 * A new favorite is only an ID locally, so the whole list is fetched again. If a search is
		 * still running, doSearch only logs, and this favorite appears with the next search.
		 */
		@Override
		public void onJobFavored(DatabaseManager mgr, String jobid) {
			// jobid is favored, a new search is required to retrieve json data
			// search does adapter.notifyDataSetChanged();
			FavListFragment.this.doSearch(this);

			super.notifyDataSetChanged();
		}

		/**
		 * May be called off the UI thread, so the removal is posted to it. Only the first job with
		 * a matching ID is removed; the break ends the iteration right after the removal.
		 */
		@Override
		public void onJobUnFavored(DatabaseManager mgr, final String jobid) {
			// the adapter data is modified on the UI thread
			FavListFragment.this.getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
					if (getData() != null)
					{
						for (SearchResult.Job aJob : getData().getJobs())
						{
							if (aJob.getId().equals(jobid))
							{
								getData().remove(aJob);
								break;
							}
						}
		
						notifyDataSetChanged();
					}
	            }
			});
		}
	}
}
