package velriLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import brimeNex.IpacsClient;
import brimeNex.IpacsClientParameters;
import brimeNex.IpacsNVMEmulator;

/**
 * AUD of the client emulator's main processor after a test alarm, with the ACL file and job files
 * made in the working directory.
 */
public class IpacsAutoUpdateTest {

	// The serial number, HW and SW type the client emulator reports.
	private static final String SERIAL = "S134050120";
	private static final String[] DIRS = {"acl-begin", "teleprog-jobs", "teleprog-reads", "log-transfers",
			"main-fw-ip-gsm", "target-aud-logs"};

	private IpacsClient client;
	private IpacsNVMEmulator nvm;

	@Before
	public void setUp() throws Exception {
		cleanUp();
		for (String d : DIRS) {
			new File(d).mkdirs();
		}
		new IpacsServer();
		Harness.click("Server Emulator version", "Show settings");
		Harness.click("Server Emulator version", "Log to file");
		client = new IpacsClient();
		Field f = IpacsClient.class.getDeclaredField("nvm");
		f.setAccessible(true);
		nvm = (IpacsNVMEmulator) f.get(client);
	}

	@After
	public void cleanUp() {
		Harness.closeWindows();
		Harness.removeDirs(DIRS);
		new File("itw-main.txt").delete();
	}

	private static void acl(String action) throws Exception {
		Files.write(new File("acl-begin/acl.txt").toPath(),
				("; rule of the test\nta," + SERIAL + ",*,*,*,*,*,enabled,*," + action + "\n").getBytes());
	}

	/** One test alarm from the client emulator with the given AUD actions ticked; returns the server log. */
	private String runAud(String... actions) throws Exception {
		for (String action : actions) {
			Harness.click("Settings", action);
		}
		new File(Harness.SERVER_LOG).delete();
		Harness.click("Server Emulator version", "Start server");
		Harness.waitFor(Harness.SERVER_LOG, "Started listener: 2", 10);
		IpacsClientParameters p = new IpacsClientParameters();
		p.clientCount = 1;
		p.serverAdress = "127.0.0.1";
		p.alarmCodeStart = 7000;
		p.alarmType = IpacsProtocolConstants.ALARMTYPE_VALUES[14];
		new File(Harness.CLIENT_LOG).delete();
		client.start(0, true, p);
		Harness.waitFor(Harness.CLIENT_LOG, "All sessions terminated now", 120);
		Harness.click("Server Emulator version", "Stop server");
		for (String action : actions) {
			Harness.click("Settings", action);
		}
		return Harness.read(Harness.SERVER_LOG);
	}

	// Only a matching ACL line selects an action (see teleprogWriteJobThenReadBack); no line or no file means none.
	@Test
	public void aclQualificationSelectsActionsOfMatchingLineOnly() throws Exception {
		String log = runAud("Teleprog");
		assertTrue(log.contains("acl.txt does not exist"));
		Files.write(new File("acl-begin/acl.txt").toPath(), "ta,S999,*,*,*,*,*,enabled,*,tep_read\n".getBytes());
		log = runAud("Teleprog");
		assertTrue(log.contains("No match in ACL files. Skipping Teleprog."));
		assertFalse(new File("teleprog-reads/read-" + SERIAL + ".bin").exists());
		// A line with too few fields fails the scan, and the file is closed all the same.
		Files.write(new File("acl-begin/acl.txt").toPath(), "ta,S999\n".getBytes());
		log = runAud("Teleprog");
		assertTrue(log.contains("Teleprog qualification failed. Bailing out."));
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse(fds.map(IpacsAutoUpdateTest::readLink).anyMatch(target -> target.endsWith("acl.txt")));
		}
	}

	private static String readLink(Path link) {
		try {
			return Files.readSymbolicLink(link).toString();
		} catch (Exception e) {
			return "";
		}
	}

	// A write job lands in the EEPROM and becomes .old; a later read saves what the EEPROM holds.
	@Test
	public void teleprogWriteJobThenReadBack() throws Exception {
		byte[] job = new byte[4096];
		for (int i = 0x200; i < 0x230; i++) {
			job[i] = (byte) (i * 7);
			job[2048 + i] = 1;
		}
		Files.write(new File("teleprog-jobs/write-" + SERIAL + ".bin").toPath(), job);
		acl("tep_write");
		String log = runAud("Teleprog");
		assertTrue(log.contains("Teleprog write: Programmed 48 byte(s) total."));
		assertArrayEquals(Arrays.copyOfRange(job, 0x200, 0x230), Arrays.copyOfRange(nvm.eeprom, 0x200, 0x230));
		assertTrue(new File("teleprog-jobs/write-" + SERIAL + ".old").exists());
		assertFalse(new File("teleprog-jobs/write-" + SERIAL + ".bin").exists());

		// The last byte that is not 0xFF starts a 128-byte block, so the read must take that block too.
		nvm.eeprom[0x400] = 0x42;
		acl("tep_read");
		runAud("Teleprog");
		assertArrayEquals(nvm.eeprom, Files.readAllBytes(new File("teleprog-reads/read-" + SERIAL + ".bin").toPath()));
	}

	/** A .sfd file of the given data size, encoded as IpacsFileHandler.readSfd decodes it. */
	private static byte[] sfd(byte[] image) {
		byte[] b = new byte[image.length + 16];
		b[1] = 1;
		b[3] = 1;
		char seed = 0;
		for (int a = 0; a < image.length; a += 16) {
			for (int i = 0; i < 16; i++) {
				b[16 + a + i] = (byte) (image[a + i] ^ seed);
				seed = IpacsProtocolRoutines.getNewSTTRandom(3, seed);
				seed = (char) ((seed + i) & 0xff);
			}
		}
		return b;
	}

	// A main FW image newer than the device's is written to its flash; a .sfd of wrong size is refused.
	@Test
	public void mainFirmwareUpdateWritesImageToFlash() throws Exception {
		byte[] image = new byte[131072];
		Arrays.fill(image, (byte) 0xFF);
		for (int i = 0; i < 0x2000; i++) {
			image[i] = (byte) (i % 0x7d);
		}
		// Flash BIOS info at 400: version 0.5.0, SW and HW type 1281 (0x0501), low byte first.
		byte[] info = {0, 5, 0, 1, 5, 103, 17, 19, 0, 0, 0, 1, 5};
		System.arraycopy(info, 0, image, 403, info.length);
		acl("main_always");

		Files.write(new File("main-fw-ip-gsm/fw.sfd").toPath(), Arrays.copyOf(sfd(image), 131072));
		String log = runAud("FW update");
		assertTrue(log.contains("Invalid SFD file size: 131072"));
		assertFalse(log.contains("Main FW update: programming sector"));
		assertTrue(nvm.flash1[0x1000] == (byte) 0xFF);

		Files.write(new File("main-fw-ip-gsm/fw.sfd").toPath(), sfd(image));
		log = runAud("FW update");
		assertTrue(log.contains("Firmware transfer completed."));
		assertTrue(log.contains("Successfully initialized target reset."));
		// The image is stored from flash address 128 on, each sector encrypted with the seed that
		// the AUD area of the EEPROM holds; 4107-4108 carry the salt for the device's CSUM16 bug.
		byte[] flash = Arrays.copyOfRange(nvm.flash1, 128, 128 + 0x2000);
		for (int s = 0; s < 0x2000 / 128; s++) {
			char key = (char) (((nvm.eeprom[0x1b1] & 0xff) + s) & 0xff);
			IpacsProtocolRoutines.encodeOrDecodeBufferSTT(flash, s * 128, 5, key == 0 ? 1 : key, 128);
		}
		assertArrayEquals(Arrays.copyOf(image, 4107), Arrays.copyOf(flash, 4107));
		assertArrayEquals(Arrays.copyOfRange(image, 4109, 0x2000), Arrays.copyOfRange(flash, 4109, 0x2000));
		assertEquals((byte) 0xFF, nvm.flash1[128 + 0x2000]);
		assertTrue(Harness.read("itw-main.txt").contains(SERIAL));
	}

	// Log records in the device's flash are saved to log-transfers/log-<serial>.bin.
	@Test
	public void logTransferSavesFlashRecords() throws Exception {
		nvm.eeprom[116] = 1;
		nvm.eeprom[117] = 1;
		nvm.eeprom[118] = 0;
		nvm.eeprom[119] = 2;
		nvm.eeprom[120] = 0;
		for (int r = 0; r < 2; r++) {
			byte[] rec = nvm.flash1;
			rec[r * 64] = 99;
			rec[r * 64 + 1] = 16;
			rec[r * 64 + 2] = 39;
			rec[r * 64 + 3] = 1;
			rec[r * 64 + 5] = 1;
			rec[r * 64 + 9] = 0;
			rec[r * 64 + 10] = (byte) r;
			for (int i = 12; i < 64; i++) {
				rec[r * 64 + i] = (byte) (r + i);
			}
		}
		acl("ltf_enable");
		String log = runAud("Log Transfer");
		assertTrue(log.contains("Number of valid log records downloaded: 2"));
		byte[] saved = Files.readAllBytes(new File("log-transfers/log-" + SERIAL + ".bin").toPath());
		assertArrayEquals(Arrays.copyOfRange(nvm.flash1, 0, 128), Arrays.copyOfRange(saved, 0, 128));

		// From the last record (tail pointer 2047 in slot 0) the read wraps to the head pointer
		// 255, and the new pointer goes whole into slot 1: LSB at 130, MSB at 131.
		nvm.eeprom[119] = (byte) 0xFF;
		nvm.eeprom[129] = (byte) 0xFF;
		nvm.eeprom[130] = 7;
		for (int r = -1; r < 255; r++) {
			int a = ((r + 2048) % 2048) * 64;
			nvm.flash1[a] = 99;
			nvm.flash1[a + 1] = 16;
			nvm.flash1[a + 2] = 39;
		}
		log = runAud("Log Transfer");
		assertTrue(log.contains("Number of valid log records downloaded: 256"));
		assertEquals(1, nvm.eeprom[128]);
		assertEquals((byte) 0xFF, nvm.eeprom[130]);
		assertEquals(0, nvm.eeprom[131]);
	}

	// A special action programs the online poll; a redirection sends the device its new receiver.
	@Test
	public void specialActionAndRedirection() throws Exception {
		Files.write(new File("acl-begin/acl.txt").toPath(), ("ta," + SERIAL + ",*,*,*,*,*,enabled,*,sac_program_online\n"
				+ "ta," + SERIAL + ",*,*,*,*,*,enabled,*,redir=receiver.example\n").getBytes());
		String log = runAud("Special Action", "Redirection");
		assertTrue(log.contains("Found special action: Program online poll in ACL file"));
		assertEquals(1, nvm.eeprom[152] & 0x05);
		assertEquals(360, ((nvm.eeprom[153] & 0xff) << 8) | (nvm.eeprom[154] & 0xff));
		assertTrue(log.contains("Redirected call for slave"));
		assertTrue(Harness.read(Harness.CLIENT_LOG).contains("Redirection to specific CCE."));
	}
}
