/*
 * Shows job search results as a list in which each row is a subscription header, a job, a "no
 * results" message or a loading spinner, and fetches the result pages in the background. The first
 * search starts when the view is created, and scrolling to the end requests the next page.
 * loadingTask is shared between doSearch and the adapter: it allows one search at a time and adds
 * the spinner row while a search runs. The adapter listens to the database manager and re-filters
 * its result when the read or favorite state of a job changes. Job clicks and edit-subscription
 * requests go to the host activity through Callbacks, which the activity must implement.
 */
package de.quatetra.applib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.DatabaseManager;
import de.quatetra.applib.data.DatabaseManager.FavoritesChangedListener;
import de.quatetra.applib.data.MetaResult.SubscribedSearch;
import de.quatetra.applib.data.SearchResult;
import de.quatetra.applib.data.SearchResult.Job;
import de.quatetra.applib.data.SubscriptionResult;
import de.quatetra.applib.utils.NetworkUtils;
import de.quatetra.applib.utils.ResourceUtils;
import de.quatetra.applib.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.efellows.app.R;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * A list fragment representing a list of Jobs. List items are given an
 * 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks} interface.
 */
public class JobListFragment extends ListFragment {
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String ARG_ACTIVATED_POSITION = "activated_position";
	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onPositionSelected(Job job) {
		}

		@Override
		public void onEditSubscription(String searchID) {
		}

	};
	/**
	 * Set from the "searchid" argument during each fresh search and read by the edit-subscription
	 * button; it is null until the first fresh search has run.
	 */
	private String searchID;
	/**
	 * When true, isTopButton, isMessageItem and the row-to-job mapping treat the list as having no
	 * header row, so jobs start at row 0; setDisabled changes it and redraws.
	 */
	private boolean disabled = false;
	/**
	 * One adapter instance serves as both the list adapter and the database listener; onCreate
	 * registers it and onDestroy removes it.
	 */
	private JobListAdapter jobListAdapter = new JobListAdapter();
	/**
	 * Non-null from the moment doSearch starts a task until that task's onPostExecute runs; the
	 * adapter reads it to add and show the spinner row.
	 */
	private AsyncTask<Void, Void, SearchResult> loadingTask = null;
	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	/**
	 * When true, the header row is left out in the same way as when disabled is set.
	 */
	private boolean hideSubscriptionButton = false;
	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	/**
	 * Timestamp pattern with a 24-hour clock, used to record when a subscription was saved.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public JobListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is attached before onViewCreated starts the first search, so the first
		// redraw already has the spinner row.
		setListAdapter(jobListAdapter);
		((QuatetraApp) getActivity().getApplication()).getDatabseManager().addListener(jobListAdapter);
		// The header is hidden when the customizable push sender id string is empty.
		hideSubscriptionButton = TextUtils.isEmpty(ResourceUtils.getCustomizableString(getActivity(),
				"customizing_push_senderid"));
	}

	/**
	 * Only one search runs at a time; a second call while loadingTask holds a running task is
	 * ignored and logged.
	 */
	private void doSearch(final JobListAdapter jobListAdapter, final boolean loadMoreData) {
		// A task counts as running until onPostExecute clears the field; a cancelled task does not
		// block a new search.
		if (loadingTask != null && !loadingTask.isCancelled()) {
			Log.w("JobList", "Refusing to do a search while another search is still in progress");
			return;
		}

		final Activity context = getActivity();
		final QuatetraApp app = ((QuatetraApp) context.getApplication());
		final DatabaseManager favmgr = app.getDatabseManager();

		// The background part chooses the request from the arguments and loadMoreData;
		// onPostExecute hands the result to the adapter on the UI thread.
		AsyncTask<Void, Void, SearchResult> t = new AsyncTask<Void, Void, SearchResult>() {

			@Override
			protected SearchResult doInBackground(Void... params) {

				SearchResult res = null;

				final API api = new API();
				// A fresh search runs when loadMoreData is false or when no result has loaded yet,
				// so a load-more request before the first result becomes a fresh search.
				if (!loadMoreData || jobListAdapter.getData() == null) {

					// The fragment's arguments are required here; they carry the search terms and
					// the flags read below.
					Bundle args = JobListFragment.this.getArguments();
					boolean noSubscribe = false;
					if (args.containsKey("nosubscribe") && args.getBoolean("nosubscribe")) {
						noSubscribe = true;
					}
					// The nosubscribe flag and the label decide which header variant getView
					// builds: the edit button with the label, or the subscribe button.
					jobListAdapter.setNoSubscribe(noSubscribe, args.getString("label"));
					searchID = args.getString("searchid");
					boolean isSubscribed = args.getBoolean("isSubscribed");
					boolean onlyNewJobAdds = false;
					if (args.containsKey("onlyNewJobAdds")) {
						onlyNewJobAdds = args.getBoolean("onlyNewJobAdds");
					}

					String what = args.getString("jobarea");
					String whatID = args.getString("jobareaid");
					String where = args.getString("location");
					String whereID = args.getString("locationid");
					String[] categories = args.getStringArray("categories");
					String date = args.getString("date");
					// Without a search id, a free search runs with the term ids. With an id, the
					// stored search is reloaded, either as subscribed results for the current job
					// market and date, or as a plain search.
					if (searchID == null) {
						SearchResult _res = null;

						// A result passed in the "result" argument replaces the network call, but
						// only for a fresh search and never when loading more.
						if (!loadMoreData && args.containsKey("result")) {
							_res = (SearchResult) args.getSerializable("result");
						}

						if (_res == null) {
							try {
								_res = api.getSearchResult(context, what, whatID, where, whereID, categories);
							} catch (Exception e) {
								// On failure an error toast is shown and, if analytics is enabled,
								// the exception message is reported; _res stays null and is still
								// passed to the filter.
								NetworkUtils.createToastOnSearchresultError(context);
								if (ResourceUtils.getCustomizableBoolean(context, "useGoogleAnalytics")) {
									Tracker tracker = app.getTracker();
									tracker.send(new HitBuilders.ExceptionBuilder()
											.set("doSearch2", ExceptionUtils.getMessage(e)).build());
								}
							}
						}
						// Every result passes through the database manager's filter before it
						// reaches the adapter; updateAdapter runs the same filter again when the
						// read or favorite state changes.
						res = favmgr.filter(_res);
					} else {
						SearchResult _res = null;

						if (!loadMoreData && args.containsKey("result")) {
							_res = (SearchResult) args.getSerializable("result");
						}

						if (_res == null) {
							try {
								if (isSubscribed) {
									_res = api.getSubscribedSearchResults(context, searchID,
											app.getCurrentJobmarket(), what, whatID, where, whereID, categories, date);
								} else {
									_res = api.getSearchResult(context, searchID, isSubscribed, what, where,
											categories, onlyNewJobAdds, null);
								}
							} catch (Exception e) {
								NetworkUtils.createToastOnSearchresultError(context);
								if (ResourceUtils.getCustomizableBoolean(context, "useGoogleAnalytics")) {
									Tracker tracker = app.getTracker();
									tracker.send(new HitBuilders.ExceptionBuilder()
											.set("doSearch3", ExceptionUtils.getMessage(e)).build());
								}
							}
						}
						res = favmgr.filter(_res);
					}
				} else {
					try {
						// Load-more passes the current result to the API to fetch the following
						// page; the filtered return value replaces the adapter data as a whole.
						res = favmgr.filter(api.getMoreSearchResults(context, jobListAdapter.getData()));
					} catch (Exception e) {
						NetworkUtils.createToastOnSearchresultError(context);
						if (ResourceUtils.getCustomizableBoolean(context, "useGoogleAnalytics")) {
							Tracker tracker = app.getTracker();
							tracker.send(new HitBuilders.ExceptionBuilder()
									.set("doSearch1", ExceptionUtils.getMessage(e)).build());
						}
					}
				}
				return res;
			}

			@Override
			protected void onPostExecute(SearchResult result) {
				// Only the task that is still recorded clears the field, so an older task that
				// finishes cannot clear a newer one.
				if (loadingTask == this) {
					loadingTask = null;
				}

				// A failed load-more keeps the rows already shown and only redraws to drop the
				// spinner row. A failed fresh search sets null data, which gives zero rows once
				// loadingTask is null.
				if (loadMoreData && result == null) {
					jobListAdapter.notifyDataSetChanged();
				} else {
					jobListAdapter.setData(result);
				}

			}

		};
		// loadingTask is set before the notify call so getCount already includes the spinner row
		// when the list redraws.
		loadingTask = t;
		jobListAdapter.notifyDataSetChanged();
		t.execute((Void) null);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(ARG_ACTIVATED_POSITION)) {
			setActivatedPosition(getListView(), savedInstanceState.getInt(ARG_ACTIVATED_POSITION));
		}

		view.setBackgroundColor(getResources().getColor(R.color.mainscreen_bg));

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// A search starts each time the view is created; if one is still running, doSearch refuses
		// the new one.
		doSearch(jobListAdapter, false);

		getListView().setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// True when the last visible row reaches the end, e.g. first row 10 and 5 visible
				// rows with 15 rows in total gives 15 >= 15.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

				// More is requested only while pages remain, and page 0 of a page count of 1 also
				// counts as complete. For example, page 1 of 3 loads more and page 3 of 3 does
				// not. Scroll events that arrive during loading are refused by doSearch.
				if (loadMore && jobListAdapter.getData() != null
						&& jobListAdapter.getData().getCurrentPage() < jobListAdapter.getData().getPageCount()
						&& !(jobListAdapter.getData().getCurrentPage() == 0 && jobListAdapter.getData().getPageCount() == 1)) {
					Log.d("JobList", "on scroll called: currentp=" + jobListAdapter.getData().getCurrentPage()
							+ " pcount=" + jobListAdapter.getData().getPageCount());
					doSearch(jobListAdapter, true);
				}
			}
		});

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

	@Override
	public void onDestroy() {
		((QuatetraApp) getActivity().getApplication()).getDatabseManager().removeListener(jobListAdapter);
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		setActivatedPosition(listView, position);

		// getItem returns null for the header, message and spinner rows, so only job rows are
		// acted on below.
		final JobListAdapter _jobListAdapter = (JobListAdapter) listView.getAdapter();

		listView.setItemChecked(position, true);

		Job it = _jobListAdapter.getItem(position);

		if (it != null) {
			QuatetraApp a = (QuatetraApp) getActivity().getApplication();

			// Marking a job read makes the database manager notify the adapter through onJobRead;
			// the clicked row's text1 drawables are cleared at once.
			if (!it.isRead()) {
				a.getDatabseManager().setJobRead(it);
				CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			mCallbacks.onPositionSelected(it);

			if (ResourceUtils.getCustomizableBoolean(getActivity(), "useGoogleAnalytics")) {
				Tracker tracker = a.getTracker();
				tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("listitem_press")
						.setLabel("view_job").build());
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(ARG_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Marks the item at the given position as checked, or unchecks the
	 * previously activated item when given an invalid position.
	 */
	public void setActivatedPosition(ListView listView, int position) {
		// Unchecking uses the stored previous position; after an INVALID_POSITION call,
		// mActivatedPosition is itself invalid.
		if (position == ListView.INVALID_POSITION) {
			listView.setItemChecked(mActivatedPosition, false);
		} else {
			listView.setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	public void setSelectedItem(String id) {
		// The loop scans adapter rows, not jobs, because getItem maps rows to jobs and returns
		// null for other rows. The first job whose id matches is activated; if none matches, the
		// selection is left as it is.
		int count = jobListAdapter.getCount();
		for (int i = 0; i < count; i++) {
			Job it = jobListAdapter.getItem(i);
			if (it != null && it.getId().equals(id)) {
				setActivatedPosition(getListView(), i);
				break;
			}
		}
	}

	public void setDisabled(boolean b) {
		disabled = b;
		jobListAdapter.notifyDataSetChanged();
	}

	/**
	 * Maps list rows to the header, jobs, the no-results message and the spinner, and reacts to
	 * database changes by re-filtering its result.
	 */
	private class JobListAdapter extends BaseAdapter implements FavoritesChangedListener {

		/**
		 * Null until the first search finishes and after a failed fresh search; setData replaces
		 * it as a whole.
		 */
		private SearchResult data;
		private String label;
		private boolean noSubscribe = false;

		public boolean isNoSubscribe() {
			return noSubscribe;
		}

		public void setNoSubscribe(boolean noSubscribe, String label) {
			this.noSubscribe = noSubscribe;
			this.label = label;
		}

		public SearchResult getData() {
			return data;
		}

		public void setData(SearchResult data) {
			this.data = data;
			super.notifyDataSetChanged();
		}

		private boolean showSpinner() {
			return loadingTask != null && !loadingTask.isCancelled();
		}

		/**
		 * Row layout: an optional subscription header at position 0, then the jobs (or a "no
		 * results" message row when the result is empty), then a spinner row while a search is
		 * running. For example, with 5 jobs, the header shown and a search running, the count is 5
		 * + 2 = 7. The header is omitted when disabled or when hideSubscriptionButton is set.
		 */
		@Override
		public int getCount() {

			// Starts at 1: with no data and a running search, that single row is the spinner.
			int count = 1;

			if (data == null) {
				if (!showSpinner())
					count = 0;
			} else {
				// With an empty result and disabled set, the rows are the message plus a spinner
				// while loading. Otherwise, with the header shown and a search running, the rows
				// are header, message and spinner, so 3.
				if (data.getJobs().size() == 0) {
					if (disabled) {
						if (showSpinner())
							count = 2;

					} else {
						if (showSpinner()) {
							count = hideSubscriptionButton ? 2 : 3;
						} else {
							if (!hideSubscriptionButton) {
								count = 2;
							}
						}
					}
				} else {

					// With jobs, the header row is left out of the count only when both
					// noSubscribe and disabled hold, or when hideSubscriptionButton is set; e.g. 5
					// jobs, header hidden, not loading gives 5.
					if (isNoSubscribe() && disabled) {
						if (showSpinner())
							count = data.getJobs().size() + 1;
						else
							count = data.getJobs().size();
					} else {
						if (showSpinner()) {
							count = hideSubscriptionButton ? data.getJobs().size() + 1 : data.getJobs().size() + 2;
						} else {
							count = hideSubscriptionButton ? data.getJobs().size() : data.getJobs().size() + 1;
						}
					}

				}
			}

			return count;
		}

		private boolean isTopButton(int position) {
			// No header exists before data arrives, so during the first search the list holds only
			// the spinner row.
			return data != null && !disabled && !hideSubscriptionButton && position == 0;
		}

		private boolean isBottomSpinner(int position) {
			boolean bottomItem = true;

			// With no data, every row counts as the spinner. With 5 jobs and the header shown,
			// rows 0 to 5 are the header and jobs and row 6 is the spinner. With the header
			// hidden, row 5 is the spinner. With an empty result and the header shown, row 2 is
			// the spinner.
			if (data != null) {
				if (isTopButton(position)) {
					bottomItem = false;
				} else if ((data.getJobs().size() != 0 || position <= 1)
						&& (data.getJobs().size() != 0 || !(disabled || hideSubscriptionButton) || position <= 0)
						&& (data.getJobs().size() <= 0 || position <= data.getJobs().size())
						&& (data.getJobs().size() <= 0 || !(disabled || hideSubscriptionButton) || position != data.getJobs().size())) {
					bottomItem = false;
				}
			}
			return bottomItem;
		}

		/**
		 * The message row exists only for an empty result: row 1 under the header, or row 0 when
		 * disabled or hideSubscriptionButton removes the header.
		 */
		private boolean isMessageItem(int position) {
			boolean message = false;

			if (isTopButton(position)) {
				message = false;
			} else if (data == null || data.getJobs().size() > 0) {
				message = false;
			} else if (data.getJobs().size() == 0 && position == 1 && !(disabled || hideSubscriptionButton)) {
				message = true;
			} else if (data.getJobs().size() == 0 && position == 0 && (disabled || hideSubscriptionButton)) {
				message = true;
			}
			return message;
		}

		@Override
		public Job getItem(int position) {

			Job job = null;

			// When the header is shown, jobs are offset by one row, e.g. row 3 is job index 2;
			// without the header, row 3 is job index 3. The header, spinner and message rows
			// return null.
			if (!isTopButton(position) && !isBottomSpinner(position) && !isMessageItem(position)) {
				List<Job> jobs = data.getJobs();

				if (disabled || hideSubscriptionButton) {
					if (jobs != null && position < jobs.size()) {
						job = jobs.get(position);
					} else {
						Log.e("JobList", "no item at position=" + position);
					}
				} else {
					if (jobs != null && position <= jobs.size()) {
						job = jobs.get(position - 1);
					} else {
						Log.e("JobList", "no item at position=" + position);
					}
				}
			}
			return job;
		}

		@Override
		public long getItemId(int position) {
			// Rows other than jobs get fixed negative ids: -1 for the header, -2 for the spinner
			// and -3 for the message. -4 remains when no job exists for the row, and job rows use
			// the hash of the job id string.
			long id = -4;
			if (isTopButton(position)) {
				id = -1;
			} else if (isMessageItem(position)) {
				id = -3;
			} else if (isBottomSpinner(position)) {
				id = -2;
			} else {
				List<Job> jobs = data.getJobs();

				if (disabled || hideSubscriptionButton) {
					if (jobs != null && position < jobs.size()) {
						id = jobs.get(position).getId().hashCode();
					} else {
						Log.e("JobList", "no item at position=" + position);
					}
				} else {

					if (jobs != null && position <= jobs.size()) {
						id = jobs.get(position - 1).getId().hashCode();
					} else {
						Log.e("JobList", "no item at position=" + position);
					}

				}

			}

			return id;
		}

		@Override
		public int getItemViewType(int position) {

			// The four types keep recycled views within rows of the same kind. The checks run in
			// order, so with no data every row gets type 1, the spinner.
			return isMessageItem(position) ? 0 : isBottomSpinner(position) ? 1 : isTopButton(position) ? 2 : 3;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled spinner view is reused, and a spinner row is shown only while a search
			// runs; otherwise it is collapsed with GONE.
			if (isBottomSpinner(position)) {
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater()
							.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(), "fragment_joblist_spinner"),
									parent, false);
				}

				if (loadingTask != null && !loadingTask.isCancelled()) {
					convertView.setVisibility(View.VISIBLE);
				} else {
					convertView.setVisibility(View.GONE);
				}
			} else if (isMessageItem(position)) {
				// The message row is inflated anew on each call and convertView is not reused.
				convertView = getActivity().getLayoutInflater()
						.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(), "fragment_joblist_noresults"),
								parent, false);
			} else {

				// A recycled view of the same type is reused, so for the header row the button and
				// text setup below runs only when the view is first inflated.
				if (convertView == null || convertView instanceof Spinner) {

					if (isTopButton(position)) {
						convertView = getActivity().getLayoutInflater()
								.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(),
										"fragment_joblist_headeritem"), parent, false);

						Button subscribeButton = (Button) convertView
								.findViewById(R.id.joblist_button_subscribe);

						Button editSubscrButton = (Button) convertView
								.findViewById(R.id.joblist_button_editsubscription);

						TextView subscriptionsLabelText = (TextView) convertView.findViewById(R.id.joblist_label);
						TextView jobalertReceivedText;
						// noSubscribe selects the edit-side expansion text view, and otherwise the
						// subscription-side one.
						if (isNoSubscribe()) {
							jobalertReceivedText = (TextView) convertView
									.findViewById(R.id.joblist_search_expansion_edit);

							// hide subscribe button when user is subscribed
							subscribeButton.setVisibility(View.GONE);
							// when user is subscribed show the edit button
							editSubscrButton.setVisibility(View.VISIBLE);

							if (label == null) {
								Log.w("JobList", "No label given to display for subscribed search");
								subscriptionsLabelText.setVisibility(View.GONE);
							} else {
								subscriptionsLabelText.setVisibility(View.VISIBLE);
								subscriptionsLabelText.setText(label);
							}

							editSubscrButton.setOnClickListener(new EditSubscriptionButtonListener());
						} else {
							jobalertReceivedText = (TextView) convertView
									.findViewById(R.id.joblist_search_expansion_subscription);

							// hide edit button when user is not subscribed
							editSubscrButton.setVisibility(View.GONE);
							// when user is not subscribed hide subscription
							// name
							subscriptionsLabelText.setVisibility(View.GONE);

							subscribeButton.setVisibility(View.VISIBLE);
							subscribeButton.setOnClickListener(new SubscribeButtonListener());
						}

						// The expansion text shows only when the text is non-empty and the result
						// holds jobs; in all other cases the view is hidden.
						if (data != null) {
							if (TextUtils.isEmpty(data.getSearchExpansionText())) {
								jobalertReceivedText.setVisibility(View.GONE);
							} else {
								jobalertReceivedText.setVisibility(View.VISIBLE);
								if (data.getJobs().size() > 0) {
									jobalertReceivedText.setText(data.getSearchExpansionText());
								} else {
									jobalertReceivedText.setVisibility(View.GONE);
								}
							}
						} else {
							jobalertReceivedText.setVisibility(View.GONE);
						}

					} else {
						convertView = getActivity().getLayoutInflater()
								.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(), "fragment_joblist_item"),
										parent, false);
					}

				}

				// Job rows are filled on every call, including recycled views; getItem returns a
				// job here because the other row kinds were handled above.
				if (!isTopButton(position)) {
					TextView title = (TextView) convertView.findViewById(android.R.id.text1);
					TextView subtext = (TextView) convertView.findViewById(android.R.id.text2);
					TextView cttext = (TextView) convertView.findViewById(R.id.cttext);

					ImageView left_image = (ImageView) convertView.findViewById(R.id.left_image);

					Job j = getItem(position);

					// Favorite is checked before read, so a job that is both favorite and read
					// shows the favorite icon.
					if (j.isFavorite()) {
						left_image.setImageDrawable(getResources().getDrawable(R.drawable.ad_favorite));
					} else if (j.isRead()) {
						left_image.setImageDrawable(getResources().getDrawable(R.drawable.ad_read));
					} else {
						left_image.setImageDrawable(getResources().getDrawable(R.drawable.ad_new));
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						left_image.setScaleX(0.7f);
						left_image.setScaleY(0.7f);
					}

					title.setText(j.getTitle());
					subtext.setText(j.getDate() + " |    " + j.getCompany() + "      " + j.getLocation());

					// cttext is null-checked because the row layout may lack that view; text that
					// is blank after trimming hides it.
					if (cttext != null) {
						String text = j.getCTText();
						cttext.setText(text);
						if (text.trim().length() == 0) {
							cttext.setVisibility(View.GONE);
						} else {
							cttext.setVisibility(View.VISIBLE);
						}
					}
				}

			}

			return convertView;
		}

		@Override
		public void onJobRead(DatabaseManager mgr, String guid) {
			updateAdapter(mgr);
		}

		@Override
		public void onJobFavored(DatabaseManager mgr, String guid) {
			updateAdapter(mgr);
		}

		@Override
		public void onJobUnFavored(DatabaseManager mgr, String guid) {
			updateAdapter(mgr);
		}

		/**
		 * Re-filtering updates the read and favorite flags in the current result, and the redraw
		 * is posted to the UI thread. With null data nothing happens.
		 */
		private void updateAdapter(DatabaseManager mgr) {
			if (data != null) {
				data = mgr.filter(data);
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});

			}
		}

		private class SubscribeButtonListener implements OnClickListener {

			@Override
			public void onClick(View v) {
				((Button) v).setEnabled(false);
				((Button) v).setText(R.string.job_alarm_saved);

				// The search id, terms and categories come from the current result, which is set
				// whenever the header row exists.
				onSaveSubscription(getData().getSearchID(), getData().getWhere(), getData().getWhat(),
						getData().getCategories());

				if (ResourceUtils.getCustomizableBoolean(getActivity(), "useGoogleAnalytics")) {
					Tracker tracker = ((QuatetraApp) getActivity().getApplication()).getTracker();
					tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press")
							.setLabel("subscription_button").build());
				}
			}

			private void onSaveSubscription(final String searchID, final String where, final String what,
					final String[] categories) {
				final Activity context = getActivity();
				final QuatetraApp app = ((QuatetraApp) context.getApplication());
				final DatabaseManager favmgr = app.getDatabseManager();
				// The label is built on the UI thread before the task starts and is stored with
				// the subscription.
				final String label = ViewUtils.setTitle(what, where, JobListFragment.this);

				AsyncTask<Void, Void, String> t = new AsyncTask<Void, Void, String>() {

					ProgressDialog progress;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// The dialog cannot be cancelled, so it stays until onPostExecute
						// dismisses it.
						progress = new ProgressDialog(getActivity());
						progress.setIndeterminate(true);
						progress.setMessage(getString(R.string.text_subscriptionlist_creating));
						progress.setCancelable(false);
						progress.show();
					}

					@Override
					protected String doInBackground(Void... params) {
						// Null means success and any other value means failure: an empty string
						// when subscribing failed, "ERROR" when the meta data could not be loaded.
						// onPostExecute only tests for null.
						String errorMessage = null;
						final API api = new API();
						// On success, the search is stored locally with the current timestamp, and
						// the app's meta data is reloaded for the current job market, with one
						// more fetch if the first returns null.
						SubscriptionResult res = api.subscribeToSearch(context, searchID);
						if (res != null && res.isSuccess()) {

							String jobmarket = app.getCurrentJobmarket();

							favmgr.addSubscribedSearch(searchID, label, what, where, categories, sdf.format(new Date()));
							app.setMeta(api.getMeta(context, jobmarket), jobmarket);

							if (app.getMeta() == null) {
								app.setMeta(api.getMeta(context, jobmarket), jobmarket);
							}

							if (app.getMeta() != null) {

								List<SubscribedSearch> metaSearches = app.getMeta().getSubscribedSearches();
								Log.d("JobList", "After saving subscription #" + searchID + " we have the "
										+ metaSearches.size() + " subscriptions:");

								Iterator<SubscribedSearch> it = metaSearches.iterator();
								while (it.hasNext()) {
									SubscribedSearch se = it.next();
									Log.d("JobList", "#" + se.getSearchId());
								}

							} else {
								errorMessage = "ERROR";
							}
						} else {
							Log.w("JobList", "Subscribe to search with id: " + searchID + "failed");
							errorMessage = "";
						}
						return errorMessage;
					}

					@Override
					protected void onPostExecute(String errorMessage) {
						try {
							// The dialog is dismissed and a toast is shown only while the activity
							// is not finishing.
							if (context != null && !context.isFinishing()) {
								progress.dismiss();

								if (errorMessage == null) {
									Toast.makeText(getActivity(),
											getString(R.string.toast_subscribe_ok, errorMessage), Toast.LENGTH_LONG)
											.show();
								} else {
									Toast.makeText(getActivity(), getString(R.string.toast_subscribe_failed),
											Toast.LENGTH_LONG).show();
								}

							}
						} catch (IllegalArgumentException e) {

						}
						super.onPostExecute(errorMessage);
					}

				};

				t.execute((Void) null);
			}
		}

		private class EditSubscriptionButtonListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				// Passes the searchID recorded by the last fresh search to the host activity.
				mCallbacks.onEditSubscription(searchID);
			}
		}
	}

	/**
	 * The host activity implements this interface, and onAttach checks it. onPositionSelected
	 * receives the clicked job; onEditSubscription receives the current search id.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onPositionSelected(Job job);

		public void onEditSubscription(String searchID);
	}
}
