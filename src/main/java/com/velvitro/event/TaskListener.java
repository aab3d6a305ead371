package com.velvitro.event;

import java.util.EventListener;

/**
 * Task lifecycle callbacks keyed by a string id; results arrive separately as DataEvent.
 */
public interface TaskListener extends EventListener {
    public abstract void onCreated(String id);
    public abstract void onUpdated(String id);
    public abstract void onRemoved(String id);
    public abstract void onResult(DataEvent e);
}
