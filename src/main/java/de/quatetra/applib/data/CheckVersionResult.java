/*
 * Parses a version-check XML response, with no market ID, into a Status and the server's current
 * API version, both read from single text elements.
 */
package de.quatetra.applib.data;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class CheckVersionResult extends BaseResult {

    protected CheckVersionResult(ResponseBody result)
            throws IllegalStateException, IOException {
        super(result, null);
    }

    public Status getStatus() {
        return status;
    }

    public String getCurrentAPIVersion() {
        return currentAPIVersion;
    }

    @Override
    protected void parse(Document doc, String dummy) {

        final Element top = doc.getDocumentElement();

        // valueOf needs an exact constant name and throws IllegalArgumentException otherwise.
        status = Status.valueOf(findStringElement(top, "status"));
        currentAPIVersion = findStringElement(top, "currentVersion");
    }

    public enum Status {
        PARAMETER_INVALID, VERSION_UNKNOWN, COMPATIBLE, INCOMPATIBLE
    }

    private Status status;
    private String currentAPIVersion;

}
