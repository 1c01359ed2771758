/*
 * Launches the start screen under different stored preferences and server states and checks which
 * screen, dialog or toast follows. Launches pass state to each other through shared preferences:
 * the last market, the start count, the start at which the rating prompt shows next, and the
 * registration for each market. dialog(n) counts every dialog shown during a test, so the numbers
 * keep rising across launches within one test. The registration test reads the server's request
 * log from System.out to count its calls.
 */
package de.quatetra.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import de.quatetra.applib.data.API;
import de.quatetra.stubserver.JobMarketServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.efellows.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the rating prompt, with the rules they rest on. */
public class StartScreenTest extends AppTestBase {

	@Test
	public void firstStartChoosesMarketThenStoredMarketOpensSearch() throws Exception {
		StartScreen start = launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		// A first start with no stored market routes to the market choice, finishes itself and
		// loads no meta, yet it already registers with the server.
		assertEquals(ChooseMarketScreen.class.getName(), nextStarted(start).getComponent().getClassName());
		assertTrue(start.isFinishing());
		assertNull(app().getMeta());
		assertNotNull(prefs("jobwareapikarriere").getString("reg", null));

		// A stored previous market makes the start load that market's meta and open the search
		// directly.
		prefs("startscreen_prefs").edit().putString("previousMarket", "karriere-praxis").commit();
		start = launch(new Intent(app(), StartScreen.class));
		assertEquals(SearchScreen.class.getName(), nextStarted(start).getComponent().getClassName());
		assertEquals("karriere-praxis", app().getCurrentJobmarket());
		// The first category label comes from the second market's meta, which shows that this
		// market's data was loaded.
		assertEquals("Fachrichtung", app().getMeta().getCategories().iterator().next().getLabel());
	}

	@Test
	public void unreachableServerAndOfflineShowDialogs() throws Exception {
		// With the server down the start shows a connection error, and confirming it closes the
		// start without opening another screen.
		JobMarketServer.stop();
		StartScreen start = launch(new Intent(app(), StartScreen.class));
		AlertDialog error = dialog(1);
		assertEquals(app().getString(R.string.cannot_connect_to_server), shadowOf(error).getMessage());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.isFinishing());
		assertNull(shadowOf(start).getNextStartedActivity());

		// A null active network means offline, and two dialogs with the same message follow; they
		// are numbers 2 and 3 because the first dialog stays in the shown list.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch(new Intent(app(), StartScreen.class));
		assertEquals(app().getString(R.string.no_network_connection), shadowOf(dialog(2)).getMessage()); // offline
		assertEquals(app().getString(R.string.no_network_connection), shadowOf(dialog(3)).getMessage()); // error
	}

	@Test
	public void incompatibleVersionOpensStorePageWithMessage() throws Exception {
		// The served copy marks this version as incompatible, so the start opens the store page
		// for this package and shows the update message both as a dialog and as a toast.
		change(serveCopy(), "version|V_1_1|COMPATIBLE", "version|V_1_1|INCOMPATIBLE");
		try {
			StartScreen start = launch(new Intent(app(), StartScreen.class));
			Intent store = nextStarted(start);
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
			String message = app().getString(R.string.error_start_update_required);
			assertEquals(message, shadowOf(dialog(1)).getMessage());
			assertEquals(message, ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(start).getNextStartedActivity());
		} finally {
			// The server is stopped in finally, so this happens even when an assertion fails.
			JobMarketServer.stop();
		}
	}

	@Test
	public void nextScreenExtraOpensFavouritesMarketChoiceOrSubscriptions() throws Exception {
		// With this flag set no rating prompt comes in the way of the routing; a Yes on the prompt
		// stores the same flag.
		prefs("startscreen_prefs").edit().putBoolean("marketnotifiec", true).commit();
		assertEquals(FavListScreen.class.getName(), nextStarted(startWith(1, null)).getComponent().getClassName());

		NewJobAdds two = new NewJobAdds();
		two.addToMap("karriere", 2);
		two.addToMap("karriere-praxis", 1);
		// With new ads in two markets the start routes to the market choice and passes the counts
		// on.
		Intent choose = nextStarted(startWith(2, two));
		assertEquals(ChooseMarketScreen.class.getName(), choose.getComponent().getClassName());
		assertEquals(1, ((NewJobAdds) choose.getParcelableExtra("newAddsCount")).getCountForMarket("karriere-praxis"));

		NewJobAdds one = new NewJobAdds();
		one.addToMap("karriere", 2);
		// With new ads in only one market it opens the job alerts instead.
		assertEquals(SubscriptionListScreen.class.getName(), nextStarted(startWith(2, one)).getComponent().getClassName());
	}

	@Test
	public void ratingPromptYesOpensStoreAndIsNotShownAgain() throws Exception {
		SharedPreferences prefs = prefs("startscreen_prefs");
		// A stored count of 2 makes this launch the third start, which asks for a rating when no
		// notifyat value is stored.
		prefs.edit().putInt("startcount", 2).commit();
		StartScreen start = launch(new Intent(app(), StartScreen.class));
		AlertDialog prompt = dialog(1);
		assertEquals(app().getString(R.string.ratingdlg_msg), shadowOf(prompt).getMessage());
		assertNull(shadowOf(start).getNextStartedActivity());

		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Started activities are read back in order: the store page first, then the market choice
		// that the start goes on to.
		assertEquals("market://details?id=" + app().getPackageName(), shadowOf(start).getNextStartedActivity().getDataString());
		assertEquals(ChooseMarketScreen.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs.getBoolean("marketnotifiec", false));

		prefs.edit().putInt("startcount", 5).commit();
		start = launch(new Intent(app(), StartScreen.class));
		assertEquals(ChooseMarketScreen.class.getName(), nextStarted(start).getComponent().getClassName());
		// Still only the first dialog: after Yes the prompt is not shown again, not even on a
		// later start.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void ratingLaterAsksThreeStartsLaterAndNeverStopsAsking() throws Exception {
		SharedPreferences prefs = prefs("startscreen_prefs");
		prefs.edit().putInt("startcount", 2).commit();
		StartScreen start = launch(new Intent(app(), StartScreen.class));
		AlertDialog prompt = dialog(1);
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(ChooseMarketScreen.class.getName(), nextStarted(start).getComponent().getClassName());
		// Later stores 6, three starts after this third one.
		assertEquals(6, prefs.getInt("notifyat", 0));

		start = launch(new Intent(app(), StartScreen.class)); // 4th start: no prompt
		assertEquals(ChooseMarketScreen.class.getName(), nextStarted(start).getComponent().getClassName());
		// The fourth start is still below 6, so no prompt appears.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		prefs.edit().putInt("startcount", 5).commit();
		start = launch(new Intent(app(), StartScreen.class)); // 6th start: asked again
		prompt = dialog(2);
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(ChooseMarketScreen.class.getName(), nextStarted(start).getComponent().getClassName());
		// No stores Integer.MAX_VALUE, which no start count reaches.
		assertEquals(Integer.MAX_VALUE, prefs.getInt("notifyat", 0));

		// dismissed with Back or a touch outside: the start goes on
		prefs.edit().putInt("notifyat", 3).commit();
		start = launch(new Intent(app(), StartScreen.class));
		// A notifyat of 3 is below the current count, so the prompt shows; cancelling it must not
		// stop the routing.
		dialog(3).cancel();
		assertEquals(ChooseMarketScreen.class.getName(), nextStarted(start).getComponent().getClassName());
	}

	@Test
	public void registrationIsSentOnlyWhenIdOrTokenTransferIsMissing() throws Exception {
		SharedPreferences market = prefs("jobwareapikarriere");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The server prints every request it answers, so capturing System.out gives a log of
		// requests to count in.
		System.setOut(new PrintStream(log, true)); // the server prints each request it answered
		try {
			StartScreen start = launch(new Intent(app(), StartScreen.class));
			nextStarted(start);
			String id = market.getString("reg", null);
			assertNotNull(id);
			assertTrue(market.getBoolean("pushTokenTransfered", false));
			assertTrue(prefs("jobwareapicommon").getString("push", "").length() > 0);

			// With the id and the token transfer both stored, connect makes no call to the
			// register endpoint.
			app().setUpdateRegistrationNeeded("karriere", true); // all present: no register call
			assertTrue(new API().connect(start, "karriere"));
			// Removing the transfer flag makes connect register again, and the stored id stays the
			// same.
			market.edit().remove("pushTokenTransfered").commit();
			app().setUpdateRegistrationNeeded("karriere", true);
			assertTrue(new API().connect(start, "karriere"));
			assertTrue(market.getBoolean("pushTokenTransfered", false));
			assertEquals(id, market.getString("reg", null));
			app().setUpdateRegistrationNeeded("karriere", true); // its check request follows the register above
			assertTrue(new API().connect(start, "karriere"));
			// Splitting with limit -1 keeps a trailing empty piece, so the number of pieces minus
			// one counts every occurrence; the register calls of the first start and of the
			// connect after the flag was removed give 2.
			assertEquals(2, log.toString("UTF-8").split("GET /api/register 200", -1).length - 1);
		} finally {
			System.setOut(out);
		}
	}

	private static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static StartScreen startWith(int nextScreen, NewJobAdds counts) throws Exception {
		return launch(new Intent(app(), StartScreen.class).putExtra("nextscreen", nextScreen).putExtra("newAddsCount", counts));
	}

	/** Waits for the n-th dialog of the test to be shown. */
	private static AlertDialog dialog(int n) throws Exception {
		// The shown list keeps every dialog of the test, so once at least n have been shown the
		// n-th one is at index n - 1.
		waitFor(() -> ShadowDialog.getShownDialogs().size() >= n);
		return (AlertDialog) ShadowDialog.getShownDialogs().get(n - 1);
	}
}
