/*
 * Reads the outcome of a subscribe request from an XML response into one Status value, and counts
 * both a new and an existing subscription as success.
 */
package de.quatetra.applib.data;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubscriptionResult extends BaseResult {

	public enum Status {
		SUBSCRIBED, REGISTRATION_UNKNOWN, SEARCH_UNKNOWN, REGISTRATION_TOKEN_NEEDED, ALREADY_SUBSCRIBED
	};

	private Status status;

	public Status getStatus() {
		return status;
	}

	protected SubscriptionResult(ResponseBody result, String marketId) throws IllegalStateException, IOException {
		super(result, marketId);
	}

	@Override
	protected void parse(final Document document, final String marketId) {
		final Element top = document.getDocumentElement();
		// Status.valueOf throws IllegalArgumentException unless the text exactly matches a
		// constant name, including case.
		status = Status.valueOf(findStringElement(top, "status"));
	}

	/**
	 * Already subscribed counts as success, since the end state is the same.
	 */
	public boolean isSuccess() {
		return getStatus() == Status.SUBSCRIBED || getStatus() == Status.ALREADY_SUBSCRIBED;
	}

}
