package com.ixrora.core.net.model;

import java.util.EventListener;

/**
 * UpdateListener: receives update events.
 */
public interface UpdateListener extends EventListener {
	/**
	 * Called by UpdateChecker's poll loop when it reads a nonzero version different from the
	 * cached one.
	 */
	public void onUpdateAvailable(UpdateEvent event); 
}
