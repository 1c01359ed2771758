/*
 * Hosts the job list and, on layouts that include a detail container, a detail pane beside it,
 * plus an overlay for editing a saved subscription. onCreate detects two-pane mode and then passes
 * the launch intent through onNewIntent. onNewIntent turns the intent extras into arguments for a
 * new JobListFragment and stores them in extras, which onStart later reads to set the topbar's
 * active section. Selecting a job either fills the detail pane or starts JobDetailScreen. The
 * subscription callbacks dim and disable the list while the edit fragment is shown and undo both
 * on cancel.
 */
package de.quatetra.applib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import de.quatetra.applib.data.SearchResult;
import de.quatetra.applib.utils.ResourceUtils;

import net.efellows.app.R;

@SuppressLint("Registered")
public class JobListScreen extends FragmentActivity implements
JobListFragment.Callbacks, SubscriptionEditFragment.Callbacks, TopbarFragment.Callbacks {
	
	/**
	 * The list fragment created by the latest onNewIntent. The subscription callbacks disable and
	 * re-enable it through this reference.
	 */
	private JobListFragment jobListFragment;
	/**
	 * Set only in onCreate, from whether the inflated layout contains the detail container. It
	 * decides both how a selection is shown and what back does.
	 */
	private boolean mTwoPane;
	/**
	 * The edit fragment made by onEditSubscription. It is null after the activity is recreated, so
	 * cancel then looks the fragment up in its container.
	 */
	private SubscriptionEditFragment subscriptionEditFragment;
	/**
	 * Never null once onNewIntent has run, because a missing bundle is replaced by an empty one.
	 * onStart relies on this.
	 */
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
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The layout comes from a customizable resource name, so the chosen layout alone decides
	    // whether two-pane mode is used.
	    setContentView(ResourceUtils.getCustomizableLayoutID(this,"activity_job_list"));
	    
	    if (findViewById(R.id.position_detail_container) != null) {
			// If the detail container view is present, the
			// activity is in two-pane mode.
			mTwoPane = true;
			// The pane stays hidden until a position is selected. onBackPressed hides it again.
			findViewById(R.id.position_detail_container).setVisibility(View.GONE);
		}

		// The launch intent goes through the same path as later intents. This has to happen here,
		// because onStart reads extras, which onNewIntent sets.
		onNewIntent(getIntent());
		// Slides in from the right. leaveActivity uses the mirrored pair.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	
	@Override  
	public void onStart() {
	    super.onStart();
	    
	    // The topbar may already be attached, from the layout or from an earlier onStart, so a new
	    // one is created only when none is found.
	    TopbarFragment topbar = (TopbarFragment) getSupportFragmentManager().findFragmentById(R.id.topbar);
		if(topbar == null) {
			topbar = new TopbarFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.topbar, topbar).commit();
			// Runs the queued replace at once instead of leaving it for later.
			getSupportFragmentManager().executePendingTransactions(); 
		}
	    // When the app starts directly in this screen, the home button is hidden.
	    boolean hideHomeButton = ResourceUtils.getCustomizableBoolean(this, "start_in_joblist_screen");
	    topbar.setHomeButtonVisible(!hideHomeButton);
	    topbar.setRetainInstance(true);
	    
	    // Only the presence of each key matters here, not its value. A favorites extra set to
	    // false still marks favorites as active.
	    if (extras.containsKey(TopbarFragment.ARG_IS_FAV))
			topbar.setFavoritesActive(true);
	    if (extras.containsKey(TopbarFragment.ARG_IS_SEARCH))
			topbar.setSearchActive(true);
	    if (extras.containsKey(TopbarFragment.ARG_IS_SUBSC))
			topbar.setSubscriptionsActive(true);

	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button behaves exactly like back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// In two-pane mode the first back press only hides a visible detail pane. A second press
		// reaches leaveActivity.
		if (mTwoPane) {
			View child = findViewById(R.id.position_detail_container);
			if (child.getVisibility() == View.VISIBLE) {
				child.setVisibility(View.GONE);
				return;
			}
		}
		leaveActivity();
	}

	private void leaveActivity() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override  
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Replaces the stored intent so that getIntent in onPositionSelected sees the newest
	    // topbar flags.
	    setIntent(intent);
	    
	    extras = intent.getExtras();
	    // With an empty bundle the containsKey checks here and in onStart work. Missing strings
	    // come back as null and missing booleans as false.
	    if (extras==null) 
	    	extras = new Bundle();
	    
	    Bundle arguments = new Bundle();
	    // Search-specific arguments are copied only when a searchid is given. The date is added
	    // only when isSubscribed is true.
	    if (extras.containsKey("searchid")) {
			arguments.putString("searchid", extras.getString("searchid"));
			arguments.putBoolean("isSubscribed", extras.getBoolean("isSubscribed"));
			if(extras.getBoolean("isSubscribed"))	arguments.putString("date", extras.getString("date"));
			arguments.putBoolean("onlyNewJobAdds", extras.getBoolean("onlyNewJobAdds"));
		}
	    // These four values are always put, as null when absent, so the list fragment always finds
	    // the keys.
	    arguments.putString("jobarea", extras.getString("jobarea"));
	    arguments.putString("jobareaid", extras.getString("jobareaid"));
	    arguments.putString("location", extras.getString("location"));
	    arguments.putString("locationid", extras.getString("locationid"));
	    if(extras.containsKey("nosubscribe"))
	    	arguments.putBoolean("nosubscribe", extras.getBoolean("nosubscribe"));
	    // A label is copied when present. Without one, a nosubscribe flag only triggers the
	    // warning.
	    if(extras.containsKey("label"))
	    	arguments.putString("label", extras.getString("label"));
	    else
	    	if(extras.containsKey("nosubscribe"))
	    		 Log.w("JobListScreen", "JobListScreen is given ARG_NO_SUBSCRIBE with no ARG_SUBSCRIPTION_LABEL");
	    
	    arguments.putStringArray("categories", extras.getStringArray("categories"));
	    
	    // A new list fragment is built for every intent rather than reusing the old one.
	    jobListFragment = new JobListFragment();
	    jobListFragment.setArguments(arguments);
	    findViewById(R.id.position_list_container).setVisibility(View.VISIBLE);
		getSupportFragmentManager().beginTransaction().replace(R.id.position_list, jobListFragment).commit();
		// The replace runs at once, so onPositionSelected below can find the new list fragment
		// with findFragmentById.
		getSupportFragmentManager().executePendingTransactions();
		
		// Only in two-pane mode does an intent carrying position_id open that job right away. In
		// single-pane mode these extras are ignored.
		if (mTwoPane && intent.hasExtra("position_id")) {
			String id = intent.getStringExtra("position_id"); 
			String gid = intent.getStringExtra("position_global_id");
			String market = intent.getStringExtra("position_market");
			String url = intent.getStringExtra("position_url");
			String title = intent.getStringExtra("position_title");
			String abstract_text = intent.getStringExtra("position_abstract");
			
			onPositionSelected(id, gid, market, url, title, abstract_text);
		}
	}
	
	@Override
	public void onPositionSelected(SearchResult.Job result) {
		// The detail's abstract text is taken from the job's getCTText value.
		onPositionSelected(result.getId(), result.getGlobalid(), result.getMarketId(), result.getUrl(), result.getTitle(), result.getCTText());
	}

	/**
	 * Shows the position with the given ID, either in the detail pane
	 * or in a new detail screen.
	 */
	public void onPositionSelected(String id, String gId, String market, String url, String title, String abstract_text) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("position_id", id);
			arguments.putString("position_global_id", gId);
			arguments.putString("position_market", market);
			arguments.putString("position_url", url);
			// Title and abstract are optional. Their keys are left out when the values are null.
			if(title!=null)	arguments.putString("position_title", title);
			if(abstract_text!=null)	arguments.putString("position_abstract", abstract_text);
			
			findViewById(R.id.position_detail_container).setVisibility(View.VISIBLE);
			JobDetailFragment fragment = new JobDetailFragment();
			fragment.setArguments(arguments);
			// This commit is queued, not executed immediately like the list replace.
			getSupportFragmentManager().beginTransaction().replace(R.id.position_detail_container, fragment).commit();
			
			JobListFragment positionlistfragment = (JobListFragment)getSupportFragmentManager().findFragmentById(R.id.position_list);
			// Assumes the list fragment is already in position_list, which the replace executed in
			// onNewIntent provides.
			positionlistfragment.setSelectedItem(id);
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, JobDetailScreen.class);
			detailIntent.putExtra("position_id", id);
			detailIntent.putExtra("position_global_id", gId);
			detailIntent.putExtra("position_market", market);
			detailIntent.putExtra("position_url", url);
			if(title!=null)	detailIntent.putExtra("position_title", title);
			if(abstract_text!=null)	detailIntent.putExtra("position_abstract", abstract_text);
			
			// Passes on whichever topbar flags the current intent has, as booleans defaulting to
			// false, so the detail screen marks the same section.
			if(getIntent().getExtras()!=null){
				if(getIntent().getExtras().containsKey(TopbarFragment.ARG_IS_FAV))
					detailIntent.putExtra(TopbarFragment.ARG_IS_FAV, getIntent().getBooleanExtra(TopbarFragment.ARG_IS_FAV,false));
				if(getIntent().getExtras().containsKey(TopbarFragment.ARG_IS_SEARCH))
					detailIntent.putExtra(TopbarFragment.ARG_IS_SEARCH, getIntent().getBooleanExtra(TopbarFragment.ARG_IS_SEARCH,false));
				if(getIntent().getExtras().containsKey(TopbarFragment.ARG_IS_SUBSC))
					detailIntent.putExtra(TopbarFragment.ARG_IS_SUBSC, getIntent().getBooleanExtra(TopbarFragment.ARG_IS_SUBSC,false));
			}
			
			startActivity(detailIntent);
		}		
	}
	
    @Override
    public void onSearchScreenRequested() {
    	Intent mainactivity = new Intent(this, SearchScreen.class);
      	// If a SearchScreen is already in the back stack, the activities above it are closed and
      	// that instance is brought to the front.
      	mainactivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(mainactivity);
    }
	@SuppressLint("NewApi")
	@Override
	public void onEditSubscription(String searchID) {
		Log.d("JobListScreen", "user wants to edit subscription #"+searchID);
		
		//add searchID to arguments
		Bundle arguments = new Bundle();
		// The edit fragment reads the subscription under the key "id".
		arguments.putString("id", searchID);
		
		//instantiate fragment and set args
		subscriptionEditFragment = new SubscriptionEditFragment();
		subscriptionEditFragment.setArguments(arguments);
		
		//show fragment in container
		findViewById(R.id.subscription_edit_container).setVisibility(View.VISIBLE);
		
		getSupportFragmentManager().beginTransaction().setCustomAnimations(
				R.anim.slide_in_top, R.anim.slide_out_bottom
				).replace(R.id.subscription_edit_container, subscriptionEditFragment).commit();
		// setAlpha needs Honeycomb or later. On older devices the list is not dimmed but is still
		// disabled below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			//dim list
			findViewById(R.id.position_list).setAlpha(0.3f);
		}
		
		// Blocks list interaction while the overlay is shown. onSubscriptionEditCanceled turns it
		// back on.
		jobListFragment.setDisabled(true);
		
	}
	
	@Override 
	public void onSubscriptionDeleted() {
		Log.d("JobListScreen", "user deleted subscription");
		// Deletion is handled like a back press. In two-pane mode with a visible detail pane this
		// only hides the pane; otherwise the activity finishes.
		onBackPressed();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onSubscriptionEditCanceled() {
		Log.d("JobListScreen", "user canceled editing of subscription");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
		//bring back list
		findViewById(R.id.position_list).setAlpha(1f);
		}
		jobListFragment.setDisabled(false);
		//hide fragment
		if (subscriptionEditFragment==null) 
			subscriptionEditFragment= (SubscriptionEditFragment)getSupportFragmentManager().findFragmentById(R.id.subscription_edit_container);
		if (subscriptionEditFragment != null) {
			getSupportFragmentManager().beginTransaction().setCustomAnimations(
					R.anim.slide_in_top, R.anim.slide_out_top
					).remove(subscriptionEditFragment).commit();
		}
		// Plays the slide-out animation on the container, then hides it so it no longer takes up
		// layout space.
		View container = findViewById(R.id.subscription_edit_container);
		container.startAnimation(AnimationUtils.loadAnimation(JobListScreen.this, R.anim.slide_out_top));
		container.setVisibility(View.GONE);
	}
}
