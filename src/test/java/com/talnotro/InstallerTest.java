package com.talnotro;

import static com.talnotro.TestProgram.*;
import static org.junit.Assert.*;

import com.talnotro.hushtunnel.Cipher;
import com.talnotro.hushtunnel.SessionFactory;
import com.talnotro.hushtunnel.util.OS;
import com.talnotro.hushtunnel.util.Persistance;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class InstallerTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
	}

	private static boolean showing(String title) {
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing() && title.equals(frame.getTitle())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startShowsTheWindowTrayAndTipsAndPointsTheSystemProxyAtThePacServer() throws Exception {
		assertTrue(view.isShowing());
		assertEquals("HushTunnel", view.getTitle());
		JTabbedPane tabs = find(view.getContentPane(), JTabbedPane.class).get(0);
		assertEquals("Apps", tabs.getTitleAt(0));
		assertEquals("Settings", tabs.getTitleAt(1));
		assertEquals("missing settings open the Settings tab", 1, tabs.getSelectedIndex());
		assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
		assertTrue("Tips on the first run", showing("Tips"));
		JComboBox<?> programs = find(view.getContentPane(), JComboBox.class).get(0);
		assertEquals("Firefox", programs.getItemAt(1).toString());
		waitFor(() -> session.getPacUrl().equals(OS.call(new String[] { "gconftool-2", "-g", "/system/proxy/autoconfig_url" }, true)[0]));
	}

	@Test
	public void saveKeepsThePasswordEncryptedAndRestorePutsTheDefaultsBack() throws Exception {
		final JPasswordField password = find(view.getContentPane(), JPasswordField.class).get(0);
		final JComboBox<?> ciphers = find(view.getContentPane(), JComboBox.class).get(1);
		SwingUtilities.invokeAndWait(() -> {
			password.setText("open sesame");
			leave(password);
			ciphers.setSelectedItem(Cipher.BLOWFISH_CBC);
			button(view.getContentPane(), "Save").doClick();
		});
		String saved = Persistance.loadProperties(".hushtunnel/htrc").getProperty("password");
		assertFalse(saved.isEmpty() || saved.contains("open sesame"));
		assertEquals("Blowfish CBC", Persistance.loadProperties(".hushtunnel/htrc").getProperty("cipher"));
		assertEquals("open sesame", new SessionFactory().createSession().getProperty("password", true).getValue());
		session.saveUserSettings();
		assertNotEquals("encrypted anew each time", saved, Persistance.loadProperties(".hushtunnel/htrc").getProperty("password"));
		assertTrue(Persistance.exists(".hushtunnel/key"));
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(home, ".hushtunnel/key").toPath())));

		// a password that an earlier version saved with its DES key is still read
		SecretKey des = KeyGenerator.getInstance("DES").generateKey();
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, des, new IvParameterSpec(new byte[] { (byte) 0xB9, (byte) 0x9A, (byte) 0xD8, 0x32, 0x5A, 0x15, (byte) 0xF3, 0x03 }));
		Persistance.save(des, ".hushtunnel/key");
		Properties htrc = Persistance.loadProperties(".hushtunnel/htrc");
		htrc.put("password", Base64.getEncoder().encodeToString(cipher.doFinal("old sesame".getBytes())));
		Persistance.saveProperties(htrc, null, ".hushtunnel/htrc");
		assertEquals("old sesame", new SessionFactory().createSession().getProperty("password", true).getValue());

		final JTextField server = find(view.getContentPane(), JTextField.class).get(1);
		SwingUtilities.invokeAndWait(() -> button(view.getContentPane(), "Restore").doClick());
		assertEquals("vendor.example", server.getText());
	}

	@Test
	public void aPortTypedInTheAppsTabIsSaved() throws Exception {
		final JComboBox<?> programs = find(view.getContentPane(), JComboBox.class).get(0);
		final JTextField port = find(view.getContentPane(), JTextField.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			programs.setSelectedIndex(1);
			port.setText("9050s");
			port.getKeyListeners()[0].keyTyped(new KeyEvent(port, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 's'));
		});
		assertEquals("9050s", Persistance.loadProperties(".hushtunnel/htrc").getProperty("Firefox.port"));
	}

	@Test
	public void trayMenuOpensControlTipsAndAbout() throws Exception {
		TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		PopupMenu menu = icon.getPopupMenu();
		SwingUtilities.invokeAndWait(() -> {
			view.setVisible(false);
			for (int i = 0; i < menu.getItemCount(); i++) {
				MenuItem item = menu.getItem(i);
				if (!"Exit".equals(item.getLabel())) {
					for (ActionListener listener : item.getActionListeners()) {
						listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
					}
				}
			}
		});
		waitFor(() -> view.isShowing() && showing("About") && showing("Tips"));
	}
}
