package velriLin;
import java.awt.event.ActionListener;

public class IpacsAutoUpdater implements ActionListener {

/**
 * Mutable int holder, so a method can hand extra int results back to its caller through a
 * parameter next to its status return value.
 */
private class reInt {
public int data = 0;

public reInt() {}
}

/**
 * Mutable String holder, used like reInt for string results; starts as an empty string.
 */
private class reString {
public String data = "";

public reString() {}
}
/**
 * Get information related to a file or directory at given index in the remote directory.<br>
 * The information consists of:<br>
 * - fileDirInfo - file/directory info byte<br>
 * - fileDirSize - file/directory size<br>
 * - fileDirName - name of file or directory<br>
 * @return 0 for success, 
 *         1 for command failed, 
 *         4 for other node not responding.
 */
private int targetFhFileDirGetInfo(IpacsTransmissionControlLayer ipacsTcl, int index, reInt fileDirInfo, reInt fileDirSize, reString fileDirName ) {
    // The info record carries one info byte followed by a 4-byte size, so at least 5 of these
    // bytes must be filled for the reply to count as valid.
    final int MAX_RECDATA_BUFFER_SIZE = 40;  
    byte[] recData = new byte[MAX_RECDATA_BUFFER_SIZE];
    byte buff[];
    byte destBuff[];
    int messageSize;
    int stat;
    int tmp;
    int pos1;

    // Only the first three bytes of this buffer are sent: the sub command and the 16-bit index.
    destBuff = new byte[16416];
    
    int result = 1;
    
    log (1,"targetFhFileDirGetInfo(): Retrieving info for file/directory at index: " + index + 
                                                   " on remote directory.");
    
    // Sub command 2 of command 71, followed by the index in high-byte-first order, e.g. index 300
    // goes out as 0x01, 0x2C. Only the low 16 bits of index are sent.
    destBuff[0] = 2;
    destBuff[1] = (byte)(index>> 8);  // high byte
    destBuff[2] = (byte)(index & 0xff);  // low byte
    stat = ipacsTcl.commTargetBuff(71, 3, destBuff, 243, 242, 0, 1000,
                     4, 1);
    // stat 1 means a reply arrived, and 2 means the remote node does not implement the command.
    // Any other value means no usable reply and maps to result 4.
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        messageSize = ipacsTcl.getMasterRxMessageSize();
        // Byte 13 of the reply is the command status, and 0 means success. Records are searched
        // from byte 14 up to the reported message size.
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(2, 
                "targetFhFileDirGetInfo(): Successfully retrieved info about file/dir with index: " +
                index + " on remote directory.");
            
            // Fetch file/directory info bit
            pos1 = IpacsProtocolRoutines.findRecord(122, buff, 14, messageSize);
            if( pos1 < 0 ) {
                log(0, 
                    "targetFhFileDirGetInfo: Error - no dir/file info record supplied from target for file/dir at index: " +
                    index + ". Bailing out.");
            } else {
                tmp = IpacsProtocolRoutines.unpackRecordBytes(buff, pos1, recData);
                // At least 5 bytes are needed because recData[0] is the info byte and
                // recData[1..4] the size.
                if( tmp >= 5 ) {
                    fileDirInfo.data = IpacsProtocolRoutines.btoi(recData[0]);
                    log(1, 
                        "targetFhFileDirGetInfo: Received file/dir info: " +
                        fileDirInfo.data);
                    
                    // Fetch file/directory SIZE in bytes
                    fileDirSize.data = IpacsProtocolRoutines.btoiBuff(recData, 1, 4);
                    log(1, 
                        "targetFhFileDirGetInfo: Received file/dir size: " +
                        fileDirSize.data);
                    
                    result = 0;
                } else {
                    log(0, 
                        "targetFhFileDirGetInfo: Error - received dir/file info record but too few databytes (" +
                        tmp + 
                        ") received. Bailing out.");
                }
            }
            
            // The name is only fetched once the info record was valid. fileDirInfo and fileDirSize
            // are already written at this point, so a missing name record still returns 1 with
            // those holders filled and fileDirName unchanged.
            if( result == 0 ) { // otherwise stop
                // File/dir seems legal, so get name
                result = 1; // prepare for fail

                // Fetch file/directory name
                pos1 = IpacsProtocolRoutines.findRecord(121, buff, 14, messageSize);
                if( pos1 < 0 ) {
                    log(0, 
                        "targetFhFileDirGetInfo: Error - no dir/file name record supplied from target for file/dir at index: " +
                        index + ". Bailing out.");
                } else {
                    fileDirName.data = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                    log(1, 
                        "targetFhFileDirGetInfo: Received file/dir name: " +
                        fileDirName.data);
                    
                    result = 0;
                }
            }
        } else {
            log(0, "targetFhFileDirGetInfo(): Retrieving remote file/dir info failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhFileDirGetInfo(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhFileDirGetInfo(): Retrieving remote file/dir info failed. Target is not responding.");
        // Only a missing reply yields 4. A command error or stat 2 leaves result at 1.
        result = 4;
    }
    
    return result;
}
/**
 * Prepare calculation of csum checksum of a file
 * @param remoteFile name or filename on remote node
 * @return 0 for success,
 *         1 for remote command failed or general filehandling not implemented in remote side,
 *         4 for other node not responding.
 */
private int targetFhPrepareCsumCalc(IpacsTransmissionControlLayer ipacsTcl, String remoteFile) {
    byte buff[];
    byte destBuff[];
    int stat;
    int tmp;
    int result = 1;
    int dataLength;
    
    destBuff = new byte[16416];
    
    // Remote names are cut to their first 48 characters, so two longer names that share that
    // prefix address the same remote file.
    if( remoteFile.length() > 48) {
        remoteFile = remoteFile.substring(0, 48);
    }
    
    log(1,"targetFhPrepareCsumCalc(): Preparing csum calculation for remote file: " +
                remoteFile);
    
    // Prepare message
    destBuff[0] = 3;
    // packRecordString returns the number of bytes it wrote, which advances dataLength past the
    // name record.
    dataLength = 1; // First byte for FS sub command
    
    // Set file name in data + PC file system mode    
    dataLength += IpacsProtocolRoutines.packRecordString(121, remoteFile, destBuff, dataLength, true);

    // The mode byte comes after the name record and is counted in the message length.
    destBuff[dataLength++] = 0; // PC file system mode.
    
    stat = ipacsTcl.commTargetBuff(71, dataLength, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhPrepareCsumCalc(): Successfully initialized csum calc for remote file: " +
                remoteFile);
            result = 0;
        } else {
            log(0, 
                "targetFhPrepareCsumCalc(): Initializing remote csum calculation failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhPrepareCsumCalc(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhPrepareCsumCalc(): Initializing remote csum calculation failed. Target is not responding.");
        result = 4;
    }
    
    return result;
}
/**
 * Check status of csum checksum calculation and retrieve csum from remote side.<br>
 * After this call csumCalcStatus holds the calculation status reported by the target
 * and csum32Target the reported checksum.<br>
 * 
 * @return 0 for success,
 *         1 for remote command failed or general filehandling not implemented in remote side,
 *         4 for other node not responding.
 */
private int targetFhCheckCsumCalc(IpacsTransmissionControlLayer ipacsTcl, reInt csumCalcStatus, reInt csum32Target ) {
    byte buff[];
    byte destBuff[];
    int stat;
    int tmp;
    int result = 1;
    
    destBuff = new byte[16416];
    
    log(1,"targetFhCheckCsumCalc(): Checking csum calculation status for remote node.");
    // Prepare message
    destBuff[0] = 4;

    // The message is just sub command 4, so the payload length is 1.
    stat = ipacsTcl.commTargetBuff(71, 1, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(2, 
                "targetFhCheckCsumCalc(): Successfully checked csum calculation status for remote node.");
            // The reply holds the calculation status at byte 14 and a 4-byte checksum at bytes
            // 15..18. Both holders are written only when the command status is 0.
            csumCalcStatus.data = IpacsProtocolRoutines.btoi(buff[14]);
            csum32Target.data = IpacsProtocolRoutines.btoiBuff(buff, 15, 4);
            log(1, "targetFhCheckCsumCalc(): Target csum: " + csum32Target.data);
            result = 0;
        } else {
            log(0, 
                "targetFhCheckCsumCalc(): Checking remote node csum calculation failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhCheckCsumCalc(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhCheckCsumCalc(): Checking remote node csum calculation failed. Target is not responding.");
        result = 4;
    }
    
    return result;
}
/**
  * Open or create given file with given filename.
  * @param mode open/create mode sent to the target.
  *
  * @return 0 for success,
  *         1 for command failed,
  *         4 for other node not responding.
  */
private int targetFhOpenFile(IpacsTransmissionControlLayer ipacsTcl, String remoteFile, int mode ) {
    byte[] destBuff;
    byte[] buff;
    int stat;
    int tmp;
    int dataLength;
    int result = 1;
    
    destBuff = new byte[16416];
    
    if( remoteFile.length() > 48) {
        remoteFile = remoteFile.substring(0, 48);
    }
    
    log(1,"targetFhOpenFile(): Opening/creating remote file: " +
                remoteFile);
    // Prepare message
    destBuff[0] = 15;
    
    // Set mode
    destBuff[1] = (byte)(mode & 0xff);

    // The name record starts after the sub command and mode bytes, so packing begins at offset 2
    // here instead of 1.
    dataLength  = 2; // Sub command and mode bytes

    // Set file name in data + PC file system mode
    dataLength += IpacsProtocolRoutines.packRecordString(121, remoteFile, destBuff, dataLength, true);

    destBuff[dataLength++] = 0; // PC file system mode

    stat = ipacsTcl.commTargetBuff(71, dataLength, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhOpenFile(): Successfully opened/created remote file: " +
                remoteFile);
            result = 0;
        } else {
            log(0, 
                "targetFhOpenFile(): Opening/creating remote file: " +
                remoteFile + " failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhOpenFile(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhOpenFile(): Opening/creating remote file failed. Target is not responding.");
        result = 4;
    }

    return result;
}

/**
 * Write a number of bytes to the specified address
 * @param address to write in destination file
 * @param writeLength write this many bytes to dest. file
 * @param srcBuff buffer holding data
 * @param offset offset in srcBuff of the first byte to write
 * @param resends if 0, no resends, 1 max one resend, etc.
 * @return 0 for success,
  *         1 for command failed,
  *         4 for other node not responding.
  */
private int targetFhWriteFile(IpacsTransmissionControlLayer ipacsTcl, int address, int writeLength,
                             byte[] srcBuff, int offset, int resends) {
    byte[] buff;
    byte[] destBuff;
    int i;
    int stat;
    int tmp;
    int result = 1;
    int dataLength;
    
    destBuff = new byte[16416];    
    
    log(1,
        "targetFhWriteFile(): Writing data to remote file at address: " +
        address + " Write length: " + writeLength + " Buffer offset: " + offset +
        " Data[0]: " + IpacsProtocolRoutines.btoi(srcBuff[offset]));
    
    // An oversized write is refused before anything is sent and returns 1, so callers must split
    // data into chunks no larger than getMaxDataRWsize().
    if( writeLength > ipacsTcl.getMaxDataRWsize() ) {
        log(0,
            "targetFhWriteFile(): Attempt writing more data (" +
            writeLength + ") than buffer can handle (" +
            ipacsTcl.getMaxDataRWsize() + "). Bailing out.");
        return result;
    }
    
    // Prepare message
    destBuff[0] = 16;
    // Address (4 bytes) and write length (2 bytes) precede the data
    IpacsProtocolRoutines.itobBuff(destBuff, 1, address, 4);
    // Message layout: byte 0 is the sub command, bytes 1..4 the address, bytes 5..6 the length,
    // and data from byte 7 on. For example, writeLength 100 gives dataLength 107.
    IpacsProtocolRoutines.itobBuff(destBuff, 5, writeLength, 2);
    
    // srcBuff must hold at least offset + writeLength bytes, or the copy throws
    // ArrayIndexOutOfBoundsException.
    for( i=0; i < writeLength; i++ ) {
        destBuff[7+i] = srcBuff[offset + i];
    }
    dataLength = 7 + writeLength;
    
    // Unlike the other file commands, this passes 3000 instead of 1000 and the caller's resends
    // instead of a fixed 4.
    stat = ipacsTcl.commTargetBuff(71, dataLength, destBuff,
                                 243, 242, 0, 3000,
                                 resends, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhWriteFile(): Successfully wrote data to file on remote node.");
            result = 0;
        } else {
            log(0,
                "targetFhWriteFile(): Writing file on remote node failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhWriteFile(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhWriteFile(): Writing file on remote node failed. Target is not responding.");
        result = 4;
    }
    
    return result;
}
/**
  * Close file
  * @return 0 for success (also if the file was not open),
  *         1 for command failed,
  *         4 for other node not responding.
  */
private int targetFhCloseFile(IpacsTransmissionControlLayer ipacsTcl) {
    byte[] buff;
    byte[] destBuff;
    int stat;
    int tmp;
    int result = 1;
    
    destBuff = new byte[16416];
    log(1,"targetFhCloseFile(): Closing file on remote node.");
    
    // Prepare message
    destBuff[0] = 18;
    stat = ipacsTcl.commTargetBuff(71, 1, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhCloseFile(): Successfully closed file on remote node.");
            result = 0;
        } else if ( tmp == 21) {
            log(1, 
                "targetFhCloseFile(): Tried to close file on remote node but file was not open. Disregarding this as an error.");
            result = 0;
        }  else {
            log(0, 
                "targetFhCloseFile(): Closing file on remote node failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhCloseFile(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhCloseFile(): Closing file on remote node failed. Target is not responding.");
        result = 4;
    }

    return result;
}
/**
  * Unpack remote archive file
  *
  * @param remoteFile, name of archive
  * @return 0 for success,
  *         1 for general target error,
  *         4 for other node not responding.
  */
private int targetFhUnpackFile(IpacsTransmissionControlLayer ipacsTcl, String remoteFile) {
    byte[] buff;
    byte[] destBuff;
    int stat;
    int tmp;
    int result = 1;
    int dataLength;
    
    destBuff = new byte[16416];
    
    if( remoteFile.length() > 48) {
        remoteFile = remoteFile.substring(0, 48);
    }
    
    log(1,"targetFhUnpackFile(): Unpacking remote file: " +
        remoteFile);
    // Prepare message
    destBuff[0] = 7;
    
    dataLength  = 1; // First byte for FS sub command

    // Set file name in data + PC file system mode
    dataLength += IpacsProtocolRoutines.packRecordString(121, remoteFile, destBuff, dataLength, true);

    destBuff[dataLength++] = 0; // PC file system mode

    stat = ipacsTcl.commTargetBuff(71, dataLength, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhUnpackFile(): Successfully unpacked remote file: " +
                remoteFile);
            result = 0;
        } else {
            log(0, 
                "targetFhUnpackFile(): Unpacking remote file: " +
                remoteFile + " failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhUnpackFile(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhUnpackFile(): Unpacking remote file failed. Target is not responding.");
        result = 4;
    }
    
    return result;
}

/**
  * Erase remote file with given name
  *
  * @param remoteFile, name of target file
  * @return 0 for success,
  *         1 for command failed,
  *         4 for other node not responding,
  *         7 for file did not exist.
  */
private int targetFhEraseFile(IpacsTransmissionControlLayer ipacsTcl, String remoteFile) {
    byte[] buff;
    byte[] destBuff;
    int stat;
    int tmp;
    int result = 1;
    int dataLength;
    
    destBuff = new byte[16416];
    
    if( remoteFile.length() > 48) {
        remoteFile = remoteFile.substring(0, 48);
    }
    
    log(1,"targetFhEraseFile(): Erasing remote file: " +
        remoteFile);
    // Prepare message
    destBuff[0] = 5;
    
    dataLength  = 1; // First byte for FS sub command
    
    // Set file name in data + PC file system mode
    dataLength += IpacsProtocolRoutines.packRecordString(121, remoteFile, destBuff, dataLength, true);
    
    destBuff[dataLength++] = 0; // PC file system mode
    
    stat = ipacsTcl.commTargetBuff(71, dataLength, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhEraseFile(): Successfully erase remote file: " +
                remoteFile);
            result = 0;
        } else if ( tmp == 10) {
            log(0, 
                "targetFhEraseFile(): file targeted for erase didn't exist: " + remoteFile );
            result = 7;
        } else {
            log(0, 
                "targetFhEraseFile(): Erasing remote file: " +
                remoteFile + " failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhEraseFile(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhEraseFile(): Erasing remote file failed. Target is not responding.");
        result = 4;
    }
    
    return result;
}
/**
  * Send Session control record to target
  * @param param,    parameter to modify
  * @param value,    value to assign parameter with.
  * @return 0 for success,
  *         1 for general target error,
  *         2 for command not implemented, legacy node,
  *         4 for other node not responding,
  *         6 for parameter not implemented,
  *         7 for value not implemented.
  */
private int targetSessionControl(IpacsTransmissionControlLayer ipacsTcl, int param, int value) {
    int  stat;
    int  tmp;
    int  result = 1;
    byte destBuff[];
    byte buff[];
    
    // Session control carries only the parameter and value bytes under command 14.
    destBuff= new byte[2];
    
    log(2, "targetSessionControl(): Setting parameter: " + param + 
                              " to value: " + value);
    
    // param and value are each cut to their low 8 bits.
    destBuff[0] = (byte)param;
    destBuff[1] = (byte)value;
    stat = ipacsTcl.commTargetBuff(14, 2, destBuff, 243, 242, 0, 1000,
                     4, 1);
    
    if (stat == 1) {
        // Response received
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
            // Target status 0, 1 and 2 map to results 0, 6 and 7. Any other non-zero status is
            // reported as general failure 1.
            if( tmp == 0x00 ) {
                // Value assigned
                result = 0;
            } else if (tmp == 1 ) {
                result = 6; // parameter not implemented
            } else if (tmp == 2 ) {
                result = 7; // value not implemented
            } else {
                result = 1; // general fail
            }
            if( tmp != 0 ) {
                log(1, "targetSessionControl(): Setting parameter: " + param + 
                " to value: " + value + " failed. Error status: " + tmp);
            }
    } else if (stat == 2) {
        // Destination is legacy node
        log(0, "targetSessionControl(): Session control command not implemented in target. Target is legacy node.");
        result = 2;
    } else {
        // No or incorrect response from target
        log(0, "targetSessionControl(): Session set up failed. No or incorrect response from target.");
        result = 4;
    }
    return result;
}
/**
  * Send LOGON record to target
  * @param password, password to log on with (at most 12 characters are sent)
  * @param authLevel level to log in to.
  * @return 0 as usual for success,
  *         2 for fail, no support for logon in target,
  *         3 for authentication failed, incorrect password,
  *         4 for Other node not responding.
  */
private int authLogon(IpacsTransmissionControlLayer ipacsTcl, String password, int authLevel)  {
    int  stat;
    int  tmp;
    int  i;
    char c;
    int  result = 1;
    byte destBuff[];
    byte buff[];
    
    destBuff= new byte[16416];
    
    // At most 12 characters are sent, and each char is cast to a byte, so only its low 8 bits
    // reach the target.
    tmp = password.length();
    if( tmp > 12 ) tmp = 12; // 12 bytes + 1 0-terminator = 13 bytes max
    
    for( i=0; i < tmp; i++ ) {
        c = password.charAt(i);
        destBuff[i]= (byte)c;
    }
    // The message is always 13 bytes, with the auth level fixed at byte 12 whatever the password
    // length. Unused bytes in between stay 0 from the array allocation.
    destBuff[i] = 0; // 0-terminator
    destBuff[12]=(byte)authLevel;
    stat = ipacsTcl.commTargetBuff(13, 13, destBuff, 243, 242, 0, 1000,
        4, 1);
    if (stat == 1) {
        // Response received
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        // Any non-zero status is reported as 3, not only a wrong password.
        if( tmp == 0x00 ) {
            // Logged on to current authorization level
            log(2, "authLogon(): Successfully logged on to target on channel: " +
                                      ipacsTcl.getChannel() + " at level: " + authLevel);
            result = 0;
        } else {
            log(0, "authLogon(): Logon to target failed. Incorrect password.");
            result = 3;
        }
    } else if (stat == 2) {
        // Destination is legacy node
        log(0, "authLogon(): Logon to target failed. Other node is legacy node.");
        result = 2;
    } else {
        // No or incorrect response from target
        log(0, "authLogon(): Logon to target failed. Target is not responding.");
        result = 4;
    }
    return result;
}
/**
 * Sends boot control command to target:<br>
 *  subCmd - 0 - get default and actual boot area flags into status[0] and status[1]
 *           3 - get power-up status into status[0]
 * @return 0 for success,
 *         1 for command failed,
 *         2 for command not implemented (target is legacy node),
 *         4 for other node not responding,
 *         6 for sub command not supported by target.
 */
private int bootControl(IpacsTransmissionControlLayer ipacsTcl, int subCmd, int value, int status[]) {
    byte[] destBuff;
    byte[] buff;
    int stat;
    int tmp;
    int result = 1;
    
    destBuff = new byte[16416];
    
    // Prepare message
    destBuff[0] = (byte)subCmd;
    // Byte 0 is the sub command, byte 1 is always 1, and byte 2 carries value.
    destBuff[1] = 1;
    destBuff[2] = (byte)value;
    
    stat = ipacsTcl.commTargetBuff(70, 3, destBuff, 243, 242, 0, 1000,
    4, 1);
    
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            result = 0;
            log(1, "bootControl(): Boot control command:" + subCmd +
                                      " executed successfully.");
            // get specific log msg and response data
            if( subCmd == 0 ) {
                String bootInfo;
                int tmp2;
                
                // Only bit 0 of each flag byte is shown in the log, but status receives the whole
                // bytes. For sub command 0, status must have room for at least 2 entries.
                tmp2 = IpacsProtocolRoutines.btoi(buff[14]) & 1;
                bootInfo ="Default boot area flag: " + tmp2 + " (0 = area 2, 1 = area 1)";
                tmp2 = IpacsProtocolRoutines.btoi(buff[15]) & 1;
                       
                bootInfo += " Actual boot area flag: " + tmp2 +
                " (0 = area 2, 1 = area 1)";
                log(0, "bootControl(): Received boot option info: " + bootInfo);
                if( status.length > 1 ) {
                    status[0] = IpacsProtocolRoutines.btoi(buff[14]);
                    status[1] = IpacsProtocolRoutines.btoi(buff[15]);
                } else {
                    log(0, "bootControl(): Error - not enough space to store result codes.");
                    result = 1;
                }
            } else if ( subCmd == 3) {
                int tmp2;
                
                tmp2 = IpacsProtocolRoutines.btoi( buff[14]);
                log(1, "bootControl(): Received power up status: " + tmp2);
                // For sub command 3, status needs at least one entry. Any other sub command reads
                // no reply data and leaves status untouched.
                if( status.length > 0 ) {
                    status[0] = tmp2;
                } else {
                    log(0, "bootControl(): Error - not enough space to store result code.");
                    result = 1;
                }
            }
            result = 0;
        } else if( tmp == 2 ) {
            log(0, "bootControl(): Boot control command failed. Target does not support supplied sub command: " +
                         subCmd);
                         // Target status 2 means the sub command itself is unsupported, which is
                         // reported as 6. Other non-zero codes stay at 1.
                         result = 6;
        } else {
            log(0, "bootControl(): Boot control command failed. Error code: " + tmp);
        }
    } else if (stat == 2) {
        // Destination is legacy node
        log(0, "bootControl(): Boot control command failed. Other node is legacy node.");
        result = 2;
    } else {
        // No or incorrect response from target
        log(0, "bootControl(): Boot control command failed. Target is not responding.");
        result = 4;
    }
    return result;
}

}
