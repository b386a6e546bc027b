package com.talnotro;

import static com.talnotro.TestProgram.*;
import static org.junit.Assert.*;

import com.talnotro.hushtunnel.Session;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class UsageTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
	}

	private static void save(String username, String password) throws Exception {
		List<JTextField> fields = find(view.getContentPane(), JTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(3).setText(username);
			leave(fields.get(3));
			fields.get(4).setText(password);
			leave(fields.get(4));
			button(view.getContentPane(), "Save").doClick();
		});
	}

	@Test
	public void saveShowsTheAccountsUsage() throws Exception {
		save("alice", "wonderland");
		waitFor(() -> usageLabel().getText().matches("(?s)\\s*12\\.500\\s+/ 1024\\.0"));
	}

	@Test
	public void aWrongPasswordLeavesTheUsageAsItWas() throws Exception {
		String before = usageLabel().getText();
		save("bob", "not-builder");
		Thread.sleep(2000);
		assertEquals(before, usageLabel().getText());
	}

	@Test
	public void aTickedDontShowAgainStopsTheNewVersionNotice() throws Exception {
		File accounts = new File(home, "newer-version.properties");
		Files.writeString(accounts.toPath(), Files.readString(Paths.get("stubs/accounts.properties")).replace("version=1.0", "version=2.0"));
		StandInServer newer = new StandInServer(accounts.getPath(), new File(home, "newer-hostkey.ser").getPath());
		newer.start(0, 0);
		Session.putProperty("account.url", "http://127.0.0.1:" + newer.getHttpPort() + "/");
		try {
			save("alice", "wonderland");
			save("alice", "wonderland");
			// the notice waits 15 minutes, and comes at once when woken
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("UpdateMessage")));
			Thread.sleep(2000);
			assertEquals("one notice for two saves", 1, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("UpdateMessage")).count());
			Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("UpdateMessage")).forEach(Thread::interrupt);
			final JDialog notice = dialog("HushTunnel");
			SwingUtilities.invokeAndWait(() -> {
				find(notice.getContentPane(), JCheckBox.class).get(0).setSelected(true);
				button(notice.getContentPane(), "Cancel").doClick();
			});
			waitFor(() -> "false".equals(session.getProperty("check.update", true).getValue()));
		} finally {
			Session.putProperty("account.url", "http://127.0.0.1:" + server.getHttpPort() + "/");
			newer.stop();
		}
	}
}
