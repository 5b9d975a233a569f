package dalneLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import velriLin.Harness;
import velriLin.IpacsServer;

/**
 * The DSP client on one end of a pseudo-terminal pair, the controller stand-in on the other.
 */
public class DspClientTest {

	private static final String DSP = "DSP Client Emulator";
	private static Process socat;
	private IpacsServer server;

	@BeforeClass
	public static void ptyPair() throws Exception {
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyS90", "pty,raw,echo=0,link=/dev/ttyS91")
				.redirectErrorStream(true).start();
		for (int i = 0; i < 50 && !new File("/dev/ttyS91").exists(); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void closePty() {
		socat.destroy();
	}

	@After
	public void tearDown() throws Exception {
		Harness.click(DSP, "Stop client");
		if (server != null) {
			server.stop();
		}
		Harness.closeWindows();
	}

	/** Starts the DSP client on /dev/ttyS90 as a user does in its window. */
	private static void startDspClient() throws Exception {
		new File("dsp_client_log.txt").delete();
		new DspClient();
		JComboBox<?> ports = Harness.find(DSP, JComboBox.class, c -> indexOf(c, "/dev/ttyS90") >= 0);
		SwingUtilities.invokeAndWait(() -> ports.setSelectedIndex(indexOf(ports, "/dev/ttyS90")));
		Harness.click(DSP, "Log to file");
		Harness.click(DSP, "Start client");
	}

	private static int indexOf(JComboBox<?> box, String item) {
		for (int i = 0; i < box.getItemCount(); i++) {
			if (item.equals(box.getItemAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Runs the controller stand-in on /dev/ttyS91; each printed line goes to the listener. */
	private static List<String> controller(Consumer<String> listener, String... args) throws Exception {
		List<String> all = new ArrayList<>(List.of("/dev/ttyS91"));
		all.addAll(List.of(args));
		return Harness.runStub("ControllerStandIn.java", listener, all.toArray(new String[0]));
	}

	// The DSP answers the controller's INVITE, connect and logon; a wrong password is refused.
	@Test
	public void dspAnswersHandshakeAndRefusesWrongPassword() throws Exception {
		startDspClient();
		List<String> out = controller(line -> { }, "127.0.0.1", "59065", "6", "<PASSWORD_5>");
		assertTrue(out.toString(), out.contains("controller: INVITE received"));
		assertTrue(out.toString(), out.contains("controller: connect: 2"));
		assertTrue(out.toString(), out.contains("controller: logon level 6: 1"));
		assertTrue(out.contains("controller: logon refused"));
	}

	// IP and SIP report their progress, Ring and Disconnect show in the call status, and the data
	// channel carries a device's alarm session from serial channel 0 to the server and back.
	@Test
	public void ipSipCallAndDataChannelToServer() throws Exception {
		server = Harness.startServer(3);
		startDspClient();
		List<String> out = controller(line -> {
			try {
				if (line.equals("controller: SIP call status: 2")) {
					Harness.click(DSP, "Ring");
				} else if (line.endsWith("progress flags 1")) {
					Harness.click(DSP, "Disconnect");
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		String all = String.join("\n", out);
		assertTrue(all, all.contains("logon level 6: 0\ncontroller: identity: 0\ncontroller: HW type 2561 SW type 2561"));
		assertTrue(all, all.contains("IP status: 1\ncontroller: IP status: 1\ncontroller: IP status: 2"));
		assertTrue(all, all.contains("SIP registration status: 1\ncontroller: SIP registration status: 1\ncontroller: SIP registration status: 2"));
		assertTrue(all, all.contains("SIP call status 2 progress flags 1\ncontroller: SIP call status 0 progress flags 0"));
		assertTrue(all, all.contains("data channel status 2"));
		assertTrue(all, all.contains("channel 0: disconnected by the server"));
		String log = Harness.read(Harness.SERVER_LOG);
		assertTrue(log.contains("Received alarm type: ALARM_4 Alarm code: 1234"));
		assertEquals(-1, log.indexOf("commXchg(): Timeout"));
	}
}
