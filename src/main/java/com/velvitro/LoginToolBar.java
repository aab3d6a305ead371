package com.velvitro;

import com.velvitro.event.TaskListener;
import com.velvitro.event.TimerListener;
import com.velvitro.event.ToolBarEvent;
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
 * TimePanel timer callbacks to the registered TaskListeners, in registration order.
 */
public class LoginToolBar extends JToolBar implements ClientListener, ActionListener, TimerListener {
    TimePanel statusPanel = null;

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
        statusPanel = new TimePanel();
        this.add(loginButton);
        this.addSeparator();
        this.add(statusPanel);

        statusPanel.addTimerListener(this);
    }

    /*
    * Handle login/logout toolbar button click event.
    */
    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource().equals(loginButton)) {

            ToolBarEvent sev = new ToolBarEvent(this);

            // The icon instance encodes the state: loginIcon shown means logged out.
            if (loginButton.getIcon().equals(loginIcon)) {// If current state is logged out.

                // The button stays disabled until a listener calls setLoginEnabled(true).
                loginButton.setEnabled(false);

                // Propagate notification.
                for (int i = 0; i < listeners.size(); i++) {
                    ((TaskListener) listeners.get(i)).onConnected(sev);
                }
            } else {// Current login state is logged in.

                loginButton.setEnabled(false);

                // Propagate notification.
                for (int i = 0; i < listeners.size(); i++) {
                    ((TaskListener) listeners.get(i)).onDisconnected(sev);
                }
            }
        }
    }

    /*
    * Propagate event to all listeners of this class.
    */
    public void onReset() {
        ToolBarEvent sev = new ToolBarEvent(this);

        for (int i = 0; i < listeners.size(); i++) {
            ((TaskListener) listeners.get(i)).onError(sev);
        }
    }

    /*
    * Propagate event to all listeners of this class.
    */
    public void onDelay(long timeDelta) {
        ToolBarEvent sev = new ToolBarEvent(this);

        for (int i = 0; i < listeners.size(); i++) {
            ((TaskListener) listeners.get(i)).onProgress(timeDelta);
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
    public void addListener(TaskListener listener) {
        // Listeners are stored untyped and cast back to TaskListener when events are relayed.
        listeners.add(listener);
    }

    /*
    * Pass the event on to the time panel.
    */
    public void onClientUpdated(ClientEvent ev) {
        statusPanel.onClientUpdated(ev);
    }

    public void onClientDisconnected(ClientEvent ev) {
    }
}
