package velriLin;
import static velriLin.IpacsProtocolRoutines.btoi;
import static velriLin.IpacsProtocolRoutines.btoiBuff;
import static velriLin.IpacsProtocolRoutines.bytesToHex;
import static velriLin.IpacsProtocolRoutines.intToHex;
import static velriLin.IpacsProtocolRoutines.itobBuff;
import static velriLin.IpacsProtocolRoutines.verToString;

import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;

 public class IpacsAutoUpdater implements ActionListener {

    private IpacsTransmissionControlLayer ipacsTcl1;

    private IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
    private IpacsProtocolConstants.TargetInfo ch2Info = new IpacsProtocolConstants.TargetInfo();
    private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();
    private int pos;
    private IpacsITWHandler itwHandler;

    private int postProcessingEventType;

    private boolean sessionRunning;

    /**
     * Top-level states of processNrfFWUpdate.
     */
    private enum NFU_STATE {
        INIT,
        CHECK_AUD_STATUS,
        INITIATE_FW_UPDATE,
        RESUME_FW_UPDATE,
        START_FW_UPDATE,
        START_FW_UPDATE_CHK_GZ,
        START_FW_DOWNLOAD,
        PROCESS_FW_DOWNLOAD,
        UNPACK_FW_FILES,
        VALIDATE_FW_FILES,
        UPDATE_FW,
        INIT_CSUM_CALC,
        CHK_CSUM_CALC,
        WRITE_DONE,
        INIT_UPDATE_REPORT,
        ABORT_AUD,
        ERROR,
        DONE
    };

    /**
     * Sub-states of the UPDATE_FW step, one PREP/EVAL pair per firmware area.
     */
    private enum UFW_STATE {
        INIT,
        PREP_BOOT,
        EVAL_BOOT,
        PREP_SDEV,
        EVAL_SDEV,
        PREP_APP,
        EVAL_APP,
        INIT_PROG,
        CHK_PROG,
        ABORT_AUD,
        ERROR,
        DONE
    }

/**
 * Sub-states of the VALIDATE_FW_FILES step.
 */
private enum VFW_STATE {
    INIT,
    DISPATCH,
    CHK_FILE_SIZE,
    ERROR,
    DONE
}

/**
 * Mutable int holder used to get extra values back from target calls such as file index, file size
 * and checksum status.
 */
private class reInt {
    public int data = 0;
    public reInt() {
    }
}
    private boolean nrfFwUpdateIsCellularNative = false;

    private File nrfFwFile;
    private BufferedInputStream nrfFwBufferedStream;

    private boolean sTimer1Flag;

/**
 * Runs the whole nRF firmware update as a state machine: qualification checks, AUD area handling,
 * download, unpacking, checksum validation and programming. Each loop pass handles one state until
 * DONE or ERROR, or until sessionRunning clears. The first channel is used for EEPROM and session
 * commands, and the second for file and RF control. Returns 0, 1, 4 or 5.
 */
private int processNrfFWUpdate(IpacsTransmissionControlLayer ipacsTcl, IpacsTransmissionControlLayer ipacsTcl2, IpacsServerParameters param) {
    int result = 0;
    boolean done = false;
    int stat;
    int audMode, audResultModeOnPeriodicTestAlarm, nrfFwAreaUpdateControl, updateType, actHwType, actSwType, actVer, previousVer;
    int vfwCtr = 0, vfwSize = 0;
    String vfwFile = "";
    byte[] audData = new byte[80];
    byte[] data = new byte[16416];
    byte[] nrfFwBuff = null;
    int fwUpdateAttemptCtr = 0, fwUpdateAttemptCtrTarget = 0, audErrorCode = 0, sectorSize = 0, actSect = 0, sector = 0, sectorsForFirmware = 0, lastDataSector = 0;
    String csumCalcFile = "";
    int csum32CompareValue = 0;
    int writeLength;
    int targetAddress32, address32, writeSize;
    int mainSessionKeepAliveCtr = 0;
    final int MAIN_SESSION_KEEPALIVE_RELOAD = 200;
    int ufwResult = 0, ufwArea = 0, ufwMode = 0, ufwAttemptCtr = 0;
    String ufwFile = "";
    String unpackFile = "";
    final int UFW_MAX_ATTEMPT_CTR = 4;
    final int UFW_MODE_INIT = 0;
    final int UFW_MODE_LEGACY = 1;
    int nrfLocalProfileIndex = 0;
    // Resource profile levels tried during download, from the highest index down to 0 when the
    // target reports result 4.
    int nrfResProfileTable[] = {
        0, 3, 6
    };
    final int INITIAL_NRF_LOCAL_PROFILE_INDEX = 2;
    final int NRF_FW_SECTOR_SIZE = 1024;
    reInt fileIndex = new reInt();
    reInt fileSize = new reInt();
    reInt csumCalcStatus = new reInt();
    reInt csum32TargetFile = new reInt();
    reInt ufwStatus = new reInt();

    NFU_STATE nfuState = NFU_STATE.INIT;
    NFU_STATE nextStateCsumMatch = NFU_STATE.ABORT_AUD;
    NFU_STATE nextStateCsumMismatch = NFU_STATE.ABORT_AUD;
    VFW_STATE vfwState = VFW_STATE.INIT;
    UFW_STATE ufwState = UFW_STATE.INIT;
    UFW_STATE ufwNextState = UFW_STATE.ABORT_AUD;

    while (sessionRunning && !done) {
        switch (nfuState) {
            case INIT:
                sDurationTimerSet(0);
                // The default is DONE, so a target without qualified nRF firmware ends with result
                // 0.
                nfuState = NFU_STATE.DONE;
                if (qualInfo.nrfFwFound) {
                    nfuState = NFU_STATE.CHECK_AUD_STATUS;
                } else {
                    result = 0;
                    log(0, "No nRF firmware found for the target during qualification. Skipping update.");
                }
                break;
            case CHECK_AUD_STATUS:
                log(2, "Checking AUD status...");
                // The default is ERROR. Any failing check below sets result nonzero, so the state
                // stays ERROR.
                nfuState = NFU_STATE.ERROR;
                fwUpdateAttemptCtr = 20;
                result = handleNrfMetadataFile();
                if (result == 0) {
                    result = handleNrfFwFile();
                }
                if (result == 0) {
                    if ((qualInfo.hwTypeNrf == ch1Info.nrfHwType) && (qualInfo.swTypeNrf == ch1Info.nrfSwType)) {
                        log(1, "HW type from file: " + qualInfo.hwTypeNrf + " HW type from target: " + ch1Info.nrfHwType);
                        log(1, "SW type from file: " + qualInfo.swTypeNrf + " SW type from target: " + ch1Info.nrfSwType);
                        log(1, "Version from file: " + verToString(qualInfo.versionNrf) + " Version from target: " + verToString(ch1Info.nrfVersion));
                    } else {
                        log(0, "Error: HW or SW type differs between target and file suggested from qualification. Qualification has failed! Skipping update.");
                        log(0, "HW type from file: " + qualInfo.hwTypeNrf + " HW type from target: " + ch1Info.nrfHwType);
                        log(0, "SW type from file: " + qualInfo.swTypeNrf + " SW type from target: " + ch1Info.nrfSwType);
                        log(0, "Version from file: " + verToString(qualInfo.versionNrf) + " Version from target: " + verToString(ch1Info.nrfVersion));
                        result = 1;
                    }
                    // Minimum main firmware version for nRF update
                    if ((result == 0) && (ch1Info.version < 1390)) {
                        log(0, "Error: Target main firmware does not meet minimum requirements for nRF update. (at least ver " + verToString(1390) + " is needed). Skipping update.");
                        log(0, "Main HW type from target: " + ch1Info.hwType + " Main SW type from target: " + ch1Info.swType);
                        log(0, "Main version from target: " + verToString(ch1Info.version));
                        result = 1;
                    }
                    if (result == 0) {
                        // Minimum aux firmware version, depending on the target HW type
                        int tmp = 0;
                        if ((ch1Info.hwType == 2049) || (ch1Info.hwType == 2305)) {
                            tmp = 1047;
                        } else if (ch1Info.hwType == 2561) {
                            tmp = 1302;
                        } else {
                            log(0, "Error: Unsupported target HW type (" + ch1Info.hwType + ") for nRF update. Skipping update.");
                            result = 1;
                        }
                        if ((result == 0) && (ch2Info.version < tmp)) {
                            log(0, "Error: Target Aux firmware does not meet minimum requirements for nRF update. (at least ver " + verToString(tmp) + " is needed). Skipping update.");
                            log(0, "Aux HW type from target: " + ch2Info.hwType + " Aux SW type from target: " + ch2Info.swType);
                            log(0, "Aux version from target: " + verToString(ch2Info.version));
                            result = 1;
                        }
                    }
                    // 1638400 bytes is 1600 sectors of 1024 bytes.
                    if ((result == 0) && (qualInfo.nrfFwSizeGz > 1638400)) {
                        log(0, "Error: nRF firmware file (" + qualInfo.nrfFwNameGz + ") size (" + qualInfo.nrfFwSizeGz + ") exceeds maximum allowed download file size (" + 1638400 + "). Skipping update.");
                        result = 1;
                    }
                }
                if (result == 0) {
                    // AUD area in target EEPROM: 80 bytes starting at address 384
                    result = targetReadMem(ipacsTcl, 1, 384, 80, audData);
                }
                if (result == 0) {
                    audMode = btoi(audData[0]);
                    log(2, "Current Auto updater mode: " + audMode);
                    updateType = btoi(audData[19]);
                    log(2, "Current Update type code: " + updateType);
                    nrfFwAreaUpdateControl = btoi(audData[51]);
                    log(2, "Current nRF FW area update control: " + nrfFwAreaUpdateControl);
                    audResultModeOnPeriodicTestAlarm = btoi(audData[20]);
                    log(2, "Current Auto updater result code: " + audResultModeOnPeriodicTestAlarm);
                    // The stored attempt counter is capped at 20, the same value a fresh session
                    // starts with.
                    fwUpdateAttemptCtrTarget = btoi(audData[50]);
                    if (fwUpdateAttemptCtrTarget > 20) {
                        fwUpdateAttemptCtrTarget = 20;
                    }
                    if (audMode == 4) //FW Update
                    {
                        // Each session that resumes an nRF update (type 7) uses up one attempt.
                        // Example: stored 20 runs as 19. When it reaches 0 the session aborts with
                        // code 42, and the abort stores the decremented counter.
                        if (updateType == 7) {
                            fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                            if (fwUpdateAttemptCtr > 0) {
                                fwUpdateAttemptCtr--;
                            }
                            if (fwUpdateAttemptCtr <= 0) {
                                log(0, "Detected ongoing AUD nRF FW update session but no more attempts left for updating to version: " + verToString(qualInfo.versionNrf) + ". Aborting AUD session.");
                                audErrorCode = 42;
                                nfuState = NFU_STATE.ABORT_AUD;
                            } else {
                                log(0, "Detected ongoing AUD nRF FW update session, resuming operation. Attempt counter: " + fwUpdateAttemptCtr);
                                nfuState = NFU_STATE.RESUME_FW_UPDATE;
                            }
                        } else if ((param.enableAudFWUpdate) && (updateType == 1)) {
                            log(0, "Detected ongoing Main FW update operation, skipping nRF FW update.");
                            nfuState = NFU_STATE.DONE;
                        } else if ((param.enableAudAuxFWUpdate) && (updateType == 2)) {
                            log(0, "Detected ongoing Aux FW update operation, skipping nRF FW update.");
                            nfuState = NFU_STATE.DONE;
                        } else {
                            log(0, "Detected ongoing Main or Aux FW update in target, but Main or Aux FW update is currently not enabled. Taking over update session.");
                            nfuState = NFU_STATE.CHECK_AUD_STATUS;
                        }
                    } else if ((audMode == 6) || (audMode == 7)) {
                        log(0, "Detected ongoing internal AUD operation: " + audMode + " in target, skipping update.");
                        nfuState = NFU_STATE.DONE;
                    } else {
                        // Mode 0 is idle (set by ABORT_AUD) and 8 is set once an update report is
                        // initialized. Both carry the last session's result code.
                        if ((audMode == 0) || (audMode == 8)) {
                            nfuState = NFU_STATE.CHECK_AUD_STATUS;
                            actVer = btoiBuff(audData, 41, 3);
                            previousVer = btoiBuff(audData, 46, 3);
                            // The stored result code is judged only when it belongs to an nRF
                            // update (type 7) to the version now offered. Otherwise it is only
                            // logged.
                            if (updateType == 7) {
                                if (actVer == qualInfo.versionNrf) {
                                    // After a successful result is reported, the state stays
                                    // CHECK_AUD_STATUS, so the update mode check below still
                                    // decides whether another update starts.
                                    if (audResultModeOnPeriodicTestAlarm == 1) {
                                        if (ch1Info.nrfVersion != actVer) {
                                            log(0, "Note: Update to version: " + verToString(actVer) + " from version: " + verToString(previousVer) + " terminated OK but target version (" + verToString(ch1Info.nrfVersion) + ") is not the intended one! Device must have been updated locally.");
                                        } else {
                                            log(0, "Update to version: " + verToString(actVer) + " from version: " + verToString(previousVer) + " carried out successfully.");
                                        }
                                        String str = createDeviceInfoStr();
                                        stat = itwHandler.handleList(this.pos, 2, 3,
                                                ch1Info.serialNo, str);
                                        // Per the log text, handleList with operation 2 removes
                                        // the device from the ITW list, and status 3 means it was
                                        // not on the list. Operation 1 in INITIATE_FW_UPDATE adds
                                        // it.
                                        if (stat == 3) {
                                            log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
                                        } else {
                                            audLog(ch1Info.serialNo, "AUD_NRF_FW_OK", 7,
                                                    audResultModeOnPeriodicTestAlarm, str, verToString(previousVer), "nRF FW update from version: " + verToString(previousVer) + " to version: " + verToString(actVer) + " carried out successfully.");
                                            if (stat != 0) {
                                                log(0, "Error - could not remove the device from the ITW list.");
                                            }
                                        }
                                    } else {
                                        fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                                        if (fwUpdateAttemptCtr > 0) {
                                            fwUpdateAttemptCtr--;
                                        }
                                        log(0, "Update from version: " + verToString(previousVer) + " to version: " + verToString(actVer) + " failed. Error code: " + audResultModeOnPeriodicTestAlarm);
                                        // With attempts left, the state stays CHECK_AUD_STATUS.
                                        // INITIATE_FW_UPDATE then writes the decremented counter
                                        // into audData[50].
                                        if (fwUpdateAttemptCtr > 0) {
                                            log(0, "Restarting nRF FW update. Attempt counter: " + fwUpdateAttemptCtr);
                                        }
                                        if (fwUpdateAttemptCtr <= 0) {
                                            String str = createDeviceInfoStr();
                                            stat = itwHandler.handleList(this.pos, 2, 3,
                                                    ch1Info.serialNo, str);
                                            if (stat == 3) {
                                                log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
                                            } else {
                                                audLog(ch1Info.serialNo, "AUD_NRF_FW_ERROR", 7,
                                                        audResultModeOnPeriodicTestAlarm, str, verToString(previousVer), "nRF FW update to version: " + verToString(actVer) + " from version: " + verToString(previousVer) + " failed. No more attempts. Error code last attempt: " + audResultModeOnPeriodicTestAlarm);
                                                if (stat != 0) {
                                                    log(0, "Error - could not remove the device from the ITW list.");
                                                }
                                            }
                                            // Forced update mode
                                            if (qualInfo.nrfFwUpdateMode == 4) {
                                                log(0, "No more attempts left for updating to version: " + verToString(qualInfo.versionNrf));
                                                log(0, "However Forced update mode is selected. Initializing new AUD session.");
                                                fwUpdateAttemptCtr = 20;
                                            } else {
                                                log(0, "No more attempts left for updating to version: " + verToString(qualInfo.versionNrf) + ". Bailing out.");
                                                nfuState = NFU_STATE.DONE;
                                            }
                                        }
                                    }
                                } else {
                                    log(0, "Info: found older update status info: " + audResultModeOnPeriodicTestAlarm + " from when update was made to version: " + verToString(actVer));
                                }
                            }
                        } else {
                            nfuState = NFU_STATE.CHECK_AUD_STATUS;
                        }
                    }
                    // Both a fresh start and a resume pass through the update mode check, which
                    // also sets the area update control: 3 means bootloader, soft device and
                    // application, 2 means bootloader and application, 1 means application only.
                    if ((nfuState == NFU_STATE.CHECK_AUD_STATUS) || (nfuState == NFU_STATE.RESUME_FW_UPDATE)) {
                        NFU_STATE nfuAction;
                        nfuAction = NFU_STATE.INITIATE_FW_UPDATE;
                        if (nfuState == NFU_STATE.RESUME_FW_UPDATE) {
                            nfuAction = NFU_STATE.RESUME_FW_UPDATE;
                        }
                        qualInfo.nrfFwAreaUpdateCtrl = 0;
                        nfuState = NFU_STATE.DONE;
                        if (qualInfo.nrfFwUpdateMode == 1) {
                            log(0, "Update mode: Always. Firmware version for update: " + verToString(qualInfo.versionNrf) + " Firmware version in target: " + verToString(ch1Info.nrfVersion));
                            qualInfo.nrfFwAreaUpdateCtrl = 3;
                            nfuState = nfuAction;
                        } else if (qualInfo.nrfFwUpdateMode == 4) {
                            log(0, "Update mode: Forced. Firmware version for update: " + verToString(qualInfo.versionNrf) + " Firmware version in target: " + verToString(ch1Info.nrfVersion));
                            qualInfo.nrfFwAreaUpdateCtrl = 3;
                            nfuState = nfuAction;
                        } else if (qualInfo.nrfFwUpdateMode == 2) {
                            qualInfo.nrfFwAreaUpdateCtrl = compareVersionBytes(1, ch1Info.nrfVersion, qualInfo.versionNrf);
                            if (qualInfo.nrfFwAreaUpdateCtrl > 0) {
                                log(0, "Update mode: Upgrade. Newer firmware (" + verToString(qualInfo.versionNrf) + ") than current (" + verToString(ch1Info.nrfVersion) + ") found. Starting update.");
                                nfuState = nfuAction;
                            } else {
                                log(0, "Update mode: Upgrade. Current target firmware (" + verToString(ch1Info.nrfVersion) + ") is newer or same as the suggested (" + verToString(qualInfo.versionNrf) + "). Skipping update.");
                            }
                        } else if (qualInfo.nrfFwUpdateMode == 3) {
                            qualInfo.nrfFwAreaUpdateCtrl = compareVersionBytes(0, ch1Info.nrfVersion, qualInfo.versionNrf);
                            if (qualInfo.nrfFwAreaUpdateCtrl > 0) {
                                log(0, "Update mode: Downgrade. Older firmware (" + verToString(qualInfo.versionNrf) + ") than current (" + verToString(ch1Info.nrfVersion) + ") found. Starting update.");
                                nfuState = nfuAction;
                            } else {
                                log(0, "Update mode: Downgrade. Current target firmware (" + verToString(ch1Info.nrfVersion) + ") is older or same as the suggested (" + verToString(qualInfo.versionNrf) + "). Skipping update.");
                            }
                        } else if (qualInfo.nrfFwUpdateMode == 0) {
                            // With update mode None, only a session already in progress on the
                            // target continues, using the area control stored in audData[51].
                            if (nfuAction == NFU_STATE.RESUME_FW_UPDATE) {
                                log(0, "Update mode: None. But detected ongoing nRF FW update session for the target. Resuming current update.");
                                qualInfo.nrfFwAreaUpdateCtrl = nrfFwAreaUpdateControl; //Use control mode initiated in target
                                nfuState = nfuAction; // Jump to action
                            } else {
                                log(0, "Update mode: None and no ongoing nRF FW update session for the target. No nRF FW update will be carried out.");
                            }
                        } else {
                            log(0, "Error: No update action defined by qualification. Bailing out.");
                            nfuState = NFU_STATE.ERROR;
                        }
                    }
                }
                break;
            case INITIATE_FW_UPDATE:
                log(2, "Initializing for nRF FW update...");
                nfuState = NFU_STATE.ERROR;
                String str = createDeviceInfoStr();
                stat = itwHandler.handleList(this.pos, 1, 3,
                        ch1Info.serialNo, str);
                if (stat == 0) {
                    for (int i = 0; i < 80; i++) {
                        audData[i] = 0;
                    }
                    audData[0] = 0;
                    audData[1] = 0;
                    audData[2] = 0;
                    audData[3] = 0;
                    audData[4] = 0;
                    // Config ID
                    audData[5] = 1;
                    audData[6] = 17;
                    audData[7] = 48;
                    audData[8] = 119;
                    audData[9] = 0;
                    audData[10] = 0;
                    audData[11] = 0;
                    audData[12] = 0;
                    audData[13] = 0;
                    audData[14] = 0;
                    audData[15] = 0;
                    audData[16] = 0;
                    audData[17] = 0;
                    // Reporting mode
                    if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) {
                        log(2, "Setting reporting mode to report via Periodic Test Alarm.");
                        audData[18] = 2;
                    } else if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[45]) {
                        if (ch1Info.version < 1295) {
                            log(0, "Note: Target main version does not support reporting via Online Update. Reporting via Online Poll instead.");
                            audData[18] = 1;
                        } else {
                            log(2, "Setting reporting mode to report via Online Update.");
                            audData[18] = 3;
                        }
                    } else {
                        log(2, "Setting reporting mode to report via Online Poll.");
                        audData[18] = 1;
                    }
                    audData[19] = 7;
                    audData[20] = 0;
                    for (int i = 0; i < 16; i++) {
                        audData[21 + i] = 0;
                    }
                    itobBuff(audData, 37, qualInfo.hwTypeNrf, 2);
                    itobBuff(audData, 39, qualInfo.swTypeNrf, 2);
                    // Bytes 41..43 hold the target version and 46..48 the version before the
                    // update. CHECK_AUD_STATUS reads both in a later session.
                    itobBuff(audData, 41, qualInfo.versionNrf, 3);
                    itobBuff(audData, 44, ch1Info.nrfSwType, 2);
                    itobBuff(audData, 46, ch1Info.nrfVersion, 3);
                    audData[49] = 0;
                    audData[50] = (byte) fwUpdateAttemptCtr;
                    audData[51] = (byte) qualInfo.nrfFwAreaUpdateCtrl;
                    // The whole area is written with the mode byte still 0. Mode 4 is written on
                    // its own afterwards, so the target only shows an nRF session in progress once
                    // every other field is in place. A failed first write leaves the mode byte
                    // unchanged.
                    result = targetWriteEE(ipacsTcl, 384, 80, audData, 0);
                    if (result == 0) {
                        audData[0] = 4;
                        result = targetWriteEE(ipacsTcl, 384, 1, audData, 0);
                    }
                    if (result == 0) {
                        log(0, "Starting nRF FW update to version: " + verToString(qualInfo.versionNrf) + " for target: " + ch1Info.serialNo + " nRF HW type: " + ch1Info.nrfHwType + " nRF SW type: " + ch1Info.nrfSwType + " Current nRF version: " + verToString(ch1Info.nrfVersion));
                        str = createDeviceInfoStr();
                        audLog(ch1Info.serialNo, "AUD_NRF_FW_START", 7, 0, str, verToString(qualInfo.versionNrf),
                                "Starting nRF FW update from version: " + verToString(ch1Info.nrfVersion) + " to version: " + verToString(qualInfo.versionNrf));
                        nfuState = NFU_STATE.START_FW_UPDATE;
                    }
                } else if (stat == 2) {
                    log(0, "ITW list is full! Skipping update.");
                    result = 1;
                } else {
                    log(0, "Error - could not add the device to the ITW list. Skipping update.");
                    result = 1;
                }
                break;
            case RESUME_FW_UPDATE:
                log(2, "Resuming nRF FW update...");
                // This checks the AUD area read in CHECK_AUD_STATUS. Any mismatch below sends the
                // flow to INITIATE_FW_UPDATE, which rewrites the whole area.
                audMode = btoi(audData[0]);
                nrfFwAreaUpdateControl = btoi(audData[51]);
                actVer = btoiBuff(audData, 41, 3);
                previousVer = btoiBuff(audData, 46, 3);
                if (audMode != 4) {
                    log(0, "Error: Detected invalid mode: " + audMode + " when resuming update to version: " + verToString(actVer) + ". Skipping resume and starting over.");
                    nfuState = NFU_STATE.INITIATE_FW_UPDATE;
                }
                if (nfuState == NFU_STATE.RESUME_FW_UPDATE) {
                    if ((btoi(audData[5]) != 1) || (btoi(audData[6]) != 17) || (btoi(audData[7]) != 48) || (btoi(audData[8]) != 119)) {
                        log(0, "Error: Invalid CFG ID: 0x"
                                + bytesToHex(audData, 5, 4)
                                + " detected when resuming update to version: " + verToString(actVer) + ". Skipping resume and starting over.");
                        nfuState = NFU_STATE.INITIATE_FW_UPDATE;
                    }
                }
                if (nfuState == NFU_STATE.RESUME_FW_UPDATE) {
                    actHwType = btoiBuff(audData, 37, 2);
                    actSwType = btoiBuff(audData, 39, 2);
                    actVer = btoiBuff(audData, 41, 3);
                    if ((actHwType != qualInfo.hwTypeNrf) || (actSwType != qualInfo.swTypeNrf) || (actVer != qualInfo.versionNrf)) {
                        log(0, "HW type, SW type or version differs between previously downloaded to target and file suggested from qualification. Skipping resume and starting over.");
                        log(0, "HW type from file: " + qualInfo.hwTypeNrf + " HW type from target: " + actHwType);
                        log(0, "SW type from file: " + qualInfo.swTypeNrf + " SW type from target: " + actSwType);
                        log(0, "Version from file: " + verToString(qualInfo.versionNrf) + " Version previously downloaded to target: " + verToString(actVer));
                        nfuState = NFU_STATE.INITIATE_FW_UPDATE;
                    }
                    // This check runs even if the check above already failed, so both mismatches
                    // can be logged.
                    if ((actHwType != ch1Info.nrfHwType) || (actSwType != ch1Info.nrfSwType)) {
                        log(0, "Target HW type or SW type does not match what was previously downloaded to target. Skipping resume and starting over.");
                        log(0, "Target HW type: " + ch1Info.nrfHwType + " HW type in code previously downloaded: " + actHwType);
                        log(0, "Target SW type: " + ch1Info.nrfSwType + " SW type in code previously downloaded: " + actSwType);
                        log(0, "Target version: " + verToString(ch1Info.nrfVersion) + " Version of code previously downloaded: " + verToString(actVer));
                        nfuState = NFU_STATE.INITIATE_FW_UPDATE;
                    }
                }
                // A resume requires the area control chosen now to equal the one stored in the
                // target at init.
                if ((nfuState == NFU_STATE.RESUME_FW_UPDATE) && (qualInfo.nrfFwAreaUpdateCtrl != nrfFwAreaUpdateControl)) {
                    log(0, "Update mode has changed since FW update init. Skipping resume and starting over.");
                    nfuState = NFU_STATE.INITIATE_FW_UPDATE;
                }
                if (nfuState == NFU_STATE.RESUME_FW_UPDATE) {
                    log(0, "Resume AUD: Storing attempt counter: " + fwUpdateAttemptCtr);
                    // The decremented attempt counter is written to 434 (audData[50]) before any
                    // transfer, so an interrupted resume still uses up its attempt.
                    data[0] = (byte) fwUpdateAttemptCtr;
                    result = targetWriteEE(ipacsTcl, 434, 1, data, 0);
                    if (result != 0) {
                        nfuState = NFU_STATE.ERROR;
                    } else {
                        nfuState = NFU_STATE.START_FW_UPDATE;
                    }
                }
                break;
            case START_FW_UPDATE:
                log(2, "Starting nRF FW update session...");
                // Every failure in this state aborts with code 70.
                audErrorCode = 70;
                if (!nrfFwUpdateIsCellularNative) {
                    result = resourceLevelPromote(ipacsTcl2, 6);
                    if (result != 0) {
                        audErrorCode = 70;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                if (nfuState == NFU_STATE.START_FW_UPDATE) {
                    // The returned index is the profile actually set. A negative value means
                    // failure.
                    nrfLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, nrfResProfileTable, INITIAL_NRF_LOCAL_PROFILE_INDEX);
                    if (nrfLocalProfileIndex >= 0) {
                        log(1, "Initial resource profile level: " + nrfResProfileTable[nrfLocalProfileIndex] + " Data size: " + IpacsProtocolConstants.IPACS_MAX_DATA_RW_SIZE[nrfResProfileTable[nrfLocalProfileIndex]]);
                    } else {
                        log(0, "Failed to set local resource profile level. Aborting AUD session.");
                        audErrorCode = 70;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                if (nfuState == NFU_STATE.START_FW_UPDATE) {
                    result = authLogon(ipacsTcl2, IpacsProtocolConstants.AUTH_LOGON_PASS[6], 6);
                    if (result != 0) {
                        audErrorCode = 70;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                if (nfuState == NFU_STATE.START_FW_UPDATE) {
                    result = targetFhSetWorkDir(ipacsTcl2, "/tmp/gfdir");
                    if (result != 0) {
                        audErrorCode = 70;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                if (nfuState == NFU_STATE.START_FW_UPDATE) {
                    // An unpacked tar already on the target with matching size and checksum goes
                    // straight to unpacking and skips the gz download. Otherwise the gz is
                    // checked.
                    result = targetFhSearchFile(ipacsTcl2, qualInfo.nrfFwNameTar, fileIndex, fileSize);
                    if (result != 0) {
                        audErrorCode = 70;
                        nfuState = NFU_STATE.ABORT_AUD;
                    } else {
                        if (fileIndex.data >= 0) {
                            log(0, "nRF FW tar file: " + qualInfo.nrfFwNameTar + " exists on target. Continuing with validating file...");
                            if (fileSize.data == qualInfo.nrfFwSizeTar) {
                                log(1, "nRF FW tar file size: " + qualInfo.nrfFwSizeTar + " and target native nRF FW  tar file size: " + fileSize.data + " for file: " + qualInfo.nrfFwNameTar + " are same. Continuing with file CSUM comparison.");
                                nfuState = NFU_STATE.INIT_CSUM_CALC;
                                csum32CompareValue = qualInfo.nrfFwCsumTar;
                                csumCalcFile = qualInfo.nrfFwNameTar;
                                unpackFile = qualInfo.nrfFwNameTar;
                                nextStateCsumMatch = NFU_STATE.UNPACK_FW_FILES;
                                nextStateCsumMismatch = NFU_STATE.START_FW_UPDATE_CHK_GZ;
                            } else {
                                log(0, "nRF FW tar file size: " + qualInfo.nrfFwSizeTar + " and target native nRF FW tar file size: " + fileSize.data + " for file: " + qualInfo.nrfFwNameTar + " differs. Checking for gz file...");
                                nfuState = NFU_STATE.START_FW_UPDATE_CHK_GZ;
                            }
                        } else {
                            log(0, "Native nRF firmware tar file: " + qualInfo.nrfFwNameTar + " not found on remote target. Checking for gz file...");
                            nfuState = NFU_STATE.START_FW_UPDATE_CHK_GZ;
                        }
                    }
                }
                break;
            case START_FW_UPDATE_CHK_GZ:
                log(2, "Checking for remote nRF firmware gz file....");
                audErrorCode = 70;
                // Next sector pointer stored in the AUD area
                actSect = btoiBuff(audData, 14, 4);
                result = targetFhSearchFile(ipacsTcl2, qualInfo.nrfFwNameGz, fileIndex, fileSize);
                if (result != 0) {
                    audErrorCode = 70;
                    nfuState = NFU_STATE.ABORT_AUD;
                } else {
                    if (fileIndex.data >= 0) {
                        log(0, "nRF FW gz file: " + qualInfo.nrfFwNameGz + " exists on target. Continuing with validating file...");
                        // A gz with matching size and checksum is unpacked without downloading. A
                        // size mismatch downloads from the stored sector pointer.
                        if (fileSize.data == qualInfo.nrfFwSizeGz) {
                            log(1, "nRF FW gz file size: " + qualInfo.nrfFwSizeGz + " and target native nRF FW gz file size: " + fileSize.data + " for file: " + qualInfo.nrfFwNameGz + " are same. Continuing with file CSUM comparison.");
                            nfuState = NFU_STATE.INIT_CSUM_CALC;
                            csum32CompareValue = qualInfo.nrfFwCsumGz;
                            csumCalcFile = qualInfo.nrfFwNameGz;
                            unpackFile = qualInfo.nrfFwNameGz;
                            nextStateCsumMatch = NFU_STATE.UNPACK_FW_FILES;
                            nextStateCsumMismatch = NFU_STATE.START_FW_DOWNLOAD;
                        } else {
                            log(0, "nRF FW gz file size: " + qualInfo.nrfFwSizeGz + " and target native nRF FW gz file size: " + fileSize.data + " for file: " + qualInfo.nrfFwNameGz + " differs. Initiating download.");
                            nfuState = NFU_STATE.START_FW_DOWNLOAD;
                        }
                    } else {
                        log(0, "Native nRF firmware gz file: " + qualInfo.nrfFwNameGz + " not found on remote target. Initiating download from scratch.");
                        actSect = 0;
                        nfuState = NFU_STATE.START_FW_DOWNLOAD;
                    }
                }
                break;
            case START_FW_DOWNLOAD:
                log(0, "Preparing for nRF FW download...");
                // Any open remote file handle is closed before erasing or reopening the gz file.
                result = targetFhCloseFile(ipacsTcl2);
                if (result != 0) {
                    audErrorCode = 70;
                    nfuState = NFU_STATE.ABORT_AUD;
                }
                if ((nfuState == NFU_STATE.START_FW_DOWNLOAD) && (nrfFwUpdateIsCellularNative) && (!ch1Info.hwBaseRL78)) {
                    result = targetSessionControl(ipacsTcl, 53, 3);
                    // Result 6 is logged as the command not being supported and is not treated as
                    // an error.
                    if ((result != 0) && (result != 6)) {
                        log(0, "Error during GSM modem serial line speed setting. Aborting AUD session.");
                        audErrorCode = 70;
                        nfuState = NFU_STATE.ABORT_AUD;
                    } else if (result == 0) {
                        log(2, "Successfully set target GSM modem serial line speed setting to: 3");
                    } else {
                        log(0, "Target does not support GSM modem serial line speed command. Using default speed.");
                    }
                }
                if (nfuState == NFU_STATE.START_FW_DOWNLOAD) {
                    log(0, "Reading next sector pointer: " + actSect);
                    // The remote gz is erased only on a fresh start. Result 7 from the erase is
                    // not treated as a failure.
                    if (actSect == 0) {
                        result = targetFhEraseFile(ipacsTcl2, qualInfo.nrfFwNameGz);
                        if ((result != 0) && (result != 7)) {
                            audErrorCode = 70;
                            nfuState = NFU_STATE.ABORT_AUD;
                        }
                    }
                }
                if (nfuState == NFU_STATE.START_FW_DOWNLOAD) {
                    result = targetFhOpenFile(ipacsTcl2, qualInfo.nrfFwNameGz, 2);
                    if (result != 0) {
                        audErrorCode = 70;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                if (nfuState == NFU_STATE.START_FW_DOWNLOAD) {
                    sectorSize = NRF_FW_SECTOR_SIZE;
                    nrfFwBuff = new byte[sectorSize];
                    // Sectors are rounded up. Example: a 2500 byte gz gives 2 full sectors plus
                    // 452 bytes, so 3 sectors, with last data sector 2. The 1638400 byte limit
                    // gives at most 1600 sectors.
                    sectorsForFirmware = qualInfo.nrfFwSizeGz / sectorSize;
                    if ((qualInfo.nrfFwSizeGz % sectorSize) > 0) {
                        sectorsForFirmware++;
                    }
                    lastDataSector = 0;
                    if (sectorsForFirmware > 0) {
                        lastDataSector = sectorsForFirmware - 1;
                    }
                    log(0, "Sectors for firmware calculated for the target: " + sectorsForFirmware + ", last data sector: " + lastDataSector);
                    sector = 0;
                    nfuState = NFU_STATE.PROCESS_FW_DOWNLOAD;
                }
                break;
            case PROCESS_FW_DOWNLOAD:
                if (sector < sectorsForFirmware) {
                    writeLength = readInputFile(nrfFwBuff, 0, sectorSize, nrfFwFile, nrfFwBufferedStream);
                    // Only the last sector may be short. A short read anywhere else aborts with
                    // code 62.
                    if (writeLength < sectorSize) {
                        if (sector != lastDataSector) {
                            log(0, "Read number of databytes: " + writeLength + " is less than expected: " + sectorSize + " but sector (" + sector + ") is not last data sector (" + lastDataSector + "). Aborting AUD session.");
                            log(0, "Closing file on remote target failed. Aborting AUD session.");
                            audErrorCode = 62;
                            nfuState = NFU_STATE.ABORT_AUD;
                        } else {
                            log(1, "Note - read number of databytes: " + writeLength + " is less than expected: " + sectorSize + ". Processing last data chunk.");
                        }
                    }
                    // Sectors below actSect are already on the target. They are still read above
                    // so the local stream stays aligned with the sector number, but they are not
                    // written.
                    if ((sector >= actSect) && (writeLength != 0)) {
                        log(0, "nRF FW update: programming sector: " + sector);
                        // Each sector's file offset is sector * 1024, so sector 5 starts at 5120.
                        // The buffer offset is address32 - targetAddress32.
                        targetAddress32 = sector * sectorSize;
                        address32 = targetAddress32;
                        // The sector is sent in chunks no larger than the current profile's
                        // maximum data size. address32 and writeLength advance only after a chunk
                        // succeeds, so a retried chunk goes to the same address.
                        while ((writeLength > 0) && (nfuState == NFU_STATE.PROCESS_FW_DOWNLOAD) && (sessionRunning)) {
                            writeSize = ipacsTcl2.getMaxDataRWsize();
                            log(2, "Initial writeSize for current resource profile: " + writeSize);
                            if (writeSize > writeLength) {
                                writeSize = writeLength;
                                log(1, "Attempt writing more than requested. Limiting writeSize to: " + writeSize);
                            }
                            log(2, "Writing remote file at address: " + address32 + " writeSize: " + writeSize + " Offset: " + (address32 - targetAddress32));
                            result = targetFhWriteFile(ipacsTcl2, address32, writeSize, nrfFwBuff, address32 - targetAddress32, 3);
                            if (result == 0) {
                                address32 += writeSize;
                                writeLength -= writeSize;
                                if (writeLength == 0) {
                                    sector++;
                                    // Store the next sector pointer every 4 sectors and after the last one
                                    if (((sector % 4) == 0) || (sector >= sectorsForFirmware)) {
                                        log(0, "nRF FW update: saving next sector pointer: " + sector);
                                        itobBuff(data, 0, sector, 4);
                                        result = targetWriteEE(ipacsTcl, 398, 4, data, 0); //Next sector
                                        // Result 4 goes straight to ERROR and skips ABORT_AUD,
                                        // because the abort would itself need the lost connection.
                                        if (result == 4) {
                                            log(0, "Connection lost when storing next sector pointer. Bailing out.");
                                            audErrorCode = 62;
                                            nfuState = NFU_STATE.ERROR;
                                        } else if (result != 0) {
                                            log(0, "Error when storing next sector pointer. Aborting AUD session.");
                                            audErrorCode = 62;
                                            nfuState = NFU_STATE.ABORT_AUD;
                                        }
                                    }
                                }
                            } else if (result == 4) {
                                // On result 4 the profile index steps down (2 to 1 to 0, so
                                // profiles 6, 3, 0) and the same chunk is retried with the smaller
                                // data size. Only at index 0 is result 4 treated as a lost
                                // connection.
                                if (nrfLocalProfileIndex > 0) //There is room for lowering level
                                {
                                    nrfLocalProfileIndex--;
                                    nrfLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, nrfResProfileTable, nrfLocalProfileIndex);
                                    if (nrfLocalProfileIndex >= 0) {
                                        log(0, "Switching resource profile level to: " + nrfResProfileTable[nrfLocalProfileIndex] + " Data size: " + IpacsProtocolConstants.IPACS_MAX_DATA_RW_SIZE[nrfResProfileTable[nrfLocalProfileIndex]]);
                                    } else {
                                        log(0, "Failed to set local resource profile level. Aborting AUD session.");
                                        audErrorCode = 70;
                                        nfuState = NFU_STATE.ABORT_AUD;
                                    }
                                } else {
                                    log(0, "Connection to target lost. Bailing out.");
                                    audErrorCode = 62;
                                    nfuState = NFU_STATE.ERROR;
                                }
                            } else {
                                log(0, "Error when writing at sector: " + sector + ", base address: " + address32 + ". Aborting AUD session.");
                                audErrorCode = 62;
                                nfuState = NFU_STATE.ABORT_AUD;
                            }
                        }
                        // The inner loop also stops when the session ends. That case is turned
                        // into an abort here so a partly written sector is not counted.
                        if (sessionRunning == false) {
                            log(0, "Error: Session interrupted when writing at sector: " + sector + ". Aborting AUD session.");
                            audErrorCode = 62;
                            nfuState = NFU_STATE.ABORT_AUD;
                        }
                    } else {
                        sector++;
                    }
                } else {
                    // All sectors have been sent. The file must close successfully before the
                    // downloaded gz is unpacked.
                    result = targetFhCloseFile(ipacsTcl2);
                    if (result != 0) {
                        log(0, "Closing file on remote target failed. Aborting AUD session.");
                        audErrorCode = 62;
                        nfuState = NFU_STATE.ABORT_AUD;
                    } else {
                        log(0, "Firmware transfer completed.");
                        unpackFile = qualInfo.nrfFwNameGz;
                        nfuState = NFU_STATE.UNPACK_FW_FILES;
                    }
                }
                break;
            case UNPACK_FW_FILES:
                log(0, "Unpacking nRF FW file: " + unpackFile);
                result = targetFhUnpackFile(ipacsTcl2, unpackFile);
                if (result != 0) {
                    audErrorCode = 110;
                    nfuState = NFU_STATE.ABORT_AUD;
                } else {
                    nfuState = NFU_STATE.VALIDATE_FW_FILES;
                }
                break;
            case VALIDATE_FW_FILES:
                log(1, "Validating nRF FW files....");
                switch (vfwState) {
                    case INIT:
                        vfwCtr = qualInfo.nrfFwAreaUpdateCtrl;
                        vfwState = VFW_STATE.DISPATCH;
                        // Only area control values 1 to 3 are valid. 0 would skip straight to
                        // programming.
                        if (vfwCtr==0 || vfwCtr>3) {
                            log(0, "Error - invalid nRF area control update value: " + vfwCtr + ". Aborting AUD session.");
                            audErrorCode = 111;
                            nfuState = NFU_STATE.ABORT_AUD;
                        }
                        break;
                    case DISPATCH:
                        vfwState = VFW_STATE.CHK_FILE_SIZE;
                        // vfwCtr starts at the area update control and counts down. 3 checks the
                        // soft device, then the bootloader, then the application. 2 checks the
                        // bootloader, then the application. 1 checks the application only. 0 moves
                        // on to UPDATE_FW.
                        switch (vfwCtr) {
                            case 0: // Validation done!
                                nfuState = NFU_STATE.UPDATE_FW;
                                break;
                            case 2: //Bootloader
                                    vfwFile = qualInfo.nrfFwNameBoot;
                                    vfwSize = qualInfo.nrfFwSizeBoot;
                                    csumCalcFile = vfwFile;
                                    csum32CompareValue = qualInfo.nrfFwCsumBoot;
                                    vfwCtr--;
                                    log(0, "Validating remote boot FW file: " + vfwFile + "...");
                                break;
                            case 3: //Soft device
                                vfwFile = qualInfo.nrfFwNameSdev;
                                vfwSize = qualInfo.nrfFwSizeSdev;
                                csumCalcFile = vfwFile;
                                csum32CompareValue = qualInfo.nrfFwCsumSdev;
                                vfwCtr--;
                                log(0, "Validating remote soft device FW file: " + vfwFile + "...");
                                break;
                            case 1: // Application
                                    vfwFile = qualInfo.nrfFwNameApp;
                                    vfwSize = qualInfo.nrfFwSizeApp;
                                    csumCalcFile = vfwFile;
                                    csum32CompareValue = qualInfo.nrfFwCsumApp;
                                    vfwCtr--;
                                    log(0, "Validating remote application FW file: " + vfwFile + "...");
                                break;
                            default:
                                log(0, "Error - invalid nRF area control update value: " + vfwCtr + ". Aborting AUD session.");
                                audErrorCode = 111;
                                nfuState = NFU_STATE.ABORT_AUD;
                                break;
                        }
                        break;
                    case CHK_FILE_SIZE:
                        result = targetFhSearchFile(ipacsTcl2, vfwFile, fileIndex, fileSize);
                        if (result != 0) {
                            audErrorCode = 111;
                            nfuState = NFU_STATE.ABORT_AUD;
                        } else {
                            if (fileIndex.data >= 0) {
                                if (fileSize.data == vfwSize) {
                                    log(1, "nRF FW file size: " + vfwSize + " and target nRF FW file size: " + fileSize.data + " are same. Continuing with file CSUM comparison.");
                                    // A checksum match returns to VALIDATE_FW_FILES at DISPATCH
                                    // for the next file. A mismatch aborts with code 111.
                                    nextStateCsumMatch = NFU_STATE.VALIDATE_FW_FILES;
                                    vfwState = VFW_STATE.DISPATCH;
                                    nextStateCsumMismatch = NFU_STATE.ABORT_AUD;
                                    audErrorCode = 111;
                                    nfuState = NFU_STATE.INIT_CSUM_CALC;
                                } else {
                                    log(0, "Error - nRF FW file size: " + vfwSize + " and target nRF FW file size: " + fileSize.data + " differs. Aborting AUD session.");
                                    audErrorCode = 111;
                                    nfuState = NFU_STATE.ABORT_AUD;
                                }
                            } else {
                                log(0, "Error - nRF firmware file: " + vfwFile + " not found on remote target. Aborting AUD session.");
                                audErrorCode = 111;
                                nfuState = NFU_STATE.ABORT_AUD;
                            }
                        }
                        break;
                    case DONE:
                        nfuState = NFU_STATE.DONE;
                        break;
                    default:
                        audErrorCode = 111;
                        nfuState = NFU_STATE.ABORT_AUD;
                        break;
                }
                break;
            case UPDATE_FW:
                log(2, "Updating nRF firmware....");
                switch (ufwState) {
                    case INIT:
                        // The area control is checked again here because it may come from the
                        // target in a resume.
                        if ((qualInfo.nrfFwAreaUpdateCtrl < 1) || (qualInfo.nrfFwAreaUpdateCtrl > 3)) {
                            log(0, "Error - invalid nRF area control update value: " + qualInfo.nrfFwAreaUpdateCtrl + ". Aborting AUD session.");
                            audErrorCode = 102;
                            ufwState = UFW_STATE.ABORT_AUD;
                        } else {
                            if (qualInfo.nrfFwAreaUpdateCtrl == 3) {
                                log(0, "nRF FW update control: 3 - updating Bootloader, Softdevice and Application.");
                            } else if (qualInfo.nrfFwAreaUpdateCtrl == 2) {
                                log(0, "nRF FW update control: 2 - updating Bootloader and Application.");
                            } else {
                                log(0, "nRF FW update control: 1 - updating Application.");
                            }
                        }
                        if (ufwState == UFW_STATE.INIT) {
                            result = targetRFCtrlSetWorkDir(ipacsTcl2, "/tmp/gfdir");
                            if (result != 0) {
                                audErrorCode = 102;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                        }
                        if (ufwState == UFW_STATE.INIT) {
                            ufwAttemptCtr = UFW_MAX_ATTEMPT_CTR;
                            ufwMode = UFW_MODE_INIT;
                            if ((qualInfo.nrfFwAreaUpdateCtrl == 2) || (qualInfo.nrfFwAreaUpdateCtrl == 3)) {
                                ufwState = UFW_STATE.PREP_BOOT;
                                // Start in legacy bootloader mode when this version byte is zero
                                if ((ch1Info.nrfVersion >> 8 & 0x00FF) == 0)
                                {
                                    ufwMode = UFW_MODE_LEGACY;
                                }
                            } else if (qualInfo.nrfFwAreaUpdateCtrl == 1) {
                                ufwState = UFW_STATE.PREP_APP;
                            } else {
                                audErrorCode = 102;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                        }
                        break;
                    case PREP_BOOT:
                        if ((ufwMode & UFW_MODE_LEGACY) > 0) {
                            log(0, "Programming nRF bootloader (legacy mode)...");
                        } else {
                            log(0, "Programming nRF bootloader (normal mode)...");
                        }
                        ufwFile = qualInfo.nrfFwNameBoot;
                        ufwArea = 1;
                        ufwNextState = UFW_STATE.EVAL_BOOT;
                        ufwState = UFW_STATE.INIT_PROG;
                        break;
                    case EVAL_BOOT:
                        log(1, "Status after bootloader programming: " + ufwResult);
                        if (ufwResult != 0) {
                            // UFW_MAX_ATTEMPT_CTR 4 allows up to 5 programming attempts per area.
                            // Bootloader retries switch between legacy and normal mode on each
                            // failure.
                            if (ufwAttemptCtr > 0) {
                                log(0, "Bootloader programming failed but further attempts exists. Attempt counter: " + ufwAttemptCtr);
                                ufwAttemptCtr--;
                                if ((ufwMode & UFW_MODE_LEGACY) > 0) {
                                    ufwMode = UFW_MODE_INIT;
                                    log(0, "Trying normal bootloader mode.");
                                } else {
                                    ufwMode = UFW_MODE_LEGACY;
                                    log(0, "Trying legacy bootloader mode.");
                                }
                                ufwState = UFW_STATE.PREP_BOOT;
                            } else {
                                log(0, "Bootloader programming failed. No more attempts. Aborting session.");
                                audErrorCode = 104;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                        } else {
                            // The attempt counter is reloaded after each area that succeeds, so
                            // every area gets its own 4 retries.
                            ufwAttemptCtr = UFW_MAX_ATTEMPT_CTR;
                            if (qualInfo.nrfFwAreaUpdateCtrl == 3) {
                                ufwState = UFW_STATE.PREP_SDEV;
                            } else if (qualInfo.nrfFwAreaUpdateCtrl == 2) {
                                ufwState = UFW_STATE.PREP_APP;
                            } else {
                                ufwState = UFW_STATE.DONE;
                            }
                        }
                        break;
                    case PREP_SDEV:
                        log(0, "Programming nRF softdevice...");
                        // The soft device and the application are always programmed in normal
                        // mode.
                        ufwMode = UFW_MODE_INIT;
                        ufwFile = qualInfo.nrfFwNameSdev;
                        ufwArea = 2;
                        ufwNextState = UFW_STATE.EVAL_SDEV;
                        ufwState = UFW_STATE.INIT_PROG;
                        break;
                    case EVAL_SDEV:
                        log(1, "Status after softdevice programming: " + ufwResult);
                        if (ufwResult != 0) {
                            if (ufwAttemptCtr > 0) {
                                log(0, "Softdevice programming failed but further attempts exists. Attempt counter: " + ufwAttemptCtr);
                                ufwAttemptCtr--;
                                ufwState = UFW_STATE.PREP_SDEV;
                            } else {
                                log(0, "Softdevice programming failed. No more attempts. Aborting session.");
                                audErrorCode = 105;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                        } else {
                            ufwAttemptCtr = UFW_MAX_ATTEMPT_CTR;
                            ufwState = UFW_STATE.PREP_APP;
                        }
                        break;
                    case PREP_APP:
                        log(0, "Programming nRF application...");
                        ufwMode = UFW_MODE_INIT;
                        ufwFile = qualInfo.nrfFwNameApp;
                        ufwArea = 0;
                        ufwNextState = UFW_STATE.EVAL_APP;
                        ufwState = UFW_STATE.INIT_PROG;
                        break;
                    case EVAL_APP:
                        log(1, "Status after application programming: " + ufwResult);
                        if (ufwResult != 0) {
                            if (ufwAttemptCtr > 0) {
                                log(0, "Application programming failed but further attempts exists. Attempt counter: " + ufwAttemptCtr);
                                ufwAttemptCtr--;
                                ufwState = UFW_STATE.PREP_APP;
                            } else {
                                log(0, "Application programming failed. No more attempts. Aborting session.");
                                audErrorCode = 106;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                        } else {
                            ufwState = UFW_STATE.DONE;
                        }
                        break;
                    // The update mode is set on the main channel and the start request goes on the
                    // second channel. If either fails, the result counts as a failed attempt in
                    // the matching EVAL state rather than an immediate abort.
                    case INIT_PROG:
                        result = targetRFCtrlSetFwUpdateMode(ipacsTcl, true);
                        if (result == 0) {
                            result = targetRFCtrlStartFwUpdate(ipacsTcl2, ufwFile, ufwArea, ufwMode);
                        }
                        if (result == 0) {
                            // Programming gets a 30 second window. Elapsed time is logged as 30
                            // minus the remaining timer value.
                            sTimer1Set(30);
                            mainSessionKeepAliveCtr = 0;
                            ufwState = UFW_STATE.CHK_PROG;
                        } else {
                            ufwResult = result;
                            ufwState = ufwNextState;
                        }
                        break;
                    case CHK_PROG:
                        log(3, "Checking nRF programming status....");
                        if (mainSessionKeepAliveCtr == 0) {
                            result = targetPing(ipacsTcl1);
                            if (result != 0) {
                                log(0, "Error - Main processor session keep alive failed. Aborting update.");
                                audErrorCode = 91;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                            mainSessionKeepAliveCtr = MAIN_SESSION_KEEPALIVE_RELOAD;
                        } else {
                            mainSessionKeepAliveCtr--;
                        }
                        if (ufwState == UFW_STATE.CHK_PROG) {
                            result = targetRFCtrlChkFwUpdate(ipacsTcl2, ufwStatus);
                            if (result == 0) {
                                // Status 1 means still programming, 2 means done and anything else
                                // means failed. Each outcome, including the timeout, returns to
                                // ufwNextState for evaluation.
                                if (ufwStatus.data == 1) {
                                    if (!sTimer1Flag) {
                                        log(0, "Error - firmware update not finished within timeout (30 seconds). Aborting update.");
                                        ufwResult = 1;
                                        ufwState = ufwNextState;
                                    } else {
                                        msDelay(100);
                                    }
                                } else if (ufwStatus.data == 2) {
                                    log(0, "Firmware update done. Elapsed time: " + (30 - sTimer1Get()) + "s.");
                                    ufwResult = 0;
                                    ufwState = ufwNextState;
                                } else {
                                    log(0, "Firmware update failed. Status code:" + ufwStatus.data + " Elapsed time: " + (30 - sTimer1Get()) + "s.");
                                    ufwResult = 1;
                                    ufwState = ufwNextState;
                                }
                            } else {
                                log(0, "Firmware update request failed. Error code:" + result + " Aborting update.");
                                ufwResult = 1;
                                ufwState = ufwNextState;
                            }

                        }
                        break;
                    case ABORT_AUD:
                        nfuState = NFU_STATE.ABORT_AUD;
                        break;
                    case DONE:
                        nfuState = NFU_STATE.INIT_UPDATE_REPORT;
                        break;
                    default:
                        audErrorCode = 102;
                        nfuState = NFU_STATE.ABORT_AUD;
                        break;
                }
                break;
            // This is a shared sub-step for the tar check, the gz check and per-file validation.
            // Callers must set csumCalcFile, csum32CompareValue, nextStateCsumMatch and
            // nextStateCsumMismatch before entering it.
            case INIT_CSUM_CALC:
                log(1, "Initializing for remote CSUM calculation. Target file is: " + csumCalcFile);
                result = targetFhPrepareCsumCalc(ipacsTcl2, csumCalcFile);
                if (result == 0) {
                    // The calculation gets a 15 second window. Setting the keep-alive counter to 0
                    // makes the first status poll ping the main session.
                    sTimer1Set(15);
                    mainSessionKeepAliveCtr = 0;
                    nfuState = NFU_STATE.CHK_CSUM_CALC;
                } else {
                    log(0, "Error: Initializing target CSUM calculation failed. Status code:" + result + " Aborting AUD session.");
                    audErrorCode = 100;
                    nfuState = NFU_STATE.ABORT_AUD;
                }
                break;
            case CHK_CSUM_CALC:
                log(3, "Checking CSUM calc status....");
                // The main session is pinged on the first poll and then every 201st poll (reload
                // 200, counted down to 0). With the 100 ms wait between busy polls, that is at
                // least about 20 seconds apart.
                if (mainSessionKeepAliveCtr == 0) {
                    result = targetPing(ipacsTcl1);
                    if (result != 0) {
                        log(0, "Error - Main processor session keep alive failed. Aborting update.");
                        audErrorCode = 91;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                    mainSessionKeepAliveCtr = MAIN_SESSION_KEEPALIVE_RELOAD;
                } else {
                    mainSessionKeepAliveCtr--;
                }
                if (nfuState == NFU_STATE.CHK_CSUM_CALC) {
                    result = targetFhCheckCsumCalc(ipacsTcl2, csumCalcStatus, csum32TargetFile);
                    if (result == 0) {
                        // Status 1 means the calculation is still running. Timer flag false is
                        // treated as the 15 second window having run out. Status 2 means done. Any
                        // other status means failed.
                        if (csumCalcStatus.data == 1) {
                            if (!sTimer1Flag) {
                                log(0, "Error - target CSUM calculation not finished within timeout (15 seconds). Aborting AUD session.");
                                audErrorCode = 101;
                                nfuState = NFU_STATE.ABORT_AUD;
                            } else {
                                msDelay(100);
                            }
                        } else if (csumCalcStatus.data == 2) {
                            log(1, "CSUM calcuation done. Elapsed time: " + (15 - sTimer1Get()) + "s. Target CSUM: 0x" + intToHex(csum32TargetFile.data, 4) + ", file CSUM: 0x" + intToHex(csum32CompareValue, 4));
                            if (csum32TargetFile.data != csum32CompareValue) {
                                log(0, "File CSUM (0x" + intToHex(csum32CompareValue, 4) + ") and target CSUM (0x" + intToHex(csum32TargetFile.data, 4) + ") differs. Moving to CSUM mismatch state.");
                                nfuState = nextStateCsumMismatch;
                            } else {
                                log(1, "File CSUM (0x" + intToHex(csum32CompareValue, 4) + ") and target CSUM (0x" + intToHex(csum32TargetFile.data, 4) + ") are same. Moving to CSUM match state.");
                                nfuState = nextStateCsumMatch;
                            }
                        } else {
                            log(0, "CSUM calcuation failed. Status code:" + csumCalcStatus.data + " Aborting AUD session.");
                            audErrorCode = 100;
                            nfuState = NFU_STATE.ABORT_AUD;
                        }
                    } else {
                        log(0, "CSUM calcuation request failed. Error code:" + result + " Aborting AUD session.");
                        audErrorCode = 100;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                break;
            case INIT_UPDATE_REPORT:
                log(0, "Initializing for update report...");
                // The result code 1 at 404 (audData[20]) is written before mode 8 at 384
                // (audData[0]). The next session's CHECK_AUD_STATUS then takes the success branch:
                // mode 8, update type 7, result code 1 and a matching target version.
                data[0] = 1;
                result = targetWriteEE(ipacsTcl, 404, 1, data, 0);
                if (result != 0) {
                    log(0, "Failed to set result code. AUD operation failed!");
                    audErrorCode = 103;
                    nfuState = NFU_STATE.ERROR;
                }
                if (nfuState == NFU_STATE.INIT_UPDATE_REPORT) {
                    data[0] = 8;
                    result = targetWriteEE(ipacsTcl, 384, 1, data, 0);
                    if (result == 0) {
                        log(0, "Successfully initialized for update report. AUD operation ends.");
                        int tmp = sDurationTimerGet();
                        log(0, "Elapsed update time (this session): " + (tmp / 60) + "m, " + (tmp % 60) + "s.");
                        result = 5;
                        nfuState = NFU_STATE.DONE;
                    } else {
                        log(0, "Failed to initialize update report. AUD operation failed!");
                        audErrorCode = 103;
                        nfuState = NFU_STATE.ERROR;
                    }
                }
                break;
            case ABORT_AUD:
                log(0, "Aborting AUD session...");
                // result holds whatever the failing step returned. Value 4 is the lost-connection
                // code, so no EEPROM writes are tried and the AUD area keeps its current contents.
                if (result == 4) {
                    log(0, "Connection to target lost. Abort failed!");
                } else {
                    log(0, "Storing error code: " + audErrorCode);
                    data[0] = (byte) (audErrorCode);
                    result = targetWriteEE(ipacsTcl, 404, 1, data, 0);
                    if (result == 0) {
                        log(1, "Erasing config ID...");
                        for (int i = 0; i < 4; i++) {
                            data[i] = 0;
                        }
                        // This clears the config ID at audData[5..8]. A later RESUME_FW_UPDATE
                        // then fails its config ID check and starts over instead of resuming.
                        result = targetWriteEE(ipacsTcl, 389, 4, data, 0);
                    }
                    if (result == 0) {
                        log(0, "Storing attempt counter: " + fwUpdateAttemptCtr);
                        data[0] = (byte) fwUpdateAttemptCtr;
                        result = targetWriteEE(ipacsTcl, 434, 1, data, 0);
                    }
                    if (result == 0) {
                        // The mode byte is written last, after the error code, config ID and
                        // attempt counter, so the target is only marked idle once the abort record
                        // is complete. Any failed write stops the chain.
                        log(1, "Setting IDLE mode.");
                        data[0] = 0;
                        result = targetWriteEE(ipacsTcl, 384, 1, data, 0);
                    }
                }
                nfuState = NFU_STATE.ERROR;
                break;
            case ERROR:
                log(0, "AUD Operation failed! Error code: " + audErrorCode);
                // Codes other than 1 and 4 are reported as 1, so callers see 4 only for a lost
                // connection.
                if ((result != 1) && (result != 4)) {
                    result = 1;
                }
                done = true;
                break;
            default:
                // The DONE path keeps 0 (nothing done or skipped), 1, 4 and 5 (update report
                // initialized). Anything else becomes 1.
                if ((result != 0) && (result != 1) && (result != 5) && (result != 4)) {
                    result = 1;
                }
                done = true;
                break;
        }
    }
    // The local firmware file is closed on every exit from the loop.
    closeInputFile(nrfFwFile, nrfFwBufferedStream);
    // A session that stops mid-update always reports 1, whatever the last step returned.
    if (sessionRunning == false) {
        result = 1;
    }
    return result;
}

}
