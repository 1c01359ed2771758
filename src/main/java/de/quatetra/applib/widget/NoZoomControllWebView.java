package de.quatetra.applib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that zooms by gestures but shows no zoom controls.
 */
public class NoZoomControllWebView extends WebView {

	public NoZoomControllWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
	}
}
