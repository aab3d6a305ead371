/*
 * Keeps cookies per domain: storeCookies reads every Set-Cookie response header into a jar for the
 * connection's host, and applyCookies joins that jar into one Cookie request header. A host with
 * three or more labels is cut to a dot plus its last two labels, so its subdomains share one jar.
 * Each jar maps a cookie name to the full header text, attributes included. storeCookies needs the
 * response headers, and applyCookies must run before the request is sent.
 */
package com.auction.connector.CookieManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

public class CookieManager {
	static String cookieHeader = "Cookie";
	HashMap cookies = new HashMap();

	public void storeCookies(HttpURLConnection conn) {
		String host = conn.getURL().getHost();
		String domain[] = host.split("\\.");
		if (domain.length >= 3) {
			host = new StringBuffer().append(".").append(domain[domain.length - 2]).append(".").append(
					domain[domain.length - 1]).toString();
		}
		HashMap cookieJar = (HashMap) cookies.get(host);
		if (null == cookieJar)
			cookieJar = new HashMap();
		boolean completed = false;
		// Header index 0 is skipped because it holds the status line, which has no key.
		int i = 1;
		while (! completed) {
			String hdr_key = conn.getHeaderFieldKey(i);
			String hdr_value = conn.getHeaderField(i);
			if (null == hdr_key && null == hdr_value) {
				completed = true;
			}
			else if ("Set-Cookie".equalsIgnoreCase(hdr_key) && hdr_value.indexOf('=') > 0) {
				// The cookie name is the text before the first '='; a value without one is no cookie.
				// A later Set-Cookie with the same name replaces the earlier one.
				cookieJar.put(hdr_value.substring(0, hdr_value.indexOf('=')), 
						hdr_value.trim());
			}
			i++;
		}
		cookies.put(host, cookieJar);
	}
	
	public void applyCookies(HttpURLConnection conn) {
		String host = conn.getURL().getHost();
		String domain[] = host.split("\\.");
		if (domain.length >= 3) {
			host = new StringBuffer().append(".").append(domain[domain.length - 2]).append(".").append(
					domain[domain.length - 1]).toString();
		}
		HashMap cookieJar = (HashMap) cookies.get(host);
		if (null == cookieJar)
			return;

		String value = "";
		Iterator it = cookieJar.values().iterator();
		while (it.hasNext()) {
			String nextValue = (String) it.next();
			// secure cookies are only sent over https, whatever the case or place of the attribute
			if (nextValue.toLowerCase().matches(".*;\\s*secure\\s*(;.*)?") && ! (conn instanceof HttpsURLConnection))
				continue;
			// Only the text before the first ';' is sent, so "sid=42; path=/" adds "sid=42",
			// joined to earlier cookies with "; ".
			value = new StringBuffer().append(value).append(
					(0 == value.length())? "" : "; ").append(
					(nextValue.indexOf(';') > 0)? nextValue.substring(0, nextValue.indexOf(';')) : nextValue)
					.toString();
		}

		// The header is set even when every cookie was skipped, which leaves its value empty.
		conn.setRequestProperty(cookieHeader, value);
	}
	
	public String toString() {
		Iterator jar = cookies.keySet().iterator();
		StringBuffer printBuffer = new StringBuffer();
		while (jar.hasNext()) {
			String domain = (String) jar.next();
			printBuffer.append(new StringBuffer().append(
					domain).append(":\n").toString());
			HashMap cookieJar = (HashMap) cookies.get(domain);
			Iterator it = cookieJar.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				printBuffer.append(new StringBuffer().append("\t").append(
						key).append(" = ").append(cookieJar.get(key)).append("\n").toString());
			}
		}
		return printBuffer.toString();
	}
	
	
}
