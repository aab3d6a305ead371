/*
 * Builds and runs the main application window: an address bar for opening auction links, a split
 * pane with the auction table above an activity log, a login toolbar, a status bar and a menu bar,
 * all wired to one BidAgent engine. The constructor registers the frame as a listener on the
 * engine, table panel, toolbar, update checker and the shared AppState. It then restores saved
 * settings, builds the menu from the restored visibility flags, starts a background update check,
 * shows the window and starts a first login. Login, logout and URL loading run on new threads that
 * call into the engine, and engine and toolbar callbacks re-enable the login button and update the
 * title. Closing the window or choosing Exit writes window geometry, login choices, time offset
 * and view flags to Preferences, saves the auctions through the engine, then ends the JVM.
 */
package com.velvitro;

import com.ixrora.core.BidAgent;
import com.ixrora.core.listener.ClientEvent;
import com.ixrora.core.listener.ClientListener;
import com.ixrora.core.listener.StatusEvent;
import com.ixrora.core.listener.StatusListener;
import com.ixrora.core.net.AppState;
import com.ixrora.core.net.LicenseDialog;
import com.ixrora.core.net.UpdateChecker;
import com.ixrora.core.net.model.UpdateEvent;
import com.ixrora.core.net.model.UpdateListener;
import com.ixrora.core.text.ResourceManager;
import com.ixrora.view.ActivityLogPanel;
import com.velvitro.event.DataEvent;
import com.velvitro.event.TaskListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class BidAgentMainFrame extends JFrame implements ClientListener, TaskListener,
        StatusListener, com.velvitro.event.StatusListener, Observer, UpdateListener {
    // Application main window default size.
    static final int DEFAULT_WIDTH = 800;
    /**
     * Default frame size, used both when no saved size exists and to center the window in
     * restoreSettings.
     */
    static final int DEFAULT_HEIGHT = 600;
    /**
     * Initial height in pixels of the auction table above the divider, and the fallback when no
     * saved divider location exists.
     */
    static final int DEFAULT_DIVIDER_LOCATION = 300;

    // Application string constants.
    static final String EMPTY_STRING = "";

    // Version number bytes.
    private static final byte[] VERSION_PARTS = {0, 1, 0, 0};

    /**
     * Packs the four version bytes into one int, most significant first, so {0,1,0,0} gives
     * 0x00010000 = 65536; the update checks compare only bits 8 to 15 of it, which hold the third
     * part.
     */
    public static final int VERSION_CODE = (VERSION_PARTS[0] << 24) | (VERSION_PARTS[1] << 16) | (VERSION_PARTS[2] << 8) | VERSION_PARTS[3];

    /**
     * Window title: major.minor, then the third and fourth parts only when they are not both zero,
     * a beta suffix when the major part is 0, and a localized warranty notice; with {0,1,0,0} the
     * version shows as 0.1 followed by beta.
     */
    private static final String TITLE = "BidNobble V. " + VERSION_PARTS[0] + "." + VERSION_PARTS[1] +
            ((VERSION_PARTS[2] == 0 && VERSION_PARTS[3] == 0) ? "" : ("." + VERSION_PARTS[2]) +
                    ((VERSION_PARTS[3] == 0) ? "" : ("." + VERSION_PARTS[3]) + ' ')) + ((0 == VERSION_PARTS[0]) ? " beta" : "") + " (C) 2005 " +
            ResourceManager.getInstance().getString("no_warranty");

    public static String VERSION_STRING = "BidNobble V. " + VERSION_PARTS[0] + "." + VERSION_PARTS[1] +
            ((VERSION_PARTS[2] == 0 && VERSION_PARTS[3] == 0) ? "" : ("." + VERSION_PARTS[2]) +
                    ((VERSION_PARTS[3] == 0) ? "" : ("." + VERSION_PARTS[3]) + ' ')) + ((0 == VERSION_PARTS[0]) ? " beta" : "");

    // String resource manager.
    ResourceManager messages = ResourceManager.getInstance();

    // Preferences manager.
    Preferences preferences = Preferences.userNodeForPackage(getClass());

    // Support class for a client program.
    BidAgent auctionEngine = new BidAgent();

    // Toolbar with login button.
    LoginToolBar loginToolBar = null;

    // Status bar at the bottom of the page.
    StatusPanel statusPanel = new StatusPanel();

    // Ebay bidding activity log window.
    ActivityLogPanel activityLogPanel = new ActivityLogPanel();

    // Auction list.
    AuctionTablePanel auctionTablePanel = new AuctionTablePanel();

    // Main frame objects visibility flags.
    boolean toolBarVisible = true;
    /**
     * Visibility flags are read from Preferences in restoreSettings, applied to the components in
     * createMenuBar, changed by the View menu check boxes and written back in saveSettings.
     */
    boolean logWindowVisible = true;
    boolean statusBarVisible = true;
    /**
     * Holds the table and the log; it is taken out of contentPanel while the log window is hidden,
     * but saveSettings still reads its divider location.
     */
    JSplitPane splitPane = null;

    // Container for swing components to be placed on the main frame.
    JPanel contentPanel = new JPanel(new BorderLayout());

    // Dialog with the about box.
    AboutDialog aboutDialog = null;

    /**
     * Order matters here: splitPane must exist before restoreSettings sets its divider, and
     * restoreSettings must run before createMenuBar, which applies the restored visibility flags.
     */
    public BidAgentMainFrame() {
        super(TITLE);

        this.setIconImage(messages.getImage("logo.png"));

        // Initialize app_state observable and register observer.
        AppState.getInstance().addObserver(this);

        // Register class as Update Checker listener.
        UpdateChecker.getInstance().addListener(this);

        // Client listener records completion of the login handshake.
        auctionEngine.addLoginListener(this);

        // Create toolbar with the login button.
        loginToolBar = new LoginToolBar();

        // Closing the window goes through exitApplication, so settings and auctions are saved
        // before System.exit.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                exitApplication();
            }
        });

        getContentPane().setLayout(new BorderLayout());

        // Create and configure status bar.
        contentPanel.add(statusPanel, BorderLayout.SOUTH);

        // Address bar along the top of contentPanel: a label, the link field and a Go button.
        JPanel linkEditPanel = new JPanel(new BorderLayout());
        linkEditPanel.add(new JLabel(messages.getString("address")), BorderLayout.WEST);

        final JTextField linkField = new JTextField();

        // Select the whole address when the field gains focus.
        linkField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent ev) {
                linkField.selectAll();
            }
        });

        // Shared by Enter in the field and by the Go button; it reads the field text on a new
        // thread at priority 4, below the normal 5, so the event thread returns at once while
        // openAuctionUrl and the engine load the auction.
        ActionListener goHandler = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                new Thread() {
                    public void run() {
                        this.setPriority(4);

                        openAuctionUrl(linkField.getText());
                    }
                }.start();
            }
        };

        linkField.addActionListener(goHandler);

        // The popup menu is captured by the mouse listener that createContextMenu installs on the
        // field.
        createContextMenu(linkField);

        JButton goButton = new JButton(messages.getString("go_button"));
        goButton.addActionListener(goHandler);
        linkEditPanel.add(linkField, BorderLayout.CENTER);
        linkEditPanel.add(goButton, BorderLayout.EAST);

        linkEditPanel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));

        contentPanel.add(linkEditPanel, BorderLayout.NORTH);

        // The table panel hears auction changes and login status from the engine directly.
        auctionEngine.addAuctionListener(auctionTablePanel);

        // Client listener records completion of the login handshake.
        auctionEngine.addLoginListener(auctionTablePanel);

        // Registers this frame with the table panel; onBidPlaced, onUpdated, onBidCancelled and
        // onDeleted each pass their arguments straight to the engine.
        auctionTablePanel.addBidListener(this);

        // Table on top, activity log below; createMenuBar takes the table out of the pane again
        // when the log is hidden.
        splitPane = new JSplitPane(
                JSplitPane.VERTICAL_SPLIT,
                auctionTablePanel,
                activityLogPanel
        );

        // Overwritten in restoreSettings by the saved divider location when one exists.
        splitPane.setDividerLocation(DEFAULT_DIVIDER_LOCATION);

        contentPanel.add(splitPane, BorderLayout.CENTER);

        getContentPane().add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(loginToolBar, BorderLayout.PAGE_START);

        // LoginToolBar listener records 'login'/'logout' events from the tool bar.
        loginToolBar.addListener(this);

        // Client listener records data for the auction list.
        auctionEngine.addAuctionListener(loginToolBar);

        // Reads Preferences into the frame, the LoginDialog and the engine, and loads saved
        // auction data; an IOException shows an error dialog and construction continues.
        restoreSettings();

        // Create and configure login dialog.
        LoginDialog loginDialog = LoginDialog.getInstance(this);

        // Fills the login dialog's site list from the engine; the chosen index is later passed to
        // selectSite.
        loginDialog.setItems(auctionEngine.getSiteNames());

        // Create and add main menu with its submenus.
        setJMenuBar(createMenuBar());

        // Background update check at priority 2: only bits 8 to 15 of each version are compared,
        // so against 0x00010000 (third part 0) a fetched 0x00010100 gives 1 > 0 and shows the
        // dialog, while 0x00020000 gives 0 and does not.
        new Thread() {
            public void run() {
                this.setPriority(2);

                if (((UpdateChecker.getInstance().fetchVersion() & 0x0000ff00) >> 8) >
                        ((VERSION_CODE & 0x0000ff00) >> 8)) {
                    showCriticalUpdateDialog();
                }
            }
        }.start();

        setVisible(true);

        // Starts the first login as soon as the frame is shown; onLogin does not read its
        // event argument, so null is passed.
        onLogin(null);
    }

    /**
     * Warning dialog shared by the startup check and onUpdateAvailable.
     */
    private void showCriticalUpdateDialog() {
        JOptionPane.showMessageDialog(this, messages.getString("critical_update_msg"),
                messages.getString("critical_update_title"), JOptionPane.WARNING_MESSAGE);
    }

    /*
    * Handler for the Exit menu item from the File menu.
    */
    private void exitApplication() {
        // Save settings to preferences registry and exit the main
        // form by terminating the application running on the JVM.
        saveSettings();

        // Ends the JVM even when saveSettings has just shown a write error.
        System.exit(0);
    }

    /*
    * Open the auction at the given address.
    */
    private void openAuctionUrl(String link) {
        // Blank or whitespace-only input does nothing.
        if (link.trim().length() == 0) {
            return;
        }

        if (false == link.startsWith("http://") && false == link.startsWith("https://")) {
            link = "http://" + link;
        }

        // Only links that contain this lowercase substring go to the engine; any other link shows
        // the not-an-auction error together with the normalised link.
        if (link.indexOf("ebay") >= 0) {
            try {
                auctionEngine.reloadAuction(link);
            } catch (Exception ex) {
                // Errors are told apart by message text: a null message only prints the trace,
                // messages that equal or start with the listed resource strings are shown to the
                // user, and all others are printed.
                if (null == ex.getMessage()) {
                    ex.printStackTrace();
                } else if (ex.getMessage().equals(messages.getString("not_supported_ebay_site")) ||
                        ex.getMessage().startsWith(messages.getString("auction_placed_bids_error")) ||
                        ex.getMessage().startsWith(messages.getString("auction_end_error"))) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(),
                            messages.getString("url_error_title"), JOptionPane.ERROR_MESSAGE);
                } else if (ex.getMessage().startsWith(messages.getString("auction_money_error1"))) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(),
                            messages.getString("url_error_title"), JOptionPane.ERROR_MESSAGE);
                } else {
                    ex.printStackTrace();
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, messages.getString("not_auction_url") + '\n' +
                            link,
                    messages.getString("url_error_title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Removal events need no handling in the frame; the table panel is registered with the engine
     * itself.
     */
    public void onAuctionRemoved(ClientEvent ev) {
    }

    /*
    * Notify the engine that the auction was removed.
    */
    public void onDeleted(String url) {
        // Forwards a deletion from the table to the engine, keyed by the auction URL.
        auctionEngine.notifyAuctionRemoved(url);
    }

    /*
    * Show the user in the title when the user is logged in.
    */
    public void update(Observable observable, Object obj) {
        // The title changes only while the user is logged in; logging out leaves the last title
        // in place.
        if (((AppState) observable).isLoggedIn()) {
            // Appends the engine's user name to the base title each time AppState notifies while
            // logged in; the cast holds because the shown code registers this frame only with
            // AppState.
            setTitle(TITLE + " " + messages.getString("user") + ": " + auctionEngine.getUserName());
        }
    }

    /*
    * Update the auction with the given id.
    */
    public void onUpdated(String url) {
        // Asks the engine to refresh one auction, keyed by its URL.
        auctionEngine.updateAuction(url);
    }

    /*
    * Cancel the bid for the given auction.
    */
    public void onBidCancelled(String url) {
        // Passes the cancel request for the auction URL to the engine.
        auctionEngine.cancelBid(url);
    }

    /*
    * Build the main menu bar.
    */
    private JMenuBar createMenuBar() {
        final JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu(messages.getString("file_menu"));
        // Mnemonics and accelerators use the first character of each localized key string, so
        // every one of these resources must be non-empty; accelerators pair that character with
        // Ctrl.
        fileMenu.setMnemonic((int) messages.getString("file_menu_ak").charAt(0));

        JMenu viewMenu = new JMenu(messages.getString("view_menu"));
        viewMenu.setMnemonic((int) messages.getString("view_menu_ak").charAt(0));

        JMenu helpMenu = new JMenu(messages.getString("help_menu"));
        helpMenu.setMnemonic((int) messages.getString("help_menu_ak").charAt(0));

        JMenuItem loginItem = new JMenuItem(messages.getString("login"));
        loginItem.setAccelerator(KeyStroke.getKeyStroke(messages.getString("file_login_menuitem_ak").charAt(0), ActionEvent.CTRL_MASK));

        // Add menu handler for the Login menu item.
        loginItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {

                // The toolbar button stays disabled while the login runs; performLogin re-enables
                // it on cancel, and otherwise onStatusChanged or onStatusReset turn it back on.
                loginToolBar.setLoginEnabled(false);

                new Thread() {
                    public void run() {
                        performLogin();
                    }
                }.start();
            }
        });

        JMenuItem logoutItem = new JMenuItem(messages.getString("logout"));
        logoutItem.setAccelerator(KeyStroke.getKeyStroke(messages.getString("file_logout_menuitem_ak").charAt(0), ActionEvent.CTRL_MASK));

        logoutItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {

                // Same disabling as for login; only onStatusChanged or onStatusReset turn the
                // button back on after logout.
                loginToolBar.setLoginEnabled(false);

                new Thread() {
                    public void run() {
                        performLogout();
                    }
                }.start();
            }
        });

        JMenuItem exitMenuItem = new JMenuItem(messages.getString("file_menuitem_exit"));
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(messages.getString("file_exit_menuitem_ak").charAt(0), ActionEvent.CTRL_MASK));

        JCheckBoxMenuItem statusBarMenuItem = new JCheckBoxMenuItem(messages.getString("view_menuitem_statusbar"));
        statusBarMenuItem.setAccelerator(KeyStroke.getKeyStroke(messages.getString("view_statusbar_ak").charAt(0), ActionEvent.CTRL_MASK));

        JCheckBoxMenuItem toolBarMenuItem = new JCheckBoxMenuItem(messages.getString("view_menuitem_toolbar"));
        toolBarMenuItem.setAccelerator(KeyStroke.getKeyStroke(messages.getString("view_toolbar_ak").charAt(0), ActionEvent.CTRL_MASK));

        JCheckBoxMenuItem logWindowMenuItem = new JCheckBoxMenuItem(messages.getString("view_menuitem_logwin"));
        logWindowMenuItem.setAccelerator(KeyStroke.getKeyStroke(messages.getString("view_logwin_ak").charAt(0), ActionEvent.CTRL_MASK));

        JMenuItem aboutMenuItem = new JMenuItem(messages.getString("help_menuitem_about"));
        aboutMenuItem.setAccelerator(KeyStroke.getKeyStroke(messages.getString("help_about_menuitem_ak").charAt(0), ActionEvent.CTRL_MASK));

        fileMenu.add(loginItem);
        fileMenu.add(logoutItem);
        fileMenu.addSeparator();
        fileMenu.add(exitMenuItem);

        viewMenu.add(toolBarMenuItem);
        viewMenu.add(logWindowMenuItem);
        viewMenu.add(statusBarMenuItem);

        // Applies the flags restored by restoreSettings before any handler is attached, so the
        // check marks and the components agree at startup.
        statusBarMenuItem.setSelected(statusBarVisible);

        if (false == statusBarVisible) {
            statusPanel.setVisible(false);
        }

        toolBarMenuItem.setSelected(toolBarVisible);

        if (false == toolBarVisible) {
            loginToolBar.setVisible(false);
        }

        logWindowMenuItem.setSelected(logWindowVisible);

        if (false == logWindowVisible) {
            logWindowVisible = false;

            // Starts with the table directly in contentPanel; the toggle handler's remembered
            // divider then starts at DEFAULT_DIVIDER_LOCATION rather than the saved value.
            contentPanel.remove(splitPane);
            contentPanel.add(auctionTablePanel, BorderLayout.CENTER);
        }

        helpMenu.add(aboutMenuItem);

        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                exitApplication();
            }
        });

        toolBarMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (((JCheckBoxMenuItem) ev.getSource()).isSelected()) {
                    toolBarVisible = true;

                    loginToolBar.setVisible(true);
                } else {
                    toolBarVisible = false;

                    loginToolBar.setVisible(false);
                }
            }
        });

        logWindowMenuItem.addActionListener(new ActionListener() {
            // Per-handler memory of the divider while the log is hidden, so showing the log again
            // restores the user's split.
            int dividerLocation = DEFAULT_DIVIDER_LOCATION;

            public void actionPerformed(ActionEvent ev) {
                if (((JCheckBoxMenuItem) ev.getSource()).isSelected()) {
                    logWindowVisible = true;

                    contentPanel.remove(auctionTablePanel);

                    // Adding auctionTablePanel to contentPanel took it out of the split pane, since
                    // a component has one parent, so it must be put back before the pane is shown.
                    splitPane.setLeftComponent(auctionTablePanel);

                    splitPane.setDividerLocation(dividerLocation);

                    contentPanel.add(splitPane, BorderLayout.CENTER);

                    // Lays contentPanel out again after the components are swapped.
                    validate();
                } else {
                    logWindowVisible = false;

                    // Captured before removal so the next show can restore it.
                    dividerLocation = splitPane.getDividerLocation();

                    contentPanel.remove(splitPane);

                    contentPanel.add(auctionTablePanel, BorderLayout.CENTER);

                    validate();
                }
            }
        });

        statusBarMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (((JCheckBoxMenuItem) ev.getSource()).isSelected()) {
                    statusBarVisible = true;

                    statusPanel.setVisible(true);
                } else {
                    statusBarVisible = false;

                    statusPanel.setVisible(false);
                }
            }
        });

        aboutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (null == aboutDialog) { // Lazy dialog creation.
                    aboutDialog = new AboutDialog(BidAgentMainFrame.this);
                }

                // The one dialog is reused and re-centred over the frame on each open.
                aboutDialog.setLocationRelativeTo(BidAgentMainFrame.this);
                aboutDialog.setVisible(true);
            }
        });


        menuBar.add(fileMenu);
        menuBar.add(viewMenu);
        menuBar.add(helpMenu);

        return menuBar;
    }

    /**
     * Builds a Cut, Copy, Paste, Delete and Select All popup for one text component and shows it
     * on a middle or right click.
     */
    private JPopupMenu createContextMenu(final JTextComponent component) {
        final JPopupMenu contextMenu = new JPopupMenu();

        final JMenuItem cutMenuItem = new JMenuItem(messages.getString("cut"));

        cutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                component.cut();
            }
        });

        final JMenuItem copyMenuItem = new JMenuItem(messages.getString("copy"));

        copyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                component.copy();
            }
        });

        final JMenuItem pasteMenuItem = new JMenuItem(messages.getString("paste"));

        pasteMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                component.paste();
            }
        });

        final JMenuItem deleteMenuItem = new JMenuItem(messages.getString("delete"));

        deleteMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                String selection = component.getSelectedText();
                String content = component.getText();
                int start = component.getSelectionStart();
                // Deletes the selection without touching the clipboard, e.g. abcdef with cd
                // selected from 2 gives ab + ef = abef; the item is enabled only while a selection
                // exists, so selection is non-null here.
                component.setText(content.substring(0, start) + content.substring(start + selection.length()));
            }
        });

        final JMenuItem selectAllMenuItem = new JMenuItem(messages.getString("select_all"));

        selectAllMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                component.select(0, component.getText().length());
            }
        });

        contextMenu.add(cutMenuItem);
        contextMenu.add(copyMenuItem);
        contextMenu.add(pasteMenuItem);
        contextMenu.add(deleteMenuItem);
        contextMenu.addSeparator();
        contextMenu.add(selectAllMenuItem);

        component.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent ev) {
                // Item states are refreshed on each popup: Cut, Copy and Delete need a selection,
                // Paste is always enabled, and Select All is enabled only when something is left
                // unselected, so abc with abc selected disables it, and so does empty text.
                if ((ev.getButton() == MouseEvent.BUTTON2) || (ev.getButton() == MouseEvent.BUTTON3)) {
                    cutMenuItem.setEnabled((null != component.getSelectedText()));
                    copyMenuItem.setEnabled((null != component.getSelectedText()));
                    deleteMenuItem.setEnabled((null != component.getSelectedText()));
                    selectAllMenuItem.setEnabled(((null != component.getSelectedText()) && (component.getSelectedText().length() < component.getText().length())) ||
                            ((null == component.getSelectedText()) && (component.getText().length() > 0)));

                    contextMenu.show(ev.getComponent(), ev.getX(), ev.getY());
                }
            }
        });

        return contextMenu;
    }

    /**
     * Restore application settings from Preferences.
     */
    private void restoreSettings() {
        // Restore main frame display settings.
        int left = (Toolkit.getDefaultToolkit().getScreenSize().width - DEFAULT_WIDTH) / 2;
        // Centers a default-size window, e.g. a 1280x1024 screen gives left (1280-800)/2 = 240 and
        // top (1024-600)/2 = 212; the saved leftp, topp, width and height override these.
        int top = (Toolkit.getDefaultToolkit().getScreenSize().height - DEFAULT_HEIGHT) / 2;

        // Center the window as a default case.
        this.setBounds(preferences.getInt("leftp", left),
                preferences.getInt("topp", top), preferences.getInt("width", DEFAULT_WIDTH),
                preferences.getInt("height", DEFAULT_HEIGHT));

        LoginDialog loginDialog = LoginDialog.getInstance(this);

        // Restores the last user name and site index; no password is read from Preferences.
        loginDialog.setUsername(preferences.get("username", EMPTY_STRING));
        loginDialog.setSelectedIndex(preferences.getInt("selserv", 0));

        // A saved clock offset, default 0, goes to the engine's time source; onZoneCorrection
        // changes it and saveSettings stores it.
        auctionEngine.getTimeSource().setUserOffset(preferences.getLong("timezone_offset", 0));

        splitPane.setDividerLocation(preferences.getInt("divider_location", DEFAULT_DIVIDER_LOCATION));

        // Only stores the flags here; createMenuBar applies them to the components.
        toolBarVisible = preferences.getBoolean("view_toolbar", true);
        logWindowVisible = preferences.getBoolean("view_log_win", true);
        statusBarVisible = preferences.getBoolean("view_statusbar", true);

        try {
            auctionEngine.loadData(true);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, messages.getString("io_error_r") + ' ' +
                            ex.getMessage(),
                    messages.getString("io_error_title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    public void onUpdateAvailable(UpdateEvent ev) {
        // A version of 0 is ignored; otherwise the same third-part comparison as the startup check
        // decides whether to warn.
        if (0 == ev.getVersion()) {
            return;
        }

        int version = (ev.getVersion() & 0x0000ff00) >> 8;

        if (version > ((VERSION_CODE & 0x0000ff00) >> 8)) {
            showCriticalUpdateDialog();
        }
    }

    public void onReset(com.velvitro.event.StatusEvent ev) {
        // Reached when LoginToolBar relays a TimePanel reset to its listeners.
        auctionEngine.getTimeSource().syncAsync();
    }

    public void onZoneCorrection(long offset) {
        // Zone correction relayed from the TimePanel by LoginToolBar; the offset is stored under
        // timezone_offset on exit.
        auctionEngine.getTimeSource().setUserOffset(offset);
    }

    public void onBidPlaced(DataEvent ev) {
        // Forwards the table's bid data to the engine unchanged.
        auctionEngine.placeBid(ev.getUrl(), ev.getBidBefore(), ev.getBidAmount());
    }

    /**
     * Save application settings to Preferences.
     */
    private void saveSettings() {
        // Each write uses the same key and type that restoreSettings reads.
        preferences.putInt("leftp", this.getLocation().x);
        preferences.putInt("topp", this.getLocation().y);
        preferences.putInt("width", this.getSize().width);
        preferences.putInt("height", this.getSize().height);

        LoginDialog loginDialog = LoginDialog.getInstance(this);

        preferences.put("username", loginDialog.getUsername());
        preferences.putInt("selserv", loginDialog.getSelectedIndex());

        preferences.putLong("timezone_offset", auctionEngine.getTimeSource().getUserOffset());

        // Read even while the split pane is detached, so the value kept is the pane's last
        // divider.
        preferences.putInt("divider_location", splitPane.getDividerLocation());

        preferences.putBoolean("view_toolbar", toolBarVisible);
        preferences.putBoolean("view_log_win", logWindowVisible);
        preferences.putBoolean("view_statusbar", statusBarVisible);

        try {
            // A write failure is reported but does not stop the exit that follows.
            auctionEngine.saveAuctions(true);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, messages.getString("io_error_w") + ' ' +
                            ex.getMessage(),
                    messages.getString("io_error_title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    public void onAuctionChanged(ClientEvent ev) {
    }

    /*
    * Update login menu items and login toolbar button on login events received.
    */
    public void onStatusChanged(StatusEvent ev) {
        // Any status event ends the wait begun by a login or logout click; updateLoginState swaps
        // the icon only when the flag is true.
        loginToolBar.setLoginEnabled(true);

        loginToolBar.updateLoginState(ev.getFlag());

        if (false == ev.getFlag()) {// Show the login dialog again when the flag is not set.
            new Thread() {
                public void run() {
                    // Runs on its own thread so the caller is not held; when the dialog is
                    // confirmed it repeats performLogin's site selection and login.
                    if (LoginDialog.getInstance(BidAgentMainFrame.this).showLoginDialog(true)) {
                        auctionEngine.selectSite(LoginDialog.getInstance(BidAgentMainFrame.this).getSelectedIndex());
                        auctionEngine.login(LoginDialog.getInstance(BidAgentMainFrame.this).getUsername(), LoginDialog.getInstance(BidAgentMainFrame.this).getPassword());
                    }
                }
            }.start();
        }
    }

    public void onStatusReset(StatusEvent ev) {
        // Same button refresh as onStatusChanged, without reopening the login dialog.
        loginToolBar.setLoginEnabled(true);

        loginToolBar.updateLoginState(ev.getFlag());
    }

    /*
    * Perform system login activity.
    */
    public void performLogin() {
        // The site is selected before login so the credentials go to it; cancelling the dialog
        // re-enables the toolbar button that the caller disabled.
        if (LoginDialog.getInstance(this).showLoginDialog(false)) {
            auctionEngine.selectSite(LoginDialog.getInstance(this).getSelectedIndex());
            auctionEngine.login(LoginDialog.getInstance(this).getUsername(), LoginDialog.getInstance(this).getPassword());
        } else {
            loginToolBar.setLoginEnabled(true);
        }
    }

    /*
    * Start the login in a background thread.
    */
    public void onLogin(com.velvitro.event.StatusEvent ev) {
        // Called from the toolbar's login click and once at startup; the dialog and the login run
        // off the event thread.
        new Thread() {
            public void run() {
                // Login steps.
                performLogin();
            }
        }.start();
    }

    /*
    * Perform system logout activity.
    */
    public void performLogout() {
        auctionEngine.logout();
    }

    /*
    * Start the logout in a background thread.
    */
    public void onLogout(com.velvitro.event.StatusEvent ev) {
        // Called from the toolbar's logout click; the button stays disabled until a status event
        // re-enables it.
        new Thread() {
            public void run() {
                // Logout steps.
                performLogout();
            }
        }.start();
    }

    /**
     * Required by the listener interface; record updates need no handling in the frame.
     */
    public void onRecordsUpdated(long[] uids, String file) {

    }

    /**
     * Application entry point.
     *
     * @param args command line arguments.
     */
    public static void main(String[] args) {
        // Must run before any frame or dialog is built to take effect for them.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);

        // Without an accepted license, main returns and no window is built. The frame is built on
        // the event thread and shows itself.
        if (LicenseDialog.hasAcceptedLicense()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    new BidAgentMainFrame();
                }
            });
        }
    }
}
