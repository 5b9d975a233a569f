package velriLin;

import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class IpacsAutoUpdater implements ActionListener {	

	/******************************************************************************
	 **                             Local Data Types                             **
	 ******************************************************************************/

		
	// States of the AFU firmware update
	private enum AFU_STATE {
		INIT,
		CHECK_AUD_STATUS,
		INITIATE_FW_UPDATE,
		RESUME_FW_UPDATE,
		START_FW_UPDATE,
		PROCESS_FW_UPDATE,
		INIT_CSUM_CALC,
		CHK_CSUM_CALC,
		WRITE_DONE,
		INIT_UPDATE_REPORT,
		ABORT_AUD,
		ERROR,
		DONE
	}        

	// States of the AUD session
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
	
	// States of the main firmware update (MFU)
	private enum MFU_STATE {
		INIT,
		CHECK_HW_SUPPORT,
		CHECK_AUD_STATUS,
		INITIATE_FW_UPDATE,
		RESUME_FW_UPDATE,
		START_FW_UPDATE,
		PROCESS_FW_UPDATE,
		INIT_TARGET_RESET,
		ABORT_AUD,
		ERROR,
		DONE
	}
	
	// States of the firmware verification (VFW)
	private enum VFW_STATE {
		INIT,
		DISPATCH,
		CHK_FILE_SIZE,
		ERROR,
		DONE
	}	

	/******************************************************************************
	 **                                Audit Data                                **
	 ******************************************************************************/
	
	private IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo(); // Used to store all the information collected from target
	private IpacsProtocolConstants.TargetInfo ch2Info = new IpacsProtocolConstants.TargetInfo(); // Used to store all the information collected from target

	private int pos; // Which instance of this object is this?

	private IpacsLogger logger;
	
	// AUD logging state:	
	private BufferedWriter audLogStream;
	private boolean audLoggingEnabled;
	private int audLoggingLevel;
	private File audLoggingFile;
	private String audLogFilename;


	/******************************************************************************
	 **                                 Helpers                                  **
	 ******************************************************************************/

	// Compares the three version bytes, most significant first. Returns 3, 2 or 1 for the
	// first byte where ver2 is greater (mode 1) or smaller (other modes) than ver1, else 0.
	private int compareVersionBytes(int mode, int ver1, int ver2) {
		int result = 0;
		// The loop stops at the first byte that sets a result. For example, in mode 1, versions
		// differing only in the least significant byte give 1, and a greater top byte gives 3
		// whatever follows.
		for (int i = 0; i < 3 && result == 0; i++) {
			// Masking to 0xff and widening to char makes each byte compare as unsigned 0..255, so
			// a byte of 0x80 counts as greater than 0x7f.
			char byte1 = (char) (IpacsProtocolRoutines.itob(ver1, 2 - i) & 0xff);
			char byte2 = (char) (IpacsProtocolRoutines.itob(ver2, 2 - i) & 0xff);
			if (mode == 1) {
				if (byte2 > byte1) {
					result = 3 - i;
				}
			} else if (byte2 < byte1) {
				result = 3 - i;
			}
		}
		return result;
	}


	// Converts to minutes: values from 201 are days (value - 200, at most 45), lower values are hours.
	private int convertFromHoursOrDays(int param) {
		int minutes;
		// Worked values: 200 gives 12000 minutes (200 hours), 201 gives 1440 (one day), and 250 is
		// capped at 45 days, giving 64800.
		if (param >= 201) {
			param -= 200;
			if (param > 45) {
				param = 45;
			}
			minutes = param * 1440;
		} else {
			minutes = param * 60;
		}
		return minutes;
	}


	private void msDelay(long ms) {
		try {
			// An interrupt ends the delay early and is only logged; the caller carries on as if
			// the full time had passed.
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			log(0, "Error - msDelay() terminated prematurely due to interruption.");
		}
	}


	private boolean startAudLogging(File audLogDir, String audLogFileName, int logLevel) {

		boolean result = false;

		boolean dirReady = checkAndCreateDir(audLogDir);

		if (!dirReady) {
			log(0, "Error when creating AUD logging directory. Bailing out.");
		} else {
			audLoggingFile = new File(audLogDir, audLogFileName);
			try {
				// The file is opened in append mode, so earlier sessions to the same file are
				// kept. Logging is enabled only once the writer exists.
				audLogStream = new BufferedWriter(new FileWriter(audLoggingFile, true));
				audLoggingEnabled = true;
				audLoggingLevel = logLevel;
				result = true;
				// Logged after enabling, so this message also reaches the file when the level
				// allows it.
				log(0, "Started target specific AUD logging to file: " + audLogFileName);
			}
			catch (Exception e) {
				log(0, "Error creating AUD log file: " + audLoggingFile.getName() + ". Error message: " + e.getMessage());
			}
		}

		return result;
	}


	private void stopAudLogging() {

		if (audLoggingEnabled) {

			// Logged while still enabled, so the stop message lands in the file before the
			// trailer.
			log(0, "Stopping target specific AUD logging: " + audLogFilename);

			// Disabled before writing the trailer, so error logging from the catch below never
			// writes to a stream that is closing or closed.
			audLoggingEnabled = false;
			try {
				audLogStream.write("\r\n");		
				audLogStream.write(
						";--------------------------------------------------------------------------------------------------------------------------------\r\n");
				audLogStream.write("\r\n");
				audLogStream.close();
			}
			catch (Exception e) {
				log(0, "Error closing AUD log file: " + audLoggingFile.getName() + ". Error message: " + e.getMessage());

			}		
		}
	}
	

	private void log(int level, String message) {
		logger.log(level, "AutoUpdater["+pos+"]: "+message);
		
		// If AUD logging is started on target specific level, log to file (if required level is reached):
		if (audLoggingEnabled && level <= audLoggingLevel) {

			Calendar cal = Calendar.getInstance();
			// A new formatter per call means no formatter instance is shared between calls.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String totStr = sdf.format(cal.getTime());
			totStr += ": ";
			totStr += level;
			totStr += "-";
			totStr += message;

			try {
				audLogStream.write(totStr+"\r\n");
				// Flushed on every line, so the file stays current if the process stops without
				// stopAudLogging().
				audLogStream.flush();
			} catch (Exception e) {
				// Report to the main logger only, so a failing AUD log file does not recurse
				logger.log(0, "AutoUpdater["+pos+"]: "
						+ "Error when writing to AUD log file: " 
						+ audLoggingFile.getName() + 
						". Error message: " + e.getMessage());
			}
		}
	}
	
	private String createDeviceInfoStr() {
		// Comma separated list of the information collected from the target
		String info = "";
		info += ch1Info.hwType + ",";
		info += ch1Info.swType + ",";
		info += IpacsProtocolRoutines.verToString(ch1Info.version) + ",";
		info += ch2Info.hwType + ",";
		info += ch2Info.swType + ",";
		info += IpacsProtocolRoutines.verToString(ch2Info.version) + ",";
		info += ch1Info.medicalReceiver + ",";
		info += ch1Info.medicalAlarmCode + ",";
		info += ch1Info.medicalAlarmProtocol + ",";
		info += ch1Info.testAlarmReceiver + ",";
		info += ch1Info.testAlarmCode + ",";
		info += ch1Info.testAlarmProtocol + ",";
		info += ch1Info.apn + ",";
		info += ch1Info.deviceIMSI + ",";
		info += ch1Info.deviceIMEI + ",";
		info += ch1Info.deviceRSSIIndicator + ",";
		info += ch1Info.deviceLegacyRSSIVal + ",";
		info += ch1Info.testAlarmInterval + ",";
		info += ch1Info.onlinePollInterval + ",";
		info += ch1Info.testAlarmTimerValue + ",";
		info += ch1Info.onlinePollTimerValue + ",";
		info += ch1Info.callType + ",";
		info += ch1Info.onlinePingInterval + ",";
		info += ch1Info.onlinePingTimerValue + ",";
		info += ch1Info.powerMode + ",";
		info += ch1Info.batteryLevel + ",";
		info += ch1Info.batteryLowLevel + ",";
		info += ch1Info.chargeTimer + ",";
		info += ch1Info.resetDetectedFlag + ",";
		info += ch1Info.resetTime + ",";
		info += ch1Info.nrfNativeSwType + ",";
		info += ch1Info.nrfSwType + ",";
		info += ch1Info.nrfHwType + ",";
		info += ch1Info.nrfVersion + ",";
		info += ch1Info.deviceCellAct + ",";
		info += ch1Info.deviceCellModemType + ",";
		info += ch1Info.deviceCellRssi + ",";
		info += ch1Info.deviceCellQoS + ",";
		info += ch1Info.deviceCellMcc + ",";
		info += ch1Info.deviceCellMnc + ",";
		info += ch1Info.deviceCellLacTac + ",";
		info += ch1Info.deviceCellCid + ",";
		info += ch1Info.deviceCellPhyCid + ",";
		info += ch1Info.deviceCellBand;
		return info;
	}
	
	private void audLog(String ser, String mode, int type, int res, 
			String deviceInfo, String extraInfo, String detail) {
		// Column order differs from the parameter order: extraInfo and detail come before
		// deviceInfo, which is last because it holds its own commas.
		logger.audLog(ser+","+
				mode+","+
				type+","+
				res+","+ 
				extraInfo+","+ 
				detail+","+
				deviceInfo);
	}

}
