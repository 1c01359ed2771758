/*
 * Supplies location suggestions to an autocomplete text field, acting as both its list adapter and
 * its filter. As the user types, performFiltering fetches proposals for the text through API, and
 * publishResults stores them and notifies the registered observers. The list methods then read
 * from the stored result. Since the class does not extend a base adapter, it keeps its own
 * observer list.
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
import de.quatetra.applib.data.LocationLiveSearchResult;
import de.quatetra.applib.utils.ResourceUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LocationLiveSearchAdapter extends Filter implements Filterable, ListAdapter {
    
    /**
     * Null until the first successful lookup. getCount reports 0 in that state.
     */
    private LocationLiveSearchResult result;
    /**
     * Kept by hand for publishResults. registerDataSetObserver skips listeners that are already in
     * the list.
     */
    private Collection<DataSetObserver> observers = new LinkedList<DataSetObserver>();
    private final Activity context;
    private int layoutID;

    LocationLiveSearchAdapter(Activity context) {
        this.context = context;
        // Resolved once. getView casts the inflated root to TextView, so this layout must be a
        // TextView.
        this.layoutID = ResourceUtils.getCustomizableLayoutID(context, "fragment_criterialist_autocomplete_item");
    }

    @Override
    public int getCount() {
        return result == null ? 0 : result.getProposals().size();
    }

    @Override
    public LocationLiveSearchResult.Location getItem(int position) {
      // Assumes a stored result, so callers must stay within getCount. With no result that count
      // is 0.
      return result.getProposals().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the location's own id, so the same location keeps the same id
        // across result sets, matching hasStableIds.
        return getItem(position).id.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
    
    public List<LocationLiveSearchResult.Location> getItems() {
    	return result != null ? result.getProposals() : Collections.<LocationLiveSearchResult.Location>emptyList();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates a new one otherwise.
        TextView v = (TextView) (convertView == null ? context.getLayoutInflater().inflate(layoutID, parent, false) : convertView);
        v.setText(getItem(position).toString());
        // The tag carries the location id for code that handles a picked row.
        v.setTag(getItem(position).id);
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
    public void registerDataSetObserver(DataSetObserver listener) {
        if (!observers.contains(listener)) {
            observers.add(listener);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver listener) {
        observers.remove(listener);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Filter getFilter() {
        return this;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // A null constraint, a thrown exception or a null response all give empty results with
        // count 0.
        if (constraint != null) {
        	API api = new API();
        	LocationLiveSearchResult result = null;
        	try{result = api.getLocationSuggestions(context, constraint.toString());} catch (Exception e) {Log.w("LocationLiveSearchAdap", "Exception while fetching autosuggestions",e);}
            if (result != null) {
                filterResults.count = result.getProposals().size();
                filterResults.values = result;
            }
        }
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults filterResults) {
        
        // Empty results leave the previous result in place, yet observers are still notified.
        // After a failed lookup the earlier proposals stay visible.
        if (filterResults != null && filterResults.values != null) {
            result = (LocationLiveSearchResult) filterResults.values;
        }
        for (DataSetObserver listener : observers) {
            listener.onChanged();
        }
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
    	// The field receives the picked location's name. Any other object logs an error and yields
    	// an empty string.
    	if(resultValue instanceof LocationLiveSearchResult.Location){
    		return ((LocationLiveSearchResult.Location) resultValue).name;
    	}
    	Log.e("LocationLiveSearchAdap", "no Location Object given to Method convertResultToString");
    	return "";
    }
    
    
}
