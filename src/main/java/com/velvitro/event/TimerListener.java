package com.velvitro.event;

/**
 * Callbacks for a timer; implementers must handle both reset and each reported delay.
 */
public interface TimerListener {
    public void onReset();
    public void onDelay(long delay);
}
