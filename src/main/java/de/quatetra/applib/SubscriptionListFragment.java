/*
 * Shows the subscribed searches from the application's meta data as a list, opens one on tap and
 * unsubscribes one after confirmation on long press. Creating the fragment fetches fresh meta data
 * in the background and stores it on the application. Creating the view adds a header row,
 * installs the adapter and starts a load; that load registers the adapter with the database
 * manager and passes it the application's meta data. The loadingTask field allows one load at a
 * time and makes the adapter show a spinner row while no data has arrived. Subscription changes
 * reported by the database manager start a new load.
 */
package de.quatetra.applib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.DatabaseManager;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.applib.data.UnSubscriptionResult;
import de.quatetra.applib.utils.ResourceUtils;

import net.efellows.app.R;

/**
 * A list fragment representing a list of subscribed searches. List items are
 * given an 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class SubscriptionListFragment extends ListFragment {

    /**
     * List adapter showing the subscribed searches of the current meta data,
     * a loading spinner or a "no results" entry.
     */
    private class SubscriptionListAdapter extends BaseAdapter implements
	    DatabaseManager.SubscriptionsChangedListener {
	/**
	 * Meta data handed over by the last finished load. It stays null until then, so the adapter
	 * shows a spinner or no-results row instead of searches.
	 */
	private MetaResult data;
	/**
	 * getView installs this on the ListView, so it replaces any item click listener the list had.
	 * It reads the search from the tapped row's tag, which is null for the header, spinner and
	 * no-results rows, so taps on those do nothing in onListItemClick(SubscribedSearch).
	 */
	private AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view,
		    int position, long id) {
		onListItemClick((MetaResult.SubscribedSearch) view.getTag());
	    }
	};

	/**
	 * Getter for our data part
	 */
	public MetaResult getData() {
	    return data;
	}

	/**
	 * Maps a search to its ListView position by adding the number of header rows to its index
	 * among the searches. For example, with one header the third search (index 2) is at position
	 * 3. Returns -1 when there is no data or indexOf does not find the search.
	 */
	public int getIndex(MetaResult.SubscribedSearch item) {
	    if (getData() == null
		    || getData().getSubscribedSearches() == null) {
		return -1;
	    }

	    int offset = getListView().getHeaderViewsCount();
	    int index = getData().getSubscribedSearches().indexOf(item);
	    return index < 0 ? -1 : index + offset;
	}

	/**
	 * Setter for data. This should always be performed from the UI thread!
	 * 
	 * @param data
	 *            the new data
	 */
	public void setData(MetaResult data) {
	    this.data = data;
	    super.notifyDataSetChanged();
	}

	/**
	 * Always at least 1. While loading without data, the single row is the spinner; with no data
	 * or an empty list, it is the no-results entry. Otherwise there is one row per search.
	 */
	public int getCount() {
	    if (isBottomSpinner(0)) {
		return 1;
	    }
	    MetaResult data = getData();
	    if (data == null) {
		return 1;
	    }
	    int result = data.getSubscribedSearches().size();
	    if (result == 0) {
		result = 1;
	    }
	    return result;
	}

	/**
	 * Ignores position: the spinner is the only row whenever no data is present and a load task is
	 * set and not cancelled.
	 */
	private boolean isBottomSpinner(int position) {
	    return getData() == null && loadingTask != null
		    && !loadingTask.isCancelled();
	}

	/**
	 * Returns null for the spinner and no-results rows, so those rows carry no search. Position
	 * counts searches only, without the header.
	 */
	public MetaResult.SubscribedSearch getItem(int position) {
	    if (isBottomSpinner(position) || getData() == null
		    || getData().getSubscribedSearches().size() == 0) {
		return null;
	    }

	    return getData().getSubscribedSearches().get(position);
	}

	/**
	 * Uses -2 for the spinner row and -1 for the no-results row. A search row's id is the hash
	 * code of its search id string.
	 */
	public long getItemId(int position) {
	    if (isBottomSpinner(position)) {
		return -2;
	    }

	    if (getData() == null
		    || getData().getSubscribedSearches().size() == 0) {
		return -1;
	    }

	    return getData().getSubscribedSearches().get(position)
		    .getSearchId().hashCode();
	}

	/**
	 * The view types 0 (spinner), 2 (no results) and 1 (search) follow the same cases as getView,
	 * so the list only recycles a row into a row of its own kind. getViewTypeCount returns 3 to
	 * cover them.
	 */
	public int getItemViewType(int position) {
	    if (isBottomSpinner(position)) {
		return 0;
	    }
	    if (getData() == null
		    || getData().getSubscribedSearches().size() == 0) {
		return 2;
	    }
	    return 1;
	}

	public int getViewTypeCount() {
	    return 3;
	}

	@SuppressLint("CutPasteId")
	public View getView(int position, View convertView, ViewGroup parent) {

	    // The spinner view is inflated only when nothing is recycled. Its visibility is set again
	    // on every call because the load task may have finished or been cancelled since.
	    if (isBottomSpinner(position)) {
		if (convertView == null) {
		    convertView = getActivity().getLayoutInflater().inflate(
			    ResourceUtils.getCustomizableLayoutID(
				    getActivity(), "fragment_joblist_spinner"),
			    parent, false);
		}

		// We do this check second, the bottomview is only visible as
		// long as there is some currently running workers
		if (loadingTask == null || loadingTask.isCancelled()) {
		    convertView.setVisibility(View.GONE);
		} else {
		    convertView.setVisibility(View.VISIBLE);
		}
	    } else if (getData() == null
		    || getData().getSubscribedSearches().size() == 0) {
		// The no-results row is inflated anew on each call, and its text comes from the
		// customizable string.
		convertView = getActivity()
			.getLayoutInflater()
			.inflate(
				ResourceUtils
					.getCustomizableLayoutID(getActivity(),
						"fragment_joblist_noresults"),
				parent, false);

		TextView message = (TextView) convertView
			.findViewById(android.R.id.text1);
		message.setText(ResourceUtils.getCustomizableString(
			getActivity(), "text_subscriptionlist_noresults"));

	    } else {
		// A recycled view is reused only when it is not a Spinner; otherwise the search row layout
		// is inflated.
		if (convertView == null || convertView instanceof Spinner) {
		    convertView = getActivity().getLayoutInflater()
			    .inflate(
				    ResourceUtils
					    .getCustomizableLayoutID(
						    getActivity(),
						    "fragment_subscrlist_item"),
				    parent, false);
		}

		TextView title = (TextView) convertView
			.findViewById(android.R.id.text1);
		TextView subtextWhere = (TextView) convertView
			.findViewById(R.id.where);
		TextView subtextWhat = (TextView) convertView
			.findViewById(R.id.what);
		TextView count = (TextView) convertView.findViewById(R.id.count);

		((ListView) parent).setOnItemClickListener(onListItemClickListener);

		MetaResult.SubscribedSearch item = getItem(position);

		// The item click listener is set on every bind, and this tag carries the bound search to
		// it, so a tap on this row resolves to the right search.
		convertView.setTag(item);

		// favMgr is assigned by the load task before that task delivers data, and data is non-null
		// only after such a delivery, so favMgr is set whenever search rows are drawn.
		DatabaseManager.SubscribedSearchParam params = favMgr
			.getSubscribedSearchParameters(item.getSearchId());
		// Only a labelled search shows what and where below its title.
		subtextWhere.setText("");
		subtextWhat.setText("");
		if (params == null) {
		    Log.e(TAG, "We have no parameters for subscribed search #"
			    + item.getSearchId());
		    // Without stored parameters, the raw search id is shown as the title.
		    title.setText(item.getSearchId());
		} else {
		    // A label becomes the title, with where and what as subtexts. Without a label, a null
		    // or blank where selects the format that takes only what; otherwise both values are
		    // formatted into the title.
		    if (params.getLabel() != null) {
		    	title.setText(params.getLabel());
		    	subtextWhere.setText(params.getWhere());
		    	subtextWhat.setText(params.getWhat());
		    } else if (params.getWhere() == null || params.getWhere().trim().length() == 0) {
		    	title.setText(getString(R.string.text_subscribedresult_nolocation, params.getWhat()));
		    } else {
		        title.setText(getString(R.string.text_subscribedresult,
		    		params.getWhat(), params.getWhere()));
		    }
		}

		// The badge uses INVISIBLE rather than GONE at zero, so the row keeps its space for it.
		// Both click handlers reset the count to 0, so the badge hides on the next redraw.
		if (item.getNewResults() > 0) {
		    count.setText(Integer.toString(item.getNewResults()));
		    count.setVisibility(View.VISIBLE);
		} else {
		    count.setVisibility(View.INVISIBLE);
		}
	    }
	    return convertView;
	}

	/**
	 * Re-run the loading of the data
	 */
	@Override
	public void onSubscriptionAdded(DatabaseManager mgr, String searchID) {
	    updateSubscriptionAdapter(this);
	}

	@Override
	public void onSubscriptionRemoved(DatabaseManager mgr, String searchID) {
	    // A removal reloads the list the same way an addition does. The reload is skipped while
	    // another load is still running.
	    updateSubscriptionAdapter(this);
	}
    }

    /**
     * Database manager assigned by the load task on a background thread and read by getView for
     * each search row's parameters.
     */
    protected DatabaseManager favMgr;

    /**
     * Runs the unsubscribe off the UI thread while a progress dialog is shown. The task result is
     * the search itself on success, and null when the server refuses or any exception is thrown.
     */
    private void deleteSubscribedSearch(
	    MetaResult.SubscribedSearch aSearch) {
	final Activity context = getActivity();
	AsyncTask<MetaResult.SubscribedSearch, Void, MetaResult.SubscribedSearch> tDeleteTask = new AsyncTask<MetaResult.SubscribedSearch, Void, MetaResult.SubscribedSearch>() {
	    private ProgressDialog progress;

	    protected MetaResult.SubscribedSearch doInBackground(
		    MetaResult.SubscribedSearch... params) {
		MetaResult.SubscribedSearch result = null;
		API api = new API();
		try {
		    String searchId = params[0].getSearchId();
		    UnSubscriptionResult uResult = api.unsubscribeFromSearch(
			    context, searchId);
		    // Only after the server reports success does the task refetch and store the meta data
		    // for the current job market and then remove the search from the local database.
		    if (uResult != null && uResult.isSuccess()) {
			QuatetraApp app = (QuatetraApp) context.getApplication();
			DatabaseManager favoritesManager = app
				.getDatabseManager();
			String market = app.getCurrentJobmarket();
			app.setMeta(api.getMeta(context, market), market);
			// ..if successful, remove from local DB
			favoritesManager.removeSubscribedSearch(searchId);
			result = params[0];
		    }
		} catch (Exception e) {
		    Log.e(TAG, "Error unsubscribing", e);
		}
		return result;
	    }

	    protected void onPostExecute(
		    MetaResult.SubscribedSearch result) {
		try {
		    // The dialog is dismissed and a toast shown only while the activity is not finishing.
		    // An IllegalArgumentException from this block is caught and ignored.
		    if (context != null && !context.isFinishing()) {
			progress.dismiss();

			if (result != null) {
			    Toast.makeText(
				    context,
				    R.string.text_subscriptionlist_unsubscribed,
				    Toast.LENGTH_SHORT).show();
			} else {
			    Toast.makeText(
				    context,
				    R.string.text_subscriptionlist_not_unsubscribed,
				    Toast.LENGTH_LONG).show();
			}
		    }
		} catch (IllegalArgumentException e) {
		}
		super.onPostExecute(result);
	    }

	    protected void onPreExecute() {

		// Created and shown on the UI thread before the background call starts; onPostExecute
		// dismisses it.
		progress = new ProgressDialog(context);
		progress.setIndeterminate(true);
		progress.setMessage(getString(R.string.text_subscriptionlist_unsubscribing));
		progress.show();
		super.onPreExecute();
	    }

	};

	tDeleteTask.execute(aSearch);

    }

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
	/**
	 * Callback for when a item has been selected.
	 * 
	 * @param id
	 */
	public void onSearchSelected(String id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
	@Override
	public void onSearchSelected(String id) {
	}
    };

    /**
     * Our custom listadapter
     */
    private SubscriptionListAdapter subscriptionListAdapter = new SubscriptionListAdapter();
    /**
     * The tag is kept to 23 characters, the length limit Android applies to log tags.
     */
    private static final String TAG = "SubscriptionListFragmen";
    /**
     * The running load started by updateSubscriptionAdapter, or null when none is running. While
     * it is set, not cancelled and no data has arrived, the adapter shows its spinner row.
     */
    private AsyncTask<Void, Void, MetaResult> loadingTask = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SubscriptionListFragment() {
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Needs an attached activity, because updateMeta reads the application through getActivity.
	updateMeta();

    }

    /**
     * Fetches meta data for the current job market and stores it on the application. The result is
     * not handed to the adapter; it reaches the list only when a later load reads the
     * application's meta data.
     */
    private void updateMeta() {
	final QuatetraApp app = (QuatetraApp) getActivity().getApplication();
	final Activity context = getActivity();
	AsyncTask<Void, Void, MetaResult> tResearcher = new AsyncTask<Void, Void, MetaResult>() {
	    @Override
	    protected MetaResult doInBackground(Void... params) {
		API api = new API();
		MetaResult result = api.getMeta(context,
			app.getCurrentJobmarket());
		app.setMeta(result, app.getCurrentJobmarket());
		return result;
	    }
	};
	tResearcher.execute((Void) null);
    }

    private void updateSubscriptionAdapter(
	    final SubscriptionListAdapter subscriptionListAdapter) {
	// Only one load runs at a time. loadingTask is cleared when the running task finishes.
	if (loadingTask != null && !loadingTask.isCancelled()) {
	    Log.w(TAG,
		    "Refusing to do a load while another loading is still in progress");
	    return;
	}

	// Without an activity there is no application to read from, so the load is dropped.
	if (getActivity() == null) {
	    return;
	}

	// Capture a reference on the application, we will be needing this a
	// couple of times
	final QuatetraApp application = (QuatetraApp) getActivity()
		.getApplication();
	final AsyncTask<Void, Void, MetaResult> queryTask = new AsyncTask<Void, Void, MetaResult>() {

	    @Override
	    protected MetaResult doInBackground(Void... params) {
		// favMgr is assigned here and the adapter registered with it before the meta data is
		// returned; onDestroy removes this listener again.
		favMgr = application.getDatabseManager();
		favMgr.addListener(subscriptionListAdapter);
		return application.getMeta();
	    }

	    @Override
	    protected void onPostExecute(MetaResult result) {
		// loadingTask is cleared only when it still refers to this task, so a reference to another
		// task is left in place.
		if (loadingTask == this) {
		    loadingTask = null;
		}

		subscriptionListAdapter.setData(result);
	    }
	};

	// loadingTask is set before the refresh below, so the adapter draws its spinner row while no
	// data is present. The runnable then refreshes the list and starts the task on the UI thread,
	// as AsyncTask.execute expects.
	loadingTask = queryTask;
	getActivity().runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		subscriptionListAdapter.notifyDataSetChanged();
		queryTask.execute((Void) null);
	    }

	});

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);

	// Restore the previously serialized activated item position.
	if (savedInstanceState != null
		&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
	    setActivatedPosition(savedInstanceState
		    .getInt(STATE_ACTIVATED_POSITION));
	}

	// Single choice lets setItemChecked keep one row marked as activated.
	getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

	TextView v = (TextView) getActivity().getLayoutInflater().inflate(
		R.layout.fragment_header_item, null);
	v.setText(ResourceUtils.getCustomizableString(getActivity(),
		"push_abo_list_title"));
	// The header is added before setListAdapter, so the list wraps the adapter in a
	// HeaderViewListAdapter, which both onListItemClick methods cast to. The header takes position
	// 0.
	getListView().addHeaderView(v);

	getListView().setOnItemLongClickListener(
		new AdapterView.OnItemLongClickListener() {
		    public boolean onItemLongClick(AdapterView<?> parent,
			    View view, final int position, long id) {
			final MetaResult.SubscribedSearch tSearchToDelete = 
				(MetaResult.SubscribedSearch) getListView()
					.getItemAtPosition(position);
			// The header, spinner and "no results" rows have no search to delete.
			if (tSearchToDelete != null) {
			    performDeleteOperation(tSearchToDelete);
			}
			// Returning true consumes the long press, so no click is delivered after it.
			return true;

		    }
		});
	setListAdapter(subscriptionListAdapter);

	// Starts the first load now that the adapter is installed.
	updateSubscriptionAdapter(subscriptionListAdapter);
    }

    /**
     * Reads the search's stored title off the UI thread, then shows the confirmation. A failed
     * lookup leaves the title null in the dialog message.
     */
    protected void performDeleteOperation(
	    final MetaResult.SubscribedSearch tSearchToDelete) {
	final Activity context = getActivity();
	AsyncTask<MetaResult.SubscribedSearch, Void, String> task = new AsyncTask<MetaResult.SubscribedSearch, Void, String>() {
	    @Override
	    protected String doInBackground(MetaResult.SubscribedSearch... params) {
		String result = null;
		try {
		    String searchId = params[0].getSearchId();
		    QuatetraApp app = (QuatetraApp) context.getApplication();
		    DatabaseManager favoritesManager = app
			    .getDatabseManager();
		    result = favoritesManager.getTitleOfSubscribedSearch(searchId);
		} catch (Exception e) {
		    Log.e(TAG, "Error getTitleOfSubscribedSearch", e);
		}
		return result;
	    }

	    protected void onPostExecute(String result) {
		showDeleteDialog(tSearchToDelete,result);
		super.onPostExecute(result);
	    }
	};

	task.execute(tSearchToDelete);

    }

    private void showDeleteDialog(final MetaResult.SubscribedSearch aSearchToDelete, String aSearchTitle) {
	AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
		.create();

	// Setting Dialog Title
	alertDialog.setTitle(getString(R.string.info));

	// Setting Dialog Message
	alertDialog.setMessage(getResources().getString(R.string.confirm_delete_subscription, aSearchTitle));

	// Setting Icon to Dialog
	alertDialog.setIcon(android.R.drawable.ic_dialog_info);

	// Setting No Button
	alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
		new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int which) {

		    }
		});

	// Setting Yes Button
	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
		new DialogInterface.OnClickListener() {

		    // Only confirming starts the unsubscribe; the negative button just closes the dialog.
		    public void onClick(DialogInterface dialog, int which) {
			deleteSubscribedSearch(aSearchToDelete);
		    }
		});

	// Showing Alert Message
	alertDialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);

	// Activities containing this fragment must implement its callbacks.
	if (!(activity instanceof Callbacks)) {
	    // Fails as soon as the host activity lacks Callbacks, so mCallbacks refers to the activity
	    // while the fragment is attached.
	    throw new IllegalStateException(
		    "Activity must implement fragment's callbacks.");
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
	// Unregisters the adapter that the load task added. This relies on getActivity still returning
	// the activity during onDestroy.
	QuatetraApp app = (QuatetraApp) getActivity().getApplication();
	app.getDatabseManager().removeListener(subscriptionListAdapter);
	super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
	    long id) {
	super.onListItemClick(listView, view, position, id);
	setActivatedPosition(position);
	// The list's adapter is the header wrapper, so the custom adapter is unwrapped to reach its
	// items.
	SubscriptionListAdapter adapter = (SubscriptionListAdapter) ((HeaderViewListAdapter) listView
		.getAdapter()).getWrappedAdapter();
	listView.setItemChecked(position, true);
	MetaResult.SubscribedSearch item = adapter.getItem(position);
	if (item != null) {
	    mCallbacks.onSearchSelected(item.getSearchId());
	    // Resetting the new-results count hides the badge once notifyDataSetChanged redraws the
	    // row.
	    item.setNewResults(0);
	}
	adapter.notifyDataSetChanged();
    }

    public void onListItemClick(MetaResult.SubscribedSearch item) {
	if (item != null) {
	    ListView listView = getListView();
	    SubscriptionListAdapter adapter = (SubscriptionListAdapter) ((HeaderViewListAdapter) listView
		    .getAdapter()).getWrappedAdapter();
	    // getIndex already adds the header offset, so position is a ListView position. With -1,
	    // the check state is left as it is, but the selection is still reported.
	    int position = adapter.getIndex(item);
	    if (position >= 0) {
		setActivatedPosition(position);
		listView.setItemChecked(position, true);
	    }
	    mCallbacks.onSearchSelected(item.getSearchId());
	    item.setNewResults(0);
	    adapter.notifyDataSetChanged();
	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Only a valid position is saved, so onViewCreated restores nothing when no row was activated.
	if (mActivatedPosition != ListView.INVALID_POSITION) {
	    // Serialize and persist the activated item position.
	    outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
	}
    }

    /**
     * Marks the given position as checked, or unchecks the current one when
     * given an invalid position, and remembers it as activated position.
     */
    public void setActivatedPosition(int position) {
	// INVALID_POSITION names no row, so unchecking uses the previously activated position instead.
	if (position == ListView.INVALID_POSITION) {
	    getListView().setItemChecked(mActivatedPosition, false);
	} else {
	    getListView().setItemChecked(position, true);
	}

	mActivatedPosition = position;
    }
}
