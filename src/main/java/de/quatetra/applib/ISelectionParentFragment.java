/*
 * Declares what a fragment hosting a category selection must expose: the sub-selection adapter
 * with its setter, the checked-change listeners for single categories and category groups, the set
 * of selected values, and its context and fragment manager. Selection code can then be written
 * once against this type.
 */
package de.quatetra.applib;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.widget.CompoundButton;

import java.util.Set;

/**
 * interface to prevent code duplications
 */
interface ISelectionParentFragment {

	CategorySelectionFragment.CategoryAdapter getSubSelectionAdapter();

	void setSubSelectionAdapter(CategorySelectionFragment.CategoryAdapter adapter);

	Context getActivity();

	CompoundButton.OnCheckedChangeListener getOnCategoryCheckedChangeListener();

	CompoundButton.OnCheckedChangeListener getOnCategoryGroupCheckedChangeListener();

	Set<String> getSelectedCategoryValues();

	FragmentManager getFragmentManager();

}
