package com.ixrora.core.listener;

import java.util.EventListener;

/**
 * An interface for classes which are interested in the dynamic state of the application.
 */

public interface AppStateListener extends EventListener {

	/**
	 * Called when the number of downloads changes
	 */
	public void onDownloadsChanged(AppStateEvent e);
	
	/**
	 * Called when the number of cases changes
	 */
	public void onCasesChanged(AppStateEvent e);

	/**
	 * Called when the number of long tasks changes
	 */
	public void onLongTasksChanged(AppStateEvent e);
}
