/*
 * Reads the outcome of an unsubscribe request from an XML response into one Status value, where
 * only UNSUBSCRIBED counts as success.
 */
package de.quatetra.applib.data;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UnSubscriptionResult extends BaseResult {

	public enum Status {
		UNSUBSCRIBED, REGISTRATION_UNKNOWN, SEARCH_UNKNOWN
	};

	private Status status;

	public Status getStatus() {
		return status;
	}

	protected UnSubscriptionResult(ResponseBody result, String marketId) throws IllegalStateException, IOException {
		super(result, marketId);
	}

	@Override
	protected void parse(final Document document, final String marketId) {
		final Element top = document.getDocumentElement();
		// valueOf throws IllegalArgumentException for any status text that is not one of the three
		// constant names.
		status = Status.valueOf(findStringElement(top, "status"));
	}

	public boolean isSuccess() {
		return getStatus() == Status.UNSUBSCRIBED;
	}

}
