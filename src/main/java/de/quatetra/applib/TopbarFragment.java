/*
 * Builds a screen's top navigation bar and keeps its marked section in step with the host
 * activity. The host must implement Callbacks, because onAttach casts it and the search button
 * reports through it. The other section buttons start their screens directly through ScreenOpener.
 * The five flags may be set at any time through the setters, and updateViews pushes them onto the
 * views; onCreateView also runs it once the views exist. Each onResume rewrites the subscriptions
 * label from the app's count of new ads.
 */
package de.quatetra.applib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.quatetra.applib.utils.ResourceUtils;

import net.efellows.app.R;

/**
 * The bar on top of every screen: home (back), search, favourites, subscriptions with the count of
 * new ads, and about. The section of the current screen is marked.
 */
public class TopbarFragment extends Fragment {

	/** Intent extras telling which section a screen belongs to. */
	public static final String ARG_IS_FAV = "is_fav";
	public static final String ARG_IS_SEARCH = "is_search";
	public static final String ARG_IS_SUBSC = "is_subsc";

	/**
	 * Search is the only section the host opens itself; the fragment does not know how the search
	 * screen is shown.
	 */
	public interface Callbacks {
		public void onSearchScreenRequested();
	}

	private Callbacks mCallbacks;
	private boolean homeVisible;
	private boolean searchActive, favoritesActive, subscriptionsActive, aboutActive;
	private View home;
	private Button search, favorites, subscriptions, about;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws a ClassCastException when the host activity does not implement
		// Callbacks.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(), "fragment_topbar"), container, false);
		home = v.findViewById(R.id.topbar_home);
		search = (Button) v.findViewById(R.id.topbar_search);
		favorites = (Button) v.findViewById(R.id.topbar_favorites);
		subscriptions = (Button) v.findViewById(R.id.topbar_subscriptions);
		about = (Button) v.findViewById(R.id.topbar_about);

		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Home acts as Back, so it returns to whatever screen lies below rather than to a
				// fixed start screen.
				getActivity().onBackPressed();
			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mCallbacks.onSearchScreenRequested();
			}
		});
		// Each section button gets its own ScreenOpener holding the target class.
		favorites.setOnClickListener(new ScreenOpener(FavListScreen.class));
		subscriptions.setOnClickListener(new ScreenOpener(SubscriptionListScreen.class));
		about.setOnClickListener(new ScreenOpener(AboutScreen.class));
		// Applies flags that were set before the view existed.
		updateViews();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The count is read again on every resume, so it follows changes made while another screen
		// was in front.
		int count = ((QuatetraApp) getActivity().getApplication()).getCountOfNewAds();
		String label = getString(R.string.topbar_subscriptions);
		// Example: a count of 3 gives the label followed by " (3)" and the push icon on the left;
		// 0 gives the bare label and no icon, since drawable id 0 means none.
		subscriptions.setText(count > 0 ? label + " (" + count + ")" : label);
		subscriptions.setCompoundDrawablesWithIntrinsicBounds(count > 0 ? R.drawable.navbarbtnpushactive : 0, 0, 0, 0);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to an activity it has left.
		mCallbacks = null;
	}

	public void setHomeButtonVisible(boolean visible) {
		homeVisible = visible;
		updateViews();
	}

	public void setSearchActive(boolean active) {
		searchActive = active;
		updateViews();
	}

	public void setFavoritesActive(boolean active) {
		favoritesActive = active;
		updateViews();
	}

	public void setSubscriptionsActive(boolean active) {
		subscriptionsActive = active;
		updateViews();
	}

	public void setAboutActive(boolean active) {
		aboutActive = active;
		updateViews();
	}

	/** The setters may come before the view exists; onCreateView applies them then. */
	private void updateViews() {
		// Checking home alone suffices because onCreateView assigns all five views together.
		if (home == null) return;
		home.setVisibility(homeVisible ? View.VISIBLE : View.GONE);
		search.setSelected(searchActive);
		favorites.setSelected(favoritesActive);
		subscriptions.setSelected(subscriptionsActive);
		about.setSelected(aboutActive);
	}

	/** Opens a section's screen, unless it is the one shown. */
	private class ScreenOpener implements View.OnClickListener {
		private final Class<? extends Activity> screen;

		ScreenOpener(Class<? extends Activity> screen) {
			this.screen = screen;
		}

		public void onClick(View view) {
			// isInstance also matches subclasses of the target, so a subclass screen also counts
			// as already shown.
			if (!screen.isInstance(getActivity())) {
				startActivity(new Intent(getActivity(), screen));
			}
		}
	}
}
