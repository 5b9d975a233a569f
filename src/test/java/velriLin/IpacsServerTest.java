package velriLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class IpacsServerTest {

	// The server started by its Start button answers a PING frame on one of its ports with a PONG.
	@Test
	public void startedServerAnswersPingWithPong() throws Exception {
		IpacsServer server = new IpacsServer();
		server.start(0, false);
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(1000);
			IpacsLogger log = new IpacsLogger((IpacsServerGUI) null, "unused", "unused");
			IpacsMessageBuffer tx = new IpacsMessageBuffer(log, "test", 8, 0);
			IpacsTransmissionControlLayer tcl = new IpacsTransmissionControlLayer(log, "test", 1, 0, 0,
					InetAddress.getLoopbackAddress(), 59294, 0, tx, 0xffffff);
			DatagramPacket reply = new DatagramPacket(new byte[16450], 16450);
			boolean answered = false;
			// The listeners bind shortly after start(), so the PING is repeated until one answers.
			for (int i = 0; i < 10 && !answered; i++) {
				tcl.prepAndSendUnsolicitedMessage(7, 14, 1, 0, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
				socket.send(tx.getData().getDatagramPacket());
				try {
					socket.receive(reply);
					answered = true;
				} catch (SocketTimeoutException e) {
				}
			}
			assertTrue("no answer to PING", answered);
			IpacsDataPacket pong = new IpacsDataPacket(0, reply, 0);
			assertTrue(tcl.checkValidIpacsFrame(pong));
			assertEquals(8, pong.getData()[12]);
		} finally {
			server.stop();
		}
	}
}
