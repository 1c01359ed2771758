/*
 * Hosts the job search screen: a topbar and a criteria list, and in a wide layout also a job list
 * pane and a job detail pane. The layout decides the mode, because mTwoPane is set only when it
 * contains position_list_container. onSearch and onPositionSelected either fill those panes with
 * fragments or start JobListScreen and JobDetailScreen with the same keys. onBackPressed unwinds
 * the panes in reverse order, reading the visibility of criteria_list and position_list_container
 * as its state. The fragment fields are caches that may be null after recreation, so code that
 * removes a fragment looks it up again by container id.
 */
package de.quatetra.applib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import de.quatetra.applib.data.SearchResult;
import de.quatetra.applib.utils.ResourceUtils;

import net.efellows.app.R;

/**
 * This activity is a container which contains a {@link TopbarFragment} and a
 * {@link CriteriaListFragment}.
 * 
 * In two-pane mode, in addition to the {@link CriteriaListFragment} a 
 * {@link JobListFragment} and a {@link JobDetailFragment} are added.
 * 
 * The activity makes heavy use of fragments. The list of job items is a {@link JobListFragment} and the view of a single
 * item a {@link JobDetailFragment}.
 * This activity also implements the required {@link JobListFragment.Callbacks} interface
 * to listen for item selections.
 *
 */
@SuppressLint("Registered")
public class SearchScreen extends FragmentActivity implements
		CriteriaListFragment.Callbacks,
		JobListFragment.Callbacks,
		SubscriptionEditFragment.Callbacks,
		TopbarFragment.Callbacks
{
	/**
	 * Set only in onCreate and never cleared; every callback branches on it.
	 */
	private boolean mTwoPane;
	/**
	 * Null after the activity is recreated until a new search fills it; onBackPressed then finds
	 * the fragment in R.id.position_list.
	 */
	private JobListFragment jobListFragment;
	private JobDetailFragment jobDetailFragment;
	private SubscriptionEditFragment subscriptionEditFragment;

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// onStop checks the same flag, so every reported start has a matching stop.
		if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics"))
		{
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}

		TopbarFragment topbar = (TopbarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.topbar);
		
		// A new topbar is added only when the layout holds none; executePendingTransactions runs
		// the commit at once, so the setters below act on an attached fragment.
		if(topbar == null)
		{
			topbar = new TopbarFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.topbar, topbar).commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		
		// The search screen starts without a home button; onPositionSelected shows it and
		// onBackPressed hides it again.
		topbar.setHomeButtonVisible(false);
		topbar.setSearchActive(true);
		topbar.setRetainInstance(true);
	}
	
	@Override
	protected void onStop()
	{
		if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics"))
		{
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}

		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only called for its side effect; the returned tracker is discarded.
		if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics"))
		{
			((QuatetraApp) getApplication()).getTracker();
		}
		
		setContentView(ResourceUtils.getCustomizableLayoutID(this, "activity_criteria_list"));

		if (findViewById(R.id.position_list_container) != null)
		{
			// If the list container view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;
			
			// The list and detail panes start hidden only on a fresh start; with saved state this
			// step is skipped.
			if(savedInstanceState == null)
			{
				findViewById(R.id.position_list_container).setVisibility(View.GONE);
				findViewById(R.id.position_detail_container).setVisibility(View.GONE);
			}
		}
		
		//if no search is allowed, simulate a dummy search so that we show at least somme results
		if(ResourceUtils.getCustomizableBoolean(this, "customizing_mainscreen_disablesearch"))
		{
			// With search disabled, a search with null criteria and no categories runs at once. In
			// single-pane mode this starts JobListScreen and finishes this activity.
			onSearch(null, null, null, null, new String[0]);
		}
	
	}

	@Override
	public void onSearch(String jobArea, String jobAreaID, String location,
			String locationID, String[] selecedCategories)
	{
		if (mTwoPane)
		{
			// In two-pane mode, show the job list as a fragment.
			Bundle arguments = new Bundle();
			// The id keys are put only when not null, so the receiver can test for their presence;
			// the text keys are always put, even when null.
			arguments.putString("jobarea", jobArea);
			
			if(jobAreaID != null)
			{
				arguments.putString("jobareaid", jobAreaID);
			}
			
			arguments.putString("location", location);
			
			if(locationID != null)
			{
				arguments.putString("locationid", locationID);
			}
			
			arguments.putStringArray("categories", selecedCategories);
			
			jobListFragment = new JobListFragment();
			jobListFragment.setArguments(arguments);
			
			View layout = findViewById(R.id.position_list_container);
			layout.setVisibility(View.VISIBLE);
			
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// The list container's window token is used because it is on screen by now.
			imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);

			// put new list to view
			getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
					.replace(R.id.position_list, jobListFragment).commit();
			
			//remove the criteria-list if it should not be shown
			if(ResourceUtils.getCustomizableBoolean(this, "customizing_mainscreen_disablesearch"))
			{
				findViewById(R.id.criteria_list).setVisibility(View.GONE);
			}

		} else
		{
			// In single-pane mode, search should be performed by anew activity.
			Intent detailIntent = new Intent(this, JobListScreen.class);
			// The keys match those of the two-pane arguments, so JobListScreen reads the same
			// names as JobListFragment.
			detailIntent.putExtra(TopbarFragment.ARG_IS_SEARCH, true);
			detailIntent.putExtra("jobarea", jobArea);
			
			if(jobAreaID != null)
			{
				detailIntent.putExtra("jobareaid", jobAreaID);
			}
			
			detailIntent.putExtra("location", location);
			
			if(locationID != null)
			{
				detailIntent.putExtra("locationid", locationID);
			}
			
			detailIntent.putExtra("categories", selecedCategories);
			startActivity(detailIntent);
			
			//remove the criteria-list as we won't return here
			if(ResourceUtils.getCustomizableBoolean(this, "customizing_mainscreen_disablesearch"))
			{
				// With search disabled, nothing would bring the user back here, so the activity
				// closes itself.
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPositionSelected(SearchResult.Job job)
	{
		if (mTwoPane)
		{
			// In two-pane mode, show the job details as a fragment.
			Bundle arguments = new Bundle();
			// Both branches pass the same six position keys, taken from the job in the same order.
			arguments.putString("position_id", job.getId());
			arguments.putString("position_global_id", job.getGlobalid());
			arguments.putString("position_market", job.getMarketId());
			arguments.putString("position_url", job.getUrl());
			arguments.putString("position_title", job.getTitle());
			arguments.putString("position_abstract", job.getCTText());
			jobDetailFragment = new JobDetailFragment();
			jobDetailFragment.setArguments(arguments);
			
			// Selecting a job hides the criteria list, so the list and the detail pane share the
			// screen.
			View layout = findViewById(R.id.position_detail_container);
			layout.setVisibility(View.VISIBLE);

			getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
					.replace(R.id.position_detail_container, jobDetailFragment).commit();

			// remove criterialist
			findViewById(R.id.criteria_list).setVisibility(View.GONE);

			// show homebutton
			TopbarFragment f = (TopbarFragment) getSupportFragmentManager()
					.findFragmentById(R.id.topbar);
			f.setHomeButtonVisible(true);

		} else
		{
			// In single-pane mode, list the item details using a new activity.
			Intent detailIntent = new Intent(this, JobDetailScreen.class);
			detailIntent.putExtra(TopbarFragment.ARG_IS_SEARCH, true);
			detailIntent.putExtra("position_id", job.getId());
			detailIntent.putExtra("position_global_id", job.getGlobalid());
			detailIntent.putExtra("position_market", job.getMarketId());
			detailIntent.putExtra("position_url", job.getUrl());
			detailIntent.putExtra("position_title", job.getTitle());
			detailIntent.putExtra("position_abstract", job.getCTText());
			startActivity(detailIntent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		
		// The home button behaves exactly like the back key, which unwinds the panes.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			ret = true;
		} else
		{
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}

	@Override
	public void onBackPressed()
	{
		// Back works as a small state machine. Take a search followed by a selection. The first
		// back removes the detail fragment and shows the criteria again. The second removes the
		// list and hides the home button. The third leaves the activity.
		if (mTwoPane)
		{
			View leftlayout = findViewById(R.id.criteria_list);
			View middlelayout = findViewById(R.id.position_list_container);
			View rightlayout = findViewById(R.id.position_detail_container);
			
			// A hidden criteria list means a detail pane is open, because only onPositionSelected
			// hides it while search is enabled.
			if (leftlayout.getVisibility() == View.GONE)
			{
				if(jobDetailFragment == null)
				{
					jobDetailFragment = (JobDetailFragment) getSupportFragmentManager().findFragmentById(R.id.position_detail_container);
				}
				
				if (jobDetailFragment != null)
				{
					getSupportFragmentManager().beginTransaction()
							.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
							.remove(jobDetailFragment).commit();
				}
				
				leftlayout.setVisibility(View.VISIBLE);
				// The visibility change is set right after the animation starts on the pane.
				rightlayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
				rightlayout.setVisibility(View.GONE);
			} 
			else if (middlelayout.getVisibility() == View.VISIBLE)
			{
				//search should be allowed
				if(!ResourceUtils.getCustomizableBoolean(this, "customizing_mainscreen_disablesearch"))
				{
					if(jobListFragment == null)
					{
						jobListFragment = (JobListFragment) getSupportFragmentManager().findFragmentById(R.id.position_list);
					}
					
					if (jobListFragment != null)
					{
						getSupportFragmentManager().beginTransaction()
								.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
								.remove(jobListFragment).commit();
					}
					
					leftlayout.setVisibility(View.VISIBLE);
					middlelayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
					middlelayout.setVisibility(View.GONE);
	
					// remove homebutton
					TopbarFragment f = (TopbarFragment) getSupportFragmentManager().findFragmentById(R.id.topbar);
					f.setHomeButtonVisible(false);
				}
			}
			else
			{
				super.onBackPressed();
			}
		} 
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onSearchScreenRequested()
	{
		// Shows the criteria again and hides the detail pane without removing its fragment;
		// nothing happens in single-pane mode or while the criteria list is visible.
		if (mTwoPane)
		{
			View leftlayout = findViewById(R.id.criteria_list);
			View rightlayout = findViewById(R.id.position_detail_container);
			
			if (leftlayout.getVisibility() == View.GONE)
			{
				leftlayout.setVisibility(View.VISIBLE);
				rightlayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onEditSubscription(String id)
	{
		// Each call builds a new fragment for the given subscription id and replaces any earlier
		// one in subscription_edit_container.
		Bundle arguments = new Bundle();
		arguments.putString("id", id);
		subscriptionEditFragment = new SubscriptionEditFragment();
		subscriptionEditFragment.setArguments(arguments);

		View layout = findViewById(R.id.subscription_edit_container);
		layout.setVisibility(View.VISIBLE);

		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
				.replace(R.id.subscription_edit_container, subscriptionEditFragment).commit();
	}

	@Override
	public void onSubscriptionDeleted()
	{
		// remove Fragment and set screen back to old state
		onSubscriptionEditCanceled();
	}

	@Override
	public void onSubscriptionEditCanceled()
	{
		// remove fragment
		if (subscriptionEditFragment == null)
		{
			// Recovers the fragment from its container after recreation, when the field is null.
			subscriptionEditFragment = (SubscriptionEditFragment) getSupportFragmentManager()
					.findFragmentById(R.id.subscription_edit_container);
		}

		if (subscriptionEditFragment != null)
		{
			getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top)
					.remove(subscriptionEditFragment).commit();
		}

		// start slide-animation and hide layout
		View rightlayout = findViewById(R.id.subscription_edit_container);
		// The container is animated out and hidden even when no fragment was found to remove.
		rightlayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_top));
		rightlayout.setVisibility(View.GONE);
	}
	
}
