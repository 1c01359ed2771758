/*
 * Holds new-job counts keyed by market id, together with a running total, and can be sent between
 * components as a Parcelable. The map and total are packed into a Bundle, with the map stored as a
 * Serializable, and unpacked again by CREATOR.
 */
package de.quatetra.applib;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NewJobAdds implements Parcelable {

	/**
	 * Sums every count passed to addToMap. Re-adding a market replaces its map entry but still
	 * adds to the total: a count of 2 then 3 for "a" leaves a=3 and a total of 5.
	 */
	private int totalCountOfNewJobs;
	private HashMap<String,Integer> mapOfNewJobs = new HashMap<String,Integer>();

	public boolean multipleMarketsAvailable() {return (mapOfNewJobs.keySet().size()>1);}
	public int getTotalCount() {return totalCountOfNewJobs;}
	/**
	 * Markets that are not in the map count as 0.
	 */
	public int getCountForMarket(String aMarketId) {return mapOfNewJobs.containsKey(aMarketId)? mapOfNewJobs.get(aMarketId): 0;}
	/**
	 * Callers get a read-only view, so addToMap is the only way to change the map.
	 */
	public Map<String,Integer> getMap() {return Collections.unmodifiableMap(mapOfNewJobs);}
	
	public void addToMap(String aMarketId, int count) {
		mapOfNewJobs.put(aMarketId,count);
		totalCountOfNewJobs+=count;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		// HashMap is Serializable, which lets the whole map go into the bundle under one key.
		bundle.putSerializable("map", mapOfNewJobs);
		bundle.putInt("int", totalCountOfNewJobs);
		dest.writeBundle(bundle);
	}
	
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<NewJobAdds> CREATOR = new Parcelable.Creator<NewJobAdds>() {

		@Override
		public NewJobAdds createFromParcel(Parcel source) {
			NewJobAdds result = new NewJobAdds();
			Bundle bundle = source.readBundle();
			result.totalCountOfNewJobs=bundle.getInt("int");
			// The unchecked cast is what the SuppressWarnings on CREATOR covers.
			result.mapOfNewJobs = (HashMap<String,Integer>) bundle.getSerializable("map");
			return result;
		}

		@Override
		public NewJobAdds[] newArray(int size) {
			return new NewJobAdds[size];
		}
	};
}
