package com.velvitro.event;

import java.util.EventListener;

/**
 * Requests from the auction table, keyed by the auction's URL; a new bid arrives as DataEvent.
 */
public interface TaskListener extends EventListener {
    public abstract void onDeleted(String url);
    public abstract void onUpdated(String url);
    public abstract void onBidCancelled(String url);
    public abstract void onBidPlaced(DataEvent e);
}
