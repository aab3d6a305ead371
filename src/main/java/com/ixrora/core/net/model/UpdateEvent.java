package com.ixrora.core.net.model;

import java.util.EventObject;

/**
 * UpdateEvent: an event carrying a version number and a message.
 */
public class UpdateEvent extends EventObject {
	int version;
	String message;
	
	public UpdateEvent (Object source) {
		super(source);
		// An event reports version 0 and an empty message until the setters are called.
		version = 0;
		message = "";
	}

	public int getVersion () {
		return version;
	}
	
	public String getMessage () {
		return message;
	}
	
	public void setVersion (int value) {
		version = value;
	}
	
	public void setMessage (String value) {
		message = value;
	}
	
}
