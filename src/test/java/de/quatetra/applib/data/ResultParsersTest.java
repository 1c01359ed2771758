/*
 * Robolectric tests that feed literal XML to the answer parsers. They check that malformed
 * check-version answers and a meta without reg raise IllegalArgumentException. They also check how
 * a meta's category tree is sorted, thinned and measured, and how location proposals print.
 */
package de.quatetra.applib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers of the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class ResultParsersTest {

	private static ResponseBody body(String xml) {
		return ResponseBody.create(MediaType.parse("application/xml"), xml);
	}

	private static void assertRefused(String xml) throws Exception {
		try {
			// A null xml is passed on as a null body rather than wrapped, so the parser's own null
			// case is tested.
			new CheckVersionResult(xml == null ? null : body(xml));
			// fail throws an AssertionError, which the IllegalArgumentException handler below does
			// not catch.
			fail("accepted " + xml);
		} catch (IllegalArgumentException expected) {
		}
	}

	private static String ids(List<CategoryValueHolder> values) {
		StringBuilder b = new StringBuilder();
		for (CategoryValueHolder v : values)
			b.append(v.getId()).append(' ');
		return b.toString();
	}

	@Test
	public void malformedAnswersAreRefused() throws Exception {
		assertRefused(null);
		// The cases refused in turn: an unclosed root, a missing status, status given twice, text
		// plus an element in status, only an element in status, and a status value in lower case.
		assertRefused("<checkVersion><status>COMPATIBLE</status>");
		assertRefused("<checkVersion><currentVersion>V_1_1</currentVersion></checkVersion>");
		assertRefused("<checkVersion><status>COMPATIBLE</status><status>COMPATIBLE</status><currentVersion/></checkVersion>");
		assertRefused("<checkVersion><status>COMPATIBLE<x/></status><currentVersion/></checkVersion>");
		assertRefused("<checkVersion><status><x/></status><currentVersion/></checkVersion>");
		assertRefused("<checkVersion><status>compatible</status><currentVersion/></checkVersion>");
		try {
			new MetaResult(body("<meta><categories/></meta>"), "karriere");
			fail("meta without reg accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void metaSortsByOrdinalDropsEqualOrdinalsAndCountsDepth() throws Exception {
		// Top level: a and z both have ordinal 1, so z is dropped, and sorting by ordinal gives a
		// then b. Under b, bx repeats b1's ordinal and is dropped. b2 has one level below it
		// (depth 1), b has two, a none, and the whole tree has three levels.
		MetaResult meta = new MetaResult(body("<meta><categories>"
				+ "<c id='b' o='2' n='B'><s id='b2' o='2' n='B2'><s id='b21' o='1' n='B21'/></s><s id='b1' o='1' n='B1'/><s id='bx' o='1' n='BX'/></c>"
				+ "<c id='a' o='1' n='A'/><c id='z' o='1' n='Z'/>"
				+ "</categories><reg/></meta>"), "karriere");
		List<CategoryValueHolder> categories = meta.getCategoryValues();
		assertEquals("a b ", ids(categories));
		CategoryValueHolder b = categories.get(1);
		assertEquals("b1 b2 ", ids(b.getCategoryValues()));
		assertSame(b, b.getCategoryValues().get(1).getParent());
		assertEquals(0, categories.get(0).getDepth());
		assertEquals(1, b.getCategoryValues().get(1).getDepth());
		assertEquals(2, b.getDepth());
		assertEquals(3, meta.getDepth());
	}

	@Test
	public void locationShowsOnlyTheFieldsItHas() throws Exception {
		LocationLiveSearchResult result = new LocationLiveSearchResult(
				body("<locationLive><e id='1' name='Hessen' c='Deutschland'/><e id='2' name='Ort'/></locationLive>"), "karriere");
		// A proposal prints the name, a line break and the country in parentheses. Without c the
		// second line stays empty.
		assertEquals("Hessen\n(Deutschland)", result.getProposals().get(0).toString());
		assertEquals("Ort\n", result.getProposals().get(1).toString());
	}
}
