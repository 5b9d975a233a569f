/*
 * Integration tests that drive the IPACS server, the client emulator and the test's own
 * Harness.Device over loopback UDP, then judge the outcome from the log files and from the frame
 * type byte at offset 12 of each datagram. Each test starts only what it needs and stores it in
 * the fields, so tearDown stops whatever was set and disposes the frames, leaving the next test's
 * window lookups to find only its own windows. Several tests bind the server's or client's ports
 * again afterwards; a DatagramSocket constructor throws when the port is still held, so this
 * proves the sockets were released.
 */
package velriLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static velriLin.Harness.CLIENT_LOG;
import static velriLin.Harness.SERVER_LOG;
import static velriLin.Harness.count;
import static velriLin.Harness.waitFor;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import brimeNex.IpacsClient;
import brimeNex.IpacsClientParameters;

public class IpacsServerTest {

	private IpacsServer server;
	private IpacsClient client;

	@After
	public void tearDown() {
		if (client != null) {
			client.stop();
		}
		if (server != null) {
			server.stop();
		}
		Harness.closeWindows();
	}

	/**
	 * Alarm codes step by the offset per device: with start 1000, offset 5 and three devices, the
	 * server logs 1000, 1005 and 1010. The method blocks until the client log reports all sessions
	 * ended, failing after 60 seconds.
	 */
	private void runClients(int count, long codeStart, int offset, int alarmType) {
		IpacsClientParameters p = new IpacsClientParameters();
		p.clientCount = count;
		p.clientDelay = 100;
		p.serverAdress = "127.0.0.1";
		p.alarmCodeStart = codeStart;
		p.alarmCodeOffsetCount = offset;
		p.alarmType = alarmType;
		// The old log is removed first so waitFor cannot match the end marker of an earlier run.
		new File(CLIENT_LOG).delete();
		client = new IpacsClient();
		client.start(1, true, p);
		waitFor(CLIENT_LOG, "All sessions terminated now", 60);
	}

	// The server started by its Start button answers a PING frame on one of its ports with a PONG.
	@Test
	public void startedServerAnswersPingWithPong() throws Exception {
		server = Harness.startServer(0);
		try (Harness.Device device = new Harness.Device()) {
			// Type 7 is sent outside any session; Device.next accepts the type 8 answer without a
			// session check.
			device.sendFrame(7, new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 14);
			IpacsDataPacket pong = device.next(5000);
			assertNotNull("no answer to PING", pong);
			assertEquals(8, pong.getData()[12]);
		}
	}

	// A device whose connect reply sets both the slave and the master bit is served as a slave.
	@Test
	public void deviceWithSlaveAndMasterBitsIsServedAsSlave() throws Exception {
		server = Harness.startServer(0);
		try (Harness.Device device = new Harness.Device()) {
			device.invite();
			// The invite must draw a type 11 connection request before connect is answered.
			assertEquals(11, device.next(5000).getData()[12]);
			device.connect(3);
			IpacsDataPacket request = device.next(5000);
			assertNotNull("session ended after the connect", request);
			// A type 23 request after the connect shows the session went on instead of being
			// dropped for the extra master bit.
			assertEquals(23, request.getData()[12]);
		}
	}

	// A datagram shorter than a header, with a stale encryption flag, and a last record longer
	// than the frame are refused without reading past the data.
	@Test
	public void shortFrameAndOverlongRecordAreRefused() {
		IpacsTransmissionControlLayer tcl = new IpacsTransmissionControlLayer(
				new IpacsLogger((IpacsServerGUI) null, "unused", "unused"), "test", 1);
		// The datagram below has length 0, so the 0x80 flag byte lies only in the buffer beyond
		// the received data and must not be read.
		byte[] stale = new byte[16450];
		stale[1] = (byte) 0x80;
		assertFalse(tcl.checkValidIpacsFrame(new IpacsDataPacket(0, new DatagramPacket(stale, 0, InetAddress.getLoopbackAddress(), 1), 0)));
		// Six bytes are given; the text must end with Data[5]=97, the last byte 'a', showing the
		// record is cut at the frame's length.
		String s = IpacsProtocolRoutines.unpackRecordsToString(new byte[] {2, 7, 90, 50, 61, 'a'}, 0, 6);
		assertTrue(s, s.startsWith("RSSI: 90") && s.endsWith("Data[5]=97"));
	}

	// Three emulated devices each deliver their alarm; the client's dispatcher ends by itself.
	@Test
	public void clientDevicesDeliverTheirAlarms() throws Exception {
		server = Harness.startServer(0);
		runClients(3, 1000, 5, IpacsProtocolConstants.ALARMTYPE_VALUES[3]);
		// 1010 is the last code of the three devices, so waiting for it covers all three alarms.
		String log = waitFor(SERVER_LOG, "Alarm code: 1010", 10);
		for (String code : new String[] {"1000", "1005", "1010"}) {
			assertTrue(log.contains("Received alarm type: ALARM_4 Alarm code: " + code));
		}
		log = waitFor(SERVER_LOG, "Session handler end of operation", 10);
		assertEquals(3, count(log, "Disconnected from IPACS slave"));
		assertTrue(Harness.read(CLIENT_LOG).contains("Received time and date info"));
		// Each finished session has given its local port back.
		String[] ports = Harness.read(CLIENT_LOG).split("Started socket on local port: ");
		// Splitting on the marker yields one piece before the first match plus one per socket:
		// three devices give four pieces.
		assertEquals(4, ports.length);
		for (int i = 1; i < ports.length; i++) {
			new DatagramSocket(Integer.parseInt(ports[i].split("\\s")[0])).close();
		}
	}

	// A voice alarm gets a callback with the value typed in the settings dialog; a bad number stops the start.
	@Test
	public void settingsDialogValuesReachTheNextStart() throws Exception {
		new IpacsServer();
		// The server is left out of the field because it is started and stopped with its buttons
		// here, not by tearDown.
		server = null;
		Harness.click("Server Emulator version", "Show settings");
		JTextField timer = Harness.find("Settings", JTextField.class, f -> "Callback time in minutes".equals(f.getToolTipText()));
		assertEquals("10", timer.getText());
		SwingUtilities.invokeAndWait(() -> timer.setText("25"));
		new File(SERVER_LOG).delete();
		Harness.click("Server Emulator version", "Log to file");
		Harness.click("Server Emulator version", "Start server");
		waitFor(SERVER_LOG, "Started listener: 2", 10);
		// ALARMTYPE_VALUES[1] is VOICE_ALARM_2, the voice alarm that leads the server to send the
		// callback timer typed above.
		runClients(1, 2000, 0, IpacsProtocolConstants.ALARMTYPE_VALUES[1]);
		assertTrue(Harness.read(CLIENT_LOG).contains("callback timer: 25"));
		waitFor(SERVER_LOG, "Initiated call back voice session", 10);
		Harness.click("Server Emulator version", "Stop server");

		SwingUtilities.invokeAndWait(() -> timer.setText(""));
		new File(SERVER_LOG).delete();
		// invokeLater lets the test thread go on and poll for the error message while the click
		// runs on the event thread.
		SwingUtilities.invokeLater(() -> Harness.find("Server Emulator version", javax.swing.JButton.class,
				b -> "Start server".equals(b.getText())).doClick());
		JOptionPane pane = null;
		for (int i = 0; i < 50 && pane == null; i++) {
			Harness.sleep(100);
			try {
				// find throws AssertionError until the message window exists, so each miss is
				// swallowed and retried, for up to five seconds.
				pane = Harness.find("Message", JOptionPane.class, p -> true);
			} catch (AssertionError e) {
			}
		}
		assertNotNull("no error message", pane);
		assertEquals("Invalid value for callback timeout.", pane.getMessage());
		SwingUtilities.getWindowAncestor(pane).dispose();
		Harness.sleep(500);
		// No log file and a free first port show that the bad value stopped the start before
		// logging or listening began.
		assertFalse(new File(SERVER_LOG).exists());
		new DatagramSocket(IpacsProtocolConstants.IPACS_PORTS[0]).close();
	}

	// Stop ends every server and client thread; debug level and "Log to file" shape the logs.
	@Test
	public void stopEndsThreadsAndLogsGoToFiles() throws Exception {
		server = Harness.startServer(1);
		runClients(1, 3000, 0, IpacsProtocolConstants.ALARMTYPE_VALUES[3]);
		server.stop();
		// Only one second is allowed: stop must have finished thread termination almost at once.
		String log = waitFor(SERVER_LOG, "IpacsServer: Thread termination completed.", 1);
		assertTrue(log.contains("Requesting next available alarm event."));
		assertTrue(Harness.read(CLIENT_LOG).contains("Using alarm code: 3000"));
		for (int port : IpacsProtocolConstants.IPACS_PORTS) {
			new DatagramSocket(port).close();
		}

		// A client stopped before its server answers ends its sessions too.
		new File(CLIENT_LOG).delete();
		IpacsClientParameters p = new IpacsClientParameters();
		p.clientCount = 2;
		p.clientDelay = 10;
		p.serverAdress = "127.0.0.1";
		// The same client object is started again without an alarm code and stopped after one
		// second, before its sessions can finish.
		client.start(0, true, p);
		Harness.sleep(1000);
		client.stop();
		waitFor(CLIENT_LOG, "IpacsClient: Shutdown completed.", 1);
		// Cleared so tearDown does not stop the client a second time.
		client = null;
	}

	// A device that reports embedded SIP gets its voice session through the SIP handler.
	@Test
	public void sipCapableDeviceGetsSipVoiceSession() throws Exception {
		server = Harness.startServer(0);
		Harness.click("Server Emulator version", "Show settings");
		List<String> seen = new ArrayList<>();
		try (Harness.Device device = new Harness.Device()) {
			device.invite();
			int regPolls = 0, callPolls = 0, alarms = 0;
			boolean done = false;
			// The loop plays the device: it answers each server request by its type until the
			// disconnect request of type 12.
			while (!done) {
				IpacsDataPacket p = device.next(10000);
				assertNotNull("server went silent after " + seen, p);
				byte[] b = p.getData();
				int type = b[12], sub = b[13] & 0xff, par = b[14] & 0xff;
				seen.add(type + "/" + sub);
				switch (type) {
				case 11: device.connect(); break;
				// Only sub-command 1 of type 23 gets the longer answer; other sub-commands get
				// status 0.
				case 23: if (sub == 1) device.reply(243, 0, 12, 0, 0, 7, 234, 1, 2, 3, 1); else device.reply(243, 0); break;
				case 22: device.reply(243, 0, 0, 4, 0, 0, 0); break; // wired call, embedded SIP over wired
				case 30:
					// The first type 30 poll returns one VOICE_ALARM with the code record "4000";
					// later polls get 2, ending the alarm exchange.
					if (alarms++ == 0) {
						byte[] d = new byte[16];
						d[2] = (byte) IpacsProtocolConstants.ALARMTYPE_VALUES[0];
						int n = 3 + IpacsProtocolRoutines.packRecordString(1, "4000", d, 3, false);
						device.reply(243, d, n + 1);
					} else {
						device.reply(243, 2);
					}
					break;
				case 14: device.reply(243, 0); break;
				case 35:
					if (par == 1) {
						// Requests with parameter 1 must carry records 61 and 62, found between
						// offset 16 and the frame's last two bytes.
						assertEquals("sip.example", IpacsProtocolRoutines.unpackRecordString(b, IpacsProtocolRoutines.findRecord(61, b, 16, p.getLength() - 2), true));
						assertEquals("ip1", IpacsProtocolRoutines.unpackRecordString(b, IpacsProtocolRoutines.findRecord(62, b, 16, p.getLength() - 2), true));
					}
					if (par == 3) {
						assertEquals("sip:user@sip.example", IpacsProtocolRoutines.unpackRecordString(b, 16, true));
					}
					// Parameters 2 and 4 are answered with a counter that grows on each poll, so
					// successive answers differ.
					if (par == 2) device.reply(243, 0, ++regPolls);
					else if (par == 4) device.reply(243, 0, ++callPolls);
					else device.reply(243, 0);
					break;
				case 36:
					device.reply(243, 0, 0, 0, 0, 0);
					// Sub-command 0 carries the voice command in the parameter; 12 is
					// CONVERSATION_BEGINS and 3 is LISTEN in VOICE_COM_VALUES.
					if (sub == 0) {
						seen.add("voice " + par);
					}
					// Each sub-command 5 request clicks Listen until voice command 3 has been
					// seen, then Clear down; the click is queued so the loop keeps answering
					// frames at once.
					if (sub == 5 && !seen.contains("voice 3")) {
						SwingUtilities.invokeLater(() -> clickQuietly("Listen"));
					} else if (sub == 5) {
						SwingUtilities.invokeLater(() -> clickQuietly("Clear down"));
					}
					break;
				case 12: device.reply(254); done = true; break;
				default: device.reply(242);
				}
			}
		}
		assertTrue(seen.toString(), seen.contains("voice 12") && seen.contains("voice 3"));
		assertTrue(seen.toString(), seen.contains("36/5"));
		String log = waitFor(SERVER_LOG, "Disconnected from IPACS slave", 10);
		assertTrue(log.contains("Successfully registered to SIP server."));
		assertTrue(log.contains("Successfully connected SIP call."));
		assertTrue(log.contains("Voice control command: 3 carried out successfully."));
	}

	private static void clickQuietly(String text) {
		Harness.find("Settings", javax.swing.JButton.class, b -> text.equals(b.getText())).doClick();
	}

	// WLR records of one radio alarm from two receivers: only the strongest reaches the alarm handler.
	@Test
	public void wlrAlarmFromTwoReceiversKeepsStrongestRssi() throws Exception {
		server = Harness.startServer(0);
		try (Harness.Device device = new Harness.Device()) {
			// Both frames come from different receivers, with RSSI 40 and 90 and receiver IDs 111
			// and 222.
			device.sendFrame(7, wlrPing(1, "111", 40), 40);
			device.sendFrame(7, wlrPing(2, "222", 90), 40);
		}
		String log = waitFor(SERVER_LOG, "IpacsWlrAlarmHandler: Alarm data", 15);
		// The extra wait gives a second alarm line time to appear, so the count of one is
		// meaningful.
		Harness.sleep(1500);
		log = Harness.read(SERVER_LOG);
		assertEquals(1, count(log, "IpacsWlrAlarmHandler: Alarm data"));
		assertTrue(log.contains("IpacsWlrAlarmHandler: Alarm data - alarm code: 222,RP address: 10.0.0.5,reason: 3,"));
		assertTrue(log.contains("RSSI: 90,"));
	}

	private static byte[] wlrPing(int serialByte, String receiverId, int rssi) {
		byte[] d = new byte[40];
		d[0] = 3;
		d[5] = (byte) serialByte;
		// The receiver ID record is packed from offset 14, and the 13 WLR bytes follow it; the
		// RSSI is byte 8 of that array.
		int n = 14 + IpacsProtocolRoutines.packRecordString(1, receiverId, d, 14, false);
		byte[] wlr = {12, 91, 1, 0, 10, 2, 3, 0x21, (byte) rssi, 10, 0, 0, 5};
		System.arraycopy(wlr, 0, d, n, wlr.length);
		return d;
	}
}
