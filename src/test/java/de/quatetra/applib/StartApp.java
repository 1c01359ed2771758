/*
 * Runs the app from its launcher intent against a local job-market server, follows the start
 * screen's routing to the next screen, and prints that screen's visible texts and saves a PNG
 * snapshot of it. If starting a server fails, the run uses one that is already running. The
 * snapshot comes from measuring and laying out the decor view at a fixed size and drawing it into
 * a bitmap.
 */
package de.quatetra.applib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.quatetra.stubserver.JobMarketServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README (not a test of the suite): starts the app from its launcher
 * intent against the job-market server on this machine, lets it route, and prints the screen it
 * reached with its visible texts and a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		try {
			// An empty anonymous subclass gives an instance to call startServer on; an IOException
			// from it is taken to mean a server is already running.
			new AppTestBase() { }.startServer();
		} catch (IOException alreadyRunning) {
			System.out.println("using the job-market server already running");
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = AppTestBase.launch(launch);
		// The start screen only routes, so the screen to show is the one it starts.
		Activity next = AppTestBase.launch(AppTestBase.nextStarted(screen));
		// Fifty rounds of a 20 ms sleep followed by idling the main looper, about one second in
		// all, give background loads time to post their results.
		for (int i = 0; i < 50; i++) { // let its own loading finish
			Thread.sleep(20);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		System.out.println("Screen reached: " + next.getClass().getSimpleName());
		View root = next.getWindow().getDecorView();
		printTexts(root);
		// The tree is measured and laid out at exactly 480 by 800 so that it matches the bitmap it
		// is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);
		JobMarketServer.stop();
	}

	private static void printTexts(View v) {
		// A view that is not visible hides its whole subtree, so nothing below it is printed.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
