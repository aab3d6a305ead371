package com.ixrora.core.listener;

import com.ixrora.ActivityState;

import java.util.EventObject;

/**
 * An event object containing the generic state of the application
 */

public class AppStateEvent extends EventObject {
	
	/**
	 * Holds no counts of its own. Each getter reads the ActivityState source when called, so its
	 * values can change after the event is made.
	 */
	public AppStateEvent(ActivityState state) {
		super(state);
	}
	
	public long getDownloads () {
		return ((ActivityState)getSource()).getDownloadCount();
	}

	public long getLongTasks () {
		return ((ActivityState)getSource()).getLongTaskCount();
	}

	public long getCases () {
		return ((ActivityState)getSource()).getCaseCount();
	}
}
