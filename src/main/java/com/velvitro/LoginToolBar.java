package com.velvitro;

import com.velvitro.event.StatusEvent;
import com.velvitro.event.StatusListener;
import com.velvitro.event.TimerListener;
import com.ixrora.core.listener.ClientEvent;
import com.ixrora.core.listener.ClientListener;
import com.ixrora.core.text.ResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Toolbar holding the login/logout button and a TimePanel. It relays button clicks and the
 * TimePanel timer callbacks to the registered StatusListeners, in registration order.
 */
public class LoginToolBar extends JToolBar implements ClientListener, ActionListener, TimerListener {
    TimePanel timePanel = null;

    JButton loginButton = new JButton();

    ImageIcon loginIcon = null,
            logoutIcon = null;

    ResourceManager messages = ResourceManager.getInstance();

    ArrayList listeners = new ArrayList();

    public LoginToolBar() {
        loginIcon = new ImageIcon(messages.getImage("login.png"));
        logoutIcon = new ImageIcon(messages.getImage("logout.png"));

        loginButton.setIcon(loginIcon);
        loginButton.setToolTipText(messages.getString("login"));
        loginButton.addActionListener(this);
        timePanel = new TimePanel();
        this.add(loginButton);
        this.addSeparator();
        this.add(timePanel);

        timePanel.addTimerListener(this);
    }

    /*
    * Handle login/logout toolbar button click event.
    */
    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource().equals(loginButton)) {

            StatusEvent sev = new StatusEvent(this);

            // The icon instance encodes the state: loginIcon shown means logged out.
            if (loginButton.getIcon().equals(loginIcon)) {// If current state is logged out.

                // The button stays disabled until a listener calls setLoginEnabled(true).
                loginButton.setEnabled(false);

                // Propagate notification.
                for (int i = 0; i < listeners.size(); i++) {
                    ((StatusListener) listeners.get(i)).onLogin(sev);
                }
            } else {// Current login state is logged in.

                loginButton.setEnabled(false);

                // Propagate notification.
                for (int i = 0; i < listeners.size(); i++) {
                    ((StatusListener) listeners.get(i)).onLogout(sev);
                }
            }
        }
    }

    /*
    * Propagate event to all listeners of this class.
    */
    public void onReset() {
        StatusEvent sev = new StatusEvent(this);

        for (int i = 0; i < listeners.size(); i++) {
            ((StatusListener) listeners.get(i)).onReset(sev);
        }
    }

    /*
    * Propagate event to all listeners of this class.
    */
    public void onZoneCorrection(long offset) {
        for (int i = 0; i < listeners.size(); i++) {
            ((StatusListener) listeners.get(i)).onZoneCorrection(offset);
        }
    }

    /*
    * Enable or disable the login toolbar button.
    */
    public void setLoginEnabled(boolean isLoginEnabled) {
        loginButton.setEnabled(isLoginEnabled);
    }

    /*
    * Repaint toolbar button to indicate the currently appropriate operation.
    */
    public void updateLoginState(boolean isLoggedIn) {
        // A true flag swaps the icon and tooltip to the opposite state; a false flag leaves them
        // unchanged.
        if (isLoggedIn) {
            if (loginButton.getIcon().equals(loginIcon)) {
                loginButton.setIcon(logoutIcon);
                loginButton.setToolTipText(messages.getString("logout"));
            } else {
                loginButton.setIcon(loginIcon);
                loginButton.setToolTipText(messages.getString("login"));
            }
        }
    }

    /*
    * Register a listener for login/logout events.
    */
    public void addListener(StatusListener listener) {
        // Listeners are stored untyped and cast back to StatusListener when events are relayed.
        listeners.add(listener);
    }

    /*
    * Pass the event on to the time panel.
    */
    public void onAuctionChanged(ClientEvent ev) {
        timePanel.onAuctionChanged(ev);
    }

    public void onAuctionRemoved(ClientEvent ev) {
    }
}
