/*
 * Holds what is known about one auction: texts and prices as strings, an end date and a remaining
 * time in milliseconds. A parser fills it through the setters, and callers read it back as display
 * text, a debug dump or an XML fragment. The constructor stamps the creation time, and
 * getTimeLeftText measures timeLeft against that stamp, so timeLeft must be counted from creation.
 * Every item shares one static Properties object through setSettings and getSettings.
 */
package com.auction.search;

import com.ixrora.core.text.ResourceManager;
import java.util.Date;
import java.util.Properties;
import java.util.TimerTask;

public class AuctionItem
{
    /**
     * Supplies the localized unit words and the inactive message that getTimeLeftText puts
     * together.
     */
    ResourceManager messages = ResourceManager.getInstance();

    /** auction settings */
    private static Properties settings = null;
    
    /**
     * toXml puts this between elements, so the XML's line endings follow the host platform.
     */
    static String lineSeparator = System.getProperty("line.separator");



    /**
     * The creation time in milliseconds, and the reference point for timeLeft.
     */
    private long startTime = 0;    
    private long fetchTime = 0;
    private String bidder = "";
    private String bidCount = null, currentPrice = null;
    private Date bidEnd = new Date();
    private String minBidAmount = null, startPrice = null;
    /**
     * -1 means inactive, and getTimeLeftText answers every negative value with the inactive
     * message.
     */
    private long timeLeft = -1;
    private String title = null;
    private String url = null;
    private String pageUrl = null;
    private String bidAmount = "";
    private String bidInLast = "";
    private TimerTask timerTask = null; 
    private String currency = null;
    private String subunit = null;
    private boolean enabled = true;
    /**
     * Set to true only by forUrl.
     */
    private boolean fromUrl = false;


    protected AuctionItem() {
        startTime = System.currentTimeMillis();
    }
    
    public static AuctionItem forUrl(String url) {
        AuctionItem a = new AuctionItem();
        a.fromUrl = true;
        a.setUrl(url);
        return a;
    }
    
    public boolean isFromUrl() {
        return fromUrl;
    }

    /**
     * Prefers pageUrl and falls back to url, so at least one of them must be set. The first match
     * wins, and a match must lie after position 0, which holds once a scheme precedes the host.
     * With no match the default domain is returned.
     */
    public String getDomain() {
        String domain = pageUrl;
        if (null == domain) domain = url;

        if (domain.indexOf("ebay.de") > 0)
            return "ebay.de";
        else if (domain.indexOf("ebay.com") > 0)
            return "ebay.com";
        else if (domain.indexOf("ebay.co.uk") > 0)
            return "ebay.co.uk";
        else if (domain.indexOf("ebay.fr") > 0)
            return "ebay.fr";
        
        return "ebay.com";
    }


    public String getCurrency() {
        return this.currency;
    }
    
    public String getSubunit() {
        return this.subunit;
    }


    public long getFetchTime() {
        return this.fetchTime;
    }


    public String getPageUrl() {
        return pageUrl;
    }
    
    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }


    public void setCurrency(String currency) {
        this.currency = currency;
    }
    
    public void setSubunit(String subunit) {
        this.subunit = subunit;
    }
    

    public void setFetchTime(long fetchTime) {
        this.fetchTime = fetchTime;
    }
    
    public boolean getEnabled() {
        return enabled;
    }

    public String getBidAmount() {
        return bidAmount;
    }

    public String getBidInLast() {
        return bidInLast;
    }

    /**
     * Never returns null: an unset end date reads as the current time.
     */
    public Date getBidEnd() {
        return null == bidEnd ? new Date() : bidEnd;
    }


    public long getStartTime() {
        return startTime;
    }

    public String getBidCount() {
        return bidCount;
    }

    public String getCurrentPrice() {
        return currentPrice;
    }

    // -------------- getters ---------------------------------------


    public String getBidder() {
        return bidder;
    }

    public String getMinBidAmount() {
        return minBidAmount;
    }

    public String getStartPrice() {
        return startPrice;
    }

    /**
     * return time left until the end of the auction,
     * counted from the creation of this item, in milliseconds
     */
    public long getTimeLeft() {
        return timeLeft;
    }
    
    public String getTimeLeftText() {
    
        if (timeLeft < 0)
            return messages.getString("auction_inactive");
        
        
        long now = System.currentTimeMillis();
        // Takes away the time passed since creation, so the result keeps shrinking while the item
        // lives.
        long time = now - startTime;
        
        long tmp, endTime = timeLeft - time;

        
        // Integer division drops the milliseconds, so anything from -999 to 999 ms becomes 0
        // seconds and passes the negative check below.
        endTime = endTime/1000;
        
        if (endTime < 0) return "0 " + messages.getString("secs");
        
        
        /*
         * weeks = 604800 secs ( 7 days )
         * days  =  86400 secs
         * hours =   3600 secs
         * mins  =     60 secs
         * secs  =      1
         *
         */
        
        long weeks, days, hours, mins, secs;
        
        // Breaks the total into units from largest to smallest, passing the remainder on each
        // time. For example, 90061 s gives 0 weeks, then 1 day with 3661 left, 1 hour with 61
        // left, 1 min, and 1 sec.
        weeks = endTime/604800;
        tmp = endTime % 604800;
        
        days = tmp/86400;
        tmp %= 86400;
        
        hours = tmp/3600;
        tmp %= 3600;
        
        mins = tmp/60;
        tmp %= 60;
        
        secs = tmp;
        
        // build time left string
        String timeStr = "";

        
        // Zero units are left out. A count of 1 uses the singular key and larger counts use the
        // plural key. Each part ends in a space except seconds.
        if (weeks > 0)
            timeStr += weeks > 1 ? weeks + " " + messages.getString("weeks") + " " : "1 " + messages.getString("week") + " ";
        
        if (days > 0)
            timeStr += days > 1 ? days + " " + messages.getString("days") + " " : "1 " + messages.getString("day") + " ";

        if (hours > 0)
            timeStr += hours > 1 ? hours + " " + messages.getString("hours") + " " : "1 " + messages.getString("hour") + " ";

        if (mins > 0)
            timeStr += mins > 1 ? mins + " " + messages.getString("mins") + " " : "1 " + messages.getString("min") + " ";

        if (secs > 0)
            timeStr += secs > 1 ? secs + " " + messages.getString("secs") : "1 " + messages.getString("sec");


        // If zero whole seconds remain, every part is skipped and the result is an empty string.
        return timeStr;
        
    }
            
            
    public TimerTask getTimerTask() {
        return timerTask;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }



    // -------------- setters ---------------------------------------

    protected void setEnabled(boolean b) {
        enabled = b;
    }
    
    public void setBidAmount(String value) {
        bidAmount = value;
    }
    
    public void setBidInLast(String value) {
        bidInLast = value;
    }

    public void setBidEnd(Date value) {
        bidEnd = value;
    }
    
    public void setBidCount(String value) {
        bidCount = value;
    }

    public void setCurrentPrice(String value) {
        currentPrice = value;
    }

    public void setBidder(String value) {
        bidder = value;
    }

    public void setMinBidAmount(String value) {
        minBidAmount = value;
    }

    /**
     * Static, so the value replaces the settings seen by every item, and getSettings returns null
     * until this is called.
     */
    public static void setSettings(Properties props) {
        settings = props;
    }
    
    public static Properties getSettings() {
        return settings;
    }

    
    public void setStartPrice(String value) {
        startPrice = value;
    }

    public void setTimeLeft(long value) {
        timeLeft = value;
    }

    public void setTimerTask(TimerTask value) {
        timerTask = value;
    }

    public void setTitle(String value) {
        title = value;
    }

    public void setUrl(String value) {
        url = value;
    }

    // -------------- setters/getters end ---------------------------


    public String toString() {

        // Debug dump. The "be - tl" line shows the end date minus timeLeft, or the epoch when no
        // end date is set.
        return     "auction created at: "   + new Date(startTime) +"\n"+
                "title.............: " + title + "\n" +
                "current time......: " + new Date(System.currentTimeMillis()) + "\n" +
                "zero time.........: " + new Date(0) + "\n" +
                "bid end...........: " + bidEnd + "\n" +
                "bid end converted.: " + bidEnd + "\n" +
                "current bids count: " + bidCount + "\n" +
                "current price.....: " + currentPrice + "\n" +
                "min bidding amount: " + minBidAmount + "\n" +
                "start price:......: " + startPrice + "\n" +
                "time left.........: " + timeLeft + "\n" +
                "be - tl...........: " + new Date(null == bidEnd ? 0 : bidEnd.getTime() - timeLeft) + "\n" +
                "auction url.......: " + url;
    }
    
    
    /**
     * The url prefers pageUrl and has ampersands written as &amp;. The end time is written in
     * epoch milliseconds, so an unset end date comes out as the current time. Nested elements get
     * offset plus pad, and the wrapper gets offset alone.
     */
    public String toXml(String offset, String pad) {
        
        return offset + "<auction>" + lineSeparator +
            offset + pad + "<url>" + (null == pageUrl ? url : pageUrl).replaceAll("\\&", "&amp;") + "</url>" + lineSeparator +
            offset + pad + "<bidamount>" + getBidAmount() + "</bidamount>" + lineSeparator +
            offset + pad + "<bidinlast>" + getBidInLast() + "</bidinlast>" + lineSeparator +
            offset + pad + "<endtime>" + getBidEnd().getTime() + "</endtime>" + lineSeparator + 
            offset + "</auction>";
        
    }


}
