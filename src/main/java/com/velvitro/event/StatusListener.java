package com.velvitro.event;

import java.util.EventListener;

/**
 * Toolbar requests: log in, log out, reset the clock; the zone correction comes as a bare long.
 */
public interface StatusListener extends EventListener {
    public void onLogin(StatusEvent e);
    public void onLogout(StatusEvent e);
    public void onReset(StatusEvent e);
    public void onZoneCorrection(long offset);
}
