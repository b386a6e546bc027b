package com.talnotro;

import static com.talnotro.TestProgram.*;
import static org.junit.Assert.*;

import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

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
}
