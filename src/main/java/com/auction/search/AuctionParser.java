/*
 * Parses an auction site's search result pages and single auction pages, reading site-specific
 * markers from the selectors properties, which setSelectors must supply before any search or
 * fetch. searchPage builds a query URL, fetches the page and hands it to parseResultsPage, which
 * cuts the HTML into rows and cells by splitting on tag names and caches each row's fragments in
 * the inherited arrays. fetchAuction then takes a cached link to load one auction, and
 * parseAuction fills an AuctionItem from that page. Network and URL errors put a message under
 * "ERROR" in properties and return -1 or null, while unreadable auction pages throw
 * AuctionException.
 */
package com.auction.search;

import com.ixrora.core.ServerClock;
import com.ebay.connector.EbayConnector;
import com.d.FormParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * base class for parsing the auction and search result pages of an auction
 * site, site specifics are read from a settings file
 * 
 * */

public abstract class AuctionParser extends SearchResult {
	static String variableTag = "var";
	/**
	 * Parses the content of the Expires meta tag; the locale is fixed so that day and month names
	 * are read in English, and there is a comma after the year.
	 */
	static final SimpleDateFormat httpDateFormat = new SimpleDateFormat(
			"E, dd MMM yyyy, kk:mm:ss z", Locale.UK);
	/**
	 * Shared clock that parseAuction waits on before it works out the time left.
	 */
	static final ServerClock serverClock = ServerClock.getInstance();
	String currency = "Leva";
	String subunit = "Stotinki";

	Properties selectors = null;
	/**
	 * The default begins with '>', so it matches only right after a tag's closing bracket.
	 */
	String currencySymbol = ">BGL ";

	/**
	 * Holds the view-item page names that fetchAuctionByUrl checks; these come from a different
	 * file than the search page name in properties.
	 */
	Properties pageNames = null;

	AuctionParser(String currencySymbol, String currency, String subunit) {
		pageNames = messages.loadProperties(EbayConnector.iniFileName);
		this.currencySymbol = currencySymbol;
		this.currency = currency;
		this.subunit = subunit;
	}

	public void setCurrencySymbol(String newSymbol) {
		this.currencySymbol = newSymbol;
	}

	public void setCurrency(String newCurrency) {
		this.currency = newCurrency;
	}

	public void setSubunit(String newSubunit) {
		this.subunit = newSubunit;
	}

	/**
	 * An index past count sets ERROR and returns null. The URL is the text between the first pair
	 * of double quotes in the cached link, with "&amp;" turned into "&".
	 */
	public AuctionItem fetchAuction(int index) throws Exception {
		// Before any search, count is -1, so every index other than a negative one below -1 fails
		// here.
		if (index > count - 1) {
			properties.setProperty("ERROR", messages
					.getString("no_such_auction"));
			return null;
		}
		// For a link such as <a href="view?id=1&amp;p=2">, part 1 of the split is
		// view?id=1&amp;p=2, which turns into view?id=1&p=2.
		String url = linkHtml[index].split("\"")[1].replaceAll("\\&amp;", "&");
		return fetchAuctionByUrl(url);
	}

	/**
	 * The time is taken before the fetch and stored with setFetchTime. If the page name matches
	 * none of the four view-item names, ERROR is set and the auction is disabled, but it is still
	 * parsed. Malformed URLs and I/O errors set ERROR and return null. Other exceptions propagate.
	 */
	public AuctionItem fetchAuctionByUrl(String url) throws Exception {
		try {
			URL auctionURL = new URL(url);
			long fetchTime = System.currentTimeMillis();
			String page = fetchPage(auctionURL, selectors
					.getProperty("referer"));
			getLastReadTime();
			AuctionItem auction = new AuctionItem();
			auction.setFetchTime(fetchTime);
			auction.setUrl(url);
			String pageName = findValue("pageName", page, variableTag);
			if (!pageName.equalsIgnoreCase(pageNames.getProperty(
					"pn_view_item_an"))
					&& !pageName.equalsIgnoreCase(pageNames
							.getProperty("pn_view_item_ans"))
					&& !pageName.equalsIgnoreCase(pageNames
							.getProperty("pn_view_item_hb"))
					&& !pageName.equalsIgnoreCase(pageNames
							.getProperty("pn_view_item_ob"))) {
				properties.setProperty("ERROR", messages
						.getString("auction_not_active"));
				auction.setEnabled(false);
			}

			// A disabled auction skips the end-time and increment steps in parseAuction, so bidEnd
			// stays null and timeLeft stays -1.
			return parseAuction(page, auction);

		} catch (MalformedURLException e) {
			properties.setProperty("ERROR", messages
					.getString("no_such_auction"));
			return null;
		} catch (IOException e) {
			properties.setProperty("ERROR", new StringBuffer().append(
					messages.getString("io_error")).append(" ").append(
					e.getMessage()).toString());
			return null;
		}
	}

	/**
	 * Part 0 is the text before the first cell, so cell n of the row is at index n.
	 */
	String[] splitCells(String resultRow) {
		return resultRow.split("<td");
	}

	/**
	 * The result table is taken to be the first table whose text before its closing tag holds a
	 * header cell. If the promo marker appears anywhere in the page, the rows come instead from
	 * the text after the next table closes. With no such table, the method returns a single empty
	 * row, so the loop in parseResultsPage does nothing.
	 */
	String[] findResultRows(String html) {
		String[] htmlAuctions = html.split("<table");
		String promoTag = selectors.getProperty("promo_url");
		for (int i = 1; i < htmlAuctions.length; i++) {
			String auctionList = htmlAuctions[i].split("</table")[0];
			if (-1 != auctionList.indexOf("<th")) {
				if (-1 != html.indexOf(promoTag)) {
					return htmlAuctions[i + 1].split("</table")[1].split("<tr");
				} else {
					return auctionList.split("<tr");
				}
			}
		}
		return new String[] { "" };
	}

	/**
	 * Returns what follows "<tagName" up to its closing tag, without the opening "<tagName". For `
	 * x"><a href="v">T</a>` and "a" it gives ` href="v">T`. When the tag is absent, the whole cell
	 * comes back, and callers test for that by comparing the result with the cell.
	 */
	String extractTag(String cell, String tagName) {
		String resultValue;
		String[] parts = cell.split("<" + tagName);
		if (cell.trim().startsWith("<" + tagName) || 1 == parts.length) {
			resultValue = parts[0].split("</" + tagName)[0];
		} else {
			resultValue = parts[1].split("</" + tagName)[0];
		}
		return resultValue;
	}

	public AuctionItem parseAuction(String page, AuctionItem auction)
			throws Exception {
		String[] rawPrice = null;

		String bidder = "";
		// Part 1 is the text between the first two occurrences of "title". The title starts 3
		// characters after its first ')' and loses its last 2 characters, so ">Lamp (No 42) -
		// Brass</" becomes "Brass".
		String rawTitle = page.split("title")[1];
		String title = rawTitle.substring(rawTitle.indexOf(")") + 3,
				rawTitle.length() - 2).trim();
		findValue("pageName", page, variableTag);

		rawPrice = new String[2];
		int priceIndex = page.indexOf(currencySymbol);
		if (-1 == priceIndex) {
			throw new AuctionException(new StringBuffer().append(
					messages.getString("auction_money_error1")).append(" ")
					.append(currencySymbol).append(" - ").append(title)
					.toString(), page);

		}
		rawPrice[0] = page.substring(0, priceIndex);

		// skip the occurrences of the currency symbol belonging to the title
		if (title.indexOf(currencySymbol) > -1) {
			priceIndex = page.indexOf(currencySymbol, priceIndex
					+ currencySymbol.length())
					+ currencySymbol.length();
		}
		// After this line, priceIndex points at the symbol that comes before the price.
		priceIndex = page.indexOf(currencySymbol, priceIndex);
		rawPrice[1] = page.substring(priceIndex + currencySymbol.length());
		// The price is the text after the symbol up to the next '<'. "1.234,50" becomes
		// "1.234.50", then "1234.50" once the first dot is dropped, and is then cut to two
		// decimals. This expects two digits after the separator.
		String startPrice = rawPrice[1].substring(0, rawPrice[1].indexOf('<'))
				.trim();
		startPrice = startPrice.replace(',', '.');
		if (startPrice
				.indexOf(".", startPrice.indexOf(".") + 1) > 0) {
			startPrice = new StringBuffer().append(
					startPrice.substring(0, startPrice.indexOf("."))).append(
					startPrice.substring(startPrice.indexOf(".") + 1))
					.toString();
		}
		startPrice = startPrice
				.substring(0, startPrice.indexOf(".") + 3);
		int bidCount = 0;

		// The bids marker is used as a regex. The last '>'-separated piece before it must be a
		// whole number, or an AuctionException is thrown.
		String[] bidsCell = rawPrice[1].split(selectors.getProperty("bids"))[0]
		                                                                      .split(">");
		String countString = bidsCell[bidsCell.length - 1].trim();
		try {
			bidCount = Integer.parseInt(countString);
		} catch (NumberFormatException ne) {
			throw new AuctionException(new StringBuffer().append(
					messages.getString("auction_placed_bids_error")).append(
					" - ").append(title).toString(), page);
		}
		if (bidCount > 0) {
			// The bidder is the text from the first "userid=" up to the next `">`. If that text
			// contains '&', it is replaced by the private_user_id message.
			int userIdIndex = page.indexOf("userid=") + "userid=".length();
			bidder = page.substring(userIdIndex, page.indexOf("\">",
					userIdIndex));
			if (bidder.indexOf("&") >= 0) {
				bidder = messages.getString("private_user_id");
			}
		}
		// These defaults stay in place for a disabled auction.
		Date bidEnd = null;
		String minimumIncrement = "0";
		long timeLeft = -1;
		if (auction.getEnabled() == true) {
			// the auction end is taken from the Expires meta tag
			ArrayList metaTags = FormParser.parseForms(page, "meta");
			for (int i = 0; i < metaTags.size(); i++) {
				HashMap data = (HashMap) ((Object[]) metaTags.get(i))[0];
				if ("Expires".equals(data.get("http-equiv"))) {
					try {
						bidEnd = httpDateFormat
								.parse((String) data.get("content"));
						break;
					} catch (ParseException pe) {
						pe.printStackTrace();
					}
				}
			}
			// Without an end time no time is left to count, so the page is rejected.
			if (null == bidEnd) {
				throw new AuctionException(new StringBuffer().append(
						messages.getString("auction_end_error")).append(" - ")
						.append(title).toString(), page);
			}
			// There is no time limit, so this blocks, polling once a second, until the clock
			// reports it is synced, and interrupts are ignored.
			while (!serverClock.isSynced()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			}
			// With an end of 10,000,000, an offset of 3,600,000 and a clock reading of 13,000,000,
			// this gives 600,000, which is 10 minutes if the values are milliseconds.
			timeLeft = bidEnd.getTime()
					+ serverClock.getZoneOffset("ebay.de")
					- serverClock.getTimeIn("ebay.de");
			// rawPrice always has two entries, so this reads the same text that startPrice was cut
			// from.
			String bidString = rawPrice[rawPrice.length - 1].substring(0,
					rawPrice[rawPrice.length - 1].indexOf('<')).trim();
			bidString = bidString.replace(',', '.');
			bidString = bidString.substring(1);
			minimumIncrement = bidString;

		}
		auction.setTitle(title);
		auction.setBidEnd(bidEnd);
		auction.setBidder(bidder);
		auction.setBidCount(countString);
		auction.setCurrentPrice(startPrice);
		auction.setStartPrice("-1.00");
		auction.setMinBidAmount(minimumIncrement);
		auction.setCurrency(currency);
		auction.setSubunit(subunit);
		auction.setTimeLeft(timeLeft);
		return auction;
	}

	/**
	 * With no symbol in the cell, the result is the symbol followed by " -1". Otherwise the piece
	 * after each symbol is split on '<' and '>', and part 2 is kept. For "<b>12,50</b>" the parts
	 * are "", "b", "12,50", so "12,50" is taken. A second price is appended after " | ".
	 */
	String formatPrice(String rawPrice) {
		if (-1 == rawPrice.indexOf(currencySymbol)) {
			return (new StringBuffer()).append(currencySymbol).append(" -1")
					.toString();
		}
		String[] priceCells = rawPrice.split(currencySymbol);

		return (new StringBuffer().append(currencySymbol).append(
				priceCells[1].split("[<>]")[2].trim())).append(
				(priceCells.length > 2) ? (new StringBuffer().append(" | ")
						.append(currencySymbol).append(
								priceCells[2].split("[<>]")[2].trim()))
						.toString() : "").toString();
	}

	/**
	 * count is the smaller of resultsPerPage and totalResults, so 50 per page with 7 results gives
	 * 7. Rows start at index 1 when the promo marker is present and at 2 otherwise, and row i
	 * fills slot i - index. Cells 1 to 5 hold the image, the link and span, the price, the bids
	 * and the time left.
	 */
	protected void parseResultsPage(String html) {
		totalResults = Integer.parseInt(findValue(selectors
				.getProperty("search_res_total"), html, variableTag));
		Integer.parseInt(findValue(selectors
				.getProperty("page_absolute"), html, variableTag));
		count = (resultsPerPage > totalResults) ? totalResults : resultsPerPage;
		String[] htmlAuctions = findResultRows(html);
		allocateResults(count);
		int index = -1;
		String promoTag = selectors.getProperty("promo_url");
		if (-1 != html.indexOf(promoTag))
			index = 1;
		else
			index = 2;
		for (int i = index; i < htmlAuctions.length; i++) {
			String[] rowCells = splitCells(htmlAuctions[i]);
			String image = extractTag(rowCells[1], "img").trim();
			image = new StringBuffer().append("<img ").append(
					image.substring(0, image.indexOf('>') + 1)).toString();
			imageHtml[i - index] = image;
			String link = extractTag(rowCells[2], "a").trim();
			link = new StringBuffer().append("<a ").append(link).append(
					" </a>").toString();
			linkHtml[i - index] = link;
			String span = extractTag(rowCells[2], "span");
			span = (span.equals(rowCells[2])) ? "" : span.trim();
			if (span.length() > 0)
				span = new StringBuffer().append("<span ").append(span)
						.append("</span>").toString();
			spanHtml[i - index] = span;
			String priceString = formatPrice(rowCells[3]);
			prices[i - index] = priceString;
			// For ` class="b">3</td>`, the split parts are ` class="b"`, "3", "/td", so part 1 is
			// the bid count.
			String[] bidsCell = rowCells[4].split("[<>]");
			String imgTag = extractTag(rowCells[4], "img");
			if (imgTag.equals(rowCells[4]))
				imgTag = "";
			else
				imgTag = new StringBuffer().append("<img ").append(
						imgTag.substring(0, imgTag.indexOf('>') + 1))
						.toString();
			bids[i - index] = new StringBuffer()
					.append(bidsCell[1]).append(imgTag).toString();
			// The time left is the text between the cell's first '>' and first '<'. When that is
			// blank, as in ` c="t"><span>2h</span>`, the search starts after "><" and takes the
			// text inside the next tag, here "2h".
			timesLeft[i - index] = rowCells[5].substring(
					rowCells[5].indexOf('>') + 1, rowCells[5].indexOf('<'));
			if (0 == timesLeft[i - index].trim().length()) {
				timesLeft[i - index] = rowCells[5].substring(rowCells[5]
						.indexOf('>') + 2);
				timesLeft[i - index] = timesLeft[i - index].substring(
						timesLeft[i - index].indexOf('>') + 1, timesLeft[i
								- index].indexOf('<'));
			}
		}
	}

	/**
	 * The text is read as pairs of a number and a unit, compared with the unit names in selectors.
	 * Unknown units and a trailing unpaired token are ignored, and a pair whose number is not an
	 * int throws. With days "d" and hours "h", "2 d 3 h" gives ((2*24+3)*3600)*1000 = 183,600,000
	 * ms. The long factors keep the multiplication from overflowing int.
	 */
	long parseTimeLeft(String days_text) {
		int days = 0, hours = 0, minutes = 0, seconds = 0;
		String[] time_values = days_text.split(" ");
		for (int i = 1; i < time_values.length; i += 2) {
			if (time_values[i].equalsIgnoreCase(selectors
					.getProperty("days")))
				days = Integer.parseInt(time_values[i - 1]);
			else if (time_values[i].equalsIgnoreCase(selectors
					.getProperty("hours")))
				hours = Integer.parseInt(time_values[i - 1]);
			else if (time_values[i].equalsIgnoreCase(selectors
					.getProperty("minutes")))
				minutes = Integer.parseInt(time_values[i - 1]);
			else if (time_values[i].equalsIgnoreCase(selectors
					.getProperty("seconds")))
				seconds = Integer.parseInt(time_values[i - 1]);
		}
		return ((days * 24L + hours) * 3600L + minutes * 60L + seconds) * 1000L;
	}

	public int searchCount(String keyword) {
		return searchPage(keyword, 0);
	}

	public int searchPage(String keyword, int start) {
		// Spaces in the keyword become '+', so "red lamp" is sent as "red+lamp". start is the
		// number of results to skip.
		String searchUrl = new StringBuffer().append(
				selectors.getProperty("search_url")).append("&").append(
				selectors.getProperty("search_query")).append("=").append(
				encodeQuery(keyword)).append("&").append(
				selectors.getProperty("results_per_page")).append("=").append(
				resultsPerPage).append("&").append(
				selectors.getProperty("skip_results")).append("=").append(start)
				.toString();
		try {
			URL url = new URL(searchUrl);
			String page = fetchPage(url, selectors
					.getProperty("referer"));
			String pageName = findValue("pageName", page, variableTag);
			// The search page name comes from properties, the SearchResult settings, not from
			// pageNames.
			if (!pageName.equalsIgnoreCase(properties
					.getProperty("pn_search"))) {
				properties.setProperty("ERROR", new StringBuffer().append(
						messages.getString("page_name")).append(" ").append(
						findValue("pageName", page, variableTag)).append(" ")
						.append(messages.getString("but_expected")).append(
								" ").append(
								properties.getProperty("pn_search"))
						.toString());
				return -1;
			}
			parseResultsPage(page);
		} catch (MalformedURLException e) {
			properties.setProperty("ERROR", new StringBuffer().append(
					messages.getString("illegal_search_str")).append(" ")
					.append(keyword).append("!").toString());
			return -1;
		} catch (IOException e) {
			properties.setProperty("ERROR", new StringBuffer().append(
					messages.getString("io_error")).append(" ").append(
					e.getMessage()).toString());
			return -1;
		}
		return count;
	}

	/**
	 * The same selectors are also handed to AuctionItem through a static call, so every item
	 * shares them.
	 */
	protected void setSelectors(Properties selectors) {
		this.selectors = selectors;
		AuctionItem.setSettings(selectors);
	}

	public void setResultsPerPage(int rpp) {
		this.resultsPerPage = rpp;
	}

}
