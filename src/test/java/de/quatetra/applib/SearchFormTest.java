/*
 * Drives the search screen under Robolectric against the job-market server and checks what its
 * search button hands to the job list. Each test first loads a market's meta through search, which
 * stores it in the app before the screen is built, so the screen finds its title and categories
 * ready. Helpers act on views: field and pressSearch fill and send the form, and dialog runs
 * pending main-thread work before it looks up a dialog fragment by tag. labels and row make a list
 * build its rows before they read them. Choices made in the fields and dialogs are read back as
 * the intent's extras, ids included.
 */
package de.quatetra.applib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import de.quatetra.applib.data.API;

import java.util.Arrays;
import java.util.HashSet;

import net.efellows.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** The search form: fields, suggestions, category filter and selected categories. */
public class SearchFormTest extends AppTestBase {

	/** Loads the market's meta from the server, as the start does, then opens the search screen. */
	private static ActivityController<SearchScreen> search(String market) {
		// A plain activity serves only as the context for the meta request, which runs before the
		// search screen is built.
		Activity any = Robolectric.buildActivity(Activity.class).setup().get();
		app().setMeta(new API().getMeta(any, market), market);
		return Robolectric.buildActivity(SearchScreen.class).setup().windowFocusChanged(true);
	}

	private static AutoCompleteTextView field(Activity a, int id) {
		return (AutoCompleteTextView) a.findViewById(id);
	}

	/** Presses search and returns the intent of the job list it opens. */
	private static Intent pressSearch(SearchScreen s) throws Exception {
		s.findViewById(R.id.fragment_main_button_search).performClick();
		Intent list = nextStarted(s);
		assertEquals(JobListScreen.class.getName(), list.getComponent().getClassName());
		return list;
	}

	private static View dialog(SearchScreen s, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets the fragment transaction started by a click commit; before that the
		// tag would not be found and the lookup would give null.
		return ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** The labels of the rows a list shows, each followed by '|'. */
	private static String labels(AbsListView list) {
		// populateItems makes the shadow build child views for the adapter's rows, so the loop
		// below has rows to read.
		shadowOf(list).populateItems();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows that are TextViews are read directly, and others through their
			// android.R.id.text1 child, so three rows read as "A|B|C|".
			b.append(((TextView) (row instanceof TextView ? row : row.findViewById(android.R.id.text1))).getText()).append('|');
		}
		return b.toString();
	}

	private static View row(AbsListView list, int i) {
		// Indexes count the rows the list shows, so an expanded group's children push the later
		// groups down: with group 0 expanded, row 4 of the main filter is Anstellungsart.
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	private static boolean shows(CheckBox box, int drawable) {
		// Drawables loaded from the same resource share one ConstantState, so equal states tell
		// which resource the box shows without comparing pixels.
		return box.getButtonDrawable().getConstantState() == box.getResources().getDrawable(drawable).getConstantState();
	}

	/** Title with the market's name, search opens the job list, fields and ids kept per market. */
	@Test
	public void searchFormKeepsFieldsPerMarket() throws Exception {
		ActivityController<SearchScreen> first = search("karriere");
		SearchScreen s = first.get();
		assertEquals(s.getString(R.string.header_search_job_multiple_markets) + " Karriere",
				((TextView) s.findViewById(R.id.mainscreen_title)).getText().toString());
		field(s, R.id.criterielist_what).setText("Software", false);
		field(s, R.id.criterielist_what).setTag("301");
		field(s, R.id.criterielist_where).setText("Köln", false);
		field(s, R.id.criterielist_where).setTag("401");
		first.saveInstanceState(new Bundle());

		// The next screen is built without the saved bundle, so the values it sends below come
		// from what the first screen kept for this market.
		s = Robolectric.buildActivity(SearchScreen.class).setup().get();
		Intent list = pressSearch(s);
		assertTrue(list.getBooleanExtra(TopbarFragment.ARG_IS_SEARCH, false));
		assertEquals("Software", list.getStringExtra("jobarea"));
		assertEquals("301", list.getStringExtra("jobareaid"));
		assertEquals("Köln", list.getStringExtra("location"));
		assertEquals("401", list.getStringExtra("locationid"));
		// With no category chosen the extra is still present, as an empty array.
		assertEquals(0, list.getStringArrayExtra("categories").length);

		// Loading the second market changes the market name in the title and leaves both fields
		// empty, so the kept values belong to the first market.
		s = search("karriere-praxis").get();
		assertEquals(s.getString(R.string.header_search_job_multiple_markets) + " Praxis",
				((TextView) s.findViewById(R.id.mainscreen_title)).getText().toString());
		assertEquals("", field(s, R.id.criterielist_what).getText().toString());
		assertEquals("", field(s, R.id.criterielist_where).getText().toString());
	}

	/** Typing "what" shows the server's job areas; the chosen one's id goes into the search. */
	@Test
	public void jobAreaSuggestionGivesItsIdToTheSearch() throws Exception {
		SearchScreen s = search("karriere").get();
		final AutoCompleteTextView what = field(s, R.id.criterielist_what);
		what.requestFocus();
		what.setText("entwick");
		// Suggestions come from the server after the field's filter runs, so the adapter is polled
		// rather than read at once.
		waitFor(() -> what.getAdapter().getCount() > 0);
		assertEquals(1, what.getAdapter().getCount());
		assertEquals("Softwareentwickler/in", what.getAdapter().getItem(0));
		// the lookup the filter makes also returns the categories containing the text
		assertEquals("{111=Softwareentwicklung}", new API().getAreaSuggestions(s, "entwick").getCategories().toString());

		// Robolectric keeps the window's visibility GONE, so the field does not open its list itself
		what.showDropDown();
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		shadowOf(popup.getListView()).populateItems();
		// Choosing the row sets the field's text and, as the search below shows, also its id 301.
		popup.performItemClick(0);
		assertEquals("Softwareentwickler/in", what.getText().toString());
		Intent list = pressSearch(s);
		assertEquals("Softwareentwickler/in", list.getStringExtra("jobarea"));
		assertEquals("301", list.getStringExtra("jobareaid"));
		// the chosen text edited: its id is no longer sent
		what.setText("Koch", false);
		assertFalse(pressSearch(s).hasExtra("jobareaid"));
	}

	/** Typing "where" shows the server's places; a typed name equal to one gets its id. */
	@Test
	public void typedPlaceGetsTheIdOfTheEqualSuggestion() throws Exception {
		SearchScreen s = search("karriere").get();
		final AutoCompleteTextView where = field(s, R.id.criterielist_where);
		where.requestFocus();
		where.setText("kö");
		waitFor(() -> where.getAdapter().getCount() > 0);
		assertEquals(1, where.getAdapter().getCount());
		// The suggestion shows the postcode and region over three lines, yet a typed name is
		// matched against the place alone.
		assertEquals("50667 Köln\n(Nordrhein-Westfalen,\nDeutschland)", where.getAdapter().getItem(0).toString());
		// A partly typed name such as "kö" gets no id.
		assertFalse(pressSearch(s).hasExtra("locationid"));

		where.setText("köln", false);
		Intent list = pressSearch(s);
		assertEquals("köln", list.getStringExtra("location"));
		assertEquals("401", list.getStringExtra("locationid"));
	}

	/** Groups, values, nested dialogs and partial markers; the selection goes into the search. */
	@Test
	public void categoryFilterGoesIntoTheSearch() throws Exception {
		SearchScreen s = search("karriere").get();
		s.findViewById(R.id.criterialist_categories).performClick();
		ExpandableListView main = (ExpandableListView) dialog(s, "categoryselectionfragement").findViewById(R.id.values);
		// Expanding group 0 shows its three deeper groups as rows 1 to 3, so the next top groups
		// sit at rows 4 and 5.
		main.expandGroup(0);
		assertEquals("Berufsfeld|IT|Kaufmännisch|Technik|Anstellungsart|Berufserfahrung|", labels(main));
		// A group that holds only deeper groups shows no box until something inside it is chosen,
		// as the partial box further down shows.
		assertEquals(View.INVISIBLE, row(main, 0).findViewById(R.id.groupcheckbox).getVisibility());
		// The button that lists the selected categories stays hidden while nothing is chosen.
		assertEquals(View.INVISIBLE, s.findViewById(R.id.criterialist_show_selected_filter).getVisibility());

		// a whole group
		row(main, 4).findViewById(R.id.groupcheckbox).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.criterialist_show_selected_filter).getVisibility());

		// IT > Softwareentwicklung > Backend/Frontend
		row(main, 1).findViewById(android.R.id.text1).performClick();
		// Tapping a deeper group's label opens a nested dialog instead of toggling the group.
		ExpandableListView it = (ExpandableListView) dialog(s, "SubSelectionDialog-11").findViewById(R.id.values);
		it.expandGroup(0);
		assertEquals("Softwareentwicklung|Backend|Frontend|Systembetreuung|", labels(it));
		// Row 1 is Backend; with one of two values chosen, the group box stays unchecked but is
		// drawn as partial.
		row(it, 1).performClick();
		CheckBox software = (CheckBox) row(it, 0).findViewById(R.id.groupcheckbox);
		assertFalse(software.isChecked());
		assertTrue(shows(software, R.drawable.btn_check_partial));
		// The main dialog marks IT, which now holds a choice, through its right-hand view, and
		// does not mark Kaufmännisch, which holds none yet.
		assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.right).getVisibility());
		assertEquals(View.INVISIBLE, row(main, 2).findViewById(R.id.right).getVisibility());
		CheckBox field = (CheckBox) row(main, 0).findViewById(R.id.groupcheckbox);
		// The top group's box now shows in the partial state, disabled, because a value two levels
		// down is chosen.
		assertTrue(field.getVisibility() == View.VISIBLE && !field.isEnabled() && shows(field, R.drawable.btn_check_partial));
		row(it, 2).performClick();
		software = (CheckBox) row(it, 0).findViewById(R.id.groupcheckbox);
		// With Frontend chosen too, both values are in and the group box turns checked.
		assertTrue(software.isChecked() && shows(software, R.drawable.btn_check_on));

		// Kaufmännisch: a flat list
		row(main, 2).findViewById(android.R.id.text1).performClick();
		// Kaufmännisch holds plain values, so its dialog shows a flat list rather than an
		// expandable one.
		AbsListView office = (AbsListView) dialog(s, "SubSelectionDialog-12").findViewById(R.id.values);
		assertEquals("Buchhaltung|Vertrieb|", labels(office));
		row(office, 1).performClick();
		// the disabled box of a deeper group's row, recycled for a group of values, can be used again
		assertTrue(main.getExpandableListAdapter().getGroupView(1, false, row(main, 0), main).findViewById(R.id.groupcheckbox).isEnabled());

		// The ids are compared as sets, so only which ids are sent matters, not their order.
		assertEquals(new HashSet<>(Arrays.asList("2", "21", "22", "23", "1111", "1112", "111", "122")),
				new HashSet<>(Arrays.asList(pressSearch(s).getStringArrayExtra("categories"))));

		// a dialog shown without a selection handed in starts with none
		CategorySelectionFragment fresh = new CategorySelectionFragment();
		// The criteria list fragment, found by its tag, receives this new dialog's results.
		fresh.setCategorySelectionListener((CriteriaListFragment) s.getSupportFragmentManager().findFragmentByTag("criteria_list"));
		fresh.show(s.getSupportFragmentManager(), "fresh");
		ExpandableListView none = (ExpandableListView) dialog(s, "fresh").findViewById(R.id.values);
		// Nothing is expanded here, so row 1 is the second top group; the first dialog checked it,
		// but this dialog starts with it unchecked.
		assertFalse(((CheckBox) row(none, 1).findViewById(R.id.groupcheckbox)).isChecked());
	}

	/** The selected categories are shown and can be unchecked; reset; a toast when none. */
	@Test
	public void selectedCategoriesShownUncheckedAndReset() throws Exception {
		// The ids are stored before the screen is built, so the screen starts with these four
		// chosen.
		app().setSelectedCategoryValues(new String[] { "121", "122", "12", "21" });
		SearchScreen s = search("karriere").get();
		s.findViewById(R.id.criterialist_show_selected_filter).performClick();
		AbsListView selected = (AbsListView) dialog(s, "selectedcategoriesfragment").findViewById(R.id.values);
		// The dialog lists one row for each stored id.
		assertEquals("Buchhaltung|Vertrieb|Kaufmännisch|Vollzeit|", labels(selected));
		assertTrue(((CheckBox) row(selected, 3)).isChecked());
		// Unchecking the last row drops its id, and assertArrayEquals shows that the other three
		// are sent in their stored order.
		row(selected, 3).performClick();
		assertArrayEquals(new String[] { "121", "122", "12" }, pressSearch(s).getStringArrayExtra("categories"));

		s.findViewById(R.id.criterialist_reset_filter).performClick();
		// Reset clears the choice, confirms it in a toast and hides the button again; a click on
		// the hidden button then gives a toast saying that nothing is selected.
		assertEquals(s.getString(R.string.toast_filter_resetet), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, s.findViewById(R.id.criterialist_show_selected_filter).getVisibility());
		s.findViewById(R.id.criterialist_show_selected_filter).performClick();
		assertEquals(s.getString(R.string.no_filter_selected), ShadowToast.getTextOfLatestToast());
		assertEquals(0, pressSearch(s).getStringArrayExtra("categories").length);
	}
}
