/*
 * Holds one shared application state: login and clock-sync flags, counters for pending requests,
 * long tasks and active bids, and a message list. Every mutator calls Observable.setChanged, so
 * observers hear of it only when notifyObservers is later called on the instance.
 */
package com.ixrora.core.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

/**
 * Stores the dynamic state of the application         
 */
public class AppState extends Observable {
	private static final AppState instance = new AppState();
	/**
	 * Synchronized list of two-element arrays, the message text then its level as an Integer;
	 * getMessages returns this same list, so iterate it while synchronized on it.
	 */
	List messages;
	boolean loggedIn;
	boolean clockSynced;
	int longTasks;
	int activeBids;
	int pendingRequests;
	
	private AppState(){
		messages = Collections.synchronizedList(new ArrayList());
		loggedIn = false;
		clockSynced = false;
		longTasks = 0;
		activeBids = 0;
		pendingRequests = 0;
	}
	
	public void setClockSynced (boolean value){
		// A change is marked only when the value really differs, so repeating the same value
		// leaves the instance unchanged.
		if (clockSynced != value) {
			clockSynced = value;
			setChanged();
		}
	}
	
	public boolean isClockSynced () {
		return clockSynced; 
	}
	
	// adds a message and its level to the message list
	public void addMessage (String message, int level) {
		messages.add(new Object[] {message, new Integer(level)});
		setChanged();
	}

	/**
	 * Each begin must be paired with its end; two begins and one end leave a count of 1.
	 */
	public void beginRequest () {
		pendingRequests++;
		setChanged();
	}
	
	public int  getPendingRequests () {
		return pendingRequests;
	}

	public void endRequest () {
		pendingRequests--;
		setChanged();
	}
	
	public void beginLongTask () {
		longTasks++;
		setChanged();
	}
	
	public int  getLongTasks () {
		return longTasks;
	}

	public void endLongTask () {
		longTasks--;
		setChanged();
	}

	public void beginBid () {
		activeBids++;
		setChanged();
	}
	
	public int  getActiveBids () {
		return activeBids;
	}

	public void endBid () {
		activeBids--;
		setChanged();
	}
	
	public List getMessages () {
		return messages;
	}
	
	public boolean isLoggedIn () {
		return loggedIn;
	}
	
	public void setLoggedIn (boolean value) {
		if (loggedIn != value) {
			loggedIn = value;
			setChanged();
		}
	}
	
	public static AppState getInstance () {
		return instance;
	}

}
