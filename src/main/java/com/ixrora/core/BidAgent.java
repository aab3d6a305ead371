package com.ixrora.core;

import com.auction.search.AuctionException;
import com.auction.search.AuctionItem;
import com.auction.search.AuctionParser;
import com.auction.search.SearchResult;
import com.ebay.connector.EbayConnector;
import com.ebay.connector.EbayDeConnector;
import com.ebay.connector.EbayGlobalConnector;
import com.ebay.connector.SiteConnector;
import com.ixrora.core.listener.AppStateEvent;
import com.ixrora.core.listener.AppStateListener;
import com.ixrora.core.listener.ClientEvent;
import com.ixrora.core.listener.ClientListener;
import com.ixrora.core.listener.StatusEvent;
import com.ixrora.core.listener.StatusListener;
import com.auction.session.SessionStore;
import com.ixrora.core.net.AppState;
import com.ixrora.core.text.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BidAgent implements ClientListener, AppStateListener {

  // ini file name
  static String iniFileName = "BidAgent.ini";

  // resource manager
  final ResourceManager messages = ResourceManager.getInstance();

  // page autorefresh
  static final long pollIntervalMs = 30000L;

  // minimum refresh delay
  static final long minRefreshDelayMs = 10000L;

  // time before end at which bidding starts
  static final long bidLeadTimeMs = 30000L;

  // bid confirm delay default
  static final long confirmDelayMs = 5000L;

  static final String lineSeparator = System.getProperty("line.separator");

  static final String fileSeparator = System.getProperty("file.separator");

  // user's local dir
  static final String userHome = System.getProperty("user.home");

  // application name
  static final String appDirName = "bidnobble";

  // data file name template
  static final String dataFileName = "bidnobble.xml";

  // data dir templates
  static final String dataDir = BidAgent.userHome +
      BidAgent.fileSeparator + BidAgent.appDirName + BidAgent.fileSeparator;

  /**
   * Shared file path; a user's file is dataDir plus "<user>_" plus dataFileName.
   */
  static final String dataFile = BidAgent.userHome +
      BidAgent.fileSeparator + BidAgent.appDirName + BidAgent.fileSeparator + 
      BidAgent.dataFileName;

  // list of search history items, contains SearchResult
  List sessionHistory =
      Collections.synchronizedList(new ArrayList());

  // site connectors
  SiteConnector connectors[] = null;

  // site index by domain map, maps site domain to connector index
  Map siteIndexByHost =
      Collections.synchronizedMap(new HashMap());

  // site names map
  Map siteNames =
      Collections.synchronizedMap(new HashMap());

  // bot properties
  Properties iniProps = null;

  // list of current auctions (pop-ups), contains AuctionItem
  Map auctionsByUrl =
      Collections.synchronizedMap(new HashMap());

  // session store
  SessionStore sessionData = SessionStore.getInstance(null);

  // list of login listeners
  List loginListeners =
      Collections.synchronizedList(new ArrayList());

  // list of auction listeners
  List auctionListeners =
      Collections.synchronizedList(new ArrayList());

  // timer
  Timer scheduler = new Timer(true);

  // bid count
  int activeBidCount = 0;

  // current bid threads
  Map bidThreads =
      Collections.synchronizedMap(new HashMap());

  // auctions expecting bid to be updated
  List pendingUrls =
      Collections.synchronizedList(new ArrayList());

  // time source
  ServerClock timeSource = ServerClock.getInstance();

  // app state server
  AppState statusReporter = AppState.getInstance();

  /**
   * BidAgent
   */
  public BidAgent() {
    this.iniProps = this.messages.loadProperties(BidAgent.iniFileName);
    this.initConnectors();
    // Starts logged out so loadData and saveAuctions can read the flag before any login.
    this.sessionData.put(SessionStore.loggedKey, new Boolean(false));
    this.selectSite(0);
    // The agent listens to its own auction events, so onAuctionChanged and onAuctionRemoved
    // run for auctions it loads or removes.
    addAuctionListener(this);
    this.timeSource.addListener(this);
  }

  /**
   * onAuctionChanged
   *
   * @param event ClientEvent
   */
  public synchronized void onAuctionChanged(ClientEvent event) {
    AuctionItem item = (AuctionItem) event.getSource();
    String itemUrl = (null == item.getPageUrl() ? item.getUrl() :
                      item.getPageUrl());
    // check if the auction is waiting for new bid and start a new thread, bidding. 
    if (this.pendingUrls.contains(itemUrl)) {
      this.pendingUrls.remove(itemUrl);
      // bidInLast holds the number of milliseconds before the end at which the bid is sent.
      long bidBefore = Long.parseLong(item.getBidInLast());
      int bidAmount[] = {
          Integer.parseInt(item.getBidAmount().split(",")[0]),
          Integer.parseInt(item.getBidAmount().split(",")[1])
      };
      // update only if the bid is above the current price
      try {
        // Price text "12.34" becomes 1234 cents. The fraction needs at least two digits and the
        // text must contain a dot; otherwise the parse throws and the catch reports the failure.
        int amount = Integer.parseInt(item.getCurrentPrice().split("\\.")[0]) * 100 +
            Integer.parseInt(item.getCurrentPrice().split("\\.")[1].substring(0, 2));
        // The stored bid "12,50" is 1250 cents; a bid equal to or below the current price is not
        // placed, and the URL has already left pendingUrls.
        if (bidAmount[0] * 100 + bidAmount[1] <= amount) {
          return;
        }
        placeBid(item.getUrl(), bidBefore, bidAmount);
      } catch (Exception ex) {
        this.statusReporter.addMessage(this.messages.getString("start_bidding_on") +
                            " <a href=\"" + item.getUrl() +
                            "\">" + item.getTitle() + "</> " +
                            this.messages.
                            getString("faild") + "!!!", 90);
        this.statusReporter.notifyObservers();
        ex.printStackTrace();
      }
    }
  }

  /**
   * onAuctionRemoved
   *
   * @param event ClientEvent
   */
  public void onAuctionRemoved(ClientEvent event) {
    AuctionItem item = (AuctionItem) event.getSource();
    String itemUrl = (null == item.getPageUrl() ? item.getUrl() :
                      item.getPageUrl());
    // check if the auction is waiting for new bid and remove it
    if (this.pendingUrls.contains(item.getUrl())) {
      this.pendingUrls.remove(item.getUrl());
      this.statusReporter.addMessage(messages.getString("cancel_bidding_on") +
                                     " <a href=\"" + itemUrl + "\">" +
                                     item.getTitle() + "</>", 50);
      this.statusReporter.endBid();
    }
    // remove from active list
    this.auctionsByUrl.remove(item.getUrl());
    // remove bid thread
    Thread thread = (Thread) this.bidThreads.get(item.getUrl());
    // Interrupting stops the bid thread wherever it is waiting.
    if (null != thread) {
      thread.interrupt();
      this.bidThreads.remove(item.getUrl());
      statusReporter.addMessage(messages.getString("cancel_bidding_on") +
                                " <a href=\"" + itemUrl + "\">" +
                                item.getTitle() + "</>", 50);
      this.statusReporter.endBid();
    }
    // remove schedule task
    TimerTask refreshTask = item.getTimerTask();
    if (null != refreshTask) {
      refreshTask.cancel();
    }
    statusReporter.addMessage(messages.getString("auction") +
                              ": " +
                              "<a href=\"" + itemUrl + "\">" +
                              item.getTitle() + "</> " +
                              messages.getString("removed"), 50);
    this.statusReporter.notifyObservers();
  }

  /**
   * onClockSyncFailed
   *
   * @param event AppStateEvent
   */
  public void onClockSyncFailed(AppStateEvent event) {}

  /**
   * onUserOffsetChanged
   *
   * @param event AppStateEvent
   */
  public void onUserOffsetChanged(AppStateEvent event) {
    // The offset arrives in milliseconds; 7200000 is shown as 2 hours.
    statusReporter.addMessage(this.messages.getString("timezone_offset") +
                              ": " + (event.getUserOffset() / 3600000L) + " " +
                              this.messages.getString("hours_added"), 50);
    this.statusReporter.notifyObservers();
    (new Thread() {
      public void run() {
        resetAllBids();
      }
    }).start();
  }

  /**
   * onClockSynced
   *
   * @param event AppStateEvent
   */
  public void onClockSynced(AppStateEvent event) {}

  /**
   * cancelBid
   *
   * @param url String
   */
  public synchronized void cancelBid(String url) {
    Thread thread = (Thread) this.bidThreads.get(url);
    if (null != thread) {
      thread.interrupt();
      this.bidThreads.remove(url);
      AuctionItem item = (AuctionItem) this.auctionsByUrl.get(url);
      String itemUrl = (null == item.getPageUrl() ? item.getUrl() :
                        item.getPageUrl());
      this.statusReporter.addMessage(messages.getString("cancel_bidding_on") +
                                     " <a href=\"" + itemUrl + "\">" +
                                     item.getTitle() + "</>", 50);
      this.statusReporter.endBid();
      this.statusReporter.notifyObservers();
    }
    AuctionItem item = (AuctionItem) this.auctionsByUrl.get(url);
    if (null != item) {
      // Clearing the bid moves the auction to the shared file on the next save and stops refreshes
      // from carrying the bid over.
      item.setBidAmount("");
      item.setBidInLast("");
    }
  }

  /**
   * loadData
   *
   * @return boolean
   */
  public boolean loadData(boolean loadShared) throws IOException {
    this.statusReporter.addMessage(this.messages.getString("loading_data") + "...", 50);
    this.statusReporter.notifyObservers();
    String currentUser = (String) this.sessionData.get(SessionStore.userKey);
    // user data
    File xmlFile = new File(BidAgent.dataDir + currentUser + "_" +
                            BidAgent.dataFileName);
    // shared data
    File sharedFile = new File(BidAgent.dataFile);
    // user logged?
    boolean loggedIn = ( (Boolean) sessionData.get(SessionStore.loggedKey)).booleanValue();
    boolean result = true;
    // load user data
    if (loggedIn) {
      // Both files are tried; the result is false if either fails.
      result &= loadAuctionsFile(xmlFile);
    }
    // load shared data
    if (loadShared) {
      result &= loadAuctionsFile(sharedFile);
    }
    this.statusReporter.addMessage(this.messages.getString("data_loaded"), 50);
    this.statusReporter.notifyObservers();
    return result;
  }

  /**
   * loadAuctionsFile
   *
   * @param xmlFile File
   * @return boolean
   */
  public boolean loadAuctionsFile(File xmlFile) throws IOException {
    // A missing file counts as success, so a first run loads nothing without error.
    if (!xmlFile.exists()) {
      return true;
    }
    try {
      // open inout stream
      FileInputStream fs = new FileInputStream(xmlFile);
      // standart api
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // the data file never contains a DTD; refuse one to avoid external entities
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder;
      builder = factory.newDocumentBuilder();
      Document dom = builder.parse(fs);
      fs.close();
      NodeList dataList = dom.getElementsByTagName("bidagent");
      // A file without a bidagent element counts as failed.
      if (0 == dataList.getLength()) {
        return false;
      }
      Node bidagent = dataList.item(0);
      NodeList childs = bidagent.getChildNodes();
      // iterate over all childs
      for (int i = 0; i < childs.getLength(); i++) {
        Node child = childs.item(i);
        // recognize 'auction' node
        if (child.getNodeName().equals("auction")) {
          NodeList nodes = child.getChildNodes();
          String finalUrl = null;
          String finalBidAmount = "";
          String finalBidInLast = "";
          Date finalBidEndTs = null;
          // parse 'auction' node
          for (int n = 0; n < nodes.getLength(); n++) {
            Node node = nodes.item(n);
            if (node.getNodeName().equals("url")) {
              finalUrl = node.getChildNodes().item(0).getNodeValue();
            }
            else if (node.getNodeName().equals("bidamount")) {
              if (node.getChildNodes().getLength() > 0) {
                finalBidAmount = node.getChildNodes().item(0).getNodeValue();
              }
              else {
                finalBidAmount = "";
              }
            }
            else if (node.getNodeName().equals("bidinlast")) {
              if (node.getChildNodes().getLength() > 0) {
                finalBidInLast = node.getChildNodes().item(0).getNodeValue();
              }
              else {
                finalBidInLast = "";
              }
            }
            else if (node.getNodeName().equals("endtime")) {
              // endtime holds epoch milliseconds.
              finalBidEndTs = new Date(Long.parseLong(
                  node.getChildNodes().item(0).getNodeValue()));
            }
          }
          // skip incomplete entries
          if (null == finalUrl) {
            continue;
          }
          if (null == finalBidEndTs) {
            continue;
          }
          // verify date
          if (new Date().before(finalBidEndTs)) {
            final String furl = finalUrl;
            final String fbidAmount = finalBidAmount;
            final String fbidInLast = finalBidInLast;
            final Date endTime = finalBidEndTs;
            // verify bid
            if (fbidAmount.trim().length() > 0 &&
                fbidInLast.trim().length() > 0) {
              // Only entries with both bid fields set wait for a bid; onAuctionChanged places it
              // when the first update for this URL arrives.
              pendingUrls.add(furl);
            }
            // start auction
            (new Thread() {
              public void run() {
                try {
                  startAuction(furl, fbidAmount, fbidInLast);
                }
                catch (Exception ex) {
                  return;
                }
              }
            }).start();
          }
        }
      }
      // close file stream
      fs.close();
    }
    catch (ParserConfigurationException ex) {
      return false;
    }
    catch (SAXException ex) {
      return false;
    }
    return true;
  }

  /**
   * saveAuctions
   *
   * @throws IOException
   */
  public void saveAuctions(boolean saveShared) throws IOException {
    String currentUser = (String) this.sessionData.get(SessionStore.userKey);
    File xmlFile = new File(BidAgent.dataDir + currentUser + "_" +
                            BidAgent.dataFileName);
    // shared data
    File sharedFile = new File(BidAgent.dataFile);
    // user logged?
    boolean loggedIn = ( (Boolean) sessionData.get(SessionStore.loggedKey)).booleanValue();
    // ensure dir created...
    sharedFile.getParentFile().mkdirs();
    // open output stream
    FileOutputStream sharedStream = (saveShared ? new FileOutputStream(
        sharedFile) : null);
    // open output stream
    FileOutputStream xmlStream = (loggedIn ? new FileOutputStream(xmlFile) : null);
    Iterator itemIter = auctionsByUrl.keySet().iterator();
    // write header
    if (saveShared) {
      sharedStream.write( ("<?xml version='1.0' encoding='utf-8'?>" +
                           lineSeparator).getBytes());
    }
    if (loggedIn) {
      xmlStream.write( ("<?xml version='1.0' encoding='utf-8'?>" +
                        lineSeparator).getBytes());
    }
    // write tag
    if (saveShared) {
      sharedStream.write( ( ("<bidagent>" + lineSeparator)).getBytes());
    }
    if (loggedIn) {
      xmlStream.write( ( ("<bidagent>" + lineSeparator)).getBytes());
    }
    // write items
    while (itemIter.hasNext()) {
      AuctionItem item = (AuctionItem) auctionsByUrl.get(itemIter.next());
      // do not save, if auction not enabled
      if (!item.getEnabled()) {
        continue;
      }
      // auctions without a bid go to the shared file
      if (item.getBidAmount().length() <= 0 &&
          item.getBidInLast().length() <= 0) {
        if (saveShared) {
          sharedStream.write( (item.toXml("  ", "  ") + lineSeparator).getBytes());
        }
        continue;
      }
      if (loggedIn) {
        xmlStream.write( (item.toXml("  ", "  ") + lineSeparator).getBytes());
      }
    }
    // write tag
    if (saveShared) {
      sharedStream.write( ( ("</bidagent>")).getBytes());
    }
    if (loggedIn) {
      xmlStream.write( ( ("</bidagent>")).getBytes());
    }
    // flush file stream
    if (saveShared) {
      sharedStream.flush();
    }
    if (loggedIn) {
      xmlStream.flush();
    }
    // close file stream
    if (saveShared) {
      sharedStream.close();
    }
    if (loggedIn) {
      xmlStream.close();
    }
  }

  /**
   * addAuctionListener
   *
   * @param listener ClientListener
   */
  public void addAuctionListener(ClientListener listener) {
    // A listener already registered is not added twice.
    if (!auctionListeners.contains(listener)) {
      this.auctionListeners.add(listener);
    }
  }

  /**
   * addLoginListener
   *
   * @param listener StatusListener
   */
  public void addLoginListener(StatusListener listener) {
    if (!loginListeners.contains(listener)) {
      this.loginListeners.add(listener);
    }
  }

  /**
   * placeBid
   *
   * @param url String
   * @param bidBefore long
   * @param bidAmount int[]
   */
  public void placeBid(final String url, final long bidBefore,
                       final int[] bidAmount) {
    // get the item
    final AuctionItem item = (AuctionItem) this.auctionsByUrl.get(url);
    final String itemUrl = (null == item.getPageUrl() ? item.getUrl() :
                            item.getPageUrl());
    // bid currently active?
    Thread updateThread = (Thread) bidThreads.get(url);
    // A running bid for this URL is interrupted and replaced; beginBid is only called for a
    // new bid, so each bid keeps one begin/end pair.
    if (null != updateThread) {
      statusReporter.addMessage(this.messages.getString("update_bidding_on") +
                                " <a href=\"" + itemUrl + "\">" +
                                item.getTitle() + "</>", 50);
      updateThread.interrupt();
    }
    else {
      statusReporter.beginBid();
      statusReporter.addMessage(this.messages.getString("start_bidding_on") +
                                " <a href=\"" + itemUrl + "\">" +
                                item.getTitle() + "</>", 50);
    }
    statusReporter.notifyObservers();
    // get the site name
    int siteIndex = -1;
    // The first host found as a substring of the URL picks the connector; map order decides
    // between overlapping hosts.
    for (Iterator siteIter = siteIndexByHost.keySet().iterator();
         siteIter.hasNext(); ) {
      String host = (String) siteIter.next();
      if ( -1 != url.indexOf(host)) {
        siteIndex = ( (Integer) siteIndexByHost.get(host)).intValue();
        break;
      }
    }
    // get ebay connector
    final EbayConnector eConnector = (EbayConnector) connectors[siteIndex];
    // create thread
    final Thread thread = new Thread() {
      public void run() {
        boolean isActive = false;
        AuctionItem auction = (AuctionItem) auctionsByUrl.get(url);
        String siteHost = "ebay.de"; // default
        // the end is compared with getTimeIn, which runs in the site's zone
        long endTime = auction.getBidEnd().getTime() + timeSource.getZoneOffset(siteHost);
        // format bid amount
        String amountStr = bidAmount[0] + "," +
            (bidAmount[1] < 10 ? "0" : "") + bidAmount[1];
        // update auction
        auction.setBidAmount(amountStr);
        auction.setBidInLast(bidBefore + "");
        // fetch the auction page
        try {
          // The page is fetched before the long wait; at bid time it goes to prepareBid, and
          // submitForm sends the prepared call.
          String pageData = eConnector.fetchPage(new URL(url), "");
          String user = (String) sessionData.get(SessionStore.userKey);
          String passwd = (String) sessionData.get(SessionStore.passKey);
          // wait until 30s before end time
          if (endTime - timeSource.getTimeIn(siteHost) > BidAgent.bidLeadTimeMs) {
            try {
              Thread.sleep(endTime -
                           timeSource.getTimeIn(siteHost) - BidAgent.bidLeadTimeMs);
            }
            catch (InterruptedException ex) {
              System.err.println("auction: " + auction.getTitle() +
                                 " interrupted!");
              return;
            }
          }
          // place the bid
          statusReporter.addMessage(messages.getString("place_bid_on") +
                                    " <a href=\"" + itemUrl + "\">" +
                                    item.getTitle() + "</>", 50);
          statusReporter.notifyObservers();
          // check the current price
          AuctionItem tmpItem = (AuctionItem) auctionsByUrl.get(auction.getUrl());
          int amount = Integer.parseInt(tmpItem.getCurrentPrice().
                                        split("\\.")[0]) * 100 +
              Integer.parseInt(tmpItem.getCurrentPrice().split("\\.")[1].
                               substring(0, 2));
          // Unlike onAuctionChanged, a bid equal to the current price still goes ahead; only a
          // lower one stops here.
          if (bidAmount[0] * 100 + bidAmount[1] < amount) {
            // another user ovverbid so fast, no need to continue bidding
            statusReporter.addMessage(messages.getString("overbided_on") +
                                      " <a href=\"" + itemUrl + "\">" +
                                      item.getTitle() + "</>", 90);
            statusReporter.endBid();
            statusReporter.notifyObservers();
            return;
          }
          // submit bid form
          RemoteCall call = eConnector.prepareBid(new String[] {pageData, url},
              amountStr, user, passwd);
          // A null call means the form could not be prepared; it is reported as an overbid error
          // and the thread is dropped from bidThreads.
          if (null == call) {
            statusReporter.addMessage(messages.getString(
                "error_by_bidding_overbidded") +
                                      " <a href=\"" + itemUrl + "\">" +
                                      item.getTitle() + "</>!!!", 90);
            statusReporter.endBid();
            statusReporter.notifyObservers();
            bidThreads.remove(item.getUrl());
            return;
          }
          try {
            long curTime = timeSource.getTimeIn(siteHost);
            // Seconds until the confirm window opens: (end - 5000 - bidBefore - now) / 1000.
            statusReporter.addMessage(messages.getString(
                "bid_placed_conf_after") +
                                      " " +
                                      ( (endTime -
                                         BidAgent.confirmDelayMs - bidBefore -
                                         curTime) / 1000) + " " +
                                      messages.getString("s_seconds"), 20);
            statusReporter.notifyObservers();
            curTime = timeSource.getTimeIn(siteHost);
            // sleep until the confirm delay before the bid time
            Thread.sleep(Math.max(0, endTime - BidAgent.confirmDelayMs - bidBefore -
                         curTime));
            synchronized (BidAgent.this) {
              // While activeBidCount is above zero every refresh task in startAuction keeps
              // waiting, so no page reload runs during the final confirm window.
              isActive = true;
              activeBidCount++;
            }
            // wait for confirmation
            curTime = timeSource.getTimeIn(siteHost);
            // Sleeps to bidBefore ms before the end; the prepared form is only submitted now, so
            // the bid lands that far ahead of the close.
            Thread.sleep(Math.max(0, endTime - bidBefore - curTime));
            statusReporter.addMessage(messages.getString(
                "confirm_the_bid"), 40);
            statusReporter.notifyObservers();
            String pageText = eConnector.submitForm(call);
            synchronized (BidAgent.this) {
              isActive = false;
              activeBidCount--;
            }
            bidThreads.remove(url);
            String pageName = eConnector.getVarValue("pageName", pageText);
            // Any of the three page names configured in the ini file counts as a won bid; every
            // other page is reported as lost.
            if (iniProps.getProperty("pn_accept_bid_hb").equals(pageName) ||
                iniProps.getProperty("pn_accept_bid_outbid").equals(pageName) ||
                iniProps.getProperty("pn_accept_bid_outbid_rebid").equals(
                pageName)) {
              statusReporter.addMessage(messages.getString("auction") +
                                        ": " +
                                        "<a href=\"" + itemUrl + "\">" +
                                        item.getTitle() + "</> " +
                                        messages.getString("a_won") + "!!!",
                                        10);
              statusReporter.notifyObservers();
            }
            else {
              statusReporter.addMessage(messages.getString("auction") +
                                        ": <a href=\"" + itemUrl + "\">" +
                                        item.getTitle() + "</> " +
                                        messages.getString("a_lost") +
                                        "!!!", 90);
              statusReporter.notifyObservers();
              // lost bid
              reportWrongPage(pageName, pageText);
            }
            statusReporter.endBid();
            bidThreads.remove(item.getUrl());
          }
          catch (InterruptedException ex) {
            statusReporter.endBid();
            statusReporter.notifyObservers();
            System.err.println("interrupted...");
            // The counter is only lowered if this thread raised it, so interrupts before the
            // confirm window leave it unchanged.
            if (isActive) {
              synchronized (BidAgent.this) {
                activeBidCount--;
              }
              bidThreads.remove(url, this);
            }
          }
        }
        catch (IOException ex) {
          statusReporter.addMessage(messages.getString(
              "error_by_bidding_io") + ": " +
                                    "<a href=\"" + itemUrl + "\">" +
                                    item.getTitle() + "</>!!!", 90);
          statusReporter.endBid();
          statusReporter.notifyObservers();
          bidThreads.remove(item.getUrl());
          if (isActive) {
            synchronized (BidAgent.this) {
              activeBidCount--;
            }
            bidThreads.remove(url);
          }
        }
      }
    };
    // run it...
    thread.setPriority(Thread.NORM_PRIORITY + 1);
    // The thread is registered before it starts, so cancelBid and onAuctionRemoved can find
    // and interrupt it at once.
    bidThreads.put(url, thread);
    thread.start();
  }

  /**
   * notifyAuctionChanged, new or changed
   *
   * @param item AuctionItem
   */
  private void notifyAuctionChanged(AuctionItem item) {
    Iterator iter = this.auctionListeners.iterator();
    ClientEvent event = new ClientEvent(item);
    while (iter.hasNext()) {
      ClientListener listener = (ClientListener) iter.next();
      listener.onAuctionChanged(event);
    }
  }

  /**
   * notifyAuctionRemoved removed
   *
   * @param url String
   */
  public void notifyAuctionRemoved(String url) {
    // An unknown or null URL notifies nobody.
    if (null == url) {
      return;
    }
    AuctionItem item = (AuctionItem) this.auctionsByUrl.get(url);
    if (null == item) {
      return;
    }
    Iterator iter = this.auctionListeners.iterator();
    ClientEvent event = new ClientEvent(item);
    while (iter.hasNext()) {
      ClientListener listener = (ClientListener) iter.next();
      listener.onAuctionRemoved(event);
    }
  }

  /**
   * updateAuction
   *
   * @param url String
   */
  public void updateAuction(final String url) {
    // get the item
    AuctionItem item = (AuctionItem) this.auctionsByUrl.get(url);
    // unregister active task, remove it...
    if (null != item) {
      String itemUrl = (null == item.getPageUrl() ? item.getUrl() :
                        item.getPageUrl());
      this.statusReporter.addMessage(messages.getString(
          "updating_auction") +
                                     " <a href=\"" + itemUrl + "\">" +
                                     item.getTitle() + "</>", 50);
      this.statusReporter.notifyObservers();
      TimerTask refreshTask = item.getTimerTask();
      if (null != refreshTask) {
        refreshTask.cancel();
      }
    }
    // do reload
    try {
      reloadAuction(url);
    }
    catch (Exception ex) {
    }
  }

  /**
   * reloadAuction
   *
   * @param url String
   */
  public void reloadAuction(String url) throws Exception {
    startAuction(url, "", "");
  }

  /**
   * reportError
   *
   * @param ex Exception
   */
  private void reportError(Exception ex) {
    System.err.println(messages.getString("b_error") + ": " + ex.getMessage());
  }

  /**
   * reportWrongPage
   *
   * @param pageName String
   * @param pageText String
   */
  private void reportWrongPage(String pageName, String pageText) {
    System.err.println(messages.getString("error_by_bidding_page_is") +
                       " " + pageName);
  }

  /**
   * resetAllBids reset all active bids
   */
  private synchronized void resetAllBids() {
    // force reset of all active running bids
    this.statusReporter.addMessage(this.messages.getString("reset_all_bids"), 50);
    this.statusReporter.notifyObservers();
    // Keys are copied first because placeBid and updateAuction change bidThreads while the list is
    // walked.
    Iterator iter = this.bidThreads.keySet().iterator();
    Vector list = new Vector();
    while (iter.hasNext()) {
      list.add(iter.next());
    }
    for (int i = 0; i < list.size(); i++) {
      AuctionItem item = (AuctionItem) this.auctionsByUrl.get(list.get(i));
      long bidBefore = Long.parseLong(item.getBidInLast());
      int bidAmount[] = new int[2];
      // Splits on the space first, so "12,50 EUR" gives 12 and 50; onAuctionChanged splits on the
      // comma only.
      bidAmount[0] = Integer.parseInt(item.getBidAmount().split(" ")[0].split("\\,")[0]);
      bidAmount[1] = Integer.parseInt(item.getBidAmount().split(" ")[0].split("\\,")[1]);
      placeBid(item.getUrl(), bidBefore, bidAmount);
      updateAuction(item.getUrl());
    }
    try {
      Thread.sleep(1000L);
    }
    catch (InterruptedException ex1) {
      ;
    }
  }

  /**
   * startAuction
   *
   * @param url String
   * @throws Exception
   */
  public void startAuction(String url, String bidAmount, String bidInLast) throws
      Exception {

    AuctionItem tmpItem;
    int siteIndex = -1;
    boolean newLoaded = true;

    // beginLongTask is only called for a URL not yet in auctionsByUrl; the matching endLongTask
    // comes on error or once it is loaded.
    synchronized (this) {
      // check for already loaded mayby expired/disabled
      // auction
      if (null != this.auctionsByUrl.get(url)) {
        newLoaded = false;
        AuctionItem item = (AuctionItem) auctionsByUrl.get(url);
        // auction is already active
        if (null != item.getPageUrl()) {
          // A known auction is reloaded from its page URL rather than the URL passed in.
          url = item.getPageUrl();
        }
      }
      else {
        this.statusReporter.addMessage(this.messages.getString("loading_auction") +
                                       " <a href=\"" + url + "\">" + url +
                                       "</>", 50);
        this.statusReporter.beginLongTask();
        this.statusReporter.notifyObservers();
      }
      // get the site name
      for (Iterator siteIter = siteIndexByHost.keySet().iterator();
           siteIter.hasNext(); ) {
        String host = (String) siteIter.next();
        if ( -1 != url.indexOf(host)) {
          siteIndex = ( (Integer) siteIndexByHost.get(host)).intValue();
          break;
        }
      }
      // unsupported site
      if (siteIndex < 0) {
        this.statusReporter.addMessage(messages.getString("b_error") +
                                       ": " +
                                       messages.getString(
            "not_supported_ebay_site") +
                                       " url: " +
                                       "<a href=\"" + url + "\">" + url +
                                       "</>", 90);
        this.statusReporter.endLongTask();
        this.statusReporter.notifyObservers();
        throw new Exception(messages.getString("not_supported_ebay_site"));
      }
      tmpItem = null;
    }
    // The page is fetched outside the lock so network time does not block other synchronized calls
    // on this agent.
    try {
      AuctionParser store = (AuctionParser) connectors[siteIndex].createStore();
      tmpItem = store.fetchAuctionByUrl(url);
      // an I/O error or a malformed URL comes back as null, with the reason in ERROR
      if (null == tmpItem) {
        throw new IOException(store.properties.getProperty("ERROR"));
      }
    }
    catch (Exception ex) {
      this.statusReporter.addMessage(this.messages.getString(
          "loading_auction_error") + " " +
                                     "<a href=\"" + url + "\">" + url +
                                     "</>", 90);
      // only a first load began a long task
      if (newLoaded) {
        this.statusReporter.endLongTask();
      }
      this.statusReporter.notifyObservers();
      // AuctionException reaches the caller; other errors are only logged and the item falls back
      // to the placeholder from AuctionItem.forUrl.
      if (ex instanceof AuctionException) {
        throw ex;
      }
      reportError(ex);
    }
    synchronized (this) {
      if (newLoaded && null != tmpItem) {
        this.statusReporter.addMessage(this.messages.getString("auction_loaded") +
                                       " <a href=\"" + url + "\">" +
                                       tmpItem.getTitle() + "</>", 50);
        // task completed
        this.statusReporter.endLongTask();
        this.statusReporter.notifyObservers();
      }
      // make request failed AuctionItem
      if (null == tmpItem) {
        tmpItem = AuctionItem.forUrl(url);
      }
      // patch bid params
      if (0 == bidAmount.trim().length() || 0 == bidInLast.trim().length()) {
        AuctionItem item = (AuctionItem) auctionsByUrl.get(tmpItem.getUrl());
        if (null != item) {
          bidAmount = item.getBidAmount();
          bidInLast = item.getBidInLast();
          tmpItem.setBidAmount(bidAmount);
          tmpItem.setBidInLast(bidInLast);
        }
      }
      // show up disabled auctions
      if (!tmpItem.getEnabled()) {
        this.statusReporter.addMessage(this.messages.getString("auction_finished") +
            " " +
                                       "<a href=\"" + url + "\">" +
                                       tmpItem.getTitle() + "</a>", 50);
        this.statusReporter.notifyObservers();
      }
      // append data to temporary result
      tmpItem.setBidAmount(bidAmount);
      tmpItem.setBidInLast(bidInLast);
      // register temporary auction
      if (!tmpItem.isFromUrl()) {
        this.auctionsByUrl.put(tmpItem.getUrl(), tmpItem);
        notifyAuctionChanged(tmpItem);
      }
      // temp vars (final for task/thread)
      final AuctionItem auction = tmpItem;
      if (tmpItem.getEnabled() || tmpItem.isFromUrl()) {
        // refresh the auction once no bid is being confirmed
        TimerTask refreshTask = new TimerTask() {
          public void run() {
            try {
              int bidCount = 0;
              // Polls every 100 ms while any bid is in its confirm window.
              do {
                synchronized (BidAgent.this) {
                  bidCount = activeBidCount;
                }
                if (bidCount > 0) {
                  try {
                    Thread.sleep(100);
                  }
                  catch (InterruptedException ex) {
                    ;
                  }
                }
              }
              while (bidCount > 0);
              // Reloading reschedules a new task, so each enabled auction keeps refreshing until
              // its task is cancelled.
              startAuction(auction.getUrl(), auction.getBidAmount(),
                           auction.getBidInLast());
            }
            catch (Exception ex) {
              // no harm
              return;
            }
          }
        };
        tmpItem.setTimerTask(refreshTask);
        // schedule
        long timeLeft = 0;
        // Items that failed to load retry every 30 s; others refresh at a tenth of their time
        // left, at least 10 s. Example: 600000 ms left gives 60000; 50000 left gives 5000, raised
        // to 10000.
        timeLeft = (tmpItem.isFromUrl() ? BidAgent.pollIntervalMs :
                    tmpItem.getTimeLeft() / 10);
        if (timeLeft < BidAgent.minRefreshDelayMs) {
          timeLeft = BidAgent.minRefreshDelayMs;
        }
        scheduler.schedule(refreshTask, timeLeft);
      }
    }
  }

  /**
   * getSiteNames
   *
   * @return String[]
   */
  public String[] getSiteNames() {
    SiteConnector siteConnectors[] = initConnectors();
    String names[] = new String[siteConnectors.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = siteConnectors[i].getSiteHost();
    }
    return names;
  }

  /**
   * getUserName
   *
   * @return String
   */
  public String getUserName() {
    return (String) this.sessionData.get(SessionStore.userKey);
  }

  /**
   * getTimeSource
   *
   * @return ServerClock
   */
  public ServerClock getTimeSource() {
    return this.timeSource;
  }

  /**
   * initConnectors
   *
   * @return SiteConnector[]
   */
  SiteConnector[] initConnectors() {
    // check if already initialized
    if (null != connectors) {
      return connectors;
    }
    // create connectors
    String names[] = new String[2];
    connectors = new SiteConnector[names.length];
    connectors[0] = new EbayDeConnector();
    connectors[1] = new EbayGlobalConnector();
    // recognize ebay sites
    for (int i = 0; i < names.length; i++) {
      if (connectors[i] instanceof EbayConnector) {
        String[] domains = ( (EbayConnector) connectors[i]).getSiteDomains();
        for (int d = 0; d < domains.length; d++) {
          // Each domain maps to its connector index; a domain listed twice keeps the last index.
          siteIndexByHost.put(domains[d],
                              new Integer(i));
        }
      }
    }
    // The selection is only reset to the first connector on first creation.
    selectSite(0);
    return connectors;
  }

  /**
   * login
   *
   * @param user String
   * @param password String
   * @return boolean
   */
  public boolean login(String user, String password) {
    // The index comes from selectSite, which stores it in the session store.
    SiteConnector connector = this.connectors[ ( (Integer)
        this.sessionData.get(SessionStore.selectedSiteKey)).intValue()];
    boolean result = false;
    this.statusReporter.addMessage(messages.getString("try_to_login_user") + " " +
                          user + ".", 50);
    this.statusReporter.beginRequest();
    this.statusReporter.notifyObservers();
    Boolean loggedIn = (Boolean) this.sessionData.get(SessionStore.loggedKey);
    if (null != loggedIn && loggedIn.booleanValue()) {
    }
    result = connector.signIn(user, password);
    if (result) {
      this.statusReporter.addMessage(messages.getString("l_user") + ": " + user + " " +
                            messages.getString("logged_in_successful"), 10);
    }
    else {
      this.statusReporter.addMessage(messages.getString("unable_to_login_user") + " " +
                            user + "!", 90);
    }
    this.statusReporter.setLoggedIn(result);
    this.statusReporter.endRequest();
    this.statusReporter.notifyObservers();
    // save data for the session
    this.sessionData.put(SessionStore.userKey, user);
    // remember password...
    if (result) {
      this.sessionData.put(SessionStore.passKey, password);
    }
    else {
      // The password is kept only after a successful sign in.
      this.sessionData.remove(SessionStore.passKey);
    }
    this.sessionData.put(SessionStore.loggedKey, new Boolean(result));
    // notify listeners
    Iterator iter = this.loginListeners.iterator();
    StatusEvent event = new StatusEvent(this, result);
    while (iter.hasNext()) {
      StatusListener listener = (StatusListener) iter.next();
      listener.onStatusChanged(event);
    }
    // merge user saved local auctions
    if (result) {
      try {
        // After login only the user's own file is merged; the shared file is skipped.
        loadData(false);
      }
      catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    return result;
  }

  /**
   * logout
   *
   * @return boolean
   */
  public boolean logout() {
    // status message
    this.statusReporter.addMessage(this.messages.getString("logging_out") + "... ", 50);
    this.statusReporter.beginRequest();
    this.statusReporter.notifyObservers();
    // save and erase active not owned (+not...) bids
    try {
      // Logout writes only the user's file, leaving the shared file as it was.
      saveAuctions(false);
    }
    catch (IOException ex1) {
      ex1.printStackTrace();
    }
    synchronized (this) {
      // a copy, taken under the map's own lock, since bid threads remove their entries meanwhile
      Iterator iter = new Vector(this.bidThreads.values()).iterator();
      // interrupt all threads to stop bidding process
      while (iter.hasNext()) {
        Thread t = (Thread) iter.next();
        t.interrupt();
      }
      // give up shared bids
      iter = this.auctionsByUrl.keySet().iterator();
      // URLs are collected first because notifyAuctionRemoved reaches onAuctionRemoved, which
      // removes entries from auctionsByUrl.
      Vector urls = new Vector();
      while (iter.hasNext()) {
        AuctionItem item = (AuctionItem) this.auctionsByUrl.get(iter.next());
        if (item.getBidAmount().trim().length() > 0 &&
            item.getBidInLast().trim().length() > 0) {
          urls.add(item.getUrl());
        }
      }
      for (int i = 0; i < urls.size(); i++) {
        String url = (String) urls.get(i);
        notifyAuctionRemoved(url);
      }
    }
    // sign out
    SiteConnector connector = connectors[ ( (Integer)
                                           this.sessionData.get(SessionStore.
        selectedSiteKey)).intValue()];
    Boolean loggedIn = (Boolean) this.sessionData.get(SessionStore.loggedKey);
    if (null != loggedIn && loggedIn.booleanValue()) {
      // A failed sign out tells listeners with false, returns false and leaves the logged-in flag
      // set.
      if (!connector.signOut()) {
        // state listeners
        Iterator iter = this.loginListeners.iterator();
        StatusEvent event = new StatusEvent(this, false);
        while (iter.hasNext()) {
          StatusListener listener = (StatusListener) iter.next();
          listener.onStatusReset(event);
        }
        this.statusReporter.addMessage(this.messages.getString("error_by_logout"), 90);
        this.statusReporter.endRequest();
        this.statusReporter.notifyObservers();
        return false;
      }
      this.sessionData.put(SessionStore.loggedKey, new Boolean(false));
      // The stored password is replaced by a mask once signed out.
      this.sessionData.put(SessionStore.passKey, "******");
    }
    // state listeners
    Iterator iter = this.loginListeners.iterator();
    StatusEvent event = new StatusEvent(this, true);
    while (iter.hasNext()) {
      StatusListener listener = (StatusListener) iter.next();
      listener.onStatusReset(event);
    }
    this.statusReporter.setLoggedIn(false);
    this.statusReporter.addMessage(this.messages.getString("logged_out") + "... ", 50);
    this.statusReporter.endRequest();
    this.statusReporter.notifyObservers();
    return true;
  }

  /**
   * removeAuctionListener
   *
   * @param listener ClientListener
   * @return boolean
   */
  public boolean removeAuctionListener(ClientListener listener) {
    return this.auctionListeners.remove(listener);
  }

  /**
   * findAuction
   *
   * @param text String
   * @return SearchResult
   */
  public SearchResult findAuction(String text) {
    SearchResult store = connectors[ ( (Integer)
                                       sessionData.get(SessionStore.selectedSiteKey)).
        intValue()].createStore();
    // A negative count means the search failed; it returns null and is not added to the history.
    int i = store.searchCount(text);
    if (i < 0) {
      return null;
    }
    sessionHistory.add(store);
    return store;
  }

  /**
   * selectSite
   *
   * @param site int
   */
  public void selectSite(int site) {
    this.sessionData.put(SessionStore.selectedSiteKey, new Integer(site));
  }
}
