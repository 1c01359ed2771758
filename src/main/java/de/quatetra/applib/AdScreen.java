/*
 * Splash screen that shows an HTML ad from a raw resource, waits a customizable time, then moves
 * on and finishes itself. onCreate loads the page synchronously and then starts an AsyncTask. The
 * task sleeps on a background thread, and its onPostExecute on the UI thread picks the next
 * screen. If the customized "customizing_api_jobmarkets" array has entries, the next screen is
 * ChooseMarketScreen; otherwise it is SearchScreen.
 */
package de.quatetra.applib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import de.quatetra.applib.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import net.efellows.app.R;

public class AdScreen extends Activity {

    @SuppressLint("Registered")
    protected static final String TAG = AdScreen.class.getName();

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name through ResourceUtils and must contain ad_webview.
        setContentView(ResourceUtils.getCustomizableLayoutID(this, "activity_ad_screen"));

        final WebView web = (WebView) findViewById(R.id.ad_webview);
        web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        try {
            // Relative links in the ad page resolve against the given base URL.
            web.loadDataWithBaseURL("http://portal.example", loadHtmlContent().toString(), "text/html", "UTF-8", null);
        } catch (final IOException e) {
            Log.e(TAG, "cannot load html content", e);
            displayError("internal error");
        }

        // The waiting happens off the main thread, so the ad stays visible and the UI responsive
        // while the timer runs.
        final AsyncTask<Void, Integer, String> startup = new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(final Void... params) {
                String result = null;
                try {
                    // The value is passed to Thread.sleep as milliseconds; for example, 3000 keeps
                    // the ad on screen for about three seconds.
                    final long sleep = ResourceUtils.getCustomizableInt(AdScreen.this, "customizing_adscreen_time");
                    Thread.sleep(sleep);
                } catch (final InterruptedException e) {
                    // An interruption only cuts the wait short; result stays null, so navigation
                    // still proceeds.
                    Log.w(TAG, "sleep of customizing_adscreen_time interrupted");
                }
                return result;
            }

            @Override
            protected void onPostExecute(final String errorMessage) {
                // A non-null message would be shown in the web view, and the screen would stay
                // open without navigating.
                if (errorMessage != null) {
                    displayError(errorMessage);
                } else {
                    final String[] ids = ResourceUtils.getCustomizableStringArray(AdScreen.this, "customizing_api_jobmarkets");
                    // A null array and an empty array both lead straight to SearchScreen; an array
                    // with, say, two market IDs leads to ChooseMarketScreen.
                    if (ids == null || ids.length <= 0) {
                        // no marketkeys with names have been found ->
                        // switch directly to searchscreen
                        final Intent mainactivity = new Intent(AdScreen.this, SearchScreen.class);
                        startActivity(mainactivity);
                    } else {
                        // marketkeys and marketnames have been found ->
                        // switch to market selection
                        final Intent mainactivity = new Intent(AdScreen.this, ChooseMarketScreen.class);
                        startActivity(mainactivity);
                    }

                    // Finishing means back from the next screen does not return to the splash. The
                    // transition override placed after finish gives the exit a fade.
                    AdScreen.this.finish();
                    AdScreen.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    super.onPostExecute(errorMessage);
                }
            }
        };
        // Starts the wait; onCreate returns immediately, and navigation happens later in
        // onPostExecute.
        startup.execute((Void) null);
        // Fades this screen in on entry.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void displayError(final String errorMessage) {
        final WebView web = (WebView) findViewById(R.id.ad_webview);
        web.loadData("<html><body>" + errorMessage + "</body></html>", "text/html", "UTF-8");
    }

    /**
     * Reads the raw "ad" resource in chunks of up to 255 chars with the default charset until read
     * returns -1, closing the reader in finally.
     */
    private StringBuilder loadHtmlContent() throws IOException {
        @SuppressWarnings("ResourceType")
        final Reader reader = new InputStreamReader(getResources().openRawResource(R.raw.ad));
        final StringBuilder htmlcontent = new StringBuilder();
        final char buffer[] = new char[255];
        int read = 0;
        try {
            while ((read = reader.read(buffer)) > 0) {
                htmlcontent.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }
        return htmlcontent;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_start_screen, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }
}
