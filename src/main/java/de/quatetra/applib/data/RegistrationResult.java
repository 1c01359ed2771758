/*
 * Reads a registration response: the "status" element's text becomes a Status constant, and the
 * "uniqueId" element's text is kept as a string.
 */
package de.quatetra.applib.data;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class RegistrationResult extends BaseResult {

	public enum Status {
		NEW, UPDATE, FAILED, IGNORED
	};

	private Status status;
	private String uniqueId;

	public Status getStatus() {
		return status;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	protected RegistrationResult(ResponseBody result, String marketId) throws IllegalStateException, IOException {
		super(result, marketId);
	}

	@Override
	protected void parse(Document document, String marketId) {
		Element top = document.getDocumentElement();

		// valueOf needs the exact constant name, e.g. "NEW"; any other text throws
		// IllegalArgumentException.
		status = Status.valueOf(findStringElement(top, "status"));
		uniqueId = findStringElement(top, "uniqueId");
	}

}
