package de.quatetra.applib.data;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A base class for the results of API calls. This class parses the XML result
 * that the API returns and delegates the true parsing to subclasses of
 * BaseResult by means of the template method pattern.
 */
public abstract class BaseResult {
    protected BaseResult() {
    }

    /**
     * Create a BaseResult from an API result.
     *
     * @param result  The response body of the API call.
     */
    protected BaseResult(ResponseBody result, String marketId) throws IllegalStateException, IOException {
        // A null body is rejected before any parsing begins.
        if (result == null)
            throw new IllegalArgumentException("null HTTP result");

        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // refuse external entities where the parser supports it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (final ParserConfigurationException e) {
                // parser does not know these features
            }
            final DocumentBuilder db = factory.newDocumentBuilder();
            InputSource inStream = new InputSource();
            // The body is read as characters, so decoding follows the charset of ResponseBody
            // rather than the XML declaration.
            inStream.setCharacterStream(result.charStream());
            document = db.parse(inStream);
        } catch (final SAXException e) {
            // Parse and configuration failures both surface as IllegalArgumentException. I/O
            // failures propagate as IOException.
            throw new IllegalArgumentException("unparsable result given", e);
        } catch (final ParserConfigurationException e) {
            throw new IllegalArgumentException("unparsable result given", e);
        }

        // This runs from the constructor, before any subclass field initialisers. Subclass fields
        // with initialisers would overwrite what parse sets.
        parse(document, marketId);
    }

    /**
     * Subclasses should implement this method. After construction the result
     * has been parsed into XML representation and it is up to the subclass to
     * parse this XML and set its fields appropriately.
     */
    protected abstract void parse(Document document, String marketId);

    /**
     * Returns the content of the element with the given name as a String. For
     * instance, given a Document like this: &lt;foo&gt; &lt;bar&gt;The
     * Bar&lt;/bar&gt; &lt;baz /&gt; &lt;/foo&gt;
     * <p/>
     * the following calls will return a String:
     * <p/>
     * findStringElement(doc.getDocumentElement(), "bar") // "The Bar"
     * findStringElement(doc.getDocumentElement(), "baz") // ""
     *
     * @param top
     *            the top element of the document
     * @param name
     *            name of the element whose content is desired
     * @return a String representing the element's content
     * @throws IllegalArgumentException
     *             if the element does not exist or is non-text or has multiple
     *             children
     */
    protected String findStringElement(final Element top, final String name) {
        final Element elem = findElement(top, name);

        String result;
        final NodeList childNodes = elem.getChildNodes();

        // An element with no children yields the empty string, not null.
        if (childNodes.getLength() == 0)
            result = "";
        else {
            if (childNodes.getLength() > 1)
                throw new IllegalArgumentException("element '" + name
                        + "' has too many children");

            final Node child = childNodes.item(0);

            if (child.getNodeType() != Node.TEXT_NODE)
                throw new IllegalArgumentException("element '" + name
                        + "' has non-text children");

            result = child.getNodeValue();
        }
        return result;
    }

    /**
     * Find the Element with the given name within the top element.
     *
     * @param top
     *            Element whose descendant is required
     * @param name
     *            name of the desired element
     * @return the element
     * @throws IllegalArgumentException
     *             if multiple elements are found with the given name or no such
     *             element exists
     */
    protected Element findElement(final Element top, final String name) {
        // getElementsByTagName searches all descendants, not just direct children. An element with
        // the same name nested anywhere below top counts toward the uniqueness check.
        final NodeList elements = top.getElementsByTagName(name);
        if (elements.getLength() == 0)
            throw new IllegalArgumentException("no element '" + name + "'");

        if (elements.getLength() > 1)
            throw new IllegalArgumentException("multiple elements '" + name
                    + "'");

        return (Element) elements.item(0);
    }

    private Document document;

}
