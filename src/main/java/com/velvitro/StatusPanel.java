/*
 * Builds a status bar of bordered sections for login state, pending work, active bid count, clock
 * synchronisation and update availability. It observes AppState, whose notifications refresh the
 * first four sections in update, and listens to UpdateChecker, whose events refresh the version
 * label. The constructor sets the initial texts itself, including a version check through
 * fetchVersion, so the bar shows something before any notification arrives.
 */
package com.velvitro;

import com.ixrora.core.text.ResourceManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.ixrora.core.net.AppState;
import com.ixrora.core.net.UpdateChecker;
import com.ixrora.core.net.model.UpdateEvent;
import com.ixrora.core.net.model.UpdateListener;
import com.ixrora.view.GradientActivityBar;

/**
 * Displays information regarding the login status, loading, bidding, clock
 * synchronization and the available version.
 */
public class StatusPanel extends JPanel implements Observer,UpdateListener {
	/** Messages */
	ResourceManager messages = ResourceManager.getInstance();

	JLabel loginStatusLabel = new JLabel("");

	JLabel loadingLabel = new JLabel("");

	/**
	 * Animated bar that update starts while long tasks plus pending requests are above zero and
	 * stops when their sum is zero.
	 */
	GradientActivityBar loadingBar = new GradientActivityBar();
	
	JLabel biddingLabel = new JLabel("");

	JLabel clockLabel = new JLabel("");

	JLabel versionLabel = new JLabel("");

	/**
	 * Shared UpdateChecker; the version label always shows its current getVersionString, even when
	 * an event carries its own version number.
	 */
	UpdateChecker appInfo = UpdateChecker.getInstance();

	/**
	 * Builds the status panel and registers it as an observer of the
	 * application state.
	 */
	public StatusPanel() {
		super(new BorderLayout());

		// get notifications
		AppState.getInstance().addObserver(this);
		appInfo.addListener(this);

		loginStatusLabel.setText("<html><font color='#FF0000'>&nbsp;"
				+ messages.getString("logged_out") + "&nbsp;</font></html>");

		JPanel statusForm;
		// Each section panel puts its label WEST and the next section CENTER, so the sections
		// chain from left to right: statusForm holds loadForm, which holds bidForm, then
		// clockForm, then versionForm.
		statusForm = new JPanel(new BorderLayout(3, 3));
		loginStatusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		statusForm.add(loginStatusLabel, java.awt.BorderLayout.WEST);
		add(statusForm, BorderLayout.WEST);
		
		// The counter shows 0 until the first AppState notification.
		loadingLabel.setText(" " + messages.getString("loading") + " " + 0 + " ");
		

		JPanel loadProgressPane =  new JPanel(new GridLayout(1, 2, 2, 2));
		loadProgressPane.add(loadingLabel);
		loadProgressPane.add(loadingBar);
		loadProgressPane.setBorder(BorderFactory.createLoweredBevelBorder());
		
		JPanel loadForm = new JPanel(new BorderLayout(3, 3));
		loadForm.add(loadProgressPane,java.awt.BorderLayout.WEST);
		
		statusForm.add(loadForm,java.awt.BorderLayout.CENTER);
		
		biddingLabel.setText(" " + messages.getString("bidding_on") + ": " + 0 + " ");
		
		JPanel bidForm = new JPanel(new BorderLayout(3, 3));
		biddingLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		bidForm.add(biddingLabel, java.awt.BorderLayout.WEST);
		loadForm.add(bidForm,java.awt.BorderLayout.CENTER);
		
		clockLabel.setText("<html><font color='#FF0000'>&nbsp;"
				+ messages.getString("clock_nsynch") + "&nbsp;</font></html>");

		JPanel clockForm = new JPanel(new BorderLayout(3, 3));
		clockLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		clockForm.add(clockLabel, java.awt.BorderLayout.WEST);
		bidForm.add(clockForm,java.awt.BorderLayout.CENTER);
		
		// Compares fetchVersion with the build's VERSION_CODE. A larger value whose 0xFF00 bits
		// are also larger shows the red critical text; for example, 0x0203 against 0x0105 masks to
		// 0x0200 > 0x0100. A value such as 0x0107 masks to 0x0100, equal, so it gets the blue
		// notice. An equal or smaller value shows the black no-newer text.
		int version = appInfo.fetchVersion();
		if (version > BidAgentMainFrame.VERSION_CODE) {
			if ((version & 0xFF00) > (BidAgentMainFrame.VERSION_CODE & 0xFF00)) {
				versionLabel.setText(
						"<html><font color='#FF0000'>&nbsp;"
						+ messages.getString("ciritcal_update")
						+ " " + appInfo.getVersionString()+"&nbsp;</font></html>");
				versionLabel.setToolTipText(messages.getString("update_now"));
			} else {
				versionLabel.setText("<html><font color='#0000FF'>&nbsp;"
						+ messages.getString("new_ver_av")
						+ " " + appInfo.getVersionString()+"&nbsp;</font></html>");
				versionLabel.setToolTipText(messages.getString("update_needed"));
			}
		} else {
			versionLabel.setText("<html><font color='#000000'>&nbsp;"
					+ messages.getString("no_newer_version") + "&nbsp;</font></html>");
			versionLabel.setToolTipText(messages.getString("no_update_needed"));
		}

		JPanel versionForm = new JPanel(new BorderLayout(3, 3));
		versionLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		versionForm.add(versionLabel, java.awt.BorderLayout.WEST);
		clockForm.add(versionForm,java.awt.BorderLayout.CENTER);
		

		// An empty bordered panel fills the width left over to the right of the chained sections.
		JPanel orphan = new JPanel();
		orphan.setBorder(BorderFactory.createLoweredBevelBorder());
		add(orphan, BorderLayout.CENTER);

	}

	/**
	 * Repeats the constructor's three-way test on the version carried by the event instead of
	 * fetchVersion, while the displayed number still comes from appInfo.getVersionString.
	 */
	public void onUpdateAvailable(UpdateEvent val) {
		int version = val.getVersion();
		if (version > BidAgentMainFrame.VERSION_CODE) {
			if ((version & 0xFF00) > (BidAgentMainFrame.VERSION_CODE & 0xFF00)) {
				versionLabel.setText(
						"<html><font color='#FF0000'>&nbsp;"
						+ messages.getString("ciritcal_update")
						+ " " + appInfo.getVersionString()
						+ "&nbsp;</font></html>");
				versionLabel.setToolTipText(messages.getString("update_now"));
			} else {
				versionLabel.setText("<html><font color='#0000FF'>&nbsp;"
						+ messages.getString("new_ver_av")
						+ " " + appInfo.getVersionString()
						+ "&nbsp;</font></html>");
				versionLabel.setToolTipText(messages.getString("update_needed"));
			}
		} else {
			versionLabel.setText("<html><font color='#000000'>&nbsp;"
					+ messages.getString("no_newer_version")
					+ "&nbsp;</font></html>");
			versionLabel.setToolTipText(messages.getString("no_update_needed"));
		}

	}

	/**
	 * observable must be an AppState; any other Observable makes the cast fail.
	 */
	public void update(Observable observable, Object arg) {
		// login state changed
		AppState state = (AppState) observable;
		// Every notification rewrites all four sections from the current state, and arg is never
		// read, so any notification refreshes everything.
		if (state.isLoggedIn()) {
			loginStatusLabel.setText("<html><font color='#0000FF'>&nbsp;"
					+ messages.getString("logged_in") + "&nbsp;</font></html>");
		} else {
			loginStatusLabel.setText("<html><font color='#FF0000'>&nbsp;"
					+ messages.getString("logged_out") + "&nbsp;</font></html>");
		}

		// The loading count is long tasks plus pending requests. For example, 2 tasks and 3
		// requests show 5 and run the bar, while 0 and 0 show 0 and stop it.
		loadingLabel.setText(" " + messages.getString("loading") + " "
				+ (state.getLongTasks()+state.getPendingRequests())+ " ");
		if(state.getLongTasks()+state.getPendingRequests() > 0) {
			loadingBar.start();
		} else {
			loadingBar.stop();
		}
		
		// The bidding counter shows the active bids count.
		biddingLabel.setText(" " + messages.getString("bidding_on") + ": "
				+ state.getActiveBids() + " ");

		// isClockSynced() decides whether the clock is shown as synchronized.
		if (state.isClockSynced()) {
			clockLabel.setText("<html><font color='#0000FF'>&nbsp;"
					+ messages.getString("clock_synch") + "&nbsp;</font></html>");
		} else {
			clockLabel.setText("<html><font color='#FF0000'>&nbsp;"
					+ messages.getString("clock_nsynch") + "&nbsp;</font></html>");
		}
	}
}
