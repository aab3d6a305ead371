/*
 * Fetches an integer version from a fixed URL and caches it. It splits the value into four bytes
 * that getVersionString formats as dotted parts. The first fetchVersion call also starts a daemon
 * thread. Every two hours that thread clears the cache, fetches again, restores the cache and, for
 * a new nonzero version, notifies each registered UpdateListener.
 */
package com.ixrora.core.net;

import com.ixrora.core.net.model.UpdateEvent;
import com.ixrora.core.net.model.UpdateListener;
import com.ixrora.core.text.ResourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

public class UpdateChecker {
	private static UpdateChecker instance = null;
	private int cachedVersion;
	private byte[] versionBytes;
	private Thread pollThread;
	private long pollInterval;
	private Vector listeners;
	
	private UpdateChecker() {
		cachedVersion = 0;
		versionBytes = new byte[] {0,0,0,0};
		pollThread = null;
		// 7,200,000 ms, i.e. two hours between polls.
		pollInterval = 7200000;
		listeners = new Vector();
	}
	
	public static UpdateChecker getInstance () {
		if (null == instance) {
			instance = new UpdateChecker();
		}
		
		return instance;
	}

	public void addListener (UpdateListener l) {
		// Duplicates by equals are ignored, so a listener is notified once per update.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}
	
	public void removeListener (UpdateListener l) {
		listeners.remove(l);
	}
	
	public int fetchVersion () {
		
		// A cached nonzero version answers without network access; 0 means no successful fetch
		// yet.
		if (0 != cachedVersion) {
			return cachedVersion;
		}
		
		final String versionUrl = "http://updates.example";
		int updateVersion = 0;

		try {
			URL url = new URL(versionUrl);
			InputStream in = url.openStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(in));

			try {
				// Only the first line is parsed; a non-numeric line yields 0.
				updateVersion = Integer.parseInt(rd.readLine());
			} catch (NumberFormatException e) { updateVersion = 0; }
			in.close();


			// Big-endian split: 16909056 (0x01020300) gives bytes 1, 2, 3, 0.
			versionBytes[0] = (byte)((updateVersion >> 24) & 0xFF);
			versionBytes[1] = (byte)((updateVersion >> 16) & 0xFF);
			versionBytes[2] = (byte)((updateVersion >> 8) & 0xFF);
			versionBytes[3] = (byte)(updateVersion & 0xFF);

		} catch (IOException e) { }
		
		// Only the first call stores the fetched version and starts the poll thread, even when
		// that version is 0.
		if (null == pollThread) {
			cachedVersion = updateVersion;
			pollThread = new Thread () {
				public void run () {
					// MIN_PRIORITY + 1 is priority 2.
					setPriority(Thread.MIN_PRIORITY + 1);
					
					while (true) {
						try {
							Thread.sleep(pollInterval);
						} catch (InterruptedException e){}
						
						// the cached version would answer without asking the server again
						int lastVersion = cachedVersion;
						cachedVersion = 0;
						int newVersion = fetchVersion();
						cachedVersion = lastVersion;
						
						// A failed fetch (0) or an unchanged version sends no event.
						if (newVersion != cachedVersion && 0 != newVersion) {
							UpdateEvent event = new UpdateEvent(this);
							// Set before getVersionString, so the message is built from this
							// cached version with no further fetch.
							cachedVersion = newVersion;
							event.setVersion(cachedVersion);
							event.setMessage(getVersionString());
							
							for (int i = 0; i < listeners.size(); i++) {
								UpdateListener l = (UpdateListener)listeners.elementAt(i);
								l.onUpdateAvailable(event);
							}
						}
					}
				}
			};
			pollThread.setDaemon(true);
			pollThread.start();
		}
		
		return updateVersion;
	}
	
	public String getVersionString () {
		
		if (0 == fetchVersion()) {
			return ResourceManager.getInstance().getString("update_version_error");
		}
		else {		
			// Trailing zero parts are dropped: bytes 1,2,3,0 give "1.2.3", 1,2,0,0 give "1.2", and
			// a first byte of 0 appends " beta", as in "0.5 beta".
			return versionBytes[0] + "." + versionBytes[1] + ((versionBytes[2] == 0 && versionBytes[3] == 0) ? "" : "." + versionBytes[2] + ((versionBytes[3] == 0) ? "" : "." + versionBytes[3])) + (0 == versionBytes[0] ? " beta" : "");
		}
	}
	
	public void printVersion (String[] args) {
		System.out.println("getstr: " + getVersionString());
	}
}
