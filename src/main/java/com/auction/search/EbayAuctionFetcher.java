/*
 * Reads auctions from ebay.com, ebay.co.uk and ebay.fr by rewriting their URLs to ebay.de before
 * the inherited fetch, and stores the original URL on the returned item as its page URL. For .com
 * and .co.uk it also sets the currency fields, and these stay on the instance for later calls,
 * because .fr and other URLs leave them unchanged.
 */
package com.auction.search;

import java.io.FileOutputStream;
import java.net.URL;

/**
 * adapter that reads auctions of other ebay sites through ebay.de
 * */
public class EbayAuctionFetcher extends AuctionSearchApp {

	public AuctionItem fetchAuctionByUrl(String url) throws Exception {
		String newUrl = url;
		// indexOf > 0 needs the host to appear after some prefix, such as the scheme; ebay.com is
		// tested first, and "ebay.com" does not occur inside "ebay.co.uk".
		if (url.indexOf("ebay.com") > 0) {
			setCurrencySymbol("US $");
			setCurrency("USD");
			setSubunit("Cent");
			newUrl = url.replaceAll("ebay\\.com", "ebay.de");
		} else if (url.indexOf("ebay.co.uk") > 0) {
			setCurrencySymbol("£");
			setCurrency("Pounds");
			setSubunit("Coins");
			newUrl = url.replaceAll("ebay\\.co\\.uk", "ebay.de");
		} else if (url.indexOf("ebay.fr") > 0) {
			newUrl = url.replaceAll("ebay\\.fr", "ebay.de");
		}
		AuctionItem item = super.fetchAuctionByUrl(newUrl);
		item.setPageUrl(url);
		return item;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("no url!");
			return;
		}
		System.out.println("start");
		EbayAuctionFetcher fetcher = new EbayAuctionFetcher();
		System.out.println("read page");
		// The raw page is saved to a file named with a random number from 0 to 999, such as
		// "417page.html", before the same URL is fetched again and parsed.
		String page = fetcher.readStream(new URL(args[0]).openStream());
		try {
			FileOutputStream out = new FileOutputStream(
					(new StringBuffer()).append(
							(int) (Math.random() * 1000f)).append("page.html")
							.toString());
			out.write(page.getBytes());
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AuctionItem item = fetcher.fetchAuctionByUrl(args[0]);
		System.out.println(new StringBuffer().append("auction: ").append(item)
				.toString());
	}
}
