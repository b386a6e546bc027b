/*
 * Builds the main Swing window with two tabs: Apps, which switches each program handler's tunnel
 * on or off and shows bandwidth use, and Settings, which edits server, login and cipher values
 * kept in the Session properties. Long actions (turning handlers on or off, posting the usage
 * request) run in SwingWorkers, and every change to widgets is sent back to the event thread. The
 * session, installer, product and usage widgets are static, so the static updateUsage(Double) can
 * reach them once a View has been built. A background worker waits on a queue registered with the
 * session, refreshes the selected handler and shows any errors that arrive. The window hides to a
 * system tray icon, whose menu and the close button both save settings and confirm before exiting.
 */
package com.talnotro;

import argo.jdom.JsonRootNode;

import com.talnotro.hushtunnel.Action;
import com.talnotro.hushtunnel.Cipher;
import com.talnotro.hushtunnel.ProEnabled;
import com.talnotro.hushtunnel.Product;
import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.Session;
import com.talnotro.hushtunnel.util.OS;
import com.talnotro.hushtunnel.util.PostRequest;
import com.peterswing.advancedswing.onoffbutton.OnOffButton;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.SynchronousQueue;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class View extends JFrame {

	private static final long serialVersionUID = -2425587487810889722L;
	/**
	 * Fetched when the field is initialised; the handler and tray code always use the first icon
	 * in it, which initSystray adds.
	 */
	private SystemTray tray = SystemTray.getSystemTray();
	private static Installer installer;
	private static Session session;
	/**
	 * Maps each settings text field to the Session property key it edits; filled by
	 * loadSettingsFields and read by loadSettings and the focus listeners.
	 */
	private HashMap<JTextField, String> settingsFields = new HashMap<JTextField, String>();
	/**
	 * Account level, set from the "productid" in each usage response; compared with Product.PRO
	 * before a ProEnabled handler may be turned on.
	 */
	private static Product product;
	private JPanel appsPanel;
	private JPanel settingsPanel;
	private JTextField programPortField;
	private JLabel programLabel;
	private static JProgressBar usageProgressBar;
	private static JLabel usageLabel;
	private JLabel statusLabel;
	private JLabel serverIPLabel;
	private JTextField serverIPField;
	private JTextField serverPortField;
	private JLabel serverPortLabel;
	private JComboBox ciphersComboBox;
	private JLabel ciphersLabel;
	private JLabel usernameLabel;
	private JTextField usernameField;
	private JLabel passwordLabel;
	private JPasswordField passwordField;
	private JButton restoreSettingsButton;
	private JButton saveSettingsButton;
	private OnOffButton autoLaunchToggleButton;
	private JComboBox programsComboBox;
	private JButton onOffButton;
	private JButton allOffButton;
	private JLabel programPortLabel;
	private JTabbedPane tabbedPane;
	private JLabel savedLabel;
	private JLabel autoLaunchLabel;
	/**
	 * Holds the pending update-prompt thread, so a second prompt is not started while one is still
	 * alive.
	 */
	private Thread updateMessage;

	public View(Session session, Installer installer) {
		// Switches to the Windows look and feel only when the os.name property contains "windows";
		// any failure is printed and the default look stays.
		try {
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		setTitle("HushTunnel");
		// Closing is handled by the window listener in initComponents, which saves settings and
		// asks before exiting.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setIconImage(Toolkit.getDefaultToolkit().getImage(View.class.getResource("/res/icon.png")));

		setResizable(false);
		// A null layout means every component below is placed by hand with setBounds, so moving
		// one needs its coordinates changed.
		getContentPane().setLayout(null);
		setSize(528, 240);

		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setBounds(0, 0, 522, 212);
		getContentPane().add(tabbedPane);

		appsPanel = new JPanel();
		tabbedPane.addTab("Apps", null, appsPanel, "Applications");
		appsPanel.setLayout(null);

		programLabel = new JLabel("Program");
		programLabel.setBounds(20, 0, 80, 15);
		appsPanel.add(programLabel);

		programsComboBox = new JComboBox();
		programsComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Any selection change refreshes the port field, toggle text and lock icon for the
				// newly chosen handler.
				updateSelectedHandler();
			}
		});
		programsComboBox.setBounds(20, 19, 359, 25);
		programsComboBox.setFont(new Font("Tahoma", Font.PLAIN, 12));
		programsComboBox.setToolTipText("Programs Available for Tunneling");
		appsPanel.add(programsComboBox);
		onOffButton = new JButton("Turn On");
		onOffButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button stays disabled and the cursor stays busy until done() runs, so a
				// second click cannot start an overlapping switch.
				onOffButton.setEnabled(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// Captured on the event thread before the worker starts, because the combo box
				// must not be read from the background thread.
				final ProgramHandler selectedHandler = getSelectedHandler();
				new SwingWorker<String, Object>() {
					protected String doInBackground() throws Exception {
						if (selectedHandler.isSwitchedOn()) { // TURN OFF
																// PROGRAM
																// HANDLER
							selectedHandler.turnOff(autoLaunchToggleButton
									.isSelected());
							// A short pause after the switch before the UI is updated; every
							// widget change inside the worker goes through invokeAndWait so it
							// runs on the event thread.
							Thread.sleep(500);
							SwingUtilities.invokeAndWait(() -> {
							onOffButton.setText(R.strings //$NON-NLS-1$
									.get("sslToggleButton.true")); //$NON-NLS-1$
							// AND-folds every handler's state: one handler still on makes allOff
							// false, so the tray icon and Turn All Off button change only when
							// none is on.
							Boolean allOff = Boolean.TRUE;
							// Check if all program handlers are turned off
							for (ProgramHandler handler : session
									.getProgramHandlers().values()) {
								allOff = allOff && !handler.isSwitchedOn();
							}
							if (allOff) {
								TrayIcon icon = tray.getTrayIcons()[0];
								icon.setImage(getImageIcon(
										"/res/icon_no_activity.png").getImage());

								allOffButton.setEnabled(false);
							}
							ImageIcon img = getImageIcon("/res/lock_off.png");
							statusLabel.setIcon(img);
							});
						} else { // TURN ON PROGRAM HANDLER
							// A ProEnabled handler needs a product whose id is at least the PRO
							// id; below that only a message is shown and the handler stays off.
							if (selectedHandler instanceof ProEnabled
									&& product.getId() < Product.PRO.getId()) {
								String msg = "Due to the excessive load generated by %s,\n A Pro account is required to use it through HushTunnel ";
								SwingUtilities.invokeAndWait(() ->
								showMessage(
										"restart_programs_msg", String.format(
												msg,
												selectedHandler.getDisplayName())));
							} else {
								selectedHandler.turnOn(autoLaunchToggleButton
										.isSelected());
								Thread.sleep(500);
								SwingUtilities.invokeAndWait(() -> {
								// An error flagged by the handler, together with a non-null
								// "StrictHostKeyChecking.error" property, shows that text and then
								// clears the property to "", so the same text is not shown twice.
								if (selectedHandler.isError()
										&& session.getProperty(
												"StrictHostKeyChecking.error",
												true) != null
										&& session.getProperty(
												"StrictHostKeyChecking.error",
												true).getValue() != null) {
									showMessage(
											"StrictHostKeyChecking.pybass",
											session.getProperty(
													"StrictHostKeyChecking.error",
													true).getValue());
									Session.putProperty(
											"StrictHostKeyChecking.error", "");
								} else if (selectedHandler.isSwitchedOn()) {
									TrayIcon icon = tray.getTrayIcons()[0];
									icon.setImage(getImageIcon(
											"/res/icon.png").getImage());
									onOffButton.setText(R.strings // $NON-NLS-1$
											.get("sslToggleButton.false")); //$NON-NLS-1$
									ImageIcon img = getImageIcon("/res/lock_on.png");
									statusLabel.setIcon(img);
									allOffButton.setEnabled(true);
								}
								});
							}
						}
						// The key is returned, not the handler, so done() can look the handler up
						// again in the session map and read its state after the switch.
						return selectedHandler.getKey();
					}

					protected void done() {
						try {
							String key = get();
							ProgramHandler handler = session
									.getProgramHandlers().get(key);
							// Two tips follow the result: a handler left off with auto-launch off
							// gets the "restart the program" hint, and a handler turned on with
							// auto-launch on gets the tip that programs are restarted for it.
							if (handler != null && !handler.isSwitchedOn()
									&& !handler.isError()
									&& !autoLaunchToggleButton.isSelected()) {
								String msg = "<html>You may need to restart %s for the settings to take effect<br><br>"
										+ "<div style='font-size: 9px;font-family: arial;color:#454344;'>"
										+ "<span style='font-weight:bold;color:#000;'>Pro Tip: </span>You can have HushTunnel restart your applications <br>for you by turning Auto-launch on, in your HushTunnel settings.</div></html>";
								showMessage(
										"restart_programs_msg", String.format(
												msg,
												selectedHandler.getDisplayName()));
							} else if (handler != null
									&& handler.isSwitchedOn()
									&& !handler.isError()
									&& autoLaunchToggleButton.isSelected()) {
								String msg = "<html>"
										+ ("<div style='font-size: 10px;font-family: arial;color:#454344;'>"
												+ "<span style='font-weight:bold;color:#000;'>Tip: </span>HushTunnel restarts your applications in order to load the new settings.<br>"
												+ "You can disable this behavior by setting auto-launch to off in the HushTunnel<br>"
												+ " settings tab.</div></html>");
								showMessage("auto_launch_tip", msg);
							}
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						} catch (ExecutionException ex) {
							ex.printStackTrace();
						}
						// Runs even if get() failed, so the cursor and the button are always
						// restored.
						setCursor(Cursor.getDefaultCursor());
						onOffButton.setEnabled(true);
					}
				}.execute();
			}
		});
		onOffButton.setBounds(20, 63, 137, 25);
		appsPanel.add(onOffButton);
		programPortField = new JTextField();
		programPortField.setHorizontalAlignment(JTextField.CENTER);
		programPortField.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Every edit writes the port to the selected handler, saves the user settings,
				// requests fresh usage and marks the settings as saved.
				getSelectedHandler().setPort(programPortField.getText());
				session.saveUserSettings();
				updateUsage();
				showSavedSuccessfully();
			}
		});
		programPortField.addKeyListener(new KeyAdapter() {
			// Key events fire before the typed character reaches the document, so the text saved
			// here is the text as it stood before this key; the focus-lost listener saves the
			// final value.
			public void keyTyped(KeyEvent e) {
				getSelectedHandler().setPort(programPortField.getText());
				session.saveUserSettings();
				updateUsage();
				showSavedSuccessfully();
			}

			public void keyPressed(KeyEvent e) {
				getSelectedHandler().setPort(programPortField.getText());
				session.saveUserSettings();
				updateUsage();
				showSavedSuccessfully();
			}
		});
		programPortField.setBounds(391, 17, 86, 25);
		programPortField.setToolTipText("Local Proxy Port");
		// Stays disabled until updateSelectedHandler finds a real handler selected.
		programPortField.setEnabled(false);
		appsPanel.add(programPortField);
		programPortField.setColumns(10);

		allOffButton = new JButton("Turn All Off");
		allOffButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				allOffButton.setEnabled(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				new SwingWorker<String, Object>() {
					@Override
					protected String doInBackground() throws Exception {
						for (ProgramHandler handler : session
								.getProgramHandlers().values()) {
							// Only available handlers that are on are switched off, with
							// auto-launch passed as false.
							if (handler.isAvailable() && handler.isSwitchedOn()) {
								handler.turnOff(false);
							}
						}
						return null;
					}

					protected void done() {
						try {
							get();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						} catch (ExecutionException ex) {
							// A failure inside doInBackground comes back wrapped in
							// ExecutionException; its cause is shown in the error dialog.
							displayError(ex.getCause());
						}
						// The off state is shown even after an error, and the toggle text is reset
						// to its "turn on" string.
						TrayIcon icon = tray.getTrayIcons()[0];
						icon.setImage(getImageIcon("/res/icon_no_activity.png")
								.getImage());
						allOffButton.setEnabled(false);
						ImageIcon img = getImageIcon("/res/lock_off.png");
						statusLabel.setIcon(img);
						onOffButton.setText(R.strings.get("sslToggleButton.true")); //$NON-NLS-1$
						showMessage("allOff", "Please restart the applications that were using HushTunnel"); //$NON-NLS-1$
						setCursor(Cursor.getDefaultCursor());
					}

				}.execute();
			}
		});
		allOffButton.setBounds(201, 63, 137, 25);
		allOffButton.setToolTipText("Turn All Programs Off");
		allOffButton.setEnabled(false);
		appsPanel.add(allOffButton);
		statusLabel = new JLabel("");
		statusLabel.setBounds(391, 54, 92, 89);
		statusLabel.setLabelFor(programsComboBox);
		statusLabel.setIcon(new ImageIcon(View.class
				.getResource("/res/lock_off.png")));
		statusLabel.setToolTipText("HushTunnel");
		appsPanel.add(statusLabel);
		usageProgressBar = new JProgressBar();
		usageProgressBar.setBounds(20, 113, 359, 25);
		appsPanel.add(usageProgressBar);

		programPortLabel = new JLabel("Port");
		programPortLabel.setBounds(391, 0, 46, 15);
		appsPanel.add(programPortLabel);

		usageLabel = new JLabel("Usage");
		usageLabel.setBounds(20, 137, 137, 18);
		usageLabel.setLabelFor(usageProgressBar);
		usageLabel.setForeground(Color.GRAY);
		usageLabel.setHorizontalAlignment(SwingConstants.LEFT);
		usageLabel.setVerticalAlignment(SwingConstants.TOP);
		appsPanel.add(usageLabel);

		settingsPanel = new JPanel();
		settingsPanel.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Only the text is cleared; the icon set by showSavedSuccessfully stays.
				savedLabel.setText("");
			}
		});
		settingsPanel.setToolTipText("HushTunnel Settings");
		tabbedPane.addTab("Settings", null, settingsPanel,
				"HushTunnel Settings");
		settingsPanel.setLayout(null);

		serverIPLabel = new JLabel("Server"); // $NON-NLS-1$
		serverIPLabel.setToolTipText("HushTunnel Server IP");
		serverIPLabel.setBounds(22, 11, 38, 14);
		settingsPanel.add(serverIPLabel);

		serverIPField = new JTextField();
		serverIPLabel.setLabelFor(serverIPField);
		serverIPField.setBounds(20, 26, 158, 22);
		settingsPanel.add(serverIPField);
		serverIPField.setColumns(10);

		serverPortField = new JTextField();
		serverPortField.setBounds(188, 26, 53, 22);
		settingsPanel.add(serverPortField);
		serverPortField.setColumns(10);

		serverPortLabel = new JLabel("Port"); // $NON-NLS-1$ //$NON-NLS-2$
		serverPortLabel.setLabelFor(serverPortField);
		serverPortLabel.setToolTipText("HushTunnel server port");
		serverPortLabel.setBounds(190, 11, 38, 14);
		settingsPanel.add(serverPortLabel);

		ciphersComboBox = new JComboBox();
		ciphersComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				ComboBoxModel model = ciphersComboBox.getModel();
				// Stores the chosen cipher's display name under "cipher" and saves at once;
				// loadSettings maps the name back with Cipher.getByName.
				Cipher selectedItem = (Cipher) model.getSelectedItem();
				Session.putProperty("cipher", selectedItem.getDisplayName()); //$NON-NLS-1$
				session.saveUserSettings();
			}
		});
		ciphersComboBox.setBounds(269, 26, 221, 22);
		settingsPanel.add(ciphersComboBox);

		ciphersLabel = new JLabel("Cipher"); // $NON-NLS-1$ //$NON-NLS-2$
		ciphersLabel.setLabelFor(ciphersComboBox);
		ciphersLabel.setToolTipText("Encryption cipher to be user");
		ciphersLabel.setBounds(269, 11, 60, 14);
		settingsPanel.add(ciphersLabel);

		usernameLabel = new JLabel("Username"); // $NON-NLS-1$ //$NON-NLS-2$
		usernameLabel.setToolTipText("Username Registered To HushTunnel");
		usernameLabel.setBounds(22, 67, 76, 18);
		settingsPanel.add(usernameLabel);

		usernameField = new JTextField();
		usernameField.setBounds(20, 84, 221, 22);
		settingsPanel.add(usernameField);
		usernameField.setColumns(10);

		passwordLabel = new JLabel("Password"); //$NON-NLS-1$ //$NON-NLS-2$
		passwordLabel.setToolTipText("");
		passwordLabel.setBounds(269, 67, 60, 18);
		settingsPanel.add(passwordLabel);

		passwordField = new JPasswordField();
		passwordField.setBounds(269, 84, 221, 22);
		settingsPanel.add(passwordField);

		restoreSettingsButton = new JButton("Restore"); // $NON-NLS-1$
		restoreSettingsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Copies every default setting into the live properties, then reloads the fields
				// from the user settings so they show those values.
				for (Map.Entry<Object, Object> next : session.getDefaultSettings()
						.entrySet()) {
					Session.putProperty(next.getKey(), next.getValue());
				}
				loadSettings(true);
				showSavedSuccessfully();
			}
		});
		restoreSettingsButton.setToolTipText("Restore Default Settings"); //$NON-NLS-1$ //$NON-NLS-2$
		restoreSettingsButton.setBounds(20, 130, 104, 25);
		settingsPanel.add(restoreSettingsButton);

		saveSettingsButton = new JButton("Save"); // $NON-NLS-1$
		saveSettingsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				session.saveUserSettings();
				updateUsage();
				showSavedSuccessfully();
			}
		});
		saveSettingsButton.setToolTipText("Save User Settings"); //$NON-NLS-1$ //$NON-NLS-2$
		saveSettingsButton.setBounds(137, 130, 104, 25);
		settingsPanel.add(saveSettingsButton);

		autoLaunchLabel = new JLabel("Auto launch apps"); //$NON-NLS-1$ //$NON-NLS-2$
		autoLaunchLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		autoLaunchLabel.setHorizontalAlignment(SwingConstants.LEFT);
		autoLaunchLabel.setForeground(Color.GRAY);
		autoLaunchLabel.setBounds(355, 136, 88, 14);
		settingsPanel.add(autoLaunchLabel);

		savedLabel = new JLabel("");
		savedLabel.setLabelFor(saveSettingsButton);

		savedLabel.setBounds(248, 130, 70, 22);
		settingsPanel.add(savedLabel);
		// The static session and installer are set here, before the init calls below that read
		// them.
		View.session = session;
		View.installer = installer;

		autoLaunchToggleButton = new OnOffButton();
		autoLaunchToggleButton.setEnabled(false);
		autoLaunchToggleButton.setBounds(444, 135, 45, 18);
		settingsPanel.add(autoLaunchToggleButton);
		autoLaunchToggleButton.setVerticalAlignment(SwingConstants.TOP);
		autoLaunchToggleButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click stores the button's selection as the text "true" or "false" under
				// "autoLaunch".
				Session.putProperty("autoLaunch", //$NON-NLS-1$
						autoLaunchToggleButton.isSelected() + ""); //$NON-NLS-1$
			}
		});

		autoLaunchToggleButton
				.addMouseMotionListener(new MouseMotionAdapter() {
					@Override
					public void mouseDragged(MouseEvent e) {
						// A drag stores the opposite of the current selection.
						Session.putProperty("autoLaunch", //$NON-NLS-1$
								!autoLaunchToggleButton.isSelected() + ""); //$NON-NLS-1$
					}
				});
		autoLaunchLabel.setLabelFor(autoLaunchToggleButton);
		// Starts selected, then takes the stored "autoLaunch" value; any text other than "true" in
		// any case leaves it off.
		autoLaunchToggleButton.setSelected(true);
		autoLaunchToggleButton
				.setSelected(session.getProperty("autoLaunch", true).getValue() //$NON-NLS-1$
						.equalsIgnoreCase("true")); //$NON-NLS-1$

		// Order matters: the handlers must fill the combo box before the renderer draws them, and
		// loadSettingsFields must fill the field map before loadSettings and addSettingsListeners
		// walk it.
		initComponents();
		initSessionListener();
		initHandlers();
		initRenderer();
		initSystray();
		loadSettingsFields();
		loadSettings(true);
		addSettingsListeners();
		updateUsage();
	}

	/**
	 * Shows used bandwidth against the "bandwidth.available" property; with 2.5 used of 10.0 the
	 * rate is 25 and the bar shows 25. A total of zero gives a rate of 0 instead of dividing by
	 * zero.
	 */
	public static void updateUsage(Double bandwidth) {
		Double total = Double.valueOf(session.getProperty(
				"bandwidth.available", true).getValue());
		Double rate = total != 0 ? (bandwidth / total) * 100 : 0;
		usageLabel.setText(String.format("%10.3f%n / %s", bandwidth, total));
		usageProgressBar.setValue(rate.intValue());
	}

	/**
	 * The session hands actions to this worker through a SynchronousQueue, so each put waits until
	 * the loop below has taken it.
	 */
	private void initSessionListener() {
		final SynchronousQueue<Action> queue = new SynchronousQueue<Action>();
		session.addListener(queue);
		new SwingWorker<String, Action>() {
			protected String doInBackground() throws Exception {
				boolean ex = false;
				// The flag is never set, so the loop keeps taking actions for the life of the
				// window.
				while (!ex) {
					Action action = queue.take();
					publish(action);
				}
				return null;
			}

			// Runs on the event thread with the actions published since the last call, possibly
			// several at once; the selected handler is refreshed once per batch.
			protected void process(List<Action> chunks) {
				updateSelectedHandler();
				for (Action action : chunks) {
				HashMap<String, Object> metadata = action.getMetaData();
				if (metadata != null) {
					Object error = metadata.get("error");
					if (error != null) {
						displayError(error);
					}
				}
				}
			}
		}.execute();
	}

	/**
	 * Shows the error as HTML in a read-only editor pane styled with the default label font and
	 * background, so it looks like plain dialog text while still allowing links.
	 */
	private void displayError(Object error) {
		JLabel label = new JLabel();
		Font font = label.getFont();

		StringBuffer style = new StringBuffer("font-family:" + font.getFamily()
				+ ";");
		style.append("font-weight:" + (font.isBold() ? "bold" : "normal")
				+ ";");
		style.append("font-size:" + font.getSize() + "pt;");

		JEditorPane ep = new JEditorPane("text/html", "<html><body style=\""
				+ style + "\">" + error.toString().replaceAll("\n", "<br>")
				+ "</body></html>");
		ep.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only an activated link opens the default browser; hover events are ignored.
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					try {
						Desktop desktop = Desktop.getDesktop();
						desktop.browse(e.getURL().toURI());
					} catch (URISyntaxException ex) {
						ex.printStackTrace();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		ep.setEditable(false);
		ep.setBackground(label.getBackground());
		JOptionPane.showMessageDialog(this, ep, "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	private ImageIcon getImageIcon(String imagePath) {
		return new ImageIcon(View.class.getResource(imagePath));
	}

	private void initHandlers() {
		// The first entry is a prompt string; getSelectedHandler treats a String selection as "no
		// handler".
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		model.addElement(R.strings.get("programs.select")); //$NON-NLS-1$
		for (ProgramHandler handler : session.getProgramHandlers().values()) {
			// Only available handlers are listed, each getting its display name from the string
			// table by its key.
			if (handler.isAvailable()) {
				handler.setDisplayName(R.strings.get(handler.getKey())); //$NON-NLS-1$
				model.addElement(handler);
			}
		}
		programsComboBox.setModel(model);
	}

	private void initRenderer() {
		programsComboBox.setRenderer(new ListCellRenderer() {
			protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Starts from the default renderer so selection colours stay, then adds a state
				// icon for handlers.
				JLabel renderer = (JLabel) defaultRenderer
						.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
				if (value instanceof String) {
					renderer.setText((String) value);
				} else if (value instanceof ProgramHandler) {
					ProgramHandler handler = (ProgramHandler) value;
					// The icon file is named by the handler's state number, as in /res/2.png.
					ImageIcon imageIcon = getImageIcon(String.format(
							"/res/%s.png", handler.getState()));
					renderer.setIcon(imageIcon);
					// State 2 adds a gray "(restart …)" note to the label, built with the
					// handler's own string form.
					if (handler.getState() == 2) {
						renderer.setText("<html>"
								+ renderer.getText()
								+ String.format("<font color=gray> (restart %s)</font></html>",
										handler));
					}
				}
				return renderer;
			}
		});
	}

	private void initSystray() {
		ImageIcon img = getImageIcon("/res/icon_no_activity.png");
		final TrayIcon trayIcon = new TrayIcon(img.getImage(), "HushTunnel",
				createPopupMenu());
		// Lets the image scale to whatever size the platform's tray uses.
		trayIcon.setImageAutoSize(true);
		trayIcon.displayMessage("HushTunnel", //$NON-NLS-1$
				"HushTunnel Started", TrayIcon.MessageType.INFO); //$NON-NLS-1$
		trayIcon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setVisible(true);
				toFront();
			}
		});
		trayIcon.setToolTip("HushTunnel"); //$NON-NLS-1$
		addWindowListener(new WindowAdapter() {
			// Minimising hides the window, leaving only the tray icon; the tray icon's action and
			// the Control menu item show it again.
			public void windowIconified(WindowEvent e) {
				setVisible(false);
			}

			public void windowDeiconified(WindowEvent we) {
				setVisible(true);
			}
		});
		try {
			// If the tray refuses the icon the failure is ignored, and the window keeps running
			// without one.
			tray.add(trayIcon);
		} catch (AWTException e1) {
		}
	}

	private void loadSettingsFields() {
		settingsFields.put(usernameField, "username"); //$NON-NLS-1$
		settingsFields.put(passwordField, "password"); //$NON-NLS-1$
		settingsFields.put(serverIPField, "server.ip"); //$NON-NLS-1$
		settingsFields.put(serverPortField, "server.port"); //$NON-NLS-1$
	}

	/**
	 * getUserSettings chooses between user and default values; a default value shows gray, a user
	 * value black. Any empty or missing value switches to the Settings tab (index 1).
	 */
	private void loadSettings(boolean getUserSettings) {
		boolean missSettings = false;
		for (Map.Entry<JTextField, String> entry : settingsFields.entrySet()) {
			String key = entry.getValue();

			String value = session.getProperty(key, getUserSettings).getValue();
			if (session.getProperty(key, getUserSettings).isDefault()) {
				entry.getKey().setForeground(Color.GRAY);
			} else {
				entry.getKey().setForeground(Color.BLACK);
			}
			if (value == null || value.equals("")) {
				missSettings = true;
			}
			entry.getKey().setText(value);
		}
		if (missSettings) {
			tabbedPane.setSelectedIndex(1);
		}
		// The cipher list is rebuilt on each call and the stored one reselected; a change of
		// selection fires the item listener, which writes "cipher" back and saves.
		DefaultComboBoxModel ciphersmodel = new DefaultComboBoxModel();
		for (Cipher cipher : Cipher.values()) {
			ciphersmodel.addElement(cipher);
		}
		ciphersComboBox.setModel(ciphersmodel);
		Cipher cipher = Cipher
				.getByName(session.getProperty("cipher", true).getValue()); //$NON-NLS-1$
		ciphersComboBox.setSelectedItem(cipher);
	}

	private void addSettingsListeners() {
		for (Map.Entry<JTextField, String> entry : settingsFields.entrySet()) {
			entry.getKey().addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent fe) {
					// One listener per field; the source field finds its key through
					// settingsFields, so the map must already be filled.
					JTextField field = (JTextField) fe.getSource();
					String settingsEntry = field.getText();
					if (field instanceof JPasswordField) {
						// The password field's text is read with getPassword, giving the
						// characters actually entered.
						settingsEntry = String
								.copyValueOf(((JPasswordField) field)
										.getPassword());
					}
					String settingsKey = settingsFields.get(field);
					Session.putProperty(settingsKey, settingsEntry);
					// An empty entry is stored but the fields are not reloaded, so the field keeps
					// its empty text and colour.
					if (!settingsEntry.isEmpty()) {
						loadSettings(true);
					}
				}
			});
		}
	}

	private ProgramHandler getSelectedHandler() {
		ComboBoxModel model = programsComboBox.getModel();
		Object selectedItem = model.getSelectedItem();
		// Returns null while the prompt string at index 0 is selected; callers like the port
		// listeners assume a handler is selected.
		return selectedItem instanceof String ? null : (ProgramHandler) selectedItem;
	}

	private void updateSelectedHandler() {
		ProgramHandler handler = getSelectedHandler();
		if (handler == null) {
			programPortField.setEnabled(false);
			onOffButton.setEnabled(false);
		} else {
			programPortField.setText(handler.getPort());
			programPortField.setEnabled(true);
			onOffButton.setText(handler.isSwitchedOn() ? R.strings.get("sslToggleButton.false") : R.strings.get("sslToggleButton.true"));
			// State 1 disables the toggle, and state 2 or higher shows the locked icon.
			onOffButton.setEnabled(handler.getState() != 1);
			String image = "/res/lock_off.png";
			if (handler.getState() >= 2) {
				image = "/res/lock_on.png";
			}
			ImageIcon img = getImageIcon(image);
			statusLabel.setIcon(img);
			// Forces the combo box to repaint so the renderer picks up changed state icons.
			programsComboBox.updateUI();
		}
	}

	public void setSession(Session session) {
		// Replaces the static session used by every listener and worker in this class.
		View.session = session;
	}

	/**
	 * True as soon as one available handler is switched on; used to decide whether exiting needs
	 * confirmation.
	 */
	public boolean isProgramRunning() {
		for (ProgramHandler p : session.getProgramHandlers().values()) {
			if (p.isAvailable() && p.isSwitchedOn()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts the stored username and password, copies the remote ports and allowance from the JSON
	 * reply into the properties, and sends "used/allowed" to done() for display.
	 */
	private void updateUsage() {
		new SwingWorker<String, Object>() {
			@Override
			protected String doInBackground() throws Exception {
				String result = null;
				try {
					String username = session.getProperty("username", true)
							.getValue();
					String pw = session.getProperty("password", true)
							.getValue();
					JsonRootNode json = PostRequest.postRequest(username, pw);

					Session.putProperty("VNC-Server.remote.port",
							json.getStringValue("port"));
					Session.putProperty("UTorrent.remote.port",
							json.getStringValue("bt_port"));
					Session.putProperty("bandwidth.available",
							json.getStringValue("allowed"));

					// An empty stored "bandwidth.used" counts as 0.
					Double latestUse = session
							.getProperty("bandwidth.used", true).getValue()
							.equalsIgnoreCase("") ? 0 : Double
							.valueOf(session.getProperty("bandwidth.used", true)
									.getValue());
					// The stored value is kept when the server reports less but at least 0.05:
					// stored 4.0 and reported 3.0 gives 4.0, reported 0.01 gives 0.01, and
					// reported 5.0 gives 5.0.
					Double used = Double.valueOf(json.getStringValue("used")) < latestUse
							&& Double.valueOf(json.getStringValue("used")) >= 0.05 ? latestUse
							: Double.valueOf(json.getStringValue("used"));

					Session.putProperty("bandwidth.used", used.toString());
					String version = session.getProperty("version", true)
							.getValue();
					// Versions are compared as numbers, so "1.2" is older than "1.10" only if the
					// numbers say so: 1.2 > 1.1.
					if (Double.valueOf(version) < Double.valueOf(json
							.getStringValue("version"))) {
						showUpdateMessage("A new version of HushTunnel is available, Download now?");

					}

					result = used + "/" + json.getStringValue("allowed");
					Double productId = Double.valueOf(json.getStringValue("productid"));
					product = Product.getById(productId);
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					// Any failure leaves result null, so done() returns without touching the usage
					// display.
					ex.printStackTrace();
				}
				return result;
			}

			@Override
			protected void done() {
				try {
					String ret = get();
					// Nothing is shown for a null result or the text "0".
					if (ret == null || ret.equals("0")) {
						return;
					}
					String[] values = ret.split("/");
					float usage = Float.parseFloat(values[0]);
					float total = Float.parseFloat(values[1]);
					// With "4.0/10" the rate is 40 and the bar shows 40; a total of zero gives 0.
					float rate = total != 0 ? (usage / total) * 100 : 0f;
					usageLabel.setText(String.format("%10.3f%n / %s", usage,
							total));
					usageProgressBar.setValue((int) rate);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				} catch (ExecutionException ex) {
					ex.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Called from the usage worker's background thread; it only starts a prompt when
	 * "check.update" is exactly "true" and no earlier prompt thread is still alive.
	 */
	private void showUpdateMessage(final String msg) {
		String show = session.getProperty("check.update", true).getValue();
		if (show != null && show.equals("true") && (updateMessage == null || !updateMessage.isAlive())) {
			updateMessage = new Thread("UpdateMessage") {
				@Override
				public void run() {
					try {
						// Waits 900000 ms, that is 15 minutes, before asking.
						sleep(900000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					try {
					SwingUtilities.invokeAndWait(() -> {
					JCheckBox checkBox = new JCheckBox(
							"Don't show this message again");
					Object[] params = { msg, checkBox };
					int option = JOptionPane.showConfirmDialog(null, params,
							"HushTunnel", JOptionPane.OK_CANCEL_OPTION);
					if (option == JOptionPane.OK_OPTION) {
						try {
							Desktop desktop = Desktop.getDesktop();
							// The "url" property is a format string, filled with the OS simple
							// name to build the download link.
							URI uri = new URI(String.format(session
									.getProperty("url", true).getValue(), OS
									.getSimpleName()));
							desktop.browse(uri);
						} catch (IOException ex) {
							ex.printStackTrace();
						} catch (URISyntaxException ex) {
							ex.printStackTrace();
						}

					}
					// Ticking the box stores "false" under "check.update", which stops later
					// prompts; the setting is saved at once.
					Session.putProperty("check.update",
							!checkBox.isSelected() + "");
					session.saveUserSettings();
					});
					} catch (InterruptedException | InvocationTargetException ex) {
						ex.printStackTrace();
					}
				}
			};
			updateMessage.start();
		}
	}

	/**
	 * With a key, the dialog is shown only while that property is null or "false", and ticking the
	 * box stores "true" to suppress it later. A null key shows the text as an error dialog every
	 * time.
	 */
	private void showMessage(final String msgKey, final String msg) {
		if (msgKey != null) {
			String dontShow = session.getProperty(msgKey, true).getValue();
			if (dontShow == null || dontShow.equals("false")) {
				JCheckBox checkBox = new JCheckBox(
						"Don't show this message again");
				Object[] params = { msg, checkBox };
				JOptionPane.showMessageDialog(this, params, "HushTunnel",
						JOptionPane.INFORMATION_MESSAGE,
						getImageIcon("/res/icon.png"));
				Session.putProperty(msgKey, checkBox.isSelected() + "");
			}
		} else {
			JOptionPane.showMessageDialog(this, msg, "HushTunnel",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void initComponents() {
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent evt) {
				updateSelectedHandler();
			}

			// Settings are saved first; with a handler still on the user must confirm, and "No"
			// leaves the window open.
			public void windowClosing(WindowEvent evt) {
				session.saveUserSettings();
				if (isProgramRunning()) {
					int ret = JOptionPane
							.showConfirmDialog(
									null,
									"There are still some programs using HushTunnel. Are you sure you want to exit ?",
									"HushTunnel", JOptionPane.YES_NO_OPTION);
					if (ret == JOptionPane.YES_OPTION) {
						// The installer's closing step runs before the JVM exits.
						installer.closing();
						System.exit(0);
					}
				} else {
					installer.closing();
					System.exit(0);
				}
			}

			public void windowIconified(WindowEvent evt) {
			}
		});
	}

	private void showSavedSuccessfully() {
		ImageIcon img = getImageIcon("/res/saved.png");
		savedLabel.setIcon(img);
		savedLabel.setText("<html><font color=gray> (saved)</font></html>");
	}

	private PopupMenu createPopupMenu() throws HeadlessException {
		PopupMenu menu = new PopupMenu();
		MenuItem exit = new MenuItem("Exit"); //$NON-NLS-1$
		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same exit path as closing the window, but the frame is also disposed before exit
				// and the confirm dialog is owned by this window.
				session.saveUserSettings();
				if (isProgramRunning()) {
					int ret = JOptionPane
							.showConfirmDialog(
									View.this,
									"There are still some programs using HushTunnel.\n Are you sure you want to exit ?",
									"HushTunnel", JOptionPane.YES_NO_OPTION); //$NON-NLS-1$
					if (ret == JOptionPane.YES_OPTION) {
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						installer.closing();
						View.this.dispose();
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						System.exit(0);
					}
				} else {
					installer.closing();
					View.this.dispose();
					System.exit(0);
				}
			}
		});
		MenuItem about = new MenuItem("About");
		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new About(session.getProperty("version", true).getValue())
						.setVisible(true);
			}
		});
		MenuItem tips = new MenuItem("Tips");
		tips.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new Tips(session).setVisible(true);
				} catch (IOException e1) {
				}
			}
		});
		MenuItem show = new MenuItem("Control"); //$NON-NLS-1$
		show.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(true);
				toFront();
			}
		});
		// Items appear as Control, Tips, About, a separator, then Exit.
		menu.add(show);
		menu.add(tips);
		menu.add(about);
		menu.addSeparator();
		menu.add(exit);
		return menu;
	}

	public void toFront() {
		int state = super.getExtendedState();
		// Clears only the ICONIFIED bit, so a maximised window stays maximised when restored.
		state &= ~JFrame.ICONIFIED;
		super.setExtendedState(state);
		// Setting always-on-top briefly, then clearing it, lifts the window above others without
		// pinning it there.
		super.setAlwaysOnTop(true);
		super.toFront();
		super.requestFocus();
		super.setAlwaysOnTop(false);
	}
}
