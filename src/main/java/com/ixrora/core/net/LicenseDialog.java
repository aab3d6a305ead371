/*
 * Shows the license text with accept and decline choices, and stores the choice in user
 * preferences under "license_version". hasAcceptedLicense builds a hidden dialog, and isAccepted
 * reads the stored value through loadAcceptedVersion. Only when that value is 0 does it show the
 * window on the Swing event thread and block on lock. It resumes when Continue or Exit stores 1 or
 * 0 and calls notifyAll. It returns true only for a stored value above 0.
 */
package com.ixrora.core.net;

import com.ixrora.core.text.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class LicenseDialog extends JFrame {
    private static final int WIDTH = 370;
    private static final int HEIGHT = 450;
    
    static final String LICENSE_DIR = "licenses/";
    
    /**
     * 1 once Continue is pressed, 0 after Exit or while undecided; read back from preferences at
     * start.
     */
    private int accepted;
    ResourceManager resources;
    Preferences preferences; 
    /**
     * Monitor shared by the button handlers, which call notifyAll, and loadAcceptedVersion, which
     * waits on it.
     */
    Object lock;
    
    public LicenseDialog () {
    	super(ResourceManager.getInstance().getString("license_agreement"));
        accepted = 0;
    	resources = ResourceManager.getInstance();
    	// The class is looked up once and kept in the static field; the preference node belongs to
    	// that class's package, and a missing class throws NoClassDefFoundError.
    	preferences = Preferences.userNodeForPackage(bidAgentMainFrameClass==null ? (bidAgentMainFrameClass = classForName("com.velvitro.BidAgentMainFrame")) : bidAgentMainFrameClass);
    	lock = new Object();

    	// Closing the window ends the whole process instead of releasing the waiting caller.
    	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    	setResizable(false);
    	// Centers the window, e.g. a 1280x800 screen gives x=(1280-370)/2=455 and
    	// y=(800-450)/2=175.
    	setBounds ((Toolkit.getDefaultToolkit().getScreenSize().width - WIDTH)/2, (Toolkit.getDefaultToolkit().getScreenSize().height - HEIGHT)/2, WIDTH, HEIGHT);
    	getContentPane().setLayout(new BorderLayout(15, 15));

    	Border border = 
    		BorderFactory.createEtchedBorder();
    	
    	JPanel mainPane = new JPanel(new BorderLayout(10,10));

    	// the viewer for the license text
    	URL link = resources.getResourceUrl(LICENSE_DIR + resources.getString("license_file"));
    	JEditorPane  editor = null;
		try {
			editor = new JEditorPane (link);
		} catch (IOException e) {
			e.printStackTrace();
		}
		editor.setEditable(false);
    	editor.setBackground(this.getBackground());
    	JScrollPane scrollable = new JScrollPane (editor);
    	editor.setBorder(BorderFactory.createLoweredBevelBorder());
    	
    	// put this inside a border
    	scrollable.setBorder(BorderFactory.createTitledBorder(border,resources.getString("license")));
    	mainPane.add(scrollable, BorderLayout.CENTER );
    	
    	// now the bottom part
    	
    	// we now build the radio buttons.
    	
    	// first of all, the sub pane with lic. agree etc,
    	JPanel lowerPanel = new JPanel (new BorderLayout(5,5) );

    	JRadioButton butt1 = new JRadioButton (resources.getString("i_accept_license"));
    	JRadioButton butt2 = new JRadioButton (resources.getString("i_do_not_accpet_license"));
        // Declining is preselected, which is why Continue starts disabled below.
        butt2.setSelected(true);
    	
    	ButtonGroup group = new ButtonGroup();
    	group.add(butt1);
    	group.add(butt2);
    	
    	// add this pane to the lower pane
    	JPanel interimPanel = new JPanel (new GridLayout (2,1,3,3));
	    interimPanel.add(butt1);
	    interimPanel.add(butt2);
    	
    	lowerPanel.add(interimPanel, BorderLayout.NORTH);
    	
    	// go forward? allowed when licence accepted
    	JButton continueb = new JButton (resources.getString("continue_button"));
    	continueb.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			// Storing 1 makes later starts return true at once without showing the dialog.
    			accepted = 1; 
		    	saveAcceptedVersion();
		    	setVisible(false);
		    	dispose(); 

		    	synchronized (lock) {
		    		lock.notifyAll();
		    	}
    		}
    		
    	});

    	continueb.setEnabled(false);
    	
    	JButton exitButton =  new JButton (resources.getString("exit_button"));
    	exitButton.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			// Storing 0 means the dialog appears again on the next start.
    			accepted = 0; 
		    	saveAcceptedVersion() ;
		    	setVisible(false);
		    	dispose(); 
		    	
		    	synchronized (lock) {
		    		lock.notifyAll();
		    	}
    		}
    		
    	});
    	JPanel panel5 = new JPanel (new GridLayout (1,2,5,5) );
    	JPanel panel6 = new JPanel (new FlowLayout (FlowLayout.CENTER) );
    	
    	// the continue button is only enabled while the license is accepted
    	butt1.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			continueb.setEnabled(true);
    		}
    		
    	});
    	
    	butt2.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			continueb.setEnabled(false);
    		}
    		
    	});
    	panel6.add(continueb);
    	JPanel panel7 = new JPanel (new FlowLayout (FlowLayout.CENTER) );
    	panel7.add(exitButton);
    	panel5.add(panel6);
    	panel5.add(panel7);
    	JPanel panel8 = new JPanel(new BorderLayout(5,5));
    	JSeparator separator = new JSeparator();
    	JPanel panel9 = new JPanel (new BorderLayout (5,5));
    	panel9.add(separator,BorderLayout.NORTH);
    	panel8.add(panel5, BorderLayout.NORTH);
    	panel9.add(panel8, BorderLayout.CENTER);
    	
    	lowerPanel.add(panel9,BorderLayout.CENTER);
    	
    	mainPane.add(lowerPanel, BorderLayout.SOUTH);
    	Container panel = getContentPane();
    	panel.setLayout(new BorderLayout(15, 15));
    	
    	// The empty containers fill the four edges, so the 15-pixel layout gaps act as a margin
    	// around the main pane.
    	panel.add(new Container(), BorderLayout.EAST );
    	panel.add(new Container(), BorderLayout.WEST );
    	panel.add(new Container(), BorderLayout.NORTH );
    	panel.add(new Container(), BorderLayout.SOUTH );
    	panel.add(mainPane, BorderLayout.CENTER);
    }
    
    /**
     * Must not run on the Swing event thread: the wait would block the thread that has to show the
     * window and handle the buttons.
     */
    private int loadAcceptedVersion(){
    	accepted = preferences.getInt("license_version", 0);
    	
    	if (0 == accepted) {
    		SwingUtilities.invokeLater(new Runnable () {
    			public void run () {
					setVisible(true);
				}
    		});
    		
    		// An interrupt ends the wait early, and the method then returns whatever accepted
    		// holds, normally 0.
    		try {
	    		synchronized (lock) {
	    			lock.wait();
	    		}
	    	} catch (InterruptedException e) {}  		
    	}
    	return accepted;
    }
    
    private void saveAcceptedVersion(){
    	preferences.putInt("license_version", accepted);
    }
    
    private boolean isAccepted(){
    	// shows the dialog if no accepted license version is stored yet
    	return loadAcceptedVersion() > 0;
    }

    /**
     * Each call builds a fresh dialog; it is shown only when no accepted value is stored.
     */
    public static boolean hasAcceptedLicense(){
    	return (new LicenseDialog()).isAccepted();
    }
    
    static Class bidAgentMainFrameClass;
    
    /** Looks up a class by name, rethrowing a missing class as NoClassDefFoundError. */
    static Class classForName(String name) {
    	try{
	    	return Class.forName(name);
	    } catch( ClassNotFoundException e) {
		       NoClassDefFoundError e2 = new NoClassDefFoundError();
        	e2.initCause(e);
        	throw e2;
	    }
    }

}
