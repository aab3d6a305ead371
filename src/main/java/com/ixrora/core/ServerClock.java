/*
 * Estimates the offset between the local clock and an eBay server clock and turns it into per-site
 * times. A single instance, built lazily by getInstance, starts a daemon thread that loops over
 * runSync. runSync calls fetchTime several times, keeps the sample with the shortest round trip,
 * stores its offset and latency under the instance lock, and then tells the listeners. fetchTime
 * scrapes the server time from a primary page and falls back to a secondary page once the primary
 * throws an IOException. getTimeIn adds the current time, the site's zone difference, the synced
 * offset and a user correction.
 */
package com.ixrora.core;

import com.ixrora.core.listener.AppStateEvent;
import com.ixrora.core.listener.AppStateListener;
import com.ixrora.core.net.AppState;
import com.ebay.connector.EbayDeConnector;
import com.ebay.connector.HttpConnector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ServerClock {

  static final String ebayHost = "htpp://www.ebay.com";
  static final String ebayComUrl = "http://cgi1.ebay.com/aw-cgi/eBayISAPI.dll?TimeShow&ssPageName=home:f:f:US";
  static final String ebayDeUrl = "http://cgi3.ebay.de/aw-cgi/eBayISAPI.dll?TimeShow";

  final int latencyThreshold = 1000;
  static final SimpleDateFormat dateFormat =
      new SimpleDateFormat("E, MMM dd, yyyy kk:mm:ss z", Locale.US);
  private static ServerClock instance = null;

  private boolean synced = false;

  private URL comUrl = null;
  private URL deUrl = null;
  private HttpConnector fetcher = new EbayDeConnector();
  /**
   * Until the first sync, currentTimeMillis() + offset equals the milliseconds elapsed since this
   * instance was built, not a server time.
   */
  private long offset = -System.currentTimeMillis();

  /**
   * Starts above latencyThreshold (1000), so if every fetch of the first sync fails, latency stays
   * 1234 and the worker retries every minute (slowSyncInterval 60000) instead of every 20 minutes
   * (syncInterval 1200000).
   */
  private long latency = 1234;
  private Thread worker = null;
  private long syncInterval = 1200000;
  private long slowSyncInterval = 60000;

  private int sampleCount = 3;

  private boolean primaryAvailable = true;

  ArrayList listeners = new ArrayList();

  private HashMap zoneOffsets = new HashMap();
  private long userOffset = 0;
  private long localZoneOffset = 0;
  AppState statusObservable=AppState.getInstance();


  private ServerClock() {
    initZoneOffsets();
    try {
      comUrl = new URL(ebayComUrl);
      deUrl = new URL(ebayDeUrl);
    }
    catch (MalformedURLException ex) {

    }

    worker = new Thread() {
      public void run() {
        while (true) {
          runSync();
          try {
            if (latency > latencyThreshold) {
              Thread.sleep(slowSyncInterval);
            }
            else {
              Thread.sleep(syncInterval);
            }
          }
          catch (InterruptedException ex) { }
        }
      }
    };
    worker.setDaemon(true);
    worker.setPriority(Thread.MIN_PRIORITY + 1);
    worker.start();
  }

  public long getTimeIn(String domain) {
    // A domain missing from zoneOffsets gives null here, and unboxing it throws
    // NullPointerException; getZoneOffset returns a value for that case instead.
    long zoneDiff = ( (Long) zoneOffsets.get(domain)).longValue();
    return System.currentTimeMillis() + zoneDiff + offset + userOffset;
  }

  public HashMap getZoneOffsets() {
    return zoneOffsets;
  }

  /**
   * Each entry is the site zone's UTC offset minus the local one, both taken once at construction,
   * so later daylight-saving changes are not picked up. Example in winter with a CET local zone:
   * PST gives -28800000 - 3600000 = -32400000 ms, nine hours back.
   */
  private void initZoneOffsets() {
    long timeNow = System.currentTimeMillis();
    TimeZone defaultzone = TimeZone.getDefault();
    localZoneOffset = defaultzone.getOffset(timeNow);
    long zoneDiff = TimeZone.getTimeZone("CET").getOffset(timeNow) -
        localZoneOffset;
    zoneOffsets.put("ebay.de", new Long(zoneDiff));
    zoneDiff = TimeZone.getTimeZone("PST").getOffset(timeNow) -
        localZoneOffset;
    zoneOffsets.put("ebay.com", new Long(zoneDiff));
    zoneDiff = TimeZone.getTimeZone("GMT").getOffset(timeNow) -
        localZoneOffset;
    zoneOffsets.put("ebay.co.uk", new Long(zoneDiff));
    zoneDiff = TimeZone.getTimeZone("Europe/Paris").getOffset(timeNow) -
        localZoneOffset;
    zoneOffsets.put("ebay.fr", new Long(zoneDiff));
  }

  public long getZoneOffset(String domain) {
    Long zoneOffset = (Long) zoneOffsets.get(domain);
    if (null != zoneOffset) {
      return zoneOffset.longValue() + userOffset;
    }
    return -System.currentTimeMillis();
  }

  public synchronized void addListener(AppStateListener listener) {
    // A new listener is told at once that the clock is synced, even before the first sync
    // finishes; a listener already present is ignored and gets no callback.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
      listener.onClockSynced(new AppStateEvent(this));
    }
  }

  public synchronized void removeListener(AppStateListener listener) {
    listeners.remove(listener);
  }

  public synchronized long getOffset() {
    return offset;
  }

  public synchronized long getUserOffset() {
    return userOffset;
  }

  public synchronized void setUserOffset(long newOffset) {
    // Listeners are notified only when the value actually changes.
    if (userOffset != newOffset) {
      userOffset = newOffset;
      AppStateEvent e = new AppStateEvent(ServerClock.this);
      for (int i = 0; i < listeners.size(); i++) {
        ( (AppStateListener) listeners.get(i))
            .onUserOffsetChanged(e);
      }
    }
  }

  public synchronized long getLatency() {
    return latency;
  }

  /**
   * Fills samplePair with {offset, half round trip} in ms and returns the same array. On any
   * failure the values passed in stay as they were, because parsing happens before any assignment.
   */
  private long[] fetchTime(long[] samplePair, String referer) {
    try {
      if (primaryAvailable) {
        try {
          long start = System.currentTimeMillis();
          String html = fetcher.fetchPage(comUrl, referer);
          long stop = System.currentTimeMillis();
          String timeframe = "Time is now:";
          String timemark = "b>";
          // Keeps the text between the first and second "b>" that follow "Time is now:".
          int timeIndex = html.indexOf(timeframe);
          timemark = html.substring(timeIndex).split(timemark)[1];
          // The shared format is cloned because SimpleDateFormat keeps state while parsing, and
          // this method can run on the worker and syncAsync threads at the same time.
          samplePair[0] = ((SimpleDateFormat) dateFormat.clone()).parse(timemark).getTime();
          // Offset = parsed time - start + (stop - start) / 2; for example start 1000, stop 1400
          // and parsed 5200 give latency 200 and offset 4200 + 200 = 4400.
          samplePair[0] -= start;
          samplePair[1] = (stop - start) / 2;
          samplePair[0] += samplePair[1];
        }
        catch (IOException ex) {
          // Only an IOException switches to the secondary page, and that happens within this same
          // call; runSync sets primaryAvailable back to true after every sync.
          primaryAvailable = false;
        }
      }
      if (!primaryAvailable) {
        try {
          long start = System.currentTimeMillis();
          String html = fetcher.fetchPage(deUrl, referer);
          long stop = System.currentTimeMillis();
          String tagframe = "eBay.com (eBay-Zeit)</B><BR><font size=\"2\">";
          String timemark = "</font";
          // Takes the text from the end of the secondary page's label up to the next "</font".
          int timeIndex = html.indexOf(tagframe) + tagframe.length();
          timemark = html.substring(timeIndex).split(timemark)[0];
          samplePair[0] = ((SimpleDateFormat) dateFormat.clone()).parse(timemark).getTime();
          samplePair[0] -= start;
          samplePair[1] = (stop - start) / 2;
          samplePair[0] += samplePair[1];
        }
        catch (IOException ex) {
          // Level 90 is above ActivityLogPanel's error threshold of 70, so this message is shown
          // in red.
          statusObservable.addMessage("IO Error by clock synchronization!!!", 90);
          statusObservable.notifyObservers();
          ex.printStackTrace();
        }
      }
    }
    // a page without the time mark is as unreadable as a time that does not parse
    catch (ParseException | IndexOutOfBoundsException ex1) {
      AppStateEvent e = new AppStateEvent(ServerClock.this);
      for (int i = 0; i < listeners.size(); i++) {
        ( (AppStateListener) listeners.get(i)).onClockSyncFailed(e);
      }
    }
    // Runs whether or not a sample was obtained.
    statusObservable.setClockSynced(true);
    statusObservable.notifyObservers();
    return samplePair;
  }

  public void syncAsync() {
    Thread part = new Thread() {
      public void run() {
        currentThread().setPriority(Thread.NORM_PRIORITY -
                                    1);
        runSync();
      }

    };
    part.start();
  }

  private void runSync() {
    // Both samples start from the current offset and latency, so a failed fetch leaves a sample
    // equal to the previous result.
    long[] sample1 = new long[] {
        offset, latency};
    long[] sample2 = new long[] {
        offset, latency};

    sample1 = fetchTime(sample1, ebayHost);
    for (int i = 1; i < sampleCount; i++) {
      try {
        Thread.sleep(100);
      }
      catch (InterruptedException ignore) {
        // Ignored
      }
      sample2 = fetchTime(sample2, ebayComUrl);
      // Keeps the lower-latency sample in sample1, while the worse array becomes sample2 and is
      // overwritten by the next fetch. With sampleCount 3 that is one fetch plus two more, each
      // 100 ms apart.
      if (sample2[1] < sample1[1]) {
        long[] swap = sample1;
        sample1 = sample2;
        sample2 = swap;
      }
    }

    synchronized (this) {
      offset = sample1[0];
      latency = sample1[1];
    }
    synced = true;
    primaryAvailable = true;
    notifySynced();
  }

  public boolean isSynced() {
    return synced;
  }

  private synchronized void notifySynced() {
    AppStateEvent e = new AppStateEvent(ServerClock.this);
    for (int i = 0; i < listeners.size(); i++) {
      ( (AppStateListener) listeners.get(i)).onClockSynced(e);
    }
  }

  /**
   * The first call builds the instance, which also starts the sync thread.
   */
  public static ServerClock getInstance() {
    if (null == instance) {
      instance = new ServerClock();
    }
    return instance;
  }
}
