package de.quatetra.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.stubserver.JobMarketServer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Rules of the API the search rests on: signed requests and the category tree of /meta. */
public class SearchApiTest extends AppTestBase {

	/** The server checks the signature and the apiKey of every call and answers 403 when they don't match. */
	@Test
	public void serverRefusesBadSignatureAndWrongApiKey() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		assertNotNull(new API().getMeta(a, "karriere"));

		String market = "|ak-karriere-1|aG1hYy1zZWNyZXQta2FycmllcmU=";
		File data = serveCopy();
		try {
			// another secret, then another apiKey for the market
			for (String other : new String[] { "|ak-karriere-1|b3RoZXItc2VjcmV0", "|ak-other|aG1hYy1zZWNyZXQta2FycmllcmU=" }) {
				change(data, market, other);
				market = other;
				ShadowLog.clear();
				assertNull(new API().getMeta(a, "karriere"));
				assertTrue(ShadowLog.getLogsForTag("API").toString().contains("code=403"));
			}
		} finally {
			JobMarketServer.stop(); // the next test starts the server with its own data again
		}
	}

	/** getMeta stores in the app, for each category and value, the ids of its ancestors. */
	@Test
	public void metaStoresTheAncestorsOfEveryCategory() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MetaResult meta = new API().getMeta(a, "karriere");
		assertEquals(4, meta.getDepth());
		Map<String, List<String>> parents = app().getParentsMap();
		assertEquals(17, parents.size());
		assertEquals(Arrays.asList("111", "11", "1"), parents.get("1112"));
		assertEquals(Arrays.asList("1"), parents.get("11"));
		assertEquals(Arrays.asList("1"), parents.get("12"));
		assertEquals(Arrays.asList("2"), parents.get("21"));
		assertEquals(Collections.emptyList(), parents.get("3"));
	}
}
