/*
 * Turns an XML response into a list of Location entries, one per "e" element found anywhere under
 * the root, each filled from that element's attributes. parse builds the list, getProposals hands
 * it out, and Location.toString formats one entry as a label of up to three lines.
 */
package de.quatetra.applib.data;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocationLiveSearchResult extends BaseResult {

	public static class Location {
		public String id;
		public String zip;
		public String name;
		public String regionType;
		public String regionName;
		public String country;

		/**
		 * getAttribute returns an empty string for a missing attribute, and toString treats that
		 * the same as null.
		 */
		protected Location(Element xml) {
			id = xml.getAttribute("id");
			zip = xml.getAttribute("zip");
			name = xml.getAttribute("name");
			regionType = xml.getAttribute("reg");
			regionName = xml.getAttribute("r");
			country = xml.getAttribute("c");
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			if (zip != null && zip.length() > 0) {
				sb.append(zip).append(' ');
			}
			sb.append(name).append("\n");
			boolean closeBrackets = false;
			if (regionName != null && regionName.length() > 0) {
				sb.append("(").append(regionName);
				closeBrackets = true;
			}
			if (country != null && country.length() > 0) {
				if (closeBrackets) {
					sb.append(',');
					sb.append("\n");
				} else {
					sb.append("(");
				}
				sb.append(country);
				closeBrackets = true;
			}
			if (closeBrackets) {
				sb.append(')');
			}
			return sb.toString();
		}

	}

	/**
	 * Null until parse runs; after that, a fresh list in document order.
	 */
	private List<Location> proposals;

	public List<Location> getProposals() {
		return proposals;
	}

	protected LocationLiveSearchResult(ResponseBody result, String marketId) throws IllegalStateException, IOException {
		super(result, marketId);
	}

	@Override
	protected void parse(Document document, String marketId) {

		Element top = document.getDocumentElement();

		proposals = new LinkedList<Location>();

		NodeList nl = top.getElementsByTagName("e");
		for (int i = 0; i < nl.getLength(); i++) {
			Element proposal = (Element) nl.item(i);
			proposals.add(new Location(proposal));
		}
	}

}
