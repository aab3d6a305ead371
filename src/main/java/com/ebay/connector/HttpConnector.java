/*
 * Provides the HTTP layer for the site connectors. Every request goes through openConnection,
 * which honors a process-wide proxy, gets browser-like headers and this connector's cookies, and
 * has its body read into a growing buffer. fetchPage and sendRequest follow redirects themselves:
 * they use the Location header when the body is empty and a meta refresh tag otherwise. They also
 * remember the last Location in redirectUrl. findValue extracts simple var name = value
 * declarations from returned pages, which subclasses use to tell which page they reached.
 */
package com.ebay.connector;

import com.ixrora.core.net.AppState;
import com.ixrora.core.text.ResourceManager;
import com.d.FormParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
* Base class for all HTTP access methods.
*/
public abstract class HttpConnector {

  /**
   * Splitting on these characters reduces var x = "y"; to the tokens var, x and y.
   */
  static String delimiters = " ;\"="; // tokenizer delimiters used when searching for embedded ebay java script data
  
  /**
   * Used by sendRequest when the caller passes no method.
   */
  static String defaultMethod = "POST";  // method to use for submitting a bid
  /**
   * Proxy settings are static, so setProxy affects every connector in the process; a null host
   * means direct connections.
   */
  static String proxyHost = null;
  static int proxyPort = 8080;

  public final ResourceManager messages = ResourceManager.getInstance();

  /**
   * Each connector has its own cookie store, so cookies from its sign-in requests go along with
   * its later bid requests.
   */
  com.auction.connector.CookieManager.CookieManager cookieManager = new com.auction.connector.CookieManager.CookieManager();    
  /**
   * Read buffer reused by every readStream call of this connector. It starts at 1 MB, is doubled
   * whenever a page fills it, and keeps its grown size for later reads.
   */
  byte [] buffer = new byte [1024*1024];
  /**
   * Time in milliseconds at which the first read of the latest readStream call returned.
   */
  long lastReadTime = 0;
  /**
   * Last Location header seen on an empty response; it is null when that response had none.
   */
  String redirectUrl = "";
  AppState sessionConfig = AppState.getInstance();

	public HttpConnector () {
		// no implementation
	}
  
  public String getRedirectUrl () {
  	return redirectUrl;
  }
  
  protected long getLastReadTime () {
  	return lastReadTime;
  }
  
  /** 
   * sets application proxy servers.
   *@param host name or IP of proxy server
   *@param port TCP IP port.
   */
  public static synchronized void setProxy (String host, int port) {
    // A blank host switches the proxy off and leaves the port unchanged.
    if (host.trim().length() == 0) {
      proxyHost = null;
    }
    else {
      proxyHost = host;
      proxyPort = port;
    }
  }
  
  /** opens a connection to url, through the proxy when one is set */
  HttpURLConnection openConnection (URL url) throws IOException {
    return (HttpURLConnection) ((null == proxyHost) ? url.openConnection ()
        : url.openConnection (new Proxy (Proxy.Type.HTTP, new InetSocketAddress (proxyHost, proxyPort))));
  }

  public static String getProxyHost () {
    return proxyHost;
  }
  
  public static int getProxyPort () {
    return proxyPort;
  } // getProxyPort()
  
  
  /**
  * Attempts to resolve the target URL of a meta refresh tag
  * found in the page.
  *@param page page content
  *@return url of the refresh target or null if none was found
  */
 
 private String extractRefreshUrl (String page) {

   // Finds the first meta tag whose http-equiv is exactly Refresh and returns the text after the
   // first = of its content, so 0; URL=next.html gives next.html.
   if (0 == page.length()) return null;

   Object[] formData = null;

   HashMap formProps = null;

   ArrayList forms = FormParser.parseForms (page,"meta");

   boolean refreshMetaFound = false;

   for (int f=0; f < forms.size(); f++) {
     formData = (Object [])forms.get (f);
     formProps = (HashMap) formData[0];

     // Attribute keys are looked up in lower case, while the Refresh value must match its case
     // exactly.
     if ("Refresh".equals (formProps.get ("HTTP-EQUIV".toLowerCase()))) {
       refreshMetaFound = true;
       break;
     } // if metatag with refresh found

   } // for (int f=0; f<forms.size(); f++)

   if (!refreshMetaFound) return null;

   String refreshDef = (String) formProps.get ("CONTENT".toLowerCase());

   if (null == refreshDef) return null;

   int eqPos = refreshDef.indexOf ("=");

   // a refresh with only a delay names no other page
   if (-1 == eqPos) return null;

   // chops off everything from refresh def
   // before the url

   return refreshDef.substring (eqPos + 1).trim ();
 } // extractRefreshUrl()

  
  /**
  * Searches for delimited content in the page being processed by the site connector
  *@param name key value to find
  *@param text text to be searched
  *@return value associated to key in text specified or empty string if not found. 
  */
  public String findValue (String name, String text, String linePrefix) {
    // Uses the default delimiters: space, semicolon, double quote and equals.
    return findValueWithDelims (name, text, linePrefix, delimiters);
  } // findValue()

  /** 
  * Same as findValue but with support for delimiters
  * found in passed text.
  *@see #findValue
  */
 
  public String findValueWithDelims (String name, String text, String linePrefix, String delims) {
    
    String val = "";
    BufferedReader bi = new BufferedReader (new StringReader (text));
    String line = null;

    try {
      line = bi.readLine ();

      while (null != line) {
        line = line.trim ();

        // A line qualifies when, after trimming, it starts with linePrefix and splits into at
        // least three tokens. The second token is compared to name ignoring case and the third is
        // returned, so only the first matching line counts.
        if (line.startsWith (linePrefix) && new StringTokenizer (line, delims).countTokens () >= 3) {
        
          StringTokenizer s2 = new StringTokenizer (line, delims);
          s2.nextToken ();// skip var prefix

          if (s2.nextToken ().equalsIgnoreCase (name)) return s2.nextToken ();
        } // if

        line = bi.readLine ();
      } // while
    } // try
    catch (java.io.IOException iox) {
    	// Any read failure leaves the empty result.
    	;
    } // catch

    return val;
  } // findValueWithDeli
  

  /**
   * Reads the stream to its end into buffer and decodes the bytes as ISO-8859-1, one char per
   * byte. Every pass of the loop sleeps 100 ms, the final pass that sees end of stream included.
   */
  public String readStream (InputStream str) throws IOException {
    int off = 0, read = 0;
    int len = buffer.length;
    boolean firstRead = true;

    do {
    	read = str.read (buffer, off, len);
      
      if (firstRead) {
      	// Records when the first read returned, which is when the server's first bytes arrived or
      	// the stream ended.
      	lastReadTime = System.currentTimeMillis ();
      	firstRead = false;
      }

      if (read>=0) {
        off += read;
        len -= read;
      }

      if (0 == len) { // a full buffer grows, so the rest of the page is read too
        // With 1,048,576 bytes read into a full 1 MB buffer, the new 2 MB buffer leaves 1,048,576
        // bytes free for the next read.
        buffer = java.util.Arrays.copyOf (buffer, buffer.length * 2);
        len = buffer.length - off;
      }

      try { 
      	Thread.sleep (100);
      }
      catch (InterruptedException ie) {
        // keep the interrupt for the caller: a bid being cancelled while it reads its page
        Thread.currentThread ().interrupt ();
      }
    } while (read >= 0);

    return new String (buffer, 0, off, "ISO-8859-1");
  } // readStream()
  
  /**
   * Requests url, follows an empty-body redirect or a meta refresh by recursing, and returns the
   * text of the final page.
   */
  public String fetchPage (URL url, String referringPage) throws IOException {
		
    HttpURLConnection con = openConnection (url);

    // setup browser headers
    applyHeaders (con, referringPage);
    con.setRequestProperty ("Content-type", "text/html");

    // sends and stores cookies
    cookieManager.applyCookies (con);
    // Cookies are sent with the request and those of the response are stored, so the next request
    // carries any cookies the server set here.
    cookieManager.storeCookies (con);

    String cont = readStream (con.getInputStream ());
		
		
    if (0 == cont.trim ().length ()) {
      //
      // attempts to load the page in cache mode
      // failed -- so the web server serves http location as
      // the content to be loaded.
      //
      Map hdrMap = con.getHeaderFields ();

      // Location is the only field in the map
      // which is not case-insensitive

      String newLocation  = 
                      (null == hdrMap.get ("location")) ? null : 
                    (String)((Collection)hdrMap.get ("location")).iterator().next();

      // Recorded even when null or equal to url, so getRedirectUrl reflects the latest empty
      // response.
      redirectUrl = newLocation;
      // A Location equal to url is not followed, which stops a page from redirecting to itself
      // endlessly.
      if ((null != newLocation) && 
            ((0 != newLocation.trim ().length ()) && (!newLocation.equals (url.toString ())))) {
            
        cont = fetchPage (new URL (newLocation), referringPage);
      }
    } // if raw url page was empty
    else {
    	

      String refreshUrl = extractRefreshUrl (cont);
      
      // the refresh target may be relative to this page; one back to this page is not followed
      URL target = (null == refreshUrl) ? null : new URL (url, refreshUrl);
      // The refresh target is resolved against url before the comparison, so next.html on a page
      // in the same directory is compared as a full URL.
      if ((null != target) && (!target.toString ().equals (url.toString ()))) { // refresh string found
        cont = fetchPage (target, referringPage);
      } // if redirect found
    } // else redirect may be in a meta refresh tag

    con.disconnect ();

    return cont;

  } // fetchPage()
		
		
  /**
   * Activates HTML-related default headers each connection should use.
   *
   *@param referringPage previously visited page
   */
  void applyHeaders (HttpURLConnection con, String referringPage) {
    con.setRequestProperty ("referer", referringPage);
    con.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
    // setDefaultUseCaches changes the default for all URLConnections created afterwards, not only
    // for con.
    con.setDefaultUseCaches (true);
    con.setAllowUserInteraction(true);
    con.setRequestProperty ("Content-Language", "en-US");
    
    con.setRequestProperty ("User-Agent",
                            "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT; DigExt)");

    con.setRequestProperty ("Connection", "Keep-Alive");
  } // applyHeaders()
		
  
  /**
  * Controls access to pages that require http post.
  *@param submitUrl url to send data at
  *@param referringPage last visited page some sites may not allow the form
  *         to be sent if the client does not send this information.
  *@param postData the form data collected. This data must be encoded application/x-wwww-form-urlencoded.
  */
  public String sendRequest (URL submitUrl, String referringPage, String postData) 
                    throws IOException {
    // Sends postData with the default POST method.
    return sendRequest (submitUrl, referringPage, postData, defaultMethod);
  } // sendRequest()

  /**
   * Connector defines the method access to defines which method
   * should be used to access the requested page. Method is stored
   * in class variable defaultMethod.
   */

  public String sendRequest (URL url, 
                              String referringPage, String postData,
                              String action) throws IOException {
    // A null or empty method, such as one from a form without a method attribute, falls back to
    // defaultMethod.
    if ((null == action) || (0 == action.length ())) {
      action = defaultMethod;
    }
    HttpURLConnection con = openConnection (url);
    con.setDoInput (true);
    con.setDoOutput (true);
    con.setRequestMethod (action.toUpperCase ());
            
    applyHeaders (con, referringPage);
    cookieManager.applyCookies (con);

    // Content-Length counts characters. postData is URL-encoded and so ASCII, which makes the
    // count match the bytes written by getBytes.
    con.setRequestProperty ("Content-Length", new StringBuffer().append (postData.length()).append ("").toString ());
            
    OutputStream ot = con.getOutputStream ();
    ot.write (postData.getBytes ());
    ot.flush ();
    ot.close ();

    // Response cookies are stored before the body is read.
    cookieManager.storeCookies (con);

    String cont = readStream (con.getInputStream ());

		if (0 == cont.trim ().length ()) {
			// attempts to load the page in cache mode
			// failed -- so the web server serves new url as
			// page content
			
	  	Map hdrMap = con.getHeaderFields ();
			
			// Location is the only field in the map
			// which is not case-insensitive
			
			String newLocation  = 
										(null == hdrMap.get ("location")) ? null : 
			            	(String)((Collection)hdrMap.get ("location")).iterator().next();

			redirectUrl = newLocation;
			// An empty response is followed to its Location by sending the same data with the same
			// method again.
			if ((null != newLocation) && 
									((0 != newLocation.trim ().length ()) && (!newLocation.equals (url.toString ())))) {
								
				cont = sendRequest (new URL (newLocation), referringPage, postData, action);
			}
		} // if raw url page was empty
		else {
			String refreshUrl = extractRefreshUrl (cont);
	
			// A meta refresh target, resolved against url, is loaded with fetchPage rather than
			// resent with the form data.
			if (null != refreshUrl) { // refresh string found, maybe relative to this page
		    cont = fetchPage (new URL (url, refreshUrl), referringPage);
			} // if redict found
		} // else redirect may be in a meta refresh tag
		
		con.disconnect ();
            
    return cont;
  } // sendRequest()
	
} // class HttpConnector
