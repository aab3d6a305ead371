/*
 * Event raised by an AuctionTablePanel for a bid, carrying the auction URL, bidBefore and a
 * two-value bidAmount. The constructor copies the caller's first two elements, while getBidAmount
 * returns the stored array itself.
 */
package com.velvitro.event;

import com.velvitro.AuctionTablePanel;

import java.util.EventObject;

public class DataEvent extends EventObject {
    String url = null;
    long bidBefore = 0;
    int bidAmount[] = {0,0}; 

    public DataEvent(AuctionTablePanel source, String url, long bidBefore, int bidAmount[]) {
        super(source);
        this.url = url;
        this.bidBefore = bidBefore;
        this.bidAmount[0] = bidAmount[0];
        this.bidAmount[1] = bidAmount[1];
    }

    public long getBidBefore() {
        return bidBefore;
    }

    public int[] getBidAmount() {
        return bidAmount;
    }

    public String getUrl() {
        return url;
    }
}
