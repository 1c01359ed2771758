package de.quatetra.applib;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.quatetra.applib.data.API;

import java.util.concurrent.Callable;

import net.efellows.app.R;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Helpers of the job list, favourites and job alert tests. */
abstract class JobsTestBase extends AppTestBase {

	/** Loads the meta of market karriere (registering this device) as StartScreen does; returns an activity for API calls. */
	static Activity useKarriere() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		app().setMeta(new API().getMeta(a, "karriere"), "karriere");
		return a;
	}

	/** The job list of a search as SearchScreen opens it. */
	static Intent searchIntent(String what, String where) {
		Intent i = new Intent(app(), JobListScreen.class);
		i.putExtra(TopbarFragment.ARG_IS_SEARCH, true);
		i.putExtra("jobarea", what);
		i.putExtra("location", where);
		i.putExtra("categories", new String[0]);
		return i;
	}

	static JobListScreen search(String what, String where) throws Exception {
		return loaded(AppTestBase.<JobListScreen>launch(searchIntent(what, where)));
	}

	/** Waits until the job list of the screen shows its data, not only the spinner row. */
	static <T extends FragmentActivity> T loaded(final T screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListAdapter a = list(screen);
				return a.getCount() > 0 && a.getItemViewType(0) != 1;
			}
		});
		Shadows.shadowOf(Looper.getMainLooper()).idle(); // lays the rows out
		return screen;
	}

	static ListFragment fragment(FragmentActivity screen, int container) {
		return (ListFragment) screen.getSupportFragmentManager().findFragmentById(container);
	}

	static ListAdapter list(FragmentActivity screen) {
		return fragment(screen, R.id.position_list).getListAdapter();
	}

	static View row(ListAdapter a, int position) {
		return a.getView(position, null, new ListView(app()));
	}

	/** Resource id of the new/read/favourite mark of a job row. */
	static int mark(ListAdapter a, int position) {
		return Shadows.shadowOf(((ImageView) row(a, position).findViewById(R.id.left_image)).getDrawable()).getCreatedFromResId();
	}

}
