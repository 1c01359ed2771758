/*
 * Shows the currently selected category values as one flat checkable list in a dialog, so the user
 * can deselect them. setCategorySelection seeds an ordered set of ids, and the adapter reads and
 * changes that same set. Each change that really alters the set sends the whole remaining
 * selection to the listener. The listener must be a tagged fragment, so that only its tag needs
 * saving and it can be found again after recreation. The values shown are found by id in a map
 * built from the application's metadata and cached per job market.
 */
package de.quatetra.applib;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.quatetra.applib.data.CategoryValueHolder;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.applib.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.efellows.app.R;

public class SelectedCategoriesFragment extends DialogFragment implements ISelectionParentFragment
{
	/**
	 * Insertion order is display order and the order reported to the listener.
	 */
	private Set<String> selectedCategoryValues;
	private CategorySelectionFragment.CategorySelectionListener listener;
	/**
	 * Maps every category and category value id to its holder; rebuilt when the current job market
	 * differs from marketForMapOfCategories.
	 */
	private Map<String, CategoryValueHolder> mapOfCategories;
	private String marketForMapOfCategories;

	/**
	 * specify who will get the selected values. The listener has to be a
	 * fragment with a tag.
	 */
	public void setCategorySelectionListener(CategorySelectionFragment.CategorySelectionListener listener)
	{
		// Only a fragment's tag is saved in onSaveInstanceState, so anything that cannot be found
		// by tag is rejected here.
		if (!(listener instanceof Fragment))
		{
			throw new IllegalArgumentException("listener is no fragment");
		}

		Fragment f = (Fragment) listener;
		if (f.getTag() == null)
		{
			throw new IllegalArgumentException("listener has no fragment-tag");
		}

		this.listener = listener;
	}

	/**
	 * sets all categoryvalues which are selected initially
	 */
	public void setCategorySelection(String[] ids)
	{
		// a linkedhashset keeps the order of the selected values
		if (selectedCategoryValues == null)
		{
			Log.d("SelectedCategoriesFrag","creating new selectedCategoryValues with " + ids.length + " selected values");
			// The set is created once; later calls clear and refill it, and duplicates collapse,
			// e.g. {"a","b","a"} becomes [a, b].
			selectedCategoryValues = new LinkedHashSet<String>(ids.length);
		}
		selectedCategoryValues.clear();
		for (String id : ids)
		{
			selectedCategoryValues.add(id);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle instanceState)
	{
		// prevent state loss while rotating
		instanceState.putStringArray("selectedCategoryValues", selectedCategoryValues.toArray(new String[selectedCategoryValues.size()]));

		if (listener != null)
		{
			// The listener is saved by tag, and onCreateView uses it to find the fragment again.
			instanceState.putString("listener", listener.getTag());
		}

		super.onSaveInstanceState(instanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Saved values are used only when no selection was set before the view was created.
		if (selectedCategoryValues == null) // maybe after a rotation
		{
			if (savedInstanceState != null)
			{
				// savedInstanceState is not null in case of a configchange
				Log.d("SelectedCategoriesFrag","restoring saved selectedCategoryValues");
				final String[] stringArray = savedInstanceState.getStringArray("selectedCategoryValues");
				selectedCategoryValues = new LinkedHashSet<String>(stringArray.length);
				for (String selectedCategoryValue : stringArray)
				{
					selectedCategoryValues.add(selectedCategoryValue);
				}
			}
		}

		if (listener == null && savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("listener"))
			{
				final String tag = savedInstanceState.getString("listener");
				// Cast to the listener type; a missing fragment is only logged, and changes then
				// reach no one.
				listener = (CategorySelectionFragment.CategorySelectionListener) getFragmentManager().findFragmentByTag(tag);
				if (listener == null)
				{
					Log.e("SelectedCategoriesFrag", "cannot find my listener via tag '" + tag + "'");
				}
			}
		}

		View v = inflater.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(),
				"fragment_categoryselection"), container, false);

		LinearLayout parent = (LinearLayout) v.findViewById(R.id.categorylist);
		
		//set title
		getDialog().setTitle(R.string.title_fragment_show_categoryselection);

		View cv = inflater.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(),
				"fragment_categoryselection_flatcategory"), container, false);

		ListView list = (ListView) cv.findViewById(R.id.values);
		// The adapter gets a synthetic root holder whose children are the selected values.
		list.setAdapter(new FlatCategoryAdapter(this, getSelectedValues()));
		parent.addView(cv);
		((TextView) cv.findViewById(R.id.title)).setText("");


		return v;
	}

	private CategoryValueHolder getSelectedValues()
	{
		// Parent, label, id and depth are fixed values; only getCategoryValues carries data.
		return new CategoryValueHolder()
		{
			@Override
			public CategoryValueHolder getParent()
			{
				return null;
			}

			@Override
			public String getLabel()
			{
				return "label";
			}

			@Override
			public String getId()
			{
				return "id";
			}

			@Override
			public int getDepth()
			{
				return 1;
			}

			@Override
			public List<CategoryValueHolder> getCategoryValues()
			{
				QuatetraApp app = (QuatetraApp) getActivity().getApplication();
				MetaResult meta = app.getMeta();
					// Read from the application's metadata on every call, so changes are picked
					// up.
					final List<CategoryValueHolder> categories = meta.getCategoryValues();
					
					// resolve the selected ids to their category values
					return getValues(categories);
			}

			private List<CategoryValueHolder> getValues(List<CategoryValueHolder> categories)
			{
				List<CategoryValueHolder> result = new ArrayList<CategoryValueHolder>();
				
				final List<CategoryValueHolder> allCats = new ArrayList<CategoryValueHolder>();
				String currentMarket = ((QuatetraApp)getActivity().getApplication()).getCurrentJobmarket();
				if (mapOfCategories == null || (!marketForMapOfCategories.equals(currentMarket)))
				{
					// The walk collects each top-level category, its direct values, and the full
					// recursive subtree of each value deeper than 0. Later entries with the same
					// id overwrite earlier ones in the map.
					for (final CategoryValueHolder val : categories)
					{
						final MetaResult.Category cat = (MetaResult.Category) val;
						allCats.add(val);
						for (final CategoryValueHolder catVal : cat.getCategoryValues())
						{
							// Depth 0 entries are added alone; deeper entries add themselves and their
							// recursive subtree, so nested ids can also be looked up.
							if (catVal.getDepth() == 0)
							{
								//allkategory 
								allCats.add(catVal);
							} else
							{
								//other categories
								allCats.add(catVal);
								allCats.addAll(((MetaResult.CategoryValue) catVal).getCategoryValuesRecursive());
							}
						}
					}

					mapOfCategories = new HashMap<String, CategoryValueHolder>();
					for (final CategoryValueHolder val : allCats)
					{
						mapOfCategories.put(val.getId(), val);
					}
					marketForMapOfCategories = ((QuatetraApp)getActivity().getApplication()).getCurrentJobmarket();
				}
				// Values come out in selection order; an id missing from the map adds a null
				// element.
				for (String id : selectedCategoryValues)
				{
					result.add(mapOfCategories.get(id));
				}
				return result;
			}

		};
	}

	// ########################################################
	// ### the following members are given to the FlatCategoryAdapter

	@Override
	public CompoundButton.OnCheckedChangeListener getOnCategoryCheckedChangeListener()
	{
		return onCategoryCheckedChangeListener;
	}

	@Override
	public CompoundButton.OnCheckedChangeListener getOnCategoryGroupCheckedChangeListener()
	{
		// no subgroups here
		return null;
	}

	@Override
	public void setSubSelectionAdapter(CategorySelectionFragment.CategoryAdapter adapter)
	{
	}

	@Override
	public CategorySelectionFragment.CategoryAdapter getSubSelectionAdapter()
	{

		return null;
	}

	@Override
	public Set<String> getSelectedCategoryValues()
	{
		return selectedCategoryValues;
	}

	private CompoundButton.OnCheckedChangeListener onCategoryCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// The adapter is expected to tag each checkbox with its CategoryValueHolder.
			CategoryValueHolder data = (CategoryValueHolder) buttonView.getTag();
			if (data == null)
			{
				Log.e("SelectedCategoriesFrag","buttonView has no attached CategoryValue");
			}
			else
			{
				if (isChecked)
				{
					// The listener is called only when the set changed. For example, unchecking b
					// in [a, b, c] sends [a, c], while checking an id already in the set sends
					// nothing.
					if (selectedCategoryValues.add(data.getId()))
					{
						if (listener != null)
						{
							listener.onCategoryValuesSelected(selectedCategoryValues.toArray(new String[selectedCategoryValues.size()]));
						}
					}
				} else
				{
					if (selectedCategoryValues.remove(data.getId()))
					{
						if (listener != null)
						{
							listener.onCategoryValuesSelected(selectedCategoryValues.toArray(new String[selectedCategoryValues.size()]));
						}
					}
				}
			}
		}

	};

}
