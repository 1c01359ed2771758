/*
 * Presents the values of one category as a flat list of checkboxes. Each box is checked according
 * to the parent fragment's selected value IDs and wired to that fragment's change listener.
 * Observers are ignored and no change is ever signalled, so the list reflects the category values
 * as they are whenever rows are drawn.
 */
package de.quatetra.applib;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import de.quatetra.applib.data.CategoryValueHolder;
import de.quatetra.applib.utils.ResourceUtils;

public class FlatCategoryAdapter implements ListAdapter {

	private CategoryValueHolder category = null;
	private ISelectionParentFragment context;

	public FlatCategoryAdapter(ISelectionParentFragment fragment, CategoryValueHolder category) {
		this.category = category;
		this.context = fragment;
	}

	@Override
	public int getCount() {
		return category.getCategoryValues().size();
	}

	@Override
	public CategoryValueHolder getItem(int location) {
		// Positions past the end yield null, which getView skips.
		return (location >= category.getCategoryValues().size() ? null :
			category.getCategoryValues().get(location));
	}

	@Override
	public long getItemId(int location) {
		// Returns 0 when the position is out of range or when the value or its ID is null.
		long t = 0;
		
		try {
			if (location < category.getCategoryValues().size()) {
				t = category.getCategoryValues().get(location).getId().hashCode();
			}
		} catch (NullPointerException e) {}

		return t;
	}

	@Override
	public int getItemViewType(int location) {
		return 0;
	}

	@Override
	public View getView(int childPosition, View convertView, ViewGroup parent) {
		CheckBox childView = (CheckBox) convertView;
		
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context.getActivity());
			childView = (CheckBox) inflater.inflate(
					ResourceUtils.getCustomizableLayoutID(context.getActivity(), "fragment_categoryselection_item"), parent, false);
		}

		CategoryValueHolder childData = getItem(childPosition);
		if (childData != null) {
			childView.setText(childData.getLabel());
			childView.setTag(childData);

			// The listener is removed before setChecked so that restoring a recycled row's state
			// fires no change event. It is attached again below, also for rows without data.
			childView.setOnCheckedChangeListener(null);
			childView.setChecked(context.getSelectedCategoryValues().contains(childData.getId()));
		}

		childView.setOnCheckedChangeListener(context.getOnCategoryCheckedChangeListener());
		
		return childView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int location) {
		return true;
	}
}
