package velriLin;
import java.awt.event.ActionListener;
import java.util.Random;

public class IpacsAutoUpdater implements ActionListener {

	private IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
	private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();

	//MAIN FW UPDATE
	
    //AUD mode initializing process varialbles
    private int pos;
    private IpacsITWHandler itwHandler;
    /**
     * Compared with alarm type values to choose the reporting mode byte in the AUD record.
     */
    private int postProcessingEventType;
    /**
     * Checked before every state step. Clearing it ends the update with result 1.
     */
    private boolean sessionRunning;
	
	//Firmware memory buffer
	private byte[] mainFwBuff;
	
	//Data Flash chip info, looked up by chip type. Column 2: sector erase size, column 3: sub sector erase size.
	private final int targetWriteInfo[][];
	
	//HW support list, looked up by HW type. Column 1: sectors for firmware, column 3: max code buffer size / 256,
	//column 4: HW base.
	private final int targetHWSupportList[][];
	
	/**
	 * CHECK_AUD_STATUS also serves as the "start new session" outcome inside its own case.
	 */
	private enum MFU_STATE {
		INIT, CHECK_HW_SUPPORT, CHECK_AUD_STATUS,
		INITIATE_FW_UPDATE, RESUME_FW_UPDATE, START_FW_UPDATE, PROCESS_FW_UPDATE,
		INIT_TARGET_RESET, ABORT_AUD, ERROR, DONE
	}
	
	//Main firmware update state machine: checks the target, writes the firmware sector by sector
	//and finishes with a target reset or aborts the AUD session.
	private int processMainFWUpdate(IpacsTransmissionControlLayer ipacsTcl) {
		
		int result = 0;
		boolean done = false;
		
		// Copy of the 80-byte AUD record at EEPROM 384. Record byte n lives at EEPROM 384 + n.
		byte[] audData = new byte[80];
		// This scratch buffer is shared by every state. Its contents are only valid within the
		// state that filled them.
		byte[] data = new byte[16416];	
		int itemCtr;
		String str;
		int stat;
		
		int fwUpdateAttemptCtr = 0, fwUpdateAttemptCtrTarget = 0;
		
		int audErrorCode = 0;
		int maxCfgBytes32 = 0;
		int sectorEraseSize = 0;
		int sectorsForFirmware = 0;
		
		int maxCodeBufferSize = 0;
		int csum32 = 0, lastDataSector = 0;
		int actSect = 0;
		// Set when the previous target version is below 534. It changes where the buffer trim
		// happens and sets CFLASH byte 42.
		boolean csum16LegacyBugMode = false;
		
		Random rand = new Random();
		char seed = 0;
		
		boolean subSectorEraseMode = false;
		
		//Set default HW base ID value. 
		int targetHwBase = 1; // Default base type
		
		int tmp;
		MFU_STATE mfuState = MFU_STATE.INIT;
    	while (sessionRunning && !done) {
    		switch(mfuState) {
    			case INIT:
    				// The timer started here is read when the target reset is initiated, to log
    				// the elapsed time.
    				sDurationTimerSet(0);
    				mfuState = MFU_STATE.DONE;
    				//Check if main FW is applicable for upgrade (is present in qualification)
    				if (qualInfo.mainFwFound) { //If file can be sent. 
    					mfuState = MFU_STATE.CHECK_HW_SUPPORT;
    				} 
    				else {
    					result = 0;
    					log(0, "No main firmware found for the target during qualification. Skipping update.");
    				}
    				break;
    			case CHECK_HW_SUPPORT:
    				mfuState = MFU_STATE.CHECK_AUD_STATUS;
    				tmp = IpacsProtocolRoutines.scanInfoTable(targetHWSupportList, ch1Info.hwType);
    				if (tmp >= 0) {
    					sectorsForFirmware = targetHWSupportList[tmp][1];
    					// Column 3 is in units of 256 bytes. For example, 1024 gives 0x40000.
    					maxCodeBufferSize = targetHWSupportList[tmp][3] * 256;

    		    		log(1, "Sectors for firmware for the target: " + sectorsForFirmware);
    					log(2, "Max code buffer size requirement: 0x" + IpacsProtocolRoutines.intToHex(maxCodeBufferSize, 4));
    					
    					if (maxCodeBufferSize > mainFwBuff.length) {
        					log(0, "Max code buffer size requirement (0x" + IpacsProtocolRoutines.intToHex(maxCodeBufferSize, 4) + 
        							") exceeds actual code buffer size (0x" + IpacsProtocolRoutines.intToHex(mainFwBuff.length, 4) + ")." + 
        							" Aborting AUD session.");
        					audErrorCode = 0;
        					mfuState = MFU_STATE.ERROR;
        				}
    					
    					targetHwBase = targetHWSupportList[tmp][4];
    					
    				}
    				else {
    					log(0, "Unsupported HW type: " + ch1Info.hwType + ". Aborting AUD session.");
    					audErrorCode = 69;
    					mfuState = MFU_STATE.ERROR;
    				}
    				
    				break;
    			case CHECK_AUD_STATUS:
    				log(2, "Checking AUD status...");
    				// ERROR is the default outcome. Only the branches below move the state
    				// elsewhere, and a failed file check or record read leaves it at ERROR.
    				mfuState = MFU_STATE.ERROR;
    				// A fresh session starts with 10 attempts. A stored value from the target
    				// replaces this when a previous session is found.
    				fwUpdateAttemptCtr = 10;
    				result = 1;

					//Checks after file loading and before software change test...
					if (handleMainFwFile(maxCodeBufferSize)) { 

						result = 0; //Continue...
					}

					if (result == 0) {
    					//Check updatabel (already performed during qual) 
    					//If hw type differs, auto updater can't handle the operation!
    					if (qualInfo.hwTypeMain != ch1Info.hwType) {
    						log(0, "Error: HW type differs between target and file suggested from qualification. Qualification has failed! Skipping update.");
    						log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
    						log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
    						log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
    								" Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    						result = 1;
    					} 
    					else {
    						//Check SW type. A change is only allowed if permitted by the qualification.
    						//Also check main version compared with a minimum requirement. 
    						if (qualInfo.swTypeMain != ch1Info.swType) {
    							if (qualInfo.mainFwAllowChange) {
        							log(0, "Note: SW type differs but software type change is permitted. SW type will be changed from: " + ch1Info.swType + " to: " + qualInfo.swTypeMain);
        							log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
        							log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
        							log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
        									" Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    							}
    							else {
    								log(0, "Error: SW type differs between target and file and SW type change is not allowed. Skipping update.");
    								log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
    								log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
    								log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
    										" Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    								result = 1;
    							}
    						}
    						else {
	    						//Log approved HW & SW types:
								log(1, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
								log(1, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
								log(1, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
										" Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    						}
    						
    						if (result == 0) {
    							//Check minimum main version
    	    					if (qualInfo.versionMain < 777) {
    	    						log(0, "Error: Suggested file from qualification does not meet minimum version requirements " + 
    	    								"(at least ver " + IpacsProtocolRoutines.verToString(777) + "). " + "Skipping update.");
    	    						log(0, "HW type from file: " + qualInfo.hwTypeMain + " SW type from file: " + qualInfo.swTypeMain);
    								log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain));
    	            				result = 1;
    	    					}
    						}
    					
    					}
    					
    				}

    				if (result == 0) {
    					result =  targetReadMem(ipacsTcl, 1, 384, 80, audData);
    				}
    				
    				//If CFG Data is read ok from device, check if there is any ongoing AUD session running
    				//that was previously aborted in the unit:
    				if (result == 0) {
    					
    					int audMode = IpacsProtocolRoutines.btoi(audData[0]);
    					log(2, "Current Auto updater mode: " + audMode);
    					int updateType = IpacsProtocolRoutines.btoi(audData[19]);
    					log(2, "Current Update type code: " + updateType);
    					int resultCode = IpacsProtocolRoutines.btoi(audData[20]);
    					log(2, "Current Auto updater result code: " + resultCode);

    					// The target keeps the counter in one byte. It is clamped to 10 so it
    					// never exceeds the count a fresh session starts with.
    					fwUpdateAttemptCtrTarget = IpacsProtocolRoutines.btoi(audData[50]);
    					if (fwUpdateAttemptCtrTarget > 10) {
    						fwUpdateAttemptCtrTarget = 10;
    					}
    					
    					if (audMode == 4) {
    						if (updateType == 1) {
    							// Each resume or restart uses up one stored attempt. A stored
    							// value of 0 stays 0 and counts as exhausted.
    							fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
    							if (fwUpdateAttemptCtr > 0) {
    								fwUpdateAttemptCtr--;
    							}
    							//Ongoing session! If Main FW update is selected, resume.
        						//else, take over the previous other type of update!
        						if (fwUpdateAttemptCtr <= 0) {
        							log(0, "Detected ongoing AUD main FW update session but no more attempts left for updating to version: " + 
           								IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ". Aborting AUD session.");
           							audErrorCode = 42;
           							mfuState = MFU_STATE.ABORT_AUD;
        						}
        						else {
    	    						log(0, "Detected ongoing AUD main FW update session, resuming operation." + 
    	    								" Attempt counter: " + fwUpdateAttemptCtr);
    	   							mfuState = MFU_STATE.RESUME_FW_UPDATE;
        						}
    						}
    						else {
								log(0, "Detected ongoing Aux or nRF FW update session in target. Taking over update session for main FW update.");
								// Setting CHECK_AUD_STATUS here marks the result "start a new
								// session". The decision block below turns it into
								// INITIATE_FW_UPDATE, while RESUME_FW_UPDATE stays a resume.
								mfuState = MFU_STATE.CHECK_AUD_STATUS;
    						}
    						
    					}
    					else if (audMode == 6 || audMode == 7) {
    						log(0, "Detected ongoing internal AUD operation: "+ audMode + " in target, skipping update.");
    						mfuState = MFU_STATE.DONE;
    					}
    					else if (audMode == 0 || audMode == 8) {
    						mfuState = MFU_STATE.CHECK_AUD_STATUS;

    						//Check if there was an older logged AUD version
    						int actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);
    						int previousVer = IpacsProtocolRoutines.btoiBuff(audData, 46, 3);
    						if (updateType == 1) {
    							if (actVer == qualInfo.versionMain) {
		    						if (resultCode == 1) {
		    							if (ch1Info.version != actVer) {
    										log(0, "Note: Update to version: " + 
    				   									IpacsProtocolRoutines.verToString(actVer) + " from version: " + IpacsProtocolRoutines.verToString(previousVer) + 
    				   									" terminated OK but target version (" + IpacsProtocolRoutines.verToString(ch1Info.version) + 
    				   									") is not the intended one! Device must have been updated locally.");
		    							}
		    							else {
		    								log(0, "Update to version: " + IpacsProtocolRoutines.verToString(actVer) + 
		    										" from version: " + IpacsProtocolRoutines.verToString(previousVer) + 
		    										" carried out successfully.");
		    							}
		    							
		    							str = createDeviceInfoStr();
		  				    			// List operation 2 removes the device. Status 3 means it
		  				    			// was not listed, and any other nonzero status is a
		  				    			// removal failure.
		  				    			stat = itwHandler.handleList(pos, 2, 1, ch1Info.serialNo, str);
		  				    			if (stat == 3) {
		  				    				log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
		  				    			}
		  				    			else {
		  			    					audLog(ch1Info.serialNo, "AUD_MAIN_FW_OK", 1, resultCode, str, 
		  			    							IpacsProtocolRoutines.verToString(previousVer), " Main FW update from version: " + IpacsProtocolRoutines.verToString(previousVer) + 
		  			    							" to version: " + IpacsProtocolRoutines.verToString(actVer) + " carried out successfully.");
		  				    				if (stat != 0) {
		  				    					log(0, "Error - could not remove the device from the ITW list.");
		  				    				}
		  				    			}
		    	    				}
		    						else {
		    							fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
		    							if (fwUpdateAttemptCtr > 0) {
		    								fwUpdateAttemptCtr--;
		    							}
		    							
		    							// Result code 36 from a source version below 534 is the
		    							// CSUM16 failure. A restart avoids it because
		    							// START_FW_UPDATE salts the image whenever the previous
		    							// version is below 534.
		    							if (resultCode == 36 && previousVer < 534) {
											log(0, "Update from version: " + IpacsProtocolRoutines.verToString(previousVer) + " to version: " +	
			    									IpacsProtocolRoutines.verToString(actVer) + " failed with CSUM16 calculation failure after update.");
											log(0, "This is due to the CSUM16 calculation bug which was corrected in version: " + 
													IpacsProtocolRoutines.verToString(534) + " and upwards.");
	    									if (fwUpdateAttemptCtr > 0) {
	    										log(0, "Restarting update. It will not fail due to CSUM16 the second time. Attempt counter: " + fwUpdateAttemptCtr);
	    									}
		    							}
		    							else {
			    							log(0, "Update from version: " + IpacsProtocolRoutines.verToString(previousVer) + " to version: " + 
			    									IpacsProtocolRoutines.verToString(actVer) + " failed. Error code: " + resultCode);
			    							if (fwUpdateAttemptCtr > 0) {
			    								log(0, "Restarting main FW update. Attempt counter: " + fwUpdateAttemptCtr);
			    							}
		    							}
		    							// When attempts are used up, the device is removed from
		    							// the ITW list and the failure is logged. Only forced mode
		    							// starts over with 10 attempts; every other mode stops
		    							// here.
		    							if (fwUpdateAttemptCtr <= 0) {
		    								str = createDeviceInfoStr();
		    								stat = itwHandler.handleList(pos, 2, 1, ch1Info.serialNo, str);
		    				    			if (stat == 3) {
		    				    				log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
		    				    			}
		    				    			else {
		    				    				audLog(ch1Info.serialNo, "AUD_MAIN_FW_ERROR", 1, resultCode, str, 
		    				    						IpacsProtocolRoutines.verToString(previousVer), "Main FW update to version: " + IpacsProtocolRoutines.verToString(actVer) + 
			    									" from version: " + IpacsProtocolRoutines.verToString(previousVer) + " failed. No more attempts." + 
			    									" Error code last attempt: " + resultCode);
			    								if (stat != 0) {
				    								log(0, "Error - could not remove the device from the ITW list.");
			    								}
		    								}
		    				    			if (qualInfo.mainFwUpdateMode == 4) {
				    							log(0, "No more attempts left for updating to version: " +
				    									IpacsProtocolRoutines.verToString(qualInfo.versionMain));
				    							log(0, "However Forced update mode is selected. Initializing new AUD session.");
				    							fwUpdateAttemptCtr = 10;
		    				    			}
		    				    			else {
		    				    				log(0, "No more attempts left for updating to version: " +
	    				    									IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ". Bailing out.");
		    				    				mfuState = MFU_STATE.DONE;
		    				    			}
		    				    			
		    							}
		    						}
		    					}
    							else {
    								log(0, "Info: found older update status info: " + resultCode + " from when update was made to version: " + IpacsProtocolRoutines.verToString(actVer));
    							}
    						}
    					}
    					else {
    						mfuState = MFU_STATE.CHECK_AUD_STATUS;
    					}
    				}
    			
    				// Only a new-session or resume outcome reaches the update mode decision. DONE,
    				// ABORT_AUD and ERROR outcomes set above are kept.
    				if (mfuState == MFU_STATE.CHECK_AUD_STATUS || mfuState == MFU_STATE.RESUME_FW_UPDATE) {

    					MFU_STATE mfuAction = MFU_STATE.INITIATE_FW_UPDATE;
    					if (mfuState == MFU_STATE.RESUME_FW_UPDATE) {
    						mfuAction = MFU_STATE.RESUME_FW_UPDATE;
    					}
    					
    					// DONE is the fallback, so upgrade or downgrade modes whose version test
    					// fails skip the update. Any unknown mode goes to ERROR.
    					mfuState = MFU_STATE.DONE;
    					
    					//Make main FW update decision based on automated update decision criteria from qualification:
    					if (qualInfo.mainFwUpdateMode == 1) {
    						log(0, "Update mode: Always. " + 
    								"Firmware version for update: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
    								" Firmware version in target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    						mfuState = mfuAction;
    					}
    					else if (qualInfo.mainFwUpdateMode == 4) {
    						log(0, "Update mode: Forced. " + 
    								"Firmware version for update: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
    								" Firmware version in target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    						mfuState = mfuAction;
    					}
    					else if (qualInfo.mainFwUpdateMode == 2) {
    						if (ch1Info.version < qualInfo.versionMain) {
	    						log(0, "Update mode: Upgrade. " + 
	    								"Newer firmware (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ") " + 
	    								"than current (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") found. Starting update.");
	    						mfuState = mfuAction;
    						}
    						else {
	    						log(0, "Update mode: Upgrade. " + 
	    								"Current target firmware (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") " + 
	    								"is newer or same as the suggested (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + "). Skipping update.");
    						}
    					}
    					else if (qualInfo.mainFwUpdateMode == 3) {
    						if (ch1Info.version > qualInfo.versionMain) {
	    						log(0, "Update mode: Downgrade. " + 
	    								"Older firmware (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ") " + 
	    								"than current (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") foumd. Starting update.");
	    						mfuState = mfuAction;
    						}
    						else {
	    						log(0, "Update mode: Downgrade. " + 
	    								"Current target firmware (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") " + 
	    								"is older or same as the suggested (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + "). Skipping update.");
    						}
    					}
    					else if (qualInfo.mainFwUpdateMode == 0) {
    						// Mode 0 (none) continues a session already in progress but never
    						// starts a new one.
    						if (mfuAction == MFU_STATE.RESUME_FW_UPDATE) {
    							log(0, "Update mode: None. But detected ongoing Main FW update session for the target."
    									+ " Resuming current update.");
    							mfuState = mfuAction;
    						}
    						else {
	    						log(0,"Update mode: None and no ongoing Main FW update session for the target."
	    								+ " No Main FW update will be carried out.");
    						}
    					}
    					else {
    						log(0, "Error: No update action defined by qualification. Bailing out.");
    						mfuState = MFU_STATE.ERROR;
    					}
    				}
					break;
    			case INITIATE_FW_UPDATE:
    				//Update init phase First (Init AUD mode data and reset code location in EEPROM)
        			log(2, "Initializing for main FW update...");
   					mfuState = MFU_STATE.ERROR;

   					//Add device in the ITW list
   					str = createDeviceInfoStr();
   					// List operation 1 adds the device. Status 2 means the list is full. The
   					// update only proceeds on status 0.
   					stat = itwHandler.handleList(pos, 1, 1, ch1Info.serialNo, str);
   					if (stat == 0) {

   						//Init AUD record:
   						for (itemCtr = 0; itemCtr < 80; itemCtr++) {
   							audData[itemCtr] = 0x00;
   						}

   						audData[0] = 0x00;
   						audData[1] = 0x00;
   						audData[2] = 0x00;
   						audData[3] = 0x00;
   						audData[4] = 0x00;
   						//Config ID
   						audData[5] = 1;
   						audData[6] = 17;
   						audData[7] = 48;
   						audData[8] = 119;
   						audData[9] = 0x00;
   						audData[10] = 0x00;
   						audData[11] = 0x00;
   						audData[12] = 0x00;
   						audData[13] = 0x00;
   						audData[14] = 0x00;
   						audData[15] = 0x00;
   						audData[16] = 0x00;
   						audData[17] = 0x00;
   						//Reporting mode
   						if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) {
   							log(2, "Setting reporting mode to report via Periodic Test Alarm.");
   							audData[18] = 2;
   						}
   						else if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[45]) {
   							if (ch1Info.version < 1295) {
       							log(0, "Note: Target main version does not support reporting via Online Update." +
       									" Reporting via Online Poll instead.");
           						audData[18] = 1; 
   							}
   							else {
       							log(2, "Setting reporting mode to report via Online Update.");
           						audData[18] = 3;
   							}
   						}
   						else {
       						log(2, "Setting reporting mode to report via Online Poll.");
       						audData[18] = 1;
   						}
   						// Update type 1 marks a main firmware update. CHECK_AUD_STATUS resumes
   						// only when it finds this value.
   						audData[19] = 1; 
   						audData[20] = 0x00;
   						
   						//Erase OS info for now...:
   						for (itemCtr = 0; itemCtr < 16; itemCtr++) {
   							audData[21 + itemCtr] = 0x00;
   						}
   						
   						// Record layout: 37-38 new HW type, 39-40 new SW type, 41-43 new version,
   						// 44-45 current SW type, 46-48 current version. Resume and status checks
   						// read back these same offsets.
   						IpacsProtocolRoutines.itobBuff(audData, 37, qualInfo.hwTypeMain, 2);
   						IpacsProtocolRoutines.itobBuff(audData, 39, qualInfo.swTypeMain, 2);
   						IpacsProtocolRoutines.itobBuff(audData, 41, qualInfo.versionMain, 3);
   						IpacsProtocolRoutines.itobBuff(audData, 44, ch1Info.swType, 2);
   						IpacsProtocolRoutines.itobBuff(audData, 46, ch1Info.version, 3);
   							
   						//Random encryption seed, never zero:
   						tmp = rand.nextInt(256);
   						if (tmp == 0) {
   							tmp = 1;
   						}
   						audData[49] = (byte) tmp; 
   						// Byte 50 holds the attempt counter, which is at most 10 here.
   						audData[50] = (byte) fwUpdateAttemptCtr;
   						
   						// The record is first written whole with byte 0 still zero from the clear
   						// above, and only then is the mode byte set to 4 in a second write. The
   						// target therefore sees an active session only after the complete record
   						// is in place.
   						result = targetWriteEE(ipacsTcl, 384, 80, audData, 0);
   						
   						if (result == 0) {
   							//Activate AUD
   							audData[0] = 0x04;
   							result = targetWriteEE(ipacsTcl, 384, 1, audData, 0);
   						}
   						if (result == 0)
   						{
   							//ERASE MAIN CFG parameters and MFG Data parameters
	   						for (itemCtr = 0; itemCtr < 20; itemCtr++) {
	   							data[itemCtr] = (byte) 0x00;
	   						}
	   						
	   						result = targetWriteEE(ipacsTcl, 118, 20, data, 0); 
   						}
   						if (result == 0) {
	   						for (itemCtr = 0; itemCtr < 20; itemCtr++) {
	   							data[itemCtr] = (byte) 0x00;

	   						}
   							result = targetWriteMfgEE(ipacsTcl, 284, 20, data, 0);
   						}
	   						
	   				    if (result == 0) {
			   					log(0, "Starting main FW update to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
										" for target: " + ch1Info.serialNo + 
										" HW type: " + ch1Info.hwType + " SW type: " + ch1Info.swType +
										" Current version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
			   					str = createDeviceInfoStr();
			   					audLog(ch1Info.serialNo, "AUD_MAIN_FW_START", 1, 0, str, 
			   							IpacsProtocolRoutines.verToString(qualInfo.versionMain), "Starting Main FW update from version: " + IpacsProtocolRoutines.verToString(ch1Info.version) + 
			   							" to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain));
			   					mfuState = MFU_STATE.START_FW_UPDATE;
	   				    }
   					}
   					else {
   						result = 1;
   						if (stat == 2) {
   							log(0, "ITW list is full! Skipping update.");
   						}
   						else {
   							log(0, "Error - could not add the device to the ITW list. Skipping update.");
   						}
   					}
    				break;
    			case RESUME_FW_UPDATE:
    			{
        			log(2, "Resuming main FW update...");

        			// audData still holds the record read in CHECK_AUD_STATUS, the only state that
        			// leads here.
        			int audMode = IpacsProtocolRoutines.btoi(audData[0]);
        			int actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);
        			int previousVer = IpacsProtocolRoutines.btoiBuff(audData, 46, 3);

        			if (audMode != 4) {
        				log(0, "Error: Detected invalid mode: " + audMode + 
        						" when resuming update to version: "+ IpacsProtocolRoutines.verToString(actVer) + 
        						". Skipping resume and starting over.");
       					mfuState = MFU_STATE.INITIATE_FW_UPDATE;
        			}
        			if (mfuState == MFU_STATE.RESUME_FW_UPDATE) {
        				//Check the config ID
        				if (IpacsProtocolRoutines.btoi(audData[5]) != 1 ||
        					IpacsProtocolRoutines.btoi(audData[6]) != 17 ||
        					IpacsProtocolRoutines.btoi(audData[7]) != 48 ||
        					IpacsProtocolRoutines.btoi(audData[8]) != 119) {
            				log(0, "Error: Invalid CFG ID: 0x" + IpacsProtocolRoutines.bytesToHex(audData, 5, 4) +
            						" detected when resuming update to version: "+ IpacsProtocolRoutines.verToString(actVer) + 
            						". Skipping resume and starting over.");
           					mfuState = MFU_STATE.INITIATE_FW_UPDATE;
            			}
        			}
        			
        			if (mfuState == MFU_STATE.RESUME_FW_UPDATE) {
        				
        				int actHwType = IpacsProtocolRoutines.btoiBuff(audData, 37, 2);
        				int actSwType = IpacsProtocolRoutines.btoiBuff(audData, 39, 2);
        				actVer = IpacsProtocolRoutines.btoiBuff(audData, 41, 3);
        				
        				if (actHwType != qualInfo.hwTypeMain ||
        						actSwType != qualInfo.swTypeMain ||
        						actVer != qualInfo.versionMain) {
            				log(0, "HW type, SW type or version differs between previously downloaded to target and file suggested from qualification." +
            						" Skipping resume and starting over."); 
            				log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + actHwType);
    						log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + actSwType);
    						log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
    								" Version previously downloaded to target: " + IpacsProtocolRoutines.verToString(actVer));
    						mfuState = MFU_STATE.INITIATE_FW_UPDATE;
            			}
            			if (actHwType != ch1Info.hwType ||
            					actSwType != ch1Info.swType) {
            				log(0, "Target HW type or SW type does not match what was previously downloaded to target." +
            						" Skipping resume and starting over."); 
            				log(0, "Target HW type: " + ch1Info.hwType + " HW type in code previously downloaded: " + actHwType);
    						log(0, "Target SW type: " + ch1Info.swType + " SW type in code previously downloaded: " + actSwType);
    						log(0, "Target version: " + IpacsProtocolRoutines.verToString(ch1Info.version) +
    								" Version of code previously downloaded: " + IpacsProtocolRoutines.verToString(actVer));
    						mfuState = MFU_STATE.INITIATE_FW_UPDATE;
            			}           			
        			}

        			if (mfuState == MFU_STATE.RESUME_FW_UPDATE) {
        				//Update the attempt counter value in the target
        				log(0, "Resume AUD: Storing attempt counter: " + fwUpdateAttemptCtr);
        				// The counter was already decremented when the session was detected. It
        				// goes to EEPROM 434, which is record byte 50.
        				data[0] = (byte) (fwUpdateAttemptCtr & 0xff);

        				result = targetWriteEE(ipacsTcl, 434, 1, data, 0);
        				if (result != 0) {
           					mfuState = MFU_STATE.ERROR;
        				}
        				else {
           					mfuState = MFU_STATE.START_FW_UPDATE;
        				}
        					
        			}
    				break;
    			}
    			case START_FW_UPDATE:
    				//Continue firware pkg download at correct position (sect)
        			log(2, "Starting main FW update session...");
   					// Aborts from this state report 70 unless a branch sets another code, such as
   					// 68 for an unknown chip.
   					audErrorCode = 70;
   					//Read Data Flash1 chip info for target
   					//and find program parameters (size, max size for firmware, sector sizes)
   					result = readConfigInfo(ipacsTcl, 2, data);

   					if (result != 0) {
   						audErrorCode = 70;
   						mfuState = MFU_STATE.ABORT_AUD;
   					}
   					
   					if (mfuState == MFU_STATE.START_FW_UPDATE) {
	   					//Find correct Data Flash chip and sizes
   					   	int targetChipType = IpacsProtocolRoutines.btoi(data[0]);

   					   	log(1, "Data Flash 1 chip type reported by target: " + targetChipType);
   					   	maxCfgBytes32 =  IpacsProtocolRoutines.btoiBuff(data, 1, 4);
   					   	log(1, "Data Flash1 memory size reported by target: 0x" + IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));

   					   	tmp = IpacsProtocolRoutines.scanInfoTable(targetWriteInfo, targetChipType);
   					   	if (tmp >= 0) {

   					   		sectorEraseSize = targetWriteInfo[tmp][2];
   					   		// A zero sector erase size selects the sub sector size, and erases
   					   		// then use flag 0x02 instead of 0x03.
   					   		if (sectorEraseSize == 0) {
   					   			log(1, "Note: No sector erase size defined for target Data Flash1. Switching to sub sector erase instead.");
   					   			sectorEraseSize = targetWriteInfo[tmp][3];
   					   			subSectorEraseMode = true;
   					   		}
   					   		log(1, "Sector erase size for Data Flash1 device in target: " + sectorEraseSize);
   					   	}
   					   	else {
   							log(0, "Unsupported Data Flash 1 chip type: " + targetChipType + ". Aborting AUD session.");
   							audErrorCode = 68;
   							mfuState = MFU_STATE.ABORT_AUD;
   					   	}
   					}
       				
   					if (mfuState == MFU_STATE.START_FW_UPDATE) {
   						
   						//Workaround for CSUM16 calc bug
       					int previousVer = IpacsProtocolRoutines.btoiBuff(audData, 46, 3);
       					if (previousVer < 534) {
       						log(0, "Current target SW contains the CSUM16 bug. Salting image to foil the bug.");
       						csum16LegacyBugMode = true;
       						// In legacy mode the 128-byte trim happens before the CSUM16, FF limit
       						// and CSUM32 are computed, so all three cover the trimmed size. The
       						// flag stops the trim from being applied a second time below.
       						maxCodeBufferSize -= 128;
       						int csum16 = calcCsum(mainFwBuff, maxCodeBufferSize);  // Legacy CSUM16 calc

       						log(2, "Adding new CSUM16 to file: " + csum16);
       						// The CSUM16 is stored in buffer bytes 4107-4108, byte 0 of the value
       						// first. This changes mainFwBuff in place before it is encrypted.
       						mainFwBuff[4107] = IpacsProtocolRoutines.itob(csum16, 0);
       						mainFwBuff[4108] = IpacsProtocolRoutines.itob(csum16, 1);
       					}
       						
       					//Find FF limit. Calculate CSUM32 info, find last data sector:
       					int ffLimit = calcFFLimit(mainFwBuff, 0, maxCodeBufferSize);
       					log(2, "FF limit calculated for the code buffer: " + ffLimit);
		                csum32 = calcCsum32(0, maxCodeBufferSize, mainFwBuff);
		                log(2, "CSUM32 calculated for the code buffer: " + csum32);

   					   	lastDataSector = findLastDataSector(sectorsForFirmware, 128, mainFwBuff);
   					   	log(0, "Last data sector is: " + lastDataSector);
   					   	// This is the highest usable sector index. For example, 0x100000 bytes
   					   	// gives 8192 sectors, so the last index is 8191.
   					   	tmp = maxCfgBytes32 / 128;
   					   	if (tmp > 0) {
   					   		tmp--;
   					   	}
   					   	if (lastDataSector > tmp) {
   					   		log(0, "Error - File contains more sectors to write (" + 
   					   				lastDataSector + ") than available (" + tmp + ") in the flash memory.");
   					   		log(0, "File size must be reduced to be able to fit all data in the external flash.");
   					   		audErrorCode = 70;
   					   		mfuState = MFU_STATE.ABORT_AUD;
   					   	}
   					}
   					
   					if (mfuState == MFU_STATE.START_FW_UPDATE) {
   						
   					   	if (! csum16LegacyBugMode) {
   					   		// Outside legacy mode the trim comes after the checksum. For example,
   					   		// with a 0x40000 buffer the CSUM32 covers 0x40000 bytes while
   					   		// encryption covers 0x3FF80 bytes.
   					   		maxCodeBufferSize -= 128;
   					   	}
   					   	
   					   	//Encrypt the firmware buffer sector by sector:
	                    int address32 = 0;
	                    
	                    // The seed comes from record byte 49. On a resume this is the value stored
	                    // at initiation, so the remaining sectors are encrypted with the same key
	                    // sequence as those already in the target.
	                    seed = (char) (audData[49]);
	                    
	                    log(2, "Encrypting firmware contents. Initial seed: " + (int)seed);

	                    while (address32 < maxCodeBufferSize) {
	                    	// Each 128-byte sector has its own key, (seed + sector index) & 0xff,
	                    	// and a result of 0 becomes 1. For example, seed 250 at address 0x300
	                    	// (sector 6) gives 256 & 0xff = 0, so the key is 1.
	                    	char tmpChar = (char)((seed + (address32 >> 7)) & 0xff);
	                    	if (tmpChar == 0) {
	                    		tmpChar = 1;
	                    	}
	                        // Encryption works in place on mainFwBuff, so after this loop the
	                        // buffer no longer holds the plain image.
	                        IpacsProtocolRoutines.encodeOrDecodeBufferSTT(mainFwBuff, address32, 5, tmpChar, 128);
		                    str = "";
		                    str += IpacsProtocolRoutines.intToHex(address32, 4);

		                    for (itemCtr = 0; itemCtr < 128; itemCtr++) {
		                    	str += " " + IpacsProtocolRoutines.byteToHex(mainFwBuff[address32 + itemCtr]);
		                    	
		                    }	                  
		                    log(5, "FW buffer after encryption: " + str);
		                    
		                    address32 += 128;
	                    }
   					}
   					if (mfuState == MFU_STATE.START_FW_UPDATE) {
   				
		                //Reading nextSectorPointer from config Data to find where to start
		                actSect = IpacsProtocolRoutines.btoiBuff(audData, 14, 4);
		                log(1, "Reading next sector pointer: " + actSect);
		                
		                // The modem speed is only set when call type bit 0 is set and the target
		                // is not RL78 based.
		                if ((ch1Info.callType & 1) > 0 && !ch1Info.hwBaseRL78) {
		                 
			                //Set GSM modem serial line speed:
		    	   			result = targetSessionControl(ipacsTcl, 0x35, 3);
		                // Result 6 means the target lacks the speed command. It is accepted and
		                // the default speed is used.
		                if (result == 0 || result == 6) {
		       				if (result == 0) {
		       					log(2, "Successfully set target GSM modem serial line speed setting to: " 
		       							+ 3);
		       				}
		       				else {
		       					log(0, "Target does not support GSM modem serial line speed command. Using default speed.");
		       				}
		       				mfuState = MFU_STATE.PROCESS_FW_UPDATE;
		                }
		                else {
		       				log(0, "Error during GSM modem serial line speed setting. Aborting AUD session.");
		   	   					audErrorCode = 70;
		   	   					mfuState = MFU_STATE.ABORT_AUD;
		                }
		                
		                }
		                else {
		                	mfuState = MFU_STATE.PROCESS_FW_UPDATE;
		                }
   					}
   				
	       			break;
    			case PROCESS_FW_UPDATE:
    				{
		                // One sector is handled per loop pass, so sessionRunning is checked
		                // between sectors.
		                int targetAddress32 = actSect * 128;
		                if (actSect < sectorsForFirmware && targetAddress32 < maxCfgBytes32) {
		              	
		                    int wrFlags1 = 5;
		                    int wrFlags2 = 0;
		                    
		                    //Erase when the address is at a sector erase boundary
		                    if (sectorEraseSize > 0) {
		                    	// An erase is requested only on an erase boundary. For example, a
		                    	// 4096-byte erase size erases at every 32nd sector.
		                    	if (targetAddress32 % sectorEraseSize == 0) {
			                    	if (actSect > lastDataSector) {
			                    		log(0, "Erasing at sector: " + actSect);
			                       }
			                       else {
			                    		log(1, "Erasing at sector: " + actSect);
			                    	}
			                       if (subSectorEraseMode) {
			                    	   wrFlags2 |= 0x02;
			                       }
			                       else {
			                    	   wrFlags2 |= 0x03;
			                       }
		                    	}
		                    }
		                    else {
		                    	log(0, "Error: No sector erase size supplied for target Data Flash1 memory device. Aborting AUD session.");
		                    	audErrorCode = 62;
		                    	mfuState = MFU_STATE.ABORT_AUD;
		                    }

		                    if (mfuState == MFU_STATE.PROCESS_FW_UPDATE) {
		                    	if (actSect <= lastDataSector) {
		                        	log(0, "Main FW update: programming sector: " + actSect);
		                        }
		                        else {
		                        	log(1, "Main FW update: empty sector: " + actSect + ". Skipping unnecessary write.");
		                        	
		                        }       
		                    	
		                        //Write the block
		       					if (actSect == 0) {
		       						
		       						log(1, "Removing write protection at sector: " + actSect);
		       						wrFlags2 |= 0x08;
		       						
		       						result = targetWriteMemBlock(ipacsTcl, 2, 0, wrFlags2, 0, 0, mainFwBuff, 0, true, 4);
		       					}
		       					else {
		       						if (actSect <= lastDataSector) {
		       							//Write data block
				        				result = targetWriteMemBlock(ipacsTcl, 2, wrFlags1, wrFlags2, targetAddress32, 128, mainFwBuff, targetAddress32 - 128, true, 4);
		       						}
		       						else if ((wrFlags2 & 0x1f) > 0) {
		       							//Erase-only write for a sector beyond the data
		       							result = targetWriteMemBlock(ipacsTcl, 2, 0, wrFlags2, targetAddress32, 0, mainFwBuff, targetAddress32 - 128, true, 4);
		       						}
		       					}
		                        if (result == 0) {

		                        	actSect++;
		                        	
		                        	//Save the next sector ptr for continued update
		                        	if ((actSect <= lastDataSector && (actSect % 16) == 0) ||
		                       			(actSect > lastDataSector && (actSect % 48) == 0) || 
		                       				actSect >= sectorsForFirmware) {
		                            
		                        		log(0, "Main FW update: saving next sector pointer: " + actSect);
		                        		IpacsProtocolRoutines.itobBuff(data, 0, actSect, 4);
		                            
		                        		//Write next data sector pointer to unit
		                        		result = targetWriteEE(ipacsTcl, 398, 4, data, 0);
		                            
		                        		if (result != 0) {
		                        			log(0, "Error when storing next sector pointer. Aborting AUD session.");
		                        			audErrorCode = 62;
		                        			mfuState = MFU_STATE.ABORT_AUD;                           
		                        		}
		                        	}
		                        	
		                        } 
		                        else if (result == 4) {
		                        	log(0, "Connection lost when writing sector: " + actSect + ". Bailing out.");
   									audErrorCode = 62;
		                        	// A lost connection goes straight to ERROR without writing to
		                        	// the target. The record stays in mode 4 with its saved
		                        	// pointer, so the next status check can resume it.
		                        	mfuState = MFU_STATE.ERROR;
		                        }
		                        else {
		                        	log(0, "Error when writing sector: " + actSect + ". Aborting AUD session.");
		                        	audErrorCode = 62;
		                        	mfuState = MFU_STATE.ABORT_AUD;
		                        }
	               			}
		               }
		               else {  //Finalize:
		               
		                    log(0, "Firmware transfer completed.");
		                   
			                //Build the CFLASH config area and write it to sector 0
			                for (itemCtr = 0; itemCtr < 43; itemCtr++) {
			                   	data[itemCtr] = (byte) (0xff);
			                }
			                 
			                data[0] = (byte) 0x98;
			                data[1] = 0x04;
			                data[2] = 0x12;
			                data[3] = (byte) 0x96;

			                IpacsProtocolRoutines.itobBuff(data, 4, lastDataSector, 2);
			                 
			                data[6] = (byte) seed;  
			                
			                //CSUM32 of the code buffer:
			                IpacsProtocolRoutines.itobBuff(data, 7, csum32, 4);
			                
			                for (itemCtr = 0; itemCtr < 13; itemCtr++) {
			                	data[11 + itemCtr] = (byte) (0xff);
			                }
			                data[32] = (byte) (qualInfo.hwTypeMain & 0xff);
			                data[33] = (byte) ((qualInfo.hwTypeMain >> 8) & 0xff);
			                data[34] = (byte) (qualInfo.swTypeMain & 0xff);
			                data[35] = (byte) ((qualInfo.swTypeMain >> 8) & 0xff);

			                if (qualInfo.mainFwAllowChange) {
				                data[39] = 101;
				                data[40] = 16;
				                data[41] = 3;
			                }
			                if (csum16LegacyBugMode) {
				                data[42] = (byte) 0xfe;
			                }
			                
		                    log(0, "Writing CFLASH area to sector 0...");
		                    
		                	int wrFlags1 = 5;
		                	// Flag 16 re-enables write protection after sector 0 is written.
		                	int wrFlags2 = 16;
		                	log(1, "Enabling write protection after write to sector 0.");
		                	
		                	result = targetWriteMemBlock(ipacsTcl, 2, wrFlags1, wrFlags2, 0, 43, data, 0, true, 4);
		                    
		                	if (result == 0) {
		                
		                		//Finalize with target reboot and AUD end
			                	mfuState = MFU_STATE.INIT_TARGET_RESET;
		                		
			                }
			                else if (result == 4) {
			                	log(0, "Connection lost when writing CFLASH sector 0. Bailing out.");
	   							audErrorCode = 62;
			        			mfuState = MFU_STATE.ERROR;
			                }
			                else {
			        			log(0, "Error when writing CFLASH sector 0. Aborting AUD session.");
               					audErrorCode = 62;
			        			mfuState = MFU_STATE.ABORT_AUD;
			                }
		                }
		            }
		            break;
    			case INIT_TARGET_RESET:
       				//Write INIT reset mode to target:
    				//Finalize with target reboot and AUD end
   					log(2, "Initializing for target reset...");

    		    	//Set command to AUD checker:
    		    	data[0] = 6;
    		    	result = targetWriteEE(ipacsTcl, 384, 1, data, 0);
    		    	if (result == 0 ) {
    		    		log(0, "Successfully initialized target reset. AUD operation ends.");
    					tmp = sDurationTimerGet();
    					log(0, "Elapsed update time (this session): " + (tmp / 60) + "m, " + (tmp % 60) + "s.");
    		    		// Result 5 tells the caller that a target reset was initiated. The final
    		    		// case passes it through unchanged.
    		    		result = 5;
    		    		mfuState = MFU_STATE.DONE;
    				}
    				else {
    					log(0, "Failed to initialize target reset. AUD operation failed!");
   						mfuState = MFU_STATE.ERROR;
    				}

    				break;
    			case ABORT_AUD:
        			log(0, "Aborting AUD session...");
        			// Result 4 means the link is gone, so no abort writes are attempted and the
        			// target record is left as it was.
        			if (result == 4) {
          				log(0, "Connection to target lost. Abort failed!");
            		}
            		else {
        		    	//Store AUD Error code in target. 
        		    	log(0, "Storing error code: " + audErrorCode);
        		        data[0] = (byte) (audErrorCode & 0xff);
        		        // EEPROM 404 is record byte 20 (384 + 20), which the next status check
        		        // reads as the result code of the failed session.
        		        result = targetWriteEE(ipacsTcl, 404, 1, data, 0);

        		        if (result == 0) { 
        		        	log(1, "Erasing config ID...");
        		        	for (itemCtr = 0; itemCtr < 4; itemCtr++) {
        		        		data[itemCtr] = (byte) (0x00);
        		        	}
        		        	// EEPROM 389-392 is record bytes 5-8, the config ID. With it zeroed,
        		        	// the config ID check on resume cannot pass.
        		        	result = targetWriteEE(ipacsTcl, 389, 4, data, 0);
        		        }
        		        if (result == 0) { 
        		        	//Store remaining attempts counter
	   						log(0, "Storing attempt counter: " + fwUpdateAttemptCtr);
	   						data[0] = (byte) (fwUpdateAttemptCtr & 0xff);
	   						// EEPROM 434 is record byte 50 (384 + 50). The next status check reads
	   						// it as the remaining attempt count.
	   						result = targetWriteEE(ipacsTcl, 434, 1, data, 0);
        		        }
        		        if (result == 0) {
        		        	log(1, "Setting IDLE mode.");
        		    		//Set mode to IDLE again:
        		    		data[0] = 0;
        		    		// With the mode back at 0, the next status check takes the idle branch
        		    		// and reads the stored result code and attempt counter.
        		    		result = targetWriteEE(ipacsTcl, 384, 1, data, 0);
        		        }
        			}
        			mfuState = MFU_STATE.ERROR;

    				break;
    			case ERROR:
    				log(0, "AUD operation failed! Error code: " + audErrorCode);

    				// Result 4 is kept so the caller can tell a lost connection from other
    				// failures.
    				if (result != 1 && result != 4) {
    					result = 1;
    				}
					done = true;
    				break;
    			default:
    				if (result != 0 && result != 1 && result != 5 && result != 4) {  
    					result = 1; 
    				}
					done = true;
    				break;
    		}
    	}
    	// A stopped session always returns 1, even after a successful reset.
    	if (!sessionRunning) {
         	result = 1;
    	}

		return result;
	}
}
