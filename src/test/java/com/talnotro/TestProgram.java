package com.talnotro;

import static org.junit.Assert.assertTrue;

import com.talnotro.hushtunnel.Action;
import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.Session;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import standin.StandInServer;

/**
 * HushTunnel started as Installer.main starts it, in a temporary home, with
 * its settings pointed at the stand-in server.
 */
public class TestProgram {

	public static final File home = temporaryHome();
	public static StandInServer server;
	public static Installer installer;
	public static Session session;
	public static View view;
	public static final List<Action> actions = Collections.synchronizedList(new ArrayList<Action>());

	private static File temporaryHome() {
		try {
			File home = Files.createTempDirectory("hushtunnel-home").toFile();
			System.setProperty("user.home", home.getPath());
			return home;
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @param settings pairs of key and value written to htrc before the start
	 */
	public static void start(String... settings) throws Exception {
		server = new StandInServer("stubs/accounts.properties", new File(home, "stand-in-hostkey.ser").getPath());
		server.start(0, 0);
		Properties htrc = new Properties();
		htrc.put("server.ip", "127.0.0.1");
		htrc.put("server.port", Integer.toString(server.getSshPort()));
		htrc.put("account.url", "http://127.0.0.1:" + server.getHttpPort() + "/");
		for (int i = 0; i < settings.length; i += 2) {
			htrc.put(settings[i], settings[i + 1]);
		}
		new File(home, ".hushtunnel").mkdirs();
		try (OutputStream out = new FileOutputStream(new File(home, ".hushtunnel/htrc"))) {
			htrc.store(out, null);
		}
		installer = new Installer();
		installer.start();
		session = (Session) field(installer, "session");
		view = (View) field(installer, "view");
		final SynchronousQueue<Action> queue = new SynchronousQueue<Action>();
		session.addListener(queue);
		Thread listener = new Thread() {
			public void run() {
				while (true) {
					try {
						actions.add(queue.take());
					} catch (InterruptedException ex) {
						return;
					}
				}
			}
		};
		listener.setDaemon(true);
		listener.start();
		if (htrc.containsKey("username")) {
			waitFor(() -> usageLabel().getText().contains("/"));
		}
	}

	/**
	 * The handler of that key, as the Apps tab lists it.
	 */
	public static ProgramHandler handler(String key) {
		for (ProgramHandler handler : session.getProgramHandlers().values()) {
			if (handler.getKey().equals(key)) {
				return handler;
			}
		}
		throw new AssertionError(key);
	}

	public static Object field(Object object, String name) throws Exception {
		Field field = (object instanceof Class ? (Class<?>) object : object.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object instanceof Class ? null : object);
	}

	public static JLabel usageLabel() throws Exception {
		return (JLabel) field(View.class, "usageLabel");
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue("waited 10 s in vain", condition.call());
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : root.getComponents()) {
			if (type.isInstance(component)) {
				found.add((T) component);
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	/**
	 * What a field hears when the user moves on from it.
	 */
	public static void leave(Component field) {
		for (FocusListener listener : field.getFocusListeners()) {
			listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		}
	}

	/**
	 * The dialog of that title, once it shows.
	 */
	public static JDialog dialog(String title) throws Exception {
		final JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog && title.equals(((JDialog) window).getTitle())) {
					found[0] = (JDialog) window;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	public static AbstractButton button(Container root, String text) {
		for (AbstractButton button : find(root, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A service on 127.0.0.1:port that answers each line with the same line.
	 */
	public static ServerSocket echoService(int port) throws IOException {
		return service(port, null);
	}

	/**
	 * A service on 127.0.0.1:port that writes the answer to each connection
	 * and closes it at once, as a web server does; with no answer, an echo.
	 */
	public static ServerSocket service(int port, final byte[] answer) throws IOException {
		final ServerSocket service = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread() {
			public void run() {
				while (!service.isClosed()) {
					try (Socket socket = service.accept()) {
						if (answer != null) {
							socket.getOutputStream().write(answer);
						} else {
							socket.getInputStream().transferTo(socket.getOutputStream());
						}
					} catch (IOException ex) {
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return service;
	}

	/**
	 * Sends text through the socket and reads as many bytes back.
	 */
	public static String roundTrip(Socket socket, String text) throws IOException {
		socket.setSoTimeout(10000);
		socket.getOutputStream().write(text.getBytes());
		InputStream in = socket.getInputStream();
		byte[] answer = in.readNBytes(text.length());
		return new String(answer);
	}
}
