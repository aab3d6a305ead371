package com.ixrora.core.listener;

import java.util.EventListener;

/**
 * Both callbacks receive a ClientEvent whose source is an AuctionItem.
 */
public interface ClientListener extends EventListener {
	
	public void onUpdateAvailable(ClientEvent e);
	public void onClientDisconnected(ClientEvent e);
	
}
