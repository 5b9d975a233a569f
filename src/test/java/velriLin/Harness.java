package velriLin;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helpers: log files of the programs, Swing component lookup, and a device that speaks IPACS
 * to the server over UDP with the project's own transmission control layer.
 */
public class Harness {

	public static final String SERVER_LOG = "ipacs_server_log.txt";
	public static final String CLIENT_LOG = "ipacs_client_log.txt";

	/** Starts a server as its Start button does, logging to a fresh file. */
	public static IpacsServer startServer(int debugLevel) {
		new File(SERVER_LOG).delete();
		new File("ipacs_aud_log.txt").delete();
		IpacsServer server = new IpacsServer();
		server.start(debugLevel, true);
		waitFor(SERVER_LOG, "Started listener: 2", 10);
		return server;
	}

	public static String read(String file) {
		try {
			return new String(Files.readAllBytes(new File(file).toPath()), "ISO-8859-1");
		} catch (Exception e) {
			return "";
		}
	}

	/** Waits until the file holds the text, and returns the file's contents. */
	public static String waitFor(String file, String text, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		String s = read(file);
		while (!s.contains(text) && System.currentTimeMillis() < end) {
			sleep(100);
			s = read(file);
		}
		assertTrue(file + " lacks: " + text + "\n" + s, s.contains(text));
		return s;
	}

	public static int count(String s, String text) {
		int n = 0;
		for (int i = s.indexOf(text); i >= 0; i = s.indexOf(text, i + 1)) {
			n++;
		}
		return n;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Finds a component in the open windows whose title holds the text. */
	public static <T extends Component> T find(String title, Class<T> type, Predicate<T> match) {
		for (Window w : Window.getWindows()) {
			String name = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
			if (w.isDisplayable() && name.contains(title)) {
				T t = find(w, type, match);
				if (t != null) {
					return t;
				}
			}
		}
		throw new AssertionError("no such " + type.getSimpleName());
	}

	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && match.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, type, match);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Clicks a button or check box of a window on the event thread, as a user does. */
	public static void click(String title, String text) throws Exception {
		AbstractButton b = find(title, AbstractButton.class, x -> text.equals(x.getText()));
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** Runs a stand-in of stubs/ with the project's classes; each line it prints goes to the listener. */
	public static List<String> runStub(String stub, Consumer<String> listener, String... args) throws Exception {
		File project = new File(System.getProperty("basedir", "."));
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				new File(project, "target/classes").getPath(), new File(project, "stubs/" + stub).getPath()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				lines.add(line);
				listener.accept(line);
			}
		}
		p.waitFor();
		return lines;
	}

	/** Removes folders that a test made in the working directory, with the files in them. */
	public static void removeDirs(String... dirs) {
		for (String d : dirs) {
			File[] files = new File(d).listFiles();
			for (File file : files == null ? new File[0] : files) {
				file.delete();
			}
			new File(d).delete();
		}
	}

	/** Closes the windows a test opened, so the next test finds only its own. */
	public static void closeWindows() {
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	/** A device that calls the server like the client emulator does and answers it as a slave. */
	public static class Device implements AutoCloseable {
		public final IpacsTransmissionControlLayer tcl;
		private final DatagramSocket socket;
		private final IpacsMessageBuffer tx;
		private IpacsProtocolConstants.NODE_MODE mode = IpacsProtocolConstants.NODE_MODE.IPACS_IDLE_SLAVE;

		public Device() throws Exception {
			InetAddress local = InetAddress.getLoopbackAddress();
			IpacsLogger log = new IpacsLogger((IpacsServerGUI) null, "unused", "unused");
			socket = new DatagramSocket(0, local);
			socket.setSoTimeout(200);
			tx = new IpacsMessageBuffer(log, "device", 64, 0);
			tcl = new IpacsTransmissionControlLayer(log, "device", 1, 0, 0, local,
					IpacsProtocolConstants.IPACS_PORTS[0], 0, tx, (int) (1 + Math.random() * 65535));
		}

		public void invite() throws Exception {
			tcl.prepAndSendUnsolicitedMessage(10, 1, 10, 0, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
			flush();
		}

		/** Sends a frame of the given type and data, as a device sends PING status. */
		public void sendFrame(int type, byte[] data, int len) throws Exception {
			byte[] buff = new byte[16450];
			buff[0] = 1;
			buff[6] = buff[7] = buff[8] = (byte) 0xff;
			buff[9] = buff[10] = (byte) 0xff;
			buff[12] = (byte) type;
			System.arraycopy(data, 0, buff, 13, len);
			tcl.sendFrm(0, tx, buff, 13 + len, InetAddress.getLoopbackAddress(), IpacsProtocolConstants.IPACS_PORTS[0]);
			flush();
		}

		/** The next request of the server, or null when none came within the time. */
		public IpacsDataPacket next(long ms) throws Exception {
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end) {
				DatagramPacket p = new DatagramPacket(new byte[16450], 16450);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				IpacsDataPacket packet = new IpacsDataPacket(0, p, 0);
				// A PONG is unsolicited, outside any session.
				if (tcl.checkValidIpacsFrame(packet) && (p.getData()[12] == 8 || tcl.checkReceivedFrame(packet, mode))) {
					return packet;
				}
			}
			return null;
		}

		/** Answers a connection request: this node is a slave. */
		public void connect() throws Exception {
			connect(2);
		}

		/** Answers a connection request with the given status bits (2: slave, 1: master). */
		public void connect(int status) throws Exception {
			tcl.prepAndSendReplyToMaster(11, 3, status, 0, 0);
			mode = IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE;
			flush();
		}

		public void reply(int type, int... data) throws Exception {
			byte[] b = new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				b[i] = (byte) data[i];
			}
			reply(type, b, b.length);
		}

		public void reply(int type, byte[] data, int len) throws Exception {
			tcl.prepAndSendBuffReplyToMaster(type, len, data);
			flush();
		}

		private void flush() throws Exception {
			IpacsDataPacket p;
			while ((p = tx.getData()) != null) {
				socket.send(p.getDatagramPacket());
			}
		}

		@Override
		public void close() {
			socket.close();
		}
	}
}
