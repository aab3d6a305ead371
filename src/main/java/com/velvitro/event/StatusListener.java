package com.velvitro.event;

import java.util.EventListener;

/**
 * Connection state callbacks; progress reports a bare long instead of an event.
 */
public interface StatusListener extends EventListener {
    public void onConnected(StatusEvent e);
    public void onDisconnected(StatusEvent e);
    public void onError(StatusEvent e);
    public void onProgress(long timestemp);
}
