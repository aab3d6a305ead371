/*
 * Shows a minimal HTML browser window. A text field on top takes a URL, an editor pane in the
 * middle renders the page, and a label at the bottom shows the target of the link under the mouse.
 * Pressing Enter in the field and activating a link both load a page into the same read-only pane.
 * Every failure is reported in a dialog built from localized strings of the shared
 * ResourceManager. openPage builds a window and loads a given address into it, while main opens an
 * empty one.
 */
package com.ebay.connector;

import com.ixrora.core.text.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class  BrowserFrame extends JFrame implements ActionListener {
	
  /**
   * Localized texts for the window title and the error dialogs; the keys read here are title,
   * err_url, iox_url, error and cant_follow_link.
   */
  ResourceManager messages = ResourceManager.getInstance ();
                              
  JTextField addressField = new JTextField ();
  /**
   * Text wrapped in html tags makes Swing render the label as HTML, and this empty form is also
   * what the EXITED branch restores.
   */
  JLabel statusLabel = new JLabel ("<html></html>");
  JEditorPane pageView = new JEditorPane ();
                            
   BrowserFrame () {
     // Sets the JVM-wide protocol handler package list before this frame builds any URL;
     // EbayConnector makes the same call.
     System.setProperty ("java.protocol.handler.pkgs", "javax.net.ssl");

     setTitle (messages.getString ("title"));
     
     setSize (800, 600);
     Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
     // Centers the 800 by 600 window. On a 1920 by 1080 screen, x is (1920-800)/2 = 560 and y is
     // (1080-600)/2 = 240.
     setBounds (
       (screenSize.width - getWidth ()) / 2, (screenSize.height - getHeight ()) / 2, 
       getWidth (), getHeight ()
     );
                              
     getContentPane ().setLayout (new BorderLayout ());
     getContentPane ().add (addressField, BorderLayout.NORTH);
     // Enter in the address field triggers actionPerformed, which loads the typed URL.
     addressField.addActionListener (this);
     addressField.setBorder (javax.swing.BorderFactory.createLineBorder (Color.GRAY));
                              
     getContentPane ().add (new JScrollPane (pageView), BorderLayout.CENTER);
     pageView.setBorder (javax.swing.BorderFactory.createLineBorder (Color.GRAY));
       
     statusLabel.setBorder (javax.swing.BorderFactory.createLineBorder (Color.GRAY));
     getContentPane ().add (statusLabel, BorderLayout.SOUTH);
       
     // Closing releases this window without calling System.exit, so a frame opened through
     // openPage can be closed on its own.
     setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);

     // JEditorPane reports hyperlink events only while it is not editable, so both of these
     // settings are needed for the link listener to fire.
     pageView.setContentType ("text/html");
     pageView.setEditable (false);
       
     pageView.addHyperlinkListener (createLinkListener ());
       
     // The frame is made visible on the event dispatch thread, after the constructor has finished
     // building it.
     SwingUtilities.invokeLater (new Runnable () {
       
     	public void run () { setVisible (true); }
     }
     );
                                
   } // BrowserFrame()

                            
   /**
    * Loads the trimmed address text. A malformed URL and a failed read get separate error dialogs,
    * and each repeats the address.
    */
   public void actionPerformed (ActionEvent aev) {

    try {
      URL url = new URL (addressField.getText ().trim ());
      pageView.setPage (url);
    }
    catch (MalformedURLException mux) {
     		JOptionPane.showMessageDialog (this, 
        messages.getString ("err_url") + "\n" 
        + addressField.getText ().trim ()
        , messages.getString ("error")
        , JOptionPane.OK_OPTION
      );
    }
    catch (IOException iox) {
     		JOptionPane.showMessageDialog (this, 
        messages.getString ("iox_url") + "\n" + 
        		addressField.getText ().trim ()
        , messages.getString ("error")
        , JOptionPane.OK_OPTION
      );
    }
  }
                            
  /**
   * Builds the listener that follows activated links, hands frame-target links to the document and
   * mirrors hover state in the status label.
   */
  HyperlinkListener createLinkListener () {

    return new HyperlinkListener () {
      public void hyperlinkUpdate (HyperlinkEvent _hlev) {

        if (_hlev.getEventType () == HyperlinkEvent.EventType.ACTIVATED) {

          JEditorPane pane = (JEditorPane) _hlev.getSource ();
          // Links inside an HTML frameset arrive as frame events and go to the document, which
          // replaces only the targeted frame instead of the whole page.
          if (_hlev instanceof HTMLFrameHyperlinkEvent) {

            HTMLFrameHyperlinkEvent  event = (HTMLFrameHyperlinkEvent)_hlev;
            HTMLDocument doc = (HTMLDocument)pane.getDocument ();
            doc.processHTMLFrameHyperlinkEvent (event);
          } 
          else {

            try { 
            	// The address field changes only after setPage returns, so a failed link leaves
            	// the previous address shown. Any Throwable, not only an IOException, ends in the
            	// dialog.
            	pane.setPage (_hlev.getURL ());
              addressField.setText (_hlev.getURL ().toString ());
            } 
            catch (Throwable t) {
                  
            	JOptionPane.showMessageDialog (BrowserFrame.this, 
                		messages.getString ("cant_follow_link") + "\n" + _hlev.getURL ().toString ()
                    , messages.getString ("error")
                    , JOptionPane.OK_OPTION
                );
            } 
            
          } // if not frame
                                    
      } else if (_hlev.getEventType () == HyperlinkEvent.EventType.ENTERED) {
                                    
        // Shows the hovered link's URL until the matching EXITED event clears it.
        statusLabel.setText ("<html>" + _hlev.getURL () + "</html>");
      } else if (_hlev.getEventType () == HyperlinkEvent.EventType.EXITED) {
                                    
        statusLabel.setText ("<html></html>");
      }
                                
     }
   };
                                
  }
                            
  /**
   * Opens a new window and puts what into its address field before loading it. The window stays
   * visible when loading fails, and the error dialog is shown over it.
   */
  public static void openPage (String what) {
                                
    BrowserFrame bf = new BrowserFrame ();

    try {
    	URL url = new URL (what);
      bf.addressField.setText (what);
      bf.pageView.setPage (url);
    }
    catch (MalformedURLException mux) {
      JOptionPane.showMessageDialog (bf, 
        bf.messages.getString ("err_url") + "\n" 
            + what                                      
        , bf.messages.getString ("error")
        , JOptionPane.OK_OPTION
      );
    }
    catch (IOException iox) {
     		JOptionPane.showMessageDialog (bf, 
        bf.messages.getString ("iox_url") + "\n" + what                                    
        , bf.messages.getString ("error")
        , JOptionPane.OK_OPTION
      );
    }

  }
                            
  public static void main (String [] args) {
    // Decoration applies only to frames created after this call, so it has to come before the
    // frame is built.
    JFrame.setDefaultLookAndFeelDecorated (true);
    new BrowserFrame ();
  }
} // BrowserFrame Class
