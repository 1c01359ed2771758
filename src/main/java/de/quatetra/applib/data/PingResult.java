/*
 * Reads a response listing ads and sorts the id of each "ad" element into an active or an inactive
 * list by its "active" attribute. Only the inactive ids are exposed, through getInactiveAds.
 */
package de.quatetra.applib.data;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PingResult extends BaseResult {

	private Collection<String> activeAds;

	public Collection<String> getInactiveAds() {
		return inactiveAds;
	}

	private Collection<String> inactiveAds;

	protected PingResult(ResponseBody result, String marketId) throws IllegalStateException, IOException {
		super(result, marketId);
	}

	@Override
	protected void parse(Document document, String marketId) {

		Element top = document.getDocumentElement();

		activeAds = new LinkedList<String>();
		inactiveAds = new LinkedList<String>();

		NodeList nl = top.getElementsByTagName("ad");
		for (int i = 0; i < nl.getLength(); i++) {
			Element ad = (Element) nl.item(i);
			// Case-insensitive, so "TRUE" counts as active; a missing attribute or any other text
			// counts as inactive.
			if (ad.getAttribute("active").equalsIgnoreCase("true")) {
				activeAds.add(ad.getAttribute("id"));
			} else {
				inactiveAds.add(ad.getAttribute("id"));
			}
		}
	}


}
