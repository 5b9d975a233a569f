/*
 * Decides, for one qualification mode at a time, what action a device should get. It scans a
 * line-based ACL file and then resolves the firmware, teleprog, log or redirection paths under the
 * configured parent directory. targetQualification picks the mode, and scanAclFile opens
 * acl-begin/acl.txt and passes each cleaned line to scanAclString. scanAclString tests ten
 * comma-separated fields against the device info through compareAclString and, on a match, writes
 * the chosen action into the QualInfo. The first matching line wins and ends the scan. The reader
 * opened by openAclFile is kept in a field that readAclFile and closeAclFile also use, so scans on
 * one instance must not overlap.
 */
package velriLin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

// This class is responsible for qualifying target and determining
// the required actions (e.g. update)
public class IpacsAudTargetQualification {
	
	private IpacsLogger logger;
	private IpacsServerParameters params;
	/**
	 * Looks up firmware files inside a mode's directory; its log prefix carries the same position
	 * number that log() uses.
	 */
	private IpacsFileHandler fileHandler;
	/**
	 * Reader for the ACL file being scanned; openAclFile sets it, scanAclFile closes it at the end
	 * of each scan, and it is left pointing at that closed reader.
	 */
	private BufferedReader aclBufferedStream;
	/**
	 * Position number shown in every log prefix; scanAclFile has a local of the same name that
	 * holds the comment delimiter index instead.
	 */
	private int pos;
	/**
	 * Status codes shared by all methods; targetQualification itself only ever returns RES_OK,
	 * RES_ERROR or RES_FILE_MISSING.
	 */
	private final int RES_OK             = 0;
	private final int RES_ERROR          = 1;
	/**
	 * Returned by openAclFile when the ACL file does not exist, and by targetQualification when no
	 * ACL line matched.
	 */
	private final int RES_FILE_MISSING   = 2;
	/**
	 * Means a line or field does not apply to the device; scanAclFile treats it as "try the next
	 * line", not as an error.
	 */
	private final int RES_NO_MATCH       = 3;
	/**
	 * Used only inside compareAclString as the undecided state that keeps its loop running.
	 */
	private final int RES_NONE           = 0xFF;
	
	/**
	 * Stores the shared logger and parameters; nothing is read from disk until targetQualification
	 * runs.
	 */
	public IpacsAudTargetQualification(IpacsLogger logger, IpacsServerParameters params, int pos)
	{
		this.logger = logger;
		this.params = params;
		this.fileHandler = new IpacsFileHandler(logger, "IpacsAudTargetQualification[" +
				pos + "]:");
		this.pos = pos;
	}
	
	/**
	 * Runs one qualification for the device in ch1Info and fills qualInfo. qualMode 0 is main
	 * firmware, 1 aux firmware, 2 nRF firmware, 3 teleprog, 4 redirection, 5 log transfer and 6
	 * special action; any other value gives RES_ERROR. Each mode rescans the same ACL file from
	 * its start. RES_OK means a line matched, and RES_FILE_MISSING means no line matched.
	 * RES_ERROR covers a missing or unreadable ACL file, a malformed line, or a missing firmware
	 * file or invalid file name after a match.
	 */
	public int targetQualification(int qualMode, IpacsProtocolConstants.TargetInfo ch1Info,
			IpacsProtocolConstants.QualInfo qualInfo) {
		int result = RES_OK;
		// Only these four found flags are cleared up front; redirection and log-transfer flags are
		// cleared inside their own cases, and other QualInfo fields keep earlier values unless a
		// matching line overwrites them.
		qualInfo.mainFwFound = false;
		qualInfo.auxFwFound  = false;
		qualInfo.teleprogFound = false;
		qualInfo.nrfFwFound  = false;
		
		switch(qualMode) {
		case 0: {
			log(0, "Executing main FW qualification for target: " + 
								ch1Info.serialNo + " HW type: " + ch1Info.hwType + " SW type: " +
								ch1Info.swType + " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
			// Every mode reads the same file, <audFilesParentDir>/acl-begin/acl.txt.
			File aclFile = new File(new File(params.audFilesParentDir, "acl-begin"), "acl.txt");
			int stat = scanAclFile(aclFile, 0, ch1Info, qualInfo); 
			// A scan with no matching line is reported to the caller as RES_FILE_MISSING; a truly
			// missing ACL file comes back as RES_FILE_MISSING from scanAclFile, reaches the final
			// else and becomes RES_ERROR.
			if(stat == RES_NO_MATCH) {
				result = RES_FILE_MISSING;
				log(0, "No match in ACL files. Skipping main FW update.");
			} else if(stat == RES_OK) {
				
				// By now scanAclString has set mainFwUpdateMode, and possibly mainFwAllowChange;
				// the flag is set first and cleared below when the hardware/software pair has no
				// directory.
				qualInfo.mainFwFound = true;
				
				// The directory depends on the exact hwType and swType pair; for example, hwType
				// 1281 with swType 1293 gives main-fw-ip-gsm-dk. An unlisted pair clears
				// mainFwFound but leaves the result RES_OK, so the caller gets success with
				// nothing to update.
				if(ch1Info.hwType == 769) {
					if(ch1Info.swType == 769) {
						qualInfo.mainFwDir = "main-fw-gsm-std";
					} else if(ch1Info.swType == 779) {
						qualInfo.mainFwDir = "main-fw-gsm-ascom";
					} else if(ch1Info.swType == 777) {
						qualInfo.mainFwDir = "main-fw-gsm-france";
					} else if(ch1Info.swType == 778) {
						qualInfo.mainFwDir = "main-fw-gsm-spain";
					} else if(ch1Info.swType == 770) {
						qualInfo.mainFwDir = "main-fw-gsm-tma";
					} else if(ch1Info.swType == 776) {
						qualInfo.mainFwDir = "main-fw-gsm-uk";
					} else {
						qualInfo.mainFwFound = false;
					}
				} else if((ch1Info.hwType == 1025) && 
						(ch1Info.swType == 1025)) {
					qualInfo.mainFwDir = "main-fw-ip";
				} else if(ch1Info.hwType == 1281) {
					if(ch1Info.swType == 1281) {
						qualInfo.mainFwDir = "main-fw-ip-gsm";
					} else if(ch1Info.swType == 1293) {
						qualInfo.mainFwDir = "main-fw-ip-gsm-dk";
					} else if(ch1Info.swType == 1294) {
						qualInfo.mainFwDir = "main-fw-ip-gsm-stt";
					} else {
						qualInfo.mainFwFound = false;
					}
				} else if((ch1Info.hwType == 2049) && 
						(ch1Info.swType == 2049)) {
					qualInfo.mainFwDir = "main-fw-ip-r2";
				} else if(ch1Info.hwType == 2305) {
					if(ch1Info.swType == 2305) {
						qualInfo.mainFwDir = "main-fw-ip-gsm-r2";
					} else if(ch1Info.swType == 2317) {
						qualInfo.mainFwDir = "main-fw-ip-gsm-r2-dk";
					} else if(ch1Info.swType == 2318) {
						qualInfo.mainFwDir = "main-fw-ip-gsm-r2-stt";
					} else {
						qualInfo.mainFwFound = false;
					}
				} else if(ch1Info.hwType == 2561) {
					if(ch1Info.swType == 2561) {
						qualInfo.mainFwDir = "main-fw-ip-4g-r1";
					} else {
						qualInfo.mainFwFound = false;
					}
				} else if(ch1Info.hwType == 2817) {
					if(ch1Info.swType == 2817) {
						qualInfo.mainFwDir = "main-fw-ip-4g-r2";
					} else {
						qualInfo.mainFwFound = false;
					}
				} else {
					qualInfo.mainFwFound = false;
				}

				if(qualInfo.mainFwFound) {
					File path = new File(params.audFilesParentDir, qualInfo.mainFwDir);
					
					// fileIterator is given the directory and the .sfd extension, and a null
					// return is treated as no firmware file present.
					qualInfo.mainFwFile = fileHandler.fileIterator(path, ".sfd");

	    			// Check that main fw file was found
	    			if(qualInfo.mainFwFile == null) {
	    				
	    				log(0, "No main firmware file found in directory: " + path.getPath() + ". Skipping main FW update.");
	    				
	    				// Reset flag.
		    			qualInfo.mainFwFound = false;
		    			// A matched ACL line with no firmware file is an error, unlike an unlisted
		    			// device type, which is not.
		    			result = RES_ERROR;
					}
				}
				
				if(qualInfo.mainFwFound) {
					log(0, "Main firmware found for update: " +
										qualInfo.mainFwFile.getName() + " Update mode: " +
										qualInfo.mainFwUpdateMode);
				} else {
					log(0, "No main firmware found for update.");
				}
			} else {
				result = RES_ERROR;
				log(0, "Main FW qualification failed. Bailing out.");
			}
			break;
		}
		case 1: {
			log(0, "Executing AUX FW qualification for target: " + 
									ch1Info.serialNo + " HW type: " + ch1Info.hwType + " SW type: " +
									ch1Info.swType + " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
			File aclFile = new File(new File(params.audFilesParentDir, "acl-begin"), "acl.txt");
			int stat = scanAclFile(aclFile, 1, ch1Info, qualInfo); 
			if(stat == RES_NO_MATCH) {
				// No matching ACL line. Not an error.
				result = RES_FILE_MISSING;
				log(0, "No match in ACL files. Skipping Aux FW update.");
			} else if(stat == RES_OK) {
				// Aux firmware depends only on hwType: 1025, 1281, 2049 and 2305 share aux-fw,
				// while 2561 and 2817 each have their own directory.
				if(ch1Info.hwType == 1025) {
					qualInfo.auxFwFound = true;
					qualInfo.auxFwDir = "aux-fw";
				} else if(ch1Info.hwType == 1281) {
					qualInfo.auxFwFound = true;
					qualInfo.auxFwDir = "aux-fw";
				} else if(ch1Info.hwType == 2049) {
					qualInfo.auxFwFound = true;
					qualInfo.auxFwDir = "aux-fw";
				} else if(ch1Info.hwType == 2305) {
					qualInfo.auxFwFound = true;
					qualInfo.auxFwDir = "aux-fw";
				} else if(ch1Info.hwType == 2561) {
					qualInfo.auxFwFound = true;
					qualInfo.auxFwDir = "aux-fw-r2";
				} else if(ch1Info.hwType == 2817) {
					qualInfo.auxFwFound = true;
					qualInfo.auxFwDir = "aux-fw-r3";
				} else {
					qualInfo.auxFwFound = false;
				}
				if(qualInfo.auxFwFound) {
					File path = new File(params.audFilesParentDir, qualInfo.auxFwDir);
					// Aux firmware is looked up with the .bin extension.
					qualInfo.auxFwFile = fileHandler.fileIterator(path, ".bin");
					
	    			// Check that aux fw file was found
	    			if(qualInfo.auxFwFile == null) {
	    				
	    				log(0, "No aux firmware file found in directory: " + path.getPath() + ". Skipping aux FW update.");
	    				
	    				// Reset flag.
		    			qualInfo.auxFwFound = false;
		    			result = RES_ERROR;
					}
				}
				if(qualInfo.auxFwFound) {
					log(0, "Aux firmware found for update: " +
										qualInfo.auxFwFile.getName() + " Update mode: " +
										qualInfo.auxFwUpdateMode);
				} else {
					log(0, "No aux firmware found for update.");
				}
			} else {
				result = RES_ERROR;
				log(0, "Aux FW qualification failed. Bailing out.");
			}
			break;
		}
		case 2: {
			log(0, "Executing nRF FW qualification for target: " + 
									ch1Info.serialNo + " HW type: " + ch1Info.hwType + " SW type: " +
									ch1Info.swType + " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
			File aclFile = new File(new File(params.audFilesParentDir, "acl-begin"), "acl.txt");
			int stat = scanAclFile(aclFile, 2, ch1Info, qualInfo); 
			if(stat == RES_NO_MATCH) {
				// No matching ACL line. Not an error.
				result = RES_FILE_MISSING;
				log(0, "No match in ACL files. Skipping nRF FW update.");
			} else if(stat == RES_OK) {
				// Only four hwType values have nRF firmware; 1025 and 1281, which do have aux
				// firmware, fall to the else branch here.
				if(ch1Info.hwType == 2049) {
					qualInfo.nrfFwFound = true;
					qualInfo.nrfFwDir = "nrf-fw";
				} else if(ch1Info.hwType == 2305) {
					qualInfo.nrfFwFound = true;
					qualInfo.nrfFwDir = "nrf-fw";
				} else if(ch1Info.hwType == 2561) {
					qualInfo.nrfFwFound = true;
					qualInfo.nrfFwDir = "nrf-fw";
				} else if(ch1Info.hwType == 2817) {
					qualInfo.nrfFwFound = true;
					qualInfo.nrfFwDir = "nrf-fw-r2";
				} else {
					qualInfo.nrfFwFound = false;
				}
				if(qualInfo.nrfFwFound) {
					File path = new File(params.audFilesParentDir, qualInfo.nrfFwDir);
					// nRF images are looked up with the .gz extension.
					qualInfo.nrfFwFile = fileHandler.fileIterator(path, ".gz");
					
	    			// Check that nRF fw file was found
	    			if(qualInfo.nrfFwFile == null) {
	    				
	    				log(0, "No nRF firmware file found in directory: " + path.getPath() + ". Skipping nRF FW update.");
	    				
	    				// Reset flag.
		    			qualInfo.nrfFwFound = false;
		    			result = RES_ERROR;
					}
				}
				if(qualInfo.nrfFwFound) {
					log(0, "nRF firmware found for update: " +
										qualInfo.nrfFwFile.getName() + " Update mode: " +
										qualInfo.nrfFwUpdateMode);
				} else {
					log(0, "No nRF firmware found for update.");
				}
			} else {
				result = RES_ERROR;
				log(0, "nRF FW qualification failed. Bailing out.");
			}
			break;
		}
		case 3: {
			log(0, "Executing Teleprog qualification for target: " + 
								ch1Info.serialNo + " HW type: " + ch1Info.hwType + " SW type: " +
								ch1Info.swType + " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
			File aclFile = new File(new File(params.audFilesParentDir, "acl-begin"), "acl.txt");
			int stat = scanAclFile(aclFile, 3, ch1Info, qualInfo); 
			if(stat == RES_NO_MATCH) {
				result = RES_FILE_MISSING;
				log(0, "No match in ACL files. Skipping Teleprog.");
			} else if(stat == RES_OK) {
				
				// The read, write and backup names are built from the serial number; for example,
				// serial 123 gives teleprog-reads/read-123.bin, teleprog-jobs/write-123.bin and
				// teleprog-jobs/write-123.old.
				qualInfo.teleProgReadDir = "teleprog-reads";
				qualInfo.teleProgReadFile = new File(new File(params.audFilesParentDir, qualInfo.teleProgReadDir),
									"read-" +  
									ch1Info.serialNo + ".bin");
				
				// Prepare teleprog directory and file names for write
				qualInfo.teleProgWriteDir = "teleprog-jobs";
				qualInfo.teleProgWriteFile = new File(new File(params.audFilesParentDir, qualInfo.teleProgWriteDir),
									"write-" +  
									ch1Info.serialNo + ".bin");
				qualInfo.teleProgWriteFileOld = new File(new File(params.audFilesParentDir, qualInfo.teleProgWriteDir),
						"write-" +  
						ch1Info.serialNo + ".old");
				
				// Because the serial number becomes part of a path, each name must resolve to a
				// file strictly inside its own directory. For example, serial x/../../y gives
				// read-x/../../y.bin, which resolves above teleprog-reads and fails, so the case
				// ends early with RES_ERROR.
				if(!isFileInDir(qualInfo.teleProgReadFile, qualInfo.teleProgReadDir) ||
						!isFileInDir(qualInfo.teleProgWriteFile, qualInfo.teleProgWriteDir) ||
						!isFileInDir(qualInfo.teleProgWriteFileOld, qualInfo.teleProgWriteDir)) {
					log(0, "Invalid serial number for teleprog file names: " + ch1Info.serialNo +
								". Teleprog qualification failed. Bailing out.");
					// teleProgMode is cleared along with teleprogFound, so after this failure
					// qualInfo shows neither a read nor a write.
					qualInfo.teleProgMode = 0;
					qualInfo.teleprogFound = false;
					result = RES_ERROR;
					break;
				}
				
				// teleProgMode comes from the matching line's action field: 1 is read, 2 is write
				// and 3 is both, or it is the menu value when the line says tep_menu_ctrl.
				if((qualInfo.teleProgMode == 1) ||
						(qualInfo.teleProgMode == 3)) {
					// Teleprogramming read
					log(0, "Teleprog read enabled. Teleprog will be saved to: " +
										qualInfo.teleProgReadFile.getName());
				}
				
				// Teleprogramming write
				qualInfo.teleprogFound = false;
				// teleprogFound reports only the write side. It becomes true only when the mode
				// asks for a write and write-<serial>.bin exists as a regular file; a read alone
				// leaves it false.
				if((qualInfo.teleProgMode == 2) ||
						(qualInfo.teleProgMode == 3)) {
					if(qualInfo.teleProgWriteFile.exists() && qualInfo.teleProgWriteFile.isFile()) {
						log(0, "Teleprog write enabled. Teleprog will be written from file: " +
								qualInfo.teleProgWriteFile.getName());
						qualInfo.teleprogFound = true;
					} else {
						log(0, "Teleprog write enabled but no valid file exists. Skipping write.");
					}
				}
			} else {
				result = RES_ERROR;
				log(0, "Teleprog qualification failed. Bailing out.");
			}
			break;
		}
		case 4: {
			log(0, "Executing Redirection qualification for target: " + 
								ch1Info.serialNo + " HW type: " + ch1Info.hwType + " SW type: " +
								ch1Info.swType + " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
			// Cleared before the scan, so only a matching redir= line can turn it on.
			qualInfo.redirectionEnabled = false;
			File aclFile = new File(new File(params.audFilesParentDir, "acl-begin"), "acl.txt");
			int stat = scanAclFile(aclFile, 4, ch1Info, qualInfo); 
			if(stat == RES_NO_MATCH) {
				result = RES_FILE_MISSING;
				log(0, "No match in ACL files. Skipping Redirection.");
			} else if(stat == RES_OK) {
				if(qualInfo.redirectionEnabled) {
					// The address taken from the ACL line must be 1 to 48 characters long; it
					// arrives lowercased, with all whitespace already stripped by the scanning
					// steps.
					if(qualInfo.redirectionAddress.length() == 0 ||
							qualInfo.redirectionAddress.length() > 48) {
						log(0, "Invalid length: " + qualInfo.redirectionAddress.length() +
									" of redirection address: " + qualInfo.redirectionAddress + ". Skipping redirection.");
						// An invalid address only disables redirection; the result stays RES_OK.
						qualInfo.redirectionEnabled = false;
					} else {
						log(0, "Redirection enabled. Target will be redirected to: " +
													qualInfo.redirectionAddress);
					}
				} else {
					log(0, "No Redirection scheduled.");
				}
			} else {
				result = RES_ERROR;
				log(0, "Redirection qualification failed. Bailing out.");
			}
			break;
		}
		case 5: {
			log(0, "Executing Log Transfer qualification for target: " + 
								ch1Info.serialNo + " HW type: " + ch1Info.hwType + " SW type: " +
								ch1Info.swType + " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
			// Cleared before the scan so that an ltf_ line, or the menu value it selects, decides
			// the outcome.
			qualInfo.logTransferEnabled = false;
			File aclFile = new File(new File(params.audFilesParentDir, "acl-begin"), "acl.txt");
			int stat = scanAclFile(aclFile, 5, ch1Info, qualInfo); 
			if(stat == RES_NO_MATCH) {
				result = RES_FILE_MISSING;
				log(0, "No match in ACL files. Skipping Log Transfer.");
			} else if(stat == RES_OK) {
				if(qualInfo.logTransferEnabled) {
					// Enabled - setup variables
					
					qualInfo.logTransferDir = "log-transfers";
					// The log file path is log-transfers/log-<serial>.bin, checked against its
					// directory in the same way as the teleprog names.
					qualInfo.logTransferFile = new File(new File(params.audFilesParentDir, qualInfo.logTransferDir),
										"log-" +  
										ch1Info.serialNo + ".bin");

					if(!isFileInDir(qualInfo.logTransferFile, qualInfo.logTransferDir)) {
						log(0, "Invalid serial number for log file name: " + ch1Info.serialNo +
									". Log transfer qualification failed. Bailing out.");
						qualInfo.logTransferEnabled = false;
						// Unlike an invalid redirection address, an unusable log file name makes
						// the whole qualification fail.
						result = RES_ERROR;
					} else {
						log(0, "Log transfer enabled. Log will be saved to: " +
											qualInfo.logTransferFile.getName());
					}
				} else {
					log(0, "No Log Transfer scheduled.");
				}
			} else {
				result = RES_ERROR;
				log(0, "Log transfer qualification failed. Bailing out.");
			}
			break;
		}
		case 6: {
			log(0, "Executing Special Action qualification for target: " + 
								ch1Info.serialNo + " HW type: " + ch1Info.hwType + " SW type: " +
								ch1Info.swType + " Version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
			File aclFile = new File(new File(params.audFilesParentDir, "acl-begin"), "acl.txt");
			int stat = scanAclFile(aclFile, 6, ch1Info, qualInfo); 
			if(stat == RES_NO_MATCH) {
				result = RES_FILE_MISSING;
				log(0, "No match in ACL files. Skipping Special Action.");
			} else if(stat == RES_OK) {
				// The matching line has already stored specialActionMode and set its sacModeFlags
				// entry inside scanAclString.
				qualInfo.specialActionEnabled = true;
				if(qualInfo.specialActionEnabled) {
					log(0, "Special action will be carried out for the device.");
				} else {
					log(0, "No special action scheduled.");
				}
			} else {
				result = RES_ERROR;
				log(0, "Special action qualification failed. Bailing out.");
			}
			break;
		}
		default:
			log(0, "Invalid qualification mode: " + qualMode + ". Bailing out.");
			result = RES_ERROR;
			break;
		}
		return result;
	}
	
	/**
	 * Reads the ACL file line by line until scanAclString accepts a line, then returns RES_OK;
	 * lines that do not apply are skipped, so line order decides which rule wins. It returns
	 * RES_NO_MATCH when the file ends without a match and RES_FILE_MISSING when the file is
	 * absent. An open, read or close failure, or a malformed line, gives RES_ERROR, and a failure
	 * during reading stops the scan at once.
	 */
	private int scanAclFile(File aclFile, int qualMode, IpacsProtocolConstants.TargetInfo ch1Info,
			IpacsProtocolConstants.QualInfo qualInfo) {
		
		boolean done = false;
		boolean itemFound = false;
		int result = RES_OK;
		int pos;
		String str;
		
		result = openAclFile(aclFile);
		// Remembered so that the reader is closed even when a later step fails.
		boolean opened = (result == RES_OK);
		if(result == RES_ERROR) {
			log(0, "Failed to open ACL file: " +
						 aclFile.getPath() + ". Bailing out.");
		} else if(result == RES_FILE_MISSING) {
			log(0, "ACL file: " + aclFile.getPath() +
					" does not exist. Bailing out.");
		}
		
		if(result == RES_OK) {
			
			done = false;

			// The loop ends on a match, at end of file, or when the status becomes anything other
			// than RES_OK.
			while((!done) && (result == RES_OK)) {
				
				str = readAclFile(aclFile, aclBufferedStream);
				
				// readAclFile returns null only after an IOException; end of file arrives as the
				// text EOF, so a line that reads exactly EOF also ends the scan.
				if(str == null) {
					log(0, "Error - reading ACL file failed. Bailing out.");
					result = RES_ERROR;
				}
				else if(str.compareTo("EOF") != 0) {
					// Check if the line contains a control item. If so, accept it when all items
					// in the line match the device or are wildcards.
					
					log(4, "");
					log(4, "Read line: " + str + " from ACL file.");
					
					// Empty lines are skipped. Otherwise all whitespace is stripped before
					// parsing, so "ta, *, 769" is read as "ta,*,769", and everything from the
					// first ';' on is dropped as a comment, so "ta,*;x" becomes "ta,*".
					if(str.length() > 0) {
						
						// Delete spaces and tabs from ACL string
						str = str.replaceAll("\\s+","");
						
						// Check if line contains comment delimiter. 
						// If so, trim the line
						pos = str.indexOf(";");
						// A ';' in the first column makes the whole line a comment.
						if(pos == 0) {
							log(4, "Found comment delimiter at pos: " +
										pos + ". String is: " + str + ". Skipping line.");
							str = "";
						}
						else if(pos > 0) {
							log(4, "Found comment delimiter at pos: " +
										pos + ". String is: " + str);
							str = str.substring(0, pos);
							log(4, "String after comment delimiter trim: " + str);
						}
						
						// A line that held only a comment is empty now and is skipped.
						if(str.length() > 0)
						{
							result = scanAclString(str, qualMode, ch1Info, qualInfo);
							
							if(result == RES_OK) {
								log(0, "Found device parameter match with ACL string: " + str);
								itemFound = true;
								done = true;
							}
							// There were no matching items in the string. All other errors should
							// be passed on.
							else if(result == RES_NO_MATCH) {
								// A line that does not apply is not an error: the status goes back
								// to RES_OK so the loop reads the next line, while RES_ERROR from
								// a malformed line ends the loop.
								result = RES_OK;
							}
						}
					}
				} else {
					log(4, "End of file. Bailing out.");
					done = true;
				}
			}
		}
		
		if(opened) {
			// Close ACL file, also after a failed line; a failed close makes the scan fail
			int closeResult = closeAclFile(aclFile, aclBufferedStream);
			if(closeResult != RES_OK) {
				log(0, "Error - closing ACL file failed. Bailing out.");
				// A close failure overrides a match, so the caller sees RES_ERROR.
				result = closeResult;
			}
		}
		
		// Reaching the end with no accepted line turns RES_OK into RES_NO_MATCH; RES_FILE_MISSING
		// and RES_ERROR pass through unchanged.
		if((result == 0) && (!itemFound)) {
			result = RES_NO_MATCH;
		}

		return result;
	}
	
	/**
	 * Tests one cleaned ACL line against the device and, on a match, writes the action for
	 * qualMode into qualInfo. The fields in order are event type, serial number, hwType, customer,
	 * district, medical alarm code, medical receiver, line control, week of month and action. Each
	 * check runs only while the previous ones gave RES_OK, so the first failing field decides the
	 * result. Returns RES_OK, RES_NO_MATCH, or RES_ERROR for a wrong field count, a bad range
	 * syntax or a bad special action value.
	 */
	private int scanAclString(String str, int qualMode, IpacsProtocolConstants.TargetInfo ch1Info,
			IpacsProtocolConstants.QualInfo qualInfo) {
		
		int result = RES_OK;
		int actWeek, index;
		String[] splittedStrings;
		
		// Read once per line; only the week-of-month check uses it.
		Calendar calendar = Calendar.getInstance();
		
		// Split the original string to fields terminated by "," char
		splittedStrings = str.split(",",10);
		
		// Splitting with a limit of 10 keeps any further commas inside the action field, so having
		// fewer than ten fields is the only count error; for example,
		// "ta,*,*,*,*,*,*,enabled,*,main_up" gives exactly ten fields.
		if(splittedStrings.length != 10) {
			log(0, "Error - invalid ACL file contents. Incorrect number of ACL control fields: "
							+ splittedStrings.length + ". String is: " + str + ". Bailing out.");
			result = RES_ERROR;
		} else {
			// All splitted string elements received correctly.
			
			// Have no match yet
			result = RES_NO_MATCH;
			
			// Compare event type field
			index = 0;
			log(4, "Splitted string[" + index + "] for comparison: " +
									splittedStrings[index]);
			
			// Test alarm
			splittedStrings[index] = splittedStrings[index].toLowerCase();
			// 'ta', 'op' and 'ou' each require one specific entry of ALARMTYPE_VALUES (indices 14,
			// 13 and 45), and '*' accepts any of those three. Any other text leaves RES_NO_MATCH,
			// so the line is skipped rather than rejected as malformed.
			if(splittedStrings[index].compareTo("ta") == 0) {
				if(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) {
					result = RES_OK;
					log(4, "Found event type match: Test alarm.");
				}
			}
			// Online poll
			else if(splittedStrings[index].compareTo("op") == 0) {
				if(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13]) {
					result = RES_OK;
					log(4, "Found event type match: Online Poll.");
				}
			}
			// Online update
			else if(splittedStrings[index].compareTo("ou") == 0) {
				if(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[45]) {
					result = RES_OK;
					log(4, "Found event type match: Online Update.");
				}
			}
			// Wildcard
			else if(splittedStrings[index].compareTo("*") == 0) {
				if(	(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) ||
					(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13]) ||
					(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[45])) {
					result = RES_OK;
					if(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) {
						log(4, "Found event type match: Wildcard. (Test Alarm)");
					}
					else if(ch1Info.currentEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13]) {
						log(4, "Found event type match: Wildcard. (Online Poll)");
					}
					else {
						log(4, "Found event type match: Wildcard. (Online Update)");
					}
				}
			}

			if(result == RES_OK) {
				// Compare serial numbers
				index = 1;
				log(4, "Splitted string[" + index + "] for comparison: " +
						splittedStrings[index]);
				// The serial number is compared as text through compareAclString, which accepts
				// '*' and [x-y] ranges.
				result = compareAclString(splittedStrings[index], ch1Info.serialNo);
			}
			
			if(result == RES_OK) {
				// Compare HW types 
				index = 2;
				log(4, "Splitted string[" + index + "] for comparison: " +
						splittedStrings[index]);
				// hwType is compared as its decimal text; for example, 769 matches the ACL fields
				// 769, 76* and 7[5-7]9.
				result = compareAclString(splittedStrings[index], Integer.toString(ch1Info.hwType));
			}
			
			if(result == RES_OK) {
				// Compare NO item
				index = 3;
				log(4, "Splitted string[" + index + "] for comparison: " +
						splittedStrings[index]);
				result = compareAclString(splittedStrings[index], ch1Info.customer);
			}
			
			if(result == RES_OK) {
				// Compare FK field
				index = 4;
				log(4, "Splitted string[" + index + "] for comparison: " +
						splittedStrings[index]);
				result = compareAclString(splittedStrings[index], ch1Info.district);
			}
			
			if(result == RES_OK) {
				// Compare medical alarm codes field
				index = 5;
				log(4, "Splitted string[" + index + "] for comparison: " +
						splittedStrings[index]);
				result = compareAclString(splittedStrings[index], ch1Info.medicalAlarmCode);
			}
			
			if(result == RES_OK) {
				// Compare medical receiver field
				index = 6;
				log(4, "Splitted string[" + index + "] for comparison: " +
						splittedStrings[index]);
				result = compareAclString(splittedStrings[index], ch1Info.medicalReceiver);
			}
			
			if(result == RES_OK) {
				// Line control starts from no match, so only 'enabled', '*', or 'via_smp' with the
				// device's updateFlag set lets the line go on; 'disabled' and unknown text skip
				// the line without an error.
				result = RES_NO_MATCH;
				// Compare line control field. Represents enable/disable control for the line, not
				// affected by other fields. If the line is disabled (or via SMP and SMP flag OFF), 
				// no other fields are checked and the function returns with no match result.
				index = 7;
				log(4, "Splitted string[" + index + "] for comparison: " +
						splittedStrings[index]);
				splittedStrings[index] = splittedStrings[index].toLowerCase();
				if(splittedStrings[index].compareTo("disabled") == 0){
					// Line disabled
					log(0, "Found line control: Line disabled.");
				}
				else if((splittedStrings[index].compareTo("enabled") == 0) || 
							(splittedStrings[index].compareTo("*") == 0)) {
					// Line enabled
					result = RES_OK;
					log(4, "Found line control: Line enabled.");
				}
				else if(splittedStrings[index].compareTo("via_smp") == 0) {
					// Line via SMP
					// Compare the status of target update flag. 
					if(ch1Info.updateFlag == true) {
						log(0, "Found line control: Line controlled via SMP - update flag is ON.");
						// Line enabled
						result = RES_OK;
					}
					else {
						log(0, "Found line control: Line controlled via SMP - update flag is OFF.");
						// Line disabled.
					}
				}
				else {
					log(0, "Invalid line control info: " + splittedStrings[index] +
							". Disabling line.");
				}
			}
			
			if(result == RES_OK) {
				// Compare week control field
				index = 8;
				log(4, "Splitted string[" + index + "] for comparison: " +
						splittedStrings[index]);
				// Get actual week of month information 
				actWeek = calendar.get(Calendar.WEEK_OF_MONTH);
				// Shift to the week numbering used in the ACL file
				actWeek++;
				// Compare actual week of month info to parameter info.
				result = compareAclString(splittedStrings[index], Integer.toString(actWeek));
				// The week field is compared as text with the current WEEK_OF_MONTH plus one, so a
				// day in Calendar week 2 is compared with "3"; '*' accepts every week, and a range
				// such as [1-3] accepts several weeks.
				if(result == RES_OK) {
					// Weeks match
					log(1, "Week control: Requested week of month (" + 
							splittedStrings[index] + ") matches actual week of month (" + 
							actWeek + "). Enabling line.");
				}
				else if(result == RES_NO_MATCH) {
					// Weeks do not match
					log(1, "Week control: Requested week of month (" + 
							splittedStrings[index] + ") does not match actual week of month (" + 
							actWeek + "). Skipping line.");
				}
			}
			
			if(result == RES_OK) {
				// Compare action identifiers (the actual main control information field)
				// This field is used to determine the action (update mode/teleprog/redir etc.) for 
				// main, aux, nRF etc.
				
				index = 9;
				
				// The action field is lowercased, so the keywords below match in any case. One ACL
				// file holds lines for all modes: a keyword for another mode, such as aux_up while
				// qualMode is 0, leaves RES_NO_MATCH and the scan goes on to later lines.
				splittedStrings[index] = splittedStrings[index].toLowerCase();
				log(4, "Splitted string[" + index + "] for comparison: " +
						splittedStrings[index]);
				
				switch(qualMode) {
				// Update mode numbers used by the firmware modes are 0 none, 1 always, 2 upgrade,
				// 3 downgrade and 4 forced; the _sw_ch variants also set mainFwAllowChange.
				case 0:
					// Check main FW action 
					if(splittedStrings[index].compareTo("main_none") == 0) {
						// Update none
						qualInfo.mainFwUpdateMode = 0;
						log(0, "Found action: Main FW Update None in ACL file.");
					}
					else if(splittedStrings[index].compareTo("main_up") == 0) {
						// Update by upgrade
						qualInfo.mainFwUpdateMode = 2;
						log(0, "Found action: Main FW Upgrade in ACL file.");
					}
					else if(splittedStrings[index].compareTo("main_down") == 0) {
						// Update by downgrade
						qualInfo.mainFwUpdateMode = 3;
						log(0, "Found action: Main FW Downgrade in ACL file.");
					}
					else if(splittedStrings[index].compareTo("main_always") == 0) {
						// Update always
						qualInfo.mainFwUpdateMode = 1;
						log(0, "Found action: Main FW Always Update in ACL file.");
					}
					else if(splittedStrings[index].compareTo("main_forced") == 0) {
						// Perform forced update
						qualInfo.mainFwUpdateMode = 4;
						log(0, "Found action: Main FW Forced Update in ACL file.");
					}
					else if(splittedStrings[index].compareTo("main_up_sw_ch") == 0) {
						// Update by upgrade - allow SW type change
						qualInfo.mainFwUpdateMode = 2;
						qualInfo.mainFwAllowChange = true;
						log(0, "Found action: Main FW Upgrade with SW type change permission in ACL file.");
					}
					else if(splittedStrings[index].compareTo("main_down_sw_ch") == 0) {
						// Update by downgrade - allow SW type change
						qualInfo.mainFwUpdateMode = 3;
						qualInfo.mainFwAllowChange = true;
						log(0, "Found action: Main FW Downgrade with SW type change permission in ACL file.");
					}
					else if(splittedStrings[index].compareTo("main_always_sw_ch") == 0) {
						// Update always - allow SW type change
						qualInfo.mainFwUpdateMode = 1;
						qualInfo.mainFwAllowChange = true;
						log(0, "Found action: Main FW Always Update with SW type change permission in ACL file.");
					}
					else if(splittedStrings[index].compareTo("main_forced_sw_ch") == 0) {
						// Perform forced update - allow SW type change
						qualInfo.mainFwUpdateMode = 4;
						qualInfo.mainFwAllowChange = true;
						log(0, "Found action: Main FW Forced Update with SW type change permission in ACL file.");
					}
					else if(splittedStrings[index].compareTo("main_menu_ctrl") == 0) {
						// Action controlled by menu parameters.
						if(params.mainFwUpdateMode > 4) {
							// Allow change of SW type - subtract the change permission from
							// the update mode value. The menu parameter uses values of 
							// real update modes with an additional 4 for SW type change perm.
							log(0, "Note: Main FW SW type change is allowed by menu parameters.");
							// Menu values above 4 carry the SW type change permission as an added
							// 4; for example, 6 gives upgrade mode 2 with a change allowed, while
							// a value of 4 or less is used as it is.
							qualInfo.mainFwAllowChange = true;
							qualInfo.mainFwUpdateMode = params.mainFwUpdateMode - 4;
						}
						else {
							qualInfo.mainFwUpdateMode = params.mainFwUpdateMode;
						}
						log(0, "Main FW update action controlled by menu parameters. Action defined: " +
												qualInfo.mainFwUpdateMode);
					}
					else {
						// No matching main fw commands
						result = RES_NO_MATCH;
					}
					break;
				// Uses the same mode numbers as main firmware but has no SW type change variant;
				// aux_menu_ctrl copies params.auxFwUpdateMode unchanged.
				case 1:
					if(splittedStrings[index].compareTo("aux_none") == 0) {
						// Update none
						qualInfo.auxFwUpdateMode = 0;
						log(0, "Found action: Aux FW Update None in ACL file.");
					}
					else if(splittedStrings[index].compareTo("aux_up") == 0) {
						// Update by upgrade
						qualInfo.auxFwUpdateMode = 2;
						log(0, "Found action: Aux FW Upgrade in ACL file.");
					}
					else if(splittedStrings[index].compareTo("aux_down") == 0) {
						// Update by downgrade
						qualInfo.auxFwUpdateMode = 3;
						log(0, "Found action: Aux FW Downgrade in ACL file.");
					}
					else if(splittedStrings[index].compareTo("aux_always") == 0) {
						// Update always
						qualInfo.auxFwUpdateMode = 1;
						log(0, "Found action: Aux FW Always Update in ACL file.");
					}
					else if(splittedStrings[index].compareTo("aux_forced") == 0) {
						// Perform forced update
						qualInfo.auxFwUpdateMode = 4;
						log(0, "Found action: Aux FW Forced Update in ACL file.");
					}
					else if(splittedStrings[index].compareTo("aux_menu_ctrl") == 0) {
						// Action controlled by menu parameters.
						qualInfo.auxFwUpdateMode = params.auxFwUpdateMode;
						log(0, "Aux FW update action controlled by menu parameters. Action defined: " +
								qualInfo.auxFwUpdateMode);
					}
					else {
						// No matching aux fw commands
						result = RES_NO_MATCH;
					}
					break;
				// Mirrors the aux keywords with an nrf_ prefix; nrf_menu_ctrl copies
				// params.nrfFwUpdateMode unchanged.
				case 2:
					if(splittedStrings[index].compareTo("nrf_none") == 0) {
						// Update none
						qualInfo.nrfFwUpdateMode = 0;
						log(0, "Found action: nRF FW Update None in ACL file.");
					}
					else if(splittedStrings[index].compareTo("nrf_up") == 0) {
						// Update by upgrade
						qualInfo.nrfFwUpdateMode = 2;
						log(0, "Found action: nRF FW Upgrade in ACL file.");
					}
					else if(splittedStrings[index].compareTo("nrf_down") == 0) {
						// Update by downgrade
						qualInfo.nrfFwUpdateMode = 3;
						log(0, "Found action: nRF FW Downgrade in ACL file.");
					}
					else if(splittedStrings[index].compareTo("nrf_always") == 0) {
						// Update always
						qualInfo.nrfFwUpdateMode = 1;
						log(0, "Found action: nRF FW Always Update in ACL file.");
					}
					else if(splittedStrings[index].compareTo("nrf_forced") == 0) {
						// Perform forced update
						qualInfo.nrfFwUpdateMode = 4;
						log(0, "Found action: nRF FW Forced Update in ACL file.");
					}
					else if(splittedStrings[index].compareTo("nrf_menu_ctrl") == 0) {
						// Action controlled by menu parameters.
						qualInfo.nrfFwUpdateMode = params.nrfFwUpdateMode;
						log(0, "nRF FW update action controlled by menu parameters. Action defined: " +
												qualInfo.nrfFwUpdateMode);
					}
					else {
						// No matching nRF fw commands
						result = RES_NO_MATCH;
					}
					break;
				// The tep_ keywords set teleProgMode to 1 for read, 2 for write or 3 for both;
				// targetQualification then builds the file names.
				case 3:
					if(splittedStrings[index].compareTo("tep_read") == 0) {
						// Teleprog read
						qualInfo.teleProgMode = 1;
						log(0, "Found action: Teleprog Read in ACL file.");
					}
					else if(splittedStrings[index].compareTo("tep_write") == 0) {
						// Teleprog write
						qualInfo.teleProgMode = 2;
						log(0, "Found action: Teleprog Write in ACL file.");
					}
					else if(splittedStrings[index].compareTo("tep_read_write") == 0) {
						// Teleprog read and write
						qualInfo.teleProgMode = 3;
						log(0, "Found action: Teleprog Read and Write in ACL file.");
					}
					else if(splittedStrings[index].compareTo("tep_menu_ctrl") == 0) {
						// Action controlled by menu parameters.
						qualInfo.teleProgMode = params.teleProgMode;
						log(0, "Teleprog controlled by menu parameters. Action defined: " +
											qualInfo.teleProgMode);
					}
					else {
						// No matching teleprog commands
						result = RES_NO_MATCH;
					}
					break;
				case 4: {
					// Check for suitable action ID. In ACL file these will have 
					// format: 
					// redir=redirectionAddress
					// Note that currently there is no menu based action for these - I.e. it needs to be defined in the ACL file
					// for a specific device.
					int pos = splittedStrings[index].indexOf("redir=");
					if(pos >= 0) {
						log(4, "Found \"redir=\" command at pos: " + pos +
								". String is: " + splittedStrings[index]);
						// Got "redir="
						
						String[] redirParts; 
						
						redirParts = splittedStrings[index].split("=",2);
						
						if(redirParts.length != 2) {
							log(0, "Error - invalid ACL file contents - missing redirection address info. String is: "
											 + splittedStrings[index] + ". Bailing out.");
							result = RES_ERROR;
						}
						else {
							// Enable redirection
							qualInfo.redirectionEnabled = true;
							qualInfo.redirectionAddress = redirParts[1];
							log(0, "Found IPACS redirection to address: " + qualInfo.redirectionAddress + " in ACL file.");
						}
					}
					else {
						// No match
						log(5, "\"redir=\" command not present. I.e. no match for the redirection command.");
						result = RES_NO_MATCH;
					}
					break;
				}
				// ltf_menu_ctrl copies params.enableAudLogTransfer, so a matched line can still
				// leave log transfer off.
				case 5:
					if(splittedStrings[index].compareTo("ltf_enable") == 0) {
						// Log transfer enabled
						qualInfo.logTransferEnabled = true;
						log(0, "Found action: Log Transfer Enable in ACL file.");
					}
					else if(splittedStrings[index].compareTo("ltf_menu_ctrl") == 0) {
						// Action controlled by menu parameters.
						qualInfo.logTransferEnabled = params.enableAudLogTransfer;
						log(0, "Log transfer controlled by menu parameters. Action defined: " +
											qualInfo.logTransferEnabled);
					}
					else {
						// No matching log transfer commands
						result = RES_NO_MATCH;
					}
					break;
				case 6:
					// sacModeFlags records which of the twelve special actions are already done
					// for this QualInfo across calls. A line naming a done action gives
					// RES_NO_MATCH, so a later line can supply a different action.
					if(splittedStrings[index].compareTo("sac_menu_ctrl") == 0) {
						// Action controlled by menu parameters.
						int tmp = params.specialActionMode;
						// Only menu values below 12 select an action; 12 or more counts as a
						// malformed setting and ends the scan with RES_ERROR.
						if(tmp < 12) {
							
							if(!qualInfo.sacModeFlags[tmp]) {
								// Special action mode not yet processed
								qualInfo.sacModeFlags[tmp] = true;
								qualInfo.specialActionMode = tmp;
								log(0, "Found special action controlled by menu parameters. Action defined: " +
														IpacsProtocolConstants.specialActionModeChoices[tmp]);
							} else {
								log(0, "Found special action controlled by menu parameters: " +
										IpacsProtocolConstants.specialActionModeChoices[tmp] +
										" but action already carried out. Skipping action.");
								result = RES_NO_MATCH;
							}
						} else {
							log(0, "Error: Special action controlled by menu parameters " +
									"but invalid value selected: " + tmp + ". Bailing out.");
							result = RES_ERROR;
						}
					}
					else {
						// Go through possible commands and see if there are any matches
						result = RES_NO_MATCH;
						// The loop does not stop at the first hit; result becomes RES_OK only when
						// the field equals a command whose flag was still clear, and that flag is
						// then set and its index stored as specialActionMode.
						for(int i = 0; i < 12; i++) {
							if(splittedStrings[index].compareTo(IpacsProtocolConstants.SAC_COMMANDS[i]) == 0) {
								// Action found. 
								if(!qualInfo.sacModeFlags[i]) {
									// Special action mode not yet processed
									qualInfo.sacModeFlags[i] = true;
									qualInfo.specialActionMode = i;
									log(0, "Found special action: " +
											IpacsProtocolConstants.specialActionModeChoices[i] + " in ACL file");
									// Found at least one match
									result = RES_OK;
								} else {
									// Action previously done.
									// Skip action
									log(0, "Found special action: " +
											IpacsProtocolConstants.specialActionModeChoices[i] + " but action already carried out. Skipping action.");
								}
							}
						}
					}
					break;
				default:
					log(0, "Invalid qualification mode: " + qualMode + ". Bailing out.");
					result = RES_ERROR;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Compares one ACL field with a device value, case-insensitively, walking both strings
	 * together. A '*' accepts whatever is left of the device value, even nothing, and '[a-z]' is a
	 * five-character range matching one device character between its bounds. Any other character
	 * must be equal, and both strings must end together unless a '*' comes first. For example, 12*
	 * matches 123 and 12, 12 does not match 123, and 1[0-5]3 matches 143 but not 163.
	 */
	private int compareAclString(String aclStr, String deviceStr) {
		
		// While the result is RES_NONE the loop keeps going; each pass either decides the result
		// or uses up one device character.
		int result = RES_NONE;
		char startChar, endChar;
		
		// Change both strings to lowercase for case insensitive comparison
		aclStr = aclStr.toLowerCase();
		deviceStr = deviceStr.toLowerCase();
		
		// Loop search variables
		int aclPos = 0;
		int devicePos = 0;
		int deviceStrLen = deviceStr.length();
		int aclStrLen = aclStr.length();
		
		log(2, "Comparing acl string: " + aclStr + ", length: " + aclStrLen +
					" and device string: " + deviceStr + ", length: " + deviceStrLen);
		
		while(result == RES_NONE) {
			
			// Check end of string conditions for acl string. I.e. if entered loop, there is at least a char to compare.
			// Check if aclString is shorter than device string or if end of string terminator or
			// wildcard is found
			if(aclPos >= aclStrLen) {
				if(devicePos >= deviceStrLen) {
					log(4, "End of acl string at acl pos: " + aclPos +
							" and end of device string at device pos: " + devicePos + ". Indicating match.");
					result = RES_OK;
				}
				else {
					log(4, "End of acl string at acl pos: " + aclPos +
							" but not end of device string at device pos: " + devicePos + ". Clearly no match.");
					result = RES_NO_MATCH;
				}
			}
			// Check for wildcard
			else if(aclStr.charAt(aclPos) == '*') {
				// Got wildcard character: End of acl string. Skip rest of compare.
				// Set the result.
				log(4, "Wildcard indicator found at acl pos: " + aclPos +
						". Skipping further comparison and indicating match.");
				result = RES_OK;
			}
			// Check if device string is shorter. This is an automatic no match.
			else if(devicePos >= deviceStrLen) {
				log(4, "End of device string at device pos: " + devicePos + 
						" but not end of acl string at acl pos: " + aclPos + ". Clearly no match.");
				result = RES_NO_MATCH;
			}
			
			// Do character comparison if still "undecided"
			if(result == RES_NONE) {
				// Check if in range control field
				if(aclStr.charAt(aclPos) == '[') {
					log(4, 
							"Start of range character field found at acl line: " +
							aclStr + ", pos: " + aclPos + ".");
					
					// A range needs four more characters after '[', so a field ending in "[0-5"
					// gives RES_ERROR rather than a no-match.
					if((aclPos + 4) >= aclStrLen){
						log(0, "Error: Invalid range character field at acl line: " +
								aclStr + ", pos: " + aclPos + ". Bailing out.");
						result = RES_ERROR;
					}
					
					if(result == RES_NONE)
					{
						// Check that character at range control len is ending char.
						if(aclStr.charAt(aclPos + 4)
								!= ']') {
							log(0, "Error: Invalid range character field end indicator: '" +
								aclStr.charAt(aclPos + 4) + 
								"' at acl line: " + aclStr + ", pos: " + (aclPos + 4) +
								". Bailing out.");
							result = RES_ERROR;
						}
					}
					
					if(result == RES_NONE)
					{
						// Check that middle char is the separation char.
						if(aclStr.charAt(aclPos + 2)
								 != '-') {
							log(0, "Error: Invalid range character field separator: '" +
								aclStr.charAt(aclPos + 2) + 
								"' at acl line: " + aclStr + ", pos: " + (aclPos + 2) +
								". Bailing out.");
							result = RES_ERROR;
						}
					}

					if(result == RES_NONE) {
						// Determine the start and end char
						startChar = aclStr.charAt(aclPos + 1);
						endChar = aclStr.charAt(aclPos + 3);
						
						log(4, "Start of range: '" + startChar + 
									"'. End of range: '" + endChar + "'.");
					
						// The bounds are compared as char codes after lowercasing, so [A-Z] acts
						// as [a-z] and digit ranges work in their natural order; for example,
						// [0-5] accepts '0' through '5'.
						if(	(deviceStr.charAt(devicePos) < startChar) ||
							(deviceStr.charAt(devicePos) > endChar)) {
							
							// Character in device string is not included in the acl range
							log(4, "Device string char ('" + deviceStr.charAt(devicePos) + 
										"') at pos: " + devicePos + " in device string not included in acl range (" +
										"'" + startChar + "'-" + "'" + endChar + "'). Indicating no match.");
							
							result = RES_NO_MATCH;
						}
					}
					
					// Skip the whole range field in the acl string.
					aclPos = aclPos + 5;
				}
				// Compare single characters
				else {
					if(aclStr.charAt(aclPos) != deviceStr.charAt(devicePos)) {
						log(4, "Mismatch between char ('" +
								aclStr.charAt(aclPos) + "') at pos: "
								+ aclPos + " in acl string and char ('" + 
								deviceStr.charAt(devicePos) + "') at pos: " +
								devicePos + " in device string. Indicating no match.");
						result = RES_NO_MATCH;
					}
					aclPos++;
				}
			
				// Increase position in target device info
				devicePos++;
			}
		}
		return result;
	}
	
	/**
	 * Opens the file for line reading and stores the reader in aclBufferedStream for readAclFile
	 * and closeAclFile. Returns RES_FILE_MISSING when the path does not exist, and RES_ERROR when
	 * opening throws, for example because the path is a directory.
	 */
	private int openAclFile(File file) {
		int result = RES_ERROR;
		try
		{
			// Check if the file exists
			if(file.exists()) {
			    // Open file as text file
			    aclBufferedStream = new BufferedReader(new FileReader(file));
			    result = RES_OK;
			    log(1, "Successfully opened ACL file: " + file.getPath());
			}
			else {
				result = RES_FILE_MISSING;
				log(1, "ACL file: " + file.getPath() +
						" does not exist.");
			}
		} catch (Exception e) {
			log(0, "Error opening ACL file: " + file.getPath() + ". Error message: "  + e.getMessage());
		}
	    return result;
	}
	
	/**
	 * Returns the next line, the text EOF at end of stream, or null after an IOException; the file
	 * argument is used only in the log message.
	 */
	private String readAclFile(File file, BufferedReader inStream) {
		
		String str = null;
		// Read input stream
	    try {
			// readLine drops the line terminator and returns null only at end of stream.
			str = inStream.readLine();
			if(str == null) {
				str = "EOF";
			}
		} catch (IOException e) {
			log(0, "Error reading ACL file: " + file.getPath() + ". Error message: "  + e.getMessage());
		}
		return str;
	}
	
	/**
	 * A null reader counts as already closed and gives RES_OK; only an exception from close gives
	 * RES_ERROR.
	 */
	private int closeAclFile(File file, BufferedReader inStream) {
		
		int result = RES_ERROR;
		
		try
		{
			if(inStream != null) {
				inStream.close();
				log(2, "Successfully closed the ACL file: " + file.getPath());
			}
			result = RES_OK;
		} catch (Exception e) {
			log(0, "Error closing ACL file: " + file.getPath() + ". Error message: "  + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Every message from this class passes through here, prefixed with the class name and position
	 * number; the level is handed to the logger unchanged.
	 */
	private void log(int level, String str){
		logger.log(level, "IpacsAudTargetQualification[" + pos + "]: " + str);
	}
	
	/**
	 * True only when the canonical form of file lies strictly below <audFilesParentDir>/dirName;
	 * canonicalising first resolves '..' and symbolic links. Path.startsWith compares whole name
	 * elements, so a sibling such as teleprog-jobs2 does not count as inside teleprog-jobs. The
	 * directory itself, and any path that cannot be canonicalised, give false.
	 */
	private boolean isFileInDir(File file, String dirName) {
		try {
			File dir = new File(params.audFilesParentDir, dirName).getCanonicalFile();
			File canonicalFile = file.getCanonicalFile();
			return canonicalFile.toPath().startsWith(dir.toPath()) &&
					!canonicalFile.equals(dir);
		} catch (IOException e) {
			return false;
		}
	}
}
