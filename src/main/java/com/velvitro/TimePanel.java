/*
 * Shows a ticking local clock and a site clock for a domain picked in a combo box, computed from
 * local time plus millisecond offsets supplied by ServerClock. A daemon thread wakes about once a
 * second and rewrites both labels. onClockSynced stores the per-domain offsets, the server offset
 * and the latency and fills the combo, while onAuctionChanged adds the domains of newly seen
 * auctions. The Ping button and a right-click slider popup notify registered TimerListeners of a
 * reset or an hour correction; the manual offset itself changes only through onUserOffsetChanged.
 */
package com.velvitro;

import com.ixrora.core.text.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.velvitro.event.TimerListener;
import com.ixrora.core.ServerClock;
import com.ixrora.core.listener.AppStateEvent;
import com.ixrora.core.listener.AppStateListener;
import com.ixrora.core.listener.ClientEvent;
import com.ixrora.core.listener.ClientListener;
import com.auction.search.AuctionItem;

@SuppressWarnings("serial")
public class TimePanel extends JPanel implements AppStateListener,
		ClientListener {
	static final Color BACKGROUND_COLOR = Color.BLACK;

	static final Color TEXT_COLOR = Color.GREEN;

	static final Color BORDER_COLOR = new Color(80, 80, 0);

	ResourceManager messages = ResourceManager.getInstance();

	/**
	 * The first entry is the localized local-time title; while it is selected, the second clock
	 * simply mirrors the local time.
	 */
	JComboBox zoneCombo = new JComboBox(new String[] {
			messages.getString("local_time_title") });

	/**
	 * Filled from ServerClock in onClockSynced; maps a domain name to a Long offset in
	 * milliseconds.
	 */
	HashMap zoneOffsets = null;

	/**
	 * Auctions keyed by URL, used to spot an auction's first appearance and to drop it once its
	 * time left reaches zero.
	 */
	HashMap sourcesByUrl = new HashMap();

	/**
	 * Server offset from the last sync, in milliseconds; it is added to every site time.
	 */
	long serverOffset = 0;

	/**
	 * manualOffset is the user correction in milliseconds. maxDrift is the latency of the last
	 * sync, shown after the site time as a plus/minus figure.
	 */
	long manualOffset = 0;
	long maxDrift = 0;

	static final int PANEL_WIDTH = 320;

	static final int PANEL_HEIGHT = 60;

	static final long MILLIS_PER_SECOND = 1000;

	DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
			DateFormat.MEDIUM);

	/**
	 * TimerListeners without duplicates (see addTimerListener), notified by the Ping button and
	 * the slider.
	 */
	ArrayList offsetListeners = new ArrayList();

	JButton pingButton = new JButton("Ping");

	public TimePanel() {
		JPanel clocksPanel;

		JPanel localTimePanel;
		JLabel ebayTimeLabel;
		JPanel corrAndPingPanel;
		clocksPanel = new JPanel();
		clocksPanel.setBackground(BACKGROUND_COLOR);

		localTimePanel = new JPanel();
		localTimePanel.setBackground(BACKGROUND_COLOR);

		clocksPanel.setLayout(new GridLayout(2, 1));
		JLabel localTimeTitle = new JLabel(messages.getString("local_time_title"));
		clocksPanel.add(localTimeTitle);
		localTimeTitle.setBackground(BACKGROUND_COLOR);
		localTimeTitle.setForeground(TEXT_COLOR);
		localTimeTitle.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));

		clocksPanel.add(zoneCombo);
		final JLabel localTimeLabel = new JLabel("");
		localTimeLabel.setBackground(BACKGROUND_COLOR);
		localTimeLabel.setForeground(TEXT_COLOR);
		localTimeLabel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));

		// Built once; its show override reloads the slider from manualOffset each time the popup
		// opens.
		final JPopupMenu zoneMenu = createZoneMenu();

		ebayTimeLabel = new JLabel("");
		ebayTimeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) {
				// the trigger comes with the press on some systems, so a right-button release shows
				// the menu too
				if (evt.isPopupTrigger() || evt.getButton() == MouseEvent.BUTTON3) {
					zoneMenu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
			}
		});
		ebayTimeLabel.setBackground(BACKGROUND_COLOR);
		ebayTimeLabel.setForeground(TEXT_COLOR);
		ebayTimeLabel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));

		zoneCombo.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));

		corrAndPingPanel = new JPanel();
		corrAndPingPanel.setLayout(new GridLayout(2, 1));

		corrAndPingPanel.setBackground(BACKGROUND_COLOR);
		localTimePanel.setLayout(new BorderLayout());

		localTimePanel.add(localTimeLabel, BorderLayout.CENTER);
		pingButton.setToolTipText(messages.getString("ping_button_tooltip"));
		pingButton.setForeground(TEXT_COLOR);
		pingButton.setBackground(BACKGROUND_COLOR);

		pingButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stays disabled until the next onClockSynced re-enables it, so a reset
				// cannot be requested again before a new measurement arrives.
				pingButton.setEnabled(false);
				for (int i = 0; i < offsetListeners.size(); i++) {
					((TimerListener) offsetListeners.get(i)).onReset();
				}
			}
		});

		localTimePanel.add(pingButton, BorderLayout.EAST);
		corrAndPingPanel.add(localTimePanel);
		corrAndPingPanel.add(ebayTimeLabel);

		// Sleeps before the first update, so the labels stay empty for about a second. An
		// interrupt only cuts a sleep short and the loop never exits; as a daemon thread it does
		// not keep the JVM running.
		Thread updateThread = new Thread() {
			public void run() {
				while (true) {
					try {
						sleep(MILLIS_PER_SECOND);
					} catch (InterruptedException e) {
						// ignore
					}
					long now = System.currentTimeMillis();

					localTimeLabel.setText(" "
							+ dateFormat.format(new Date(now)));

					// Any selection other than the local title is looked up in zoneOffsets as a
					// domain key.
					String selZone = (String) zoneCombo.getSelectedItem();

					if (messages.getString("local_time_title").equals(selZone)) {

						ebayTimeLabel.setText(localTimeLabel.getText());

					} else {
						// selZone != Local

						long offset = ((Long) zoneOffsets.get(selZone))
								.longValue();

						// Example: now 1,000,000, zone offset 3,600,000, server offset -250 and
						// manual offset 0 give 4,599,750 ms.
						long siteTime = now + offset + serverOffset
								+ manualOffset;

						ebayTimeLabel.setText(" " + dateFormat.format(new Date(siteTime))+" +/- "+maxDrift+" ms");
					}
				}
			}
		};

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
		add(clocksPanel, java.awt.BorderLayout.WEST);
		add(corrAndPingPanel, java.awt.BorderLayout.CENTER);

		// Lowered priority and daemon status let the clock thread run behind the UI and end with
		// the application.
		updateThread.setPriority(Thread.NORM_PRIORITY - 1);
		updateThread.setDaemon(true);
		updateThread.start();
		// Registering with ServerClock is what makes onClockSynced deliver the zone offsets the
		// thread needs for domain selections.
		ServerClock.getInstance().addListener(this);

		setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		setMaximumSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));

	}

	// builds a popup with a slider for the manual time zone correction
	private JPopupMenu createZoneMenu() {

		// The range runs from -12 to +12 hours, starting at 0; snapping to the 1-hour minor ticks
		// keeps the values whole.
		final JSlider slider = new JSlider(JSlider.VERTICAL, -12, +12, 0);

		slider.setMajorTickSpacing(6);
		slider.setMinorTickSpacing(1);
		slider.setSnapToTicks(true);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);

		JPanel labOffsetPanel;
		JPanel labOffsetContainer;

		labOffsetPanel = new JPanel(new GridLayout(2, 1));

		labOffsetPanel.add(new JLabel(messages.getString("time_zone_correction")));
		// manualOffset is in milliseconds, so dividing by 3,600,000 gives hours, truncated toward
		// zero; for example, 7,200,000 shows 2.
		final JLabel labOff = new JLabel(messages.getString("offset_in_hour") + ": "
				+ (manualOffset / 3600000L));
		labOffsetPanel.add(labOff);

		labOffsetContainer = new JPanel(new BorderLayout(0, 5));

		JPanel cont = new JPanel(new BorderLayout());
		labOffsetPanel.setBorder(BorderFactory
				.createEtchedBorder(EtchedBorder.LOWERED));
		cont.add(labOffsetPanel, BorderLayout.CENTER);
		cont.add(new JPanel(), BorderLayout.EAST);
		cont.add(new JPanel(), BorderLayout.WEST);
		cont.add(new JPanel(), BorderLayout.SOUTH);
		cont.add(new JPanel(), BorderLayout.NORTH);

		labOffsetContainer.add(cont, BorderLayout.NORTH);
		labOffsetContainer.add(slider, BorderLayout.CENTER);

		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				labOff.setText(messages.getString("offset_in_hour") + ": "
						+ slider.getValue());
				// Listeners receive hours as milliseconds, so 3 gives 10800000. manualOffset
				// itself changes only through onUserOffsetChanged.
				for (int i = 0; i < offsetListeners.size(); i++) {
					((TimerListener) offsetListeners.get(i))
							.onZoneCorrection(slider.getValue()
									* 3600000L);
				}

			}
		});

		JPopupMenu tzPopup = new JPopupMenu() {
			@Override
			public void show(Component invoker, int x, int y) {
				// Resets the slider to the offset already in force before showing. setValue fires
				// stateChanged when the value differs, so listeners receive that correction again.
				slider.setValue((int) (manualOffset / 3600000L));
				super.show(invoker, x, y);
			}
		};
		tzPopup.add(labOffsetContainer);
		return tzPopup;

	}

	/**
	 * Duplicates are detected with equals, so adding the same listener twice keeps one entry.
	 */
	public void addTimerListener(TimerListener l) {
		if (!offsetListeners.contains(l)) {
			offsetListeners.add(l);
		}
	}

	// monitor the auctions the client listens to,
	// for new domains, and update the combo box
	// to contain them.
	public void onAuctionChanged(ClientEvent evt) {
		// check if source exist, if it does, and the auction is over
		// get rid of it,
		// if it does not exist add it and its time zone
		AuctionItem source = (AuctionItem) evt.getSource();

		// A known URL is only removed once its time left is zero or less; events for a known
		// auction with time remaining change nothing.
		if (null != sourcesByUrl.get(source.getUrl())) {
			if (source.getTimeLeft() <= 0) {
				sourcesByUrl.remove(source.getUrl());
			}
		} else { // the client or source does not exist
			sourcesByUrl.put(source.getUrl(), source);
			String domain = source.getDomain();
			// Selecting first acts as a membership test, because a non-editable JComboBox keeps
			// its old selection when the item is not in the list. A mismatch therefore means the
			// domain is new, and it is appended. Either way, the new auction's domain ends up
			// selected.
			zoneCombo.setSelectedItem(domain);
			if (!domain.equals(zoneCombo.getSelectedItem())) {
				zoneCombo.addItem(domain);
				zoneCombo.setSelectedItem(domain);
			}
			return;
		}

	}

	public void onAuctionRemoved(ClientEvent evt) {
		// we do not remove the source when the auction has been removed
	}

	/**
	 * Update the time and update the zone list
	 */
	public void onClockSynced(AppStateEvent evt) {
		// The event source must be a ServerClock. The latency is shown as the drift.
		zoneOffsets = ((ServerClock) evt.getSource()).getZoneOffsets();
		// The offsets and latency replace the values from the previous sync, and the Ping button
		// is enabled again here.
		serverOffset = evt.getOffset();
		maxDrift = evt.getLatency();
		pingButton.setEnabled(true);
		Iterator it = zoneOffsets.keySet().iterator();

		// The loop uses the same select-then-compare test as onAuctionChanged to append unseen
		// domains, then the selection from before the loop is restored.
		String selectedDomain = (String) zoneCombo.getSelectedItem();
		while (it.hasNext()) {
			String domain = (String) it.next();
			zoneCombo.setSelectedItem(domain);
			if (!domain.equals(zoneCombo.getSelectedItem())) {
				zoneCombo.addItem(domain);
			}
		}
		zoneCombo.setSelectedItem(selectedDomain);
	}

	public void onUserOffsetChanged(AppStateEvent evt) {
		// The manual offset in milliseconds.
		manualOffset = evt.getUserOffset();
	}

	/**
	 * A failed sync changes nothing: the old offsets stay and the Ping button remains disabled if
	 * it was pressed.
	 */
	public void onClockSyncFailed(AppStateEvent evt) {

	}

}
