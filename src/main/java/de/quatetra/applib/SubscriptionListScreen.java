/*
 * Screen that lists subscribed searches and lets the user open a search's job list, a job's detail
 * and an editor for a subscription. If the loaded layout has a detail container, the screen runs
 * in two-pane mode: fragments are swapped into containers on this screen, and the visibility of
 * those containers records how deep the user has gone. onBackPressed reads that visibility to step
 * back one level. In single-pane mode the same data is sent as Intent extras to JobListScreen or
 * JobDetailScreen. Analytics start and stop reports depend on the "useGoogleAnalytics"
 * customizable flag.
 */
package de.quatetra.applib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import de.quatetra.applib.data.DatabaseManager;
import de.quatetra.applib.data.SearchResult;
import de.quatetra.applib.utils.ResourceUtils;

import net.efellows.app.R;

/**
 * Tells lint not to check whether this activity is declared in the manifest.
 */
@SuppressLint("Registered")
public class SubscriptionListScreen extends FragmentActivity implements
        JobListFragment.Callbacks, SubscriptionEditFragment.Callbacks,
        SubscriptionListFragment.Callbacks, TopbarFragment.Callbacks {

    /**
     * Set only in onCreate, from the layout, and never reset; every selection callback and
     * onBackPressed branch on it.
     */
    private boolean mTwoPane;

    /**
     * The Fragment that displays a market JobList
     */

    private JobListFragment jobListFragment;

    /**
     * Kept so onBackPressed can remove the detail fragment; after the activity is recreated it is
     * null, and the fragment is looked up in its container instead.
     */
    private JobDetailFragment jobDetailFragment;

    /**
     * The editor fragment
     */
    private Fragment subscriptionEditFragment;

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

        // Paired with the stop report in onStop, which checks the same flag.
        if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics")) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }

        // Reuses a topbar already in the container, for example one kept across a configuration
        // change, and creates one only if none is found.
        TopbarFragment topbar = (TopbarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.topbar);

        if (topbar == null) {
            topbar = new TopbarFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.topbar, topbar).commit();
            // Runs the commit at once, so the new topbar is attached before the setters below and
            // before later findFragmentById lookups.
            getSupportFragmentManager().executePendingTransactions();
        }
        topbar.setHomeButtonVisible(true);
        topbar.setSubscriptionsActive(true);
        // A retained instance survives activity recreation, which lets the lookup above find it
        // again.
        topbar.setRetainInstance(true);

    }

    @Override
    protected void onStop() {

        // Stop is reported before super.onStop, mirroring onStart, which reports after
        // super.onStart.
        if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics")) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics")) {
            // Get tracker.
            QuatetraApp application = (QuatetraApp) getApplication();
            // The returned tracker is not stored; the call is made only for its effect.
            application.getTracker();
        }
        // The layout is chosen by name through ResourceUtils, and whichever layout is loaded
        // decides below whether the screen is two-pane.
        setContentView(ResourceUtils.getCustomizableLayoutID(this,
                "activity_subscription_list"));

        if (findViewById(R.id.position_detail_container) != null) {
            // If the detail container view is present, the
            // activity is in two-pane mode.
            mTwoPane = true;

            // Both job containers start hidden, so only the subscription list shows; onBackPressed
            // depends on this starting state.
            findViewById(R.id.position_list_container).setVisibility(View.GONE);
            findViewById(R.id.position_detail_container).setVisibility(
                    View.GONE);
        }

        // Shares the list setup with later intents, so the first launch and a reused activity both
        // get a fresh list fragment.
        onNewIntent(getIntent());

        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The list fragment gets an empty argument bundle.
        Bundle arguments = new Bundle();

        SubscriptionListFragment fragment = new SubscriptionListFragment();
        fragment.setArguments(arguments);

        // make sure that the list is visible
        findViewById(R.id.subscription_list_container).setVisibility(
                View.VISIBLE);
        // replace discards any earlier list fragment in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.subscription_list_container, fragment).commit();
    }

    @Override
    public void onSearchSelected(String searchID) {
        // Looks up the stored parameters of the search; if none are found, only the ID and the
        // fixed flags are passed on.
        final DatabaseManager favMgr = ((QuatetraApp) getApplication())
                .getDatabseManager();
        final DatabaseManager.SubscribedSearchParam subscribedSearchParams = favMgr
                .getSubscribedSearchParameters(searchID);

        if (mTwoPane) {
            // These keys and flags match the Intent extras sent in the single-pane branch below,
            // except that only the Intent also carries TopbarFragment.ARG_IS_SUBSC.
            Bundle arguments = new Bundle();
            arguments.putString("searchid", searchID);
            arguments.putBoolean("isSubscribed", true);
            arguments.putBoolean("nosubscribe", true);
            arguments.putBoolean("onlyNewJobAdds", false);

            if (subscribedSearchParams != null) {

                // A missing label is only logged; the null is still stored under "label".
                if (subscribedSearchParams.getLabel() == null) {
                    Log.w("SubscriptionListScreen",
                            "Subscribed search to display has null label");
                }
                arguments.putString("label",
                        subscribedSearchParams.getLabel());
                if (subscribedSearchParams != null) {
                    arguments.putString("jobarea",
                            subscribedSearchParams.getWhat());
                    arguments.putString("location",
                            subscribedSearchParams.getWhere());
                    arguments.putStringArray("categories",
                            subscribedSearchParams.getCategories());
                    arguments.putString("date",
                            subscribedSearchParams.getDate());
                }
            }
            jobListFragment = new JobListFragment();
            jobListFragment.setArguments(arguments);
            // The job list container is shown beside the subscription list, which stays visible in
            // this branch; onBackPressed then takes its second case.
            final View positionListContainer = findViewById(R.id.position_list_container);
            positionListContainer.setVisibility(View.VISIBLE);

            // Closes any open soft keyboard, using the job list container's window token.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(positionListContainer.getWindowToken(),
                    0);

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right)
                    .replace(R.id.position_list_container, jobListFragment).commit();

        } else {

            final Intent resultListIntent = new Intent(this,
                    JobListScreen.class);
            resultListIntent.putExtra(TopbarFragment.ARG_IS_SUBSC, true);
            resultListIntent.putExtra("searchid", searchID);
            resultListIntent.putExtra("isSubscribed", true);
            resultListIntent.putExtra("nosubscribe", true);
            resultListIntent.putExtra("onlyNewJobAdds", false);

            if (subscribedSearchParams != null) {
                resultListIntent.putExtra("jobarea",
                        subscribedSearchParams.getWhat());
                resultListIntent.putExtra("location",
                        subscribedSearchParams.getWhere());
                resultListIntent.putExtra("categories",
                        subscribedSearchParams.getCategories());
                if (subscribedSearchParams.getLabel() == null) {
                    Log.w("SubscriptionListScreen",
                            "Subscribed search to display has null label");
                }
                resultListIntent.putExtra("label",
                        subscribedSearchParams.getLabel());
                resultListIntent.putExtra("date",
                        subscribedSearchParams.getDate());
            }
            startActivity(resultListIntent);
            // When this customizing flag is set, this screen closes after starting the job list,
            // so Back from the job list does not return here.
            if (ResourceUtils.getCustomizableBoolean(this,
                    "customizing_mainscreen_disablesearch")) {
                finish();
                // Called right after finish so the closing uses a fade instead of the default
                // transition.
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }

        }
    }

    @Override
    public void onPositionSelected(SearchResult.Job job) {
        // In two-pane mode the detail replaces the subscription list on screen. The list container
        // is hidden at the end, and onBackPressed treats that hidden list as the detail level.
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            // The same six job fields are sent under the same keys as Intent extras in the
            // single-pane branch.
            arguments.putString("position_id",
                    job.getId());
            arguments.putString("position_global_id",
                    job.getGlobalid());
            arguments.putString("position_market",
                    job.getMarketId());
            arguments.putString("position_url",
                    job.getUrl());
            arguments.putString("position_title",
                    job.getTitle());
            arguments.putString("position_abstract",
                    job.getCTText());

            jobDetailFragment = new JobDetailFragment();
            jobDetailFragment.setArguments(arguments);

            findViewById(R.id.position_detail_container).setVisibility(
                    View.VISIBLE);

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right,
                            R.anim.slide_out_left)
                    .replace(R.id.position_detail_container, jobDetailFragment)
                    .commit();

            findViewById(R.id.subscription_list_container).setVisibility(
                    View.GONE);
            // Assumes onStart has already attached the topbar, since the result is used without a
            // null check.
            TopbarFragment topbar = (TopbarFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.topbar);
            topbar.setHomeButtonVisible(true);

        } else {
            // In single-pane mode, simply start the position detail
            // activity
            // for the selected position ID.
            Intent detailIntent = new Intent(this, JobDetailScreen.class);
            // Same extras as the two-pane arguments, plus the flag telling the topbar that this
            // flow started from subscriptions.
            detailIntent.putExtra(TopbarFragment.ARG_IS_SUBSC, true);
            detailIntent.putExtra("position_id",
                    job.getId());
            detailIntent.putExtra("position_global_id",
                    job.getGlobalid());
            detailIntent.putExtra("position_market",
                    job.getMarketId());
            detailIntent.putExtra("position_url",
                    job.getUrl());
            detailIntent.putExtra("position_title",
                    job.getTitle());
            detailIntent.putExtra("position_abstract",
                    job.getCTText());
            startActivity(detailIntent);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see de.quatetra.applib.TopbarFragment.Callbacks#onSearchScreenRequested()
     */
    @Override
    public void onSearchScreenRequested() {

        final Intent mainactivity = new Intent(this, SearchScreen.class);
        // With CLEAR_TOP, if a SearchScreen is already in the task, the activities above it,
        // including this one, are finished and it comes to the front instead of a new copy being
        // stacked.
        mainactivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainactivity);

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.FragmentActivity#onOptionsItemSelected(android
     * .view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the item as handled; the home item routes to onBackPressed, so the up button
        // steps back through the panes exactly like the Back key.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Two-pane Back undoes one level at a time, based on container visibility. For example,
        // after a search and then a job are selected, the subscription list is GONE and both job
        // containers are VISIBLE. The first Back takes the first case and closes the detail. The
        // second takes the second case and closes the job list. Only the third reaches finish.
        if (mTwoPane) {

            final View listContainer = findViewById(R.id.subscription_list_container);
            final View joblistContainer = findViewById(R.id.position_list_container);
            final View jobdetailContainer = findViewById(R.id.position_detail_container);
            if (listContainer.getVisibility() == View.GONE) {
                // Covers recreation, when the field is null but the fragment still sits in its
                // container.
                if (jobDetailFragment == null) {
                    jobDetailFragment = (JobDetailFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.position_detail_container);
                }
                if (jobDetailFragment != null) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_right,
                                    R.anim.slide_out_left)
                            .remove(jobDetailFragment).commit();
                }
                listContainer.setVisibility(View.VISIBLE);
                // The slide-out animation is started on the container before it is hidden, so the
                // removal is animated rather than instant.
                jobdetailContainer.startAnimation(AnimationUtils.loadAnimation(
                        this, R.anim.slide_out_right));
                jobdetailContainer.setVisibility(View.GONE);
                // Returning here keeps the activity open; falling through would finish it.
                return;
            } else if (joblistContainer.getVisibility() == View.VISIBLE) {
                // Same recreation fallback as for the detail fragment.
                if (jobListFragment == null) {
                    jobListFragment = (JobListFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.position_list_container);
                }
                if (jobListFragment != null) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_right,
                                    R.anim.slide_out_left)
                            .remove(jobListFragment).commit();
                }
                listContainer.setVisibility(View.VISIBLE);
                joblistContainer.startAnimation(AnimationUtils
                        .loadAnimation(this, R.anim.slide_out_right));
                joblistContainer.setVisibility(View.GONE);
                // Back has been used up by closing the job list, so the activity stays open.
                return;
            }

        }

        // if on 1-pane stage or left at the top level of favorites
        // simply leave the Activity
        finish();
        // Fades this screen out instead of using the default transition.
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

    }

    /*
     * (non-Javadoc)
     *
     * @see de.quatetra.applib.SubscriptionListFragment.Callbacks#
     * onEditSubscription(java.lang.String)
     */
    @Override
    public void onEditSubscription(String searchId) {

        // The editor gets only the search ID under "id" and loads the rest itself.
        Bundle bundle = new Bundle();
        bundle.putString("id", searchId);

        subscriptionEditFragment = new SubscriptionEditFragment();
        subscriptionEditFragment.setArguments(bundle);

        // Shown here and hidden again only by onSubscriptionEditCanceled.
        findViewById(R.id.subscription_edit_container).setVisibility(
                View.VISIBLE);

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
                .replace(R.id.subscription_edit_container,
                        subscriptionEditFragment).commit();

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.quatetra.applib.SubscriptionEditFragment.Callbacks#onSubscriptionDeleted
     * ()
     */
    @Override
    public void onSubscriptionDeleted() {
        // After a delete the editor closes and the screen goes back one level, the same as the Back key.
        onSubscriptionEditCanceled();
        // In single-pane mode this finishes the screen, because onBackPressed has no pane to
        // close.
        onBackPressed();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.quatetra.applib.SubscriptionEditFragment.Callbacks#onSubscriptionEditCanceled
     * ()
     */
    @Override
    public void onSubscriptionEditCanceled() {
        // After recreation the field is null, so the editor is looked up in its container.
        if (subscriptionEditFragment == null) {
            subscriptionEditFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.subscription_edit_container);
        }
        // If no editor fragment exists, nothing is removed, but the container below is still
        // animated and hidden.
        if (subscriptionEditFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_top,
                            R.anim.slide_out_top)
                    .remove(subscriptionEditFragment).commit();
        }
        final View subscriptionEditContainer = findViewById(R.id.subscription_edit_container);
        subscriptionEditContainer.startAnimation(AnimationUtils
                .loadAnimation(this, R.anim.slide_out_top));
        // Hidden after the animation starts, matching the pattern used in onBackPressed.
        subscriptionEditContainer.setVisibility(View.GONE);

    }

}
