package com.ixrora.core.listener;

import java.util.EventListener;

/**
 * An interface for classes which are interested in the dynamic state of the application.
 */

public interface AppStateListener extends EventListener {

	/**
	 * Called after the clock has been synchronized with the site
	 */
	public void onClockSynced(AppStateEvent e);
	
	/**
	 * Called when the site's time page could not be read
	 */
	public void onClockSyncFailed(AppStateEvent e);

	/**
	 * Called when the user's time zone correction changes
	 */
	public void onUserOffsetChanged(AppStateEvent e);
}
