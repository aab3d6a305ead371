/*
 * Reuses the German connector's sign-in, bidding and session handling for several other national
 * sites, changing only the search store and the domain and host lists.
 */
package com.ebay.connector;

import com.auction.search.EbayAuctionFetcher;
import com.auction.search.SearchResult;

public class EbayGlobalConnector extends EbayDeConnector {
  
  public EbayGlobalConnector () {
  }
  
  public SearchResult createStore () {
    return new EbayAuctionFetcher ();
  }

  public String[] getSiteDomains () {
    return new String [] { "ebay.com", "ebay.co.uk", "ebay.fr"};
  } // getSiteDomains()
  
  /** used as configuration element. add constants to ini */
  public String getSiteHost () {
  	// All hosts are returned as one comma-separated string.
  	return "www.ebay.com, www.ebay.co.uk, www.ebay.fr";
  }
  
} // Class EbayGlobalConnector
