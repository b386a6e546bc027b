package com.talnotro;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Dialog that asks for a name and password. It keeps the password in a static field so it can be
 * read after the dialog is gone.
 */
public class Authentication extends JDialog {

	private static final long serialVersionUID = -3006609808072745050L;
	private final JPanel contentPanel = new JPanel();
	private JPasswordField systemPasswordField;
	private JLabel iconLabel;
	/**
	 * Stays false unless the Boolean constructor sets it, and Accept sets it back to false. A null
	 * passed to that constructor is stored as is and returned by isBlocked.
	 */
	private Boolean blocking = false;
	/**
	 * Static, so it is shared by every instance and outlives the dialog. It is null until Accept
	 * is pressed, and each later Accept overwrites it.
	 */
	private static String password;
	private JTextField nameField;

	public Authentication() {
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		setBounds(100, 100, 433, 228);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		{
			iconLabel = new JLabel("");
			iconLabel.setIcon(new ImageIcon(Authentication.class.getResource("/res/icon.png")));
			iconLabel.setBounds(30, 16, 64, 64);
			contentPanel.add(iconLabel);
		}
		{
			JLabel messageLabel = new JLabel("<html>This application wants to update your security settings to proxy\n" +
			"application encryption. This may require a system restart. Type in your\n" +
			"password to allow this.</html>");
			iconLabel.setLabelFor(messageLabel);
			messageLabel.setLabelFor(iconLabel);
			messageLabel.setVerticalAlignment(SwingConstants.TOP);
			messageLabel.setBounds(106, 16, 315, 64);
			contentPanel.add(messageLabel);
		}
		{
			systemPasswordField = new JPasswordField();
			systemPasswordField.setBounds(172, 136, 249, 28);
			contentPanel.add(systemPasswordField);
		}
		{
			JLabel passwordLabel = new JLabel("Password:");
			passwordLabel.setLabelFor(systemPasswordField);
			passwordLabel.setBounds(105, 142, 64, 16);
			contentPanel.add(passwordLabel);
		}
		{
			JButton okButton = new JButton("Accept Configuration");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// An empty field gives "", not null.
					password = new String(systemPasswordField.getPassword());
					blocking = false;
					dispose();
				}
			});
			okButton.setBounds(260, 171, 167, 29);
			contentPanel.add(okButton);
		}
		{
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Ends the whole JVM, not just this dialog. Registered shutdown hooks, such as
					// the installer's closing, still run.
					System.exit(0);
				}
			});
			cancelButton.setBounds(172, 171, 86, 29);
			contentPanel.add(cancelButton);
		}
		
		JLabel nameLabel = new JLabel("Name:");
		nameLabel.setBounds(129, 107, 40, 16);
		contentPanel.add(nameLabel);
		
		nameField = new JTextField();
		nameLabel.setLabelFor(nameField);
		nameField.setBounds(172, 101, 247, 28);
		contentPanel.add(nameField);
		nameField.setColumns(10);
		// Prefilled with the OS login name. This class never reads the field back.
		nameField.setText(System.getProperty("user.name"));
	}
	public Authentication(Boolean blocking) {
		this();
		this.blocking = blocking;
	}

	public static String getPassword() {
		return password;
	}
	public Boolean isBlocked() {
		return blocking;
	}
}
