/*
 * Checked exception that carries the HTML of the page that failed to parse, along with its
 * message.
 */
package com.auction.search;

public class AuctionException extends Exception {
	String pageHtml = null;
	public AuctionException(String message, String pageHtml) {
		super(message);
		this.pageHtml = pageHtml;
	}
	
}
