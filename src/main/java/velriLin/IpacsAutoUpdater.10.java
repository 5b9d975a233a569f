package velriLin;
import java.awt.event.ActionListener;

/****************************************************************************************************
 *                              IpacsAutoUpdater                                                *
 *                      Auto update class for the I-PACS server.                                    *
 ****************************************************************************************************/
public class IpacsAutoUpdater implements ActionListener {
    /**
     * Channel info kept for the life of the updater. readGeneralInfo writes into it directly,
     * besides filling the tInfo passed in.
     */
    private IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
    private IpacsProtocolConstants.TargetInfo ch2Info = new IpacsProtocolConstants.TargetInfo();

    /**
     * Mutable int holder, so a called method can hand back int results through its parameters.
     */
    private class reInt {

        public int data = 0;

        public reInt() {
        }
    }

    /************************************************************************************************
     * 	readGeneralInfo: Read general info from the target into tInfo.                              *
     * 		- readLevel = 0: serial no. only. 1: HW/SW, profile, call type and VoIP channel info.    *
     * 					2: as 1, plus config, alarm, timer, power, APN and cellular info.          *
     *          Returns 0 if the info is received OK and != 0 if an error is encountered.          */

    private int readGeneralInfo(IpacsTransmissionControlLayer ipacsTcl, IpacsProtocolConstants.TargetInfo tInfo,
            int readLevel) {
        int readErr = 0, eeAddr, maxSeqPtr;
        int i, j, value, medSeqPtrEEAddr, testSeqPtrEEAddr, seqPtrBaseAddr, inetAddrBaseAddr;
        int telNoBaseAddr, alCodeBaseAddr, protocolBaseAddr, apnBaseAddr, maxSeqType;
        int maxAnalogSequenceTypes, maxInetAddrLenInt, maxTelNoLenInt, maxAlarmCodeLenInt, maxAPNLenInt;
        int packed;
        int intVal;
        int testAlarmInterval = 0;
        reInt nrfSwTypeRef = null;
        reInt nrfVersionRef = null;
        String buildErrStr = "", str = "";
        // One buffer is reused by every request. Each call overwrites it, so values must be taken
        // out before the next read.
        byte retData[] = new byte[16416];

        // Default EEPROM layout and table sizes. The extended layout replaces them below.
        medSeqPtrEEAddr = 1514;
        testSeqPtrEEAddr = 1524;
        seqPtrBaseAddr = 1424;
        inetAddrBaseAddr = 632;
        telNoBaseAddr = 528;
        alCodeBaseAddr = 1160;
        protocolBaseAddr = 1352;
        apnBaseAddr = 1544;
        maxSeqPtr = 9;
        maxSeqType = 24;
        maxAnalogSequenceTypes = 13;
        maxInetAddrLenInt = 48;
        maxTelNoLenInt = 8;
        maxAlarmCodeLenInt = 8;
        maxAPNLenInt = 48;

        nrfSwTypeRef = new reInt();
        nrfVersionRef = new reInt();

        /* This first section reads info from the target. */
        log(0, "readGeneralInfo(): Reading general info level " + readLevel + " for the target.");
        // Level 0 reads only the serial number, and levels 1 and 2 never read it. Any other level
        // reads nothing and returns 0.
        if (readLevel == 0) {
            /* Read serial no. */
            readErr = targetReadGenInfo(ipacsTcl, 11, retData);
            if (readErr == 0) {
                // Bytes 0, 1, 3 and 4 go through strWithZeroes with width 2. Byte 2 is appended as
                // a plain decimal with no padding.
                value = IpacsProtocolRoutines.btoi(retData[0]);
                str = "S" + IpacsProtocolRoutines.strWithZeroes(value, 2);
                value = IpacsProtocolRoutines.btoi(retData[1]);
                str += IpacsProtocolRoutines.strWithZeroes(value, 2);
                value = IpacsProtocolRoutines.btoi(retData[2]);
                str += value;
                value = IpacsProtocolRoutines.btoi(retData[3]);
                str += IpacsProtocolRoutines.strWithZeroes(value, 2);
                value = IpacsProtocolRoutines.btoi(retData[4]);
                str += IpacsProtocolRoutines.strWithZeroes(value, 2);
                tInfo.serialNo = str;
                log(0, "readGeneralInfo(): Received general info: Serial number: " + str);
            } else {
                buildErrStr = "Serial number info request failed. Error code: " + readErr;
                log(0, "readGeneralInfo(): " + buildErrStr);
            }
        }

        // Every stage is guarded by readErr == 0. The first failure skips all later stages and is
        // the code returned.
        if (readErr == 0 && (readLevel == 1 || readLevel == 2)) {
            /* Read HW & SW info. */
            readErr = targetReadGenInfo(ipacsTcl, 0, retData);
            if (readErr == 0) {
                value = IpacsProtocolRoutines.btoiBuff(retData, 0, 2);
                buildErrStr = "HW type: " + value;
                tInfo.hwType = value;
                // This check only runs at levels 1 and 2. At level 0, extendedConfig is left as it
                // was on tInfo.
                if (tInfo.hwType == 0x0b01) {
                    /* This HW type uses the extended config layout. */
                    tInfo.extendedConfig = true;
                }
                value = IpacsProtocolRoutines.btoiBuff(retData, 2, 2);
                buildErrStr += " SW type: " + value;
                tInfo.swType = value;
                value = IpacsProtocolRoutines.btoi(retData[4]);
                buildErrStr += " SW ver: " + value + ".";
                value = IpacsProtocolRoutines.btoi(retData[5]);
                buildErrStr += value + ".";
                value = IpacsProtocolRoutines.btoi(retData[6]);
                buildErrStr += value;
                // Packs the three version bytes 4-6 into one int, the same bytes logged above as
                // "a.b.c".
                value = IpacsProtocolRoutines.btoiBuff(retData, 4, 3);
                tInfo.version = value;
                // The year and day are each sent as two decimal digits. For example, bytes 2 and 4
                // give year 24.
                value = 10 * IpacsProtocolRoutines.btoi(retData[7]) + IpacsProtocolRoutines.btoi(retData[8]);
                buildErrStr += " SW date: Y" + value;
                value = IpacsProtocolRoutines.btoi(retData[9]);
                buildErrStr += "M" + value;
                value = 10 * IpacsProtocolRoutines.btoi(retData[10]) + IpacsProtocolRoutines.btoi(retData[11]);
                buildErrStr += "D" + value;
                log(0, "readGeneralInfo(): Received hardware and software info: " + buildErrStr);
            } else {
                buildErrStr = "HW and SW info request failed. Error code: " + readErr;
                log(0, "readGeneralInfo(): " + buildErrStr);
            }

            if (readErr == 0) {
                /* Read max resource profile support. */
                readErr = targetReadGenInfo(ipacsTcl, 1, retData);
                if (readErr == 0) {
                    value = IpacsProtocolRoutines.btoi(retData[0]);
                    tInfo.resProfile = value;
                    buildErrStr = "Max resource profile support: " + value;
                    log(0, "readGeneralInfo(): Received general info: " + buildErrStr);
                } else {
                    buildErrStr = "Resource profile info request failed. Error code: " + readErr;
                    log(0, "readGeneralInfo(): " + buildErrStr);
                }
            }

            if (readErr == 0) {
                /* Read max security profile support. */
                readErr = targetReadGenInfo(ipacsTcl, 2, retData);
                if (readErr == 0) {
                    value = IpacsProtocolRoutines.btoi(retData[0]);
                    tInfo.secProfile = value;
                    buildErrStr = "Max security profile support: " + value;
                    log(0, "readGeneralInfo(): Received general info: " + buildErrStr);
                } else {
                    buildErrStr = "Security profile info request failed. Error code: " + readErr;
                    log(0, "readGeneralInfo(): " + buildErrStr);
                }
            }
        }

        if (readErr == 0 && (readLevel == 1 || readLevel == 2)) {
            /* Read info on call type .*/
            readErr = targetReadGenInfo(ipacsTcl, 20, retData);
            if (readErr == 0) {
                value = IpacsProtocolRoutines.btoi(retData[0]);
                tInfo.callType = value;
                buildErrStr = "Call type: " + value;
                value = IpacsProtocolRoutines.btoi(retData[1]);
                tInfo.embeddedVoiceSessionFlags = value;
                buildErrStr += " Embedded in-session flags: " + value;
                value = IpacsProtocolRoutines.btoi(retData[2]);
                tInfo.callbackFlags = value;
                buildErrStr += " Callback session flags: " + value;
                value = IpacsProtocolRoutines.btoi(retData[3]);
                tInfo.dialOutFlags = value;
                buildErrStr += " Dial-out session flags: " + value;
                log(0, "readGeneralInfo(): Voice call info: " + buildErrStr);
            } else {
                buildErrStr = "Voice info request failed. Error code: " + readErr;
                log(0, "readGeneralInfo(): " + buildErrStr);
            }
        }

        if (readErr == 0 && (readLevel == 1 || readLevel == 2)) {
            // Bit 2 (value 4) of the flags read from request 20 marks an aux VoIP processor.
            // Without it, the channel request is skipped and readErr stays 0.
            if ((tInfo.embeddedVoiceSessionFlags & 4) > 0) {
                /* Read channel settings. Only relevant if node has aux VoIP processor. */
                readErr = 1;
                readErr = targetReadGenInfo(ipacsTcl, 21, retData);
                if (readErr == 0) {
                    value = IpacsProtocolRoutines.btoi(retData[0]);
                    tInfo.auxChannel = value;
                    buildErrStr = "VoIP processor aux channel: " + value;
                    log(0, "readGeneralInfo(): Received general info: " + buildErrStr);
                } else {
                    buildErrStr = "Aux VoIP channel info request failed. Error code: " + readErr;
                    log(0, "readGeneralInfo(): " + buildErrStr);
                }
            } else {
                log(0, "readGeneralInfo(): Device contains no VoIP processor. Skipping VoIP channel info request.");
            }
        }

        if (readErr == 0 && readLevel == 2) {
            /* Read target config hash. */
            readErr = readConfigInfo(ipacsTcl, 11, retData);
            if (readErr == 0) {
                // Config hash is a little-endian 16-bit value. For example, bytes 0x34, 0x12 give
                // 0x1234 = 4660.
                value = IpacsProtocolRoutines.btoi(retData[1]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[0]);
                tInfo.configHash = value;
                log(0, "readGeneralInfo(): Received general info: Config hash: " + value);
            } else if (readErr == 2) {
                log(0, "readGeneralInfo(): Note: config hash request returned Not Implemented. Node is probably legacy node.");
                tInfo.configHash = -1;
                readErr = 0;
            } else {
                log(0, "readGeneralInfo(): Config hash request failed. Bailing out.");
                readErr = 1;
            }
        }

        if (readErr == 0 && readLevel == 2) {
            // The extended layout replaces every address and table size set above, except the APN
            // ones, which are replaced just before the APN read. hwType must already be read for
            // this check to take effect.
            if (tInfo.extendedConfig) {
                /* Extended config layout. */
                medSeqPtrEEAddr = 0x1434;
                testSeqPtrEEAddr = 0x14F8;
                seqPtrBaseAddr = 0x2471;
                inetAddrBaseAddr = 0x1b8e;
                telNoBaseAddr = 0x1a5e;
                alCodeBaseAddr = 0x210e;
                protocolBaseAddr = 0x239e;
                maxSeqPtr = 24;
                maxSeqType = 41;
                maxAnalogSequenceTypes = 19;
                maxInetAddrLenInt = 64;
                maxTelNoLenInt = 16;
                maxAlarmCodeLenInt = 16;
            }

            // Pass 0 reads the medical alarm receiver and pass 1 the test alarm receiver. Each
            // step only runs if the previous one succeeded.
            for (i = 0; i < 2 && readErr == 0; i++) {
                if (i == 0)
                    eeAddr = medSeqPtrEEAddr;
                else
                    eeAddr = testSeqPtrEEAddr;
                readErr = targetReadMem(ipacsTcl,
                        1,
                        eeAddr,
                        1,
                        retData);
                if (readErr == 0) {
                    packed = IpacsProtocolRoutines.btoi(retData[0]);
                    // The sequence pointer must be in 1..maxSeqPtr. Any other value is replaced
                    // with 1 before it is used as an index.
                    if (packed == 0 || packed > maxSeqPtr) {
                        if (i == 0)
                            log(0, "readGeneralInfo(): Error: Medical alarm sequence pointer out of bounds. Defaulting to 0.");
                        else
                            log(0, "readGeneralInfo(): Error: Test alarm sequence pointer out of bounds. Defaulting to 0.");
                        packed = 1;
                    }
                    if (i == 0) {
                        log(1, "readGeneralInfo(): Medical alarm sequence pointer: " + packed);
                    } else {
                        log(1, "readGeneralInfo(): Test alarm sequence pointer: " + packed);
                    }
                    /* Packed is now 1-based. We need to make it zero-based. */
                    readErr = targetReadMem(ipacsTcl,
                            1,
                            seqPtrBaseAddr + 10 * (packed - 1),
                            1,
                            retData);
                }
                if (readErr == 0) {
                    packed = IpacsProtocolRoutines.btoi(retData[0]);
                    // The sequence type must be in 1..maxSeqType. Any other value is set to 0 and
                    // is still used for the reads below.
                    if (packed == 0 || packed > maxSeqType) {
                        if (i == 0)
                            log(0, "readGeneralInfo(): Error: Medical alarm sequence type out of bounds. Defaulting to 0.");
                        else
                            log(0, "readGeneralInfo(): Error: Test alarm sequence type out of bounds. Defaulting to 0.");
                        packed = 0;
                    }
                    if (i == 0) {
                        log(1, "readGeneralInfo(): Sequence type for medical alarm: " + packed);
                    } else {
                        log(1, "readGeneralInfo(): Sequence type for test alarm: " + packed);
                    }
                    if (packed > maxAnalogSequenceTypes) {
                        // Types above maxAnalogSequenceTypes index the internet-address table,
                        // starting at entry 0 for the first non-analog type. In the default
                        // layout, type 14 reads from 632 and type 15 from 632 + 48 = 680, each 48
                        // bytes long.
                        eeAddr = inetAddrBaseAddr + 
                                (packed - (maxAnalogSequenceTypes + 1)) * maxInetAddrLenInt;
                        readErr = targetReadMem(ipacsTcl,
                                1,
                                eeAddr,
                                maxInetAddrLenInt,
                                retData);
                        if (readErr == 0) {
                            str = IpacsProtocolRoutines.inetAddrToString(retData, maxInetAddrLenInt, 0);
                        }
                    } else {
                        // Analog types 1..maxAnalogSequenceTypes index the telephone-number table,
                        // 1-based. For example, default type 3 reads 8 bytes from 528 + 2 * 8 =
                        // 544.
                        eeAddr = telNoBaseAddr + (packed - 1) * maxTelNoLenInt;
                        readErr = targetReadMem(ipacsTcl,
                                1,
                                eeAddr,
                                maxTelNoLenInt,
                                retData);
                        if (readErr == 0) {
                            j = 0;
                            int telNoByte = 0;
                            str = "";
                            /* Two BCD digits per byte, high nibble first; 0xA ends the number. */
                            for (int k = 0; k < maxTelNoLenInt * 2; k++) {
                                if (k % 2 == 0) {
                                    telNoByte = IpacsProtocolRoutines.btoi(retData[j++]);
                                    value = telNoByte >> 4;
                                } else {
                                    value = telNoByte & 0x000f;
                                }
                                if (value == 0x000a) {
                                    break;
                                }
                                // Nibbles 0xB-0xF are dropped without ending the number. For
                                // example, bytes 0x12, 0x3A give "123".
                                if (value <= 9) {
                                    str += (char) (value + '0');
                                }
                            }
                        }
                    }
                    if (readErr == 0) {
                        if (i == 0) {
                            log(0, "readGeneralInfo(): Contact info for medical alarm: " + str);
                            tInfo.medicalReceiver = str;
                        } else {
                            log(0, "readGeneralInfo(): Contact info for test alarm: " + str);
                            tInfo.testAlarmReceiver = str;
                        }
                        // The alarm code and protocol tables are indexed by the same 1-based
                        // sequence type, whether the receiver is analog or internet. For example,
                        // default type 3 reads the alarm code at 1160 + 2 * 8 = 1176 and the
                        // protocol at 1352 + 2 = 1354.
                        eeAddr = alCodeBaseAddr + (packed - 1) * maxAlarmCodeLenInt;
                        readErr = targetReadMem(ipacsTcl,
                                1,
                                eeAddr,
                                maxAlarmCodeLenInt,
                                retData);
                    }
                    if (readErr == 0) {
                        // The length passed here is twice the number of bytes read, so it counts
                        // nibbles rather than bytes.
                        str = IpacsProtocolRoutines.alarmCodeToString(retData, maxAlarmCodeLenInt * 2, 0);
                        if (i == 0) {
                            log(0, "readGeneralInfo(): Alarm code for medical alarm: " + str);
                            tInfo.medicalAlarmCode = str;
                        } else {
                            log(0, "readGeneralInfo(): Alarm code for test alarm: " + str);
                            tInfo.testAlarmCode = str;
                        }
                        eeAddr = protocolBaseAddr + (packed - 1);
                        readErr = targetReadMem(ipacsTcl,
                                1,
                                eeAddr,
                                1,
                                retData);
                    }
                    if (readErr == 0) {
                        value = IpacsProtocolRoutines.btoi(retData[0]);
                        if (i == 0) {
                            log(0, "readGeneralInfo(): Protocol for medical alarm: " + value);
                            tInfo.medicalAlarmProtocol = value;
                        } else {
                            log(0, "readGeneralInfo(): Protocol for test alarm: " + value);
                            tInfo.testAlarmProtocol = value;
                        }
                    }
                }
            }
        }

        if (readErr == 0 && readLevel == 2) {
            /* Read periodic test timer and online check interval. */
            // Note: Target may report error code = not implemented if reading an old config. That is okay.
            readErr = targetReadGenInfo(ipacsTcl, 41, retData);
            if (readErr == 0) {
                // Set test alarm interval
                value = IpacsProtocolRoutines.btoi(retData[1]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[0]);
                tInfo.testAlarmInterval = value;
                log(0, "readGeneralInfo(): Received general info: Periodic test alarm interval: "
                        + value);
                // Set online poll interval
                value = IpacsProtocolRoutines.btoi(retData[3]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[2]);
                tInfo.onlinePollInterval = value;
                log(0, "readGeneralInfo(): Received general info: Online poll interval: "
                        + value);
                // Set test alarm timer value
                value = IpacsProtocolRoutines.btoi(retData[5]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[4]);
                tInfo.testAlarmTimerValue = value;
                log(0, "readGeneralInfo(): Received general info: Periodic test alarm timer value: "
                        + value);
                // Set online poll timer value
                value = IpacsProtocolRoutines.btoi(retData[7]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[6]);
                tInfo.onlinePollTimerValue = value;
                log(0, "readGeneralInfo(): Received general info: Online poll timer value: "
                        + value);
                // Set online ping interval
                value = IpacsProtocolRoutines.btoi(retData[10]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[8]);
                tInfo.onlinePingInterval = value;
                log(0, "readGeneralInfo(): Received general info: Online ping interval: "
                        + value);
                // Set online ping timer value
                value = IpacsProtocolRoutines.btoi(retData[11]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[9]);
                tInfo.onlinePingTimerValue = value;
                log(0, "readGeneralInfo(): Received general info: Online ping timer value: "
                        + value);
            } else if (readErr == 2) {
                /* Try to get individual settings. */
                /* Get online poll settings. */
                readErr = targetReadMem(ipacsTcl,
                        1,
                        152,
                        3,
                        retData);
                if (readErr == 0) {
                    /* If bit 2 is set, set check period to 0 to disable polling. 
                    Otherwise, get the check period. */
                    intVal = IpacsProtocolRoutines.btoi(retData[0]);
                    // The poll period is taken only when bit 2 is clear. Otherwise it is stored as
                    // 0.
                    if ((intVal & 0x01) >= 0 && (intVal & 0x04) == 0) {
                        /* Like a big endian 16 bit value. */
                        value = IpacsProtocolRoutines.btoi(retData[1]);
                        value <<= 8;
                        value |= IpacsProtocolRoutines.btoi(retData[2]);
                    } else {
                        value = 0;
                    }
                    tInfo.onlinePollInterval = value;

                    log(0, "readGeneralInfo(): Received general info: Online poll interval: "
                            + value);
                }
                /* Get periodic test alarm interval. */
                if (readErr == 0) {
                    readErr = targetReadMem(ipacsTcl,
                            1,
                            181,
                            1,
                            retData);
                    if (readErr == 0) {
                        // The raw interval is read from address 181 and its flags from address
                        // 240. The flags decide how it is adjusted.
                        testAlarmInterval = IpacsProtocolRoutines.btoi(retData[0]);
                        readErr = targetReadMem(ipacsTcl,
                                1,
                                240,
                                1,
                                retData);
                    }
                    if (readErr == 0) {
                        intVal = IpacsProtocolRoutines.btoi(retData[0]);
                        /* If bit 3 is set (value = 8), periodic test calling is disabled. If bit 4
                        is cleared (value = 0), the interval is converted. */
                        if ((intVal & 0x08) > 0) {
                            testAlarmInterval = 0;
                        }
                        if ((intVal & 0x10) == 0) {
                            testAlarmInterval = convertFromHoursOrDays(testAlarmInterval);
                        }
                        tInfo.testAlarmInterval = testAlarmInterval;
                        log(0, "readGeneralInfo(): Received general info: Test alarm interval: "
                                + testAlarmInterval);
                    }
                }
            } else {
                // Unlike code 2, this leaves readErr non-zero, so every later stage is skipped and
                // the code is returned.
                buildErrStr = "Periodic timer request failed. Error code: " + readErr;
                log(0, "readGeneralInfo(): " + buildErrStr);
            }
        }

        if (readErr == 0 && readLevel == 2) {
            /* Read general power supply info. */
            readErr = targetReadGenInfo(ipacsTcl, 42, retData);
            // Byte layout: mode 0, battery 1, low level 2, charge timer 3-4 (little-endian), reset
            // flag 5, minutes since reset 6-7 (little-endian).
            if (readErr == 0) {
                // Set power mode
                value = IpacsProtocolRoutines.btoi(retData[0]);
                tInfo.powerMode = value;
                log(0, "readGeneralInfo(): Received general info: Power mode: " + value);
                // Set battery level
                value = IpacsProtocolRoutines.btoi(retData[1]);
                tInfo.batteryLevel = value;
                log(0, "readGeneralInfo(): Received general info: Battery level: " + value);
                // Set battery low level
                value = IpacsProtocolRoutines.btoi(retData[2]);
                tInfo.batteryLowLevel = value;
                log(0, "readGeneralInfo(): Received general info: Battery low level: " + value);
                // Set charge timer
                value = IpacsProtocolRoutines.btoi(retData[4]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[3]);
                tInfo.chargeTimer = value;
                log(0, "readGeneralInfo(): Received general info: Charge timer: " + value);
                // Set reset detected flag
                value = IpacsProtocolRoutines.btoi(retData[5]);
                tInfo.resetDetectedFlag = value;
                log(0, "readGeneralInfo(): Received general info: Reset detected flag: " + value);
                // Set time since reset
                value = IpacsProtocolRoutines.btoi(retData[7]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[6]);
                tInfo.resetTime = value;
                log(0, "readGeneralInfo(): Received general info: Minutes since reset: " + value);
            } else if (readErr == 2) {
                // Code 2 is not an error. All power fields on tInfo are left as they were.
                log(0, "readGeneralInfo(): Note: Power mode request not implemented in remote node.");
                readErr = 0;
            } else {
                buildErrStr = "Power mode request failed. Error code: " + readErr;
                log(0, "readGeneralInfo(): " + buildErrStr);
            }
        }

        if (readErr == 0 && readLevel == 2) {
            /* Read aux processor SW version stored in EEPROM.*/
            readErr = targetReadMem(ipacsTcl,
                    1,
                    244,
                    3,
                    retData);
            // The aux version is three bytes, big-endian, unlike the little-endian pairs above.
            // For example, 0x01, 0x02, 0x03 give 0x010203. All three bytes 0xFF means no version
            // is stored, and ch2Info.version is then left as it was.
            if (readErr == 0) {
                // Set SW version
                value = IpacsProtocolRoutines.btoi(retData[0]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[1]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[2]);
                if (value != 0x00ffffff) {
                    // The aux version is stored on ch2Info and the APN on ch1Info, not on tInfo,
                    // whichever tInfo was passed in.
                    ch2Info.version = value;
                    log(0, "readGeneralInfo(): Received general info: " + 
                            "Aux processor SW version (from EEPROM) : " + IpacsProtocolRoutines.verToString(value));
                } else {
                    log(0, "readGeneralInfo(): Aux processor SW version from EEEPROM is not available.");
                }
            }
        }

        if (readErr == 0 && readLevel == 2) {
            /* Read APN.*/
            if (tInfo.extendedConfig) {
                apnBaseAddr = 0x2579;
                maxAPNLenInt = 128;
            }
            readErr = targetReadMem(ipacsTcl, 
                    1, 
                    apnBaseAddr, 
                    maxAPNLenInt, 
                    retData);
            if (readErr == 0) {
                i = 0;
                str = "";

                // Copies bytes until the first one below 0x20 or until maxAPNLenInt bytes. Setting
                // i to maxAPNLenInt ends the loop after the i++.
                while (i < maxAPNLenInt) {
                    value = IpacsProtocolRoutines.btoi(retData[i]);
                    if (value >= 0x20)
                        str += (char) value;
                    else
                        i = maxAPNLenInt;
                    i++;
                }

                ch1Info.apn = str;
                log(0, "readGeneralInfo(): Received general info: APN: " + str);
            } else {
                log(0, "readGeneralInfo(): APN request failed. Bailing out.");
            }
        }

        if (readErr == 0 && readLevel == 2) {
            /* Read IMSI. */
            if ((ch1Info.callType & 1) > 0) {
                readErr = targetReadGenInfo(ipacsTcl, 31, retData);
                if (readErr == 0) {
                    // The reply is length-prefixed: byte 0 holds the character count and the
                    // characters follow from byte 1. Each byte is cast straight to a char.
                    packed = IpacsProtocolRoutines.btoi(retData[0]);
                    str = "";
                    for (i = 0; i < packed; i++) {
                        str += (char) retData[i + 1];
                    }
                    tInfo.deviceIMSI = str;
                    log(0, "readGeneralInfo(): Received general info: IMSI length:" + packed + " IMSI: " + str);
                } else {
                    if (readErr == 2) {
                        log(0, "readGeneralInfo(): IMSI request failed. Unsupported info request type. Device is probably legacy node.");
                    } else {
                        log(0, "readGeneralInfo(): IMSI request failed. Bailing out.");
                    }
                }

                /* Read IMEI. */
                if (readErr == 0) {
                    // IMEI is only requested if the IMSI request succeeded.
                    readErr = targetReadGenInfo(ipacsTcl, 32, retData);
                    if (readErr == 0) {
                        packed = IpacsProtocolRoutines.btoi(retData[0]);
                        str = "";
                        for (i = 0; i < packed; i++) {
                            str += (char) retData[i + 1];
                        }
                        tInfo.deviceIMEI = str;
                        log(0, "readGeneralInfo(): Received general info: IMEI length:" + packed + " IMEI: " + str);
                    } else {
                        if (readErr == 2) {
                            log(0, "readGeneralInfo(): IMEI request failed. Unsupported info request type. Device is probably legacy node.");
                        } else {
                            log(0, "readGeneralInfo(): IMEI request failed. Bailing out.");
                        }
                    }
                }

                // Code 2 from either IMSI or IMEI is cleared here, so an unsupported request does
                // not stop later stages. Other codes still do.
                if (readErr == 2) {
                    readErr = 0;
                }
            } else {
                log(0, "readGeneralInfo(): Non wireless call. Skipping IMSI and IMEI read request.");
            }
        }

        if (readErr == 0 && readLevel == 2) {
            /* Read legacy RSSI value.*/
            if ((ch1Info.callType & 1) > 0) {
                readErr = targetReadGenInfo(ipacsTcl, 
                        33, retData);
                if (readErr == 0) {
                    // Byte 0 is the RSSI indicator and byte 1 the legacy RSSI value. The cell info
                    // request below overwrites deviceRSSIIndicator when it succeeds.
                    tInfo.deviceRSSIIndicator = IpacsProtocolRoutines.btoi(retData[0]);
                    tInfo.deviceLegacyRSSIVal = IpacsProtocolRoutines.btoi(retData[1]);
                    log(0, "readGeneralInfo(): Received general info: RSSI indicator:" +
                            tInfo.deviceRSSIIndicator + " RSSI value: " + tInfo.deviceLegacyRSSIVal);
                } else {
                    if (readErr == 2) {
                        log(0, "readGeneralInfo(): RSSI request failed. Unsupported info request type. Device is probably legacy node.");
                    } else {
                        log(0, "readGeneralInfo(): RSSI request failed. Bailing out.");
                    }
                }
                /* A not implemented RSSI request is not treated as an error. */
                if (readErr == 2) {
                    readErr = 0;
                }
            } else {
                log(0, "readGeneralInfo(): Non wireless call. Skipping RSSI read request.");
            }
        }

        if (readErr == 0 && readLevel == 2) {
            /* Read TASSP feature level. */
            readErr = targetReadGenInfo(ipacsTcl, 
                    40, retData);
            if (readErr == 0) {
                tInfo.tasspFeatureLevel = IpacsProtocolRoutines.btoi(retData[0]);
                log(0, 
                        "readGeneralInfo(): Received general info: TASSP feature level:" +
                        tInfo.tasspFeatureLevel);
            } else {
                if (readErr == 2) {
                    log(0, "readGeneralInfo(): TASSP feature level request failed. Unsupported info request type. Device is probably legacy node - assuming TASSP feature level 0.");
                    tInfo.tasspFeatureLevel = 0;
                } else {
                    log(0, "readGeneralInfo(): TASSP feature level request failed. Bailing out.");
                }
            }
            // An unsupported TASSP request is not an error: the feature level is set to 0 and the
            // read continues.
            if (readErr == 2) {
                readErr = 0;
            }
        }

        if (readErr == 0 && readLevel == 2) {
            // The version info is returned through the two reInt holders. Results are read back
            // from their data fields only when readErr is 0.
            readErr = targetRFCtrlReadVersionInfo(ipacsTcl, nrfSwTypeRef, nrfVersionRef);
            if (readErr == 0) {
                value = nrfSwTypeRef.data;
                tInfo.nrfNativeSwType = value;
                /* nRF native SW types 52 and 53 are reported with HW and SW type 0x1101. */
                if (tInfo.nrfNativeSwType == 52 || tInfo.nrfNativeSwType == 53) {
                    tInfo.nrfHwType = 0x1101;
                    tInfo.nrfSwType = 0x1101;
                }
                value = nrfVersionRef.data;
                tInfo.nrfVersion = value;
                log(0, "readGeneralInfo(): Received general info: " + 
                        "nRF native software type:" +
                        tInfo.nrfNativeSwType +
                        ", version: " + IpacsProtocolRoutines.verToString(value));
            } else {
                if (readErr == 2) {
                    log(0, "readGeneralInfo(): RF processor control command not implemented. Device is probably legacy node or node without an nRF processor.");
                } else {
                    log(0, "readGeneralInfo(): RF processor control command failed. Bailing out.");
                }
            }
            // Code 2 is cleared, so nodes without this command still get the later cell info read.
            // The nRF fields are left unchanged.
            if (readErr == 2) {
                readErr = 0;
            }
        }

        if (readErr == 0 && readLevel == 2) {
            /* Read cell info (extended case). */
            if ((ch1Info.callType & 1) > 0) {
                readErr = targetReadGenInfo(ipacsTcl, 
                        35, retData);
                if (readErr == 0) {
                    /* Legacy RSSI indicator is in byte 0, access technology in byte 1. */
                    /* An access technology value of 1 means search is ongoing. The rest of the 
                    data is ignored in that case. */
                    tInfo.deviceRSSIIndicator = IpacsProtocolRoutines.btoi(retData[0]);
                    log(0, "readGeneralInfo(): Received general info: " + 
                            "Legacy RSSI indicator: " + tInfo.deviceRSSIIndicator);

                    tInfo.deviceCellAct = IpacsProtocolRoutines.btoi(retData[1]);
                    // Values above 1 are logged as a generation, so 4 prints as "4G". 0 is logged
                    // as a failure but still leaves readErr at 0.
                    if (tInfo.deviceCellAct > 1) {
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "Cellular Radio Access Technology: " + tInfo.deviceCellAct + "G");
                        /* Set RSSI indicator. */
                        tInfo.deviceCellRssiIndicator = IpacsProtocolRoutines.btoi(retData[2]);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "RSSI indicator: " + tInfo.deviceCellRssiIndicator);
                        /* Set modem type. */
                        tInfo.deviceCellModemType = IpacsProtocolRoutines.btoi(retData[3]);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "Modem type: " + tInfo.deviceCellModemType);
                        /* Set RSSI value, dBm. */
                        tInfo.deviceCellRssi = IpacsProtocolRoutines.btoiBuffSigned(retData, 4);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "RSSI value: " + tInfo.deviceCellRssi+ "dBm");
                        /* Set QoS value, dB. */
                        tInfo.deviceCellQoS = IpacsProtocolRoutines.btoiBuffSigned(retData, 6);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "QoS value: " + tInfo.deviceCellQoS + "dB");
                        /* Set MCC. */
                        tInfo.deviceCellMcc = IpacsProtocolRoutines.btoiBuff(retData, 8, 2);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "MCC: " + tInfo.deviceCellMcc);
                        /* Set MNC. */
                        tInfo.deviceCellMnc = IpacsProtocolRoutines.btoiBuff(retData, 10, 2);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "MNC: " + tInfo.deviceCellMnc);
                        /* Set LAC/TAC. */
                        tInfo.deviceCellLacTac = IpacsProtocolRoutines.btoiBuff(retData, 12, 2);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "LAC/TAC: " + tInfo.deviceCellLacTac);
                        /* Set Cell ID. */
                        tInfo.deviceCellCid = IpacsProtocolRoutines.btolBuff(retData, 14, 4);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "Cell ID: " + tInfo.deviceCellCid);
                        /* Set Phys cell ID. */
                        tInfo.deviceCellPhyCid = IpacsProtocolRoutines.btoiBuff(retData, 18, 2);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "Phy cell ID: " + tInfo.deviceCellPhyCid);
                        /* Set Cellular band. */
                        tInfo.deviceCellBand = IpacsProtocolRoutines.btoi(retData[20]);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "Band: " + tInfo.deviceCellBand);
                    } else if (tInfo.deviceCellAct == 1) {
                        log(0, 
                                "readGeneralInfo(): Cellular connectivity info request reported: SEARCH.");
                    } else {
                        log(0, 
                                "readGeneralInfo(): Cellular connectivity info request failed!");
                    }
                } else {
                    if (readErr == 2) {
                        log(0, "readGeneralInfo(): Cellular connectivity reporting request failed. Unsupported info request type. Device is probably legacy node.");
                    } else {
                        log(0, "readGeneralInfo(): Cellular connectivity reporting request failed. Bailing out.");
                    }
                }

                if (readErr == 2) {
                    readErr = 0;
                }
            } else {
                log(0, "readGeneralInfo(): Non wireless call. Skipping Cellular connectivity reporting request.");
            }
        }

        // Returns 0 on success. Otherwise it returns the first failing code, except that config
        // hash failures come back as 1. Code 2 from the optional requests is cleared along the
        // way.
        return readErr;
    }

}
