package com.ixrora.core.listener;

import com.ixrora.core.ServerClock;

import java.util.EventObject;

/**
 * An event object containing the generic state of the application
 */

public class AppStateEvent extends EventObject {
	
	/**
	 * Holds no counts of its own. Each getter reads the ServerClock source when called, so its
	 * values can change after the event is made.
	 */
	public AppStateEvent(ServerClock state) {
		super(state);
	}
	
	public long getLatency () {
		return ((ServerClock)getSource()).getLatency();
	}

	public long getOffset () {
		return ((ServerClock)getSource()).getOffset();
	}

	public long getUserOffset () {
		return ((ServerClock)getSource()).getUserOffset();
	}
}
