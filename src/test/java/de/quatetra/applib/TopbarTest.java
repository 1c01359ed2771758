/*
 * Robolectric tests of the about screen and the top bar shared by the screens. The second test
 * runs after PushTest.subscribeToNewJob and checks three things on the search screen: the
 * subscriptions tab label with its count and icon, and which tab is selected. It then checks that
 * each tab click starts its screen, read back as the next started intent rather than a running
 * activity. Only the about screen is actually launched from a click.
 */
package de.quatetra.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import de.quatetra.applib.widget.NoZoomControllWebView;
import de.quatetra.stubserver.JobMarketServer;

import net.efellows.app.R;

import org.junit.Test;

/** The about screen and the top bar. */
public class TopbarTest extends AppTestBase {

	@Test
	public void aboutScreenShowsAboutPage() throws Exception {
		AboutScreen about = launch(new Intent(app(), AboutScreen.class));
		NoZoomControllWebView web = (NoZoomControllWebView) about.findViewById(R.id.about_webview);
		// Robolectric's web view shadow records the data passed to loadDataWithBaseURL, so the
		// page text is checked without rendering it.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("About this app"));
		assertTrue(about.findViewById(R.id.topbar_about).isSelected());
	}

	@Test
	public void topbarCountsNewJobsMarksSectionAndOpensScreens() throws Exception {
		try {
			PushTest.subscribeToNewJob();
			// StartScreen is launched only for the intent it starts next, and that intent is
			// launched as the search screen.
			Activity search = launch(nextStarted(launch(new Intent(app(), StartScreen.class))));
			TextView subscriptions = (TextView) search.findViewById(R.id.topbar_subscriptions);
			// The label is the resource string followed by the count in parentheses, one here,
			// after the subscription made above.
			assertEquals(app().getString(R.string.topbar_subscriptions) + " (1)", subscriptions.getText().toString());
			assertNotNull(subscriptions.getCompoundDrawables()[0]);
			assertTrue(search.findViewById(R.id.topbar_search).isSelected());
			assertFalse(subscriptions.isSelected());
			assertFalse(search.findViewById(R.id.topbar_home).isShown());

			// Favourites and subscriptions are only checked by the class of the intent their tab
			// starts. They are not launched.
			assertEquals(FavListScreen.class.getName(), click(search, R.id.topbar_favorites).getComponent().getClassName());
			assertEquals(SubscriptionListScreen.class.getName(), click(search, R.id.topbar_subscriptions).getComponent().getClassName());
			Activity about = launch(click(search, R.id.topbar_about));
			assertTrue(about.findViewById(R.id.topbar_about).isSelected());
			assertFalse(about.findViewById(R.id.topbar_search).isSelected());
			Intent back = click(about, R.id.topbar_search);
			assertEquals(SearchScreen.class.getName(), back.getComponent().getClassName());
			// The flag is tested with a bit mask because the intent may carry other flags as well.
			assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			about.findViewById(R.id.topbar_home).performClick();
			// The home tab finishes the current screen instead of starting one.
			assertTrue(about.isFinishing());
		} finally {
			// stop() does nothing when no server runs, so this finally block holds even if the
			// subscription step failed early.
			JobMarketServer.stop();
		}
	}

	/**
	 * Each call takes the next started intent off Robolectric's record. It gives null if the click
	 * started no activity.
	 */
	private static Intent click(Activity screen, int button) {
		screen.findViewById(button).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}
}
