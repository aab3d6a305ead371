/*
 * Holds session values in a single shared map. getInstance creates it on the first call, returns
 * that same instance afterwards and ignores its argument. The static strings are the keys of its
 * entries.
 */
package com.auction.session;

import java.util.HashMap;

public class SessionStore extends HashMap {
	private static SessionStore instance = null;
	private static HashMap sessionData = new HashMap();
	public static String userKey = "user";
	public static String passKey = "pass";
	public static String loggedKey = "logged";
	public static String selectedSiteKey = "sel_conm";
	protected SessionStore() {
	}
	
	public static SessionStore getInstance(Object omit) {
		if (null == instance) {
			instance = new SessionStore();
		}
		return instance;
	}
	
	

}
