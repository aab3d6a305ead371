/*
 * Declares what each site connector supplies on top of the HTTP layer: sign-in and sign-out, the
 * site's host names, and a factory for the search store used with that site. Subclasses fill in
 * the site-specific page names and addresses.
 */
package com.ebay.connector;

import com.auction.search.SearchResult;

/**
* Base class for web site access programs
*/
public abstract class SiteConnector 
											extends 
														com.ebay.connector.HttpConnector {
                            
  /**
  * Loads and validates account informaton. This method
  * loads the main page and registers the cookies to be
  * used when sending productive data.
  *@param userid username or eMail address
  *@param passwd account password
  *@return whether the sign-in was successful
  */
  public abstract boolean signIn (String userid, String passwd);
                            
                            
  /**
  * Performs sign out of the site.
  *@return boolean true if the applications user has successfully
  *        closed down the session.
  */
  
  public abstract boolean signOut ();
  
  
  /**
   * Host name or names of the site; a subclass may return several as one comma-separated string.
   */
  abstract public String getSiteHost ();
  
  /** spawns a new search result object to be used for this site */
  public abstract SearchResult createStore ();
  
} // calss SiteConnector
