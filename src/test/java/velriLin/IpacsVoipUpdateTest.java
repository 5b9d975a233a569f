package velriLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * AUD of a device's VoIP processor, with the device stand-in of stubs/ as the target.
 */
public class IpacsVoipUpdateTest {

	private static final String[] DIRS = {"acl-begin", "aux-fw", "target-aud-logs"};

	@Before
	public void setUp() throws Exception {
		removeFiles();
		for (String d : DIRS) {
			new File(d).mkdirs();
		}
		Files.write(new File("acl-begin/acl.txt").toPath(), "ta,S010230405,*,*,*,*,*,enabled,*,aux_up\n".getBytes());
		byte[] fw = new byte[40000];
		for (int i = 0; i < fw.length; i++) {
			fw[i] = (byte) (i * 31);
		}
		Files.write(new File("aux-fw/voip.hwtype4098.swtype4098.ver0.4.0.bin").toPath(), fw);
		new IpacsServer();
		Harness.click("Server Emulator version", "Show settings");
		Harness.click("Settings", "VoIP FW update");
		new File(Harness.SERVER_LOG).delete();
		new File("ipacs_aud_log.txt").delete();
		Harness.click("Server Emulator version", "Log to file");
		Harness.click("Server Emulator version", "Start server");
		Harness.waitFor(Harness.SERVER_LOG, "Started listener: 2", 10);
	}

	@After
	public void tearDown() throws Exception {
		Harness.click("Server Emulator version", "Stop server");
		Harness.closeWindows();
		removeFiles();
	}

	private static void removeFiles() {
		for (String d : DIRS) {
			File[] files = new File(d).listFiles();
			for (File file : files == null ? new File[0] : files) {
				file.delete();
			}
			new File(d).delete();
		}
		new File("itw-aux.txt").delete();
	}

	// A newer VoIP image is written in full, its checksum matches, the boot swap is requested, and
	// the next call reports the update's success.
	@Test
	public void voipFirmwareUpdateSwapsToNewImage() throws Exception {
		List<String> device = Harness.runStub("VoipDeviceStandIn.java", line -> { });
		assertTrue(device.toString(), device.contains("device: boot swap requested"));
		assertTrue(device.contains("device: rebooted with VoIP version 0.4.0"));
		String log = Harness.read(Harness.SERVER_LOG);
		assertTrue(log.contains("Aux FW update: programming sector: 3"));
		assertTrue(log.contains("Target CSUM: 0x01B02D60, calculated CSUM: 0x01B02D60"));
		assertTrue(log.contains("Update to version: 0.4.0 from version: 0.3.0 carried out successfully."));
		assertTrue(log.contains("Successfully removed device: S010230405 from aux FW list."));
		String aud = Harness.read("ipacs_aud_log.txt").trim();
		assertTrue(aud, aud.substring(aud.lastIndexOf('\n') + 1).contains(",AUD_AUX_FW_OK,"));
		assertEquals("", Harness.read("itw-aux.txt").trim());
	}

	// A checksum that does not match the image is reported, and the device is not switched over.
	@Test
	public void voipChecksumMismatchKeepsOldImage() throws Exception {
		List<String> device = Harness.runStub("VoipDeviceStandIn.java", line -> { }, "127.0.0.1", "59065", "100");
		assertFalse(device.contains("device: boot swap requested"));
		String log = Harness.read(Harness.SERVER_LOG);
		assertTrue(log.contains("Error - calculated CSUM (0x01B02D60) and target CSUM (0x01B02E27) differs."));
		assertTrue(log.contains("Storing error code: 74"));
		assertTrue(Harness.read("itw-aux.txt").contains("S010230405"));
	}
}
