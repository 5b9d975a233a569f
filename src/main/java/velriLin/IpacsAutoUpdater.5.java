package velriLin;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;

public class IpacsAutoUpdater implements ActionListener {

	private IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
	private IpacsProtocolConstants.TargetInfo ch2Info = new IpacsProtocolConstants.TargetInfo();
	private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();
	private int pos;
	private int postProcessingEventType;
	private boolean sessionRunning;
	
	private enum AFU_STATE {
		INIT,				// 0,
		CHECK_AUD_STATUS,	// 1,
		INITIATE_FW_UPDATE,	// 2,
		RESUME_FW_UPDATE,	// 3,
		START_FW_UPDATE,	// 4,
		PROCESS_FW_UPDATE,	// 5,
		INIT_CSUM_CALC,		// 6
		CHK_CSUM_CALC,		// 7
		WRITE_DONE,			// 8,    
		INIT_UPDATE_REPORT,	// 9,
		ABORT_AUD,			// 10,
		ERROR,				// 11,
		DONE,				// 12,
	}
	
	private boolean auxFwUpdateIsCellularNative = false;
	private File auxFwFile;
	private BufferedInputStream auxFwBufferedStream;
	private int auxFwFileSize;
	/**
	 * Read in CHK_CSUM_CALC, where false means the 15 s checksum timer has run out.
	 */
	private boolean sTimer1Flag = false;
	/**
	 * Rows are looked up by chip type through scanInfoTable, and column 2 holds the sector erase
	 * size.
	 */
	private final int[][] targetWriteInfo;
	private IpacsITWHandler itwHandler;
	
	/**
	 * Runs the aux firmware update state machine until DONE or ERROR, or until sessionRunning is
	 * cleared. ipacsTcl carries the AUD area and boot control, and ipacsTcl2 carries the flash
	 * transfer. Returns 0 if nothing was done or it finished OK, 1 on error, 4 on lost connection
	 * and 5 when the session should end after the report was set up.
	 */
	private int processAuxFWUpdate(IpacsTransmissionControlLayer ipacsTcl, IpacsTransmissionControlLayer ipacsTcl2, IpacsServerParameters params) {
		int result = 0;
		boolean done = false;
		byte[] audData = new byte[80];
		byte[] data = new byte[16416];
		byte[] auxFwBuff = null;
		int i;
		int tmp;
		int fwUpdateAttemptCtr = 0;
		int fwUpdateAttemptCtrTarget = 0;
		int actHwType;
		int actSwType;
		int actVer;
		int prevVer;
		int actSect = 0;
		int sector = 0;
		int berCsum32 = 0;
		int maxCfgBytes32 = 0;
		int sectorEraseSize = 0;
		int sectorsForFirmware = 0;
		int csum32Target;
		int targetChipType;
		int targetAddress32;
		int wrFlags1;
		int wrFlags2;
		int writeSize;
		int address32;
		int audMode;
		int updateType;
		int resultCode;
		int audErrorCode = 0;
		int[] bootStat = new int[2];
		boolean auxFwReadDone = false;
		AFU_STATE afuState = AFU_STATE.INIT;
		AFU_STATE afuAction;
		String str;
		int audBaseAddress = 384;
		int auxLocalProfileIndex = 0;
		int[] auxResProfileTable = {0, 3, 6};
		final int INITIAL_AUX_LOCAL_PROFILE_INDEX = 2;

		while (sessionRunning && !done) {
			switch(afuState) {
				case INIT:
					// Started here so INIT_UPDATE_REPORT can log the elapsed time of this session.
					sDurationTimerSet(0);
					afuState = AFU_STATE.DONE;
					if (qualInfo.auxFwFound) {
						afuState = AFU_STATE.CHECK_AUD_STATUS;
					}
					else {
						// No update info found
						result = 0;	// done
						log(0, "No AUX firmware found for the target during qualification. Skipping update.");
					}
					break;
				case CHECK_AUD_STATUS:
					log(2, "Checking AUD status...");
					// ERROR is the default here, so a failed file check or memory read ends the
					// run unless a later branch sets another state.
					afuState = AFU_STATE.ERROR;
					// A fresh session gets 20 attempts. Counts read from the target are capped to
					// this same value at 134.
					fwUpdateAttemptCtr = 20;
					result = handleAuxFwFile();
					if (result == 0) {
						// Check HW and SW match
						if (qualInfo.hwTypeAux == ch2Info.hwType && qualInfo.swTypeAux == ch2Info.swType) {
							log(1, new StringBuilder("HW type from file: ").append((qualInfo.hwTypeAux)).append(" HW type from target: ").append(ch2Info.hwType).toString());
							log(1, new StringBuilder("SW type from file: ").append((qualInfo.swTypeAux)).append(" SW type from target: ").append(ch2Info.swType).toString());
							log(1, new StringBuilder("Version from file: ").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append(" Version from target: ").append(IpacsProtocolRoutines.verToString(ch2Info.version)).toString());
						}
						else {
							log(0, "Error: HW or SW type differs between target and file suggested from qualification. Qualification has failed! Skipping update.");
							log(0, new StringBuilder("HW type from file: ").append((qualInfo.hwTypeAux)).append(" HW type from target: ").append(ch2Info.hwType).toString());
							log(0, new StringBuilder("SW type from file: ").append((qualInfo.swTypeAux)).append(" SW type from target: ").append(ch2Info.swType).toString());
							log(0, new StringBuilder("Version from file: ").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append(" Version from target: ").append(IpacsProtocolRoutines.verToString(ch2Info.version)).toString());
							result = 1;	// error
						}
						// Files below version 519 are refused even when hardware and software
						// types match.
						if (result == 0 && qualInfo.versionAux < 519) {
							log(0, new StringBuilder("Error: Suggested file from qualification does not meet minimum version requirements (at least ver ").append(IpacsProtocolRoutines.verToString(519)).append("). Skipping update.").toString());
							log(0, new StringBuilder("HW type from file: ").append((qualInfo.hwTypeAux)).append(" SW type from file: ").append(qualInfo.swTypeAux).toString());
							log(0, new StringBuilder("Version from file: ").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).toString());
							result = 1;	// error
						}
					}
					// The 80 bytes read here stay in audData for the rest of the run.
					// RESUME_FW_UPDATE checks them, and START_FW_UPDATE takes the saved sector
					// pointer from bytes 14..17. Reusing audData for anything else before then
					// would break a resume.
					if (result == 0) {
						// Check for ongoing update operation
						result = targetReadMem(ipacsTcl, 1, audBaseAddress, 80, audData);
					}
					if (result == 0) {
						audMode = IpacsProtocolRoutines.btoi(audData[0]);
						log(2, new StringBuilder("Current Auto updater mode: ").append(audMode).toString());
						updateType = IpacsProtocolRoutines.btoi(audData[19]);
						log(2, new StringBuilder("Current Update type code: ").append(updateType).toString());
						resultCode = IpacsProtocolRoutines.btoi(audData[20]);
						log(2, new StringBuilder("Current Auto updater result code: ").append(resultCode).toString());
						// Get attempt limit
						fwUpdateAttemptCtrTarget = IpacsProtocolRoutines.btoi(audData[50]);
						if (fwUpdateAttemptCtrTarget > 20) {
							fwUpdateAttemptCtrTarget = 20;
						}
						// Mode 4 is an active session, 6 or 7 is skipped as busy, and 0 or 8 has
						// its previous result checked. Any other mode is taken over.
						if (audMode == 4) {
							// see if we found an auto updater session for an aux FW update operation
							if (updateType == 2) {
								// A resume uses up one attempt. A stored 3 resumes with 2. A
								// stored 1 gives 0, and the session is aborted with code 42.
								fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
								if (fwUpdateAttemptCtr > 0) {
									fwUpdateAttemptCtr--;
								}
								if (fwUpdateAttemptCtr > 0) {
									log(0, new StringBuilder("Detected ongoing AUD Aux FW update session, resuming operation. Attempt counter: ").append(fwUpdateAttemptCtr).toString());
									afuState = AFU_STATE.RESUME_FW_UPDATE;
								}
								else {
									log(0, new StringBuilder("Detected ongoing AUD Aux FW update session but no more attempts left for updating to version: ").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append(". Aborting AUD session.").toString());
									audErrorCode = 42;	// no more attempts
									afuState = AFU_STATE.ABORT_AUD;
								}
							}
							else {
								// not an auto updater session for an aux FW update operation
								if (params.enableAudFWUpdate && updateType == 1) {
									// there is an ongoing main FW update operation for the target. Skip!
									log(0, "Detected ongoing main FW update operation, skipping Aux FW update.");
									afuState = AFU_STATE.DONE;
								}
								else {
									// main FW or nRF update is ongoing but not currently supported. Just drop and take control
									log(0, "Detected ongoing main or nRF FW update in target, but main FW update is currently not enabled. Taking over update session.");
									// CHECK_AUD_STATUS is not a loop back into this case. Set
									// inside this case, it marks that a new update may be started,
									// and the block at 242 turns it into INITIATE_FW_UPDATE or
									// DONE. The same holds at 174 and 240.
									afuState = AFU_STATE.CHECK_AUD_STATUS;
								}
							}
						}
						else if (audMode == 6 || audMode == 7) {
							// AUD is busy with an internal operation. Skip.
							log(0, new StringBuilder("Detected ongoing internal AUD operation: ").append(audMode).append(" in target, skipping update.").toString());
							afuState = AFU_STATE.DONE;
						}
						else if (audMode == 0 || audMode == 8) {
							afuState = AFU_STATE.CHECK_AUD_STATUS;
							// Check for update result info
							actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);
							prevVer = IpacsProtocolRoutines.btoiBuff(audData, 46, 3);
							// Only results of an update of type 2 are examined. Result code 1 is
							// the same OK value that INIT_UPDATE_REPORT writes.
							if (updateType == 2) {
								if ((actVer == qualInfo.versionAux)) {
									if (resultCode == 1) {
										if (ch2Info.version != actVer) {
											log(0, new StringBuilder("Note: Update to version: ").append(IpacsProtocolRoutines.verToString(actVer)).append(" from version: ").append(IpacsProtocolRoutines.verToString(prevVer)).append(" terminated OK but target version (").append(IpacsProtocolRoutines.verToString(ch2Info.version)).append(") is not the intended one! Device must have been updated locally.").toString());
										}
										else {
											log(0, new StringBuilder("Update to version: ").append(IpacsProtocolRoutines.verToString(actVer)).append(" from version: ").append(IpacsProtocolRoutines.verToString(prevVer)).append(" carried out successfully.").toString());
										}
										str = createDeviceInfoStr();
										tmp = itwHandler.handleList(pos, 2, 2, ch1Info.serialNo, str);
										// A return of 3 means the device was not on the ITW list.
										// Any other non-zero return is treated as a failed
										// removal.
										if (tmp == 3) {
											log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
										}
										else {
											audLog(ch1Info.serialNo, "AUD_AUX_FW_OK", 2, resultCode, str, IpacsProtocolRoutines.verToString(prevVer), new StringBuilder("Aux FW update from version: ").append(IpacsProtocolRoutines.verToString(prevVer)).append(" to version: ").append(IpacsProtocolRoutines.verToString(actVer)).append(" carried out successfully.").toString());
											if (tmp != 0) {
												log(0, "Error - could not remove the device from the ITW list.");
											}
										}
									}
									else {
										// A failed earlier result also uses up one attempt. If any
										// remain, the state stays CHECK_AUD_STATUS and a new
										// session starts with the lower counter. At 0, forced mode
										// (4) starts over with 20, and other modes end in DONE.
										fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
										if (fwUpdateAttemptCtr > 0) {
											fwUpdateAttemptCtr--;
										}
										// Update failed
										log(0, new StringBuilder("Update from version: ").append(IpacsProtocolRoutines.verToString(prevVer)).append(" to version: ").append(IpacsProtocolRoutines.verToString(actVer)).append(" failed. Error code: ").append(resultCode).toString());
										if (fwUpdateAttemptCtr > 0) {
											log(0, new StringBuilder("Restarting Aux FW update. Attempt counter: ").append(fwUpdateAttemptCtr).toString());
										}
										if (fwUpdateAttemptCtr <= 0) {
											str = createDeviceInfoStr();
											tmp = itwHandler.handleList(pos, 2, 2, ch1Info.serialNo, str);
											if (tmp == 3) {
												log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
											}
											else {
												audLog(ch1Info.serialNo, "AUD_AUX_FW_ERROR", 2, resultCode, str, IpacsProtocolRoutines.verToString(prevVer), new StringBuilder("Aux FW update to version: ").append(IpacsProtocolRoutines.verToString(actVer)).append(" from version: ").append(IpacsProtocolRoutines.verToString(prevVer)).append(" failed. No more attempts. Error code last attempt: ").append(resultCode).toString());
												if (tmp != 0) {
													log(0, "Error - could not remove the device from the ITW list.");
												}
											}
											if (qualInfo.auxFwUpdateMode == 4) {
												log(0, new StringBuilder("No more attempts left for updating to version: ").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).toString());
												log(0, "However Forced update mode is selected. Initializing new AUD session.");
												fwUpdateAttemptCtr = 20;
											}
											else {
												log(0, new StringBuilder("No more attempts left for updating to version: ").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append(". Bailing out.").toString());
												afuState = AFU_STATE.DONE;
											}
										}
									}
								}
								else {
									// Found AUD update info for the aux FW for other version than we have up for qualification now. Skip this part.
									log(0, new StringBuilder("Info: found older update status info: ").append(resultCode).append(" from when update was made to version: ").append(IpacsProtocolRoutines.verToString(actVer)).toString());
								}
							}
						}
						else {
							afuState = AFU_STATE.CHECK_AUD_STATUS;
						}
						// afuAction keeps whether to resume or start fresh. The update mode then
						// decides whether that action runs: 1 and 4 always run it, 2 only for a
						// newer file, 3 only for an older file, and 0 only resumes. Any other mode
						// is an error.
						if (afuState == AFU_STATE.CHECK_AUD_STATUS || afuState == AFU_STATE.RESUME_FW_UPDATE) {
							afuAction = AFU_STATE.INITIATE_FW_UPDATE;
							if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
								afuAction = AFU_STATE.RESUME_FW_UPDATE;
							}
							afuState = AFU_STATE.DONE;
							if (qualInfo.auxFwUpdateMode == 1) {
								log(0, new StringBuilder("Update mode: Always. Firmware version for update: ").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append(" Firmware version in target: ").append(IpacsProtocolRoutines.verToString(ch2Info.version)).toString());
								afuState = afuAction;
							}
							else if (qualInfo.auxFwUpdateMode == 4) {
								log(0, new StringBuilder("Update mode: Forced. Firmware version for update: ").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append(" Firmware version in target: ").append(IpacsProtocolRoutines.verToString(ch2Info.version)).toString());
								afuState = afuAction;
							}
							else if (qualInfo.auxFwUpdateMode == 2) {
								if (ch2Info.version < qualInfo.versionAux) {
									log(0, new StringBuilder("Update mode: Upgrade. Newer firmware (").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append(") than current (").append(IpacsProtocolRoutines.verToString(ch2Info.version)).append(") found. Starting update.").toString());
									afuState = afuAction;
								}
								else {
									log(0, new StringBuilder("Update mode: Upgrade. Current target firmware (").append(IpacsProtocolRoutines.verToString(ch2Info.version)).append(") is newer or same as the suggested (").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append("). Skipping update.").toString());
								}
							}
							else if (qualInfo.auxFwUpdateMode == 3) {
								if (ch2Info.version > qualInfo.versionAux) {
									log(0, new StringBuilder("Update mode: Downgrade. Older firmware (").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append(") than current (").append(IpacsProtocolRoutines.verToString(ch2Info.version)).append(") found. Starting update.").toString());
									afuState = afuAction;
								}
								else {
									log(0, new StringBuilder("Update mode: Downgrade. Current target firmware (").append(IpacsProtocolRoutines.verToString(ch2Info.version)).append(") is older or same as the suggested (").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append("). Skipping update.").toString());
								}
							}
							else if (qualInfo.auxFwUpdateMode == 0) {
								if (afuAction == AFU_STATE.RESUME_FW_UPDATE) {
									log(0, "Update mode: None. But detected ongoing Aux FW update session for the target. Resuming current update.");
									afuState = afuAction;
								}
								else {
									log(0, "Update mode: None and no ongoing Aux FW update session for the target. No Aux FW update will be carried out.");
								}
							}
							else {
								log(0, "Error: No update action defined by qualification. Bailing out.");
								afuState = AFU_STATE.ERROR;
							}
						}
					}
					break;
				case INITIATE_FW_UPDATE:
					log(2, "Initializing for Aux FW update...");
					afuState = AFU_STATE.ERROR;
					str = createDeviceInfoStr();
					tmp = itwHandler.handleList(pos, 1, 2, ch1Info.serialNo, str);
					if (tmp == 0) {
						for (i = 0; i < 80; i++) {
							audData[i] = 0;
						}
						audData[0] = 0;
						audData[1] = 0;
						audData[2] = 0;
						audData[3] = 0; 
						audData[4] = 0;
						// Bytes 5..8 form the config ID. RESUME_FW_UPDATE rejects a resume unless
						// they match these values, and ABORT_AUD zeroes them.
						audData[5] = 1;	// AUD config ID
						audData[6] = 17;
						audData[7] = 0x30;
						audData[8] = 0x77;
						audData[9] = 0;
						audData[10] = 0;
						audData[11] = 0;
						audData[12] = 0;
						audData[13] = 0;
						audData[14] = 0;
						audData[15] = 0;
						audData[16] = 0;
						audData[17] = 0;	// future use
						if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) {
							// Report via Periodic Test Alarm
							log(2, "Setting reporting mode to report via Periodic Test Alarm.");
							audData[18] = 2; 
						}
						else if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[45]) {
							// Report via Online update
							if (ch1Info.version < 1295) {
								log(0, "Note: Target main version does not support reporting via Online Update. Reporting via Online Poll instead.");
								audData[18] = 1; 
							}
							else {
								log(2, "Setting reporting mode to report via Online Update.");
								audData[18] = 3; 
							}
						}
						else {
							// Default: report via Online Poll
							log(2, "Setting reporting mode to report via Online Poll.");
							audData[18] = 1; 
						}
						audData[19] = 2;	// Update type: aux FW
						audData[20] = 0;	// ongoing update
						for (i = 0; i < 16; i++) {
							audData[21 + i] = 0;
						}
						IpacsProtocolRoutines.itobBuff(audData, 37, (qualInfo.hwTypeAux), 2);   // Initiated Target HW type code
						IpacsProtocolRoutines.itobBuff(audData, 39, (qualInfo.swTypeAux), 2);   // Initiated Target SW type code
						// Bytes 41..43 and 46..48 are read back at 176/177 and 401 as the target
						// and previous versions. Bytes 37..40 are read at 399/400.
						IpacsProtocolRoutines.itobBuff(audData, 41, (qualInfo.versionAux), 3); // Initiated Target Version
						IpacsProtocolRoutines.itobBuff(audData, 44, (ch2Info.swType), 2);   // Previous Target SW type code
						IpacsProtocolRoutines.itobBuff(audData, 46, (ch2Info.version), 3); // Previous Target Version
						audData[49] = 0;	// future use
						// This counter is read back from byte 50 in CHECK_AUD_STATUS of a later
						// session and capped to 20 there.
						audData[50] = (byte)fwUpdateAttemptCtr;  // attempt limit
						// Prepare for code transfer
						result = targetWriteEE(ipacsTcl, audBaseAddress, 80, audData, 0);
						if (result == 0) {
							// Set the mode
							audData[0] = 4;
							result = targetWriteEE(ipacsTcl, audBaseAddress, 1, audData, 0);
						}
						if (result == 0) {
							log(0, new StringBuilder("Starting Aux FW update to version: ").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append(" for target: ").append(ch2Info.serialNo).append(" HW type: ").append(ch2Info.hwType).append(" SW type: ").append(ch2Info.swType).append(" Current version: ").append(IpacsProtocolRoutines.verToString(ch2Info.version)).toString());
							str = createDeviceInfoStr();
							audLog(ch1Info.serialNo, "AUD_AUX_FW_START", 2, 0, str, IpacsProtocolRoutines.verToString(qualInfo.versionAux), new StringBuilder("Starting Aux FW update from version: ").append(IpacsProtocolRoutines.verToString(ch2Info.version)).append(" to version: ").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).toString());
							afuState = AFU_STATE.START_FW_UPDATE;
						}
					}
					else {
						result = 1;
						if (tmp == 2) {
							log(0, "ITW list is full! Skipping update.");
						}
						else {
							log(0, "Error - could not add the device to the ITW list. Skipping update.");
						}
					}
					break;
				case RESUME_FW_UPDATE:
					log(2, "Resuming Aux FW update...");
					//-------------------------------
					// first check if the current AUD config is acceptable in relation to the attempted update
					// -------------------------------
					// Check that we are still in PRE_TRANSFER mode
					audMode = IpacsProtocolRoutines.btoi(audData[0]);
					actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);	// Target Version
					prevVer = IpacsProtocolRoutines.btoiBuff(audData, 46, 3); // Previous Target Version
					// Any failed resume check restarts through INITIATE_FW_UPDATE, which keeps the
					// already decremented attempt counter.
					if (audMode != 4) {
						log(0, new StringBuilder("Error: Detected invalid mode: ").append(audMode).append(" when resuming update to version: ").append(IpacsProtocolRoutines.verToString(actVer)).append(". Skipping resume and starting over.").toString());
						afuState = AFU_STATE.INITIATE_FW_UPDATE;
					}
					// Check Config ID match
					if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
						if (IpacsProtocolRoutines.btoi(audData[5]) != 1 ||
							IpacsProtocolRoutines.btoi(audData[6]) != 17 ||
							IpacsProtocolRoutines.btoi(audData[7]) != 0x30 ||
							IpacsProtocolRoutines.btoi(audData[8]) != 0x77) {
							log(0, new StringBuilder("Error: Invalid CFG ID: 0x").append(IpacsProtocolRoutines.bytesToHex(audData, 5, 4)).append(" detected when resuming update to version: ").append(IpacsProtocolRoutines.verToString(actVer)).append(". Skipping resume and starting over.").toString());
							afuState = AFU_STATE.INITIATE_FW_UPDATE;
						}
					}
					if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
						// check if the FW file and target matches what was previously logged
						actHwType = IpacsProtocolRoutines.btoiBuff(audData, 37, 2);
						actSwType = IpacsProtocolRoutines.btoiBuff(audData, 39, 2);
						actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);
						if (actHwType != qualInfo.hwTypeAux || actSwType != qualInfo.swTypeAux || actVer != qualInfo.versionAux) {
							log(0, "HW type, SW type or version differs between previously downloaded to target and file suggested from qualification. Skipping resume and starting over.");
							log(0, new StringBuilder("HW type from file: ").append((qualInfo.hwTypeAux)).append(" HW type from target: ").append(actHwType).toString());
							log(0, new StringBuilder("SW type from file: ").append((qualInfo.swTypeAux)).append(" SW type from target: ").append(actSwType).toString());
							log(0, new StringBuilder("Version from file: ").append(IpacsProtocolRoutines.verToString(qualInfo.versionAux)).append(" Version previously downloaded to target: ").append(IpacsProtocolRoutines.verToString(actVer)).toString());
							afuState = AFU_STATE.INITIATE_FW_UPDATE;
						}
						// Check if current device SW type or HW type have changed since update start
						if (actHwType != ch2Info.hwType || actSwType != ch2Info.swType) {
							log(0, "Target HW type or SW type does not match what was previously downloaded to target. Skipping resume and starting over.");
							log(0, new StringBuilder("Target HW type: ").append(ch2Info.hwType).append(" HW type in code previously downloaded: ").append(actHwType).toString());
							log(0, new StringBuilder("Target SW type: ").append(ch2Info.swType).append(" SW type in code previously downloaded: ").append(actSwType).toString());
							log(0, new StringBuilder("Target version: ").append(IpacsProtocolRoutines.verToString(ch2Info.version)).append(" Version of code previously downloaded: ").append(IpacsProtocolRoutines.verToString(actVer)).toString());
							afuState = AFU_STATE.INITIATE_FW_UPDATE;
						}
					}
					if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
						// Store attempt counter
						log(0, new StringBuilder("Resume AUD: Storing attempt counter: ").append(fwUpdateAttemptCtr).toString());
						// The decremented counter is stored before the transfer starts, so an
						// interrupted resume still uses up its attempt.
						data[0] = (byte)fwUpdateAttemptCtr;
						result = targetWriteEE(ipacsTcl, audBaseAddress + 50, 1, data, 0);
						if (result == 0) {
							afuState = AFU_STATE.START_FW_UPDATE;
						}
						else {
							afuState = AFU_STATE.ERROR;
						}
					}
					break;
				case START_FW_UPDATE:
					log(2, "Starting Aux FW update session...");
					// ------------------------------------
					// Set Resource profile as required
					// ------------------------------------
					audErrorCode = 70;
					if (!auxFwUpdateIsCellularNative) {
						// Not cellular; promote the resource profile level
						result = resourceLevelPromote(ipacsTcl2, 6);
						if (result != 0) {
							audErrorCode = 70;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						// Set the initial local resource profile level
						auxLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, auxResProfileTable, INITIAL_AUX_LOCAL_PROFILE_INDEX);
						if (auxLocalProfileIndex >= 0) {
							log(1, new StringBuilder("Initial resource profile level: ").append(auxResProfileTable[auxLocalProfileIndex]).append(" Data size: ").append(IpacsProtocolConstants.IPACS_MAX_DATA_RW_SIZE[auxResProfileTable[auxLocalProfileIndex]]).toString());
						}
						else {
							log(0, "Failed to set local resource profile level. Aborting AUD session.");
							audErrorCode = 70;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					// ------------------------------------
					// Login again
					// ------------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						result = authLogon(ipacsTcl2, IpacsProtocolConstants.AUTH_LOGON_PASS[6], 6);
						if (result != 0) {
							audErrorCode = 70;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					// ------------------------------------
					// Read Data Flash 2 chip type and memory size from target
					// ------------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						// Read target max size of Aux FW
						result = readConfigInfo(ipacsTcl2, 4, data);
						if (result != 0) {
							audErrorCode = 70;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						targetChipType = IpacsProtocolRoutines.btoi(data[0]);
						log(1, new StringBuilder("Data Flash 2 chip type reported by target: ").append(targetChipType).toString());
						maxCfgBytes32 = IpacsProtocolRoutines.btoiBuff(data, 1, 4);
						log(1, new StringBuilder("Data Flash2 memory size reported by target: 0x").append(IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4)).toString());
						// For cellular native with hwType 4098 below version 1298, the reported
						// chip type and size are replaced. 67108864 is 0x4000000 bytes.
						if (auxFwUpdateIsCellularNative && ch2Info.hwType == 4098 && ch2Info.version < 1298) {
							log(0, new StringBuilder("Note: Target Aux version (").append(IpacsProtocolRoutines.verToString(ch2Info.version)).append(") reports incorrect info for Data Flash 2. Using default values.").toString());
							targetChipType = 0x44;	// default
							maxCfgBytes32 = 67108864;// default
							log(0, new StringBuilder("Data Flash 2 default chip type: ").append(targetChipType).toString());
							log(0, new StringBuilder("Data Flash2 default memory size: 0x").append(IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4)).toString());
						}
						
						// Read sector erase size
						tmp = IpacsProtocolRoutines.scanInfoTable(targetWriteInfo, targetChipType);
						if (tmp >= 0) {
							sectorEraseSize = targetWriteInfo[tmp][2];
							log(1, new StringBuilder("Sector erase size for Data Flash2 device in target: ").append(sectorEraseSize).toString());
						}
						else {
							log(0, new StringBuilder("Unsupported Data Flash 2 chip type: ").append(targetChipType).append(". Aborting AUD session.").toString());
							audErrorCode = 68;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						if (sectorEraseSize == 0) {
							log(0, "Error: Sector erase size has been calculated to 0. Aborting AUD session.");
							audErrorCode = 70;
							afuState = AFU_STATE.ABORT_AUD;
						}
						else {
							// Integer division. For example, 67108864 / 65536 gives 1024 sectors.
							// The count is used at 680 so the pointer is always saved after the
							// last sector.
							sectorsForFirmware = maxCfgBytes32/sectorEraseSize;
							log(0, new StringBuilder("Sectors for firmware calculated for the target: ").append(sectorsForFirmware).toString());
						}
					}
					// ----------------------------------
					// Check file size compliance
					// ----------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						// hwType 4097 needs the file to fill the flash exactly. Other types accept
						// any file up to the flash size.
						if (ch2Info.hwType == 4097) {
							if (auxFwFileSize != maxCfgBytes32) {
								log(0, new StringBuilder("Error: Aux FW file size: ").append(auxFwFileSize).append(" does not match VoIP DataFlash2 memory size: ").append(maxCfgBytes32).append(". Aborting AUD session.").toString());
								audErrorCode = 70;
								afuState = AFU_STATE.ABORT_AUD;
							}
						}
						else {
							if (auxFwFileSize > maxCfgBytes32) {
								log(0, new StringBuilder("Error: Aux FW file size: ").append(auxFwFileSize).append(" exceeds VoIP DataFlash2 memory size: ").append(maxCfgBytes32).append(". Aborting AUD session.").toString());
								audErrorCode = 70;
								afuState = AFU_STATE.ABORT_AUD;
							}
						}
					}
					// ------------------------------------
					// Login at vendor level and disable the hardware write protection
					// ------------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						result = authLogon(ipacsTcl, IpacsProtocolConstants.AUTH_LOGON_PASS[7], 7);
						if (result != 0) {
							audErrorCode = 70;
							afuState = AFU_STATE.ABORT_AUD;
						}
						else {
							log(1, "Checking current boot area status.");
							result = bootControl(ipacsTcl, 0, 0, bootStat);
							if (result != 0) {
								audErrorCode = 70;
								afuState = AFU_STATE.ABORT_AUD;
							}
							else {
								log(0, "Disabling hardware write protection for VoIP FLASH.");
								result = bootControl(ipacsTcl, 2, 30, bootStat);
								if (result != 0) {
									audErrorCode = 70;
									afuState = AFU_STATE.ABORT_AUD;
								}
							}
						}
					}
					// -----------------------------------
					// Initiate target GSM modem to turbo mode if applicable (after logging in at vendor level)
					// -----------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						if (auxFwUpdateIsCellularNative && !ch1Info.hwBaseRL78) {
							result = targetSessionControl(ipacsTcl, 53, 3);
							// Result 6 means the command is unsupported, and the default speed is
							// kept. Only other non-zero results abort.
							if (result == 0 || result == 6) {
								if (result == 0) {
									log(2, "Successfully set target GSM modem serial line speed setting to: 3");
								}
								else {
									log(0, "Target does not support GSM modem serial line speed command. Using default speed.");
								}
							}
							else {
								log(0, "Error during GSM modem serial line speed setting. Aborting AUD session.");
								audErrorCode = 70;
								afuState = AFU_STATE.ABORT_AUD;
							}
						}
					}
					// ------------------------------------------
					// Prepare the firmware transfer
					// ------------------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						// Get the next target working sector if this is a resume
						actSect = IpacsProtocolRoutines.btoiBuff(audData, 14, 4);
						log(1, new StringBuilder("Reading next sector pointer: ").append(actSect).toString());
						// Initialize firmware transfer
						auxFwBuff = new byte[sectorEraseSize];
						berCsum32 = 0;
						sector = 0;
						auxFwReadDone = false;
						afuState = AFU_STATE.PROCESS_FW_UPDATE;
					}
					break;
				case PROCESS_FW_UPDATE:
					// -------------------------------------------------
					// Write Firmware sequentially from buffered files
					// -------------------------------------------------
					targetAddress32 = sector * sectorEraseSize;
					// The transfer runs to the end of the reported flash size, not to the end of
					// the file. Sectors past the file are written as 0xff padding.
					if (targetAddress32 >= maxCfgBytes32) {
						log(0, "Firmware transfer completed.");
						afuState = AFU_STATE.INIT_CSUM_CALC;
					}
					else if (targetAddress32 + sectorEraseSize > maxCfgBytes32) {
						log(0, new StringBuilder("Error: Attempt writing outside valid address space. Sector: ").append(sector).append(" sectorEraseSize: ").append(sectorEraseSize).append(" maxCfgBytes32: ").append(maxCfgBytes32).append("  Aborting AUD session.").toString());
						audErrorCode = 62;
						afuState = AFU_STATE.ABORT_AUD;
					}
					else {
						// Read the next sector of the firmware file into a buffer
						if (!auxFwReadDone) {
							// The buffer is pre-filled with 0xff so bytes the file read does not
							// supply are written as 0xff.
							for (i = 0; i < sectorEraseSize; i++) {
								auxFwBuff[i] = (byte) 0xff;
							}
							readInputFile(auxFwBuff, 0, sectorEraseSize, auxFwFile, auxFwBufferedStream);
						}
						// Calculate BER chksum
						if (afuState == AFU_STATE.PROCESS_FW_UPDATE) {
							// Every byte of every sector goes into the sum, including sectors
							// skipped on resume and the 0xff padding. The result therefore covers
							// the whole flash area that the target checksums in CHK_CSUM_CALC. The
							// int sum wraps modulo 2^32.
							for (i = 0; i < sectorEraseSize; i++) {
								berCsum32 += IpacsProtocolRoutines.btoi(auxFwBuff[i]);
							}
							// Skip sectors already written before the saved sector pointer
							if (sector < actSect) {
								sector++;
							}
							else {
								log(0, new StringBuilder("Aux FW update: programming sector: ").append(sector).toString());
								address32 = targetAddress32;
								// address32 advances only after a successful write, so a chunk
								// that failed is retried on the next pass. The loop stops as soon
								// as the state leaves PROCESS_FW_UPDATE or the session stops.
								while (address32 < targetAddress32 + sectorEraseSize && afuState == AFU_STATE.PROCESS_FW_UPDATE && sessionRunning) {
									wrFlags1 = 0;
									if (!auxFwReadDone) {
										wrFlags1 |= 5;
									}
									wrFlags2 = 0;
									writeSize = ipacsTcl2.getMaxDataRWsize();
									log(2, new StringBuilder("Initial writeSize for current resource profile: ").append(writeSize).toString());
									// writeSize is capped to one sector so one chunk never crosses
									// into the next sector's buffer range.
									if (writeSize > sectorEraseSize) {
										// attempts to write more than requested sector, cap it!
										writeSize = sectorEraseSize;
										log(1, new StringBuilder("Attempt writing more than requested. Limiting writeSize to: ").append(writeSize).toString());
									}
									// Handle Disable hardware write protection
									if (address32 == (actSect * sectorEraseSize)) {
										log(0, new StringBuilder("Disabling write protection at sector: ").append(sector).append(", address: ").append(address32).toString());
										wrFlags2 |= 8;
									}
									// Handle Enable hardware write protection
									if (address32 + writeSize >= maxCfgBytes32) {
										log(0, new StringBuilder("Enabling write protection at sector: ").append(sector).append(", address: ").append(address32).append(" writeSize: ").append(writeSize).toString());
										wrFlags2 |= 0x10;
									}	
									// Handle Erase
									if (sectorEraseSize > 0) {
										// The erase flag goes only on the chunk at offset 0 of
										// each sector, so each sector is erased once before its
										// data lands.
										if (address32 % sectorEraseSize == 0) {
											log(1, new StringBuilder("Erasing at sector: ").append(sector).append(", address: ").append(address32).toString());
											wrFlags2 |= 3;
										}
									}
									else {
										log(0, "Error: No sector erase size supplied for associated config memory device. Aborting AUD session.");
										audErrorCode = 62;
										afuState = AFU_STATE.ABORT_AUD;
									}
									// Write data to target
									if (afuState == AFU_STATE.PROCESS_FW_UPDATE) {
										if (wrFlags1 > 0 || wrFlags2 > 0) {
											log(2, new StringBuilder("Writing at address: ").append(address32).append(" writeSize: ").append(writeSize).append(" Offset: ").append((address32 - targetAddress32)).append(" wrFlags1: ").append(wrFlags1).append(" wrFlags2: ").append(wrFlags2).toString());
											result = targetWriteMemBlock(ipacsTcl2, 0x04, wrFlags1, wrFlags2, address32, writeSize, auxFwBuff, address32 - targetAddress32, true, 3);
										}
										else {
											log(4, new StringBuilder("Nothing to write and no erase/protect/unprotect command at address: ").append(address32).append(". Skipping write.").toString());
											result = 0;
										}
										
										if (result == 0) {
											address32 += writeSize;
											if (address32 >= targetAddress32 + sectorEraseSize) {
												// Next sector
												sector++;
												// The pointer is saved only every 4th sector, after
												// the last sector, or after every sector when
												// cellular native. A resume can therefore rewrite up
												// to 3 sectors. Example: the pointer was saved at 4
												// and sector 6 fails, so the next resume starts
												// again at sector 4.
												if (sector % 4 == 0 || sector >= sectorsForFirmware || auxFwUpdateIsCellularNative) {
													// Save the next sector pointer for every 4:th sector, the last sector or every sector when cellular native
													log(0, new StringBuilder("Aux FW update: saving next sector pointer: ").append(sector).toString());
													IpacsProtocolRoutines.itobBuff(data, 0, sector, 4);
													result = targetWriteEE(ipacsTcl, audBaseAddress + 14, 4, data, 0);
													// Result 4 goes straight to ERROR, skipping
													// ABORT_AUD. ABORT_AUD would find the connection
													// lost and write nothing anyway.
													if (result == 4) {
														log(0, "Connection lost when storing next sector pointer. Bailing out.");
														audErrorCode = 62;
														afuState = AFU_STATE.ERROR;
													}
													else if (result != 0) {
														log(0, "Error when storing next sector pointer. Aborting AUD session.");
														audErrorCode = 62;
														afuState = AFU_STATE.ABORT_AUD;
													}
												}
												
											}
										}
										else if (result == 4) {
											// On result 4 the next smaller profile from {0, 3, 6}
											// is tried and the same address is retried, because
											// address32 was not advanced. From index 2 the steps
											// are 6, then 3, then 0. A loss at index 0 ends in
											// ERROR.
											if (auxLocalProfileIndex > 0) {
												// Try reducing the resource profile level locally
												auxLocalProfileIndex--;
												auxLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, auxResProfileTable, auxLocalProfileIndex);
												if (auxLocalProfileIndex >= 0) {
													log(0, new StringBuilder("Switching resource profile level to: ").append(auxResProfileTable[auxLocalProfileIndex]).append(" Data size: ").append(IpacsProtocolConstants.IPACS_MAX_DATA_RW_SIZE[auxResProfileTable[auxLocalProfileIndex]]).toString());
												}
												else {
													log(0, "Failed to set local resource profile level. Aborting AUD session.");
													audErrorCode = 70;
													afuState = AFU_STATE.ABORT_AUD;
												}
											}
											else {
												log(0, "Connection to target lost. Bailing out.");
												audErrorCode = 62;
												afuState = AFU_STATE.ERROR;
											}
										}
										else {
											log(0, new StringBuilder("Error when writing at sector: ").append(sector).append(", base address: ").append(address32).append(". Aborting AUD session.").toString());
											audErrorCode = 62;
											afuState = AFU_STATE.ABORT_AUD;
										}
									}
								}
								if (!sessionRunning) {
									// the transfer was truncated
									log(0, new StringBuilder("Error: Session interrupted when writing at sector: ").append(sector).append(". Aborting AUD session.").toString());
									audErrorCode = 62;
									afuState = AFU_STATE.ABORT_AUD;
								}
							}
						}
					}
					break;
				case INIT_CSUM_CALC:
					log(0, "Initializing for target CSUM calculation...");
					result = targetCsumCalc(ipacsTcl2, 0, maxCfgBytes32, data, true);
					if (result == 0) {
						// The check state polls every 100 ms until sTimer1Flag clears after 15 s.
						// The elapsed time at 769 is 15 minus the time remaining.
						sTimer1Set(15);
						afuState = AFU_STATE.CHK_CSUM_CALC;
					}
					else {
						log(0, new StringBuilder("Error: Initializing target CSUM calculation failed. Status code:").append(result).append(" Aborting AUD session.").toString());
						audErrorCode = 72;
						afuState = AFU_STATE.ABORT_AUD;
					}
					break;
				case CHK_CSUM_CALC:
					log(3, "Checking CSUM calc status....");
					result = targetCsumCalc(ipacsTcl2, 0, maxCfgBytes32, data, false);
					if (result == 0) {
						// Status 1 means the calculation is still running, and 2 means done with
						// the checksum in bytes 1..4. Anything else is a failure.
						tmp = IpacsProtocolRoutines.btoi(data[0]);
						if (tmp == 1) {
							// Ongoing
							if (!sTimer1Flag) {
								log(0, "Error - target CSUM calculation not finished within timeout (15 seconds). Aborting AUD session.");
								audErrorCode = 73;
								afuState = AFU_STATE.ABORT_AUD;
							}
							else {
								// Slow down
								msDelay(100);
							}
						}
						else if (tmp == 2) {
							// CSUM32 calculated
							csum32Target = IpacsProtocolRoutines.btoiBuff(data, 1, 4);
							log(0, new StringBuilder("CSUM calcuation done. Elapsed time: ").append(15 - sTimer1Get()).append("s. Target CSUM: 0x").append(IpacsProtocolRoutines.intToHex(csum32Target, 4)).append(", calculated CSUM: 0x").append(IpacsProtocolRoutines.intToHex(berCsum32, 4)).toString());
							if (csum32Target != berCsum32) {
								// A mismatch is accepted only for hwType 2561 with target checksum
								// 0xFC000000. Every other mismatch aborts.
								if (ch1Info.hwType == 2561 && csum32Target == 0xFC000000) {
									// Probably a CLIP 4G device with uninitialized flash
									log(0, new StringBuilder("Note: calculated CSUM (0x").append(IpacsProtocolRoutines.intToHex(berCsum32, 4)).append(") and target CSUM (0xFC000000) differs. This is probably a CLIP 4G device with uninitialized flash. Boot swapping anyway - device will recover when booted from.").toString());
									afuState = AFU_STATE.WRITE_DONE;
								}
								else {
									log(0, new StringBuilder("Error - calculated CSUM (0x").append(IpacsProtocolRoutines.intToHex(berCsum32, 4)).append(") and target CSUM (0x").append(IpacsProtocolRoutines.intToHex(csum32Target, 4)).append(") differs. Aborting AUD session.").toString());
									audErrorCode = 74;
									afuState = AFU_STATE.ABORT_AUD;
								}
							}
							else {
								afuState = AFU_STATE.WRITE_DONE;
							}
						}
						else {
							// Not initialized or failed?
							log(0, new StringBuilder("CSUM calcuation failed. Status code:").append(tmp).append(" Aborting AUD session.").toString());
							audErrorCode = 72;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					else {
						log(0, new StringBuilder("CSUM calcuation request failed. Error code:").append(result).append(" Aborting AUD session.").toString());
						audErrorCode = 72;
						afuState = AFU_STATE.ABORT_AUD;
					}
					break;
				case WRITE_DONE:
					// Enable Hardware write protect and Boot swap the memory
					log(0, "Enabling hardware write protection for VoIP FLASH.");
					// Write protection is turned back on before the boot swap, and the swap is
					// attempted only if that succeeded.
					result = bootControl(ipacsTcl, 2, 20, bootStat);
					if (result != 0) {
						log(0, "Enabling hardware write protection failed. Aborting AUD session.");
						audErrorCode = 75;
						afuState = AFU_STATE.ABORT_AUD;
					}
					if (afuState == AFU_STATE.WRITE_DONE) {
						log(0, "Boot swapping VoIP FLASH.");
						result = bootControl(ipacsTcl, 1, 30, bootStat);
						if (result == 0) {
							afuState = AFU_STATE.INIT_UPDATE_REPORT;
						}
						else {
							log(0, "Boot swapping failed. Aborting AUD session.");
							audErrorCode = 76;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					break;
				case INIT_UPDATE_REPORT:
					log(0, "Initializing for update report...");
					// Just update the result code and the mode
					data[0] = 1;	// Result code: OK
					result = targetWriteEE(ipacsTcl, audBaseAddress + 20, 1, data, 0);
					if (result == 0) {
						// Set the mode
						data[0] = 8;	// Report mode				
						result = targetWriteEE(ipacsTcl, audBaseAddress, 1, data, 0);
						if (result == 0) {
							log(0, "Successfully initialized for update report. AUD operation ends.");
							tmp = sDurationTimerGet();
							log(0, new StringBuilder("Elapsed update time (this session): ").append(tmp/60).append("m, ").append(tmp%60).append("s.").toString());
							result = 5;	// end session
							afuState = AFU_STATE.DONE;
						}
						else {
							log(0, "Failed to initialize update report. AUD operation failed!");
							audErrorCode = 77;
							afuState = AFU_STATE.ERROR;
						}

					}
					else {
						log(0, "Failed to set result code. AUD operation failed!");
						audErrorCode = 77;
						afuState = AFU_STATE.ERROR;
					}
					break;
				case ABORT_AUD:
					log(0, "Aborting AUD session...");
					// After a lost connection (4), no abort writes are tried. Either way the run
					// ends in ERROR.
					if (result == 4) {
						// Nothing more to do
						log(0, "Connection to target lost. Abort failed!");
					}
					else {
						// Store error code as the result code
						log(0, new StringBuilder("Storing error code: ").append(audErrorCode).toString());
						data[0] = (byte)audErrorCode;
						result = targetWriteEE(ipacsTcl, audBaseAddress + 20, 1, data, 0);
						if (result == 0) {
							// Erase the config ID
							log(1, "Erasing config ID...");
							for (i = 0; i < 4; i++) {
								data[i] = 0;
							}
							result = targetWriteEE(ipacsTcl, audBaseAddress + 5, 4, data, 0);
						}
						if (result == 0) {
							log(0, new StringBuilder("Storing attempt counter: ").append(fwUpdateAttemptCtr).toString());
							data[0] = (byte)fwUpdateAttemptCtr;
							result = targetWriteEE(ipacsTcl, audBaseAddress + 50, 1, data, 0);
						}
						if (result == 0) {
							log(1, "Setting IDLE mode.");
							data[0] = 0;
							result = targetWriteEE(ipacsTcl, audBaseAddress, 1, data, 0);
						}
					}
					afuState = AFU_STATE.ERROR;
					break;
				case ERROR:
					log(0, new StringBuilder("AUD Operation failed! Error code: ").append(audErrorCode).toString());
					// Any other code becomes 1. Lost connection (4) is passed through unchanged.
					if (result != 1 && result != 4) {
						result = 1;
					}
					done = true;
					break;
				default: // DONE
					// DONE passes 0, end-of-session (5) and lost connection (4) through unchanged.
					// Anything else becomes 1.
					if (result != 0 && result != 5 && result != 4) {
						result = 1;
					}
					done = true;
					break;				
			}
		}	
		closeInputFile(auxFwFile, auxFwBufferedStream);
		// A stopped session always returns 1, even if the report was already written and result
		// was 5.
		if (!sessionRunning) {
			result = 1;
		}
		return result;
	}

}
