package com.auction.search;

import com.ebay.connector.HttpConnector;
import com.ixrora.core.net.AppState;

import java.util.Properties;

/**
 * this class couples to a specific search result,
 * site specific information is read from a settings file
 * 
 * */

public abstract class SearchResult extends HttpConnector {
	static String settingsFile = "SearchResult.ini";
	/**
	 * stores total result count of auctions matching the search query
	 * */
	int totalResults = -1;

	/**
	 * number of results requested per page
	 * */
	int resultsPerPage = -1;
	/**
	 * cached result list
	 * */
	String[] imageHtml = null;
	String[] linkHtml = null;
	String[] spanHtml = null;
	String[] prices = null;
	String[] bids = null;
	String[] timesLeft = null;
	/**
	 * Stays -1 until a result count has been set.
	 */
	int count = -1;
	/**
	 * settings loaded from the ini file
	 * */
	public Properties properties = null;

	AppState registry = AppState.getInstance();
	
	/**
	 * searches for a keyword and returns the number of results
	 */
	public abstract int searchCount(String keyword);

	/**
	 * Site settings are loaded from SearchResult.ini when the object is built.
	 */
	SearchResult() {
		properties = messages.loadProperties(settingsFile);
	}

	/**
	 * The arrays are only reallocated on the first call or when count grows. After 50 results and
	 * then 20, the 50-slot arrays are kept and slots 20 to 49 still hold the old rows.
	 */
	protected void allocateResults(int count) {
		this.count = count;
		if (!(null == linkHtml || count > linkHtml.length))
			return;
		imageHtml = new String[count];
		linkHtml = new String[count];
		spanHtml = new String[count];
		prices = new String[count];
		bids = new String[count];
		timesLeft = new String[count];
	}

	/**
	 * Spaces become '+', so "red car" gives "red+car". Repeated spaces make empty words, so "a  b"
	 * gives "a++b". No other characters are escaped.
	 */
	protected String encodeQuery(String query) {
		String[] words = query.split(" ");
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < words.length; i++) {
			result.append(words[i]);
			if (i < words.length - 1)
				result.append("+");
		}
		return result.toString();
	}

	public abstract AuctionItem fetchAuction(int index) throws Exception;

	public int getResultsPerPage() {
		return resultsPerPage;
	};

	/**
	 * Lists the first count cached rows. It then fetches auctions 0 and 1 over the network. Any
	 * exception adds its message to the text instead of being thrown.
	 */
	public String toString() {
		String result = new StringBuffer().append("count = ").append(count)
				.append("\n").toString();
		for (int i = 0; i < count; i++) {
			result = new StringBuffer().append(result).append("[").append(i)
					.append("] ").append(linkHtml[i]).append(" price: ").append(
							prices[i]).append(" bids: ").append(bids[i])
					.append(" time left: ").append(timesLeft[i]).append("\n")
					.toString();
		}

		try {
			result = new StringBuffer().append(result).append("\n\n").append(
					fetchAuction(0)).toString();
			result = new StringBuffer().append(result).append("\n\n").append(
					fetchAuction(1)).toString();
		} catch (Exception e) {
			result = new StringBuffer().append(result).append("\n\n ERROR: ")
					.append(e.getMessage()).toString();
		}

		return result;
	}
}
