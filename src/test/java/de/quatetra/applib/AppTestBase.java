package de.quatetra.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import de.quatetra.applib.utils.ResourceUtils;
import de.quatetra.stubserver.JobMarketServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Runs the app under Robolectric against the stand-in job-market server, started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Starts the server on the port of the app's own setting. */
	@Before
	public void startServer() throws Exception {
		if (JobMarketServer.port() == -1) {
			JobMarketServer.start(Uri.parse(ResourceUtils.getCustomizableString(app(), "customizing_api_baseurl")).getPort());
		}
	}

	/** No name the app reads through ResourceUtils is missing while it runs its jobs. */
	@After
	public void noMissingResources() {
		assertEquals("[]", ShadowLog.getLogsForTag("ResourceUtils").toString());
	}

	@AfterClass
	public static void stopServer() {
		JobMarketServer.stop();
	}

	static QuatetraApp app() {
		return (QuatetraApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds: background tasks post their results there. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the activity to start another one and returns that intent. */
	static Intent nextStarted(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Starts the activity an intent names, the way Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch(Intent intent) throws Exception {
		assertNotNull(intent.getComponent());
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Restarts the server on its port with a copy of its data file, for a test to change. */
	static File serveCopy() throws IOException {
		File copy = File.createTempFile("jobmarket", ".txt");
		copy.deleteOnExit();
		Files.copy(Paths.get(JobMarketServer.DEFAULT_DATA), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		JobMarketServer.start(JobMarketServer.port(), copy);
		return copy;
	}

	/** Replaces a text of the data file; the server reads it again as its time changed. */
	static void change(File data, String text, String replacement) throws IOException {
		String s = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		assertTrue(s.contains(text));
		long time = data.lastModified();
		Files.write(data.toPath(), s.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
		data.setLastModified(time + 2000);
	}
}
