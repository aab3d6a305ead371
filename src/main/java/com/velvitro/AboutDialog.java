/*
 * Builds a modal dialog with a logo and version header holding a clickable homepage link, a
 * scrollable licence text loaded from a resource, and a version box. The constructor registers the
 * dialog with UpdateChecker, and each later onUpdateAvailable call replaces the version box text
 * with the message carried by the event. The OK button only hides the dialog, so the same instance
 * and its registration can be shown again.
 */
package com.velvitro;

import com.ebay.connector.BrowserFrame;
import com.ixrora.core.net.UpdateChecker;
import com.ixrora.core.net.model.UpdateEvent;
import com.ixrora.core.net.model.UpdateListener;
import com.ixrora.core.text.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

@SuppressWarnings("serial")
public class AboutDialog extends JDialog implements UpdateListener {
	/**
	 * Folder prefix joined to the localized value of license_file to form the resource path of the
	 * licence text.
	 */
	static final String LICENSES_DIR = "licenses/";

	ResourceManager messages = ResourceManager.getInstance();

	private String versionText = null;

	JEditorPane versionPane = null;

	public AboutDialog(Frame owner) {
		super(owner, true);

		// Starts from the version string UpdateChecker holds at construction time;
		// onUpdateAvailable later overwrites it with the event message.
		versionText = "<center>" + "BidNobble V. "
				+ UpdateChecker.getInstance().getVersionString() + "</center>";

		UpdateChecker.getInstance().addListener(this);
		JPanel contentPane = new JPanel(new BorderLayout(15, 15));

		setTitle(messages.getString("about_dialog_title"));

		setSize(400, 550);

		setResizable(false);

		Border etched = BorderFactory.createEtchedBorder();

		JPanel creatorPane = new JPanel(new BorderLayout(10, 10));

		String creatorLabelText = "<center>" + "<img src=\""
				+ messages.getResourceUrl("images/logo.png") + "\"></img><br>"
				+ BidAgentMainFrame.VERSION_STRING + "<br>"
				+ "(C) 2005 - John Doe" + "<br>" + messages.getString("homepage")
				+ ": <a href=\"http://www.auction-agent.example\">"
				+ "www.auction-agent.example</a>" + "</center>";

		JEditorPane creatorLabel = new JEditorPane("text/html", creatorLabelText);
		// Only ACTIVATED events (clicks) act; hover enter and exit events are ignored. When
		// os.name starts with Windows, the URL goes to rundll32 through Runtime.exec; on any other
		// or unknown system it is passed to BrowserFrame.openPage.
		creatorLabel.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					String url = e.getURL().toExternalForm();

					String operatingSystem = System.getProperty("os.name");
					if (operatingSystem != null
							&& operatingSystem.startsWith("Windows")) {
						String cmd = "rundll32 url.dll,FileProtocolHandler "
								+ url;
						try {
							java.lang.Runtime.getRuntime().exec(cmd);
						} catch (IOException e1) {
							// A failed launch is only printed; the dialog stays open and nothing
							// is retried.
							e1.printStackTrace();
						}
					} else {
						BrowserFrame.openPage(url);
					}
				}
			}
		});

		creatorLabel.setEditable(false);
		// Giving the non-editable pane the dialog background makes it look like a plain label.
		creatorLabel.setBackground(this.getBackground());

		// The empty Containers in NORTH and SOUTH make the 10-pixel layout gaps appear above and
		// below the header text.
		creatorPane.add(new Container(), BorderLayout.NORTH);
		creatorPane.add(new Container(), BorderLayout.SOUTH);
		creatorPane.add(creatorLabel, BorderLayout.CENTER);
		creatorPane.setBorder(etched);
		contentPane.add(creatorPane, BorderLayout.NORTH);

		URL license = messages.getResourceUrl(LICENSES_DIR + messages.getString("license_file"));
		JEditorPane licenseTextEditor = null;
		try {
			licenseTextEditor = new JEditorPane(license);
		} catch (IOException e) {
			e.printStackTrace();
			// the box still opens, without the licence text
			licenseTextEditor = new JEditorPane();
		}
		licenseTextEditor.setEditable(false);
		licenseTextEditor.setBackground(this.getBackground());

		JScrollPane licenseScroll = new JScrollPane(licenseTextEditor);
		licenseTextEditor.setBorder(BorderFactory.createLoweredBevelBorder());
		licenseScroll.setBorder(BorderFactory.createTitledBorder(etched,
				messages.getString("license")));

		contentPane.add(licenseScroll, BorderLayout.CENTER);

		JPanel okPanel = new JPanel(new BorderLayout(15, 15));

		JPanel verPanel = new JPanel(new BorderLayout());
		verPanel.setBorder(BorderFactory.createTitledBorder(etched, messages
				.getString("latest_version")));

		versionPane = new JEditorPane("text/html", versionText);
		versionPane.setBackground(this.getBackground());

		verPanel.add(versionPane, BorderLayout.CENTER);
		okPanel.add(verPanel, BorderLayout.CENTER);

		JButton okButton = new JButton(messages.getString("ok_button"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Hides rather than disposes, so the dialog keeps its components and its
				// UpdateChecker registration for reuse.
				AboutDialog.this.setVisible(false);
			}
		});
		JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
		p.add(okButton);

		okPanel.add(p, BorderLayout.SOUTH);

		contentPane.add(okPanel, BorderLayout.SOUTH);

		// The four empty Containers make the 15-pixel gaps frame contentPane on every side.
		Container main = getContentPane();
		main.setLayout(new BorderLayout(15, 15));
		main.add(new Container(), BorderLayout.EAST);
		main.add(new Container(), BorderLayout.WEST);
		main.add(new Container(), BorderLayout.NORTH);
		main.add(new Container(), BorderLayout.SOUTH);
		main.add(contentPane, BorderLayout.CENTER);

	}

	/**
	 * Invoked by UpdateChecker; the event message replaces the version text in both the field and
	 * the displayed pane.
	 */
	public void onUpdateAvailable(UpdateEvent val) {
		versionText = "<center>" + "BidNobble V. " + val.getMessage()
				+ "</center>";
		versionPane.setText(versionText);
	}

}
