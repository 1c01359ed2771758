/*
 * Checks the path from the ad splash to the market choice, and from there to the subscriptions or
 * search screen. It also checks that NewJobAdds survives a Parcel. The chosen market's new-job
 * count decides the next screen: with a count the subscriptions list opens, and once that count
 * has been seen, search opens instead.
 */
package de.quatetra.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import net.efellows.app.R;

import org.junit.Test;

/** The ad splash and the market choice, with the new-job counts they pass on. */
public class MarketChoiceTest extends AppTestBase {

	@Test
	public void adScreenShowsAdThenMarketChoice() throws Exception {
		// The ad is loaded into the WebView as data; the screen then starts the market choice and
		// finishes itself.
		AdScreen ad = launch(new Intent(app(), AdScreen.class));
		WebView web = (WebView) ad.findViewById(R.id.ad_webview);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Find your next job."));
		assertEquals(ChooseMarketScreen.class.getName(), nextStarted(ad).getComponent().getClassName());
		assertTrue(ad.isFinishing());
	}

	@Test
	public void chosenMarketWithNewJobsOpensSubscriptionsThenSearch() throws Exception {
		NewJobAdds counts = new NewJobAdds();
		// karriere gets 0 new jobs and karriere-praxis gets 2; a category is selected first so the
		// test can see the choice clear it.
		counts.addToMap("karriere", 0);
		counts.addToMap("karriere-praxis", 2);
		app().setSelectedCategoryValues(new String[] {"11"});
		ChooseMarketScreen screen = launch(new Intent(app(), ChooseMarketScreen.class).putExtra("newAddsCount", counts));
		ListView list = (ListView) screen.findViewById(R.id.marketselection_list);
		shadowOf(list).populateItems();
		assertEquals("Karriere", ((TextView) list.getChildAt(0)).getText().toString());
		// Only a market with a count shows the count before its name, together with an icon on the
		// left.
		assertEquals("2 Praxis", ((TextView) list.getChildAt(1)).getText().toString());
		assertNotNull(((TextView) list.getChildAt(1)).getCompoundDrawables()[0]);

		shadowOf(list).performItemClick(1);
		screen.findViewById(R.id.choose_market_button).performClick();
		assertEquals(SubscriptionListScreen.class.getName(), nextStarted(screen).getComponent().getClassName());
		// Choosing stores the market as the previous one, makes it current, loads its meta and
		// clears the selected categories.
		assertEquals("karriere-praxis", app().getSharedPreferences("startscreen_prefs", 0).getString("previousMarket", null));
		assertEquals("karriere-praxis", app().getCurrentJobmarket());
		assertEquals("Fachrichtung", app().getMeta().getCategories().iterator().next().getLabel());
		assertEquals(0, app().getSelectedCategoryValues().length);

		// its count is now seen: the market opens search
		screen.findViewById(R.id.choose_market_button).performClick();
		// The first click used up the count of 2, so a second click opens search and the row shows
		// the bare name again.
		assertEquals(SearchScreen.class.getName(), nextStarted(screen).getComponent().getClassName());
		shadowOf(list).populateItems();
		assertEquals("Praxis", ((TextView) list.getChildAt(1)).getText().toString());
	}

	@Test
	public void newJobCountsSurviveParcelAndRepeatedMarketAddsToTotal() {
		NewJobAdds counts = new NewJobAdds();
		counts.addToMap("karriere", 2);
		counts.addToMap("karriere-praxis", 1);
		// A repeated market replaces its own entry, leaving karriere at 3, but still adds to the
		// total: 2 + 1 + 3 = 6.
		counts.addToMap("karriere", 3);
		Parcel parcel = Parcel.obtain();
		counts.writeToParcel(parcel, 0);
		// Reading must start where writing began.
		parcel.setDataPosition(0);
		NewJobAdds read = NewJobAdds.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(6, read.getTotalCount());
		assertEquals(3, read.getCountForMarket("karriere"));
		assertEquals(1, read.getCountForMarket("karriere-praxis"));
		// Two markets are present, so several markets count as available.
		assertTrue(read.multipleMarketsAvailable());
	}
}
