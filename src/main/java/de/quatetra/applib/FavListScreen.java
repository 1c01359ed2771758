/*
 * Hosts the favorites list with a topbar and, in layouts that contain a detail container, a second
 * pane for job details. Every intent, including the launch intent, replaces the list fragment. A
 * job chosen in the list, or passed in the intent extras, opens either in the detail pane or in a
 * separate detail activity. Back closes an open detail pane before it closes the activity, and
 * when the customizable flag is on, start and stop are reported to Google Analytics.
 */
package de.quatetra.applib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.google.android.gms.analytics.GoogleAnalytics;

import de.quatetra.applib.data.SearchResult;
import de.quatetra.applib.utils.ResourceUtils;

import net.efellows.app.R;

@SuppressLint("Registered")
public class FavListScreen extends FragmentActivity 
	implements FavListFragment.Callbacks, TopbarFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	/**
	 * The detail fragment last shown in the right pane. onBackPressed falls back to the fragment
	 * manager when this is null.
	 */
	private JobDetailFragment jobDetailFragment;

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics"))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		// The topbar is created only once. executePendingTransactions runs the commit at once, so
		// the fragment is added before the setters below are called.
		TopbarFragment topbarFragment = (TopbarFragment) getSupportFragmentManager().findFragmentById(R.id.topbar);
		if (topbarFragment == null) {
			topbarFragment = new TopbarFragment();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.topbar, topbarFragment).commit();
			getSupportFragmentManager().executePendingTransactions();
		}

	    topbarFragment.setHomeButtonVisible(true);
	    topbarFragment.setFavoritesActive(true);
	    topbarFragment.setRetainInstance(true);
	}

	@Override
	protected void onStop() {
		if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics"))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics"))
			((QuatetraApp)getApplication()).getTracker(); // this initializes Google Analytics
		
		setContentView(ResourceUtils.getCustomizableLayoutID(this, "activity_fav_list"));

		if (findViewById(R.id.position_detail_container) != null) {
			// The detail container view is present only in the
			// two-pane layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;
		}

		// The launch intent goes through onNewIntent, so first start and later intents build the
		// list the same way. mTwoPane must be set before this call because onNewIntent reads it.
		onNewIntent(getIntent());

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Bundle arguments = new Bundle();
		// A fresh list fragment each time; the tag "poslist" is how onPositionSelected finds it
		// again.
		FavListFragment fragment = new FavListFragment();
		fragment.setArguments(arguments);

		// reset position_list_container to make sure it's visible
		findViewById(R.id.position_list_container).setVisibility(View.VISIBLE);
		
		// set the view for the list
		this.getSupportFragmentManager().beginTransaction()
			.replace(R.id.position_list_container, fragment, "poslist").commit();
		getSupportFragmentManager().executePendingTransactions();

		// in two-pane mode, show the position passed with the intent
		if (mTwoPane && intent.hasExtra("position_id")) {
			// Only position_id is checked for; the other extras may be absent and are then null.
			String jobID, jobGID, jobMarket, jobURL, jobTitle, jobAbstract;
			jobID = intent.getStringExtra("position_id");
			jobGID = intent.getStringExtra("position_global_id");
			jobMarket = intent.getStringExtra("position_market");
			jobURL = intent.getStringExtra("position_url");
			jobTitle = intent.getStringExtra("position_title");
			jobAbstract = intent.getStringExtra("position_abstract");
			onPositionSelected(jobID, jobGID, jobMarket, jobURL, jobTitle, jobAbstract);
		}
	}
	
	/**
	 * Callback method from {@link FavListFragment.Callbacks} indicating that
	 * the given item was selected.
	 */
	@Override
	public void onPositionSelected(SearchResult.Job j) {
		// Passes the job's CT text as the abstract argument.
		onPositionSelected(j.getId(),j.getGlobalid(),j.getMarketId(),j.getUrl(),j.getTitle(),j.getCTText());
	}

	/**
	 * ID, global ID, market and URL are always written, even when null; title and abstract are
	 * written only when non-null.
	 */
	public void onPositionSelected(String jobID, String jobGlobalID, String jobMarket, String jobURL,
			String jobTitle, String jobAbstract) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.

			Bundle arguments = new Bundle();
			arguments.putString("position_id", jobID);
			arguments.putString("position_global_id", jobGlobalID);
			arguments.putString("position_market", jobMarket);
			arguments.putString("position_url", jobURL);
			if (jobTitle != null)
				arguments.putString("position_title", jobTitle);
			if (jobAbstract != null)
				arguments.putString("position_abstract", jobAbstract);
			
			jobDetailFragment = new JobDetailFragment();
			jobDetailFragment.setArguments(arguments);

			findViewById(R.id.position_detail_container).setVisibility(View.VISIBLE);

			getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
				.replace(R.id.position_detail_container, jobDetailFragment).commit();

			((FavListFragment)getSupportFragmentManager().findFragmentByTag("poslist")).setSelectedItem(jobID);
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, JobDetailScreen.class);
			detailIntent.putExtra(TopbarFragment.ARG_IS_FAV, true);
			
			detailIntent.putExtra("position_id", jobID);
			detailIntent.putExtra("position_global_id", jobGlobalID);
			detailIntent.putExtra("position_market", jobMarket);
			detailIntent.putExtra("position_url", jobURL);
			if (jobTitle != null)
				detailIntent.putExtra("position_title", jobTitle);
			if (jobAbstract != null)
				detailIntent.putExtra("position_abstract", jobAbstract);

			startActivity(detailIntent);
		}
	}

	@Override
	public void onSearchScreenRequested() {
		Intent mainactivity = new Intent(this, SearchScreen.class);
		// With CLEAR_TOP an existing search screen in the task is brought back instead of a new
		// one being stacked, and this activity finishes.
		mainactivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainactivity);
		finish();

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
	        onBackPressed();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		View right = findViewById(R.id.position_detail_container);
		// In two-pane mode a visible detail pane is closed first: its fragment is removed and the
		// container slides out and is hidden, so the next back press finishes the activity.
		if (mTwoPane && right.getVisibility() == View.VISIBLE) {
			// The field may be null when the pane's fragment was not created by onPositionSelected
			// in this instance.
			if (jobDetailFragment == null)
				jobDetailFragment = (JobDetailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.position_detail_container);
			
			if (jobDetailFragment != null) {
				getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
				.remove(jobDetailFragment)
				.commit();
			}

			right.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
			right.setVisibility(View.GONE);
		} else {
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
}
