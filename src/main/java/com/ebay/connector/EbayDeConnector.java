/*
 * Binds the generic connector to the German site. It adds a second ini file for site values, pins
 * the sign-in page and form action, and records the outcome of every sign-in in the shared
 * SessionStore. The inherited signIn, signInWith and prepareBid all call signInAt. Each sign-in
 * made through them therefore passes through the override here and updates the stored user,
 * password and logged-in flag.
 */
package com.ebay.connector;

import com.auction.search.SearchResult;
import com.auction.session.SessionStore;

import java.util.Properties;

public class EbayDeConnector extends com.ebay.connector.EbayConnector {
	
	public static String deIniFileName = "ebayDeConnector.ini";
	
	/**
	 * Site-specific values loaded from deIniFileName, kept apart from the inherited settings.
	 */
	Properties deConfig = null;
	SessionStore sessionData = SessionStore.getInstance (null);
  
  
  public EbayDeConnector () {
  	
  	deConfig = messages.loadProperties (deIniFileName);
  	
  	
  } // de constructor
  
  public String[] getSiteDomains () {
    // The site domain comes from the ebay_site entry of the site ini file.
    return new String [] { deConfig.getProperty ("ebay_site") };
  } // getSiteDomains()
  
  public SearchResult createStore () {
    return new com.auction.search.AuctionSearchApp ();
  }

  /** used as configuration element. add constants to ini */
  public String getSiteHost () {
  	return "www.ebay.de";
  }
  
  /**
  * Loads and validates account informaton. This method
  * loads the main page and registers the cookies to be
  * used when sending productive data.
  *@param userid account name for registration at ebay.de
  *@param passwd account password
  *@return whether login was successful
  */
          
  public boolean signIn (String userid, String passwd) {
    return signInWith (userid, passwd, "");
  }
  
  /**
  * Loads and validates account informaton. This method
  * loads the main page and registers the cookies to be
  * used when sending productive data. Uses the fixed
  * ebay.de sign-in page.
  *@param userid account name for registration at ebay.de
  *@param passwd account password
  *@param referer calling page for this action
  *@return whether login was successful
  */

  public boolean signInWith (String userid, String passwd, String referer) {
  	// Uses a fixed sign-in address instead of the sign_in_page setting.
  	return signInAt (userid, 
  									 passwd, 
  									 referer,
  									 "https://signin.ebay.de/ws/eBayISAPI.dll?SignIn&favoritenav=&sid=&ruproduct=&pp=&co_partnerId=2&ru=&i1=&ruparams=&pageType=&pa2=&bshowgif=&pa1=&pUserId=&errmsg=&UsingSSL=&runame=&siteid=77");
  } // signInWith()
  
  /** 
  * Used to log in at the site
  *@param user account name for registration at ebay.de
  *@param passwd account password
  *@param referer calling page for this action
  *@param page page holding the sign-in form
  *@return whether login was successful
  */

  public boolean signInAt (String user, String passwd, String referer, String page) {

  	// Both the sign-in page and the action URL are written into settings, so later reads of these
  	// keys see the values actually used.
  	settings.setProperty ("sign_in_page", page);
  	settings.setProperty ("action_url", "https://signin.ebay.de/aw-cgi/eBayISAPI.dll?SignIn&ssPageName=h:h:sin:DE");
    
    boolean result = super.signInAt (user, passwd, referer, page);
    if (result) {
    	// Credentials are stored only after a successful sign-in, so a failed attempt leaves the
    	// earlier values in place.
    	sessionData.put (SessionStore.userKey,   user);
    	sessionData.put (SessionStore.passKey,   passwd);
    }
    
    // The logged-in flag is written on every attempt, true or false.
    sessionData.put (SessionStore.loggedKey, new Boolean (result));
    return result;
  } // signInAt

  public boolean signOut () {
  	settings.setProperty ("sign_out_page", deConfig.getProperty ("sign_out_page"));		
  	boolean result = super.signOut ();
  	// A failed sign-out leaves the logged-in flag unchanged.
  	if (result)
  		sessionData.put (SessionStore.loggedKey, new Boolean (false));
  	
  	return result;
	} // signOut()

} // class EbayDeConnector
