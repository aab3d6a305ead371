package com.velvitro.event;

import com.velvitro.AuctionTablePanel;

import java.util.EventObject;

public class DataEvent extends EventObject {
    String message = null;
    long timestamp = 0;
    int sizes[] = {0,0}; 

    public DataEvent(AuctionTablePanel source, String message, long timestamp, int sizes[]) {
        super(source);
        this.message = message;
        this.timestamp = timestamp;
        // Copies only the first two entries; the caller's array must hold at least two or this
        // throws.
        this.sizes[0] = sizes[0];
        this.sizes[1] = sizes[1];
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the internal array, so caller changes alter this event.
     */
    public int[] getSizes() {
        return sizes;
    }

    public String getMessage() {
        return message;
    }
}
