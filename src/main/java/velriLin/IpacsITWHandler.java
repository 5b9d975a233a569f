package velriLin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Both public methods are synchronized. The reader, the writer and pos are instance fields reused
 * by every call, so concurrent calls would otherwise share them.
 */
public class IpacsITWHandler {
	private IpacsLogger logger;
	private IpacsServerParameters params;
	private BufferedReader itwInputBufferedStream;
	private BufferedWriter itwOutputBufferedStream;
	/**
	 * pos is overwritten on each call and is used only as the log prefix.
	 */
	private int pos;
	private int audCounter = 0;
	
	/**
	 * These are internal step results. They are not the codes that handleList returns.
	 */
	private final int RES_OK = 0;
	private final int RES_ERROR = 1;
	private final int RES_FILE_MISSING = 2;
	
    public IpacsITWHandler(IpacsLogger logger, IpacsServerParameters params){
    	this.logger = logger;
    	this.params = params;
    }
    
	/**
	 * Add or remove item from FW iterate at night (ITW) list
	 * 
	 * @param pos Communication thread position
	 * @param mode Add: 1, Delete: 2
	 * @param list List to update. 1: Main, 2: Aux, 3: Nrf
	 * @param serialNo devices serial number to add or remove
	 * @param info      Extra device info
	 */
    public synchronized int handleList(int pos, int mode, int list, String serialNo, String info){
    	// Returns 0 on success, 2 if the list is full on add, 3 if the device is not found on
    	// remove, and 4 on any failure or unknown list id. Any mode other than 1 is handled as a
    	// removal.
    	String itwStr = "";
    	File itwInputFile, itwOutputFile;
    	String str;
    	int itwCounter = 0;
    	boolean done = false;
    	int result;
    	boolean itemFound = false;
    	boolean listIsFull = false;
    	int retVal = 4;
    	
    	this.pos = pos;
    	
    	result = RES_OK;
    	
    	// Decide which list to access
    	switch(list){
    	case 1:
    		itwStr = "main";
    		break;
    	case 2:
    		itwStr = "aux";
    		break;
    	case 3:
    		itwStr = "nrf";
    		break;
    	default:
    		// Should never get here
			log(0, "Error - invalid ITW list identifier supplied: " + list + " for device serial number: " + serialNo + ". Bailing out.");
			result = RES_ERROR;
    		break;		
    	}
    
    	if (result == RES_OK){
	    	if (mode == 1){
	    		log(1, "Attempting to add device to " + itwStr+ " FW list: " + serialNo + "," + info);
	    	}else{
	    		log(1, "Attempting to remove device from " + itwStr+ " FW list: " + serialNo + "," + info);
	    	}
	    	
	    	// Open input file. Input file contents is read, a new output file is created with all the entries except
	    	// the one to be added or removed. If a device is to be added, it is added at the end of the new output file.
	    	// The current input file is then deleted and the output file is renamed to the name of the input file.
	    	
	    	String itwFile = "itw-" + itwStr;
	    	// The new list is written to a .tmp file in the same directory. The .txt file is
	    	// replaced only after every step has succeeded.
	    	itwOutputFile = new File(params.audFilesParentDir, itwFile + ".tmp");
	    	itwInputFile = new File(params.audFilesParentDir, itwFile + ".txt");
	
	    	// Create output file
	    	result = createOutputFile(itwOutputFile); 
	    	if (result != RES_OK){
	    		log(0, "Failed to create ITW output file: " + itwOutputFile.getPath() + ". Bailing out.");
	    	}
	    	
	    	if (result == RES_OK){
		    	// Open input file
	    		result = openInputFile(itwInputFile);
		    	if (result == RES_ERROR){
		    		log(0, "Failed to open ITW input file: " + itwInputFile.getPath() + ". Bailing out.");
		    	}else if (result == RES_FILE_MISSING){
		    		log(0, "ITW input file: " + itwInputFile.getPath() + " does not exist. Creating file.");
		    	}
	    	}
			
	    	if (result == RES_OK){
	    		done = false;
		    	// Read entries from input file
				while(!done && (result == RES_OK)){
					
					str = readInputFile(itwInputFile, itwInputBufferedStream);
					if (str == null){
						// Error
						log(0, "Error - reading input file failed. Bailing out.");
						result = RES_ERROR;
					}else if (str.length() > 0){
						log(5, "Read line: " + str + " from ITW file.");
						// The limit of 2 keeps any commas inside the info part. A line without a
						// comma aborts the update, and the .txt file is left unchanged.
						String[] parts = str.split(",", 2);   
						if (parts.length == 2){
							// Every entry with this serial number is left out of the output. An
							// add appends it again at the end, so a re-add moves the device to the
							// end of the list.
							if (parts[0].compareTo(serialNo) == 0){
								itemFound = true;
								log(1, "Device with serial number: " + serialNo + ", info: " + parts[1] + " found at pos: " + itwCounter + " in ITW list.");
							}else{
								itwCounter++;
								// Write entry to output file
								result = writeOutputFile(itwOutputFile, itwOutputBufferedStream, str);
								if (result != RES_OK){
									log(0, "Error - writing output file failed. Bailing out.");
								}
							}
						}else{
							log(0,"Error - invalid ITW file contents: " + str + ". Bailing out.");
							result = RES_ERROR;
						}
					}else{
						// End of file
						log(5, "End of file. Bailing out.");
						done = true;
					}    					
				}
	    	}
			
			if (result == RES_OK){
				// Close input file
				result = closeInputFile(itwInputFile, itwInputBufferedStream); 	    	
		    	if (result != RES_OK){
		    		log(0, "Error - closing input file failed. Bailing out.");
		    	}
			}
				
			if (result == RES_OK || result == RES_FILE_MISSING){
			   	result = RES_OK;
				if (mode == 1){
					// If add device to FW list
					if (itwCounter < params.itwCount){
						// Write added entry to output file
						result = writeOutputFile(itwOutputFile, itwOutputBufferedStream, serialNo + "," + info);
						if (result != RES_OK){
							log(0, "Error - writing output file failed. Bailing out.");
						}else{
							itwCounter++;
						}
					}else{
						log(0, "ITW list is full. Max number of concurrent updates: " + params.itwCount + ". Bailing out.");
						// A full list still closes and renames the output. The file is rewritten
						// with its entries unchanged and 2 is returned.
						listIsFull = true;
					}
				}
			}
			
			if (result == RES_OK){
    			// Close output file
    			result = closeOutputFile(itwOutputFile, itwOutputBufferedStream);
    			if (result != RES_OK){
    				log(0, "Error - closing output file failed. Bailing out.");
    			}
			}

			if (result == RES_OK){
    			// Rename output file as input file
    			result = renameFile(itwOutputFile, itwInputFile);
    			if (result != RES_OK){
    				log(0, "Error - renaming output file from: " + itwOutputFile.getPath() + " to " + itwInputFile.getPath() + " failed. Bailing out.");
    			}		
			}
			
			// Close files if they were accidentally left open
			closeInputFile(itwInputFile, itwInputBufferedStream);
			closeOutputFile(itwOutputFile, itwOutputBufferedStream);
	    			
			if(result == RES_OK){
				retVal = 0;
				if (mode == 1){
					if (listIsFull){
						retVal = 2;
					}else if (itemFound){
						log(0, "Successfully re-added device: " + serialNo + " to " + itwStr+ " FW list. Number of items currently on the list: " + itwCounter);
					}else{
						log(0, "Successfully added device: " + serialNo + " to " + itwStr+ " FW list. Number of items currently on the list: " + itwCounter);
					}
				}else{
					if (!itemFound){
						log(1, "Device with serial no: " + serialNo + " was not found on existing " + itwStr+ " FW list.");
						retVal = 3;
					}else{
						log(0, "Successfully removed device: " + serialNo + " from " + itwStr+ " FW list. Number of items currently on the list: " + itwCounter);
					}
				}
			}
    	}
    	
		return retVal;
    }

   /**
    * Control AUD log thread handler counter
    * @param pos: Thread index
    * @param mode: Increase: 1, Decrease: 2. When mode = 1, maxAudHandlers is also taken into account.
    * @return 0: OK, 2: Limit exceeded. AUD handler counter update was not performed
    * in the latter case.
    */
    public synchronized int handleAudCounter(int pos, int mode){
    	
    	int result = RES_OK;
    	
    	this.pos = pos;
    	
    	// Attempt to update (increase) the counter
    	if (mode == 1){
    		if (audCounter < params.maxAudHandlers){
	    		audCounter++;
	    		log(1, "Successfully increased AUD counter. Number of currently active AUD sessions: " + audCounter);
    		}else{
    			log(0, "Number of concurrent AUD sessions has reached its maximum: " + params.maxAudHandlers + ". Bailing out.");
    			// RES_ERROR + 1 gives 2, the documented "limit exceeded" code.
    			result = RES_ERROR + 1;
    		}
    	}else{
			// Any mode other than 1 decreases the counter. The counter never goes below 0.
			if (audCounter > 0){
	    		audCounter--;
			}
			log(1, "Successfully decreased AUD counter. Number of currently active AUD sessions: " + audCounter);
    	}
    	
    	return result;
    }
    
    
    /**
     * Open file for reading.
     * @param file
     * @return RES_OK if success, RES_ERROR if failure, RES_FILE_MISSING if file does not exist
     */
    private int openInputFile(File file){
    	int result = RES_ERROR;
    	
		try{
	    	if (file.exists()){
	    		itwInputBufferedStream = new BufferedReader(new FileReader(file));
	    		result = RES_OK;
	        	log(1, "Successfully opened input file: " + file.getPath());
	    	}else{
	    		result = RES_FILE_MISSING;
	    		log(1, "Input file: " + file.getPath() + " does not exist.");
	    	}
		} catch(Exception e){
			log(0, "Error opening input file: " + file.getPath() + ". Error message: " + e.getMessage());
		}

		return result;   	
    }
    
    /**
     * Create output file for writing ITW contents
     * @param file
     * @return RES_OK if success, RES_ERROR otherwise.
     */
    private int createOutputFile(File file){
      	int result = RES_ERROR;
  	
    	try{
	   		itwOutputBufferedStream = new BufferedWriter(new FileWriter(file, false));
	   		result = RES_OK;
	    	log(1, "Successfully created output file: " + file.getPath());
		} catch(Exception e){
			log(0, "Error creating output file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		
		return result;
    }
 
    /**
     * Read a line from ITW input file.
     * @param file
     * @param inStream
     * @return Data read from file as a list of strings separated by a comma, an empty string at end of file, or null if file access was not possible.
     */
    private String readInputFile(File file, BufferedReader inStream){
	    String str = null;
		
	    // Read entry from input file
	    try {
		    str = inStream.readLine();
		    if (str == null){
		    	// End of file is mapped to "" so that null signals only an IOException.
		    	str = "";
		    }
		} catch (IOException e) {
			log(0, "Error reading input file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		
		return str;
    }

    
    /**
     * Write a selected string to a single ITW output file line (append a newline character to it)
     * @param file
     * @param outStream
     * @param outStr
     * @return RES_OK if success, RES_ERROR otherwise.
     */
    private int writeOutputFile(File file, BufferedWriter outStream, String outStr){
    	int result = RES_ERROR;
    	
	    try {
	    	// Each entry ends in CRLF and is flushed immediately.
	    	outStream.write(outStr + "\r\n");
	    	outStream.flush();
	    	result = RES_OK;
		} catch (IOException e) {
			log(0, "Error writing output file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		
	    return result;
    }
    
    /**
     * Close input file
     * @param file
     * @param inStream
     * @return RES_OK if success, RES_ERROR otherwise.
     */
    private int closeInputFile(File file, BufferedReader inStream){
    	int result = RES_ERROR;
    	
	    try{
			if (inStream != null){
				inStream.close();
		    	log(2, "Successfully closed the input file: " + file.getPath());
			}
		    result = RES_OK;
		} catch (Exception e){
			log(0, "Error closing input file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
	
	    return result;
    }
    
    /**
     * Close output file
     * @param file
     * @param outStream
     * @return RES_OK if success, RES_ERROR otherwise.
     */
    private int closeOutputFile(File file, BufferedWriter outStream){
    	int result = RES_ERROR;
    	
	    try{
			if (outStream != null){
				outStream.close();
		    	log(2, "Successfully closed the output file: " + file.getPath());
			}
		    result = RES_OK;
		} catch (Exception e){
			log(0, "Error closing output file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
	
	    return result;
    }
    
    /**
     * Delete target file and rename source file to the name of the target file.
     * @param fromFile Source file
     * @param toFile Target file
     * @return RES_OK if success, RES_ERROR otherwise.
     */
    private int renameFile(File fromFile, File toFile){
    	int result = RES_OK;
    	boolean stat;
    	
    	try{
    		// Between the delete and the rename no .txt file exists. If the rename fails, the next
    		// call treats the list as missing and starts from an empty list.
    		if (toFile.exists()){
    			stat = toFile.delete();
    			if (!stat){
    				result = RES_ERROR;
    		    	log(0, "Error erasing file: " + toFile.getPath());
    			}
    		}
    		if (result == RES_OK){
    			stat = fromFile.renameTo(toFile);
    			if (!stat){
    				result = RES_ERROR;
    				log(0, "Renaming file: " + fromFile.getPath() + " to: " + toFile.getPath() + " Failed.");
    			}
    		}
    	}catch (Exception e){
    		log(0, "Error renaming file: " + fromFile.getPath() + " to: " + toFile.getPath() + ". Error message: " + e.getMessage());
    		result = RES_ERROR;
    	}
    	
    	return result;
    }

	private void log(int level, String str){
		logger.log(level,"ITWHandler[" +pos+"]: "+str);
	}
		
}
