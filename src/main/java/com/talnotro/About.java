package com.talnotro;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Fixed-size About window. It uses absolute positioning only, so every child relies on the 256x341
 * frame size and on setResizable(false).
 */
public class About extends JFrame {

  	private static final long serialVersionUID = 1L;

	  /**
	   * HTML template with three %s slots filled in this order: version, os.name, java.version. A
	   * new slot needs a matching argument in the format call below.
	   */
	  String detailsStr= new StringBuilder() 
			  .append("<html>")
			  .append("<b>Version: </b>%s <br>")
			  .append("<b>System: </b>%s <br>")
			  .append("<b>Java: </b>%s <br>")
			  .append("</html>")
			  .toString();

	  public About(String version) {
	    	
		setSize(256, 341);
		setIconImage(Toolkit.getDefaultToolkit().getImage(About.class.getResource("/res/icon_small.png")));
		setTitle("About");
		setResizable(false);
		  
		// With a null layout nothing is sized automatically, and each component needs its
		// setBounds.
		getContentPane().setLayout(null);
	      
	      JPanel panel = new JPanel();
	      panel.setBackground(Color.BLACK);
	      panel.setToolTipText("http://vendor.example/");
	      panel.setBounds(0, 0, 256, 96);
	      getContentPane().add(panel);
	      panel.setLayout(null);
	      
	      JLabel logo = new JLabel("");
	      logo.setBounds(42, 21, 163, 54);
	      logo.setHorizontalAlignment(SwingConstants.CENTER);
	      logo.setIcon(new ImageIcon(About.class.getResource("/res/logo.png")));
	      panel.add(logo);
	      
	      JPanel systemInfoPanel = new JPanel();
	      systemInfoPanel.setForeground(Color.GRAY);
	      systemInfoPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "System Info", TitledBorder.CENTER, TitledBorder.TOP, null, new Color(0, 0, 0)));
	      systemInfoPanel.setBounds(6, 182, 234, 88);
	      getContentPane().add(systemInfoPanel);
	      systemInfoPanel.setLayout(null);
	      
	      JLabel details = new JLabel("<html>\n\t<b>Version: </b>%s <br>\n\t<b>System: </b>%s \n\t<br><b>Java: </b>%s \n<br></html>");
	      details.setBounds(6, 23, 146, 52);
	      systemInfoPanel.add(details);
	      // This replaces the constructor text. A null version or missing property is rendered as
	      // "null" rather than failing.
	      details.setText(String.format(detailsStr, version, System.getProperty("os.name"), System.getProperty("java.version")));
	      
	      JLabel descriptionLabel = new JLabel("<html>HushTunnel is the easiest way to protect your privacy online, encrypting and anonymizing your internet traffic with a single click.</html>");
	      descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
	      descriptionLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
	      descriptionLabel.setBounds(6, 108, 244, 61);
	      getContentPane().add(descriptionLabel);
	      
	      JButton btnClose = new JButton("Close");
	      btnClose.addActionListener(new ActionListener() {
	      	public void actionPerformed(ActionEvent e) {
	      		// Hides and releases only this frame. The rest of the application keeps running.
	      		setVisible(false);
	      		dispose();
	      	}
	      });
	      btnClose.setBounds(123, 277, 117, 29);
	      getContentPane().add(btnClose);
	  }
}
