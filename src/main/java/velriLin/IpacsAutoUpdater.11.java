package velriLin;
import java.awt.event.ActionListener;
import java.net.InetAddress;

/**
 * Each target step returns 0 on success, 1 on a reported or local error, 2 when the target lacks
 * the feature or is a legacy node, and 4 when it does not answer. Results are written into reInt
 * and reString holders, which keep their old values when a step fails.
 */
public class IpacsAutoUpdater implements ActionListener {

	// mutable int holder used to return values through parameters
	private class reInt
	{
		public int data = 0;

		public reInt()
		{
		}
	}

	// mutable string holder used to return values through parameters
	private class reString
	{
		public String data = "";

		public reString()
		{
		}
	}

	private int connectSlave(IpacsTransmissionControlLayer ipacsTcl, InetAddress clientAdress)
	{
		int result = 1;		
		int stat;
		byte[] buff;
		int tmp;
		
		// try to establish slave connection
		stat = ipacsTcl.commTarget(11, 2, 1, 0, 0, 11, 0, 0, 1000, 4, 2);
		if(stat == 1)
		{
			// connection successful
			buff = ipacsTcl.getMasterRxBuffer(); 
			// Byte 13 of the reply carries the role bits. Only the pattern bit1 set and bit0 clear
			// (value 2) counts as a slave. Every other pattern keeps result at 1.
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if((tmp & 0x03) == 2)
			{
				log(0, "Connected to IPACS slave at adress: " + clientAdress);	
				// This is the only path that returns 0. A failed link and a wrong role both return
				// 1, so callers cannot tell them apart.
				result = 0;
			} 
			else if((tmp & 0x01) > 0)
			{
				// Slave connection not established. Target node wants to act as master (not supported at the moment!)
				log(0, "Error: remote node: " + clientAdress + " also wants to act as master, but local node has no slave capabilities. Terminating session. Data[13]: " + tmp);					
			}
			else if((tmp & 0x02) == 0)
			{
				// Slave connection not established. Target node has no slave capabilities!
				log(0, "Error: other node: " + clientAdress + " has no slave capabilities. Terminating session. Data[13]: " + tmp);					
			}
		}
		else
		{
			// connection unsuccessful
			log(0, "Connection to target failed. Bailing out.");
		}
		return result;
	}
	
	private int resourceLevelPromote(IpacsTransmissionControlLayer ipacsTcl, int requestedMaxLevel)
	{
		byte[] buff = new byte[10];
		String str;		
		int resLevel = 0;
		int result = 1;
		
		// get maximum resource profile
		result = targetReadGenInfo(ipacsTcl, 1, buff); // request max. resource profile from target
		
		// check if request was successful
		if(result == 0)
		{
			// request successful
			resLevel = IpacsProtocolRoutines.btoi(buff[0]);
			str = "Max resource profile support: " + resLevel;
			log(1, "Received general info: " + str);
		}
		// was it?
		if(result == 0)
		{
			// everything ok; next step
			
			// bound max. resource level to max. resource level to be used by remote side
			if(resLevel > requestedMaxLevel)
			{ 
				// Clamp to the smaller level: a target offering 5 with 3 requested is promoted to
				// 3. A request of 0 always skips promotion.
				resLevel = requestedMaxLevel;
			}
			
			// promote resource level?
			if(resLevel > 0)
			{
				// promote resource level
				log(1, "Promoting target node resource profile to level: " + resLevel);
				ipacsTcl.setNodeResourceProfile(resLevel);
				// The local profile is set before the remote switch is requested. If the request
				// fails, the result is returned but the local setting is not rolled back.
				result = targetSessionControl(ipacsTcl, 3, resLevel);
			}
			else
			{ 
				// target node resource profile is 0. No promotion needed
				log(1, "Target node does not support more than default resource level or default resoruce level requested. Skipping promotion.");				
			}
		}
		// Skipping promotion still returns 0, because result still holds the successful read.
		return result;		
	}
		
	private int targetReadGenInfo(IpacsTransmissionControlLayer ipacsTcl, int param, byte[] dest)
	{
		int result = 1;		
		int stat;
		byte[] buff;
		int tmp;
		int len, i;
		
		// try to obtain info
		stat = ipacsTcl.commTarget(22 /*cmd code readgen*/, 1, param, 0, 0, 243, 242, 0, 5000, 4, 1);
		if(stat == 1)
		{
			// info obtained
			buff = ipacsTcl.getMasterRxBuffer(); 
			len = ipacsTcl.getMasterRxDataSize();
			// An oversized reply copies nothing into dest and returns 1, so dest keeps its earlier
			// contents.
			if(len > dest.length)
			{
				// This should not happen. Increase or check destination arry size / requested parameter type.
				log(0, "targetReadGenInfo(): Received more data (" + len + ") than buffer can handle (" + dest.length + "). Requested parameter is: " + param + ". Bailing out.");				
				result = 1;
			}
			else
			{
				// info obtained successfully. Check for error message
				tmp = IpacsProtocolRoutines.btoi(buff[13]);
				// Byte 13 is the reply status and the payload starts at byte 14. Status 1 is not
				// treated as a failure but reported as 2, the same code used for a legacy node.
				if(tmp == 0)					
				{
					// no error!
					
					// copy contents to destination
					for(i = 0; i < len; i++)
					{
						// With len 1, only buff[14] is copied into dest[0].
						dest[i] = buff[14+i]; 
					}
					result = 0;
				}
				else if(tmp == 1)
				{
					// no error, but requested info is not supported by target.
					log(1, "targetReadGenInfo(): Unsupported request type: " + param);				
					result = 2;
				}
				else
				{
					// some error occured. Details are unknown at the moment.
					log(0, "targetReadGenInfo(): Info request failed. Error code: " + tmp);	
					result = 1;
				}
			}
		}
		else if(stat == 2)
		{
			// legacy node
			log(0, "targetReadGenInfo(): Info request failed. Target is legacy node.");					
			result = 2;
		}
		else
		{
			// no response
			log(0, "targetReadGenInfo(): Info request failed. Target is not responding.");					
			result = 4;
		}
		return result;	
	}

	private int targetPing(IpacsTransmissionControlLayer ipacsTcl)
	{
		int result = 1;		
		int stat;
		
		// try to ping target
		stat = ipacsTcl.commTarget(20 /*cmd code ping*/, 0, 0, 0, 0, 254, 0, 0, 1000, 4, 0);
		if(stat == 1)
		{
			// ping success
			log(1, "targetPing(): Ping succeeded. Target node responded well.");					
			result = 0;
		}
		else
		{
			// ping failed
			log(0, "targetPing(): Ping failed. Target is not responding.");					
			result = 4;
		}
		return result;	
	}

	private int targetRFCtrlReadVersionInfo(IpacsTransmissionControlLayer ipacsTcl, reInt swType, reInt version)
	{
		byte[] data = new byte[16416];
		byte[] buff;
		int tmp;
		int stat;
		int result = 1;
		
		log(1, "targetRFCtrlReadVersionInfo(): Reading RF processor sw version info from target.");
		
		// setup parameters
		data[0] = (byte)0x00; 
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(72 /*CMD_CODE_RFPROCCTRL*/, 1, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();
			
			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				log(1, "targetRFCtrlReadVersionInfo(): Successfully read version info.");
				// everything ok. Obtain version info

				// get RF processor firmware version type
				tmp = IpacsProtocolRoutines.btoi(buff[17]);
				// The software type comes from byte 17, which follows the version bytes.
				swType.data = tmp;
				log(1, "targetRFCtrlReadVersionInfo(): RF processor SW type: " + tmp);					
			
				// get RF processor firmware version
				tmp = IpacsProtocolRoutines.btoi(buff[14]);
				tmp <<= 8;
				tmp |= IpacsProtocolRoutines.btoi(buff[15]);
				tmp <<= 8;
				// Bytes 14..16 form a big-endian 24-bit version. For example, 0x01, 0x02, 0x03
				// gives 0x010203 = 66051.
				tmp |= IpacsProtocolRoutines.btoi(buff[16]);
				version.data = tmp;
				log(1, "targetRFCtrlReadVersionInfo(): RF processor version: " + IpacsProtocolRoutines.verToString(tmp));					
				
				result = 0; // all done. RF processor sw version info read
			}
			else if(tmp == 4)
			{
				// Maybe the device is bricked so attempt to fix it.
				log(0, "targetRFCtrlReadVersionInfo(): Retrieving SW info failed. Device is probably bricked. Assuming version 0.0.0 and SW type 53 so update attempt is done.");					
				
				// assume RF processor firmware version type
				tmp = 53;
				// Error code 4 is treated as success with type 53 and version 0. This way any
				// available image looks newer and the update still goes ahead.
				swType.data = tmp;
				log(0, "targetRFCtrlReadVersionInfo(): Assuming RF processor SW type: " + tmp);					
			
				// assume RF processor firmware version
				tmp = 0x00;
				version.data = tmp;
				log(0, "targetRFCtrlReadVersionInfo(): Assuming RF processor version: " + IpacsProtocolRoutines.verToString(tmp));					
				
				result = 0; // all done. RF processor sw version info read (actually not available)
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetRFCtrlReadVersionInfo(): Reading RF processor sw version info failed. Error code: " + tmp + ". Bailing out.");				
				result = 1; // error. Couldn't read firmware version
			}
		}
		else if(stat == 2)
		{
			// remote node has no RF processor control support
			log(0, "targetRFCtrlReadVersionInfo(): RF processor control not implemented in remote node. Bailing out.");				
			result = 2; // error. RF processor control not implemented on remote node
		}
		else
		{
			// remote node didn't respond
			log(0, "targetRFCtrlReadVersionInfo(): Reading RF processor sw version info failed. Target is not responding.");				
			result = 4; // error. Target didn't respond
		}
		return result;
	}		
	
	private int targetRFCtrlSetWorkDir(IpacsTransmissionControlLayer ipacsTcl, String remoteDir)
	{
		byte[] data = new byte[16416];
		int tmp, stat, dataLength;
		byte[] buff;
		int result = 1;
		
		// limit max. string length
		if(remoteDir.length() > 48)
		{
			// Only the first 48 characters are sent and logged. A 60-character path arrives as its
			// 48-character prefix.
			remoteDir = remoteDir.substring(0, 48);					
		}
		
		log(1, "targetRFCtrlSetWorkDir(): Setting remote RF processor control active working dir to: " + remoteDir);
		
		// setup parameters
		data[0] = (byte)0x80; 
		// Payload layout: a leading request byte, then records packed from offset 1.
		// packRecordString returns the bytes it wrote, so dataLength ends up just past the record.
		dataLength = 1; 
		dataLength += IpacsProtocolRoutines.packRecordString(0x78, remoteDir, data, dataLength, true);
		
		// append zero to mark end of records
		data[dataLength++] = (byte)0x00;  // no more records
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(72 /*CMD_CODE_RFPROCCTRL*/, dataLength, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();
			
			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				// everything ok. Remote dir set
				log(1, "targetRFCtrlSetWorkDir(): Successfully set remote RF processor control active working dir to: " + remoteDir);
				result = 0; // all done. remote directory set
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetRFCtrlSetWorkDir(): Setting remote RF processor control directory failed. Error code: " + tmp + ". Bailing out.");				
				result = 1; // error. Couldn't set remote directory
			}
		}
		else if(stat == 2)
		{
			// remote node has no general file handling support
			log(0, "targetRFCtrlSetWorkDir(): General file handling not implemented in remote node. Bailing out.");				
		}
		else
		{
			// remote node didn't respond
			log(0, "targetRFCtrlSetWorkDir(): Setting remote RF processor control active working directory failed. Target is not responding.");				
			result = 4; // error. Target didn't respond
		}
		return result;
	}			

	private int targetRFCtrlSetFwUpdateMode(IpacsTransmissionControlLayer ipacsTcl, boolean enableUpdate)
	{
		byte[] data = new byte[16416];
		byte[] buff;
		int tmp;
		int stat;
		int result = 1;
		
		log(1, "targetRFCtrlSetFwUpdateMode(): Setting remote RF processor firmware update mode: " + enableUpdate);
		
		// setup parameters
		if(enableUpdate)
		{
			// The leading byte selects the mode: 0x01 enables updating and 0x02 leaves it.
			data[0] = (byte)0x01;
		}
		else
		{
			data[0] = (byte)0x02;
		}
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(72 /*CMD_CODE_RFPROCCTRL*/, 1, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();

			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				log(1, "targetRFCtrlSetFwUpdateMode(): Successfully set remote firmware update mode.");
				// everything ok. remote firmware update mode set
				result = 0; // all done. firmware update mode set.
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetRFCtrlSetFwUpdateMode(): Setting remote firmware update mode failed. Error code: " + tmp + ". Bailing out.");				
				result = 1; // error. firmware update mode couldn't be set
			}
		}
		else if(stat == 2)
		{
			// remote node has no RF processor control support
			log(0, "targetRFCtrlSetFwUpdateMode(): RF processor control not implemented in remote node. Bailing out.");				
		}
		else
		{
			// remote node didn't respond
			log(0, "targetRFCtrlSetFwUpdateMode(): Setting remote firmware update mode failed. Target is not responding.");				
			result = 4; // error. Target didn't respond
		}
		return result;
	}
	
	private int targetRFCtrlStartFwUpdate(IpacsTransmissionControlLayer ipacsTcl, String remoteFile, int area, int mode)
	{
		byte[] data = new byte[16416];
		int tmp, stat, dataLength;
		byte[] buff;
		int result = 1;
		
		// limit max. string length
		if(remoteFile.length() > 48)
		{
			remoteFile = remoteFile.substring(0, 48);					
		}
		
		log(1, "targetRFCtrlStartFwUpdate(): Starting RF processor firmware update with file: " + remoteFile + ", area: " + area + ", mode: " + mode);
		
		// setup parameters
		data[0] = (byte)0x81; 
		data[1] = (byte)(area & 0xff);
		// Only the low 8 bits of area and mode are sent. An area of 258 goes out as 2.
		data[2] = (byte)(mode & 0xff);
		// The records start after the three fixed bytes: the request byte, area and mode.
		dataLength = 3; 

		// This uses a different record tag from the working-dir request (0x79 here versus 0x78),
		// although both send the name the same way.
		dataLength += IpacsProtocolRoutines.packRecordString(0x79, remoteFile, data, dataLength, true);
		
		// append zero to mark end of records
		data[dataLength++] = (byte)0x00;  // no more records
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(72 /*CMD_CODE_RFPROCCTRL*/, dataLength, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();

			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				log(1, "targetRFCtrlStartFwUpdate(): Successfully started RF processor firmware update with file: " + remoteFile + ", area: " + area + ", mode: " + mode);
				// everything ok. Remote firmware update started
				result = 0; // all done. remote firmware update started
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetRFCtrlStartFwUpdate(): Starting RF processor firmware update failed. Error code: " + tmp + ". Bailing out.");				
				result = 1; // error. firmware update can't be started
			}
		}
		else if(stat == 2)
		{
			// remote node has no general file handling support
			log(0, "targetRFCtrlStartFwUpdate(): General file handling not implemented in remote node. Bailing out.");				
		}
		else
		{
			// remote node didn't respond
			log(0, "targetRFCtrlStartFwUpdate(): Starting RF processor firmware update failed. Target is not responding.");				
			result = 4; // error. Target didn't respond
		}
		return result;
	}
	
	private int targetRFCtrlChkFwUpdate(IpacsTransmissionControlLayer ipacsTcl, reInt status)
	{
		byte[] data = new byte[16416];
		byte[] buff;
		int tmp;
		int stat;
		int result = 1;
		
		log(2, "targetRFCtrlChkFwUpdate(): Reading RF processor firmware update status from target.");
		
		// setup parameters
		data[0] = (byte)0x82; 
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(72 /*CMD_CODE_RFPROCCTRL*/, 1, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();
			
			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				log(3, "targetRFCtrlChkFwUpdate(): Successfully read RF processor firmware update status.");
				// everything ok. Obtain update status

				// get RF processor firmware update status
				tmp = IpacsProtocolRoutines.btoi(buff[14]);
				// Only the raw status byte (byte 14) is returned. Its meaning is left to the
				// caller.
				status.data = tmp;
				log(2, "targetRFCtrlChkFwUpdate(): RF processor firmware update status: " + tmp);					
	
				result = 0; // all done. RF processor fw update status read
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetRFCtrlChkFwUpdate(): Reading RF processor firmware update status failed. Error code: " + tmp + ". Bailing out.");				
				result = 1; // error. Couldn't read firmware update status
			}
		}
		else if(stat == 2)
		{
			// remote node has no RF processor control support
			log(0, "targetRFCtrlChkFwUpdate(): RF processor control not implemented in remote node. Bailing out.");				
		}
		else
		{
			// remote node didn't respond
			log(0, "targetRFCtrlChkFwUpdate(): Reading RF processor firmware update status. Target is not responding.");				
			result = 4; // error. Target didn't respond
		}
		return result;
	}
		
	private int targetFhSetWorkDir(IpacsTransmissionControlLayer ipacsTcl, String remoteDir)
	{
		byte[] data = new byte[16416];
		int tmp, stat, dataLength;
		byte[] buff;
		int result = 1;
		
		// limit max. string length
		if(remoteDir.length() > 48)
		{
			remoteDir = remoteDir.substring(0, 48);					
		}
		
		log(1, "targetFhSetWorkDir(): Setting remote active working dir to: " + remoteDir);
		
		// setup parameters
		data[0] = (byte)0x00; 
		dataLength = 1; 
		// This is the same record layout as the RF working-dir request. Only the command code and
		// the leading byte differ.
		dataLength += IpacsProtocolRoutines.packRecordString(0x78, remoteDir, data, dataLength, true);
		
		// append zero to mark end of records
		data[dataLength++] = (byte)0x00;  // no more records
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(71 /*CMD_CODE_FILEHNDL*/, dataLength, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();
			
			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				// everything ok. Remote dir set
				log(1, "targetFhSetWorkDir(): Successfully set remote active working dir to: " + remoteDir);
				result = 0; // all done. remote directory set
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetFhSetWorkDir(): Setting remote directory failed. Error code: " + tmp + ". Bailing out.");				
				result = 1; // error. Couldn't set remote directory
			}
		}
		else if(stat == 2)
		{
			// remote node has no general file handling support
			log(0, "targetFhSetWorkDir(): General file handling not implemented in remote node. Bailing out.");				
		}
		else
		{
			// remote node didn't respond
			log(0, "targetFhSetWorkDir(): Setting remote active working directory failed. Target is not responding.");				
			result = 4; // error. Target didn't respond
		}
		return result;
	}		

	private int targetFhSearchFile(IpacsTransmissionControlLayer ipacsTcl, String remoteFile, reInt index, reInt fileSize)
	{
		reInt fileCnt = new reInt();
		reInt dirCnt = new reInt();				
		reInt fileDirInfo = new reInt();
		reInt fileDirSize = new reInt();
		reString fileDirName = new reString();
		int result = 1;
		int i;
		
		// -1 means not found. Callers must check index as well as the return value: an empty
		// directory or a search with no match returns 0 with index still at -1.
		index.data = -1; // mark file as non existent
		
		log(1, "targetFhSearchFile(): Searching for file: " + remoteFile + " on remote directory.");
		// scan remote dir 
		result = targetFhScanDir(ipacsTcl, fileCnt, dirCnt);
		if(result != 0)
		{
			log(0, "targetFhSearchFile(): Scanning remote directory failed. Error code: " + result + ". Bailing out.");				
		}
		
		// search for file if scanning directory was successful
		if(result == 0)
		{
			// scan directory for file info
			log(1, "targetFhSearchFile(): Found " + fileCnt.data + " files, " + dirCnt.data + " subdirectories on remote directory.");				
			// Files and subdirectories share one index range, 0 to fileCnt+dirCnt-1. The loop
			// stops at the first match, the first failed lookup, or the end of the range.
			for(i = 0; i < (fileCnt.data + dirCnt.data) && (result == 0) && (index.data == (-1)); i++)
			{
				// request file/dir info at iterator position
				result = targetFhFileDirGetInfo(ipacsTcl, i, fileDirInfo, fileDirSize, fileDirName);
				if(result == 0)
				{
					log(2, "targetFhSearchFile(): File/dir name: " + fileDirName.data + " length: " + fileDirName.data.length());
					log(2, "targetFhSearchFile(): Remote file: " + remoteFile + " length: " + remoteFile.length());
					log(2, "targetFhSearchFile(): File dir info data: " + fileDirInfo.data);
					// Only entries with info 1 are matched. compareTo equal to 0 means an exact,
					// case-sensitive match, so "FW.BIN" does not match "fw.bin".
					if((fileDirInfo.data == 1) && (fileDirName.data.compareTo(remoteFile) == 0))
					{
						// a match! (we are only interested in files at the moment)
						log(1, "targetFhSearchFile(): Found match for file name: " + remoteFile + " at index: " + i + ". Search completed.");				
						index.data = i;					
						// fileSize is only written on a match. Otherwise it keeps the caller's
						// value.
						fileSize.data = fileDirSize.data;
					}
				}
				else
				{
					// A failed lookup ends the search and is returned as the result, even if
					// earlier entries were read correctly.
					log(0, "targetFhSearchFile(): Obtaining file/dir info at index: " + i + " failed. Error code: " + result + ". Bailing out.");	
				}
			}
		}
		return result;		
	}
	
	private int targetFhScanDir(IpacsTransmissionControlLayer ipacsTcl, reInt fileCnt, reInt dirCnt)
	{
		byte[] data = new byte[16416];
		int tmp, stat;
		byte[] buff;
		int result = 1;
		
		// reset file, dir counters
		fileCnt.data = 0;
		// The counters are reset first, so a failed scan reports zero files and zero
		// subdirectories rather than stale counts.
		dirCnt.data = 0;
		
		log(1, "targetFhScanDir(): Scanning remote directory for files and subdirs.");
		
		// setup parameters
		data[0] = (byte)0x01; 
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(71 /*CMD_CODE_FILEHNDL*/, 1, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();
			
			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				log(1, "targetFhScanDir(): Successfully scanned remote directory.");
				// everything ok. Obtain number of files from data field
				tmp = IpacsProtocolRoutines.btoi(buff[14]);
				tmp <<= 8;
				// Bytes 14..15 are a big-endian 16-bit file count. For example, 0x01, 0x2C gives
				// 300.
				tmp |= IpacsProtocolRoutines.btoi(buff[15]);
				log(1, "targetFhScanDir(): Number of files found: " + tmp);					
				fileCnt.data = tmp;
				
				// obtain number of subdirectories from reply
				tmp = IpacsProtocolRoutines.btoi(buff[16]);
				tmp <<= 8;
				// Bytes 16..17 hold the subdirectory count in the same format, so each count is at
				// most 65535.
				tmp |= IpacsProtocolRoutines.btoi(buff[17]);
				log(1, "targetFhScanDir(): Number of subdirs found: " + tmp);					
				dirCnt.data = tmp;

				result = 0; // all done. files and subdirs scanned
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetFhScanDir(): Scanning remote directory failed. Error code: " + tmp + ". Bailing out.");				
				result = 1; // error. Couldn't scan remote directory
			}
		}
		else if(stat == 2)
		{
			// remote node has no general file handling support
			log(0, "targetFhScanDir(): General file handling not implemented in remote node. Bailing out.");				
		}
		else
		{
			// remote node didn't respond
			log(0, "targetFhScanDir(): Scanning remote directory failed. Target is not responding.");				
			result = 4; // error. Target didn't respond
		}
		return result;
	}	
}
