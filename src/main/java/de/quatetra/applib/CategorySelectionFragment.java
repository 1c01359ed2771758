/*
 * Shows a dialog for picking category values from the tree held by the application's MetaResult,
 * with its first levels in an expandable list and deeper levels opened as nested
 * SubSelectionDialog instances. Every dialog reads and writes one set of selected ids owned by the
 * outer fragment, reached through ISelectionParentFragment delegation. Checkbox listeners route
 * into performCheckedChange, which updates that set, refreshes the main adapter and the latest
 * sub-selection adapter, and hands the whole selection to the registered listener. The selection
 * and the listener's tag go into the saved instance state and are restored in onCreateView only
 * while the fields are still null, so values set before showing take precedence.
 */
package de.quatetra.applib;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.quatetra.applib.data.CategoryValueHolder;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.applib.utils.ResourceUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.efellows.app.R;

/**
 * Implementaion of an category selection fragment.
 * 
 * it expects a {@link CategorySelectionListener} set by
 * {@link CategorySelectionFragment#setCategorySelectionListener(CategorySelectionListener)}
 * which is used for callbacks.
 * 
 * It supports predefined category-selection set by
 * {@link CategorySelectionFragment#setCategorySelection(String[])}.
 * 
 */
public class CategorySelectionFragment extends DialogFragment implements
        ISelectionParentFragment {
    /**
     * Ids of the selected category values, in insertion order. It is created by
     * setCategorySelection or restored in onCreateView, and adapters read it on every bind through
     * getSelectedCategoryValues rather than keeping a copy.
     */
    private Set<String> selectedCategoryValues;

    /**
     * Receives the full selection after each effective change; it is kept as a tagged Fragment so
     * it can be found again by tag after recreation.
     */
    private CategorySelectionListener listener;

    /**
     * Adapter of the top-level list, built in onCreateView and refreshed after selection changes.
     */
    private CategoryAdapter mAdapter;
    /**
     * Adapter of the most recently created depth>1 sub-dialog, registered through
     * setSubSelectionAdapter; it stays null until such a dialog is opened.
     */
    private CategoryAdapter mAdapterSubselection;

    /**
     * Bound to leaf checkboxes; any adapter refresh comes from performCheckedChange, which does it
     * only when the value has a parent.
     */
    private OnCheckedChangeListener onCategoryCheckedChangeListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            performCheckedChange(buttonView, isChecked);
        }
    };

    /**
     * Bound to group header checkboxes; it refreshes both adapters after every change, so a
     * top-level group without a parent still redraws its partial or full icon.
     */
    private OnCheckedChangeListener onCategoryGroupCheckedChangeListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            performCheckedChange(buttonView, isChecked);
            // update of parent-nodes
            mAdapter.notifyDataSetChanged();
            if (mAdapterSubselection != null) {
                mAdapterSubselection.notifyDataSetChanged();
            }
        };
    };

    /**
     * Reads the value from the button's tag, set by the adapter before setChecked. Checking adds
     * the value and its direct children, then adds the parent once all of the parent's children
     * are selected; unchecking removes the value, its direct children and its direct parent.
     * Example: parent P has children A and B, B is selected; checking A adds A, then P because A
     * and B are now both in the set. Nothing, not even the listener call, happens when add or
     * remove reports no change.
     */
    private void performCheckedChange(CompoundButton buttonView,
            boolean isChecked) {
        CategoryValueHolder data = (CategoryValueHolder) buttonView.getTag();
        if (data == null) {
            Log.e("CategorySelectionFrag.",
                    "buttonView has no attached CategoryValue");
            return;
        }

        if (isChecked) {
            // select category and all its childs
            if (selectedCategoryValues.add(data.getId())) {
                for (CategoryValueHolder subItem : data.getCategoryValues()) {
                    selectedCategoryValues.add(subItem.getId());
                }

                CategoryValueHolder parent = data.getParent();
                if (parent != null) {
                    // if all childs are checked -> update parent
                    boolean checkParent = true;
                    // The loop includes the value just added, so only its siblings can stop the
                    // parent from being checked.
                    for (CategoryValueHolder val : parent.getCategoryValues()) {
                        if (!selectedCategoryValues.contains(val.getId())) {
                            checkParent = false;
                            break;
                        }
                    }

                    if (checkParent) {
                        selectedCategoryValues.add(parent.getId());
                    }

                    // update of parent-nodes
                    mAdapter.notifyDataSetChanged();
                    if (mAdapterSubselection != null) {
                        mAdapterSubselection.notifyDataSetChanged();
                    }
                }

                // propagate data to listener
                if (listener != null) {
                    // The listener always gets a new array of the whole selection, not just the
                    // changed ids.
                    listener.onCategoryValuesSelected(selectedCategoryValues
                            .toArray(new String[selectedCategoryValues.size()]));
                }
            }
        } else {
            // unselect category and all its childs
            if (selectedCategoryValues.remove(data.getId())) {
                // remove also all childs
                for (CategoryValueHolder subItem : data.getCategoryValues()) {
                    selectedCategoryValues.remove(subItem.getId());
                }

                // Only the direct parent is unselected here; a grandparent that was selected stays
                // in the set.
                CategoryValueHolder parent = data.getParent();
                if (parent != null) {
                    // unselect parent of curentNode
                    selectedCategoryValues.remove(parent.getId());

                    // update of parent-nodes
                    mAdapter.notifyDataSetChanged();
                    if (mAdapterSubselection != null) {
                        mAdapterSubselection.notifyDataSetChanged();
                    }
                }

                // propagate data to listener
                if (listener != null) {
                    listener.onCategoryValuesSelected(selectedCategoryValues
                            .toArray(new String[selectedCategoryValues.size()]));
                }
            }
        }
    }

    /**
     * Callback for selection changes; getTag lets the fragment store the listener's identity in
     * its saved state.
     */
    public interface CategorySelectionListener {
        /**
         * the callback for selected categoryValues
         * 
         * @param categoryValueIds
         *            the selected categoryValues-ids
         */
        void onCategoryValuesSelected(String[] categoryValueIds);

        /**
         * tag to identify that listener
         */
        String getTag();
    }

    /**
     * Throws IllegalArgumentException unless the listener is a Fragment with a tag, because
     * onSaveInstanceState stores only that tag and onCreateView looks the listener up again with
     * findFragmentByTag.
     */
    public void setCategorySelectionListener(CategorySelectionListener listener) {
        if (!(listener instanceof Fragment)) {
            throw new IllegalArgumentException("listener is no fragment");
        }

        Fragment f = (Fragment) listener;
        if (f.getTag() == null) {
            throw new IllegalArgumentException(
                    "listener has no fragment-tag");
        }

        this.listener = listener;
    }

    /**
     * Replaces the whole selection: the set is created on the first call, sized to the array, and
     * later calls clear and refill the same instance. Duplicate ids collapse into one entry, and a
     * null array throws NullPointerException on its length.
     */
    public void setCategorySelection(String[] selection) {
        if (selectedCategoryValues == null) {
            Log.d("CategorySelectionFrag.",
                    "creating new selectedCategoryValues with "
                            + selection.length + " selected values");
            selectedCategoryValues = new LinkedHashSet<String>(
                    selection.length);
        }
        selectedCategoryValues.clear();
        for (String val : selection) {
            selectedCategoryValues.add(val);
        }
    }

    /**
     * Opens a nested dialog for one value through the given parent's fragment manager, under a tag
     * built from that value's id; the parent may be this fragment or another SubSelectionDialog.
     */
    private static void showSubSelectionDialog(
            final ISelectionParentFragment context,
            CategoryValueHolder parentValue) {
        FragmentManager fm = context.getFragmentManager();
        SubSelectionDialog categoriesDialog = new SubSelectionDialog();
        categoriesDialog.setData(context, parentValue);
        categoriesDialog.show(fm, "SubSelectionDialog-" + parentValue.getId());
    }
    
    /**
     * Stores the selection as a string array and, if present, the listener's tag; onCreateView
     * reads both back after the dialog is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle instanceState) {
    	instanceState.putStringArray("selectedCategoryValues", selectedCategoryValues.toArray(new String[selectedCategoryValues.size()]));
    	
    	if (listener != null) {
    		instanceState.putString("listener", listener.getTag());
    	}
    	super.onSaveInstanceState(instanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// restore selection after an Dialog-shutdown (i.e. orientation changed)
    	if (selectedCategoryValues == null && savedInstanceState != null) {
    		Log.d("CategorySelectionFrag.", "restoring saved selectedCategoryValues");
    		String[] stringArray = savedInstanceState.getStringArray("selectedCategoryValues");
        // Copies the saved ids into a fresh ordered set.
        selectedCategoryValues = new LinkedHashSet<String>(stringArray.length);
        for (String selectedCategoryValue : stringArray) {
        	selectedCategoryValues.add(selectedCategoryValue);
        }
    	}
    	// shown without a selection handed in: nothing is selected yet
    	if (selectedCategoryValues == null) {
    		// Guarantees a non-null set before any adapter binds rows.
    		setCategorySelection(new String[0]);
    	}
    	
    	// restore listener after an Dialog-shutdown (i.e. orientation changed)
    	if(listener == null && savedInstanceState != null && savedInstanceState.containsKey("listener")){
    		String tag = savedInstanceState.getString("listener");
    		// The fragment found by tag is cast to the listener type; a null result is only
    		// logged, so later selection changes then reach no listener.
    		listener = (CategorySelectionListener) getFragmentManager()
                    .findFragmentByTag(tag);
    		if(listener == null){
    			Log.e("CategorySelectionFrag.", "cannot find my listener via tag '" + tag + "'");
    		}
    	}
    	
        // Layout ids are resolved by name through ResourceUtils instead of by R constants.
        View v = inflater.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(), "fragment_categoryselection"),
                container, false);
        // Container that receives the inflated category view below.
        LinearLayout parent = (LinearLayout) v.findViewById(R.id.categorylist);

        // build UI from categories
        QuatetraApp app = (QuatetraApp) getActivity().getApplication();
        // The root of the category tree; as the adapter's category its direct values become the
        // groups and their values the children.
        MetaResult meta = app.getMeta();

        // set the dialog-title (fragmentname)
        getDialog().setTitle(R.string.title_fragment_categoryselection);

        // add a special category-dialog-layout
        View cv = inflater.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(), "fragment_categoryselection_category"),
                container, false);
        ExpandableListView list = (ExpandableListView) cv
                .findViewById(R.id.values);

        // The adapter reads the selection and listeners back through this fragment.
        mAdapter = new CategoryAdapter(this, meta);
        list.setAdapter(mAdapter);

        parent.addView(cv);

        TextView title = (TextView) cv.findViewById(R.id.title);
        // The root has no label to show, so the title is cleared.
        title.setText(""); // a category has no useable title
        return v;
    }

    /**
     * ExpandableListAdapter for a given category (uses
     * fragment_categoryselection_item for rendering a checkable item)
     * 
     */
    public static class CategoryAdapter implements ExpandableListAdapter {

        private ISelectionParentFragment context;
        private CategoryValueHolder category;
        private Context activity;
		/**
		 * Holds the observers the ExpandableListView registers; notifyDataSetChanged makes them
		 * rebind the visible rows.
		 */
		private final DataSetObservable dataSetObservable = new DataSetObservable();

        /**
         * category is the node whose direct values are the groups; the activity is read from the
         * context here, so the context must already be attached.
         */
        public CategoryAdapter(ISelectionParentFragment context,
                CategoryValueHolder category) {
            this.category = category;
            this.context = context;
            this.activity = context.getActivity();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        public void notifyDataSetChanged() {
		    getDataSetObservable().notifyChanged();
        }

        @Override
        public CategoryValueHolder getChild(int groupPosition, int childPosition) {
            // Groups are the category's direct values and children are their values, two levels
            // below category.
            return category.getCategoryValues().get(
                groupPosition).getCategoryValues().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The id is the hash of the string id, so it stays the same across rebinds as
            // hasStableIds promises, though distinct ids can share a hash.
            return getChild(groupPosition, childPosition).getId().hashCode();
        }

        /**
         * Renders two kinds of child rows. Children with depth above zero get a complex row whose
         * label opens a SubSelectionDialog and whose right image shows when a descendant is
         * selected; depth 0 children become checkboxes bound to the selection.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parentView) {

            final LayoutInflater inflater = LayoutInflater.from(activity);

            final CategoryValueHolder childData = getChild(groupPosition,
                    childPosition);
            CharSequence label = childData.getLabel();

            View view;
            if (childData.getDepth() > 0) {
                ComplexItemViewHolder viewHolder;
                // A recycled view is reused only if its tag is a ComplexItemViewHolder; otherwise
                // a new row is inflated.
                if (convertView != null
                        && convertView.getTag() instanceof ComplexItemViewHolder) {
                    view = convertView;
                    viewHolder = (ComplexItemViewHolder) convertView.getTag();
                } else {
                    view = inflater.inflate(ResourceUtils.getCustomizableLayoutID(activity,
                            "fragment_categoryselection_complexitem"), parentView,
                        false);
                    viewHolder = new ComplexItemViewHolder();
                    viewHolder.label = (TextView) view
                            .findViewById(android.R.id.text1);
                    viewHolder.left = (ImageView) view.findViewById(R.id.left);
                    viewHolder.right = (ImageView) view
                            .findViewById(R.id.right);
                    view.setTag(viewHolder);
                }

                // Visible when any selected id lists this child among its parents, for example a
                // grandchild chosen in a nested dialog.
                if (someChildsChecked(childData)) {
                    viewHolder.right.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.right.setVisibility(View.INVISIBLE);
                }

                // A new listener on each bind captures the current childData, so a recycled label
                // opens the right value.
                viewHolder.label.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        CategorySelectionFragment.showSubSelectionDialog(
                                context, childData);
                    }
                });

                viewHolder.label.setText(label);
                view.setTag(childData);
            } else {
                CheckBox box;
                // Checkbox rows are recognised by their class instead of a holder tag.
                if (convertView != null && convertView instanceof CheckBox) {
                    box = (CheckBox) convertView;
                    view = box;
                    box.setOnCheckedChangeListener(context
                            .getOnCategoryCheckedChangeListener());
                } else {
                    view = inflater.inflate(ResourceUtils.getCustomizableLayoutID(activity,
                            "fragment_categoryselection_item"), parentView,
                        false);
                    box = (CheckBox) view;
                    box.setOnCheckedChangeListener(context
                            .getOnCategoryCheckedChangeListener());
                }

                box.setText(label);
                // The tag is set before setChecked, so the callback setChecked may fire reads the
                // new value; since the set already matches, performCheckedChange changes nothing.
                box.setTag(childData);

                // checked if not a group
                box.setChecked(context.getSelectedCategoryValues().contains(
                    childData.getId()));
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Number of values under the group's value.
            return category.getCategoryValues().get(
                groupPosition).getCategoryValues().size();
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            // Combines ids as 1000 times the group id plus the child id; group 5 with child 7
            // gives 5007.
            return 1000 * groupId + childId;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            // Group ids share the scale of getCombinedChildId, so group 5 maps to 5000.
            return 1000 * groupId;
        }

        @Override
        public CategoryValueHolder getGroup(int groupPosition) {
            return category.getCategoryValues().get(
                groupPosition);
        }

        @Override
        public int getGroupCount() {
            try {
                // A null category or null value list yields zero groups through the caught
                // NullPointerException.
                return category.getCategoryValues().size();
            } catch (NullPointerException e) {
                return 0;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Same hash scheme as getChildId, applied to the group's value.
            return getGroup(groupPosition).getId().hashCode();
        }

        /**
         * Binds a header row. The checkbox listener is removed before the checked state is
         * restored and added again at the end, so rebinding never counts as a user toggle. Groups
         * of depth up to 1 show an on, off or partial icon and can be toggled; deeper groups only
         * show a disabled partial icon when a descendant is selected, and hide the box otherwise.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            GroupViewHolder gholder;
            View view;
            // A recycled view is expected to come from this method and carry a GroupViewHolder
            // tag.
            if (convertView == null) {
                gholder = new GroupViewHolder();
                final LayoutInflater inflater = LayoutInflater.from(context
                        .getActivity());
                view = inflater.inflate(ResourceUtils.getCustomizableLayoutID(context.getActivity(),
                        "fragment_categoryselection_headeritem"), parent, false);
                gholder.groupname = (CheckedTextView) view
                        .findViewById(android.R.id.text1);
                gholder.groupcheck = (CheckBox) view
                        .findViewById(R.id.groupcheckbox);
                view.setTag(gholder);
            } else {
                gholder = (GroupViewHolder) convertView.getTag();
                view = convertView;
            }

            CategoryValueHolder childData = getGroup(groupPosition);
            gholder.groupname.setText(childData.getLabel());
            
            // a group element can be on
            // -> checked and must show an full on-icon
            // -> unchecked its childs must not be checked
            // -> else unchecked but its childs are checked and an partial check-icon must be displayed
            boolean check = context.getSelectedCategoryValues().contains(
                childData.getId());
            gholder.groupname.setChecked(check);
            gholder.groupcheck.setOnCheckedChangeListener(null);

            // Depth 0 or 1 groups are checkable directly; their tag feeds performCheckedChange.
            if (childData.getDepth() <= 1) {
                gholder.groupcheck.setTag(childData);
                // The box reflects whether the group id itself is in the selection, independent of
                // the icon chosen below.
                gholder.groupcheck.setChecked(check);

                if(!check){
                	if(someChildsChecked(childData)){
                		gholder.groupcheck.setButtonDrawable(R.drawable.btn_check_partial);
                	} else {
                		gholder.groupcheck.setButtonDrawable(R.drawable.btn_check_off);
                	}
                } else {
                	gholder.groupcheck.setButtonDrawable(R.drawable.btn_check_on);
                }
                
                gholder.groupcheck.setVisibility(View.VISIBLE);
                // a recycled row of a deeper group may have it disabled
                gholder.groupcheck.setEnabled(true);
            } else {
            	// for >1 depth-groups show a partial check-icon if some of its childs are checked
                if (someChildsChecked(childData)) {
                	gholder.groupcheck.setVisibility(View.VISIBLE);
                	gholder.groupcheck.setButtonDrawable(R.drawable.btn_check_partial);
                	// user cannot change an Nx-groups checked/unchecked status -> disable it
                	gholder.groupcheck.setEnabled(false);
                } else {
                    // INVISIBLE rather than GONE keeps the row's layout the same width.
                    gholder.groupcheck.setVisibility(View.INVISIBLE);
                }
            }

            // The group listener is attached on every bind, also for deeper groups whose box is
            // disabled or hidden.
            gholder.groupcheck.setOnCheckedChangeListener(context
                    .getOnCategoryGroupCheckedChangeListener());

            return view;
        }

        /**
         * return true|false if some childs of an CategoryValueHolder are
         * selected
         * 
         */
        private boolean someChildsChecked(CategoryValueHolder childData) {
            // Uses the application's parents map, which maps a value id to the ids of its
            // ancestors, and returns true once any selected id lists childData's id. Example:
            // selected "x" mapped to ["p","g"] makes the call for "g" return true. The cost grows
            // with the selection size, one map lookup per selected id.
            Set<String> selectedCategoryValues = context
                    .getSelectedCategoryValues();
            // The stored Context is cast to Activity to reach the application.
            QuatetraApp app = (QuatetraApp) ((Activity) this.activity)
                    .getApplication();
            Map<String, List<String>> parentsMap = app.getParentsMap();
            for (String selectedValues : selectedCategoryValues) {
                List<String> parents = parentsMap.get(selectedValues);
                if (parents != null) {
                    if (parents.contains(childData.getId())) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from the string ids' hashes, which do not change between binds.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return getGroupCount() == 0;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            // Expansion state needs no handling here.
            return;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            return;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
		    getDataSetObservable().registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(final DataSetObserver observer) {
		    getDataSetObservable().unregisterObserver(observer);
        }

		/**
		 * Shared by register, unregister and notify so all go to the one observable.
		 */
		protected DataSetObservable getDataSetObservable() {
			return dataSetObservable;
		}

        /**
         * Cached views of a header row, stored as its tag.
         */
        public static class GroupViewHolder {
            CheckBox groupcheck;
            CheckedTextView groupname;
        }

        /**
         * Cached views of a complex child row, stored as its tag.
         */
        public static class ComplexItemViewHolder {
            TextView label;
            ImageView left;
            ImageView right;
        }
    }

    /**
     * Dialog for one value deeper in the tree; every ISelectionParentFragment call is forwarded to
     * its parent context, so even nested dialogs act on the outer fragment's selection, listeners
     * and sub-adapter.
     */
    public static class SubSelectionDialog extends DialogFragment implements
            ISelectionParentFragment {
        private CategoryValueHolder childData;
        private ISelectionParentFragment context;

        /**
         * Must be called before the dialog is shown; onCreateView relies on both fields unless a
         * saved state restores them.
         */
        public void setData(ISelectionParentFragment context,
                CategoryValueHolder parentValue) {
            childData = parentValue;
            this.context = context;
        }
        
        
        @Override
        public void onSaveInstanceState(Bundle instanceState) {
            // Saves the value as a Serializable and the parent's fragment tag so both can be
            // recovered after recreation.
            instanceState.putSerializable(
                "childdata", childData);
            instanceState.putString(
                "parent_fragment_tag", ((Fragment) context).getTag());
        	super.onSaveInstanceState(instanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState) {
        	// Restored only when setData has not filled the field; the saved value is cast to
        	// MetaResult.CategoryValue.
        	if(childData == null && savedInstanceState != null){
        		childData = (MetaResult.CategoryValue) savedInstanceState.getSerializable("childdata");
        	}
        	if(context == null && savedInstanceState != null){
        		String parentTag = savedInstanceState.getString("parent_fragment_tag");
                // The parent is found again by the tag saved in onSaveInstanceState.
                context = (ISelectionParentFragment) getFragmentManager()
                        .findFragmentByTag(parentTag);
            }
        	
            // Depth above 1 gets an expandable list of checkable groups, depth 1 a flat list of
            // values, and depth 0 no view.
            View view;
            // on depth > 1 (depth = 1 are the categories) show a complex header and a grouped listview with checkable items (multiselect)
            if (childData.getDepth() > 1) {
                view = inflater.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(),
                        "fragment_categoryselection_category"), container,
                    false);
                TextView title = (TextView) view.findViewById(R.id.title);

                getDialog().setTitle(childData.getLabel());

                // nothing to display here - categorynames are in listitems
                title.setVisibility(View.GONE);

                // add a category-(grouped)listview
                ExpandableListView list = (ExpandableListView) view
                        .findViewById(R.id.values);
                // The new adapter is passed up to the outer fragment, replacing any earlier one,
                // so checkbox changes refresh the list of the latest opened dialog.
                context.setSubSelectionAdapter(new CategoryAdapter(context,
                        childData));
                list.setAdapter(context.getSubSelectionAdapter());
            } else if (childData.getDepth() > 0){
                // on depth 1 is a single item per child (an categoryvalue) shown
                view = inflater.inflate(
                        ResourceUtils.getCustomizableLayoutID(getActivity(),
                                "fragment_categoryselection_flatcategory"),
                        container,
                    false);
                // Title view of the flat layout, hidden below because the values carry their own
                // labels.
                TextView title = (TextView) view.findViewById(R.id.title);

                getDialog().setTitle(childData.getLabel());

                // nothing to display here - categorynames are in listitems
                title.setVisibility(View.GONE);

                // add a category-(flat)listview
                ListView list = (ListView) view.findViewById(R.id.values);
                // The flat list gets the parent context and this value.
                list.setAdapter(new FlatCategoryAdapter(context,
                        childData));
            } else {
            	// this dialog must not be visible on depth 0
            	view = null;
            }

            return view;
        }

        @Override
        public OnCheckedChangeListener getOnCategoryCheckedChangeListener() {
            // Forwards to the parent, so all rows share the outer fragment's listener.
            return context.getOnCategoryCheckedChangeListener();
        }

        @Override
        public OnCheckedChangeListener getOnCategoryGroupCheckedChangeListener() {
            // Forwards to the parent, ending at the outer fragment's group listener.
            return context.getOnCategoryGroupCheckedChangeListener();
        }

        @Override
        public Set<String> getSelectedCategoryValues() {
            // Forwards to the parent, so this dialog shows and changes the outer fragment's set.
            return context.getSelectedCategoryValues();
        }

        @Override
        public CategoryAdapter getSubSelectionAdapter() {
            // Forwards to the parent; the adapter is stored only in the outer fragment.
            return context.getSubSelectionAdapter();
        }

        @Override
        public void setSubSelectionAdapter(CategoryAdapter adapter) {
            // Forwards to the parent so the registration ends in the outer fragment.
            context.setSubSelectionAdapter(adapter);
        }
    }

    @Override
    public OnCheckedChangeListener getOnCategoryCheckedChangeListener() {
        // Returned to adapters and sub-dialogs, which bind it to leaf checkboxes.
        return onCategoryCheckedChangeListener;
    }

    @Override
    public OnCheckedChangeListener getOnCategoryGroupCheckedChangeListener() {
        // Returned to adapters, which bind it to header checkboxes.
        return onCategoryGroupCheckedChangeListener;
    }

    @Override
    public Set<String> getSelectedCategoryValues() {
        // The live set, not a copy; callers see and make changes directly.
        return selectedCategoryValues;
    }

    @Override
    public CategoryAdapter getSubSelectionAdapter() {
        // Null until a depth>1 sub-dialog has created its adapter.
        return mAdapterSubselection;
    }

    @Override
    public void setSubSelectionAdapter(CategoryAdapter adapter) {
        // Replaces any earlier sub-selection adapter; only the latest one is refreshed on changes.
        mAdapterSubselection = adapter;
    }
}
