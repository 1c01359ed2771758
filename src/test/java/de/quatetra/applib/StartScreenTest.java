package de.quatetra.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	@Test
	public void launcherIntentStartsAppAndSplash() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(StartScreen.class.getName(), launch.getComponent().getClassName());
		StartScreen start = Robolectric.buildActivity(StartScreen.class, launch).setup().get();
		assertTrue(start.getApplication() instanceof QuatetraApp);
	}
}
