/*
 * Carries a BidAgent as event source plus a boolean flag, which stays false unless the
 * two-argument constructor sets it.
 */
package com.ixrora.core.listener;

import com.ixrora.core.BidAgent;

import java.util.EventObject;

public class StatusEvent extends EventObject {
	
	boolean flag=false;
	
	public StatusEvent(BidAgent clientObj) {
		super(clientObj);
	}

	public StatusEvent(BidAgent clientObj, boolean flagVal) {
		super(clientObj);
		flag = flagVal;
	}

	public boolean getFlag(){
		return flag;
	}
}
