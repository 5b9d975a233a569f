package velriLin;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

public class IpacsAutoUpdater implements ActionListener {
	private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();
	
	private int pos;
	
	private File auxFwFile;
	private FileInputStream auxFwStream;
	private BufferedInputStream auxFwBufferedStream;
	private int auxFwFileSize;
	
	private File nrfFwFile;
	private FileInputStream nrfFwStream;
	private BufferedInputStream nrfFwBufferedStream;
	private int nrfFwFileSize;
	
	// Internal class for handling an integer parameter for export with passed by ref semantics
	private class reInt {
		public int data;
		
		public reInt() {
			this.data = 0;
		}
	}
	
	
	/**
	 * This function does the handling of the aux firmware file.
	 * 
	 * It performs following actions in this order:
	 * 
	 * 	1)	Extracts version numbers, hw type and sw type info from
	 * 		the file name and stores the info to qualInfo.
	 * 
	 * 	2)	Opens the input file
	 * 
	 * 	3)	Gets the file size and stores it to a member variable
	 * 
	 * @return						Returns 0, if extracting the
	 * 								file info and opening the file
	 * 								was successful.
	 * 								Returns 1 in case of any error.
	 */
	private int handleAuxFwFile() {
		int result = 0;
		int hwType = 0;
		int swType = 0;
		int version = 0;
		int val[] = new int[1];
		
		/*
		 * Firmware file name is expected to have following format:  
		 * xxxxxx.hwtypeXX.swtypeXX.verXX.XX.XX.bin
		 * where xxxxx = user defined string of arbitrary length and
		 * each XX field holds the decimal field value.
		 */
        if (this.qualInfo.auxFwFile == null) {
			log(0,"handleAuxFwFile(): No file object supplied. Bailing out");
			result = 1;
		}
		
        if(result == 0) {
	        // This local pos hides the field of the same name; the field is not read or written by
	        // this method. Each later search starts where the previous number ended, so the fields
	        // must appear in the order hwtype, swtype, ver, then two dotted numbers.
	        int pos = searchForInt(this.qualInfo.auxFwFile.getName(), "hwtype", 0, val);
	        if(pos < 0)
	        	log(0,"handleAuxFwFile(): Error: Could not find hardware type info in Aux file name: " + this.qualInfo.auxFwFile.getName());
	        else {
	        	
	        	log(3,"handleAuxFwFile(): HW type number extracted from file name: " + val[0]);
	        	hwType = val[0];
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.auxFwFile.getName(), "swtype", pos, val);
	        	if(pos < 0)
	            	log(0,"handleAuxFwFile(): Error: Could not find software type info in Aux file name: " + this.qualInfo.auxFwFile.getName());
	            else {
	            	
	            	log(3,"handleAuxFwFile(): SW type number extracted from file name: " + val[0]);
	            	swType = val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.auxFwFile.getName(), "ver", pos, val);
	        	if(pos < 0)
	            	log(0,"handleAuxFwFile(): Error: Could not find major version number in Aux file name: " + this.qualInfo.auxFwFile.getName());
	            else {
	            	
	            	log(3,"handleAuxFwFile(): Major version number extracted from file name: " + val[0]);
	            	version = val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		// Searching for "." from just after the major digits finds the dot that separates
	    		// major and mid. Example: "fw.hwtype2.swtype3.ver1.4.17.bin" gives hw 2, sw 3, and
	    		// version ((1 << 8) | 4) << 8 | 17 = 66577 (0x010411).
	    		pos = searchForInt(this.qualInfo.auxFwFile.getName(), ".", pos, val);
	        	if(pos < 0)
	            	log(0,"handleAuxFwFile(): Error: Could not find mid version number in Aux file name: " + this.qualInfo.auxFwFile.getName());
	            else {

	            	log(3,"handleAuxFwFile(): Mid version number extracted from file name: " + val[0]);
	            	// Each part gets 8 bits in the packed version, so the packing assumes every
	            	// part is in 0..255.
	            	version <<= 8;
	            	version |= val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.auxFwFile.getName(), ".", pos, val);
	        	if(pos < 0)
	            	log(0,"handleAuxFwFile(): Error: Could not find minor version number in Aux file name: " + this.qualInfo.auxFwFile.getName());
	            else {
	            	
	            	log(3,"handleAuxFwFile(): Minor version number extracted from file name: " + val[0]);
	            	version <<= 8;
	            	version |= val[0];
	            	
	            	log(1,"handleAuxFwFile(): Firmware file name contains HW type: " + hwType + " SW type: " + swType + " Version: " + IpacsProtocolRoutines.verToString(version));
	            }
	        } else {
	        	
	        	result = 1;
	        }
        }
        
        // These are written even on failure. They hold 0 or whatever fields were parsed before the
        // failure.
        this.qualInfo.hwTypeAux = hwType;
        this.qualInfo.swTypeAux = swType;
        this.qualInfo.versionAux = version;
        
        
		// Open firmware file
        if(result == 0) {
			try { 
		        // The stream is left open after a successful return; closing it is up to the
		        // caller.
		        this.auxFwFile = new File(this.qualInfo.auxFwFile.getPath());
		        this.auxFwStream = new FileInputStream(this.auxFwFile);
				this.auxFwBufferedStream = new BufferedInputStream(this.auxFwStream);
	    		
				log(1,"handleAuxFwFile(): Successfully opened input file: " + this.qualInfo.auxFwFile);
			} catch(Exception e) {
				
				log(0,"handleAuxFwFile(): Error opening input file: " + this.qualInfo.auxFwFile + ". Error message:" + e.getMessage());
				result = 1;
			}
        }    
        
        
        if(result == 0) {
			try { 
        
				// File.length() returns 0 rather than throwing for a missing file. The int cast
				// keeps the value exact only for files under 2 GiB.
				this.auxFwFileSize = (int)this.auxFwFile.length();
	    		log(3,"handleAuxFwFile(): Successfully obtained file size: " + this.auxFwFileSize + " for file: " + this.qualInfo.auxFwFile);
			} catch(Exception e) {
				
				log(0,"handleAuxFwFile(): Error obtaining file size for file: " + this.qualInfo.auxFwFile + ". Error message:" + e.getMessage());
				result = 1;
			}
        }
		
		return result;
	}
	
	/**
	 * This function does the handling of the nrf firmware file.
	 * 
	 * It performs following actions in this order:
	 * 
	 * 	1)	Extracts version numbers, hw type and sw type info from
	 * 		the file name and stores the info to qualInfo.
	 * 
	 * 	2)	Opens the input file
	 * 
	 * 	3)	Gets the file size and stores it to a member variable
	 * 
	 * @return						Returns 0, if extracting the
	 * 								file info and opening the file
	 * 								was successful.
	 * 								Returns 1 in case of any error.
	 */
	private int handleNrfFwFile() {
		int result = 0;
		int hwType = 0;
		int swType = 0;
		int version = 0;
		int val[] = new int[1];
		
		/*
		 * Firmware file name is expected to have following format:  
		 * xxxxxx.hwtypeXX.swtypeXX.verXX.XX.XX.bin
		 * where xxxxx = user defined string of arbitrary length and
		 * each XX field holds the decimal field value.
		 */
        if (this.qualInfo.nrfFwFile == null) {
			log(0,"handlenRFFwFile(): No file object supplied. Bailing out");
			result = 1;
		}
		
        if(result == 0) {
	        int pos = searchForInt(this.qualInfo.nrfFwFile.getName(), "hwtype", 0, val);
	        if(pos < 0)
	        	log(0,"handleNrfFwFile(): Error: Could not find hardware type info in nRF file name: " + this.qualInfo.nrfFwFile.getName());
	        else {
	        	
	        	log(3,"handleNrfFwFile(): HW type number extracted from file name: " + val[0]);
	        	hwType = val[0];
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.nrfFwFile.getName(), "swtype", pos, val);
	        	if(pos < 0)
	            	log(0,"handleNrfFwFile(): Error: Could not find software type info in nRF file name: " + this.qualInfo.nrfFwFile.getName());
	            else {
	            	
	            	log(3,"handleNrfFwFile(): SW type number extracted from file name: " + val[0]);
	            	swType = val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.nrfFwFile.getName(), "ver", pos, val);
	        	if(pos < 0)
	            	log(0,"handleNrfFwFile(): Error: Could not find major version number in nRF file name: " + this.qualInfo.nrfFwFile.getName());
	            else {
	            	
	            	log(3,"handleNrfFwFile(): Major version number extracted from file name: " + val[0]);
	            	version = val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		// Same dotted-field chain as in handleAuxFwFile; see the worked version example
	    		// there.
	    		pos = searchForInt(this.qualInfo.nrfFwFile.getName(), ".", pos, val);
	        	if(pos < 0)
	            	log(0,"handleNrfFwFile(): Error: Could not find mid version number in nRF file name: " + this.qualInfo.nrfFwFile.getName());
	            else {

	            	log(3,"handleNrfFwFile(): Mid version number extracted from file name: " + val[0]);
	            	version <<= 8;
	            	version |= val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.nrfFwFile.getName(), ".", pos, val);
	        	if(pos < 0)
	            	log(0,"handleNrfFwFile(): Error: Could not find minor version number in nRF file name: " + this.qualInfo.nrfFwFile.getName());
	            else {
	            	
	            	log(3,"handleNrfFwFile(): Minor version number extracted from file name: " + val[0]);
	            	version <<= 8;
	            	version |= val[0];
	            	
	            	log(1,"handleNrfFwFile(): Firmware file name contains HW type: " + hwType + " SW type: " + swType + " Version: " + IpacsProtocolRoutines.verToString(version));
	            }
	        } else {
	        	
	        	result = 1;
	        }
        }
        
        this.qualInfo.hwTypeNrf = hwType;
        this.qualInfo.swTypeNrf = swType;
        this.qualInfo.versionNrf = version;
        
        
		// Open firmware file
        if(result == 0) {
			try { 
		        this.nrfFwFile = new File(this.qualInfo.nrfFwFile.getPath());
		        this.nrfFwStream = new FileInputStream(this.nrfFwFile);
				this.nrfFwBufferedStream = new BufferedInputStream(this.nrfFwStream);
	    		
				log(1,"handleNrfFwFile(): Successfully opened input file: " + this.qualInfo.nrfFwFile);
			} catch(Exception e) {
				
				log(0,"handleNrfFwFile(): Error opening input file: " + this.qualInfo.nrfFwFile + ". Error message:" + e.getMessage());
				result = 1;
			}
        }    
        
        
        if(result == 0) {
			try { 
        
				// Same int-cast limit as the aux file: the size is exact only below 2 GiB.
				this.nrfFwFileSize = (int)this.nrfFwFile.length();
	    		log(3,"handleNrfFwFile(): Successfully obtained file size: " + this.nrfFwFileSize + " for file: " + this.qualInfo.nrfFwFile);
			} catch(Exception e) {
				
				log(0,"handleNrfFwFile(): Error obtaining file size for file: " + this.qualInfo.nrfFwFile + ". Error message:" + e.getMessage());
				result = 1;
			}
        }
		
		return result;
	}

	/**
	 * This function does the handling of the nrf metadata file.
	 * 
	 * It looks for a metadata file in the same directory as the nrf firmware file,
	 * named like the firmware file with its last two extensions replaced by ".dat".
	 * 
	 * It performs following actions in this order:
	 * 
	 * 	1)	Attempts to open the metadata file. In case
	 * 		of errors returns 1 and stops execution.
	 * 
	 *  2)	Scans the opened file for entries for the 5
	 *  	metadata types: gz, tar, boot, sdev and app files.
	 *  	In case of errors or if the file is truncated
	 *  	returns 1 and stops execution.
	 *  
	 *  3)	In case of successful scan stores the extracted
	 *  	metadata information to qualInfo and
	 *  	returns 0.
	 * 
	 * @return						Returns 0, if extracting the
	 * 								metadata information from the
	 * 								metadata file was successful.
	 * 								Returns 1 in case of any error 
	 * 								in the handling metadata.
	 * 
	 */
	private int handleNrfMetadataFile() {
		int result = 0;
        File metadataFile = null;
        BufferedReader metadataBufferedStream = null;
        
        int maxMetadataTypes = 5;
        String metadataTypeArray[] = {"gz",	"tar", "boot", "sdev", "app"};
        
        String str;
        reInt size = new reInt();
        reInt csum = new reInt();
        int typeCtr;
        int pos;
        int tmp;
        
        if (this.qualInfo.nrfFwFile == null) {
			log(0,"handleNrfMetadataFile(): No file object supplied. Bailing out");
			result = 1;
		}
		
		if(result == 0) {
			// Derive the metadata file name from the firmware file path
			str = this.qualInfo.nrfFwFile.getPath();
			// Subtract the extension "bin"
			pos = str.lastIndexOf(".");
			// A dot at index 0 or as the last character is not treated as an extension separator.
			// Example: "/d/fw.hwtype1.swtype2.ver1.2.3.app.bin" becomes
			// "/d/fw.hwtype1.swtype2.ver1.2.3.app".
			if(pos > 0 && pos < str.length()-1)
				str = str.substring(0, pos);
			
			// Subtract the extension "app." (if there is one)
			pos = str.lastIndexOf(".");
			// The second strip removes whatever follows the last remaining dot. For
			// "fw.ver1.2.3.bin" that is ".3", which gives "fw.ver1.2.dat".
			if(pos > 0 && pos < str.length()-1)
				str = str.substring(0, pos);
			
			// Add the "dat" extension
			str = str + ".dat";
			String metadataFilename = str;
			
			metadataFile = new File(metadataFilename);
			try{     
			   	if(metadataFile.exists()) {
			   		
					metadataBufferedStream = new BufferedReader(new FileReader(metadataFile));

					log(1,"handleNrfMetadataFile(): Successfully opened metadata file: " + metadataFilename);
			   	} else {
			   		
					log(0,"handleNrfMetadataFile(): Error - metadata file: " + metadataFilename + " does not exist. Bailing out");
					result = 1;
			   	}
			} catch(Exception e) {
				
				log(0,"handleNrfMetadataFile(): Error opening metadata file: " + metadataFilename + ". Error message: " + e.getMessage());
				result = 1;
			}
		}
		
		if(result == 0) {
			typeCtr = 0;
			// Entries must appear in the fixed order gz, tar, boot, sdev, app. Blank and
			// comment-only lines are skipped without advancing typeCtr. Lines after the fifth
			// entry are never read, and reaching end of file before five entries is an error.
			while(typeCtr < maxMetadataTypes && result == 0) {
				
		   		str = readMetadataFile(metadataFile, metadataBufferedStream);
		   		if(str == null) {
	
		   			log(0,"Error - reading metadata file failed. Bailing out.");
		   			result = 1;
		   		} else if(str.compareTo("EOF") != 0) {
		   			/*
		   			 * metadata file format: 
					 * gz,2850633,563416fd
					 * tar,3500032,846ee9e5
					 * boot,286368,c8ce9012
					 * sdev,69728,a29e6bc6
					 * app,704488,98a8e0e8
		   			 */
		   			log(4,"");
		   			log(4,"Read metadata line: " + str);
			   		// A line holding only whitespace passes this check but becomes empty after the
			   		// whitespace removal below; the second length check skips it.
			   		if(str.length() > 0) {
				   		
			   			// Remove all whitespace
			   			str = str.replaceAll("\\s+","");
			   			
			   			// The whitespace is removed before this search, so a line like "  ; note"
			   			// is also recognised as a comment line.
			   			pos = str.indexOf(";");
			   			if(pos == 0) {

		   					log(4,"Found comment delimiter at pos: " + pos + " in metadata file. String is: " + str + ". Skipping line.");
		   					// This is a comment line. Set the string zero length. 
		   					str = "";
			   			} else if(pos > 0) {

		   					log(4,"Found comment delimiter at pos: " + pos + " in metadata file. String is: " + str);
		   					// Metadata string contains comments in it. Scan str up to the comment marker
		   					// pointed with pos variable.
		   					str = str.substring(0, pos);
		   					log(4,"String after comment delimiter trim: " + str);
		   				} // Metadata string does not contain no comments to remove in it. Use str as it is.
			   			
			   			if(str.length() > 0) {
				   			
				   			// A failed scan sets result to 1, which ends the while loop without
				   			// advancing typeCtr.
				   			result = scanMetadataString(str, metadataTypeArray[typeCtr], size, csum);
				   			if(result == 0) {
				   				
				   				// Successfully read the metadata.
				   				// typeCtr tells which metadata type was expected
				   				// and matched on this line.
				   				switch(typeCtr) {
				   					case 0:
				   						// The gz entry takes the firmware file's own name.
				   						this.qualInfo.nrfFwNameGz = this.qualInfo.nrfFwFile.getName();
				   						this.qualInfo.nrfFwSizeGz = size.data;
				   						this.qualInfo.nrfFwCsumGz = csum.data;
				   						break;
				   					case 1:
				   						String str2 = this.qualInfo.nrfFwFile.getName();
				   						// The tar name is the firmware name without its last
				   						// extension, for example "x.tar.gz" becomes "x.tar".
				   						pos = str2.lastIndexOf(".");
				   						if(pos > 0 && pos < str2.length()-1)
				   							str2 = str2.substring(0, pos);
				   						this.qualInfo.nrfFwNameTar = str2;
				   						this.qualInfo.nrfFwSizeTar = size.data;
				   						this.qualInfo.nrfFwCsumTar = csum.data;
				   						break;
				   					case 2:
				   						this.qualInfo.nrfFwNameBoot = "nrf-boot.bin";
				   						this.qualInfo.nrfFwSizeBoot = size.data;
				   						this.qualInfo.nrfFwCsumBoot = csum.data;
				   						break;
				   					case 3:
				   						this.qualInfo.nrfFwNameSdev = "nrf-sdev.bin";
				   						this.qualInfo.nrfFwSizeSdev = size.data;
				   						this.qualInfo.nrfFwCsumSdev = csum.data;
				   						break;
				   					case 4:
				   						this.qualInfo.nrfFwNameApp = "nrf-app.bin";
				   						this.qualInfo.nrfFwSizeApp = size.data;
				   						this.qualInfo.nrfFwCsumApp = csum.data;
				   						break;
			   						default:
					   					
			   							log(0,"Error - invalid metadata type count value: " + typeCtr + ". Bailing out.");
			   							result = 1;
			   							break;
				   				}
		   						log(2,"Found metadata type match with metadata string: " + str + ", size: " + size.data + ", csum: " + csum.data);
				   				typeCtr++;
				   			} else {
	
			   					log(0,"Error - metadata scan failed. Bailing out.");
				   			}
			   			}
			   		}
		   		} else { // str equals "EOF"
		   			
   					log(0,"Error - premature end of file. Bailing out.");
		   			result = 1;
	   			}
		   	}
		}
		
		// This runs on both success and failure paths, but only if the reader was actually opened.
		if(metadataFile != null && metadataBufferedStream != null) {
			
			tmp = closeMetadataFile(metadataFile, metadataBufferedStream);
			if(tmp != 0) {
				
   				log(0,"Error - closing metadata file failed. Bailing out.");
				result = 0;
			}
		}
		
		return result;
	}
	
	/**
	 * This function scans a given metadata string for certain metadata type values given and returns
	 * the type data in reInt reference variables given as arguments. It also does checks on value
	 * correctness.
	 * 
	 * @param str		Metadata string to be scanned.
	 * @param typeStr	Metadata type identifier string (such as gz, tar etc.) to be looked for.
	 * @param size		Size of the metadata is returned in this variable.
	 * @param csum		Checksum value of the metadata file is return in this variable.
	 * @return			Returns 0, if given type string was found from the metadata string. 
	 * 					Returns 1 in case of any error (such as type string mismatches etc.) during the scan.
	 */
	private int scanMetadataString(String str, String typeStr, reInt size, reInt csum) {
			int result = 1;
			// The limit of 3 keeps any further commas inside the third field, so there are never
			// more than three parts. Fewer than three parts is rejected.
			String mC[] = str.split(",", 3);
			
			if(mC.length != 3) {
				
				log(0,"Error - invalid metadata file contents. Incorrect number metadata fields: " + mC.length + ". String is: " + str + ". Bailing out.");
				result = 1;
			} else {
			
				// Metadata type ("gz", "tar", "boot", ...)
				int i = 0;
		   		log(4,"Splitted string[" + i + "] for metadata: " + mC[i]);
				// The type field is lower-cased before comparing, so "GZ" matches "gz". typeStr is
				// compared as given.
				mC[i] = mC[i].toLowerCase();
				if(mC[i].compareTo(typeStr) == 0) {
					
					result = 0;
					
					// Metadata size (decimal)
					i = 1;
					try {
						
						// If the size parses but the checksum does not, size.data has already been
						// overwritten when 1 is returned.
						size.data = Integer.parseInt(mC[i]);
					} catch(NumberFormatException ex) {
						
						log(0,"Error - invalid metadata file contents. Invalid size value: " + mC[i] + ". String is: " + str + ". Bailing out.");
						result = 1;
					}
	
					if(result == 0) {
						
						// Metadata CSUM (hexadecimal)
						i = 2;
						try {
							
							csum.data = Integer.parseInt(mC[i], 16);
						} catch(NumberFormatException ex) {
							
							log(0,"Error - invalid metadata file contents. Invalid CSUM value: " + mC[i] + ". String is: " + str + ". Bailing out.");
							result = 1;
						}
					} // If the size value was valid in metadata string
				} else { // Type string does not match the one looked for
					
					log(0,"Error - metadata type mismatch for type: " + typeStr + ", metadata string is: " + str + ". Bailing out.");
					result = 1;
				}
			}
			
			return result;
	}
	
	/**
	 * This function reads a metadata file one line at time. File name is read from metadataFile
	 * argument and file object from metadataStream argument.
	 * 
	 * @param metadataFile			File object handling the metadata file.
	 * @param metadataStream		Buffered reader object handling the metadata file.
	 * @return						Returns "EOF" if end of the file 
	 * 								was reached during the read, 
	 * 								returns null when a unrecoverable error
	 * 								has occurred during the read and returns
	 * 								the read line, if read was 
	 * 								succesfull.
	 */
	private String readMetadataFile(File metadataFile, BufferedReader metadataStream) {
		
		// This stays null when readLine throws, which the caller treats as an unrecoverable error.
		String dat = null;
		
		try {
			
			dat = metadataStream.readLine();
			
	        // Denote end of file by returning "EOF".
			if(dat == null)
				dat = "EOF";
			
		} catch(IOException e) {

			log(0,"Error reading metadata file: " + metadataFile.getPath() + ". Error message: " + e.getMessage());
		}
		
		return dat;
	}
	
	/**
	 * This function closes the metadata file given as argument.
	 * 
	 * @param metadataFile		Metadata file to be closed.
	 * @param metadataStream	Reader of the metadata file.
	 * @return					Returns 0, if closing operation
	 * 							was successful. Returns 1 in
	 * 							case of any errors during operation.
	 */
	private int closeMetadataFile(File metadataFile, BufferedReader metadataStream) {
		int result = 1;
		
		try {
			
			// A null reader counts as a successful close.
			if(metadataStream != null) {
				
				metadataStream.close();
				log(2,"Successfully closed the metadata file: " + metadataFile.getPath());
			}
			
			result = 0;
		} catch(Exception e) {
			
			log(0,"Error closing metadata file: " + metadataFile.getPath() + ". Error message: " + e.getMessage());
			result = 1;
		}
		
		return result;
	}

	/**
	 * This function reads bytes of a given input file into the buffer given
	 * as an argument, one byte at a time from the supplied buffered stream.
	 * Reading stops at end of file, after the reported file size or after
	 * length bytes have been read.
	 * 
	 * @param buff				Buffer into which the input file contents are written.
	 * @param offset			Position in buff to which the first read byte
	 * 							will be written.
	 * @param length			Maximum number of bytes to read to buffer.
	 * @param inputFile			File object describing the input file.
	 * @param inputStream		Buffered inputstream to be used for the read.
	 * @return					Returns the number of bytes read as a result of the operation,
	 * 							or 0 in case of errors.
	 */
	private int readInputFile(byte[] buff, int offset, int length, File inputFile, BufferedInputStream inputStream) {
		int ctr = 0;
		
		try {
			
			int dat;
			
			// The size limit applies per call and counts from 0 each time, not from the current
			// stream position. Each call therefore reads at most min(file size, length) bytes,
			// stopping earlier at end of stream.
			int size = (int)inputFile.length();
			boolean done = false;
			while(ctr < size && ctr < length && done == false) {
				
				dat = inputStream.read();
	        	if(dat == -1)
	        		done = true;
	        	else {
	        		
					// Stop if the buffer is full
					if(offset + ctr >= buff.length) {
						
						log(0,"readInputFile(): Error - attempt reading more data than buffer can handle. Bailing out.");
						done = true;
						// Bytes already copied into buff stay there, but the returned count is 0.
						// A return of 0 therefore means an error, an empty file or length 0.
						ctr = 0;
					} else {
						
						buff[offset + ctr] = (byte)dat;
						ctr++;
					}
	        	}
			}
		} catch(IOException e) {

			log(0,"Error reading input file: " + inputFile + " Error message:" + e.getMessage());
			ctr = 0;
		}

		log(4,"readInputFile(): Read " + ctr + " number of bytes from input file: " + inputFile + ". Reported file size: " + inputFile.length());
		return ctr;
	}
	
	/**
	 * This function closes the file given as argument.
	 * 
	 * @param inputFile			Input file to be closed.
	 * @param inputStream		Stream of the input file.
	 * @return					Returns 0, if closing operation
	 * 							was successful. Returns 1 in
	 * 							case of any errors during operation.
	 */
	private int closeInputFile(File inputFile, BufferedInputStream inputStream) {
		int result = 1;
		
		try {
			
			// A null stream counts as a successful close.
			if(inputStream != null) {
				
				inputStream.close();
				log(2,"closeInputFile(): Successfully closed input file: " + inputFile);
			}
			
			result = 0;
		} catch(Exception e) {
			
			log(0,"closeInputFile(): Error closing input file: " + inputFile + " error info: " + e.getMessage());
			result = 1;
		}
		
		return result;
	}
		
	/**
	 * This function checks whether the target directory structure exists and creates 
	 * it, if it does not exist.
	 * 
	 * @param path			Path for which the directory structure is to be created.
	 * @return				Returns false, if an exception occurred while checking or
	 * 						creating the directory structure, and true otherwise.
	 */
	private boolean checkAndCreateDir(File path) {
		boolean stat = true;
	    
	    try {
	    	
	    	if(path.exists() == false)
	    		path.mkdirs();    		
    	} catch(Exception e) {
    		
    		log(0,"Error checking/creating directorey structure: " + path.getName() + ". Error message: " + e.getMessage());
    		stat = false;
    	}
    	    
    	return stat;
	}
	
	
	/**
	 * This function searches for the decimal number appearing
	 * directly after the given identifier string has been found from 
	 * source string. Numbers appearing before identifier string 
	 * are skipped. Only numbers that fit into a 32 bit integer can be parsed.
	 * Digit extraction stops at the first non-digit character.
	 * 
	 * @param srcStr		Source string to be searched.
	 * @param identStr		String to be looked for from source string.
	 * @param startPos		Index to srcStr at which scanning is started.
	 * @param digitResult	This variable returns the extracted result from the string. In case of 
	 * 						a failure, this value defaults to zero.
	 * @return				Function returns the srcStr read index up to which srcStr was processed.
	 * 						If digit extraction fails or there are no digits after the string identifier, returns -1 and digitResult
	 * 						is zero.
	 */
	private int searchForInt(String srcStr, String identStr, int startPos, int digitResult[]) {
		int val;
		int pos;
		String digits;
		int result = -1; // Return value for this function
		String src = srcStr.toLowerCase();
		String ident = identStr.toLowerCase();
		
		if(digitResult.length < 1) {
			
			log(0,"searchForInt(): Error: Zero size int array supplied.");
		} else {
			
			digitResult[0] = 0; // Set previous result value to zero initially.
			
			if(startPos < 0) {
				
				log(0,"searchForInt(): Error: Negative startPos supplied.");
			} else if(startPos >= src.length()) {
				
				log(0,"searchForInt(): Error:  startPos: " + startPos + " out of bounds. String length is:  " + src.length() + ", string contents: " + src + ".");
			} else {
	
				// Case-insensitive search: both strings were lower-cased above, so "HWType" in a
				// file name still matches. Only the first occurrence at or after startPos is used.
				pos = src.indexOf(ident, startPos);
				if(pos < 0)
					log(0,"searchForInt(): String: " + ident + " not found in source string: " + src + " from position: " + startPos + " and on.");
				else {
					
					log(4,"searchForInt(): String: " + ident + " found at pos: " + pos + " in source string: " + src);
					
					// Extract the number digits appearing
					// after the found identifier string.
					pos += ident.length();
					digits = "";
					// Only ASCII digits are taken, so a sign is never read and the result is never
					// negative. The returned index points at the first non-digit character and is
					// meant to be the startPos of the next search.
					while(pos < src.length() && src.charAt(pos) >= '0' && src.charAt(pos) <= '9') {
						
						digits += src.charAt(pos);
						pos++;
					} // Digits extracted
					
					log(4,"searchForInt(): Extracted digit string: " + digits);
					
					try {
						
						// An empty digit string (identifier not followed by a digit) and a value
						// above Integer.MAX_VALUE both throw here. Either way the method returns
						// -1 with digitResult left at 0.
						val = Integer.parseInt(digits);
						log(4,"searchForInt(): Found integer: " + val);
						digitResult[0] = val;
						
						result = pos;
					} catch(NumberFormatException ex) {
						
						log(0,"searchForInt(): No integer found in string: " + digits + ". Bailing out.");
					}
				} // else we found identifier string. scan for numbers after it
			} // else startPos value supplied is within reasonable bounds
		} // Number array has size larger than zero
		
		return result;
	}
}
