/*
 * Shows auctions as rows of a Swing table and keeps them in step with item change and removal
 * events, keyed by each item's page URL or plain URL. A per-cell renderer colours every row by its
 * state (finished, won, lost, overbid, bidding in progress, or unwatched) and builds an HTML
 * tooltip from the row's values. A daemon clock thread rewrites the time-left column every second
 * from the latest stored item. The right-click menu opens a row in a browser, or hands update,
 * bid, cancel and delete requests to the registered TaskListeners, after mapping the row key back
 * to the plain URL. The bid dialog checks that the entered amount is above the current price
 * before it reports the bid.
 */
package com.velvitro;

import com.ixrora.core.BidAgent;
import com.ixrora.core.text.ResourceManager;
import com.ixrora.core.listener.ClientEvent;
import com.ixrora.core.listener.ClientListener;
import com.ixrora.core.listener.StatusEvent;
import com.ixrora.core.listener.StatusListener;
import com.auction.search.AuctionItem;
import com.ebay.connector.BrowserFrame;
import com.velvitro.event.DataEvent;
import com.velvitro.event.TaskListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Receives auction item events through onAuctionChanged and onAuctionRemoved, and bidding status
 * through onStatusChanged and onStatusReset.
 */
public class AuctionTablePanel extends JPanel implements ClientListener,
		StatusListener {
	/** The table column headers index */
	final static int COL_TITLE = 0;
	/**
	 * The indices run from 0 to 7 and must match the 8-element arrays built in the constructor and
	 * in onAuctionChanged.
	 */
	final static int COL_TIME_LEFT = COL_TITLE + 1;
	final static int COL_HIGH_BIDDER = COL_TIME_LEFT + 1;
	final static int COL_PLACED_BIDS = COL_HIGH_BIDDER + 1;
	final static int COL_CURR_PRICE = COL_PLACED_BIDS + 1;
	final static int COL_MAX_BID = COL_CURR_PRICE + 1;
	final static int COL_BID_IN_LAST = COL_MAX_BID + 1;
	/**
	 * COL_BID_LIMIT is the same column as COL_MAX_BID. A non-empty value there marks the row as
	 * watched for bidding, both for the renderer and for the menu.
	 */
	final static int COL_BID_LIMIT = COL_MAX_BID;
	final static int COL_URL = COL_BID_IN_LAST + 1;
	/** The resource manager */
	ResourceManager messages = ResourceManager.getInstance();
	/** The auction table */
	JTable auctionTable = null;
	/** The time formatter */
	static SimpleDateFormat timeFormat = new SimpleDateFormat("EEE HH:mm:ss");
	/**
	 * All three maps use the row key from the URL column, which is the page URL when the item has
	 * one and the plain URL otherwise. bidInfo holds {currency, subunit}, idAliases maps page
	 * URL to plain URL, auctionItems holds the latest item.
	 */
	HashMap bidInfo = new HashMap();
	/**
	 * idAliases is filled only for items that have a page URL. Menu actions use it to turn the row
	 * key back into the plain URL before calling listeners.
	 */
	HashMap idAliases = new HashMap();
	HashMap auctionItems = new HashMap();
	/**
	 * bidActive is set by onStatusChanged and cleared by onStatusReset. It enables the bid menu
	 * item and is required before a finished row can count as won.
	 */
	boolean bidActive = false;
	String currentUser = "";
	/**
	 * Holds TaskListener instances. addBidListener keeps out duplicates.
	 */
	ArrayList bidListeners = new ArrayList();
	/**
	 * The defaults are captured from the renderer the first time it paints a cell.
	 */
	Color defaultBackground = null;
	Color defaultForeground = null;
	Color inactiveBackground = Color.LIGHT_GRAY;
	Color inactiveForeground = Color.BLACK;
	Color progressBackground = Color.BLUE.darker();
	Color whiteColor = Color.WHITE;
	Color overbidBackground = Color.MAGENTA.darker();
	Color overbidForeground = Color.BLACK;

	Color wonBackground = Color.GREEN;
	Color wonForeground = Color.BLACK;
	Color lostBackground = Color.RED;
	Color lostForeground = Color.BLACK;
	Color ownBackground = new Color(130, 138, 163);
	Color ownForeground = Color.WHITE;

	public AuctionTablePanel() {
		super(new BorderLayout());

		// Eight headers, one for each index from COL_TITLE to COL_URL.
		String[] columnHeaders = new String[8];
		columnHeaders[COL_TITLE] = messages.getString("title_at");
		columnHeaders[COL_TIME_LEFT] = messages.getString("time_left");
		columnHeaders[COL_HIGH_BIDDER] = messages.getString("high_bidder");
		columnHeaders[COL_PLACED_BIDS] = messages.getString("placed_bids");
		columnHeaders[COL_CURR_PRICE] = messages.getString("curr_price");
		columnHeaders[COL_MAX_BID] = messages.getString("max_bid_place");
		columnHeaders[COL_BID_IN_LAST] = messages.getString("bid_in_last");
		columnHeaders[COL_URL] = messages.getString("url");
		// The model starts with zero rows. Rows are only added by onAuctionChanged.
		DefaultTableModel model = new DefaultTableModel(columnHeaders, 0);

		auctionTable = new JTable(model);
		auctionTable.setColumnSelectionAllowed(false);
		auctionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		auctionTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		auctionTable.getTableHeader().setReorderingAllowed(false);

		// preferred size of the columns
		auctionTable.getColumnModel().getColumn(COL_TITLE).setPreferredWidth(
				200);
		auctionTable.getColumnModel().getColumn(COL_TIME_LEFT)
				.setPreferredWidth(125);
		auctionTable.getColumnModel().getColumn(COL_HIGH_BIDDER)
				.setPreferredWidth(50);
		auctionTable.getColumnModel().getColumn(COL_PLACED_BIDS)
				.setPreferredWidth(30);
		auctionTable.getColumnModel().getColumn(COL_CURR_PRICE)
				.setPreferredWidth(40);
		auctionTable.getColumnModel().getColumn(COL_MAX_BID).setPreferredWidth(
				40);
		auctionTable.getColumnModel().getColumn(COL_BID_IN_LAST)
				.setPreferredWidth(40);
		auctionTable.getColumnModel().getColumn(COL_URL).setPreferredWidth(50);

		for (int i = 0; i < columnHeaders.length; i++) {
			TableColumn column = auctionTable.getColumnModel().getColumn(i);
			// The editor's text field cannot be edited, so a double-click on a cell cannot change
			// the stored text.
			JTextField textField = new JTextField();
			textField.setEditable(false);
			column.setCellEditor(new DefaultCellEditor(textField));
			// The renderer decides colours from the whole row's values rather than from the cell,
			// so every cell in a row gets the same colour.
			column.setCellRenderer(new DefaultTableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					String htmlColor = "";

					// The colours are captured before any setBackground call below overwrites
					// them.
					if (null == defaultBackground) {
						defaultBackground = getBackground();
						defaultForeground = getForeground();
					}

					// A row counts as finished only when its time-left text equals the localized
					// inactive message exactly.
					String timeLeft = (String) table.getValueAt(row, COL_TIME_LEFT);
					if (timeLeft.equals(messages
							.getString("auction_inactive"))) {
						// Only a finished row with a bid limit is judged won or lost. Without a
						// limit it is simply shown as inactive.
						if (table.getValueAt(row, COL_BID_LIMIT).toString()
								.trim().length() > 0) {
							// Won only when bidding is active and the high bidder equals the user
							// name from the last status change.
							if (bidActive && currentUser.equals(table.getValueAt(row, COL_HIGH_BIDDER))) {
								// own bid that won
								setBackground(wonBackground);
								setForeground(wonForeground);
								// The selection colours are set on the table itself, so the
								// selected row paints with the colours of its own state.
								if (isSelected) {
									table.setSelectionBackground(wonBackground
											.darker());
									table.setSelectionForeground(wonForeground
											.brighter());
								}
								htmlColor = "<font color=#00FF00><b>"
										+ messages.getString("bid_won")
										+ "</b></font><br>";
							} else {
								// own bid that lost
								setBackground(lostBackground);
								setForeground(lostForeground);
								if (isSelected) {
									table.setSelectionBackground(lostBackground
											.darker());
									table.setSelectionForeground(lostForeground
											.brighter());
								}
								htmlColor = "<font color=#FF0000><b>"
										+ messages.getString("bid_lost")
										+ "</b></font><br>";
							}
						} else {
							// non-monitored auction that already finished
							setBackground(inactiveBackground);
							setForeground(inactiveForeground);
							if (isSelected) {
								table.setSelectionBackground(inactiveBackground
										.darker());
								table
										.setSelectionForeground(inactiveForeground
												.brighter());
							}
						}
					} else {
						// auction active
						if (table.getValueAt(row, COL_BID_LIMIT).toString()
								.trim().length() > 0) {
							// is being monitored/will be bid on
							String sValue = table.getValueAt(row, COL_CURR_PRICE)
									.toString().trim();
							// Expects text like "12.50 " plus the currency. 12 * 100 = 1200, then
							// the first two characters after the dot ("50") are added, giving
							// 1250. The suffix is dropped by keeping only two characters.
							int currPrice = Integer.parseInt(sValue.split("\\.")[0]) * 100;
							sValue = sValue.split("\\.")[1].trim();
							if (sValue.length() > 2) {
								sValue = sValue.substring(0, 2);
							}
							currPrice += Integer.parseInt(sValue);

							sValue = table.getValueAt(row, COL_BID_LIMIT).toString()
									.trim();
							// The limit is parsed the same way. For "13.05 " plus the currency, 13
							// * 100 = 1300 and 5 is added, giving 1305. Both strings need a dot
							// followed by digits.
							int mBidPrice = Integer.parseInt(sValue.split("\\.")[0]) * 100;
							sValue = sValue.split("\\.")[1].trim();
							if (sValue.length() > 2) {
								sValue = sValue.substring(0, 2);
							}
							mBidPrice += Integer.parseInt(sValue);

							// Equality counts as overbid. With a price of 12.50 and a limit of
							// 12.50, 1250 >= 1250.
							if (currPrice >= mBidPrice) {
								// the current price has reached the max bid
								// amount
								setBackground(overbidBackground);
								setForeground(overbidForeground);
								if (isSelected) {
									table.setSelectionBackground(overbidBackground
											.darker());
									table.setSelectionForeground(whiteColor);
								}
								htmlColor = "<font color=#FF0000><b>"
										+ messages.getString("overbidded")
										+ "</b></font><br>";
							} else {
								// in progress
								setBackground(progressBackground);
								setForeground(whiteColor);
								if (isSelected) {
									table.setSelectionBackground(progressBackground
											.darker());
									table.setSelectionForeground(whiteColor
											.brighter());
								}
								htmlColor = "<font color=#0000FF><b>"
										+ messages.getString("bid_in_progress")
										+ "</b></font><br>";
							}
						} else {
							// not being monitored
							setBackground(ownBackground);
							setForeground(ownForeground);
							if (isSelected) {
								table.setSelectionBackground(ownBackground
										.darker());
								table.setSelectionForeground(ownForeground
										.brighter());
							}
						}
					}

					// htmlColor is empty for inactive and unwatched rows, so their tooltip starts
					// directly with the title.
					String tip = "<html>" + htmlColor
							+ messages.getString("title_at") + ": "
							+ table.getValueAt(row, COL_TITLE) + "<br>"
							+ messages.getString("url") + ": "
							+ table.getValueAt(row, COL_URL) + "<br>";

					if (table.getValueAt(row, COL_HIGH_BIDDER).toString()
							.trim().length() > 0) {
						tip += messages.getString("high_bidder") + ": "
								+ table.getValueAt(row, COL_HIGH_BIDDER)
								+ "<br>";
					}

					tip += messages.getString("curr_price") + ": "
							+ table.getValueAt(row, COL_CURR_PRICE) + "<br>";

					// The limit and the bid-in-last timing appear in the tooltip only for watched
					// rows.
					if (table.getValueAt(row, COL_BID_LIMIT).toString().trim()
							.length() > 0) {
						tip += messages.getString("max_bid_place") + ": "
								+ table.getValueAt(row, COL_BID_LIMIT) + "<br>"
								+ messages.getString("bid_in_last") + ": "
								+ table.getValueAt(row, COL_BID_IN_LAST);
					}

					tip += "</html>";

					setToolTipText(tip);
					// The superclass sets the cell text and returns this same component, which
					// still carries the colours set above.
					return super.getTableCellRendererComponent(table, value,
							isSelected, hasFocus, row, column);
				};
			});
		}
		// The menu is attached to the table through the mouse listener added inside
		// createPopupMenu, so the returned menu is not kept.
		createPopupMenu(auctionTable);

		add(new JScrollPane(auctionTable), BorderLayout.CENTER);

		// Each tick reads the stored AuctionItem for every row and asks it for fresh time-left
		// text.
		Thread clock = new Thread() {
			public void run() {
				// Inside run, setPriority acts on this clock thread, lowering it below the normal
				// priority.
				setPriority(Thread.NORM_PRIORITY - 2);
				while (true) {
					try {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							// no biggie
						}
						// The loop walks the rows backwards and catches any exception, so a row
						// removed in mid-loop or a failing item does not stop the clock.
						for (int i = (auctionTable.getRowCount() - 1); i >= 0; i--) {
							// update "time left" field
							AuctionItem item = (AuctionItem) auctionItems
									.get(auctionTable.getValueAt(i, COL_URL));
							if (null != item) {
								String timeLeft = item.getTimeLeftText();
								// A one-character first word gets a leading zero. For example, "5
								// days ..." becomes "05 days ...". onAuctionChanged pads the same
								// way.
								if (1 == timeLeft.split(" ")[0].length()) {
									timeLeft = "0" + timeLeft;
								}
								auctionTable.setValueAt(timeLeft, i, COL_TIME_LEFT);
							}
						}
					} catch (Exception e) {
						// no biggie
					}
				}
			};
		};
		// As a daemon, the endless loop does not keep the JVM alive after the other threads end.
		clock.setDaemon(true); // make sure it dies...
		clock.start();
	}

	/**
	 * The same listener instance is added only once.
	 */
	public void addBidListener(TaskListener listener) {
		if (!bidListeners.contains(listener))
			bidListeners.add(listener);
	}

	/**
	 * Synchronized with onAuctionRemoved so row and map changes from the two events do not
	 * interleave.
	 */
	public synchronized void onAuctionChanged(ClientEvent event) {
		AuctionItem source = ((AuctionItem) event.getSource());
		Object newValueForAdd = null;
		int indexForUpdate = -1;
		String key = null;

		// The page URL, when present, becomes the row key, and the plain URL is remembered under
		// it for the menu actions.
		if (null != source.getPageUrl()) {
			key = source.getPageUrl();
			idAliases.put(key, source.getUrl());
		} else {
			key = source.getUrl();
		}

		// The {currency, subunit} pair is later read by bidOnRow to label the dialog fields and to
		// format the confirmed limit.
		bidInfo.put(key, new String[] { source.getCurrency(),
				source.getSubunit() });
		auctionItems.put(key, source);

		// A linear search on the URL column finds the existing row for this key, if there is one.
		for (int i = 0; i < auctionTable.getRowCount(); i++) {
			if (auctionTable.getValueAt(i, COL_URL).equals(key)) {
				indexForUpdate = i;
				break;
			}
		}

		if (indexForUpdate < 0) {
			Object[] rowData = new Object[8];
			String timeLeft = source.getTimeLeftText();
			if (1 == timeLeft.split(" ")[0].length()) {
				timeLeft = "0" + timeLeft;
			}
			rowData[COL_TITLE] = source.getTitle();
			rowData[COL_TIME_LEFT] = timeLeft;
			rowData[COL_HIGH_BIDDER] = source.getBidder();
			rowData[COL_PLACED_BIDS] = source.getBidCount();
			// Commas become dots, so "12,50" is stored as "12.50 " plus the currency, the form
			// that the renderer and bidOnRow parse.
			rowData[COL_CURR_PRICE] = source.getCurrentPrice().replace(',', '.')
					+ " " + source.getCurrency();
			rowData[COL_MAX_BID] = (source.getBidAmount().trim().length() > 0) ? (source
					.getBidAmount().replace(',', '.')
					+ " " + source.getCurrency())
					: "";
			// The bid time is given in milliseconds. "1000" becomes "1.0 " plus the "second" text,
			// and "5000" becomes "5.0 " plus the "seconds" text. This matches the combo box
			// entries in bidOnRow, so an existing value can be selected again.
			rowData[COL_BID_IN_LAST] = (source.getBidInLast().trim().length() > 0) ? ((Double
					.parseDouble(source.getBidInLast()) / 1000d)
					+ " " + messages.getString("second"
					+ ("1000".equals(source.getBidInLast().trim()) ? "" : "s"))) : "";
			rowData[COL_URL] = key;
			((DefaultTableModel) auctionTable.getModel()).addRow(rowData);
		} else {
			// An existing row is updated in every column, so the row always reflects the latest
			// item.
			String timeLeft = source.getTimeLeftText();
			if (1 == timeLeft.split(" ")[0].length()) {
				timeLeft = "0" + timeLeft;
			}
			String title = source.getTitle();
			String highBidder = source.getBidder();
			String placedBids = source.getBidCount();
			String currPrice = source.getCurrentPrice().replace(',', '.') + " "
					+ source.getCurrency();
			String maxBid = (source.getBidAmount().trim().length() > 0) ? (source
					.getBidAmount().replace(',', '.')
					+ " " + source.getCurrency())
					: "";
			String bidInLast = (source.getBidInLast().trim().length() > 0) ? ((Double
					.parseDouble(source.getBidInLast()) / 1000d)
					+ " " + messages.getString("second"
					+ ("1000".equals(source.getBidInLast().trim()) ? "" : "s"))) : "";

			auctionTable.setValueAt(title, indexForUpdate, COL_TITLE);
			auctionTable.setValueAt(timeLeft, indexForUpdate, COL_TIME_LEFT);
			auctionTable.setValueAt(highBidder, indexForUpdate, COL_HIGH_BIDDER);
			auctionTable.setValueAt(placedBids, indexForUpdate, COL_PLACED_BIDS);
			auctionTable.setValueAt(currPrice, indexForUpdate, COL_CURR_PRICE);
			auctionTable.setValueAt(maxBid, indexForUpdate, COL_MAX_BID);
			auctionTable.setValueAt(bidInLast, indexForUpdate, COL_BID_IN_LAST);
			auctionTable.setValueAt(key, indexForUpdate, COL_URL);
		}
		auctionTable.validate();
	}

	/**
	 * Shares the panel lock with onAuctionChanged, so a removal cannot interleave with a row
	 * update.
	 */
	public synchronized void onAuctionRemoved(ClientEvent event) {
		AuctionItem source = ((AuctionItem) event.getSource());
		DefaultTableModel model = (DefaultTableModel) auctionTable.getModel();
		String removeThis = null;

		if (null != source.getPageUrl()) {
			removeThis = source.getPageUrl();
		} else {
			removeThis = source.getUrl();
		}

		// Removes the first matching row found from the bottom up. The three maps are cleared only
		// when a row was found.
		for (int i = auctionTable.getRowCount() - 1; i >= 0; i--) {
			if (removeThis.equals(auctionTable.getValueAt(i, COL_URL))) {
				model.removeRow(i);
				bidInfo.remove(removeThis);
				idAliases.remove(removeThis);
				auctionItems.remove(removeThis);
				break;
			}
		}
	}

	/**
	 * Creates the popup context menu for the component given by parameter
	 * 
	 * @param component
	 *            the component for which the popup menu should be generated
	 */
	private JPopupMenu createPopupMenu(final JComponent component) {
		JPopupMenu popupMenu = new JPopupMenu();

		JMenuItem openInBrowserMI = new JMenuItem(messages
				.getString("open_in_borwser"));
		openInBrowserMI.addActionListener(new ActionListener() {
			// The OS name is read once, when the listener is created.
			String osName = System.getProperty("os.name");

			public void actionPerformed(ActionEvent event) {
				JTable table = (JTable) component;
				// mouseReleased selects the row under the cursor before showing the menu, so the
				// selected row is the one that was clicked.
				String url = (String) table.getValueAt(table
						.getSelectedRow(), COL_URL);
				// On Windows only http and https URLs are passed to the system URL handler. On
				// other systems the URL goes to BrowserFrame.openPage.
				if (osName != null && osName.startsWith("Windows")) {
					if (!isWebUrl(url)) {
						return;
					}
					// exec receives an argument array, so the URL is passed as one argument and is
					// not parsed by a shell.
					String[] cmd = new String[] { "rundll32",
							"url.dll,FileProtocolHandler", url.trim() };
					try {
						Runtime.getRuntime().exec(cmd);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else
					BrowserFrame.openPage(url);
			}
		});

		JMenuItem updateMI = new JMenuItem(messages
				.getString("update_this_auc"));
		updateMI.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Listener calls run on a background thread at lowered priority, so a slow
				// listener does not block the event thread.
				new Thread() {
					public void run() {
						Thread.currentThread().setPriority(
								Thread.NORM_PRIORITY - 1);
						int selectedRow = auctionTable.getSelectedRow();
						if (-1 != selectedRow) {
							String url = (String) auctionTable.getValueAt(
									selectedRow, COL_URL);
							if (null != idAliases.get(url)) {
								url = (String) idAliases.get(url);
							}
							for (int i = 0; i < bidListeners.size(); i++) {
								((TaskListener) bidListeners.get(i))
										.onUpdated(url);
							}
						}
					}
				}.start();
			}
		});

		JMenuItem bidMI = new JMenuItem(messages.getString("bid_on_this_auc"));
		bidMI.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				int selectedRow = auctionTable.getSelectedRow();
				// Bidding stays on the event thread because it opens modal dialogs.
				bidOnRow(selectedRow);
			}
		});

		final JMenuItem cancelMI = new JMenuItem(messages
				.getString("cancel_bidding"));
		cancelMI.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				new Thread() {
					public void run() {
						Thread.currentThread().setPriority(
								Thread.NORM_PRIORITY - 1);
						int selectedRow = auctionTable.getSelectedRow();
						if (-1 != selectedRow) {
							String url = (String) auctionTable.getValueAt(
									selectedRow, COL_URL);
							if (null != idAliases.get(url)) {
								url = (String) idAliases.get(url);
							}
							// Clearing the limit and the timing turns the row back to the
							// unwatched colours before listeners are told the bid was cancelled.
							auctionTable.setValueAt("", selectedRow, COL_BID_LIMIT);
							auctionTable.setValueAt("", selectedRow,
									COL_BID_IN_LAST);
							for (int i = 0; i < bidListeners.size(); i++) {
								((TaskListener) bidListeners.get(i))
										.onBidCancelled(url);
							}
						}
					}
				}.start();
			}
		});

		JMenuItem deleteMI = new JMenuItem(messages
				.getString("delete_sel_item"));
		deleteMI.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				new Thread() {
					public void run() {
						Thread.currentThread().setPriority(
								Thread.NORM_PRIORITY - 1);
						int selectedRow = auctionTable.getSelectedRow();
						if (-1 != selectedRow) {
							String url = (String) auctionTable.getValueAt(
									selectedRow, COL_URL);
							if (null != idAliases.get(url)) {
								url = (String) idAliases.get(url);
							}
							// Deletion is passed to listeners with the plain URL. The
							// row itself is not removed here.
							for (int i = 0; i < bidListeners.size(); i++) {
								((TaskListener) bidListeners.get(i))
										.onDeleted(url);
							}
							try {
								Thread.sleep(10);
							} catch (InterruptedException ie) {
								// no biggie
							}
						}
					}
				}.start();
			}
		});

		JMenuItem deleteUnaMI = new JMenuItem(messages
				.getString("delete_una_itms"));
		deleteUnaMI.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				new Thread() {
					public synchronized void run() {
						Thread.currentThread().setPriority(
								Thread.NORM_PRIORITY - 1);
						// Only rows whose time-left text equals the inactive message are passed on
						// for deletion. Rows are removed only when an onAuctionRemoved event
						// arrives.
						for (int i = auctionTable.getRowCount() - 1; i >= 0; i--) {
							String url = (String) auctionTable.getValueAt(i,
									COL_URL);
							if (null != idAliases.get(url)) {
								url = (String) idAliases.get(url);
							}
							String toCompare = (String) auctionTable.getValueAt(i,
									COL_TIME_LEFT);
							System.out.println("timeleft: " + toCompare);
							if (toCompare.equals(messages
									.getString("auction_inactive"))) {
								for (int j = 0; j < bidListeners.size(); j++) {
									((TaskListener) bidListeners.get(j))
											.onDeleted(url);
								}
							}
						}
					}
				}.start();
			}
		});

		JMenuItem deleteAllMI = new JMenuItem(messages
				.getString("delete_all_itms"));
		deleteAllMI.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				new Thread() {
					public synchronized void run() {
						Thread.currentThread().setPriority(
								Thread.NORM_PRIORITY - 1);
						// Every row is passed on for deletion, walking from the last row to the
						// first.
						for (int i = auctionTable.getRowCount() - 1; i >= 0; i--) {
							String url = (String) auctionTable.getValueAt(i,
									COL_URL);
							if (null != idAliases.get(url)) {
								url = (String) idAliases.get(url);
							}
							for (int j = 0; j < bidListeners.size(); j++) {
								((TaskListener) bidListeners.get(j))
										.onDeleted(url);
							}
						}
					}
				}.start();
			}
		});

		popupMenu.add(openInBrowserMI);
		popupMenu.add(updateMI);
		popupMenu.add(bidMI);
		popupMenu.add(cancelMI);
		popupMenu.addSeparator();
		popupMenu.add(deleteMI);
		popupMenu.add(deleteUnaMI);
		popupMenu.add(deleteAllMI);

		component.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON2) {
				} else if (e.getButton() == MouseEvent.BUTTON3) {
				}
			}

			public void mousePressed(MouseEvent event) {
			}

			public void mouseReleased(MouseEvent event) {
				// The menu opens on the platform popup trigger or on a middle or right click, at
				// release time.
				if (event.isPopupTrigger() || event.getButton() == MouseEvent.BUTTON2
						|| event.getButton() == MouseEvent.BUTTON3) {
					Point point = new Point(event.getX(), event.getY());
					int currentRow = ((JTable) component).rowAtPoint(point);
					// rowAtPoint returns -1 below the last row, and nothing is shown then.
					if (-1 == currentRow) {
						return;
					}
					((JTable) component).getSelectionModel()
							.setSelectionInterval(currentRow, currentRow);
					// For finished auctions, bid, update and cancel are disabled. Otherwise bid
					// follows bidActive and cancel needs an existing limit.
					if (((String) auctionTable.getValueAt(currentRow, COL_TIME_LEFT))
							.equals(messages.getString("auction_inactive"))) {
						bidMI.setEnabled(false);
						updateMI.setEnabled(false);
						cancelMI.setEnabled(false);
					} else {
						bidMI.setEnabled(bidActive);
						updateMI.setEnabled(true);
						cancelMI.setEnabled(auctionTable
								.getValueAt(currentRow, COL_BID_LIMIT).toString()
								.trim().length() > 0);
					}
					popupMenu.show(event.getComponent(), event.getX(), event
							.getY());
				}
			}
		});
		return popupMenu;
	}

	/**
	 * Any status change enables bidding and records the agent's user name.
	 */
	public void onStatusChanged(StatusEvent event) {
		bidActive = true;
		// The user name is what the renderer compares with the high bidder to tell won from lost.
		currentUser = ((BidAgent) event.getSource()).getUserName();
	}

	public void onStatusReset(StatusEvent event) {
		bidActive = false;
	}

	/**
	 * Returns false for null, for unparsable text and for URLs with no scheme. It returns true
	 * only for the http or https scheme, in any letter case.
	 */
	private static boolean isWebUrl(String url) {
		if (null == url) {
			return false;
		}
		try {
			String scheme = new URI(url.trim()).getScheme();
			return scheme != null
					&& (scheme.equalsIgnoreCase("http") || scheme
							.equalsIgnoreCase("https"));
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Collects a bid-in-last time and a limit above the current price, confirms them, writes them
	 * into the row, and sends a DataEvent to every listener.
	 */
	private void bidOnRow(int currentRow) {
		if (-1 == currentRow) {
			return;
		}

		String url = auctionTable.getValueAt(currentRow, COL_URL).toString();
		// bidInfo is keyed by the row key, so it is read before the key is swapped for its
		// plain-URL alias.
		String[] currencyNames = (String[]) bidInfo.get(url);

		if (null != idAliases.get(url)) {
			url = (String) idAliases.get(url);
		}

		String second = messages.getString("second");
		String seconds = messages.getString("seconds");

		// Eleven choices from 0.5 to 10 seconds. Index 5, "5.0 seconds", is the default when no
		// timing is set.
		JComboBox bidInLast = new JComboBox(new String[] { "0.5 " + seconds,
				"1.0 " + second, "2.0 " + seconds, "3.0 " + seconds,
				"4.0 " + seconds, "5.0 " + seconds, "6.0 " + seconds,
				"7.0 " + seconds, "8.0 " + seconds, "9.0 " + seconds,
				"10.0 " + seconds });

		String curInLast = auctionTable.getValueAt(currentRow, COL_BID_IN_LAST)
				.toString().trim();
		if (curInLast.length() > 0) {
			// A string that matches no entry leaves the non-editable combo box on its current
			// selection.
			bidInLast.setSelectedItem(curInLast);
		} else {
			bidInLast.setSelectedIndex(5);
		}

		String sValue = auctionTable.getValueAt(currentRow, COL_CURR_PRICE)
				.toString().trim();
		int[] currPrice = new int[2];
		// Same parsing as the renderer: "12.50 " plus the currency gives whole part 12 and
		// hundredths 50.
		currPrice[0] = Integer.parseInt(sValue.split("\\.")[0]);
		sValue = sValue.split("\\.")[1].trim();
		if (sValue.length() > 2) {
			sValue = sValue.substring(0, 2);
		}
		currPrice[1] = Integer.parseInt(sValue);

		JTextField bidAmount0 = new JTextField("" + currPrice[0]);
		JTextField bidAmount1 = new JTextField("" + currPrice[1]);
		String maxBid = auctionTable.getValueAt(currentRow, COL_BID_LIMIT)
				.toString().trim();
		if (maxBid.length() > 0) {
			// An existing limit such as "13.05 " plus the currency prefills "13" and "05". The
			// part after the dot needs at least two characters.
			bidAmount0.setText(maxBid.split("\\.")[0]);
			maxBid = maxBid.split("\\.")[1];
			if (maxBid.trim().length() > 0) {
				maxBid = maxBid.substring(0, 2);
			}
			bidAmount1.setText(maxBid);
		}

		// A return of 0 means OK. Cancel or closing the dialog skips the bid entirely.
		if (0 == showBidDialog(false, bidInLast, bidAmount0, bidAmount1, null,
				currencyNames)) {
			int mBidPrice[] = new int[2];
			// Invalid input re-opens the dialog with an error title until the input is valid or
			// the user cancels.
			while (true) {
				boolean ok = true;
				String sValue0 = bidAmount0.getText().trim();
				String sValue1 = bidAmount1.getText().trim();

				try {
					mBidPrice[0] = Integer.parseInt(sValue0);
					bidAmount0.setForeground(Color.BLACK);
				} catch (NumberFormatException nfe) {
					bidAmount0.setForeground(Color.RED);
					ok = false;
				}
				try {
					mBidPrice[1] = Integer.parseInt(sValue1);
					// hundredths run from 0 to 99
					if (mBidPrice[1] < 0 || mBidPrice[1] > 99) {
						throw new NumberFormatException(sValue1);
					}
					bidAmount1.setForeground(Color.BLACK);
				} catch (NumberFormatException nfe) {
					bidAmount1.setForeground(Color.RED);
					ok = false;
				}
				if (!ok) {
					if (0 == showBidDialog(true, bidInLast, bidAmount0,
							bidAmount1, messages.getString("only_int_err"),
							currencyNames)) {
						continue;
					} else {
						return;
					}
				}

				// The limit must be strictly above the current price. At 12.50 (1250), entering 12
				// and 50 gives 1250 and is rejected, while 12 and 51 gives 1251 and is accepted.
				if ((currPrice[0] * 100) + (currPrice[1]) < (mBidPrice[0] * 100)
						+ (mBidPrice[1])) {
					break;
				}

				if (0 == showBidDialog(true, bidInLast, bidAmount0, bidAmount1,
						messages.getString("bigger_amount_err"), currencyNames)) {
					continue;
				} else {
					return;
				}
			}

			// The confirmation pads the hundredths with a zero, so 13 and 5 are shown as "13.05 "
			// plus the currency, the same text later written to the limit column.
			if (0 == JOptionPane.showConfirmDialog(this, messages
					.getString("bid_in_last")
					+ ": "
					+ bidInLast.getSelectedItem()
					+ "\n"
					+ messages.getString("max_bid_place")
					+ ": "
					+ mBidPrice[0]
					+ "."
					+ ((mBidPrice[1] < 10) ? "0" : "")
					+ mBidPrice[1] + " " + currencyNames[0], messages
					.getString("confirm_title"), JOptionPane.YES_NO_OPTION)) {
				// Writing the limit makes the renderer treat the row as watched from the next
				// repaint.
				auctionTable.setValueAt(bidInLast.getSelectedItem(),
						currentRow, COL_BID_IN_LAST);
				auctionTable.setValueAt(mBidPrice[0] + "."
						+ ((mBidPrice[1] < 10) ? "0" : "") + mBidPrice[1]
						+ " " + currencyNames[0], currentRow, COL_BID_LIMIT);

				// The leading number of the chosen entry is turned into milliseconds. For example,
				// "2.0 seconds" becomes 2.0 * 1000 = 2000.
				long bidInLastMs = (long) (Double.parseDouble(bidInLast
						.getSelectedItem().toString().split(" ")[0]) * 1000);
				// Listeners receive the plain URL, the timing in milliseconds and the {whole,
				// hundredths} limit.
				DataEvent dataEvent = new DataEvent(this, url, bidInLastMs,
						mBidPrice);
				for (int i = 0; i < bidListeners.size(); i++) {
					((TaskListener) bidListeners.get(i)).onBidPlaced(dataEvent);
				}
			}
		}
		auctionTable.validate();
	}

	public int showBidDialog(final boolean isError, JComboBox bidInLast,
			final JTextField bidAmount0, final JTextField bidAmount1,
			String error, String[] currencyNames) {
		// The helper thread yields and then asks the whole-amount field for focus while the modal
		// dialog is opening.
		new Thread() {
			public void run() {
				Thread.yield();
				bidAmount0.requestFocus();
			};
		}.start();
		// The currency labels the whole-amount field and the subunit labels the hundredths
		// field. Returns 0 for OK, and another value for cancel or close.
		return JOptionPane.showOptionDialog(this, new Object[] {
				messages.getString("bid_in_last"), bidInLast, currencyNames[0],
				bidAmount0, currencyNames[1], bidAmount1 },
				(isError) ? error : messages.getString("bid_dialog_title"),
				JOptionPane.OK_CANCEL_OPTION,
				(isError) ? JOptionPane.ERROR_MESSAGE : (JOptionPane.QUESTION_MESSAGE),
				null, null, null);
	}

}
