/*
 * Activity whose only work is inflating its layout, found by name through ResourceUtils so it can
 * be customized; that layout places the market-choice fragment.
 */
package de.quatetra.applib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import de.quatetra.applib.utils.ResourceUtils;

/**
 * Hosts the {@link ChooseMarketFragment}, which its layout places.
 */
public class ChooseMarketScreen extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtils.getCustomizableLayoutID(this, "activity_choose_market"));
	}
}
