package velriLin;
import static velriLin.IpacsProtocolRoutines.btoi;
import static velriLin.IpacsProtocolRoutines.btoiBuff;
import static velriLin.IpacsProtocolRoutines.btoiBuffSigned;
import static velriLin.IpacsProtocolRoutines.btolBuff;
import static velriLin.IpacsProtocolRoutines.intToHex;

import java.awt.event.ActionListener;

/*
 * IPACS Auto Updater class.
 */
public class IpacsAutoUpdater implements ActionListener {
  private IpacsProtocolConstants.TargetInfo  ch1Info = new IpacsProtocolConstants.TargetInfo();
  
  private IpacsProtocolConstants.QualInfo    qualInfo = new IpacsProtocolConstants.QualInfo();
  
  private boolean     sessionRunning;
  
  private enum LTF_STATE {
    INIT,
    GET_TARGET_INFO,
    READ_LOG_DATA,
    SAVE_LOG_DATA,
    UPDATE_LOG_PTR,
    ERROR,
    DONE,
    NO_ACTION
  }
  
  /*
   * State executor for the log transfer session.
   * @return  result code
   */
  private int processLogTransfer(IpacsTransmissionControlLayer ipacsTcl) {
    int result = 0;
    int address32 = 0;    
    int base32 = 0;  
    int maxCfgBytes32 = 0;
    int i, tmp, tmp2, recIndex;
    int logPtrId32 = 0;
    int expectedLinkedRecIndex = 65535; // No linked record expected
    
    // Log pointer addresses in the legacy area (default):
    int log_Head_Record_Ptr_Index  = 118;
    int log_Tail_Record_Ptr_Index  = 128;
    int log_Tail_Record_Ptr_Array  = 129;   
    
    int recordCtr = 0;
    int logManyFunctions = 0;
    int logTempDisable = 0;
    int audMode = 0;
    int audType = 0;
    int headIndex = 0, tailIndex = 0, headPtr = 0, tailPtr = 0;
    int oldTailIndex = 0, oldTailPtrLSB = 0, oldTailPtrMSB = 0;
    int recVer = 0, recType = 0, recLen = 0;
    int timeStampCount = 0;
    int timeStampAreaSize = 0;
    int ptr = 0;
    int dataAreaSize = 0;
    
    // Default false, can be set to true later in state machine
    boolean allowMfgWrites = false;
    
    boolean done = false, linkedRecordFlag = false;
    int totalLogRecords = 0;
    
    final int BASE_ADDR_EXTENDED = 2097152;
    final int BASE_ADDR_BASIC = 0;
    final int LOG_RECORD_SIZE = 64;
    final int LINKED_DATA_STORAGE_SIZE = 2048;
    final int LOG_RECORD_ID2 = 99;
    final int LOG_RECORD_ID1 = 16;
    final int LOG_RECORD_ID0 = 39;
    final int LOG_PTR_VALID_ID = 0x98041296;
    
    if (ch1Info.extendedConfig) {
      totalLogRecords = 4096;
      base32 = BASE_ADDR_EXTENDED;
    }
    else {
      totalLogRecords = 2048;
      base32 = BASE_ADDR_BASIC;         
    }
    byte logData[] = new byte[totalLogRecords * LOG_RECORD_SIZE];
    int logSize = 0;
    byte logLinkedData[] = new byte[LINKED_DATA_STORAGE_SIZE];
    int linkedDataIndex = 0;
    byte data[] = new byte[16416];
    LTF_STATE ltfState = LTF_STATE.INIT;
    
    while (sessionRunning && !done) {
      switch (ltfState) {
        case INIT:
          sDurationTimerSet(0);              
          ltfState = LTF_STATE.NO_ACTION;
          if (qualInfo.logTransferEnabled) {            
            ltfState = LTF_STATE.GET_TARGET_INFO;                    
          }
          else {
            log(0, "No Log Transfer scheduled for the target. Skipping session.");
          }
          break;
        case GET_TARGET_INFO:              
          log(3, "Getting target info...");
          result = targetReadMem(ipacsTcl, 1, 116, 2, data);
          if (result != 0) {
            log(0, "Failed to read log many functions. Bailing out.");
            ltfState = LTF_STATE.ERROR;
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            logManyFunctions = btoi(data[0]);
            logTempDisable = btoi(data[1]);
            result = targetReadMem(ipacsTcl, 1, 384, 1, data);
            if (result != 0) {
              log(0, "Failed to read Auto Updater mode. Bailing out.");
              ltfState = LTF_STATE.ERROR;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            audMode = btoi(data[0]);
            result = targetReadMem(ipacsTcl, 1, 403, 1, data);
            if (result != 0) {
              log(0, "Failed to read AUD type. Bailing out.");
              ltfState = LTF_STATE.ERROR;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            audType = btoi(data[0]);
            if (ch1Info.extendedConfig) {
              if ((logManyFunctions & 1) == 0) {
                log(0, "Note: Device logging is disabled by LogManyFunctions.");
              }
              log(1, "Device has extended config. Using base address: " + base32);
            }
            else {
              log(1, "Log Many Functions: " + logManyFunctions + ", Log temp disable: " +
                     logTempDisable + ", Auto Updater mode: " + audMode + ", AUD type: " + 
                     audType);
              if ((logManyFunctions & 1) == 0) {
                log(0, "Note: Device logging is disabled by LogManyFunctions.");
              }
              if (logTempDisable == 0) {
                log(0, "Note: Device logging is disabled by LogTempDisable.");
              }
              if (audMode != 0 && audType == 1) {
                log(0, "Note: Device logging is disabled by ongoing AUD Main FW update session.");              
              }
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            result = readConfigInfo(ipacsTcl, 2, data); 
            if (result != 0) {
              ltfState = LTF_STATE.ERROR;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {              
            int targetChipType = btoi(data[0]);
            log(1, "Data Flash 1 chip type reported by target: " + targetChipType);
            maxCfgBytes32 = btoiBuff(data, 1, 4);         
            log(1, "Data Flash1 memory size reported by target: 0x" + 
                    intToHex(maxCfgBytes32, 4));              
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            // Read one integer from MFG from the unique log ptr ID address
            result = targetReadMem(ipacsTcl, 1, 280, 4, data);
            if (result != 0) {
              log(0, "Failed to read log ptr valid ID. Bailing out.");
              ltfState = LTF_STATE.ERROR;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            logPtrId32 = btoiBuff(data, 0, 4); // Converts bytes 0, 1, 2, 3
            log(2, "Log pointer ID in target: 0x" + intToHex(logPtrId32, 4));
            if (logPtrId32 == LOG_PTR_VALID_ID) {
              log(0, "Valid log pointer ID found in target MFG area. Using log pointers from MFG area.");
              allowMfgWrites = true;
              log_Head_Record_Ptr_Index  = 284;
              log_Tail_Record_Ptr_Index  = 294;
              log_Tail_Record_Ptr_Array  = 295;
            }
            else {
              log(0, "Invalid log pointer ID: 0x" + intToHex(logPtrId32, 4) +
                     " found in target MFG area. Using log pointers from legacy area.");             
              allowMfgWrites = false;
              log_Head_Record_Ptr_Index  = 118;
              log_Tail_Record_Ptr_Index  = 128;
              log_Tail_Record_Ptr_Array  = 129;               
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            result = targetReadMem(ipacsTcl, 1, log_Head_Record_Ptr_Index, 20, data);
            if (result != 0) {
              log(0, "Failed to read head and tail indexes and pointer arrays. Bailing out.");
              ltfState = LTF_STATE.ERROR;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            headIndex = btoi(data[0]);
            if (headIndex > 7) {
              // Log data in target not yet initialized, bail out.
              log(0, "Unitialized head index pointer: " + headIndex + 
                       ". No log data has been stored in the device yet. Bailing out.");
              ltfState = LTF_STATE.DONE;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            headPtr = btoi(data[2+headIndex]);
            headPtr = headPtr << 8;
            headPtr |= btoi(data[1+headIndex]);
            if (headPtr >= totalLogRecords) {
              // Log data in target not yet initialized, bail out.
              log(0, "Head pointer out of bounds: " + headPtr + 
                       ". No log data has been stored in the device yet. Bailing out.");
              ltfState = LTF_STATE.DONE;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            tailIndex = btoi(data[10]);
            oldTailIndex = tailIndex;
            if (tailIndex > 7) {
              // Tail index uninitialized, start from index 0.
              log(0, "Unitialized tail index pointer: " + tailIndex + 
                       ". No log data has been read from the device yet. Initializing pointer to 0.");
              tailIndex = 0;                
            }
            
            // The old tail pointer bytes are kept to detect changes later.
            oldTailPtrMSB = btoi(data[12+tailIndex]);
            tailPtr = oldTailPtrMSB;
            tailPtr = tailPtr << 8;
            oldTailPtrLSB = btoi(data[11+tailIndex]);
            tailPtr |= oldTailPtrLSB;
            if (tailPtr >= totalLogRecords) {
              log(0, "Tail pointer out of bounds: " + tailPtr + 
                       ". No log data has been read from the device yet. Initializing pointer to 0.");
              tailPtr = 0;
            }
            log(1, "Head index: " + headIndex + ", Head pointer: " + headPtr + 
                   ", Tail index: " + tailIndex + ", Tail pointer: " + tailPtr);
          }
          // Target info read and checked, log pointers are valid, log data is available.
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            ltfState = LTF_STATE.READ_LOG_DATA;
          }
          break;
        case READ_LOG_DATA:
          if (tailPtr == headPtr) {
            log(0, "Number of valid log records downloaded: " + recordCtr);
            ltfState = LTF_STATE.SAVE_LOG_DATA;
          }
          else {    
            address32 = base32 + tailPtr * LOG_RECORD_SIZE;
            log(2, "Reading log data at address: " + address32);
            result = targetReadMem(ipacsTcl, 2, address32, LOG_RECORD_SIZE, data);
                                                     
            if (result == 0) {
              // Debug dump of the raw record.
              for (i = 0; i < LOG_RECORD_SIZE; i++) {
                log(3, "logData[" + i + "]=" + btoi(data[i]));            
              }
              // Check that the header contains the expected record ID bytes.
              if ((btoi(data[0]) == LOG_RECORD_ID2) &&
                  (btoi(data[1]) == LOG_RECORD_ID1) &&
                  (btoi(data[2]) == LOG_RECORD_ID0)) {
                
                recIndex = btoi(data[9]);
                recIndex <<= 8;
                recIndex |= btoi(data[10]);
                if (recIndex == 65535) {
                  // Invalid record index, for example non-linked record.
                  log(0, "Found valid log record at address: " + address32 + 
                       ", no valid record index.");
                }
                else {
                  log(0, "Found valid log record at address: " + address32 + 
                       ", record index: " + recIndex);
                }
                recordCtr++;                  
                
                // Check if record is too large to store in the log buffer
                if ((logSize + LOG_RECORD_SIZE) > logData.length) {
                  log(0, "Error - attempt writing outside log buffer. Attempted length: " + (logSize+LOG_RECORD_SIZE));
                  ltfState = LTF_STATE.ERROR;
                }
                else {
                
                  for (i = 0; i < LOG_RECORD_SIZE; i++) {
                    logData[logSize++] = data[i];
                  }
                                                  
                  // Log the record in readable form. 
                  // The timestamp area size must be read and the data area 
                  // pointer must be adjusted accordingly.
                  recVer = btoi(data[3]);
                  recType = btoi(data[5]);
                  recLen = btoi(data[6]);
                  timeStampCount = 4; // Default of four timestamps
                  if (recVer == 2) { 
                    // Version 2 has timestamp count stored in the lower 3 bits of byte [11].
                    timeStampCount = btoi(data[11]) & 7;
                    linkedRecordFlag = ((btoi(data[11]) & 8) == 8);
                    if (timeStampCount > 4) {
                      // Limit to the maximum of four timestamps.
                      timeStampCount = 4;
                    }
                  }
                  timeStampAreaSize = 7 * timeStampCount;
                  dataAreaSize = LOG_RECORD_SIZE - (12 + timeStampAreaSize); 
                  String str = "";
                  str += "Record version: " + recVer;
                  str += " Record type: " + recType;
                  str += " Datalength: " + recLen;
                  str += " Time stamps: " + timeStampCount;
                  str += " Linked record flag: " + linkedRecordFlag;
                  log(1, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                  log(1, str);
                  if ((recType == 21) || (recType == 22) || (recType == 23) || (recType == 24)) {
                    // These records have at least the date and time.
                    ptr = 12;
                    // Year is a two-byte field.
                    tmp = btoi(data[15]);
                    tmp = tmp << 8;
                    tmp |= btoi(data[16]);
                    str = "Date and time: " + tmp + "-" + btoi(data[ptr+5]) + "-" + btoi(data[ptr+6]) + " " +
                          btoi(data[ptr+0]) + ":" + btoi(data[ptr+1]) + ":" + btoi(data[ptr+2]);
                    log(1, str);
                    ptr = 12 + timeStampAreaSize;
                    if (recType == 21) {
                      log(1, "TASSP log record type: " + btoi(data[ptr]));
                      log(1, "TMC no: " + btoi(data[ptr+1]));
                      log(1, "TMC capability: " + btoi(data[ptr+2]));
                      log(1, "TMC enable mode: " + btoi(data[ptr+3]));
                      log(1, "TMC state: " + btoi(data[ptr+4]));
                      log(1, "TMC output state: " + btoi(data[ptr+5]));
                      log(1, "TMC aux state: " + btoi(data[ptr+6]));
                      log(1, "TMC aux output state: " + btoi(data[ptr+7]));
                      tmp = btoi(data[ptr+8]);
                      log(1, "TMC event input flag: " + tmp);
                      if (tmp == 1) {
                        log(1, "TMC input event: " + btoi(data[ptr+9]));
                        log(1, "TMC input event counter: " + btoi(data[ptr+10]));
                      }                     
                    }
                    else if (recType == 22) {
                      log(1, "Extended connectivity report record:");
                      tmp = btoi(data[ptr]);
                      log(1, "Report type: " + tmp);
                      if (tmp == 1) {
                        log(1, "Legacy RSSI indicator: " + btoi(data[ptr+1]));
                        tmp = btoi(data[ptr+2]);
                        if (tmp == 0) {
                          log(1, "ACT 0 - Error");
                        }
                        else if (tmp == 1) {
                          log(1, "ACT 1 - Search");
                        }
                        else {                        
                          log(1, "ACT: " + tmp);
                          log(1, "RSSI indicator: " + btoi(data[ptr+3]));
                          log(1, "Modem type: " + btoi(data[ptr+4]));
                          tmp = btoiBuffSigned(data, ptr+5);
                          log(1, "RSSI value: " + tmp + "dBm");
                          tmp = btoiBuffSigned(data, ptr+7);
                          log(1, "QoS value: " + tmp + "dB");
                          tmp = btoiBuff(data, ptr+9, 2); // 2 bytes
                          log(1, "MCC: " + tmp);
                          tmp = btoiBuff(data, ptr+11, 2); // 2 bytes
                          log(1, "MNC: " + tmp);
                          tmp = btoiBuff(data, ptr+13, 2); // 2 bytes
                          log(1, "LAC/TAC: " + tmp);
                          long tmpLong = btolBuff(data, ptr+15, 4); // 4 bytes
                          log(1, "Cell ID: " + tmpLong);
                          tmp = btoiBuff(data, ptr+19, 2); // 2 bytes
                          log(1, "Physical Cell ID: " + tmp);
                          tmp = btoi(data[ptr+21]); // 1 byte
                          log(1, "Band: " + tmp);
                        }
                      }
                    }
                    else if (recType == 23) {
                      if ((expectedLinkedRecIndex == 65535) || (recIndex == expectedLinkedRecIndex)) {
                        // First or continuation part of the SMS config linked init log record.
                        if (linkedRecordFlag) {
                          expectedLinkedRecIndex = recIndex + 1;
                          if (expectedLinkedRecIndex >= totalLogRecords) {
                            // Index wraps around.
                            expectedLinkedRecIndex = 0;
                          }
                        }
                        else {
                          // No more linked records expected.
                          expectedLinkedRecIndex = 65535;
                        }
                        // Collect the record data into the linked data storage.
                        for (i = 0; i < recLen; i++) {
                          // Index check to avoid writing outside array.
                          if (linkedDataIndex < LINKED_DATA_STORAGE_SIZE) {
                            logLinkedData[linkedDataIndex++] = data[ptr + i];
                          }
                        }
                        
                        // If linkedRecordFlag is not set, this is the last fragment, 
                        // so process the collected SMS config linked init log record.
                        if (expectedLinkedRecIndex == 65535) {
                          log(1, "SMS config init record:");
                          
                          // Log the whole linked record
                          log(1, "Total data length: " + linkedDataIndex);
                          log(1, "Auth stat: " + btoi(logLinkedData[0]));
                          tmp = btoi(logLinkedData[1]);
                          log(1, "OA length: " + tmp);
                          tmp2 = btoi(logLinkedData[2]);
                          log(1, "SMS length: " + tmp2);
                          log(1, "Lockout timer: " + btoi(logLinkedData[3]));
                          log(1, "Lockout counter: " + btoi(logLinkedData[4]));
                          log(1, "Spare 1: " + btoi(logLinkedData[5]));
                          log(1, "Spare 2: " + btoi(logLinkedData[6]));
                          log(1, "Spare 3: " + btoi(logLinkedData[7]));
                          log(1, "Spare 4: " + btoi(logLinkedData[8]));
                          // Debug
                          for (i = 0; i < linkedDataIndex; i++) {
                            log(1, "linkedData[" + i + "]=" + btoi(logLinkedData[i]) + ", " + (char)logLinkedData[i]); 
                          }
                          str = "";
                          for (i = 0; i < tmp; i++) {
                            str += (char)logLinkedData[9+i]; 
                          }
                          log(1, "OA string: " + str);                           
                          str = "";
                          for (i = 0; i < tmp2; i++) {
                            str += (char)logLinkedData[tmp + 9 + 1 + i]; 
                          }
                          log(1, "SMS string: " + str);  
                          linkedDataIndex = 0;                  
                        }
                        else {
                          // For information, log the processing of the fragment
                          log(1, "Processing SMS config linked init record. Next expected record index: " + expectedLinkedRecIndex);
                        }
                      } 
                      else {
                        // Unexpected record index: discard the collected data.
                        log(1, "Unexpected SMS config linked init record index: " + recIndex + ", expected: " + expectedLinkedRecIndex);
                        expectedLinkedRecIndex = 65535;
                        linkedDataIndex = 0;
                      }
                    }
                    else if (recType == 24) {
                      log(1, "Qualification result code: " + btoi(data[ptr]));
                      log(1, "Event type: " + btoi(data[ptr+1]));
                      log(1, "Transmitter no: " + btoi(data[ptr+2]));
                    }
                  }
                  log(1, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                }
              }
              else {
                log(0, "Invalid log record found at address: " + address32 +
                       ". Skipping record.");
                for (i = 0; i < LOG_RECORD_SIZE; i++) {
                  log(0, "logData[" + i + "]=" + btoi(data[i])); 
                }
              }
            }
            else {
              log(0, "Error when reading log data at address: " + address32 + ".");
              ltfState = LTF_STATE.ERROR;
            }
            
            // Advance the tail pointer, wrapping around at the end of the log area.
            tailPtr++;
            if (tailPtr >= totalLogRecords) {
              tailPtr = 0;
              tailIndex++;
              if (tailIndex > 7) {
                tailIndex = 0;
              }
              log(1, "Tail pointer wrap around. Using next tail index: " + tailIndex);               
            }
              
          } // End of if not same tail/head
          break;
          
        case SAVE_LOG_DATA:
          log(3, "Saving log data to file...");
          result = saveBuffToBinFile(qualInfo.logTransferFile, logData, logSize);
          if (result == 0) {
            ltfState = LTF_STATE.UPDATE_LOG_PTR;
          }
          else {
            log(0, "Failed to save log data to file. Bailing out.");
            ltfState = LTF_STATE.ERROR;
          }
          break;
          
        case UPDATE_LOG_PTR:
          log(3, "Updating target log data pointers...");
          if (ltfState == LTF_STATE.UPDATE_LOG_PTR) {
            if (tailIndex != oldTailIndex) {
              log(1, "Saving new tail index: " + tailIndex);
              data[0] = (byte)tailIndex;
              result = targetWriteEENoPostConfig(ipacsTcl, log_Tail_Record_Ptr_Index, 1, data, 0, allowMfgWrites);
              if (result != 0) {
                log(0, "Failed to write tail index. Bailing out.");
                ltfState = LTF_STATE.ERROR;
              }
            }
          }
          if (ltfState == LTF_STATE.UPDATE_LOG_PTR) {
            if ((tailPtr & 0xFF) != oldTailPtrLSB) {
              log(1, "Saving new tail pointer LSB: " + (tailPtr & 0xFF));
              data[0] = (byte)(tailPtr & 0xFF);
              result = targetWriteEENoPostConfig(ipacsTcl, (log_Tail_Record_Ptr_Array + tailIndex), 1, data, 0, allowMfgWrites);
              if (result != 0) {
                log(0, "Failed to write tail pointer LSB. Bailing out.");
                ltfState = LTF_STATE.ERROR;
              }
            }
          }
          if (ltfState == LTF_STATE.UPDATE_LOG_PTR) {
            if (((tailPtr >> 8) & 0xFF) != oldTailPtrMSB) {
              log(1, "Saving new tail pointer MSB: " + ((tailPtr >> 8) & 0xFF));
              data[0] = (byte)((tailPtr >> 8) & 0xFF);
              result = targetWriteEENoPostConfig(ipacsTcl, (log_Tail_Record_Ptr_Array + tailIndex + 1), 1, data, 0, allowMfgWrites);
              if (result != 0) {
                log(0, "Failed to write tail pointer MSB. Bailing out.");
                ltfState = LTF_STATE.ERROR;
              }
            }
          }
          if (ltfState == LTF_STATE.UPDATE_LOG_PTR) {
            ltfState = LTF_STATE.DONE;
          }
          break;       
          
        case ERROR:
          log(0, "Log transfer failed! Bailing out.");
          // Map other error codes to the generic error code.
          if ((result != 1) && 
              (result != 4)) {
            result = 1;
          }
          done = true;
          break;
        
        case DONE:
          if (result == 0) {
            log(0, "Log transfer terminated OK. AUD operation ends.");
            tmp = sDurationTimerGet();
            log(0, "Elapsed update time (this session): " + (tmp/60) + "m, " + (tmp%60) + "s.");
            result = 5;
          }
          else {
            log(0, "Log transfer terminated with errors. AUD operation failed!");
          }
          
          if ((result != 0) && 
              (result != 1) && 
              (result != 5) &&
              (result != 4)) {
            result = 1;
          }
          done = true;
          break;
        case NO_ACTION:
        default:
          done = true;
          break;
      } // Inner state machine
      
    } // Outer state machine
    
    if (!sessionRunning) {
      result = 1;
    }
    return result;
  } // processLogTransfer()
  

}
