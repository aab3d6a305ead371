/*
 * Signs into the auction site and places bids by scraping its HTML forms. A page is fetched, its
 * forms are parsed with FormParser, the inputs of the sign-in or bid form are filled and encoded,
 * and the form is sent back through the inherited HttpConnector requests, which carry the session
 * cookies. Success is judged by the pageName JavaScript variable of the returned page, compared
 * against page names from the ini settings. Failures don't throw: methods return false or null and
 * leave a localized message under the ERROR key of settings. prepareBid produces the RemoteCall
 * that submitForm sends, and placeBid chains the two.
 */
package com.ebay.connector;

import com.ixrora.core.RemoteCall;
import com.d.FormParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
* This class instantiates Ebay connection specific objects like the
* cookie manager.
*/ 
public abstract class EbayConnector extends com.ebay.connector.SiteConnector {
  
  /**
   * Name of the properties file that the constructor loads into settings.
   */
  public static String iniFileName = "ebayConnector.ini";
  
  /**
   * Only page lines starting with this text are searched by getVarValue.
   */
  static String varPrefix = "var"; // prefix used to identify content variable declarations in javascript
	
  /**
   * Holds page names, form field names and URLs from the ini file. It is also the error channel:
   * failing methods store their message under the key ERROR here.
   */
  public  Properties settings = null;
	
  
  public EbayConnector () {
    System.setProperty ("java.protocol.handler.pkgs", "javax.net.ssl");
    // Subclass constructors run after this one, so settings is already loaded when they adjust it.
    settings = messages.loadProperties (iniFileName);
  } // constructor

  /**
   * Get all domains supported by this connector 
  */
  
  public abstract String [] getSiteDomains ();
  
  /**
  * Reads the value of a javascript variable declared on the page.
  */
  public String getVarValue (String name, String page) {
    // For the line var pageName = "X"; and name pageName, the tokens are var, pageName and X, so X
    // is returned. An absent variable gives an empty string.
    return findValue (name, page, varPrefix);
  } // getVarValue()

  
  /**
  * Loads and validates account informaton. This method
  * loads the main page and registers the cookies to be
  * used when sending productive data. Generic implementation
  * assumes users will enter on a static page.
  *@param userid account name for registration at ebay.de
  *@param passwd account password
  *@return whether login was successful
  */
                            
  public boolean signIn (String userid, String passwd) {
    // Passes an empty referer. The call goes through signInWith and signInAt, so subclass
    // overrides of those take part.
    return signInWith (userid, passwd, "");
  }
                            
  /**
  * Loads and validates account informaton. This method
  * loads the main page and registers the cookies to be
  * used when sending productive data. Loads the signIn page
  * from default configuration.
  *@param userid account name for registration at ebay.de
  *@param passwd account password
  *@param referer calling page for this action
  *@return whether login was successful
  */
                    
  public boolean signInWith (String userid, String passwd, String referer) {
    // The sign-in page comes from the sign_in_page setting.
    return signInAt (userid, passwd, referer, settings.getProperty ("sign_in_page"));
  } // signInWith()

                            
  /** 
  * Used to log in at the site
  *@param userid account name for registration at ebay.de
  *@param passwd account password
  *@param referer calling page for this action
  *@param signInPage page holding the sign-in form
  *@return whether login was successful
  */
	
  public boolean signInAt (String userid, String passwd, String referer, String signInPage) {
    
  	// Fetching the sign-in page first lets the site set its cookies before the form is posted.
  	try {
	    // connects to site and creates sign in application cookies
      String page = fetchPage (new URL (signInPage), referer);
			
      ArrayList forms = FormParser.parseForms (page, "form");
      HashMap formProps = null;
      Object [] formData = null;

      // Picks the form named SignInForm. When none matches, the loop ends holding the last form
      // parsed, and that form is used.
      for (int i=0; i<forms.size (); i++) {
        formData = (Object [])forms.get (i);
        formProps = (HashMap) formData[0];

        if ("SignInForm".equals (formProps.get ("name")))
          break;
      } // for submit form found
	               
			// The action attribute carries HTML-escaped ampersands, so a?x=1&amp;y=2 becomes
			// a?x=1&y=2 before it is used as a URL.
			String action = formProps.get ("action").toString ().replaceAll ("\\&amp;", "&");
      String pData = "";
                
    	String method = (String) formProps.get ("method");
	                
      // Element 1 of each parsed form maps tag names to lists of element maps; only the input
      // entries are read here.
      ArrayList inputs = (ArrayList) ((HashMap) formData[1]).get ("input");

	    for (int i=0; i<inputs.size (); i++) {
        HashMap currElement = (HashMap) inputs.get (i);
        String type = (String) currElement.get ("type");
                    
        // Inputs without a type or a name are skipped, and so are submit buttons. All other
        // fields, hidden ones included, are sent with the values they carry on the page.
        if ((null != type) && (!type.equals ("submit")) && (null != currElement.get ("name"))) {
          // The userid and pass settings hold form field names, not credentials. Fields with those
          // names receive the supplied account data.
          if (currElement.get ("name").equals (settings.getProperty ("userid"))) 
            currElement.put ("value", userid);

          if (currElement.get ("name").equals (settings.getProperty ("pass"))) 
            currElement.put ("value", passwd);
                     
          // Builds name=value pairs joined by &. Each value is first unescaped from &amp; and then
          // URL-encoded as UTF-8, so a password p w is sent as p+w.
          pData = (pData + ((pData.length ()>0) ? "&" : "") +
            currElement.get ("name") + "=" +
            URLEncoder.encode (((null == currElement.get ("value")) ? 
                          "" : currElement.get ("value").toString ().replaceAll ("\\&amp;","&")), "UTF-8"));
        } // if not a submit input field
      }
      
       // Posted with the sign-in page as referer, using the form's own method; a null method falls
       // back to the default in sendRequest.
       String newPage = sendRequest (new URL (action), signInPage, pData, method);
                
       String pageName = getVarValue ("pageName", newPage);
			
       // checks whether a sign-in confirmation page was reached
       if ((!pageName.equalsIgnoreCase (settings.getProperty ("pn_sign_in_confirm"))) &&
           (!pageName.equalsIgnoreCase (settings.getProperty ("pn_myebaysummary")))
          ) {
							     
        // Landing on the sign-in page again is reported as wrong user data; any other page is
        // reported as an unknown connection error.
        settings.setProperty ("ERROR",
          getVarValue ("pageName", newPage).equalsIgnoreCase (settings.getProperty ("pn_sign_in")) ? 
            messages.getString ("wrong_user_data") : messages.getString ("unknown_conn_err"));

				return false;
			 }
       else return true;
			} // try
			catch (MalformedURLException mux) {      
        // MalformedURLException is a subclass of IOException, so it must be caught first to get
        // its own message.
        settings.setProperty ("ERROR",messages.getString ("malf_url") + " " + mux.getMessage ());
        return false;
      }
      catch (IOException iox) {
        settings.setProperty ("ERROR",messages.getString ("io_error") + " " + iox.getMessage ());
        return false;
      }
  } // signInAt()
	                            
	/**
	 * Requests the sign-out URL and discards that page, then loads the confirmation page and
	 * checks its pageName. Cookies set by the first request go along with the second.
	 */
	public boolean signOut () {
	                                
    try {
	
    	fetchPage 
                  (
                    new URL ("http://signin.ebay.de/ws/eBayISAPI.dll?SignOut")
                    , ""
                  );
        
        String page = fetchPage (
                    new URL ("http://pages.ebay.de/SignOutConfirm.html"), ""
                   );  

        if (getVarValue ("pageName", page).equalsIgnoreCase (settings.getProperty ("pn_sign_out_confirm"))){
	              
        	return true;
        } // if 
				else {
					// The error message names both the page reached and the page expected.
					settings.setProperty ("ERROR", 
					            messages.getString ("page_name") +
											" " + getVarValue ("pageName", page) + 
											" " + messages.getString ("but_expected") +
											" " + settings.getProperty ("pn_sign_out_confirm"));
					
					return false;
				}
      } // try
      catch (MalformedURLException mux) {
        
        settings.setProperty ("ERROR",messages.getString ("malf_url") + " " + mux.getMessage ());
        return false;
      }
      catch (IOException iox) {
        settings.setProperty ("ERROR", messages.getString ("io_error") + " " + iox.getMessage ());
        return false;
      }
	                            
  } // signOut()

  /**
   * Fills and sends the bid form found on preloadedPages[0], using preloadedPages[1] as referer,
   * and signs in again if the site asks for it. On success both array slots are overwritten with
   * the confirmation page and its referer, and the last form of that page is wrapped in a
   * RemoteCall for submitForm. On failure the method returns null and settings holds ERROR.
   */
  public RemoteCall prepareBid (String [] preloadedPages, String bid, String user, String password) {

  	
    String page = preloadedPages [0];
    String referer = preloadedPages [1];

    try {
     
      Object [] formData = null;
      HashMap formProps = null;
      ArrayList forms;
                
      forms = FormParser.parseForms (page, "form");
      // The last form on the page is taken as the bid form.
      formData = (Object [])forms.get (forms.size ()-1); // submit page
      formProps = (HashMap) formData[0];

      // params starts as the action followed by ?, and grows into a URL carrying the same fields
      // as pData.
      String params = new StringBuffer().append (formProps.get ("action")).append ("?").toString ();
			
      String pData = "";

      String method = (String) formProps.get ("method");
      // Forms without a method attribute are sent with GET.
      if (null == method) method = "GET";

		  ArrayList inputs = (ArrayList)((HashMap)formData[1]).get ("input");
                
      for (int i=0; i<inputs.size (); i++) {
        HashMap currElement = (HashMap) inputs.get (i);
        String type = (String) currElement.get ("type");

        if ((null != type) && (!type.equals ("submit")) && (null != currElement.get ("name"))) {
                        
          // The field named by the maxbid setting receives the bid exactly as passed, so an amount
          // of 5,00 is sent encoded as 5%2C00.
          if (currElement.get ("name").equals (settings.getProperty ("maxbid"))) 
  							currElement.put ("value", bid);
                                              
          // the same encoded value goes into the query and the post data
          String value = URLEncoder.encode ((null == currElement.get ("value")) ? 
            														"" : currElement.get ("value").toString ().replaceAll ("\\&amp;","&"), "UTF-8");

          // The first pair follows the ? directly and later ones get &. For fields a=1 and b=2,
          // the URL becomes action?a=1&b=2 and pData becomes a=1&b=2.
          params = new StringBuffer().append (params)
                                      .append (params.endsWith ("?") ? "" : "&")
  																		.append (currElement.get ("name"))
                    .append ("=")
                    .append (value).toString ();
                                
          pData = (pData + ((pData.length ()>0) ? "&" : "") +
                            currElement.get ("name") + "=" + value);
        } // if not a submit input field
      }  // erzeugt input zum bieten
	                
      // The fields go both into the URL and into the body, whatever the method.
      page = sendRequest (new URL (params), referer, pData, method);

      // The bid URL becomes the referer for the next step.
      String newReferer = params;
      
      String pageName = getVarValue ("pageName", page);

      // If the site answers with its sign-in page, the last Location recorded by the request layer
      // is used as the sign-in page. The same bid request is then repeated once after signing in.
      if (pageName.equalsIgnoreCase (settings.getProperty ("pn_sign_in"))) {
        // signInAt dispatches to a subclass override, so a sign-in made here also updates that
        // subclass's session data.
        if (signInAt (user, password, newReferer, getRedirectUrl ())) {
          newReferer = getRedirectUrl ();
          page = sendRequest (new URL (params), newReferer, pData, method);
          pageName = getVarValue ("pageName", page);
        } // if signIn successfull
        else {
	        return null;
        }
      } 
      // Reaching the minimum-bid error page ends the attempt with the amount_too_small message.
      if (pageName.equalsIgnoreCase
													(
														settings.getProperty ("pn_bid_err_minbid")
                           )
         ) {
         
       	settings.setProperty ("ERROR", messages.getString ("amount_too_small"));
        return null;
      }
      // Only the bid confirmation page or the review page lets the bid continue; any other page is
      // an unknown error.
      if ((!pageName.equalsIgnoreCase (settings.getProperty ("pn_bid_confirm"))) &&
        (!pageName.equalsIgnoreCase
						(
                settings.getProperty ("pn_page_rev_bid_bot_but")
             )
        )
      )
      {
        settings.setProperty ("ERROR", messages.getString ("unknown_conn_err"));
        return null;
      }
		  					
    	// The array doubles as output and passes the confirmation page and its referer back to the
    	// caller.
    	preloadedPages [0] = page;
    	preloadedPages [1] = newReferer;
                                
    }
    catch (MalformedURLException mux) {
      settings.setProperty ("ERROR", messages.getString ("malf_url") + " " + mux.getMessage ());
      return null;
    }	                                                                      
    catch (IOException iox) {
      settings.setProperty ("ERROR", messages.getString ("io_error") + " " + iox.getMessage ());
      return null;
    }

    ArrayList forms;
    // The form to send next is the last form of the confirmation page, paired with its referer.
    forms = FormParser.parseForms (page, "form");
    Object [] formData = (Object [])forms.get (forms.size ()-1); // submit page
    return new RemoteCall (formData, preloadedPages [1]);
  } // prepareBid()

  /**
   * Sends the request prepared by prepareBid; an IOException passes to the caller.
   */
  public String submitForm (RemoteCall call) throws IOException {
    return  sendRequest (new URL (call.getUrl ()), call.getReferer (), call.getPostData (), call.getMethod ()); 
  } // submitForm();


  /**
  * Issues a maximum bid while having already identified the account.
  *@param extractedPage winning bid page retrieved before login in and generating the form.
  *@param bid bid amount as string to takle european currency decimal character.
  *@param user sign-in required if cookie or session expired
  *@param password account password
  *@param referer calling page for this action
  *@return true of bid was successfully sent to ebay.
  */

  public boolean placeBid (String extractedPage, String bid,
                            String user, String password, String referer) {

  	RemoteCall curBid;
  	
  	try {
  		// Returns true once the confirmation form has been submitted without an IOException; the
  		// page returned by that submit isn't examined.
  		if (null != (curBid = prepareBid (new String [] {extractedPage, referer}, bid, user, password))) {
    		submitForm (curBid);
    		return true;
    	} // if success
    	else
    		return false;
  	} // try
  	catch (MalformedURLException mux) {
  		
    		settings.setProperty ("ERROR", messages.getString ("malf_url") + " " + mux.getMessage ());
  			return false;
  	}	                                                                      
  	catch (IOException iox) {
  			settings.setProperty ("ERROR", messages.getString ("io_error") + " " + iox.getMessage ());
    		return false;
  	}
  } // placeBid()                                                                                    
  
} // class EbayCOnnector
