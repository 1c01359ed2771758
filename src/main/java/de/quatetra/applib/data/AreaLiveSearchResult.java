/*
 * Parses an area live-search XML response into two maps from id to text: "p" elements become
 * proposals and "c" elements become categories, each read from their "id" and "t" attributes.
 * BaseResult's constructor calls parse, so the maps and key lists are filled before the
 * constructor returns. After that, the index-based accessors read proposals through a key list
 * taken once at the end of parse.
 */
package de.quatetra.applib.data;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AreaLiveSearchResult extends BaseResult

{

    /**
     * These fields have no initializers because parse runs inside the super constructor; an
     * initializer would run after it and overwrite the parsed values.
     */
    private Map<String, String> proposals;
    private List<String> proposalKeys;
    private Map<String, String> categories;
    private List<String> categoryKeys;

    public Map<String, String> getProposals() {
        return proposals;
    }

    public Map<String, String> getCategories() {

        return categories;

    }

    protected AreaLiveSearchResult(ResponseBody result, String marketId)
            throws IllegalStateException, IOException {
        super(result, marketId);
    }

    @Override
    protected void parse(Document doc, String dummy) {
        final Element top = doc.getDocumentElement();

        proposals = new HashMap<String, String>();
        categories = new HashMap<String, String>();

        NodeList nl;

        // getElementsByTagName matches "p" elements at any depth below the root, not only direct
        // children.
        nl = top.getElementsByTagName("p");
        for (int i = 0; i < nl.getLength(); i++) {
            Element proposal = (Element) nl.item(i);

            if (proposal == null) {
                Log.w("API", "Proposal #" + i + " is null. Ignoring");
                continue;
            }

            // A missing attribute yields an empty string.
            String id = proposal.getAttribute("id");
            String text = proposal.getAttribute("t");

            Log.d("API", "Proposal #" + i + " id=" + id + " text=" + text);
            // A repeated id overwrites the earlier text, so only the last one is kept.
            proposals.put(id, text);
        }

        nl = top.getElementsByTagName("c");
        for (int i = 0; i < nl.getLength(); i++) {
            Element category = (Element) nl.item(i);

            if (category == null) {
                Log.w("API", "Category #" + i + " is null. Ignoring");
                continue;
            }

            // FIXME: may there be multiple categories with the same ID?
            String id = category.getAttribute("id");
            String text = category.getAttribute("t");

            Log.d("API", "Category #" + i + " id=" + id + " text=" + text);
            categories.put(id, text);
        }

        // The key lists keep HashMap iteration order, not document order; index i in getProposal
        // and getProposalKey refers to this list.
        proposalKeys = new ArrayList<String>(proposals.keySet());
        categoryKeys = new ArrayList<String>(categories.keySet());
    }

    /**
     * i must lie between 0 and the proposal count minus one, or the list throws
     * IndexOutOfBoundsException.
     */
    public String getProposal(int i) {
        return proposals.get(proposalKeys.get(i));
    }

    public String getProposalKey(int i) {
        return proposalKeys.get(i);
    }

}
