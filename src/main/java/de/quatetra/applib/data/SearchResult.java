/*
 * Holds one page of job search results read from an XML response, together with the search terms
 * (what, where, categories) that produced it. parse fills the job set, the pager numbers, the
 * search id and the expansion text from the DOM document. Pages are chained backwards through
 * setLastPage, and getJobs merges this page's jobs with every earlier page's jobs, without
 * duplicates, into a cached set. remove drops a job from this page and clears that cache so the
 * next getJobs call rebuilds it.
 */
package de.quatetra.applib.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchResult extends BaseResult implements Serializable {

	private int currentPage;
	/**
	 * Previous page in the chain; getJobs walks it recursively, so each page sees the jobs of all
	 * pages before it.
	 */
	private SearchResult lastPage;
	private int pageCount;
	private int resultsPerPage;
	private String searchID;

	private String search_expansion;
	private Set<Job> jobs;
	private final String where;
	private final String what;
	private final String[] categories;

	/**
	 * Cached merge of earlier pages and this page, built only when lastPage is set. Null means it
	 * must be rebuilt; once built, a later setLastPage has no effect until remove clears it.
	 */
	private Set<Job> combinedJobs;

	protected SearchResult(ResponseBody result, String marketId, String what, String where, String[] categories)
			throws IllegalStateException, IOException {
		super(result, marketId);
		this.what = what;
		this.where = where;
		this.categories = categories;
	}

	/**
	 * Empty result: both sets are empty and non-null, so getJobs returns an empty list from its
	 * cached branch without touching lastPage.
	 */
	protected SearchResult() {
		jobs = Collections.emptySet();
		combinedJobs = Collections.emptySet();
		where = null;
		what = null;
		categories = null;
	}

	/**
	 * One job ad built from an "ad" element. Read and favorite flags are the only mutable state.
	 */
	public static class Job implements Serializable {
		private boolean isRead;
		private boolean isFavorite;
		private final String marketId;
		private final String id;
		private final String globalid;
		private final String title;
		private final String company;
		private final String url;
		private final String date;
		private final String location;
		private final String ctText;

		/**
		 * DOM getAttribute returns "" for an absent attribute, so the string fields are never
		 * null; url is baseURL followed by the "p" attribute.
		 */
		public Job(String baseURL, Element jobElement, String marketId) {
			isRead = false;
			isFavorite = false;
			this.marketId = marketId;
			id = jobElement.getAttribute("id");
			globalid = jobElement.getAttribute("br");
			title = jobElement.getAttribute("t");
			company = jobElement.getAttribute("co");
			url = baseURL + jobElement.getAttribute("p");
			date = jobElement.getAttribute("date");
			location = jobElement.getAttribute("loc");

			NodeList ctNodes;
			StringBuilder ct = new StringBuilder();
			// getElementsByTagName also matches nested "ct" descendants, not only direct children.
			ctNodes = jobElement.getElementsByTagName("ct");

			Element ctElement;
			for (int i = 0; i < ctNodes.getLength(); i++) {
				ctElement = (Element) ctNodes.item(i);
				ct.append(ctElement.getFirstChild().getNodeValue()).append("\n");
			}

			// Each text got a trailing newline, so the last one is cut off; for texts "A" and "B"
			// ctText is "A\nB", and with no ct elements it is "".
			if (ct.length() > 0) {
				ctText = ct.substring(0, ct.length() - 1);
			} else {
				ctText = "";
			}
		}

		public String getId() {
			return id;
		}

		public String getGlobalid() {
			return globalid;
		}

		public String getMarketId() {
			return marketId;
		}

		public String getTitle() {
			return title;
		}

		public String getCompany() {
			return company;
		}

		public String getUrl() {
			return url;
		}

		public String getDate() {
			return date;
		}

		public String getLocation() {
			return location;
		}

		public String getCTText() {
			return ctText;
		}

		public void setRead() {
			isRead = true;

		}

		public boolean isRead() {
			return isRead;
		}

		public boolean isFavorite() {
			return isFavorite;
		}

		public void setFavorite() {
			isFavorite = true;

		}

		/**
		 * Unfavoriting also marks the job as read.
		 */
		public void setUnfavorite() {
			isFavorite = false;
			isRead = true;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			}
			if (o == null || o.getClass() != this.getClass()) {
				return false;
			}
			// object must be Job at this point
			final Job job = (Job) o;
			// Equal jobs share globalid, and hashCode uses globalid alone, so the equals/hashCode
			// contract holds while the sets still tell apart jobs with the same globalid but a
			// different id or market.
			return globalid.equals(job.globalid) && marketId.equals(job.marketId) && id.equals(job.id);
		}

		@Override
		public int hashCode() {
			return globalid.hashCode();
		}
	}

	@Override
	protected void parse(final Document document, final String marketId) {
		final Element top = document.getDocumentElement();
		// parse result
		final Element ads = findElement(top, "ads");
		final String baseURL = ads.getAttribute("urlPart");
		final NodeList jobsList = ads.getElementsByTagName("ad");
		// LinkedHashSet keeps document order and drops ads equal to one already added.
		jobs = new LinkedHashSet<Job>(jobsList.getLength());
		for (int i = 0; i < jobsList.getLength(); i++) {
			final Element jobElement = (Element) jobsList.item(i);
			jobs.add(new Job(baseURL, jobElement, marketId));
		}

		final Element pager = findElement(top, "pager");
		// parseInt throws NumberFormatException when a pager attribute is missing, because
		// getAttribute then yields "".
		currentPage = Integer.parseInt(pager.getAttribute("cp"));
		pageCount = Integer.parseInt(pager.getAttribute("pc"));
		resultsPerPage = Integer.parseInt(pager.getAttribute("ps"));

		final Element search = findElement(top, "search");
		searchID = search.getAttribute("id");

		final Element expansion = findElement(top, "expansionText");
		// An empty expansionText element has no child node, so search_expansion stays null.
		if (expansion.getFirstChild() != null) {
			search_expansion = expansion.getFirstChild().getNodeValue();
		}

	}

	/**
	 * With lastPage set, earlier pages' jobs come first, then this page's. If the previous pages
	 * hold A, B and this page holds B, C, the result is A, B, C, and B keeps its earlier position
	 * because adding a duplicate to a LinkedHashSet changes nothing.
	 */
	public List<Job> getJobs() {
		List<Job> list;
		if (combinedJobs != null) {
			final Job[] jobArray = new Job[combinedJobs.size()];
			list = Arrays.asList(combinedJobs.toArray(jobArray));

		} else if (getLastPage() != null) {
			final List<Job> otherPages = getLastPage().getJobs();
			combinedJobs = new LinkedHashSet<Job>(otherPages.size() + jobs.size());
			combinedJobs.addAll(otherPages);
			combinedJobs.addAll(jobs);
			final Job[] jobArray = new Job[combinedJobs.size()];
			list = Collections.unmodifiableList(Arrays.asList(combinedJobs.toArray(jobArray)));
		} else {
			// Without a previous page nothing is cached, so each call copies jobs anew.
			final Job[] jobArray = new Job[jobs.size()];
			list = Collections.unmodifiableList(Arrays.asList(jobs.toArray(jobArray)));
		}
		return list;
	}

	public String getSearchExpansionText() {
		return search_expansion;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public SearchResult getLastPage() {
		return lastPage;
	}

	public void setLastPage(final SearchResult lastPage) {
		this.lastPage = lastPage;
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getResultsPerPage() {
		return resultsPerPage;
	}

	public String getSearchID() {
		return searchID;
	}

	public void setSearchID(final String newSearchID) {
		searchID = newSearchID;
	}

	/**
	 * Only this page's set changes; a job equal to one on an earlier page comes back when getJobs
	 * rebuilds the merge.
	 */
	public void remove(final Job job) {
		jobs.remove(job);
		combinedJobs = null;
	}

	public String getWhat() {
		return what;
	}

	public String getWhere() {
		return where;
	}

	public String[] getCategories() {
		return categories;
	}
}
