/*
 * Callbacks that receive a ClientEvent when an auction changes or is removed.
 */
package com.ixrora.core.listener;

import java.util.EventListener;

public interface ClientListener extends EventListener {
	
	public void onAuctionChanged(ClientEvent e);
	public void onAuctionRemoved(ClientEvent e);
	
}
