/*
 * Runs firmware updates of the server emulator end to end against the device program
 * VoipNrfDeviceStandIn, which runs as a separate program. Each test writes ACL and firmware files
 * into working folders, then starts the server through its window via Harness with one update
 * action and logging to file. It then runs the device program and checks its printed lines, the
 * server log, the AUD log and the itw lists. setUp and tearDown both remove the folders and the
 * itw files, so each test starts from the same files.
 */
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
 * AUD of a device's VoIP processor and nRF radio, with the device stand-in of stubs/ as the target.
 */
public class IpacsVoipNrfUpdateTest {

	/**
	 * Folders that hold the ACL and firmware files the tests write; they are created in setUp and
	 * removed in tearDown.
	 */
	private static final String[] DIRS = {"acl-begin", "aux-fw", "nrf-fw", "target-aud-logs"};
	private static final String STUB = "VoipNrfDeviceStandIn.java";

	@Before
	public void setUp() throws Exception {
		// Clears files left by an earlier run that ended before tearDown.
		removeFiles();
		for (String d : DIRS) {
			new File(d).mkdirs();
		}
		// Enables the device's serial S010230405 for an aux update; the nRF test overwrites this
		// line with nrf_up.
		Files.write(new File("acl-begin/acl.txt").toPath(), "ta,S010230405,*,*,*,*,*,enabled,*,aux_up\n".getBytes());
		// The name carries HW and SW type 4098, which the device program reports for its VoIP
		// processor, and version 0.6.0, one step above its 0.5.0.
		Files.write(new File("aux-fw/voip.hwtype4098.swtype4098.ver0.6.0.bin").toPath(), bytes(40000, 31));
	}

	private void startServer(String action) throws Exception {
		new IpacsServer();
		Harness.click("Server Emulator version", "Show settings");
		Harness.click("Settings", action);
		// Old logs are deleted before logging starts, so the reads below see only this run.
		new File(Harness.SERVER_LOG).delete();
		new File("ipacs_aud_log.txt").delete();
		Harness.click("Server Emulator version", "Log to file");
		Harness.click("Server Emulator version", "Start server");
		// Waits for the listener first, because the device program sends its INVITE only once.
		Harness.waitFor(Harness.SERVER_LOG, "Started listener: 2", 10);
	}

	@After
	public void tearDown() throws Exception {
		Harness.click("Server Emulator version", "Stop server");
		Harness.closeWindows();
		removeFiles();
	}

	private static void removeFiles() {
		Harness.removeDirs(DIRS);
		new File("itw-aux.txt").delete();
		new File("itw-nrf.txt").delete();
	}

	/**
	 * Stores the low 8 bits of i * step; for example, step 31 at i = 9 gives 279, stored as 23.
	 */
	private static byte[] bytes(int size, int step) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (i * step);
		}
		return b;
	}

	/**
	 * Adds bytes as unsigned values and returns lowercase hex without leading zeros; for example,
	 * bytes ff and 01 give "100".
	 */
	private static String sum(File f) throws Exception {
		int sum = 0;
		for (byte x : Files.readAllBytes(f.toPath())) {
			sum += x & 0xff;
		}
		return Integer.toHexString(sum);
	}

	// A newer VoIP image is written in full, its checksum matches, the boot swap is requested, and
	// the next call reports the update's success.
	@Test
	public void voipFirmwareUpdateSwapsToNewImage() throws Exception {
		startServer("VoIP FW update");
		List<String> device = Harness.runStub(STUB, line -> { });
		assertTrue(device.toString(), device.contains("device: boot swap requested"));
		assertTrue(device.toString(), device.contains("device: rebooted with VoIP version 0.6.0 nRF version 1.0.0"));
		String log = Harness.read(Harness.SERVER_LOG);
		assertTrue(log.contains("Aux FW update: programming sector: 3"));
		assertTrue(log.contains("Target CSUM: 0x01B02D60, calculated CSUM: 0x01B02D60"));
		assertTrue(log.contains("Update to version: 0.6.0 from version: 0.5.0 carried out successfully."));
		assertTrue(log.contains("Successfully removed device: S010230405 from aux FW list."));
		String aud = Harness.read("ipacs_aud_log.txt").trim();
		// Only the AUD log's last line is checked.
		assertTrue(aud, aud.substring(aud.lastIndexOf('\n') + 1).contains(",AUD_AUX_FW_OK,"));
		assertEquals("", Harness.read("itw-aux.txt").trim());
	}

	// A checksum that does not match the image is reported, and the device is not switched over.
	@Test
	public void voipChecksumMismatchKeepsOldImage() throws Exception {
		startServer("VoIP FW update");
		// The third argument makes the device store the byte at address 100 inverted: 100 * 31 mod
		// 256 = 28 is stored as 227, so its sum is 199 (0xC7) higher, and 0x01B02D60 + 0xC7 =
		// 0x01B02E27.
		List<String> device = Harness.runStub(STUB, line -> { }, "127.0.0.1", "59065", "100");
		assertFalse(device.contains("device: boot swap requested"));
		String log = Harness.read(Harness.SERVER_LOG);
		assertTrue(log.contains("Error - calculated CSUM (0x01B02D60) and target CSUM (0x01B02E27) differs."));
		assertTrue(log.contains("Storing error code: 74"));
		assertTrue(Harness.read("itw-aux.txt").contains("S010230405"));
	}

	// An nRF package is sent, unpacked by the device, checked against its metadata and programmed
	// area by area; the next call reports the update's success.
	@Test
	public void nrfFirmwareUpdateProgramsUnpackedFiles() throws Exception {
		File dir = new File("nrf-fw");
		String name = "nrf.hwtype4353.swtype4353.ver2.0.0";
		String[] parts = {"nrf-boot.bin", "nrf-sdev.bin", "nrf-app.bin"};
		for (int i = 0; i < parts.length; i++) {
			// The parts are 3000, 4000 and 5000 bytes long, with steps 7, 8 and 9.
			Files.write(new File(dir, parts[i]).toPath(), bytes(3000 + 1000 * i, 7 + i));
		}
		List<String> tar = new java.util.ArrayList<>(List.of("tar", "-cf", name + ".tar"));
		tar.addAll(List.of(parts));
		// Needs a tar program on the path.
		assertEquals(0, new ProcessBuilder(tar).directory(dir).start().waitFor());
		File gz = new File(dir, name + ".tar.gz");
		try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(gz))) {
			out.write(Files.readAllBytes(new File(dir, name + ".tar").toPath()));
		}
		// Each metadata line holds a name, a length and a hex sum: first the .gz and the .tar,
		// then each part.
		String meta = "gz," + gz.length() + "," + sum(gz) + "\ntar," + new File(dir, name + ".tar").length() + "," + sum(new File(dir, name + ".tar")) + "\n";
		for (String part : parts) {
			// The substring drops "nrf-" and ".bin", so nrf-boot.bin becomes boot.
			meta += part.substring(4, part.length() - 4) + "," + new File(dir, part).length() + "," + sum(new File(dir, part)) + "\n";
			new File(dir, part).delete();
		}
		// Only the .tar.gz and the .dat stay in nrf-fw.
		new File(dir, name + ".tar").delete();
		Files.write(new File(dir, name + ".dat").toPath(), meta.getBytes());
		Files.write(new File("acl-begin/acl.txt").toPath(), "ta,S010230405,*,*,*,*,*,enabled,*,nrf_up\n".getBytes());
		startServer("nRF FW update");

		List<String> device = Harness.runStub(STUB, line -> { });
		// The device program counts its nRF as updated only when area 0 is programmed.
		assertTrue(device.toString(), device.contains("device: nRF area 1 programmed from nrf-boot.bin"));
		assertTrue(device.contains("device: nRF area 2 programmed from nrf-sdev.bin"));
		assertTrue(device.contains("device: nRF area 0 programmed from nrf-app.bin"));
		assertTrue(device.contains("device: rebooted with VoIP version 0.5.0 nRF version 2.0.0"));
		String log = Harness.read(Harness.SERVER_LOG);
		assertTrue(log.contains("Validating remote application FW file: nrf-app.bin"));
		assertTrue(log.contains("Update to version: 2.0.0 from version: 1.0.0 carried out successfully."));
		String aud = Harness.read("ipacs_aud_log.txt").trim();
		assertTrue(aud, aud.substring(aud.lastIndexOf('\n') + 1).contains(",AUD_NRF_FW_OK,"));

		// A checksum with its top bit set, as the metadata's own sample lines have, is taken; here
		// it is not the app file's, so that file is refused.
		Files.write(new File(dir, name + ".dat").toPath(), meta.replaceFirst("app,(\\d+),\\w+", "app,$1,846ee9e5").getBytes());
		Harness.runStub(STUB, line -> { });
		log = Harness.read(Harness.SERVER_LOG);
		assertFalse(log.contains("Invalid CSUM value"));
		assertTrue(log.contains("File CSUM (0x846EE9E5) and target CSUM"));
	}
}
