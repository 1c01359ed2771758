/*
 * Displays a static HTML page, read from a raw resource, in a web view, with a top bar in its
 * "about" state. onCreate inflates the layout. It reads the whole resource through loadHtmlContent
 * and hands the text to the web view; if reading fails, the page becomes a short error document
 * instead. onStart makes sure a TopbarFragment occupies the topbar container and configures it.
 * The top bar reports back through the Callbacks methods, here onSearchScreenRequested.
 */
package de.quatetra.applib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import de.quatetra.applib.utils.ResourceUtils;
import de.quatetra.applib.widget.NoZoomControllWebView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import net.efellows.app.R;

public class AboutScreen extends FragmentActivity implements TopbarFragment.Callbacks {

    @SuppressLint("Registered")
    protected static final String TAG = AboutScreen.class.getName();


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
        // The layout ID comes from ResourceUtils by the name "activity_about_screen". Whatever
        // layout it resolves to must contain about_webview and topbar, because the lookups below
        // cast without null checks.
        setContentView(ResourceUtils.getCustomizableLayoutID(this, "activity_about_screen"));

        // The layout must declare this exact widget class, or the cast throws ClassCastException.
        final NoZoomControllWebView web = (NoZoomControllWebView) findViewById(R.id.about_webview);
        web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        web.getSettings().setSupportZoom(true);

        try {
            // A base URL is supplied so that relative links in the page resolve against it; the
            // history URL is left null.
            web.loadDataWithBaseURL("http://portal.example", loadHtmlContent().toString(), "text/html", "UTF-8", null);
        } catch (IOException e) {
            Log.e(TAG, "cannot load html content", e);
            displayError("internal error");
        }

        // The launch intent is routed through onNewIntent, the same path a later intent to a
        // running instance would take.
        onNewIntent(getIntent());
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    @Override
    public void onStart() {
        super.onStart();
        // After a configuration change the manager may already hold the fragment, so a new one is
        // only created when none is found.
        TopbarFragment topbarFragment = (TopbarFragment) getSupportFragmentManager().findFragmentById(R.id.topbar);
        if (topbarFragment == null) {
            topbarFragment = new TopbarFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.topbar, topbarFragment).commit();
            // commit() is asynchronous, so the pending transaction is applied right away, before
            // the fragment is configured below.
            getSupportFragmentManager().executePendingTransactions();
        }
        topbarFragment.setHomeButtonVisible(true);
        topbarFragment.setAboutActive(true);
        // Keeps the fragment instance across configuration changes instead of recreating it.
        topbarFragment.setRetainInstance(true);
    }

    private void displayError(String errorMessage) {
        final WebView web = (WebView) findViewById(R.id.about_webview);
        web.loadData("<html><body>" + errorMessage + "</body></html>", "text/html", "UTF-8");
    }

    /**
     * Reads the entire raw resource in chunks of up to 255 chars, using the platform default
     * charset. The loop ends when read returns -1 at end of stream. The reader is closed in
     * finally even if a read throws, and the IOException then propagates to onCreate.
     */
    private StringBuilder loadHtmlContent() throws IOException {
        @SuppressWarnings("ResourceType")
        final Reader reader = new InputStreamReader(getResources().openRawResource(R.raw.about));
        final StringBuilder htmlcontent = new StringBuilder();
        final char buffer[] = new char[255];
        int read;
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
    public void onSearchScreenRequested() {
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing SearchScreen in the task has the activities
        // above it, including this one, cleared, instead of a new copy being stacked.
        final Intent mainactivity = new Intent(this, SearchScreen.class);
        mainactivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainactivity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The action bar's home/up button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
