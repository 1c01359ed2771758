/*
 * Shows one job ad: onCreate reads the job's identifiers from the fragment arguments, and
 * onCreateView loads the ad URL in a web view, sets the favorite toggle from the stored job state
 * and wires the share button. Identifier, global identifier, market and URL are required and
 * rejected when absent; title and abstract are optional and only shape the shared text. The ad
 * URL, after a configured suffix is appended, is also the URL that gets shared and the host
 * against which HTTP auth is answered.
 */
package de.quatetra.applib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ToggleButton;

import de.quatetra.applib.data.DatabaseManager;
import de.quatetra.applib.utils.ResourceUtils;
import de.quatetra.applib.widget.NoZoomControllWebView;

import net.efellows.app.R;

/**
 * A fragment representing a single Job detail screen. It shows the job ad in a
 * web view and offers buttons to mark the job as favorite and to share it.
 */
public class JobDetailFragment extends Fragment {
    /**
     * The job ID this fragment is presenting.
     */
    private String mJobID;
    /**
     * Passed to the database only when the favorite state is written, together with mJobID and
     * mJobMarket.
     */
    private String mJobGlobalID;
    /**
     * Job state is looked up by id and market together, so the same id can exist in different
     * markets.
     */
    private String mJobMarket;
    private String mJobURL;
    private String mJobTitle;
    private String mJobAbstract;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public JobDetailFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // getArguments() must be non-null here; a missing required key throws instead of leaving
        // the fragment half-initialized.
        if (getArguments().containsKey("position_id")) {
            mJobID = getArguments().getString("position_id");
        } else throw new IllegalArgumentException("Job ID is not optional");
        if (getArguments().containsKey("position_global_id")) {
            mJobGlobalID = getArguments().getString("position_global_id");
        } else
            throw new IllegalArgumentException("Global Job ID is not optional");
        if (getArguments().containsKey("position_market")) {
            mJobMarket = getArguments().getString("position_market");
        } else throw new IllegalArgumentException("Job Market is not optional");
        if (getArguments().containsKey("position_url")) {
            mJobURL = getArguments().getString("position_url");
        } else throw new IllegalArgumentException("Job URL is not optional");
        // Title and abstract stay null when absent; the share handler checks for that.
        if (getArguments().containsKey("position_title")) {
            mJobTitle = getArguments().getString("position_title");
        }
        if (getArguments().containsKey("position_abstract")) {
            mJobAbstract = getArguments().getString("position_abstract");
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater
                .inflate(ResourceUtils.getCustomizableLayoutID(getActivity(), "fragment_job_detail"), container,
                        false);
        final Activity activity = getActivity();

        if (mJobURL != null) {
            // append the configured suffix to the url
            mJobURL += ResourceUtils.getCustomizableString(activity, "append_to_job_ad_url");

            NoZoomControllWebView webview = (NoZoomControllWebView) rootView.findViewById(R.id.position_detail);
            webview.setWebViewClient(new WebViewClient() {
                // dont actually load the job ad via the webview, open up the default browser activity instead
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the web view from navigating itself, so links inside
                    // the ad open in an external activity.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                                      String realm) {
                    // Handle HTTP Auth if needed, for the job ad's own host only
                    if (!host.equals(Uri.parse(mJobURL).getHost())) {
                        super.onReceivedHttpAuthRequest(view, handler, host, realm);
                        return;
                    }
                    String username = ResourceUtils.getCustomizableString(activity, "credentials_api_user");
                    String password = ResourceUtils.getCustomizableString(activity, "credentials_api_password");
                    Log.d("JobDetailFragement", "opening detail as user " + username + " URL: " + mJobURL);
                    // Answers the challenge with the configured API user and password.
                    handler.proceed(username, password);
                }
            });
            webview.getSettings().setSupportZoom(true);
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            // Initial scale 1 together with overview mode and wide viewport shows the page zoomed
            // out to fit the screen width.
            webview.setInitialScale(1);
            webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.loadUrl(mJobURL);
        }


        final ToggleButton fav = (ToggleButton) rootView.findViewById(R.id.position_detail_bottom_fav);
        // The toggle starts checked only when the stored state for this id and market is FAVORITE;
        // the cast assumes the application class is QuatetraApp.
        fav.setChecked(((QuatetraApp) getActivity().getApplication()).getDatabseManager()
                .getJobState(mJobID, mJobMarket) == DatabaseManager.STATE.FAVORITE);
        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton fav = (ToggleButton) v;
                final QuatetraApp application = ((QuatetraApp) activity.getApplication());
                DatabaseManager favoritesManager = application.getDatabseManager();
                // By the time onClick runs the ToggleButton has already flipped, so isChecked() is
                // the new state to store.
                favoritesManager.setJobFavorite(mJobID, mJobGlobalID,
                        mJobMarket, fav.isChecked());


            }
        });

        Button share = (Button) rootView.findViewById(R.id.position_detail_bottom_share);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent sharei = new Intent(Intent.ACTION_SEND);
                sharei.setType("text/plain");
                if (mJobTitle != null) {
                    sharei.putExtra(Intent.EXTRA_TITLE, mJobTitle);
                    sharei.putExtra(Intent.EXTRA_SUBJECT, mJobTitle);
                }
                if (mJobAbstract != null) {
                    sharei.putExtra(Intent.EXTRA_TEXT, mJobAbstract + "\n" + mJobURL);
                } else {
                    sharei.putExtra(Intent.EXTRA_TEXT, mJobURL);
                }
                // Wrapped in a chooser so the user picks the receiving app each time.
                sharei = Intent.createChooser(sharei, getString(R.string.title_jobdetail_share_chooser));
                startActivity(sharei);
            }
        });

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
