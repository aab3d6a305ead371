/*
 * Holds login data between prompts and shows a modal option pane that asks for a username, a
 * password and an account from a combo box. The first getInstance call creates the single shared
 * instance. Callers set the items, the selected index and the username before showLoginDialog,
 * then read the values back after it returns true.
 */
package com.velvitro;

import com.ixrora.core.text.ResourceManager;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog {

	JFrame parentFrame = null;

	/**
	 * Shared instance; the parent passed on later getInstance calls is ignored, so the first frame
	 * stays the owner.
	 */
	static LoginDialog instance = null;

	String username = "";

	String password = "";

	/**
	 * Choices for the account combo; selectedIndex has to lie within this array when
	 * showLoginDialog runs, because it is applied straight to the new combo.
	 */
	String[] items = new String[0];

	int selectedIndex = 0;

	ResourceManager messages = ResourceManager.getInstance();

	private LoginDialog(JFrame parent) {
		this.parentFrame = parent;
	}

	static LoginDialog getInstance(JFrame parent) {
		if (null == instance) {
			instance = new LoginDialog(parent);
		}
		return instance;

	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setItems(String[] items) {
		this.items = items;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean showLoginDialog(boolean isLoginError) {
		final JTextField usernameField = new JTextField(username);
		final JPasswordField passwordField = new JPasswordField();

		final JComboBox accountId = new JComboBox(items);
		accountId.setSelectedIndex(selectedIndex);

		// The helper thread yields once and then asks for focus on the password field while the
		// option pane is opening, so the password field is targeted rather than the prefilled
		// username.
		Thread t = new Thread() {
			@Override
			public void run() {
				Thread.yield();
				passwordField.requestFocus();
			}
		};
		t.start();

		// Blocks until the pane closes. isLoginError switches both the title key and the icon;
		// true gives err_login with the error icon.
		int res = JOptionPane.showOptionDialog(parentFrame, new Object[] {
				messages.getString("username"), usernameField,
				messages.getString("password"), passwordField, accountId, },
				isLoginError ? messages.getString("err_login") : messages.getString("login"),
				JOptionPane.OK_CANCEL_OPTION,
				isLoginError ? JOptionPane.ERROR_MESSAGE
						: JOptionPane.QUESTION_MESSAGE, null, null, null);

		// The stored username and password stay unchanged in both cases.
		if (res == JOptionPane.CLOSED_OPTION || res == JOptionPane.CANCEL_OPTION) { // we clicked the x or cancel
			return false;
		}

		// Any other result, such as OK, commits all three values from the widgets.
		username = usernameField.getText();
		password = new String(passwordField.getPassword());
		selectedIndex = accountId.getSelectedIndex();
		return true;
	}



}
