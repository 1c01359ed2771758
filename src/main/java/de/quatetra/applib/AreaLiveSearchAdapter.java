/*
 * Supplies area suggestions to an autocomplete widget by acting as both its list adapter and its
 * filter. performFiltering runs on the filter's worker thread and asks API.getAreaSuggestions for
 * the typed text. publishResults, on the UI thread, stores the returned result and notifies every
 * registered observer. The list methods then read proposals from that stored result. A failed or
 * empty lookup keeps the previous suggestions but still notifies the observers.
 */
package de.quatetra.applib;

import android.app.Activity;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.AreaLiveSearchResult;
import de.quatetra.applib.utils.ResourceUtils;

import java.util.Collection;
import java.util.LinkedList;

public class AreaLiveSearchAdapter extends Filter implements Filterable, ListAdapter {

    /**
     * The Activity supplies the layout inflater for getView and the context for the API call.
     */
    private final Activity context;
    private int layoutID;
    /**
     * Stays null until the first successful lookup; getCount treats null as zero items.
     */
    private AreaLiveSearchResult result;
    /**
     * These are the observers registered by the widget, notified after each filtering pass.
     */
    private Collection<DataSetObserver> observers = new LinkedList<DataSetObserver>();

    AreaLiveSearchAdapter(final Activity context) {
        this.context = context;
        layoutID = ResourceUtils.getCustomizableLayoutID(context, "fragment_criterialist_autocomplete_item");
    }

    @Override
    public int getCount() {
        // Only proposals are counted as rows; categories are not.
        return result == null ? 0 : result.getProposals().size();
    }

    @Override
    public String getItem(final int position) {
        // Callers only pass positions below getCount, which is non-zero only once result is set.
        return result.getProposal(position);
    }

    private String getAreaID(final int position) {
        return result.getProposalKey(position);
    }

    @Override
    public long getItemId(final int position) {
        // The ID is the key's hashCode, so the same area key keeps the same ID across refreshes,
        // matching hasStableIds.
        return result.getProposalKey(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled view is reused when given. The layout's root must be a TextView, and the tag
        // carries the area key, so the key can be read from the row rather than its label.
        final TextView v = (TextView) (convertView == null ? context.getLayoutInflater().inflate(layoutID, parent, false) : convertView);
        v.setText(getItem(position));
        v.setTag(getAreaID(position));
        return v;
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
    public void registerDataSetObserver(final DataSetObserver listener) {
        // The contains check stops a listener registered twice from receiving two onChanged calls.
        if (!observers.contains(listener)) {
            observers.add(listener);
        }
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver listener) {
        observers.remove(listener);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(final int position) {
        return true;
    }

    @Override
    public Filter getFilter() {
        return this;
    }

    @Override
    protected FilterResults performFiltering(final CharSequence constraint) {
        final FilterResults filterResults = new FilterResults();

        // A null constraint yields empty results: count 0 and null values.
        if (constraint != null) {

            final API api = new API();

            AreaLiveSearchResult result = null;
            try {
                result = api.getAreaSuggestions(context, constraint.toString());
            } catch (Exception e) {
                Log.w("AreaLiveSearchAdapter", "Exception while fetching autosuggestions", e);
            }
            if (result != null) {
                // The count includes categories as well; for example, 3 proposals and 2 categories
                // give 5, while getCount later reports 3.
                filterResults.count = result.getProposals().size() + result.getCategories().size();
                filterResults.values = result;
            }
        }

        return filterResults;
    }

    @Override
    protected void publishResults(final CharSequence constraint, final FilterResults filterResults) {
        // Null values leave the earlier result in place, but observers are still notified below.
        if (filterResults != null && filterResults.values != null) {
            result = (AreaLiveSearchResult) filterResults.values;
        }
        for (final DataSetObserver listener : observers) {
            listener.onChanged();
        }
    }


}
