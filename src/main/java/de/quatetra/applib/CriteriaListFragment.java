package de.quatetra.applib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.quatetra.applib.data.LocationLiveSearchResult;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.applib.utils.ResourceUtils;
import de.quatetra.applib.utils.ViewUtils;

import net.efellows.app.R;

/**
 * A fragment representing a list of criterias to search.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class CriteriaListFragment extends Fragment implements
		CategorySelectionFragment.CategorySelectionListener {

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of started
	 * searches.
	 */
	public interface Callbacks {
		/**
		 * Callback for when a search is started
		 * 
		 * @param jobArea
		 * @param jobAreaID
		 * @param location
		 * @param locationID
		 * @param selecedCategories
		 */
		public void onSearch(String jobArea, String jobAreaID, String location,
				String locationID, String[] selecedCategories);
	}


	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		// Does nothing, so a search triggered while detached is silently dropped rather than
		// failing on null.
		@Override
		public void onSearch(String jobArea, String jobAreaID,
				String location, String locationID, String[] selecedCategories) {
		}
	};

	/**
	 * The fragment's current callback object, which is notified when a search
	 * is started.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * Input field for JobArea
	 */
	private AutoCompleteTextView what;

	/**
	 * Input field for location
	 */
	private AutoCompleteTextView where;

	/**
	 * The selected category values
	 */
	private String[] mCategoryValues = new String[0];
	// ||||||||||||||||||| things for selected categories dialog ||||||||||||||||
	private CategorySelectionFragment categoriesDialog;
	/**
	 * Kept as fields only so that each button click replaces the previous dialog instance.
	 */
	private SelectedCategoriesFragment selectedCategoriesDialog;
	// views to enable/disable if getSelectedCategories <> 0
	private Button resetButton;
	/**
	 * Reset and show buttons are INVISIBLE rather than GONE when empty, so the layout keeps their
	 * space; they become GONE only when the API has no categories at all.
	 */
	private Button showButton;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment.
	 */
	public CriteriaListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout name itself comes from a customizable string, so each build picks its own
		// search layout.
		String layout = ResourceUtils.getCustomizableString(getActivity(),
				"customizing_api_layout");
		View v = inflater.inflate(
				ResourceUtils.getCustomizableLayoutID(getActivity(), layout),
				container, false);

		// restore category values from app (if any)
		String[] tempSelectedValues = ((QuatetraApp) getActivity()
				.getApplication()).getSelectedCategoryValues();
		// An empty stored array is treated as "nothing to restore", which keeps the field's
		// default empty array.
		if (tempSelectedValues.length > 0) {
			mCategoryValues = tempSelectedValues;
			Log.d("CriteriaListFragment", "restored " + mCategoryValues.length
					+ " category values");
		}

		// Get search button
		Button searchButton = (Button) v
				.findViewById(R.id.fragment_main_button_search);
		searchButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSearchButtonPressed(v);
					}
				});

		// get the buttons for our dialog
		resetButton = (Button) v.findViewById(R.id.criterialist_reset_filter);
		showButton = (Button) v
				.findViewById(R.id.criterialist_show_selected_filter);

		if (mCategoryValues.length == 0) {
			resetButton.setVisibility(View.INVISIBLE);
			showButton.setVisibility(View.INVISIBLE);
		}

		// get controls for live search
		what = (AutoCompleteTextView) v
				.findViewById(R.id.criterielist_what);
		where = (AutoCompleteTextView) v
				.findViewById(R.id.criterielist_where);

		Drawable magnifier = getResources().getDrawable(
				android.R.drawable.ic_menu_search);
		// Must run after what and where are assigned above, because it writes into both fields.
		restoreWhatAndWhereParams();

		
		ViewUtils.setClearButtonModeOnEditText(magnifier, null, null, where,
				getResources());
		ViewUtils.setClearButtonModeOnEditText(magnifier, null, null, what,
				getResources());

		// activate button to select category filter
		Button categoryButton = (Button) v
				.findViewById(R.id.criterialist_categories);

		// live search for the job area
		what.setAdapter(new AreaLiveSearchAdapter(getActivity()));
		what.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		what.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent event) {
				boolean retVal = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					where.requestFocus();
					retVal = true;
				}
				return retVal;
			}
		});
		what.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the id of the chosen suggestion in the tag. Typing over a selection clears
				// this tag again (the clear-button watcher of ViewUtils), so an edited text is sent
				// without it.
				if (what != null && view != null) {
					what.setTag(view.getTag());
				}
			}
		});
		
		
		where.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		where.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent event) {
				boolean retVal = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Uses searchButton from the enclosing onCreateView as the argument, so the
					// keyboard search behaves the same as a button press.
					onSearchButtonPressed(searchButton);
					where.dismissDropDown();
					retVal = true;
				}
				return retVal;
			}
		});
		where.setAdapter(new LocationLiveSearchAdapter(getActivity()));
		where.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (where != null && view != null) {
					where.setTag(view.getTag());
				}
			}
		});

		// Set title with the name of the current job market
		final String[] ids = ResourceUtils.getCustomizableStringArray(
				getActivity(), "customizing_api_jobmarkets");
		// A null or empty market list leaves the title as it is in the layout and hides the market
		// chooser.
		if (ids != null && ids.length > 0) {
			TextView title = ((TextView) v
					.findViewById(R.id.mainscreen_title));
			final String[] names = ResourceUtils.getCustomizableStringArray(
					getActivity(), "customizing_api_jobmarkets_names");
			QuatetraApp app = (QuatetraApp) getActivity().getApplication();
			for (int i = 0; i < ids.length; ++i) {
				if (ids[i].equals(app.getCurrentJobmarket())) {
					// names[i] is read at the same index as ids, so names must be at least as long
					// as ids.
					title.setText(ResourceUtils.getCustomizableString(
							getActivity(), "header_search_job_multiple_markets")
							+ " " + names[i]);
					break;
				}
			}
			// if we have more than one job-market
			if (ids.length > 1) {
				// add button to choose market
				Button chooseMarket = (Button) v
						.findViewById(R.id.fragment_main_button_choose_market);
				chooseMarket.setVisibility(View.VISIBLE);
				chooseMarket.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent chooseMarketIntent = new Intent(
								getActivity(), ChooseMarketScreen.class);
						// CLEAR_TOP reuses an existing market screen in the task instead of
						// stacking another one.
						chooseMarketIntent.setFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(chooseMarketIntent);
					}
				});
			}
		}
		MetaResult meta = ((QuatetraApp) getActivity().getApplication())
				.getMeta();
		// only show filter-categories-button if api provides ANY category-data
		if (meta == null || meta.getCategories().size() == 0) {
			categoryButton.setVisibility(View.GONE);
			resetButton.setVisibility(View.GONE);
			showButton.setVisibility(View.GONE);
		} else {
			categoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fm = getFragmentManager();
					categoriesDialog = new CategorySelectionFragment();
					// Passes the same array reference, so the dialog sees the current selection.
					categoriesDialog.setCategorySelection(mCategoryValues);
					categoriesDialog.setCategorySelectionListener(CriteriaListFragment.this);
					categoriesDialog.show(fm, "categoryselectionfragement");
				}
			});

			resetButton.setOnClickListener(new View.OnClickListener() {
				private Toast mToast;

				@Override
				public void onClick(View v) {
					mCategoryValues = new String[0];
					if (mToast == null) {
						mToast = Toast.makeText(getActivity(),
								R.string.toast_filter_resetet,
								Toast.LENGTH_SHORT);
					}
					// Reusing one Toast and checking isShown prevents toasts from piling up on
					// repeated taps.
					if (mToast.getView() == null || !mToast.getView().isShown()) {
						mToast.show();
					}
					// Goes through the listener method so the button visibility is updated by the
					// same code that handles dialog results.
					onCategoryValuesSelected(mCategoryValues);
				}
			});

			showButton.setOnClickListener(new View.OnClickListener() {
				private Toast mToast;

				@Override
				public void onClick(View v) {
					if (mCategoryValues.length > 0) {
						FragmentManager fm = getFragmentManager();
						selectedCategoriesDialog = new SelectedCategoriesFragment();
						selectedCategoriesDialog
								.setCategorySelection(mCategoryValues);
						selectedCategoriesDialog
								.setCategorySelectionListener(CriteriaListFragment.this);
						selectedCategoriesDialog.show(fm,
								"selectedcategoriesfragment");
					} else {
						if (mToast == null) {
							mToast = Toast.makeText(getActivity(),
									R.string.no_filter_selected,
									Toast.LENGTH_SHORT);
						}
						if (mToast.getView() == null || !mToast.getView().isShown()) {
							mToast.show();
						}
					}

				}
			});
		}
		return v;
	}

	/**
	 * Stores the market id together with the texts, so the values are only restored for the same
	 * market. A null tag removes any stale id.
	 */
	private void saveWhatAndWhereParams() {
		SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("JobmarketForWhereAndWhat", 
				((QuatetraApp) getActivity().getApplication()).getCurrentJobmarket());
		editor.putString("whatstate", what.getText().toString());
		if (what.getTag() != null) {
			editor.putString("whatstateID", what.getTag().toString());
		} else {
			editor.remove("whatstateID");
		}
		editor.putString("wherestate", where.getText().toString());
		if (where.getTag() != null) {
			editor.putString("wherestateID", where.getTag().toString());
		} else {
			editor.remove("wherestateID");
		}
		editor.commit(); // Apply the edits
		
	}

	
	private void restoreWhatAndWhereParams() {
		QuatetraApp app = (QuatetraApp) getActivity().getApplication();
		//get the old values here
		SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
		// Values saved for a different market are ignored. getCurrentJobmarket() must not return
		// null here, because equals is called on it.
		if (app.getCurrentJobmarket().equals(settings.getString("JobmarketForWhereAndWhat", ""))) {
			what.setText(settings.getString("whatstate", ""));
			what.setTag(settings.getString("whatstateID", null));
			where.setText(settings.getString("wherestate", ""));
			where.setTag(settings.getString("wherestateID", null));
		}
	}
	
	
	/**
	 * Callback method which is called when the search button is pressed.<br>
	 * Notifies the registered {@link Callbacks} with the entered job area,
	 * location, their IDs and the selected category values.
	 * 
	 * @param searchButton
	 */
	public void onSearchButtonPressed(View searchButton) {
		// if no tag is set it was not entered via predictive
		// look into adapter for matching a location and set tag
		if (where.getTag() == null) {
			LocationLiveSearchAdapter adapter = ((LocationLiveSearchAdapter) where
					.getAdapter());
			for (LocationLiveSearchResult.Location match : adapter.getItems()) {
				if (match.name.equalsIgnoreCase(where.getText().toString())) {
					where.setTag(match.id);
					break;
				}
			}
		}
		
		// notify Callbacks
		mCallbacks.onSearch(what.getText().toString(),
				(String) what.getTag(), where.getText().toString(),
				(String) where.getTag(), mCategoryValues);

		// track usage of button to google analytics
		if (ResourceUtils.getCustomizableBoolean(getActivity(),
				"useGoogleAnalytics")) {
			Tracker t = ((QuatetraApp) getActivity().getApplication())
					.getTracker();

			t.send(new HitBuilders.EventBuilder().setCategory("ui_action")
					.setAction("button_press").setLabel("search_button")
					.build());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("CriteriaListFragment", "onSaveInstanceState: saving "
				+ mCategoryValues.length + " category values");
		((QuatetraApp) getActivity().getApplication())
				.setSelectedCategoryValues(mCategoryValues);
		saveWhatAndWhereParams();
	}

	@Override
	public void onCategoryValuesSelected(String[] categoryValues) {
		Log.d("CriteriaListFragment",
				"user has selected " + categoryValues.length
						+ " category-values for his/her search");
		mCategoryValues = categoryValues;
		// reset, getSelectedCategories invisible
		if (mCategoryValues.length > 0) {
			resetButton.setVisibility(View.VISIBLE);
			showButton.setVisibility(View.VISIBLE);
		} else {
			resetButton.setVisibility(View.INVISIBLE);
			showButton.setVisibility(View.INVISIBLE);
		}
	}

}
