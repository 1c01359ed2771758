/*
 * Parses a metadata XML response into three parts: an optional initial search id, a tree of
 * categories with their nested values, and the server's subscribed searches with their new-result
 * counts. The result itself is the root CategoryValueHolder. Its children are the categories, each
 * Category holds CategoryValue children, and values can nest further, with each value linked back
 * to its parent. Siblings are kept sorted by their "o" ordinal, and each node records its depth as
 * one more than its deepest child.
 */
package de.quatetra.applib.data;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MetaResult extends BaseResult implements CategoryValueHolder {
	
	/**
	 * Never less than 2; otherwise one more than the deepest category. E.g. a category whose
	 * values have no children has depth 1, which gives 2; if one value has a child, depths run 0,
	 * 1, 2 and this returns 3.
	 */
	@Override
	public int getDepth() {
		int depth = 2;
		for (Category c : categories) {
			depth = Math.max(depth, c.getDepth() + 1);
		}
		return depth;
	}

	/**
	 * One subscribed search from the server: "id" is the search id and "c" the count of new
	 * results.
	 */
	public static class SubscribedSearch {
		private String searchId;
		private int newResults;

		public SubscribedSearch(Element item) {
			searchId = item.getAttribute("id");
			String value = item.getAttribute("c");
			// A missing or empty "c" means zero new results; any other text must parse as an int,
			// or Integer.parseInt throws.
			if (value.length() == 0) {
				newResults = 0;
			} else {
				newResults = Integer.parseInt(value);
			}
		}

		public String getSearchId() {
			return searchId;
		}

		public int getNewResults() {
			return newResults;
		}

		public void setNewResults(int i) {
			newResults = i;
		}

	}

	/**
	 * Top level of the category tree; its children are CategoryValue objects sorted by ordinal.
	 */
	public static class Category implements CategoryValueHolder, Serializable {

		/**
		 * 0 for a category with no values; otherwise one more than its deepest value.
		 */
		private int depth = 0;

		@Override
		public int getDepth() {
			return depth;
		}

		private String id;
		private String label;
		private int ordinal;
		private List<CategoryValueHolder> categoryValues;

		private CategoryValueHolder parent;

		@Override
		public CategoryValueHolder getParent() {
			return parent;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getLabel() {
			return label;
		}

		public int getOrdinal() {
			return ordinal;
		}

		@Override
		public List<CategoryValueHolder> getCategoryValues() {
			return categoryValues;
		}

		/**
		 * Reads the label from "n" and the ordinal from "o"; a missing "o" makes Integer.parseInt
		 * throw. Only direct child elements named "s" become values here, and deeper ones are
		 * built by the values' own constructors.
		 */
		private Category(Element c) {
			super();
			id = c.getAttribute("id");
			label = c.getAttribute("n");
			ordinal = Integer.parseInt(c.getAttribute("o"));

			NodeList values = c.getChildNodes();
			// The TreeSet treats equal ordinals as duplicates, so of two values with the same "o"
			// only the first is kept.
			Set<CategoryValue> temp = new TreeSet<CategoryValue>(new CategoryValueComparator());
			for (int i = 0; i < values.getLength(); i++) {
				final Node child = values.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					final Element childElement = (Element) child;
					if (childElement.getNodeName().equals("s")) {
						CategoryValue categoryValue = new CategoryValue(childElement);
						categoryValue.parent = this;
						
						depth = Math.max(depth, categoryValue.getDepth() + 1);
						
						temp.add(categoryValue);
					}
				}
			}
			categoryValues = new ArrayList<CategoryValueHolder>(temp);
		}
	}

	/**
	 * Ascending by ordinal; in a TreeSet this also makes equal ordinals count as one entry.
	 */
	private static class CategoryValueComparator implements Comparator<CategoryValue> {
		@Override
		public int compare(CategoryValue lhs, CategoryValue rhs) {
			return lhs.getOrdinal() - rhs.getOrdinal();
		}
	}

	/**
	 * Node below a category, built recursively from nested "s" elements in the same way as
	 * Category.
	 */
	public static class CategoryValue implements CategoryValueHolder, Serializable {

		private int depth = 0;

		@Override
		public int getDepth() {
			return depth;
		}

		private String id;
		private String label;
		private int ordinal;
		private List<CategoryValueHolder> categoryValues;

		private CategoryValueHolder parent;

		@Override
		public CategoryValueHolder getParent() {
			return parent;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getLabel() {
			return label;
		}

		public int getOrdinal() {
			return ordinal;
		}

		@Override
		public List<CategoryValueHolder> getCategoryValues() {
			return categoryValues;
		}

		public CategoryValue(Element s) {
			super();
			id = s.getAttribute("id");
			label = s.getAttribute("n");
			ordinal = Integer.parseInt(s.getAttribute("o"));

			NodeList values = s.getChildNodes();
			Set<CategoryValue> temp = new TreeSet<CategoryValue>(new CategoryValueComparator());
			for (int i = 0; i < values.getLength(); i++) {
				final Node child = values.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					final Element childElement = (Element) child;
					if (childElement.getNodeName().equals("s")) {
						if (childElement == s) {
							Log.e("MetaResult", "self referencing CategoryValue found, ignoring");
						} else {
							CategoryValue categoryValue = new CategoryValue(childElement);
							categoryValue.parent = this;

							depth = Math.max(depth, categoryValue.getDepth() + 1);
							
							temp.add(categoryValue);
						}
					}
				}
			}
			categoryValues = new ArrayList<CategoryValueHolder>(temp);
		}

		/**
		 * Collects every descendant but not the value itself: for A with child B, whose child is
		 * C, it returns {B, C}, in no set order. The cast holds because the constructor fills
		 * categoryValues only with CategoryValue objects.
		 */
		public Collection<CategoryValue> getCategoryValuesRecursive() {
			final Collection<CategoryValue> retval = new HashSet<CategoryValue>(getCategoryValues().size());
			for (CategoryValueHolder c : getCategoryValues()) {
				final CategoryValue categoryValue = (CategoryValue) c;
				retval.add(categoryValue);
				retval.addAll(categoryValue.getCategoryValuesRecursive());
			}
			return retval;
		}
	}

	/**
	 * Sorted by ordinal, since it is copied from the TreeSet built in parseCategories.
	 */
	private List<Category> categories;
	private List<SubscribedSearch> subscribedSearchs;
	private String initialSearchID;

	protected MetaResult(ResponseBody result, String marketId) throws IllegalStateException, IOException {
		super(result, marketId);
	}

	@Override
	protected void parse(Document document, String marketId) {

		Element top = document.getDocumentElement();

		try {
			// If findElement throws IllegalArgumentException here, the id falls back to an empty
			// string and parsing goes on.
			Element initialSearch = findElement(top, "initialSearch");
			initialSearchID = initialSearch.getAttribute("id");
		} catch (IllegalArgumentException e) {
			initialSearchID = "";
		}

		Set<Category> temp = parseCategories(top);
		categories = new ArrayList<Category>(temp);

		// Unlike initialSearch, an exception from the "reg" lookup is not caught here and ends
		// parse.
		parseSubscriptions(top);
	}

	private void parseSubscriptions(Element top) {
		Element reg = findElement(top, "reg");
		// Matches "s" elements at any depth under reg, in document order.
		NodeList s = reg.getElementsByTagName("s");
		subscribedSearchs = new ArrayList<MetaResult.SubscribedSearch>(s.getLength());
		Log.d("MetaResult", "#" + s.getLength() + " subscribed searches reported by server");
		for (int i = 0; i < s.getLength(); i++) {
			SubscribedSearch e = new SubscribedSearch((Element) s.item(i));
			subscribedSearchs.add(e);
			Log.d("MetaResult", "#" + i + "/" + s.getLength() + " has id=" + e.getSearchId() + " and " + e.getNewResults() + " new results");
		}
	}

	private Set<Category> parseCategories(Element top) {
		// Matches "c" elements at any depth below the root, not only direct children.
		NodeList c = top.getElementsByTagName("c");
		// Categories with equal ordinals count as one, so only the first in document order is
		// kept.
		Set<Category> temp = new TreeSet<Category>(new Comparator<Category>() {
			@Override
			public int compare(Category lhs, Category rhs) {
				return lhs.getOrdinal() - rhs.getOrdinal();
			}
		});
		for (int i = 0; i < c.getLength(); i++) {
			temp.add(new Category((Element) c.item(i)));
		}
		return temp;
	}

	public Collection<Category> getCategories() {
		return categories;
	}

	public List<SubscribedSearch> getSubscribedSearches() {
		return subscribedSearchs;
	}

	@Override
	public List<CategoryValueHolder> getCategoryValues() {
		// Returns a new list on each call, so changing it leaves the stored categories untouched;
		// getCategories returns the stored list itself.
		return new ArrayList<CategoryValueHolder>(categories);
	}

	@Override
	public String getId() {
		// The root has no id or label and answers with empty strings rather than null.
		return "";
	}

	@Override
	public String getLabel() {
		return "";
	}

	/** The meta result is the root of the category tree. */
	@Override
	public CategoryValueHolder getParent() {
		return null;
	}

}
