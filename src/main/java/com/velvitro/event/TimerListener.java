package com.velvitro.event;

/**
 * Callbacks for the time panel; implementers must handle both reset and each zone correction.
 */
public interface TimerListener {
    public void onReset();
    public void onZoneCorrection(long offset);
}
