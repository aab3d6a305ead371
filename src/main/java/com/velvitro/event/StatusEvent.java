/*
 * Event holding only the LoginToolBar that raised it, with no other data.
 */
package com.velvitro.event;

import com.velvitro.LoginToolBar;

import java.util.EventObject;

public class StatusEvent extends EventObject {

    public StatusEvent(LoginToolBar source) {
        super(source);
    }
}
