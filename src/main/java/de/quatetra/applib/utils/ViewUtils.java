/*
 * Adds a clear button to an EditText and builds a search title from the job and location terms.
 * The clear icon shows only while the field has text: a touch listener clears the field on a tap
 * over the icon, and a text watcher shows or hides the icon after every change.
 */
package de.quatetra.applib.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import net.efellows.app.R;

public class ViewUtils {

	/**
	 * Index 2 of getCompoundDrawables is the right drawable; the given left, top and bottom
	 * drawables are set again on every update so they stay in place.
	 */
	public static void setClearButtonModeOnEditText(Drawable left, Drawable top, Drawable bottom, EditText aView, Resources resources) {
		final Drawable right = resources.getDrawable(R.drawable.ic_delete);

		aView.setCompoundDrawablesWithIntrinsicBounds(
				left, top, aView.getText().toString().length() == 0 ? null : right, bottom);

		aView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (aView.getCompoundDrawables()[2] == null) {
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// A tap counts when it lands in the icon's width left of the right padding: with
				// width 400, padding 16 and a 48-pixel icon, any x above 336 clears the field.
				if (event.getX() > aView.getWidth() - aView.getPaddingRight() - right.getIntrinsicWidth()) {
					aView.setText("");
					aView.setCompoundDrawablesWithIntrinsicBounds(left, top, null, bottom);
				}
				// Returning false lets the EditText still handle the touch itself, for focus and
				// cursor placement.
				return false;
			}
		});

		aView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				aView.setCompoundDrawablesWithIntrinsicBounds(
						left, top, aView.getText().toString().equals("") ? null : right, bottom);
				// Any text change, including the clear above, resets the view's tag to null.
				aView.setTag(null);
			}
		});
	}

	/**
	 * Picks one of four string resources by which terms are set; TextUtils.isEmpty treats null and
	 * "" alike. what "Java" with an empty where gives the no-location text filled with "Java".
	 */
	public static String setTitle(String what, String where, Fragment aFragment) {
		String title;
		if (!TextUtils.isEmpty(what) && !TextUtils.isEmpty(where)) {
			title = aFragment.getString(R.string.text_subscribedresult, what, where);
		} else if (!TextUtils.isEmpty(what)) {
			title = aFragment.getString(R.string.text_subscribedresult_nolocation, what);
		} else if (!TextUtils.isEmpty(where)) {
			title = aFragment.getString(R.string.text_subscribedresult_nojob, where);
		} else {
			title = aFragment.getString(R.string.text_subscribedresult_empty);
		}

		return title;
	}
}
