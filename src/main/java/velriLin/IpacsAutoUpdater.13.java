package velriLin;
import java.awt.event.ActionListener;

/**
 * Drives memory reads, writes, checksum and FF calculations in a remote node over
 * IpacsTransmissionControlLayer, and parses the main firmware file. Target helpers return 0 on
 * success, 1 on general failure, 2 for a legacy node or unsupported command, 3 when not logged on
 * and 4 when the target does not respond.
 */
public class IpacsAutoUpdater implements ActionListener {

    private IpacsFileHandler fileHandler;

    private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();

    /**
     * The chunked read and write loops test this before each block; clearing it stops them and
     * makes them return 1.
     */
    private boolean sessionRunning;

    private byte[] mainFwBuff;

    /**
     * Mutable int holder used as an out-parameter, because a Java int argument cannot be changed
     * for the caller.
     */
    private class reInt {
        public int data = 0;

        public reInt() {
        }
    }

    /**
     * startMode true starts a calculation (sub-command 1), false polls its status (sub-command 2).
     * On success the first 5 reply data bytes are copied into dBuff, which must hold at least 5
     * bytes.
     */
    private int targetCsumCalc(IpacsTransmissionControlLayer ipacsTcl, int startAddress, int blockSize, byte[] dBuff, boolean startMode) {
        int result = 1;
        byte[] data = new byte[10];

        if (startMode) {
            log(4, "targetCsumCalc(): Initalizing for checksum calculation in remote node. Start address: " + startAddress + ". Block size: " + blockSize);
        } else {
            log(4, "targetCsumCalc(): Requesting checksum calculation status from remote node.");
        }

        data[0] = 4;
        if (startMode) {
            data[1] = 1;
        } else {
            data[1] = 2;
        }
        // Bytes 2 to 5 carry the start address and bytes 6 to 9 the block size.
        IpacsProtocolRoutines.itobBuff(data, 2, startAddress, 4);
        IpacsProtocolRoutines.itobBuff(data, 6, blockSize, 4);

        int stat = ipacsTcl.commTargetBuff(66, 10, data, 243, 242, 0, 1000, 4, 1);
        if (stat == 1) {
            byte[] buff = ipacsTcl.getMasterRxBuffer();
            // Reply byte 13 is the target's status and data starts at byte 14, as in the other
            // replies here.
            int tmp = IpacsProtocolRoutines.btoi(buff[13]);
            if (tmp == 0) {
                if (dBuff.length >= 5) {
                    if (!startMode) {
                        log(4, "targetCsumCalc(): Checksum calculation status: " + IpacsProtocolRoutines.btoi(buff[14]));
                    }
                    for (int i = 0; i < 5; i++) {
                        dBuff[i] = buff[14 + i];
                    }
                    result = 0;
                } else {
                    log(0, "targetCsumCalc(): Insufficient destination buffer size: " + dBuff.length);
                    result = 1;
                }
            } else {
                log(1, "targetCsumCalc(): Operation failed. Error status: " + tmp);
                result = 1;
            }
        } else {
            if (stat == 2) {
                log(0, "targetCsumCalc(): Csum calc command not implemented in target. Target is legacy node.");
                result = 2;
            } else {
                log(0, "targetCsumCalc(): Csum calc operation failed. No or incorrect response from target.");
                result = 4;
            }
        }
        return result;
    }

    private int readConfigInfo(IpacsTransmissionControlLayer ipacsTcl, int memArea, byte[] dBuff) {
        int result = 1;
        int timeout;

        // Area 11 gets a 5 s timeout, all other areas 1 s.
        if (memArea == 11) {
            timeout = 5000;
        } else {
            timeout = 1000;
        }

        int stat = ipacsTcl.commTarget(60, 1, memArea, 0, 0, 243, 242, 0, timeout, 4, 1);
        if (stat == 1) {
            byte[] buff = ipacsTcl.getMasterRxBuffer();
            int tmp = IpacsProtocolRoutines.btoi(buff[13]);
            if (tmp == 0) {
                if (dBuff.length >= 5) {
                    for (int i = 0; i < 5; i++) {
                        dBuff[i] = buff[14 + i];
                    }
                    result = 0;
                } else {
                    log(0, "readConfigInfo(): Insufficient destination buffer size: " + dBuff.length);
                    result = 1;
                }
            } else {
                // Target status 1 is reported as 2, like a legacy node; any other nonzero status
                // leaves the result at 1.
                if (tmp == 1) {
                    log(0, "readConfigInfo(): Unsupported info request type. Node is probably legacy node, bailing out.");
                    result = 2;
                } else {
                    log(0, "readConfigInfo(): Config info request failed. Error code: " + tmp);
                }
            }
        } else {
            if (stat == 2) {
                log(0, "readConfigInfo(): Config info request failed. Other node is legacy node.");
                result = 2;
            } else {
                log(0, "readConfigInfo(): Config info request failed. Target is not responding.");
                result = 4;
            }
        }
        return result;
    }

    /**
     * Splits the read into blocks of at most getMaxDataRWsize bytes; destBuff must hold readLength
     * bytes. A zero readLength still sends one zero-length read.
     */
    private int targetReadMem(IpacsTransmissionControlLayer ipacsTcl, int area, int startAddress, int readLength, byte[] destBuff) {
        int result = 1;
        boolean done = false;
        int address = startAddress;
        int readSize;
        int stat;

        while (!done && sessionRunning) {
            readSize = ipacsTcl.getMaxDataRWsize();
            if (readSize > readLength) {
                readSize = readLength;
            }
            // Each block lands at the same distance from the start of destBuff as its address is
            // from startAddress.
            stat = targetReadMemBlock(ipacsTcl, area, address, readSize, destBuff, address - startAddress);
            if (stat == 0) {
                address += readSize;
                readLength = readLength - readSize;
                if (readLength == 0) {
                    done = true;
                    result = 0;
                }
            } else {
                result = stat;
                done = true;
            }
        }
        //Check control variable
        if (!sessionRunning) {
            result = 1;
        }
        return result;
    }

    private int targetReadMemBlock(IpacsTransmissionControlLayer ipacsTcl, int area, int address, int readLength, byte[] destBuff, int offset) {
        int result = 1;
        byte[] data = new byte[16416];
        int dataLength;
        int stat;
        int tmp;

        log(2, "targetReadMemBlock(): Reading data block from area: " + area + " at address: " + address + " Read length: " + readLength + " Buffer offset: " + offset);
        if (readLength > ipacsTcl.getMaxDataRWsize()) {
            log(0, "targetReadMemBlock(): Attempt reading more data (" + readLength + ") than buffer can handle (" + ipacsTcl.getMaxDataRWsize() + "). Bailing out.");
        } else {
            // Request layout: area, 4-byte address, 2-byte length, four zero bytes.
            data[0] = (byte) area;
            IpacsProtocolRoutines.itobBuff(data, 1, address, 4);
            IpacsProtocolRoutines.itobBuff(data, 5, readLength, 2);
            data[7] = 0;
            data[8] = 0;
            data[9] = 0;
            data[10] = 0;
            dataLength = 11;
            stat = ipacsTcl.commTargetBuff(61, dataLength, data, 243, 242, 241, 3000, 4, 1);

            if (stat == 1) {

                byte[] buff = ipacsTcl.getMasterRxBuffer();

                tmp = IpacsProtocolRoutines.btoi(buff[13]);
                if (tmp == 0) {
                    // destBuff must hold offset + readLength bytes.
                    for (int i = 0; i < readLength; i++) {
                        destBuff[offset + i] = buff[14 + i];
                    }
                    result = 0;
                } else {
                    log(0, "targetReadMemBlock(): Read operation failed. Error stat: " + tmp + ". Error info: " + IpacsProtocolRoutines.btoi(buff[14]));
                }
            } else {
                //Bad status
                if (stat == 2) {
                    result = 2;
                    log(0, "targetReadMemBlock(): Read operation failed. Other node is legacy node.");
                } else {
                    if (stat == 3) {
                        result = 3;
                        log(0, "targetReadMemBlock(): Read operation failed. Not logged on.");
                    } else {
                        result = 4;
                        log(0, "targetReadMemBlock(): Read operation failed. Target is not responding.");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only areas 1, 2 and 4 are accepted. ffAddr is written only on success and keeps its old
     * value otherwise.
     */
    private int targetCalcFFMemArea(IpacsTransmissionControlLayer ipacsTcl, int area, int address, int memSize, reInt ffAddr) {
        int result = 1;
        int dataLength;
        int stat;
        int tmp;
        byte[] data = new byte[16416];

        log(2, "targetCalcFFMemArea(): Calculating FF for area: " + area + " at address: " + address + " memory size: " + memSize + " in remote node.");

        if ((area != 1) && (area != 2) && (area != 4)) {
            log(0, "targetCalcFFMemArea(): Invalid area for FF calc: " + area + ". Bailing out.");
        } else {
            data[0] = (byte) area;
            IpacsProtocolRoutines.itobBuff(data, 1, address, 4);
            IpacsProtocolRoutines.itobBuff(data, 5, memSize, 4);

            dataLength = 9;
            // Allows 10 s, the longest timeout in this class, for the calculation over memSize
            // bytes.
            stat = ipacsTcl.commTargetBuff(68, dataLength, data, 243, 242, 241, 10000, 4, 1);
            if (stat == 1) {
                byte[] buff = ipacsTcl.getMasterRxBuffer();
                tmp = IpacsProtocolRoutines.btoi(buff[13]);
                if (tmp == 0) {
                    tmp = IpacsProtocolRoutines.btoiBuff(buff, 14, 4);
                    ffAddr.data = tmp;
                    log(1, "targetCalcFFMemArea(): FF calc operation succeeded. Last non FF address for area: " + area + " in target is: " + tmp);
                    result = 0;
                } else {
                    log(0, "targetCalcFFMemArea(): FF calc operation failed. Error stat: " + tmp + ". Error info: " + IpacsProtocolRoutines.btoi(buff[14]));
                }
            } else {
                //Bad status
                if (stat == 2) {
                    result = 2;
                    log(0, "targetCalcFFMemArea(): FF calc operation failed. Other node is legacy node.");
                } else {
                    if (stat == 3) {
                        result = 3;
                        log(0, "targetCalcFFMemArea(): FF calc operation failed. Not logged on.");
                    } else {
                        result = 4;
                        log(0, "targetCalcFFMemArea(): FF calc operation failed. Target is not responding.");
                    }
                }
            }
        }
        return result;
    }

    /**
     * EE area without erase or FF elimination; postConfig false adds flag 16 to wrFlags1.
     */
    private int targetWriteEENoPostConfig(IpacsTransmissionControlLayer ipacsTcl, int startAddress, int writeLength, byte[] srcBuff, int offset, boolean allowMfgWrites) {
        int result;

        result = targetWriteMemBlocks(ipacsTcl, 1, startAddress, writeLength, srcBuff, offset, 0, false, false, allowMfgWrites);
        return result;
    }

    private int targetWriteEE(IpacsTransmissionControlLayer ipacsTcl, int startAddress, int writeLength, byte[] srcBuff, int offset) {
        int result;

        result = targetWriteMemBlocks(ipacsTcl, 1, startAddress, writeLength, srcBuff, offset, 0, false, true, false);
        return result;
    }

    private int targetWriteMfgEE(IpacsTransmissionControlLayer ipacsTcl, int startAddress, int writeLength, byte[] srcBuff, int offset) {
        int result;

        result = targetWriteMemBlocks(ipacsTcl, 1, startAddress, writeLength, srcBuff, offset, 0, false, true, true);
        return result;
    }

    /**
     * Only areas 2 and 4 are written as flash; sectorEraseSize must be above 0 or no block is
     * sent.
     */
    private int targetWriteFlash(IpacsTransmissionControlLayer ipacsTcl, int area, int startAddress, int writeLength, byte[] srcBuff, int offset, int sectorEraseSize, boolean useFFElimination) {
        int result = 1;

        if ((area != 2) && (area != 4)) {
            log(0, "targetWriteFlash(): Unsupported memory area requested: " + area + ". Bailing out.");
        } else {
            result = targetWriteMemBlocks(ipacsTcl, area, startAddress, writeLength, srcBuff, offset, sectorEraseSize, useFFElimination, false, false);
        }

        return result;
    }

    private int targetWriteMemBlocks(IpacsTransmissionControlLayer ipacsTcl, int area, int startAddress, int writeLength, byte[] srcBuff, int offset, int sectorEraseSize, boolean useFFElimination, boolean postConfig, boolean allowMfgWrites) {
        int result = 1;
        int stat;
        boolean done = false;
        int address = startAddress;
        int writeSize;
        int wrFlags1;
        int wrFlags2;
        int writeSizeFlash;
        // stopAddress is fixed from the original length; writeLength is counted down below.
        int stopAddress = startAddress + writeLength;

        if ((area != 1)
                && (area != 2)
                && (area != 4)) {
            log(0, "targetWriteMemBlocks(): Unsupported memory area requested: " + area + ". Bailing out.");
        } else {

            // wrFlags1 starts at 5, adds 2 for manufacturing writes and 16 when post-config is not
            // wanted. It is rebuilt each pass with the same result.
            while (!done && sessionRunning) {
                wrFlags1 = 5;
                if (allowMfgWrites) {
                    wrFlags1 = wrFlags1 | 2;
                }
                if (!postConfig) {
                    wrFlags1 = wrFlags1 | 16;
                }
                wrFlags2 = 0;
                writeSize = ipacsTcl.getMaxDataRWsize();
                log(3, "targetWriteMemBlocks(): Initial writeSize for current resource profile: " + writeSize);

                if ((area == 2) || (area == 4)) {
                    // For flash the chunk is cut so it never crosses a sector boundary, which
                    // assumes sectorEraseSize is a power of two. Example: sector 4096, address
                    // 7936, 7936 & 4095 = 3840, so at most 4096 - 3840 = 256 bytes go in this
                    // chunk. Every later chunk then starts sector aligned and gets the erase flag
                    // below. A zero sector size gives a meaningless value here, but the check
                    // further down ends the loop before anything is sent.
                    writeSizeFlash = sectorEraseSize - (address & (sectorEraseSize - 1));
                    if (writeSize > writeSizeFlash) {
                        writeSize = writeSizeFlash;
                        log(1, "targetWriteMemBlocks(): Attempt writing more than needed for getting to the sector boundary. Limiting writeSize to: " + writeSize);
                    }
                }
                if (writeSize > writeLength) {
                    writeSize = writeLength;
                    log(3, "targetWriteMemBlocks(): Attempt writing more than requested. Limiting writeSize to: " + writeSize);
                }

                if ((area == 2) || (area == 4)) {
                    // The first flash chunk carries flag 8 and the last carries flag 16; a write
                    // that fits in one chunk carries both. With writeLength 0 the single empty
                    // block still carries both flags.
                    if (address == startAddress) {
                        log(2, "targetWriteMemBlocks(): Disabling config memory write protection at address: " + address);
                        wrFlags2 = wrFlags2 | 8;
                    }
                    if (address + writeSize >= stopAddress) {
                        log(2, "targetWriteMemBlocks(): Enabling config memory write protection at address: " + address + " writeSize: " + writeSize);
                        wrFlags2 = wrFlags2 | 16;
                    }
                    if (sectorEraseSize > 0) {
                        // Erase is requested only when the chunk starts on a sector boundary, so a
                        // write starting mid-sector does not erase that first sector.
                        if (address % sectorEraseSize == 0) {
                            log(2, "targetWriteMemBlocks(): Erasing at address: " + address);
                            wrFlags2 = wrFlags2 | 3;
                        }
                    } else {
                        log(0, "targetWriteMemBlocks(): Error: No sector erase size supplied for associated config memory device. Bailing out!");
                        done = true;
                    }
                }

                if (!done) {
                    // The source offset follows the target address, so srcBuff must hold offset +
                    // writeLength bytes.
                    stat = targetWriteMemBlock(ipacsTcl, area, wrFlags1, wrFlags2, address, writeSize, srcBuff, address - startAddress + offset, useFFElimination, 4);
                    if (stat == 0) {
                        address += writeSize;
                        writeLength = writeLength - writeSize;
                        if (writeLength == 0) {
                            done = true;
                            result = 0;
                        }
                    } else {
                        result = stat;
                        done = true;
                    }
                }
            }
        }

        //Check control variable
        if (!sessionRunning) {
            result = 1;
        }
        return result;
    }

    private int targetWriteMemBlock(IpacsTransmissionControlLayer ipacsTcl, int area, int wrFlags1, int wrFlags2, int address, int writeLength, byte[] srcBuff, int offset, boolean useFFElimination, int resends) {
        int result = 1;
        byte[] data = new byte[16416];
        int i;
        int dataLength;
        int stat;
        int tmp;
        int errAddr;
        int bytesToWrite;

        // srcBuff must have an element at offset even when writeLength is 0, because this log line
        // reads it.
        log(2, "targetWriteMemBlock(): Writing data block to area: " + area + " at address: " + address
                + " Write length: " + writeLength + " Buffer offset: " + offset + " wrFlags1: " + wrFlags1 + " wrFlags2: " + wrFlags2
                + " Data[0]: " + IpacsProtocolRoutines.btoi(srcBuff[offset]));

        if (useFFElimination && ((area == 2) || (area == 4))) {
            //Do a FF elimination
            bytesToWrite = writeLength;

            // Only trailing 0xFF bytes are dropped, since the write covers one contiguous range
            // from the start address. This relies on the target already holding 0xFF there.
            // Example: a 256-byte block ending in 40 bytes of 0xFF sends 216 bytes. An all-0xFF
            // block shrinks to length 0.
            i = offset + writeLength - 1;
            while ((writeLength > 0) && ((IpacsProtocolRoutines.btoi(srcBuff[i])) == 255)) {
                writeLength--;
                i--;
            }
            tmp = bytesToWrite - writeLength;
            if (tmp > 0) {
                log(3, "targetWriteMemBlock(): FF elimination: " + tmp + " bytes. Bytes left to write: " + writeLength + " Buffer base address: " + offset + " target base address: " + address);
            }
        }

        // The size check runs after FF elimination, so it applies to the trimmed length.
        if (writeLength <= ipacsTcl.getMaxDataRWsize()) {

            // Request header is 16 bytes: area, 4-byte address, 2-byte length, wrFlags1 at 7,
            // wrFlags2 at 8, zeros in 9 to 15, then the data from offset 16.
            data[0] = (byte) area;
            IpacsProtocolRoutines.itobBuff(data, 1, address, 4);
            IpacsProtocolRoutines.itobBuff(data, 5, writeLength, 2);

            // wrFlags1 is sent as 0 when there is no data, so an empty block carries only the
            // wrFlags2 commands.
            if (writeLength == 0) {
                data[7] = 0;
            } else {
                data[7] = (byte) wrFlags1;
            }
            data[8] = (byte) wrFlags2;
            data[9] = 0;
            data[10] = 0;
            data[11] = 0;
            data[12] = 0;
            data[13] = 0;
            data[14] = 0;
            data[15] = 0;

            for (i = 0; i < writeLength; i++) {
                data[16 + i] = srcBuff[offset + i];
            }
            //Calculate temp data area length
            dataLength = 16 + writeLength;

            // A zero-length block is still sent when wrFlags2 holds an erase or protection bit
            // among its low five bits; otherwise nothing is sent and the block counts as written.
            if ((writeLength > 0) || ((wrFlags2 & 31) > 0)) {

                if (writeLength == 0) {
                    log(4, "targetWriteMemBlock(): Nothing to write but erase/protection command: " + wrFlags2
                            + ". Sending empty write at target address: " + address);
                }
                stat = ipacsTcl.commTargetBuff(62, dataLength, data, 243, 242, 241, 3000, resends, 1);
                if (stat == 1) {
                    byte[] buff = ipacsTcl.getMasterRxBuffer();
                    tmp = IpacsProtocolRoutines.btoi(buff[13]);
                    if (tmp == 0) {
                        result = 0;
                    } else {
                        log(0, "targetWriteMemBlock(): Write failed. Error stat from target: " + tmp + ". Error info from target: " + IpacsProtocolRoutines.btoi(buff[14]));
                        // With bit 64 of the error info set, the reply also holds the first
                        // failing address at 14 + 1 and the device byte and the expected byte
                        // right after it.
                        if ((IpacsProtocolRoutines.btoi(buff[14]) & 64) > 0) {
                            errAddr = IpacsProtocolRoutines.btoiBuff(buff, 15, 4);
                            log(0, "targetWriteMemBlock(): First err at address: " + errAddr
                                    + " Data from device: " + IpacsProtocolRoutines.btoi(buff[19])
                                    + " Data from write buffer: " + IpacsProtocolRoutines.btoi(buff[20]));
                        }
                    }
                } else {
                    //Bad status
                    if (stat == 2) {
                        result = 2;
                        log(0, "targetWriteMemBlock(): Write operation failed. Other node is legacy node.");
                    } else {
                        if (stat == 3) {
                            result = 3;
                            log(0, "targetWriteMemBlock(): Write operation failed. Not logged on.");
                        } else {
                            result = 4;
                            log(0, "targetWriteMemBlock(): Write operation failed. Target is not responding.");
                        }
                    }
                }
            } else {
                log(4, "targetWriteMemBlock(): Nothing to write and no erase/protection command. Skipping write. Target address: " + address);
                result = 0;
            }
        } else {
            log(0, "targetWriteMemBlock(): Attempt writing more data (" + writeLength + ") than buffer can handle (" + ipacsTcl.getMaxDataRWsize() + "). Bailing out.");
        }
        return result;
    }

    /**
     * Reads the firmware file into mainFwBuff and takes hardware type, software type and version
     * from whichever header layout matches, trying the one at 400 first. qualInfo changes only on
     * a match; with no match the result is false. mainFwBuff must hold at least 416 bytes for the
     * first test.
     */
    private boolean handleMainFwFile(int expectedFileSize) {
        boolean result = false;
        int BINFO_ADDR = 400;
        int INFO_ID0 = 103;
        int INFO_ID1 = 17;
        int INFO_ID2 = 19;
        int BINFO_ADDR_2 = 216;
        int INFO_TYPE4_ID3 = 99;
        int INFO_TYPE4_ID2 = 0x10;
        int INFO_TYPE4_ID1 = 0x27;
        int INFO_TYPE4_ID0 = 0x77;
        int INFO_TYPE4_VER = 1;
        int hwType;
        int swType;
        int version;

        if (qualInfo.mainFwFile == null) {
            log(0, "handleMainFwFile(): No file object supplied. Bailing out");
            result = false;
        } else {
            result = fileHandler.readSfd(qualInfo.mainFwFile.getPath(), mainFwBuff, expectedFileSize);
            if (result) {

                //Check for the hw type info. If not found, bail out.
                if ((IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 8]) == INFO_ID0)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 9]) == INFO_ID1)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 10]) == INFO_ID2)) {
                    // Two-byte values are stored low byte first. Example: bytes 0x34 at +14 and
                    // 0x12 at +15 give 0x1234.
                    hwType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 15]) << 8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 14]);
                    swType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 7]) << 8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 6]);
                    version = IpacsProtocolRoutines.btoiBuff(mainFwBuff, BINFO_ADDR + 3, 3);
                    log(2, "handleMainFwFile(): Firmware file contains HW type: " + hwType + " SW type: " + swType
                            + " Version: " + IpacsProtocolRoutines.verToString(version));
                    qualInfo.hwTypeMain = hwType;
                    qualInfo.swTypeMain = swType;
                    qualInfo.versionMain = version;
                } else if ((IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 0]) == INFO_TYPE4_ID3)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 1]) == INFO_TYPE4_ID2)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 2]) == INFO_TYPE4_ID1)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 3]) == INFO_TYPE4_ID0)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 4]) == INFO_TYPE4_VER)) {

                    hwType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 11]) << 8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 10]);
                    swType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 9]) << 8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 8]);
                    version = IpacsProtocolRoutines.btoiBuff(mainFwBuff, BINFO_ADDR_2 + 5, 3);
                    log(2, "handleMainFwFile(): Firmware file contains HW type: " + hwType + " SW type: " + swType
                            + " Version: " + IpacsProtocolRoutines.verToString(version));
                    qualInfo.hwTypeMain = hwType;
                    qualInfo.swTypeMain = swType;
                    qualInfo.versionMain = version;
                } else {
                    //Bail out of FW update. Missing hw/sw type field.
                    log(0, "handleMainFwFile(): No hardware type and Flash BIOS core information exists in firmware file."
                            + " You need a newer firmware file. Operation failed.");
                    result = false;
                }
            }
        }
        return result;
    }

} //End of class
