package com.talnotro;

import com.talnotro.hushtunnel.Session;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Tips window with four fixed-position tips and a checkbox whose state is saved as the noTips
 * setting.
 */
public class Tips extends JFrame {

	private Session session;
	/**
	 * Field initializers run before the constructor body, so noTips, tip3 and tip4 already exist
	 * when Tips() styles them.
	 */
	private JCheckBox noTips = new JCheckBox("Don't Show Again");
    private JButton closeButton = new JButton("Close");
    private JLabel tip3 = new JLabel("<html><div > In rare circumstances, such as network outages at your location, your application's proxy settings may become out of sync with HushTunnel. This is exemplified by an error in your application which implies that your proxy server is refusing connections. A quick way to bring your application back in sync is to toggle HushTunnel on/off for that application.</div></html>");
    private JLabel tip4 = new JLabel("<html><div > For your security, please ensure that your computer's firewall is on, and that all incoming ports are in a closed state. This should be the case even without HushTunnel.</div></html>");
    
	public Tips() {
		setSize(413, 437);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Tips.class.getResource("/res/icon_small.png")));
		setResizable(false);
		setTitle("Tips");
		
        getContentPane().setLayout(null);

        // Wrapping the text in HTML lets it wrap inside the label's fixed bounds.
        JLabel titleLabel = new JLabel("<html><h2 style=\"margin-top:0; padding-top:0;color:#F37603;text-decoration: underline;\">Tips to enhance your HushTunnel</h2> </html>");
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titleLabel.setVerticalAlignment(SwingConstants.TOP);
        titleLabel.setIcon(new ImageIcon(Tips.class.getResource("/res/tips.gif")));
        titleLabel.setBounds(24, 16, 365, 37);
        getContentPane().add(titleLabel);
        
        JLabel tip2 = new JLabel("<html><div >HushTunnel automatically configures your application's (ie. Firefox, Thunderbird, etc...) proxy settings, there is no need to change them yourself.</div></html>");
        tip2.setVerticalAlignment(SwingConstants.TOP);
        tip2.setIcon(new ImageIcon(Tips.class.getResource("/res/smallcheck.png")));
        tip2.setBounds(34, 125, 355, 51);
        tip2.setVerticalTextPosition(SwingConstants.TOP);
        getContentPane().add(tip2);
        
        JLabel tip1 = new JLabel("<html><div > Please disable all other proxy programs, proxy add-ons, and switchers, as they will interfere with the operation of HushTunnel.</div></html>");
        tip1.setIcon(new ImageIcon(Tips.class.getResource("/res/smallcheck.png")));
        tip1.setVerticalAlignment(SwingConstants.TOP);
        tip1.setBounds(34, 65, 355, 48);
        tip1.setVerticalTextPosition(SwingConstants.TOP);
        getContentPane().add(tip1);
        
        tip3.setIcon(new ImageIcon(Tips.class.getResource("/res/smallcheck.png")));
        tip3.setVerticalAlignment(SwingConstants.TOP);
        tip3.setBounds(34, 188, 355, 96);
        tip3.setVerticalTextPosition(SwingConstants.TOP);
        getContentPane().add(tip3);
        
        tip4.setIcon(new ImageIcon(Tips.class.getResource("/res/smallcheck.png")));
        tip4.setVerticalAlignment(SwingConstants.TOP);
        tip4.setBounds(34, 296, 355, 53);
        tip4.setVerticalTextPosition(SwingConstants.TOP);
        getContentPane().add(tip4);
        
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
		    	setVisible(false);
		    	dispose();
            }
        });
        closeButton.setBounds(272, 362, 117, 29);
        getContentPane().add(closeButton);
        
        // Starts ticked. The Installer shows tips only when noTips is "false", so tips appear once
        // unless the user unticks this box.
        noTips.setSelected(true);
        noTips.setBounds(24, 365, 155, 23);
        getContentPane().add(noTips);
	}
	/**
	 * Only this constructor saves anything. Tips() alone leaves session null and persists no
	 * choice.
	 */
	Tips(Session session) throws IOException {
		this();
        this.session = session;
        // The box is already ticked from the no-arg constructor. So the value written below is
        // "true" whether or not a stored value existed.
        if ( session.getProperty("noTips", true).isDefault() ) {
        	noTips.setSelected(true);
        } 
        // Written and saved as soon as the window opens, not on close. A user who never touches
        // the box still has tips turned off.
        Session.putProperty("noTips", Boolean.toString(noTips.isSelected()));
        session.saveUserSettings();	
        // the user's choice, when the box is changed
        noTips.addItemListener(e -> {
        	Session.putProperty("noTips", Boolean.toString(noTips.isSelected()));
        	session.saveUserSettings();
        });
	}
}
