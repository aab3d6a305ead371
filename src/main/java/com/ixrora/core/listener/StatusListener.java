/*
 * Callbacks taking a StatusEvent: one for a status change, one for a reset.
 */
package com.ixrora.core.listener;

import java.util.EventListener;

public interface StatusListener extends EventListener {

	public void onStatusChanged(StatusEvent e);
	
	public void onStatusReset(StatusEvent e);	
}
