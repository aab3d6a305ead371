/*
 * Wraps an AuctionItem as the event source handed to ClientListener callbacks.
 */
package com.ixrora.core.listener;

import com.auction.search.AuctionItem;

import java.util.EventObject;

public class ClientEvent extends EventObject {
	
	public ClientEvent(AuctionItem record) {
		super(record); 
	}

}
