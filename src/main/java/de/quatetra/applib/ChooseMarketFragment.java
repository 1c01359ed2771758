/*
 * Shows a single-choice list of job markets, each paired with a count of new job ads taken from
 * the hosting activity's intent, and on continue loads that market's meta data in the background
 * before opening the next screen. The list adapter is built lazily by whichever of onCreateView or
 * onResume runs first, and the click handlers share it, tracking the chosen row through its
 * selected position. Market ids and names come from two parallel customizable string arrays whose
 * indexes must line up. After loading, the chosen market is stored in preferences and in the
 * application, and the selected categories are cleared. The subscription list then opens if the
 * chosen row had new jobs, otherwise the search screen.
 */
package de.quatetra.applib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ListView;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.applib.utils.ResourceUtils;

import net.efellows.app.R;

public class ChooseMarketFragment extends Fragment {

	public static class MarketSelectionData {
		String name;
		int count;
		public MarketSelectionData(String name, int count) {
			this.name = name;
			this.count = count;
		}
	}
	
	/**
	 * Created once by initMarketAdapter and kept when the view is recreated; both lifecycle
	 * methods check it for null before use.
	 */
	private MarketSelectionAdapter<MarketSelectionData> mMarketAdapter;
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("marketselection", "onResume called");
		if (mMarketAdapter == null) {
			Log.d("marketselection", "Adapter is null in onResume");
			initMarketAdapter();
		}
		// Redraws the rows on every resume, so changes made to the adapter's data while the
		// fragment was hidden become visible.
		mMarketAdapter.notifyDataSetChanged();
	}
	
	private void initMarketAdapter() {
		Log.d("marketselection", "in initMarketAdapter");
		final String[] ids = ResourceUtils.getCustomizableStringArray(
				getActivity(), "customizing_api_jobmarkets");
		final String[] names = ResourceUtils.getCustomizableStringArray(
				getActivity(), "customizing_api_jobmarkets_names");
		// The extra may be absent, giving null, in which case fillData sets every row's count to
		// 0.
		NewJobAdds newJobs = getActivity().getIntent().getParcelableExtra("newAddsCount");
		MarketSelectionData[] data = fillData(names, ids, newJobs);
		
		mMarketAdapter =
			new MarketSelectionAdapter<MarketSelectionData>(
					getActivity(), ResourceUtils.getCustomizableLayoutID(getActivity(), "fragment_marketselection_item"), data );
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("marketselection", "onCreateView called");

		View v = inflater.inflate(
				ResourceUtils.getCustomizableLayoutID(getActivity(),
						"fragment_choose_market"), container, false);
		ListView listView = ((ListView) v
				.findViewById(R.id.marketselection_list));
		final String[] ids = ResourceUtils.getCustomizableStringArray(
				getActivity(), "customizing_api_jobmarkets");
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (mMarketAdapter == null) {
			Log.d("marketselection", "adapter is null in onCreatetView");
			initMarketAdapter();
		}
		listView.setAdapter(mMarketAdapter);
		final MarketSelectionAdapter<MarketSelectionData> adapter = mMarketAdapter;

		// and restore selection
		QuatetraApp app = (QuatetraApp) getActivity().getApplication();
		String currentID = app.getCurrentJobmarket();
		// Restores the selection by marking the row whose id equals the app's current market in
		// both the adapter and the ListView; if no id matches, no row is checked here.
		for (int i = 0; i < ids.length; ++i) {
			if (ids[i].equals(currentID)) {
				adapter.setmSelectedPosition(i);
				listView.setItemChecked(i, true);
				break;
			}
		}

		// Listen to changes in the list to store selected entry
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((Checkable) view).setChecked(true);
				adapter.setmSelectedPosition(position);
			}
		});

		// Handle the continue-button
		Button next = (Button) v.findViewById(R.id.choose_market_button);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final int pos = adapter.getmSelectedPosition();
				// A position outside the id array, such as -1, falls back to the configured
				// default market.
				if (pos > -1 && pos < ids.length) {
					setMeta(ids[pos]);
				} else {
					setMeta(ResourceUtils.getCustomizableString(getActivity(),
							"customizing_api_jobmarket_default"));
				}
			}

			/**
			 * Loads the meta data of the given market and opens the next screen
			 */
			private void setMeta(final String marketId) {
				// Captured before the task starts so the callbacks keep using this activity
				// instead of calling getActivity() later.
				final Activity context = getActivity();
				AsyncTask<Void, Integer, MetaResult> getmeta = new AsyncTask<Void, Integer, MetaResult>() {
					ProgressDialog progress;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progress = new ProgressDialog(context);
						progress.setIndeterminate(true);
						progress.setMessage(getString(R.string.text_choose_market_loading));
						progress.setCancelable(false);
						progress.show();
					}

					@Override
					protected MetaResult doInBackground(Void... params) {
						API api = new API();
						return api.getMeta(context, marketId);
					}

					@Override
					protected void onPostExecute(MetaResult meta) {
						try {
							// Dismisses only while the activity is alive; dismissing a dialog
							// whose window is gone throws IllegalArgumentException, which the
							// catch below absorbs.
							if (context != null && !context.isFinishing()) {
								progress.dismiss();
							}
						} catch (IllegalArgumentException e) {
							// dialog may no longer be attached to a window
						}

						// store as previous market
						SharedPreferences prefs = context
								.getSharedPreferences("startscreen_prefs", Context.MODE_PRIVATE);
						prefs.edit()
								.putString("previousMarket",
										marketId).commit();

						// set in app
						QuatetraApp app = (QuatetraApp) context.getApplication();
						app.setMeta(meta, marketId);

						// no categories selected becuase we change active market
						app.setSelectedCategoryValues(new String[0]);
						
						// if we have new jobs switch to those
						boolean goToSubscription = false;
						// The chosen row's new-job count is read, then cleared.
						int pos = adapter.getmSelectedPosition();
						// The bounds check guards against an unselected row. For example, if the
						// chosen row has a count of 5, the subscription list opens and the row's
						// new-job count is reset; a count of 0 opens the search screen.
						if (pos > -1 && pos < adapter.getCount()) {
							MarketSelectionData item = adapter.getItem(pos);
							if (item.count > 0) {
								goToSubscription = true;
							}
							adapter.resetNewJobs(pos);
						}
						if (isAdded()) {  // fragment may already be detached
						    startActivity(new Intent(context, goToSubscription ? SubscriptionListScreen.class : SearchScreen.class));
						}
					}
				};
				getmeta.execute((Void) null);
			}
		});
		return v;
	}
	
	/**
	 * Builds one entry per name, pairing names[i] with ids[i] for the count lookup, so ids must be
	 * at least as long as names whenever newJobs is non-null.
	 */
	private MarketSelectionData[] fillData(String[] names, String[] ids, NewJobAdds newJobs) {
		MarketSelectionData[] result = new MarketSelectionData[names.length];
		if (newJobs == null) {
			Log.d("marketselection", "fillData and newJobs is null");
			for (int i = 0; i < names.length; ++i) {
				result[i] = new MarketSelectionData(names[i], 0);
			}
		} else {
			for (int i=0;i<names.length; ++i) {
				int countForMarket = newJobs.getCountForMarket(ids[i]);
				Log.d("marketselection", names[i] + ": " + countForMarket);
				result[i] = new MarketSelectionData(names[i], countForMarket);
			}
		}
		return result;		
	}
}
