package velriLin;

import java.awt.event.ActionListener;
import java.io.File;
import java.net.InetAddress;

/**
 * Drives one auto-update session against a target as a state machine. The run order is
 * identification, log transfer, special action, main, Aux and nRF firmware, Teleprog and
 * redirection.
 */
public class IpacsAutoUpdater implements ActionListener {
	/**
	 * Declaration order is not run order. Each state first assigns its default successor and then
	 * overrides it.
	 */
	private enum AUD_STATE {
		INIT,
		CH1_IDENTIFICATION,
		QUALIFICATION,
		PREPARE_MAIN_FW_UPDATE,
		PREPARE_AUX_FW_UPDATE,
		PREPARE_AUX_FW_UPDATE_STEP2,
		PREPARE_NRF_FW_UPDATE,
		PREPARE_NRF_FW_UPDATE_STEP2,
		CHK_DSP_POWER_STATUS,
		WAIT_FOR_DSP_POWER,
		PREPARE_TELEPROG,
		PREPARE_REDIRECTION,
		PREPARE_LOG_TRANSFER,
		PREPARE_SPECIAL_ACTION,
		DONE,
		ERROR
	}

	private IpacsTransmissionControlLayer ipacsTcl1;
	private IpacsTransmissionControlLayer ipacsTcl2;
	private IpacsAudTargetQualification qualificationHandler;

	private IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
	private IpacsProtocolConstants.TargetInfo ch2Info = new IpacsProtocolConstants.TargetInfo();
	private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();

	private int pos;
	private int socketNo;
	private InetAddress clientAdress;
	private int clientPort;
	private IpacsLogger logger;
	private IpacsServerParameters params;
	private int postProcessingEventType;
	private boolean sessionRunning;
	private IpacsPacketInterface packetInterface;

	private IpacsMessageBuffer txBuffer;

	private boolean auxFwUpdateIsCellular = false;
	private boolean auxFwUpdateIsCellularNative = false;
	
	private boolean nrfFwUpdateIsCellular = false;
	private boolean nrfFwUpdateIsCellularNative = false;

	private String audLogFilename;
	private boolean sTimer1Flag;

	/**
	 * Runs states until DONE or ERROR clears sessionRunning; these are the only states here that
	 * clear it. Returns 0 for results 0 and 5, 4 for 4, and 1 otherwise. If sessionRunning is
	 * false on entry, no state runs and 1 is returned.
	 */
	private int processIpacsAudSession() {
		int result = 1;
		// Counts special action attempts, capped at 12.
		int specialActionGuard = 0;
		// bootControl output; element 0 carries the power status.
		int[] bootStat = new int[2];

		AUD_STATE audState = AUD_STATE.INIT;
		// This is the state to resume after the power check. It is only meaningful once a native
		// cellular branch has set it.
		AUD_STATE audNextState = AUD_STATE.ERROR;

		// Mode setting, logon and boot control go through this alias of ipacsTcl1.
		IpacsTransmissionControlLayer ipacsTcl = ipacsTcl1;
		
		while (sessionRunning) {
			switch (audState) {
			case INIT:
				audState = AUD_STATE.DONE;

				// next state
				audState = AUD_STATE.CH1_IDENTIFICATION;
				break;
			case CH1_IDENTIFICATION:
				audState = AUD_STATE.ERROR;

				// extended interruption mode for this event type
				int interruptMode = 2;
		        // For this event type the mode becomes 2 | 0xc = 0xe.
		        if (this.postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13])
		        		interruptMode |= 0xc;

		        // mode setting
		        result = targetSessionControl(ipacsTcl, 52, interruptMode);
				if (result != 0)
					log(0, "Interruption mode setting failed! Bailing out.");

				// logon
		        if (result == 0)
		        {
					result = authLogon(ipacsTcl, IpacsProtocolConstants.AUTH_LOGON_PASS[7], /*Level*/ 0x7);
					if (result != 0)
						log(0, "Log on to target failed! Bailing out.");
		        }
				
		        // identify target
		        if (result == 0)
		        {
					// The first read supplies serialNo, which names the target log file below, so
					// it must come before logging starts.
					result = readGeneralInfo(ipacsTcl1, ch1Info, 0);
					if (result != 0)
						log(0, "General info read failed! Bailing out.");
		        }
		        
		        // start target specific logging
		        if (result == 0 && params.audTargetLogEnable)
		        {
		        	audLogFilename = ch1Info.serialNo + ".txt";
		        	boolean logResult = startAudLogging(new File(params.audFilesParentDir, "\\target-aud-logs"), audLogFilename, params.audTargetLogLevel);
		        	if (logResult == false)
		        	{
						log(0, "Starting target specific AUD logging failed! Bailing out.");
						result = 1;
		        	}
		        }
		        
				// On success, identification goes straight to log transfer; the firmware steps run
				// only after the special action.
				if (result == 0)
				{
					// pass the event type on to the target info before reading it
					this.ch1Info.currentEventType = this.postProcessingEventType;
			        
					result = readGeneralInfo(ipacsTcl1, ch1Info, 2);
					if (result == 0) {
						if (ch1Info.hwType == 0x0b01)
							ch1Info.hwBaseRL78 = true;
					}
					else {
						log(0, "General info read failed! Bailing out.");
					}
				}

				// next state
				if (result == 0)
					audState = AUD_STATE.PREPARE_LOG_TRANSFER;
				break;
			case PREPARE_MAIN_FW_UPDATE:
				audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;

				if (this.params.enableAudFWUpdate)
				{
					log(0, "Checking for Main FW update...");
					
					// A qualResult of 1 is an error and 0 means perform the step. Any other value
					// skips the step and keeps the default successor set above.
					int qualResult = qualificationHandler.targetQualification(0, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for main FW failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;
					}

					if (audState == AUD_STATE.PREPARE_MAIN_FW_UPDATE) {
						result = processMainFWUpdate(ipacsTcl1);
						// Result 5 ends the session as DONE and skips the remaining steps; the
						// final mapping still reports it as 0.
						if (result == 5)
							audState = AUD_STATE.DONE;
						else if (result == 0)
							audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;
						else
							audState = AUD_STATE.ERROR;
					}
				}
				break;
			case PREPARE_AUX_FW_UPDATE:
				audState = AUD_STATE.PREPARE_NRF_FW_UPDATE;

				if (this.params.enableAudAuxFWUpdate)
				{
					log(0, "Checking for Aux FW update...");
					
					int qualResult = qualificationHandler.targetQualification(1, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for Aux FW failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;
					}
	
					if (audState == AUD_STATE.PREPARE_AUX_FW_UPDATE) {
						// From here on, any path that reaches neither step 2 nor the power check
						// leaves the state at PREPARE_TELEPROG. A blocked or skipped Aux update
						// therefore also passes over the nRF state. A failed connectSlave goes to
						// ERROR instead.
						audState = AUD_STATE.PREPARE_TELEPROG;
						// Per the log texts, embeddedVoiceSessionFlags bit 0x4 marks a VoIP
						// processor and callType bit 0x1 an incoming cellular call.
						if ((this.ch1Info.embeddedVoiceSessionFlags & 4) > 0) {
							
							// cellular update over Aux VoIP processor available?
							if (((this.ch1Info.callType & 1) != 0) && params.auxCellularUpdateAllowed) {
								this.auxFwUpdateIsCellular = true;
								log(0, "Note: Aux FW update will take place over the cellular interface.");
								// The update is native unless hwType is 2561 and callType lacks
								// bit 0x8.
								if (ch1Info.hwType != 2561 || ((ch1Info.hwType == 2561 && (this.ch1Info.callType & 8) != 0))) {
									this.auxFwUpdateIsCellularNative = true;
									log(0, "Note: Aux FW update will take place over the native cellular interface.");
								}
							}

							// block auxFW update if call type is cellular and no cellular update is allowed
							if (((this.ch1Info.callType & 1) != 0) && (this.auxFwUpdateIsCellular == false)) {
								log(0, "Target contains VoIP processor but incoming call is via the cellular interface and cellular update is disabled. Skipping Aux FW update.");
								// This break leaves the switch with the state still
								// PREPARE_TELEPROG and result unchanged.
								break;
							}
							
							// next state (connect to Aux VoIP)
							audState = AUD_STATE.ERROR;
							
					        // create and init new virtual TCL for VoIP
							ipacsTcl2 = new IpacsTransmissionControlLayer(this.logger,
								    "AutoUpdater[" + this.pos + "]: ",
									1,
									0, 
									this.ch1Info.auxChannel, 
									this.pos,
									this.clientAdress,
									this.clientPort,
									this.txBuffer,
									this.socketNo,
									this.packetInterface,
									this.ipacsTcl1,
									/*is native calling*/ auxFwUpdateIsCellularNative);
							
							if (!auxFwUpdateIsCellularNative) {
								log(0, "Attempting to connect to Aux VoIP processor on channel: " + ch1Info.auxChannel);
								result = this.connectSlave(ipacsTcl2, this.clientAdress);
								if (result == 0) {
									audState = AUD_STATE.PREPARE_AUX_FW_UPDATE_STEP2;
								}
							}
							else {
								// Native cellular updates connect no slave. The Aux processor is
								// checked and powered through ipacsTcl1 first, and the power
								// states resume at audNextState, so audNextState must be set
								// before entering CHK_DSP_POWER_STATUS.
								audNextState = AUD_STATE.PREPARE_AUX_FW_UPDATE_STEP2;
								audState = AUD_STATE.CHK_DSP_POWER_STATUS;
							}
						}
						else {
							log(0, "Target contains no VoIP processor. Skipping Aux FW update.");
						}
					}
				}

				break;
			case PREPARE_AUX_FW_UPDATE_STEP2:
				audState = AUD_STATE.PREPARE_NRF_FW_UPDATE;

				// find out Aux firmware version
				result = this.readGeneralInfo(ipacsTcl2, ch2Info, 1);
				if (result == 0) {
					ch2Info.legacyNode = false;
			        
					// For a ch1 hwType of 2561, a reported 4097 is replaced by 4098 before any
					// version check or update uses ch2Info.
					if (ch1Info.hwType == 2561 &&
							(ch2Info.hwType == 4097 || ch2Info.swType == 4097)) {
						log(0, "Note: Target is Careline 4G with incorrect VoIP hardware/software types. Emulating the correct info.");
						ch2Info.hwType = 4098;
						ch2Info.swType = 4098;
					}
					
					String infoText = "HW type: " + ch2Info.hwType;
					infoText += " SW type: " + ch2Info.swType;
					// The version holds three bytes, most significant first; 0x00010F is logged as
					// "0.1.15".
					int byte1 = (ch2Info.version >> 16) & 0xff;
					infoText += " SW ver: " + byte1 + ".";
					byte1 = (ch2Info.version >> 8) & 0xff;
					infoText += byte1 + ".";
					byte1 = (ch2Info.version) & 0xff;
					infoText += byte1;
					log(0, "VoIP processor hardware and software info: " + infoText);
				}
				else {
					// A failed info read is not an error. The node is taken as legacy with version
					// 0, so a native cellular update then fails the minimum check below.
					log(0, "Info request failed. SW is probably pre 0.1.15. Using default values.");
					ch2Info.legacyNode = true;
					ch2Info.hwType = 4097;
					ch2Info.swType = 4097;
					ch2Info.version = 0;
					result = 0;
				}
				
				// ch2Info takes its serial number from the main channel.
				ch2Info.serialNo = ch1Info.serialNo;
					
				// check min aux versions for native cellular firmware update
				if ((result == 0) && this.auxFwUpdateIsCellularNative) {
					// A result of 1 here skips the update without going to ERROR. The state stays
					// at PREPARE_NRF_FW_UPDATE and result stays 1 unless a later step overwrites
					// it.
					if (ch2Info.version < 523) {
						log(0, "Target Aux version (" + IpacsProtocolRoutines.verToString(ch2Info.version) + ") does not meet minimum version requirements for native cellular update (at least ver " + IpacsProtocolRoutines.verToString(523) + "). Skipping update.");
						result = 1;
					}
				}

				if (result == 0)
				{
					result = processAuxFWUpdate(ipacsTcl1, ipacsTcl2, this.params);
					if (result == 5)
						audState = AUD_STATE.DONE;
					else if (result == 0)
						audState = AUD_STATE.PREPARE_NRF_FW_UPDATE;
					else
						audState = AUD_STATE.ERROR;
				}
				break;
			case PREPARE_NRF_FW_UPDATE:
				audState = AUD_STATE.PREPARE_TELEPROG;

				if (this.params.enableAudNrfFWUpdate)
				{
					log(0, "Checking for nRF FW update...");

					int qualResult = qualificationHandler.targetQualification(2, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for nRF FW failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_NRF_FW_UPDATE;
					}

					if (audState == AUD_STATE.PREPARE_NRF_FW_UPDATE)
					{
						audState = AUD_STATE.PREPARE_TELEPROG;
						
						// A negative nrfNativeSwType counts as no nRF processor or no version
						// info. The branches below log which condition caused the skip.
						if (ch1Info.nrfNativeSwType >= 0 && (this.ch1Info.embeddedVoiceSessionFlags & 4) > 0) {
								
							// cellular update over Aux VoIP processor available?
							if (((this.ch1Info.callType & 1) != 0) && params.nrfCellularUpdateAllowed) {
								this.nrfFwUpdateIsCellular = true;
								log(0, "Note: nRF FW update will take place over the cellular interface.");
								if (ch1Info.hwType != 2561 || ((ch1Info.hwType == 2561 && (this.ch1Info.callType & 8) != 0))) {
									this.nrfFwUpdateIsCellularNative = true;
									log(0, "Note: nRF FW update will take place over the native cellular interface.");
								}
							}
	
							// block nRFFW update if call type is cellular and no cellular update is allowed
							if (((this.ch1Info.callType & 1) != 0) && (this.nrfFwUpdateIsCellular == false)) {
								log(0, "Target contains nRF processor and VoIP processor but incoming call is via the cellular interface and cellular update is disabled. Skipping nRF FW update.");
								break;
							}
							
							// next state (connect to Aux VoIP)
							audState = AUD_STATE.ERROR;
							
					        // create and init new virtual TCL for VoIP
							ipacsTcl2 = new IpacsTransmissionControlLayer(this.logger,
								    "AutoUpdater[" + this.pos + "]: ",
									1,
									0, 
									this.ch1Info.auxChannel, 
									this.pos,
									this.clientAdress,
									this.clientPort,
									this.txBuffer,
									this.socketNo,
									this.packetInterface,
									this.ipacsTcl1,
									/*is native calling*/ nrfFwUpdateIsCellularNative);
	
							if (!nrfFwUpdateIsCellularNative) {
								log(0, "Attempting to connect to Aux VoIP processor on channel: " + ch1Info.auxChannel);
								result = this.connectSlave(ipacsTcl2, this.clientAdress);
								if (result == 0) {
									audState = AUD_STATE.PREPARE_NRF_FW_UPDATE_STEP2;
								}
							}
							else {
								audNextState = AUD_STATE.PREPARE_NRF_FW_UPDATE_STEP2;
								audState = AUD_STATE.CHK_DSP_POWER_STATUS;
							}
						}
						else if ((this.ch1Info.embeddedVoiceSessionFlags & 4) == 0) {
							log(0, "Target contains no VoIP processor. Skipping nRF FW update.");
						}
						else {
							log(0, "Target contains no nRF processor or target nRF firmware version info not available. Skipping nRF FW update.");
						}
					}
				}
				break;
			case PREPARE_NRF_FW_UPDATE_STEP2:
				audState = AUD_STATE.PREPARE_TELEPROG;
				
				// find out Aux VoIP processor version
				result = this.readGeneralInfo(ipacsTcl2, ch2Info, 1);
				if (result == 0) {
					ch2Info.legacyNode = false;
			        
					if (ch1Info.hwType == 2561 &&
							(ch2Info.hwType == 4097 || ch2Info.swType == 4097)) {
						log(0, "Note: Target is Careline 4G with incorrect VoIP hardware/software types. Emulating the correct info.");
						ch2Info.hwType = 4098;
						ch2Info.swType = 4098;
					}
					
					String infoText = "HW type: " + ch2Info.hwType;
					infoText += " SW type: " + ch2Info.swType;
					int byte1 = (ch2Info.version >> 16) & 0xff;
					infoText += " SW ver: " + byte1 + ".";
					byte1 = (ch2Info.version >> 8) & 0xff;
					infoText += byte1 + ".";
					byte1 = (ch2Info.version) & 0xff;
					infoText += byte1;
					log(0, "VoIP processor hardware and software info: " + infoText);
				}
				else {
					log(0, "Info request failed. SW is probably pre 0.1.15. Using default values.");
					ch2Info.legacyNode = true;
					ch2Info.hwType = 4097;
					ch2Info.swType = 4097;
					ch2Info.version = 0;
					result = 0;
				}
				
				ch2Info.serialNo = ch1Info.serialNo;
					
				// check min aux versions for native cellular firmware update
				if ((result == 0) && this.nrfFwUpdateIsCellularNative) {
					if (ch2Info.version < 523) {
						log(0, "Target Aux version (" + IpacsProtocolRoutines.verToString(ch2Info.version) + ") does not meet minimum version requirements for native cellular update (at least ver " + IpacsProtocolRoutines.verToString(523) + "). Skipping update.");
						result = 1;
					}
				}
				
				if (result == 0)
				{
					result = processNrfFWUpdate(ipacsTcl1, ipacsTcl2, this.params);
					if (result == 5)
						audState = AUD_STATE.DONE;
					else if (result == 0)
						audState = AUD_STATE.PREPARE_TELEPROG;
					else
						audState = AUD_STATE.ERROR;
				}
				break;
			case CHK_DSP_POWER_STATUS:
				audState = AUD_STATE.ERROR;

				// first check for Aux processor power status
				log(0, "Checking Aux processor power status...");
				// Command 3 reads the power status into bootStat, and a bootStat[0] of 0 is taken
				// as powered off.
				result = bootControl(ipacsTcl, 3, 0x0, bootStat);
				if (result == 0)
				{
					if (bootStat[0] == 0)
					{
						log(0, "Aux processor was off. Powering up.");
						
						// set default boot mode
						log(1, "Setting Aux processor boot mode to: Default boot mode.");
						result = bootControl(ipacsTcl, 5, 0x0, bootStat);
						// Result 6 means the boot mode command is not implemented in the node. It
						// is accepted, and the power-up command then decides the result.
						if (result == 0 || result == 6) {
							if (result == 6)
								log(0, "Boot mode command not implemented in target node. Using default boot mode.");
							
							// power Aux up
							result = bootControl(ipacsTcl, 4, 0x1, bootStat);
						}

						if (result == 0) {
							sTimer1Set(45);
							log(0, "Waiting 45 seconds for Aux processor power up...");
							audState = AUD_STATE.WAIT_FOR_DSP_POWER;
						}
					}
					else
					{
						log(0, "Aux processor already powered on. Continuing with qualification.");
						audState = audNextState;
					}
				}
				break;
			case WAIT_FOR_DSP_POWER:
				// While sTimer1Flag stays true, each pass sleeps 100 ms. Once it is false the
				// status is read only once more, with no further retry.
				if (this.sTimer1Flag == false) {
					log(0, "Checking Aux processor power status...");
					result = bootControl(ipacsTcl, 3, 0x0, bootStat);
					if (result != 0) {
						audState = AUD_STATE.ERROR;
					}
					else {
						if (bootStat[0] == 0) {
							log(0, "Aux processor power up failed. Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else {
							log(0, "Aux processor powered on. Continuing with qualification.");
							audState = audNextState;
						}
					}
				}
				else {
					msDelay(100);
				}
				break;
			case PREPARE_TELEPROG:
				audState = AUD_STATE.PREPARE_REDIRECTION;

				if (this.params.enableAudTeleprog)
				{
					log(0, "Checking for Teleprog...");

					int qualResult = qualificationHandler.targetQualification(3, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for Teleprog failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_TELEPROG;
					}
	
					if (audState == AUD_STATE.PREPARE_TELEPROG) {
						result = processTeleProg(ipacsTcl1);
						// Teleprog treats 5 as plain success and carries on, unlike the firmware
						// steps.
						if (result == 5 || result == 0)
							audState = AUD_STATE.PREPARE_REDIRECTION;
						else
							audState = AUD_STATE.ERROR;
					}
				}
				break;
			case PREPARE_REDIRECTION:
				audState = AUD_STATE.DONE;

				if (this.params.enableAudRedirection)
				{
					log(0, "Checking for Redirection...");

					int qualResult = qualificationHandler.targetQualification(4, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for Redirection failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_REDIRECTION;
					}
	
					if (audState == AUD_STATE.PREPARE_REDIRECTION) {
						result = processRedirection(ipacsTcl1);
						if (result == 5)
							audState = AUD_STATE.DONE;
						else if (result == 0)
							audState = AUD_STATE.DONE;
						else
							audState = AUD_STATE.ERROR;
					}
				}
				break;
			case PREPARE_LOG_TRANSFER:
				audState = AUD_STATE.PREPARE_SPECIAL_ACTION;

				if (this.params.enableAudLogTransfer)
				{
					log(0, "Checking for Log Transfer...");

					int qualResult = qualificationHandler.targetQualification(5, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for Log Transfer failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_LOG_TRANSFER;
					}
	
					if (audState == AUD_STATE.PREPARE_LOG_TRANSFER) {
						result = processLogTransfer(ipacsTcl1);
						// As with Teleprog, 5 and 0 both continue to the special action.
						if (result == 5 || result == 0)
							audState = AUD_STATE.PREPARE_SPECIAL_ACTION;
						else
							audState = AUD_STATE.ERROR;
					}
				}
				break;					
			case PREPARE_SPECIAL_ACTION:

				if (this.params.enableAudSpecialAction)
				{
					log(0, "Checking for Special Action (attempt: " + (specialActionGuard + 1) + ")...");
					
					// Because of the post-increment, attempts 1 to 12 run qualification and the
					// 13th entry errors out. A qualResult of 0 returns here after every special
					// action, so only a value other than 0 or 1 moves on to the firmware updates.
					if (specialActionGuard++ < 12)
					{
						int qualResult = qualificationHandler.targetQualification(6, this.ch1Info, this.qualInfo);
						if (qualResult == 1) {
							log(0, "Qualification for Special Action failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (qualResult == 0) {
							audState = AUD_STATE.PREPARE_SPECIAL_ACTION;
						}
						else {
							// continue with the firmware updates
							audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;
						}
		
						if (audState == AUD_STATE.PREPARE_SPECIAL_ACTION) {
							result = processSpecialAction(ipacsTcl1);
							if (result == 5 || result == 0)
								audState = AUD_STATE.PREPARE_SPECIAL_ACTION;
							else
								audState = AUD_STATE.ERROR;
						}
					}
					else {
						log(0, "Error: Exceeded number of available attempts for special action qualification. Bailing out.");
						audState = AUD_STATE.ERROR;
					}
				}
				else {
					// skip Special Action
					
					// continue with the firmware updates
					audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;
				}
				break;
			case DONE:
				this.sessionRunning = false;
				break;
			case ERROR:
				log(0, "processIpacsAudSession(): Operation failed! Error code: " + result);
				this.sessionRunning = false;
				break;
			}					
		}
		
		// Result 5 comes from a firmware step ending the session early and counts as success.
		if ((result == 0) || (result == 5))
			result = 0;
		else if (result == 4)
			result = 4;
		else
			result = 1;
		
		return(result);
	}

}
