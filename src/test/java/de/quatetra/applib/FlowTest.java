package de.quatetra.applib;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FlowTest extends AppTestBase {

	@Test
	public void startThenSearch() throws Exception {
		app().getSharedPreferences("startscreen_prefs", 0).edit().putString("previousMarket", "karriere").commit();
		StartScreen start = Robolectric.buildActivity(StartScreen.class).setup().get();
		Intent next = nextStarted(start);
		assertEquals(SearchScreen.class.getName(), next.getComponent().getClassName());
		SearchScreen search = launch(next);
		search.findViewById(net.efellows.app.R.id.fragment_main_button_search).performClick();
		final JobListScreen list = launch(nextStarted(search));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView lv = (ListView) list.findViewById(android.R.id.list);
				return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 5;
			}
		});
	}
}
