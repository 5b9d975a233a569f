package velriLin;

import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IpacsAutoUpdater implements ActionListener {
	private enum TEP_STATE {
		INIT, PREPARE_TELEPROG, PREPARE_READ, TELEPROG_READ, TELEPROG_SAVE, PREPARE_WRITE, TELEPROG_WRITE, WRITE_POSTPROCESSING, ERROR, DONE, NO_ACTION
	}

	private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();
	private boolean sessionRunning;

	private BufferedOutputStream binaryOutputBufferedStream;
	private BufferedInputStream binaryInputBufferedStream;

	private int processTeleProg(IpacsTransmissionControlLayer ipacsTcl) {
		int result = 0;
		int address32 = 0;
		int maxCfgBytes32 = 0;
		int readSize = 0;
		int maxWriteSize = 0;
		int writeSize = 0;
		int totWriteSize = 0;
		int chunk = 0;
		int chunkCtr = 0;
		int procentCtr = 0;
		int maxWriteSizeFromFile = 0;
		int chipType = 0;
		int ffLimit = 0;
		boolean done = false;
		boolean found = false;
		int MAX_MEMSIZE_SUPPORT = 3;
		int memSize[] = new int[MAX_MEMSIZE_SUPPORT];
		memSize[0] = 2 * 1024;
		memSize[1] = 4 * 1024;
		memSize[2] = 32 * 1024;
		final int TELEPROG_MAX_MEMORY_SIZE = 32 * 1024;
		// Holds the memory data followed by an equally sized block of control bytes.
		final int TELEPROG_BUFFER_SIZE = 2 * TELEPROG_MAX_MEMORY_SIZE;
		reInt ffAddr = new reInt();

		byte tepData[] = new byte[TELEPROG_BUFFER_SIZE];
		byte[] data = new byte[16416];
		TEP_STATE tepState = TEP_STATE.INIT;

		// sessionRunning is checked before every state step, so a stop takes effect between
		// blocks.
		while (sessionRunning && !done) {
			switch (tepState) {
			case INIT:
				sDurationTimerSet(0);
				tepState = TEP_STATE.NO_ACTION;
				// Mode 1 reads only, mode 2 writes only, and mode 3 reads then writes. Mode 0 goes
				// to NO_ACTION, which has no case, so default ends the loop and 0 is returned.
				if (qualInfo.teleProgMode != 0) {
					tepState = TEP_STATE.PREPARE_TELEPROG;
				} else {
					log(0, "No Teleprog scheduled for the target. Skipping session.");
				}
				break;

			case PREPARE_TELEPROG:
				log(3, "Getting target info...");
				result = readConfigInfo(ipacsTcl, 1, data);
				if (result != 0) {
					tepState = TEP_STATE.ERROR;
				}
				if (tepState == TEP_STATE.PREPARE_TELEPROG) {
					chipType = IpacsProtocolRoutines.btoi(data[0]);
					log(1, "Config memory chip type reported by target: " + chipType);
					maxCfgBytes32 = IpacsProtocolRoutines.btoiBuff(data, 1, 4);
					log(1, "Config memory size reported by target: 0x"
							+ IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));
				}
				// This size cap is checked before the list of supported sizes, so an oversized
				// target gets the more specific message.
				if (tepState == TEP_STATE.PREPARE_TELEPROG && maxCfgBytes32 > TELEPROG_MAX_MEMORY_SIZE) {
					log(0, "Error - target config memory size (" + maxCfgBytes32
							+ ") exceeds max number of bytes that can be handled by Teleprog routines ("
							+ TELEPROG_MAX_MEMORY_SIZE + "). Bailing out.");
					tepState = TEP_STATE.ERROR;
				}
				if (tepState == TEP_STATE.PREPARE_TELEPROG) {
					found = false;
					for (int i = 0; i < MAX_MEMSIZE_SUPPORT && !found; i++) {
						if (memSize[i] == maxCfgBytes32) {
							found = true;
						}
					}
					if (!found) {
						log(0, "Error - unsupported target config memory size (" + maxCfgBytes32 + "). Bailing out.");
						tepState = TEP_STATE.ERROR;
					}
				}
				if (tepState == TEP_STATE.PREPARE_TELEPROG && maxCfgBytes32 > tepData.length) {
					log(0, "Error - target config memory size (" + maxCfgBytes32
							+ ") exceeds max number of bytes that can be handled by Teleprog data buffer ("
							+ tepData.length + ").");
					tepState = TEP_STATE.ERROR;
				}
				if (tepState == TEP_STATE.PREPARE_TELEPROG) {
					tepState = TEP_STATE.DONE;
					if (qualInfo.teleProgMode == 1
							|| qualInfo.teleProgMode == 3) {
						tepState = TEP_STATE.PREPARE_READ;
					} else {
						if (qualInfo.teleProgMode == 2) {
							tepState = TEP_STATE.PREPARE_WRITE;
						} else {
							tepState = TEP_STATE.DONE;
						}
					}
				}
				break;

			case PREPARE_READ:
				log(3, "Preparing for Teleprog Read...");
				// Result 0 puts the limit in ffAddr.data. Result 2 means read the whole memory.
				// Any other result is an error.
				result = targetCalcFFMemArea(ipacsTcl, 1, maxCfgBytes32,
						maxCfgBytes32, ffAddr);
				if (result == 0) {
					log(0, "Calculated remote node last non FF byte at address: " + ffAddr.data);
					ffLimit = ffAddr.data;
				} else if (result == 2) {
					log(0, "Note: FF calculation not implemented in remote node."
							+ " Reading entire memory without FF elimination.");
					ffLimit = maxCfgBytes32;
				} else {
					tepState = TEP_STATE.ERROR;
				}
				if (tepState == TEP_STATE.PREPARE_READ) {
					// Pre-filling with 0xFF makes bytes above ffLimit, which are never read, come
					// out as 0xFF in the saved file.
					for (int i = 0; i < maxCfgBytes32; i++) {
						tepData[i] = (byte) 0xFF;
					}
					address32 = 0x0;
					readSize = 0x80;
					// Progress is logged in 10% steps. Example: ffLimit 2048 gives chunk 204, so a
					// line is logged each time the address passes 204, 408, and so on.
					chunk = ffLimit / 10;
					chunkCtr = chunk;
					procentCtr = 0;
					tepState = TEP_STATE.TELEPROG_READ;
				}
				break;

			case TELEPROG_READ:
				// Reads go in 0x80-byte blocks from address 0. The last block may run past
				// ffLimit. Example: ffLimit 300 reads blocks at 0, 128 and 256.
				if (address32 < ffLimit) {
					result = targetReadMemBlock(ipacsTcl, 1, address32, readSize,
							tepData, address32);
					if (result != 0) {
						log(0, "Failed to read target config memory. Bailing out.");
						tepState = TEP_STATE.ERROR;
					} else {
						address32 += readSize;
						if (address32 > chunkCtr) {
							procentCtr += 10;
							log(0, "Teleprog read: " + procentCtr + "%");
							chunkCtr += chunk;
						}
					}
				} else {
					tepState = TEP_STATE.TELEPROG_SAVE;
				}
				break;

			case TELEPROG_SAVE:
				log(3, "Saving Teleprog read data to file...");
				// Only the data half is saved, so the read file carries no control block.
				result = saveBuffToBinFile(qualInfo.teleProgReadFile, tepData, maxCfgBytes32);
				if (result != 0) {
					log(0, "Failed to save Teleprog read data to file. Bailing out.");
					tepState = TEP_STATE.ERROR;
				}
				if (tepState == TEP_STATE.TELEPROG_SAVE) {
					if (qualInfo.teleProgMode == 3
							|| qualInfo.teleProgMode == 2) {
						tepState = TEP_STATE.PREPARE_WRITE;
					} else {
						tepState = TEP_STATE.DONE;
					}
				}
				break;

			case PREPARE_WRITE:
				// With no write file, the session ends in DONE, and a preceding read still counts
				// as success.
				if (qualInfo.teleprogFound) {
					log(3, "Reading Teleprog write data from file...");
					long fileSize = qualInfo.teleProgWriteFile.length();
					found = false;
					for (int i = 0; i < MAX_MEMSIZE_SUPPORT && !found; i++) {
						// The write file must be exactly twice a supported size (4096, 8192 or
						// 65536 bytes): data block, then an equal control block.
						if (memSize[i] * 2 == (int) fileSize) {
							found = true;
						}
					}
					if (!found) {
						log(0, "Error - unsupported Teleprog write file size (" + fileSize
								+ "). Bailing out.");
						tepState = TEP_STATE.ERROR;
					}
					if (tepState == TEP_STATE.PREPARE_WRITE) {
						maxWriteSizeFromFile = (int) (fileSize / 2);
						log(1,
								"Max write size from target: 0x" + IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));
						log(1, "Max write size from Teleprog file: 0x"
								+ IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4));
						if (maxWriteSizeFromFile < maxCfgBytes32) {
							log(0, "Note: max write size from Teleprog file (0x"
									+ IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4)
									+ ") is less than max write size from target (0x"
									+ IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4)
									+ "). Decreasing max write size to: 0x"
									+ IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4));
							// maxCfgBytes32 is lowered to the file's data half so the control-byte
							// offset at line 251 matches the file layout. Example: target 4096,
							// file 4096 bytes gives 2048 data bytes with control bytes at
							// tepData[2048..4095].
							maxCfgBytes32 = maxWriteSizeFromFile;
						} else {
							if (maxWriteSizeFromFile > maxCfgBytes32) {
								log(0,
										"Error - max write size from Teleprog file (0x"
												+ IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4)
												+ ") is more than max write size from target (0x"
												+ IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4)
												+ "). Bailing out.");
								tepState = TEP_STATE.ERROR;
							}
						}
					}
					if (tepState == TEP_STATE.PREPARE_WRITE) {
						// Reads data plus control bytes, maxCfgBytes32 * 2 in all. This fits
						// tepData because maxCfgBytes32 is at most 32 KiB here.
						result = readBuffFromBinFile(qualInfo.teleProgWriteFile, tepData, maxCfgBytes32 * 2);
						if (result != 0) {
							log(0, "Failed to read Teleprog data from file. Bailing out.");
							tepState = TEP_STATE.ERROR;
						}
					}
					if (tepState == TEP_STATE.PREPARE_WRITE) {
						address32 = 0x0;
						maxWriteSize = 0x80;
						totWriteSize = 0;
						chunk = maxCfgBytes32 / 10;
						chunkCtr = chunk;
						procentCtr = 0;
						tepState = TEP_STATE.TELEPROG_WRITE;
					}
				} else {
					tepState = TEP_STATE.DONE;
				}
				break;

			case TELEPROG_WRITE:
				if (address32 < maxCfgBytes32) {
					writeSize = 0;
					int tmp = 1;

					// Find no of control bytes to program in one go:
					while (writeSize < maxWriteSize && address32 + writeSize < maxCfgBytes32 && tmp == 1
							&& tepState == TEP_STATE.TELEPROG_WRITE) {
						// Control byte for data address a sits at tepData[maxCfgBytes32 + a].
						// Value 1 marks the byte for programming, 0 ends the run, and a value
						// above 1 aborts the session.
						tmp = tepData[maxCfgBytes32 + address32 + writeSize];
						if (tmp == 1) {
							writeSize++;
						} else {
							if (tmp > 1) {
								log(0, "Invalid control data: " + tmp + " at address: " + (maxCfgBytes32 + address32
										+ writeSize) + ". Bailing out.");
								tepState = TEP_STATE.ERROR;
							}
						}
					}

					if (tepState == TEP_STATE.TELEPROG_WRITE) {
						if (writeSize > 0) {
							log(2, "Teleprog write: Address: " + address32 + " writeSize: "
									+ writeSize + " data: " + IpacsProtocolRoutines.btoi(tepData[address32]));
							result = targetWriteEE(ipacsTcl, address32, writeSize, tepData, address32);
							if (result != 0) {
								log(0, "Failed to write EEPROM. Bailing out.");
								tepState = TEP_STATE.ERROR;
							} else {
								address32 += writeSize;
								totWriteSize += writeSize;
							}
						} else {
							// A first control byte of 0 gives writeSize 0, so that address is
							// skipped one byte at a time.
							address32++;
						}
						if (address32 > chunkCtr) {
							procentCtr += 10;
							log(0, "Teleprog write: " + procentCtr + "%");
							chunkCtr += chunk;
						}
					}
				} else {
					tepState = TEP_STATE.WRITE_POSTPROCESSING;
				}
				break;

			case WRITE_POSTPROCESSING:
				log(0, "Teleprog write: Programmed " + totWriteSize + " byte(s) total.");
				result = renameFile(qualInfo.teleProgWriteFile, qualInfo.teleProgWriteFileOld);
				if (result != 0) {
					log(0, "Failed to rename Teleprog input file. Bailing out.");
					tepState = TEP_STATE.ERROR;
				} else {
					tepState = TEP_STATE.DONE;
				}
				break;

			case ERROR:
				log(0, "Teleprog failed! Bailing out.");
				// Codes 1 and 4 are passed through. Any other failure code becomes 1.
				if (result != 1
						&& result != 4) {
					result = 1;
				}
				done = true;
				break;

			case DONE:
				// Success is reported as 5. After normalisation the caller sees 0 (nothing
				// scheduled), 1, 4 or 5.
				if (result == 0) {
					log(0, "Teleprog terminated OK. AUD operation ends.");
					int tmp = sDurationTimerGet();
					// Example: 125 gives "2m, 5s."
					log(0, "Elapsed update time (this session): " + (tmp / 60) + "m, " + (tmp % 60) + "s.");
					result = 5;
				} else {
					log(0, "Teleprog terminated with errors. AUD operation failed!");
				}
				if (result != 0 && result != 1
						&& result != 5
						&& result != 4) {
					result = 1;
				}
				done = true;
				break;

			default:
				done = true;
				break;
			}
		}
		// A stopped session returns 1 whatever state was reached.
		if (!sessionRunning) {
			result = 1;
		}
		return result;
	}

	private int saveBuffToBinFile(File file, byte[] data, int count) {
		int result;

		result = createBinFile(file);
		if (result != 0) {
			log(0, "Error when creating binary file: " + file.getPath() + ".");
		} else {
			result = writeBinFile(file, binaryOutputBufferedStream, data, count);
			if (result != 0) {
				log(0, "Error when writing to binary file: " + file.getPath() + ".");
			} else {
				result = closeOutputBinFile(file, binaryOutputBufferedStream);
				if (result != 0) {
					log(0, "Error when closing binary file: " + file.getPath() + ".");
				}
			}
		}
		// On failure at any step, the stream is closed here. After a failed close, this is a
		// second attempt.
		if (result != 0) {
			closeOutputBinFile(file, binaryOutputBufferedStream);
		}
		return result;
	}

	private int readBuffFromBinFile(File file, byte[] data, int count) {
		int result;

		result = openBinFile(file);
		if (result != 0) {
			log(0, "Error when opening binary file: " + file.getPath() + ".");
		} else {
			result = readBinFile(file, binaryInputBufferedStream, data, count);
			if (result != 0) {
				log(0, "Error when reading from binary file: " + file.getPath() + ".");
			} else {
				result = closeInputBinFile(file, binaryInputBufferedStream);
				if (result != 0) {
					log(0, "Error when closing binary file: " + file.getPath() + ".");
				}
			}
		}
		if (result != 0) {
			closeInputBinFile(file, binaryInputBufferedStream);
		}
		return result;
	}

	private int renameFile(File oldName, File newName) {
		int result = 0;
		try {
			// renameTo fails when the target exists, so any existing target is removed first.
			if (newName.exists()) { // Delete existing target file so rename will succeed.
				newName.delete();
			}
			if (!oldName.renameTo(newName)) {
				result = 1;
				log(0, "Failed to rename file: " + oldName.getPath() + " to: " + newName.getPath());
			}
		} catch (Exception e) {
			log(0, "Error renaming file: " + oldName.getPath() + " to: " + newName.getPath() + ". Error message: "
					+ e.getMessage());
			result = 1;
		}
		return result;
	}

	private int createBinFile(File file) {
		int result = 1;
		try {
			binaryOutputBufferedStream = new BufferedOutputStream(new FileOutputStream(file, false));
			result = 0;
			log(1, "Successfully created binary file: " + file.getPath());
		} catch (Exception e) {
			log(0,
					"Error creating binary file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

	private int openBinFile(File file) {
		int result = 1;
		try {
			binaryInputBufferedStream = new BufferedInputStream(new FileInputStream(file));
			result = 0;
			log(1, "Successfully opened binary file: " + file.getPath());
		} catch (Exception e) {
			log(0,
					"Error opening binary file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

	private int closeOutputBinFile(File file, BufferedOutputStream outStream) {
		int result = 1;
		try {
			if (outStream != null) {
				outStream.close();
				log(2, "Successfully closed binary output file: " + file.getPath());
			}
			result = 0;
		} catch (Exception e) {
			log(0,
					"Error closing binary output file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

	private int closeInputBinFile(File file, BufferedInputStream inStream) {
		int result = 1;
		try {
			if (inStream != null) {
				inStream.close();
				log(2, "Successfully closed binary input file: " + file.getPath());
			}
			result = 0;
		} catch (Exception e) {
			log(0,
					"Error closing binary input file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

	private int writeBinFile(File file, BufferedOutputStream outStream, byte[] data, int count) {
		int result = 1;
		try {
			outStream.write(data, 0, count);
			result = 0;
		} catch (IOException e) {
			log(0, "Error writing binary output file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

	private int readBinFile(File file, BufferedInputStream inStream, byte[] data, int count) {
		int result = 0;
		int dat;
		int i = 0;

		// Copies byte by byte. It fails if the file ends before count bytes or if count exceeds
		// data.length. Bytes past count are left unread.
		while (i < count && result == 0) {
			try {
				dat = inStream.read();
				if (dat >= 0) {
					if (i < data.length) {
						data[i++] = (byte) dat;
					} else {
						log(0,
								"Error: Buffer overrun reading binary input file: " + file.getPath() + ". Bailing out.");
						result = 1;
					}
				} else {
					log(0, "Error: Premature End Of File reading binary input file: " + file.getPath() + ". Bailing out.");
					result = 1;
				}
			} catch (IOException e) {
				log(0, "Error reading binary input file: " + file.getPath() + ". Error message: " + e.getMessage());
				result = 1;
			}
		}
		return result;
	}

	private int calcCsum(byte[] codeBuff, int maxBuff) {
		// Note: Csum is calculated in 16 bits; the bytes at 0x100B and 0x100C are excluded.
		int csum = 0;
		final int MASK = 0xffff;

		for (int i = 0; i < maxBuff; i++) {
			csum += IpacsProtocolRoutines.btoi(codeBuff[i]);
			csum &= MASK;
		}
		// The two excluded bytes are subtracted after the running sum is masked, and the mask
		// below wraps a negative result. Example: sum 0x0001 minus 0x05 gives 0xFFFC. Needs
		// maxBuff and codeBuff length above 0x100C.
		csum -= IpacsProtocolRoutines.btoi(codeBuff[0x100B]);
		csum -= IpacsProtocolRoutines.btoi(codeBuff[0x100B + 1]);
		csum &= MASK;
		return csum;
	}

	private int calcCsum32(int startAddr32, int endAddr32, byte[] buff) {
		// Note: Remote node Csum is calculated in 32 bits.
		long csum32 = 0;
		final long MASK = 0xFFFFFFFF;

		// Each byte adds its value plus one, over [startAddr32, endAddr32). Example: bytes 0x00,
		// 0xFF give 0x101.
		for (int i = startAddr32; i < endAddr32; i++) {
			csum32 += (long) IpacsProtocolRoutines.btoi(buff[i]);
			csum32 &= MASK;
			csum32++;
			csum32 &= MASK;
		}
		return (int) csum32;
	}

	/**
	 * Mutable holder so a called method can hand an int back to the caller.
	 */
	private class reInt {
		public int data;

		public reInt() {
			data = 0;
		}
	}

	/**
	 * Scans sectors downward and returns how many sectors remain up to and including the last one
	 * holding a non-0xFF byte. It returns 0 if all are 0xFF. Example: sectorSize 256, sectorCtr 4,
	 * data only in sector 1 returns 2.
	 */
	private int findLastDataSector(int sectorCtr, int sectorSize, byte[] buff) {
		int addr32 = (sectorCtr - 1) * sectorSize;
		boolean found = false;

		while (!found && sectorCtr > 0) {
			for (int i = 0; i < sectorSize && !found; i++) {
				if (IpacsProtocolRoutines.btoi(buff[addr32 + i]) != 0xFF) {
					found = true;
				}
			}
			if (!found) {
				sectorCtr--;
			}
			addr32 -= sectorSize;
		}
		return sectorCtr;
	}

	/**
	 * Returns the index of the last non-0xFF byte in [startAddr, startAddr + ctr). It returns
	 * startAddr when every byte is 0xFF, the same result as data only at startAddr. Example: start
	 * 0, ctr 8, data at 5 returns 5.
	 */
	private int calcFFLimit(byte[] buff, int startAddr, int ctr) {
		int adr = startAddr + ctr;
		boolean found = false;

		while (adr > startAddr && !found) {
			if (IpacsProtocolRoutines.btoi(buff[adr - 1]) != 0xFF) {
				found = true;
			} else {
				adr--;
			}
		}
		if (found) {
			return adr - 1;
		} else {
			return startAddr;
		}
	}

	/**
	 * Picks the highest index at or below reqIndex whose profile does not exceed the node's
	 * current profile, and applies that profile. Example: table {1,3,5}, current 4, reqIndex 2
	 * picks index 1 and profile 3.
	 */
	private int localResourceLevelDemote(IpacsTransmissionControlLayer ipacsTcl,
			int resProfileTable[],
			int reqIndex) {

		int index = -1;

		if (resProfileTable.length > 0 && reqIndex >= 0) {
			index = reqIndex;
			// An index past the end is clamped to the last entry rather than rejected.
			if (index > resProfileTable.length - 1) {
				log(0, "localResourceLevelDemote(): Error: Resource profile table index: " + index
						+ " out of bounds. Restricting index to: " + (resProfileTable.length - 1));
				index = resProfileTable.length - 1;
			}
			int currentProfile = ipacsTcl.getNodeResourceProfile();
			while (index >= 0 && resProfileTable[index] > currentProfile) {
				index--;
			}
		} else {
			log(0,
					"localResourceLevelDemote(): Error: Zero length resource profile table" + " or negative index supplied. Bailing out.");
		}
		if (index >= 0) {
			log(1, "localResourceLevelDemote(): Setting local resource profile to: "
					+ resProfileTable[index] + ". Index: " + index);
			ipacsTcl.setNodeResourceProfile(resProfileTable[index]);
		} else {
			log(0,
					"localResourceLevelDemote(): No suitable resource profile found in supplied table. Setting default profile.");
			// Returns -1 when nothing fits, and profile 0 is applied.
			ipacsTcl.setNodeResourceProfile(0);
		}
		return index;
	}

}
