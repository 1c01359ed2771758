/*
 * Lists market entries with at most one row checked and prefixes each market that has new jobs
 * with its count and an icon. The selected position is kept by the adapter and applied whenever a
 * row is bound.
 */
package de.quatetra.applib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import net.efellows.app.R;

public class MarketSelectionAdapter<T> extends ArrayAdapter<ChooseMarketFragment.MarketSelectionData> {

	/**
	 * -1 means that no row is checked.
	 */
	private int mSelectedPosition = -1;
	
	public MarketSelectionAdapter(Context context, int textViewResourceId,
			ChooseMarketFragment.MarketSelectionData[] objects) {
		super(context, textViewResourceId, objects);
	}

	public int getmSelectedPosition() {
		return mSelectedPosition;
	}

	public void setmSelectedPosition(int mSelectedPosition) {
		this.mSelectedPosition = mSelectedPosition;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView result = (CheckedTextView) super.getView(position, convertView, parent);
		// The check state is set on every bind, because recycled rows keep their previous state.
		if(position == mSelectedPosition) {
            result.setChecked(true);
        } else {
            result.setChecked(false);
        }
		ChooseMarketFragment.MarketSelectionData market = getItem(position);
		String text = market.name;
		// For example, a count of 3 on market "X" shows "3 X" with the icon. A count of 0 clears
		// the icon, so recycled rows don't keep it.
		if(market.count>0){
			text = market.count + " " + text;
			result.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navbarbtnpushactive, 0, 0, 0);
		}else{
			result.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		result.setText(text);
		return result;
	}
	
	/**
	 * Changes the item in place and then redraws, which drops the count prefix and icon for that
	 * row.
	 */
	public void resetNewJobs(int pos){
		ChooseMarketFragment.MarketSelectionData data = getItem(pos);
		data.count = 0;
		notifyDataSetChanged();
	}

}
