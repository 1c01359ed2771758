/*
 * Hosts a single job ad. Each delivered intent, including the launch intent passed on from
 * onCreate, is checked for the four required job extras and then shown in a new JobDetailFragment,
 * or the screen closes when any extra is missing. onStart sets up the top bar and marks it as
 * favorites, search or subscription depending on which flag extras the last intent carried, so it
 * depends on onNewIntent having stored those extras first. Leaving the screen by back, home or a
 * missing extra always uses the slide-back animation.
 */
package de.quatetra.applib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;

import de.quatetra.applib.utils.ResourceUtils;

import net.efellows.app.R;

/**
 * An activity representing a single Job detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link JobDetailFragment}.
 */
@SuppressLint("Registered")
public class JobDetailScreen extends FragmentActivity implements
		TopbarFragment.Callbacks {

	// extras of the intent
	private Bundle extras;

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are reported only when the customizable flag is set, matching
		// the check in onStop.
		if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics")) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}

		TopbarFragment topbarFragment = (TopbarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.topbar);

		if (topbarFragment == null) {
			topbarFragment = new TopbarFragment();

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.topbar, topbarFragment).commit();
			// Runs the replace immediately so the fragment is attached before the setters below
			// are called on it.
			getSupportFragmentManager().executePendingTransactions();
		}

		topbarFragment.setHomeButtonVisible(true);
		topbarFragment.setRetainInstance(true);
		// if the position has been opened from favorites
		if (extras.containsKey(TopbarFragment.ARG_IS_FAV)) {
			topbarFragment.setFavoritesActive(true);
		}
		// if the position has been shown as a search result
		if (extras.containsKey(TopbarFragment.ARG_IS_SEARCH)) {
			topbarFragment.setSearchActive(true);
		}
		// if the position has been maintained by a subscription
		if (extras.containsKey(TopbarFragment.ARG_IS_SUBSC)) {
			topbarFragment.setSubscriptionsActive(true);
		}
	}

	@Override
	public void onStop() {
		if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics")) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}

		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics")) {
			// get reference to the tracker
			((QuatetraApp) getApplication()).getTracker();
		}

		setContentView(ResourceUtils.getCustomizableLayoutID(this,"activity_job_detail"));

		// Routes the launch intent through the same handling as later intents, which also stores
		// extras before onStart reads them.
		onNewIntent(getIntent());

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Store Intent extras, if needed in onStart events
		extras = intent.getExtras();

		String intentJobID = intent.getStringExtra("position_id");
		String intentJobGlobalID = intent.getStringExtra("position_global_id");
		String intentJobMarket = intent.getStringExtra("position_market");
		String intentJobURL = intent.getStringExtra("position_url");


		// Required extras are checked in order; the first missing one logs and finishes the
		// activity without adding a fragment.
		if (intentJobID == null) {
			Log.e("JobDetailScreen", "no job ID given. Nothing to do for me. Returning to previous activity to avoid crash.");
			leaveActivity();
		} else if (intentJobGlobalID == null) {
			Log.e("JobDetailScreen", "no global job ID given. Nothing to do for me. Returning to previous activity to avoid crash.");
			leaveActivity();
		} else if (intentJobMarket == null) {
			Log.e("JobDetailScreen", "no job market given. Nothing to do for me. Returning to previous activity to avoid crash.");
			leaveActivity();
		} else if (intentJobURL == null) {
			Log.e("JobDetailScreen", "no job URL given. Nothing to do for me. Returning to previous activity to avoid crash.");
			leaveActivity();
		} else {
			// attach the new position fragment in place of a restored or earlier one
			Bundle arguments = new Bundle();

			arguments.putString("position_id", intentJobID);
			arguments.putString("position_global_id", intentJobGlobalID);
			arguments.putString("position_market", intentJobMarket);
			arguments.putString("position_url", intentJobURL);

			// Include optional arguments, if present
			if (intent.hasExtra("position_title")) {
				String intentJobTitle = intent.getStringExtra("position_title");
				arguments.putString("position_title", intentJobTitle);
			}
			if (intent.hasExtra("position_abstract")) {
				String intentJobAbstract = intent.getStringExtra("position_abstract");
				arguments.putString("position_abstract", intentJobAbstract);
			}


			JobDetailFragment fragment = new JobDetailFragment();
			fragment.setArguments(arguments);
			// replace swaps out any fragment already in the container, so a re-delivered intent
			// shows the new job instead of stacking.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.position_detail_container, fragment).commit();
		}
	}


	private void leaveActivity() {
		finish();
		// Override the animations to slide back to the previous screen
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// The action bar home button behaves like back, closing the screen with the slide-back
		// animation.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		leaveActivity();
	}

	@Override
	public void onSearchScreenRequested() {
		Intent mainactivity = new Intent(this, SearchScreen.class);
		// CLEAR_TOP removes the activities above an existing SearchScreen, returning to it rather
		// than opening another copy on top.
		mainactivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainactivity);
	}
}
