package velriLin;

import java.io.File;

/**
 * Protocol constants and data holders shared by the IPACS server, the client emulator and the
 * DSP client.
 *
 * Where the callers fix no concrete value (alarm type codes, voice command bytes, special action
 * names and ACL keywords, data sizes of the resource profiles), the values below were chosen to
 * keep every caller consistent: the alarm type and voice command tables are index-aligned pairs,
 * and each profile's data size leaves room for the 16 byte memory access header plus one
 * piggy-back byte above its read/write size.
 */
public class IpacsProtocolConstants
{
	public enum NODE_MODE { IPACS_MASTER, IPACS_SLAVE, IPACS_IDLE_SLAVE }

	// The server listens on these ports; a client tries them in this order.
	public static final int[] IPACS_PORTS = { 59065, 59294, 60425 };

	// Maximum data bytes of one frame, by resource profile 0..6.
	public static final int[] IPACS_MAX_DATA_SIZE = { 256, 512, 1024, 2048, 4096, 8192, 16384 };

	// Maximum data bytes of one memory read or write, by resource profile 0..6.
	public static final int[] IPACS_MAX_DATA_RW_SIZE = { 128, 256, 512, 1024, 2048, 4096, 8192 };

	// Logon password by logon level 1..9; index 0 is never read.
	public static final String[] AUTH_LOGON_PASS = { "", "<PASSWORD_1>", "<PASSWORD_2>", "<PASSWORD_3>",
			"<PASSWORD_4>", "<PASSWORD_5>", "<PASSWORD_6>", "<PASSWORD_7>", "<PASSWORD_8>", "<PASSWORD_9>" };

	// Alarm type codes. 49, 50 and 54 are categorized events, 16640 and up are extended codes.
	public static final int[] ALARMTYPE_VALUES = {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
		11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
		21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
		31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
		41, 42, 43, 44, 45, 46, 49, 50, 54, 16640 };

	public static final String[] ALARMTYPE_STRINGS = {
		"VOICE_ALARM", "VOICE_ALARM_2", "ALARM_3", "ALARM_4", "ALARM_5",
		"ALARM_6", "ALARM_7", "ALARM_8", "ALARM_9", "ALARM_10",
		"ALARM_11", "ALARM_12", "ALARM_13", "ONLINE_POLL", "TEST_ALARM",
		"ALARM_16", "ALARM_17", "ALARM_18", "ALARM_19", "ALARM_20",
		"ALARM_21", "ALARM_22", "ALARM_23", "ALARM_24", "ALARM_25",
		"ALARM_26", "CALL_CANCELLED", "ALARM_28", "ALARM_29", "ALARM_30",
		"ALARM_31", "ALARM_32", "ALARM_33", "ALARM_34", "ALARM_35",
		"ALARM_36", "ALARM_37", "ALARM_38", "ALARM_39", "ALARM_40",
		"ALARM_41", "ALARM_42", "ALARM_43", "ALARM_44", "ALARM_45",
		"ONLINE_UPDATE", "CATEGORIZED_49", "CATEGORIZED_50", "CATEGORIZED_54", "EXTENDED_16640" };

	// Voice session commands (message 36), index-aligned with VOICE_COM_STRINGS.
	public static final int[] VOICE_COM_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

	public static final String[] VOICE_COM_STRINGS = {
		"MUTE", "FULL_DUPLEX", "HALF_DUPLEX", "LISTEN", "SPEAK", "VOLUME_UP", "VOLUME_DOWN",
		"MIC_UP", "MIC_DOWN", "HOLD", "CLEAR_DOWN", "RESUME", "CONVERSATION_BEGINS" };

	// Special action modes 0..11; 11 is no action.
	public static final String[] specialActionModeChoices = {
		"Log connection", "Program online poll", "Program online poll (fast reload)", "Disable BF copy",
		"Program ping", "Program SCAIP", "Program bytes", "Handle supercap", "Reset supercap",
		"Program ping forced", "Program 4G field trials", "None" };

	// ACL action keyword of each special action mode.
	public static final String[] SAC_COMMANDS = {
		"sac_log_connection", "sac_program_online", "sac_program_online_fast", "sac_disable_bf_copy",
		"sac_program_ping", "sac_program_scaip", "sac_program_bytes", "sac_handle_supercap",
		"sac_reset_supercap", "sac_program_ping_forced", "sac_program_4g_field_trials", "sac_none" };

	/**
	 * What the server has read of a target: identity, configuration, status and cellular info.
	 */
	public static class TargetInfo
	{
		public int hwType, swType, version, resProfile, secProfile, callType;
		public int embeddedVoiceSessionFlags, callbackFlags, dialOutFlags, auxChannel, configHash;
		public int medicalAlarmProtocol, testAlarmProtocol, testAlarmInterval, onlinePollInterval;
		public int testAlarmTimerValue, onlinePollTimerValue, onlinePingInterval, onlinePingTimerValue;
		public int powerMode, batteryLevel, batteryLowLevel, chargeTimer, resetDetectedFlag, resetTime;
		public int deviceRSSIIndicator, deviceLegacyRSSIVal, tasspFeatureLevel, currentEventType;
		public int nrfNativeSwType, nrfHwType, nrfSwType, nrfVersion;
		public int deviceCellAct, deviceCellRssiIndicator, deviceCellModemType, deviceCellRssi, deviceCellQoS;
		public int deviceCellMcc, deviceCellMnc, deviceCellLacTac, deviceCellPhyCid, deviceCellBand;
		public long deviceCellCid;
		public String serialNo, apn, deviceIMSI, deviceIMEI, medicalReceiver, medicalAlarmCode;
		public String testAlarmReceiver, testAlarmCode;
		// Never read from the target, compared with the ACL's customer and district fields.
		public String customer = "", district = "";
		public boolean extendedConfig, hwBaseRL78, legacyNode, updateFlag;
	}

	/**
	 * The actions qualified for a target and the files they use.
	 */
	public static class QualInfo
	{
		public boolean mainFwFound, auxFwFound, nrfFwFound, teleprogFound, mainFwAllowChange;
		public boolean redirectionEnabled, logTransferEnabled, specialActionEnabled;
		public int mainFwUpdateMode, auxFwUpdateMode, nrfFwUpdateMode, teleProgMode, specialActionMode;
		public int nrfFwAreaUpdateCtrl;
		public int hwTypeMain, swTypeMain, versionMain, hwTypeAux, swTypeAux, versionAux;
		public int hwTypeNrf, swTypeNrf, versionNrf;
		public int nrfFwSizeGz, nrfFwSizeTar, nrfFwSizeBoot, nrfFwSizeSdev, nrfFwSizeApp;
		public int nrfFwCsumGz, nrfFwCsumTar, nrfFwCsumBoot, nrfFwCsumSdev, nrfFwCsumApp;
		public String mainFwDir, auxFwDir, nrfFwDir, teleProgReadDir, teleProgWriteDir, logTransferDir;
		public String redirectionAddress;
		public String nrfFwNameGz, nrfFwNameTar, nrfFwNameBoot, nrfFwNameSdev, nrfFwNameApp;
		public File mainFwFile, auxFwFile, nrfFwFile, teleProgReadFile, teleProgWriteFile, teleProgWriteFileOld;
		public File logTransferFile;
		public boolean[] sacModeFlags = new boolean[12];
	}
}
