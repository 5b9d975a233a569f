package velriLin;
import java.awt.event.ActionListener;
import java.net.InetAddress;

/**
 * Carries the session data of one target (channel 1 info, qualification info, client address) and
 * runs special actions and redirection over a transmission control layer.
 */
public class IpacsAutoUpdater implements ActionListener {

    //module data
    private IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
    private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();
    private InetAddress clientAdress;
    private IpacsServerParameters params;
    /**
     * Checked on every state machine step. Once it is false, processSpecialAction stops and
     * returns 1.
     */
    private boolean sessionRunning;

    /**
     * States of the special action machine. DONE and ERROR end the loop, and NO_ACTION ends it
     * through the default branch.
     */
    private enum SAC_STATE {
        INIT,               //initial state, determines the action needed
        SAC_MODE0_LOG_CONNECTION,
        SAC_MODE1_PROGRAM_ONLINE,
        SAC_MODE3_DISABLE_BF_COPY,
        SAC_MODE4_PROGRAM_PING,
        SAC_MODE5_PROGRAM_SCAIP,
        SAC_MODE6_PROGRAM_BYTES,
        SAC_MODE7_HANDLE_SUPERCAP,
        SAC_MODE8_RESET_SUPERCAP,
        SAC_MODE9_PROGRAM_PING_FORCED,
        SAC_MODE10_PROGRAM_4G_FIELD_TRIALS,
        ERROR,              //failure, when termination with failure is needed
        DONE,               //success,  when normal return
        NO_ACTION           //no action needed
    }



    /**
     * Runs the special action chosen by qualInfo as a state machine over the target connection.
     * Each mode state runs once and moves to DONE or ERROR, which then end the loop. Returns 0
     * when no action was needed, 5 on success, and 1 or 4 on failure or when the session stopped.
     */
    private int processSpecialAction(IpacsTransmissionControlLayer ipacsTcl) {

        int result = 0;
        int tmp = 0;
        int onlinePollInterval = 0;
        int onlinePollConnType = 0;
        int onlinePollOptions = 0;
        int onlinePingInterval = 0;
        int redialTimeout = 0;
        int dspManyFunctions2 = 0;
        int resultCode = 0;

        String hAddress = "";
        String hCode = "";
        String apnString = "";
        int hConnectionType = 0;
        int hConnectionAttempts = 0;
        int hProtocol = 0;
        int sequence8_1 = 0;
        int sequence8_2 = 0;
        int sequencePtrOnlinePing = 0;
        int scaipOptions=0;
        // Eleven protocol slots, in the order a-h, k, n, v, read from 1365-1375. Slot n is 1365 +
        // 9 = 1374 and slot v is 1365 + 10 = 1375, the offsets written in mode 5.
        int protocols[] = new int[11];
        char ch = 0;

        boolean done = false;
        // One buffer is shared by all reads and writes, and each read overwrites it from index 0.
        // Values must be taken out before the next call.
        byte data[] = new byte[16416];
        String str;

        int SCAP_TEST_STATE_IDLE = 0;        //normal state when super cap health tests are idle
        int SCAP_TEST_STATE_PENDING = 1;     //value indicating that super cap health test is pending (ongoing)
        int SCAP_TEST_STATE_DONE = 2;        //value indicating that super cap health test is done (without failure)
        int SCAP_TEST_STATE_FAILED = 3;      //value indicating that super cap health test failed. Details are available in result byte.
        int SCAP_TEST_STATE_DONE_ALL = 4;    //special state value indicating that all test attempts have been done

        int SCAP_ERR_NONE = 0;                              //test fine
        int SCAP_ERR_GENERAL = 1;                           //some general (unspecified) error
        int SCAP_ERR_MODULE_OFF = 2;                        //super cap module powered off
        int SCAP_ERR_TIMEOUT = 3;                           //operation timed more than some pre-defined limit
        int SCAP_ERR_NOT_IMPLEMENTED = 4;                   //required feature is not implemented
        int SCAP_ERR_NOT_APPLICABLE = 5;                    //super cap health test is not applicable for current configuration
        int SCAP_ERR_MODULE_START_FAILED = 6;               //super cap test start failed

        int onlinePollReload = 360;

        SAC_STATE sacState=SAC_STATE.INIT;

        // The loop also stops when sessionRunning turns false, even in the middle of a mode,
        // skipping the DONE or ERROR handling.
        while (sessionRunning && !done)  {

            switch (sacState) {

                case INIT:
                    // The duration timer starts at zero here so the DONE state can log the elapsed
                    // time of this action.
                    sDurationTimerSet(0);
                    //determine type of action needed
                    sacState = SAC_STATE.NO_ACTION;

                    if (qualInfo.specialActionEnabled) {
                        if (ch1Info.extendedConfig) {
                            log(0, "Special Action: " + qualInfo.specialActionMode + " not applicable for devices with Extended Config. Bailing out.");
                            // Extended Config forces mode 11, so the dispatch below logs a skip
                            // and the method returns 0.
                            qualInfo.specialActionMode = 11;
                        }
                        if (qualInfo.specialActionMode==0) {
                            sacState = SAC_STATE.SAC_MODE0_LOG_CONNECTION;
                        } else if (qualInfo.specialActionMode==1) {
                            sacState = SAC_STATE.SAC_MODE1_PROGRAM_ONLINE;
                        } else if (qualInfo.specialActionMode==2) {
                            // Mode 2 reuses the mode 1 programming with a reload interval of 10
                            // instead of 360. It applies only to main FW below 1036, and later
                            // versions return 0 with no action.
                            if (ch1Info.version < 1036) {
                                onlinePollReload = 10;
                                sacState = SAC_STATE.SAC_MODE1_PROGRAM_ONLINE;
                            } else {
                                log(0, "No special action needed for target with main FW version: " +
                                        IpacsProtocolRoutines.verToString(ch1Info.version) + ". Skipping session.");
                            }
                        } else if (qualInfo.specialActionMode==3) {
                            sacState = SAC_STATE.SAC_MODE3_DISABLE_BF_COPY;
                        } else if (qualInfo.specialActionMode==4) {
                            sacState = SAC_STATE.SAC_MODE4_PROGRAM_PING;
                        } else if (qualInfo.specialActionMode==5) {
                            sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                        } else if (qualInfo.specialActionMode==6) {
                            sacState = SAC_STATE.SAC_MODE6_PROGRAM_BYTES;
                        } else if (qualInfo.specialActionMode==7) {
                            sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
                        } else if (qualInfo.specialActionMode==8) {
                            sacState = SAC_STATE.SAC_MODE8_RESET_SUPERCAP;
                        } else if (qualInfo.specialActionMode==9) {
                            sacState = SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED;
                        } else if (qualInfo.specialActionMode==10) {
                            sacState = SAC_STATE.SAC_MODE10_PROGRAM_4G_FIELD_TRIALS;
                        } else if (qualInfo.specialActionMode==11) {
                            log(0, "No Special Action scheduled for the target. Skipping session.");
                        } else {
                            // An invalid mode leaves the state at NO_ACTION with result 1, so the
                            // loop ends through the default branch and returns 1.
                            log(0, "Invalid Special Action mode: " + qualInfo.specialActionMode + ". Bailing out.");
                            result = 1;
                        }
                    } else {
                        log(0, "No Special Action scheduled for the target. Skipping session.");
                    }
                    break;

                case SAC_MODE0_LOG_CONNECTION:
                    log(0,"Logging connection attempt to the AUD log file.");
                    str = createDeviceInfoStr();
                    audLog(ch1Info.serialNo,"AUD_SPEC_ACT_0_LOG_CONNECTION",5,0,str,"", " Logging connection attempt from device." );
                    sacState = SAC_STATE.DONE;
                    break;

                case SAC_MODE1_PROGRAM_ONLINE:
                    log(0,"Checking Online Poll status...");

                    // Offset 152 holds the option byte and 153-154 hold the interval, most
                    // significant byte first. For example, 0x01 0x68 gives 360.
                    result = targetReadMem(ipacsTcl,1,152,3,data);  //options, interval byte1, interval byte2;  keep 2 lower bytes together
                    if (result == 0) {
                        onlinePollOptions = IpacsProtocolRoutines.btoi(data[0]);
                        onlinePollInterval = IpacsProtocolRoutines.btoi(data[1]);
                        onlinePollInterval = onlinePollInterval << 8;
                        onlinePollInterval += IpacsProtocolRoutines.btoi(data[2]);
                        result = targetReadMem(ipacsTcl,1,1421,1,data);
                    }
                    if (result==0) {
                        onlinePollConnType = IpacsProtocolRoutines.btoi(data[0]);
                        int tmp2 = 0;
                        // The expected connection type is bit 0 of callType: 1 means wireless and
                        // 0 means wired. This is the same value written to 1421 below.
                        if((ch1Info.callType&1) > 0) tmp2=1;
                        log(0,"Current Online poll options: "+onlinePollOptions+", online poll interval: "+onlinePollInterval+", connection type: "+onlinePollConnType);
                        // Nothing is written only when bit 0 is set, bit 2 is clear, the interval
                        // equals onlinePollReload and the connection type matches the incoming
                        // call. Any other combination falls through to programming.
                        if ((onlinePollOptions & 0x01) != 0 && (onlinePollOptions & 0x04) == 0 && onlinePollInterval == onlinePollReload && onlinePollConnType == tmp2) {
                            log(0,"Online poll is already activated with the correct interval and connection type. No need to set default values. Bailing out.");
                            sacState = SAC_STATE.DONE;
                        } else if ((onlinePollOptions & 0x01) == 0 || (onlinePollOptions & 0x04) != 0) {
                            log(0,"Online poll is not activated. Setting default values and activating.");
                        } else {
                            if (onlinePollInterval != onlinePollReload) {
                                log(0,"Online poll is not activated with the correct interval: "+onlinePollReload+". Setting default values and activating.");
                            } else {
                                log(0,"Online poll connection type not same as incoming connection type: "+tmp2+". Setting default values and activating.");
                            }
                        }
                    } else {
                        sacState = SAC_STATE.ERROR;
                    }

                    // Reaching this point still in mode 1 means programming is needed. The state
                    // is preset to ERROR so that any failed write leaves it there, and only a
                    // complete run of writes sets DONE.
                    if (sacState == SAC_STATE.SAC_MODE1_PROGRAM_ONLINE) {
                        sacState = SAC_STATE.ERROR;

                        log(0,"Programming Online Alarm code to: 9999999999999998");
                        // Each byte packs two digits as hex nibbles, so seven 0x99 bytes and one
                        // 0x98 give the 16-digit code 9999999999999998.
                        for (int i=0;i<7;i++) data[i]=(byte)0x99;
                        data[7] = (byte)0x98;
                        result = targetWriteEE(ipacsTcl,1328,8, data,0);

                        if (result==0) {
                            String onlineServerAddress = "poll.server.example";
                            log(0,"Programming Online server address to: " + onlineServerAddress);
                            // Characters are copied as single bytes. A terminating zero is
                            // appended only when the address is shorter than 48 bytes. A
                            // 19-character address is written as 20 bytes at 1016.
                            int len = onlineServerAddress.length();
                            for (int i = 0; i < len; i++) {
                                data[i] = (byte) onlineServerAddress.charAt(i);
                            }
                            if (len < 48) {
                                data[len] = 0;
                                len++;
                            }

                            result = targetWriteEE(ipacsTcl, 1016, len, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online alarm type group sequence to: 9" );
                            data[0] = 0x09;
                            result = targetWriteEE(ipacsTcl,1520,1, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online sequence 9 to: kk--------" );
                            // 0x16 (22) is logged as sequence type k, next to 21 for h used in the
                            // ping actions. Positions 3-10 are zeroed so that no older entries
                            // remain in the 10-byte sequence.
                            data[0] = 0x16;
                            data[1] = 0x16;
                            for (int i=0;i<8;i++) data[2 + i] = 0;   //cleanup positions 3-10
                            result = targetWriteEE(ipacsTcl,1504,10, data,0);
                        }
                        if (result==0) {
                            // The per-letter tables hold slots a-h followed by k. Slot h is at
                            // base + 7 and slot k at base + 8: protocol h is at 1372 and k at 1373
                            // from base 1365, attempts h at 1396 and k at 1397, connection type h
                            // at 1420 and k at 1421.
                            log(0,"Programming Online sequence type k protocol to: IPACS" );
                            data[0] = (byte)0x80;
                            result = targetWriteEE(ipacsTcl,1373,1, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online sequence type k connection attempts to: 10" );
                            data[0] = (byte)10;
                            result = targetWriteEE(ipacsTcl,1397,1, data,0);
                        }
                        if (result==0) {
                            if((ch1Info.callType&1) > 0) {
                                log(0,"Programming Online sequence type k connection type to: 1 (wireless)");
                                data[0] = 1;  //wireless
                            } else {
                                log(0,"Programming Online sequence type k connection type to: 0 (wired)");
                                data[0] = 0;  //wired
                            }
                            result = targetWriteEE(ipacsTcl,1421,1, data,0);
                        }

                        if (result==0) {
                            // The interval is stored big-endian at 153-154: 360 is written as 0x01
                            // 0x68, and 10 as 0x00 0x0A.
                            tmp = onlinePollReload;
                            log(0,"Programming Online interval to: "+tmp);
                            data[0] = (byte)(tmp >> 8);
                            data[1] = (byte)(tmp & 0xFF);
                            result = targetWriteEE(ipacsTcl,153,2, data,0);
                        }
                        // The option byte is written last, so a failed earlier write leaves
                        // polling in its previous state. It starts from the value read at 152,
                        // which keeps the bits not touched here.
                        if (result==0) {
                            //activate polling, set SMS report and set poll in time slots
                            onlinePollOptions |= 0x01;
                            onlinePollOptions |= 0x02;
                            onlinePollOptions &= ~0x04; //enable online check
                            onlinePollOptions |= 0x08;
                            onlinePollOptions |= 0x20;  //poll/ping in time slots
                            data[0] = (byte)onlinePollOptions;
                            log(0,"Programming Online poll option byte to: "+ IpacsProtocolRoutines.btoi(data[0]));
                            result = targetWriteEE(ipacsTcl,152,1, data,0);
                        }


                        str = createDeviceInfoStr();
                        if (result==0) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_1_PROGRAM_ONLINE_PARAMS_OK" , 5,0, str, "", " Programming Online parameters carried out successfully.");
                            sacState = SAC_STATE.DONE;    //OK -> done
                        } else {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_1_PROGRAM_ONLINE_PARAMS_ERROR",5, 0, str, "", " Programming Online parameters failed!" );
                        }
                    }
                    break;

                case SAC_MODE3_DISABLE_BF_COPY:
                    log(0,"Executing Special Action 3 - Disabling boot flag copy.");
                    // Only main versions 1281-1288 inclusive are handled. Other versions end as
                    // DONE with resultCode 1.
                    if(ch1Info.version>=1281 && ch1Info.version<1289) {

                        //read online poll interval
                        if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
                            result = targetReadMem(ipacsTcl,1,153,2,data);
                            if (result != 0) {
                                log(0,"Failed to read online poll interval from target. Bailing out.");
                                sacState = SAC_STATE.ERROR;
                            }
                        }
                        if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
                            //read boot options
                            result = targetReadMem(ipacsTcl,1,248,1,data);
                            if (result != 0) {
                                log(0,"Failed to read boot option flags from target. Bailing out.");
                                sacState = SAC_STATE.ERROR;
                            }
                        }
                        if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
                            tmp = IpacsProtocolRoutines.btoi(data[0]);
                            //check BF copy flag
                            if((tmp & 0x80) == 0) {
                                log(0,"Boot options copy flag already disabled. No need to update, bailing out.");
                                resultCode = 2;
                                sacState = SAC_STATE.DONE;    //no need to execute; send AUD log entry
                            }
                        }
                        if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
                            // Only bit 7 is cleared: 0xC3 becomes 0x43.
                            tmp = tmp & 0x7F;
                            data[0] = (byte)tmp;
                            //write boot options
                            result = targetWriteEE(ipacsTcl,248,1, data,0);
                            if (result != 0) {
                                log(0,"Failed to write boot option flags to target. Bailing out.");
                                sacState = SAC_STATE.ERROR;
                            } else {
                                log(0, "Successfully updated boot option flags in target to: " + tmp + ".");
                                resultCode = 3;
                                sacState = SAC_STATE.DONE;    //OK -> done
                            }
                        }
                    } else {
                        log(0,"Target version (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") does not need boot flag copy disabling. Bailing out.");
                        resultCode = 1;
                        sacState = SAC_STATE.DONE;    //no need to execute; send AUD log entry
                    }
                    // resultCode 1, 2 or 3 selects the AUD text: version not affected, already
                    // disabled, or updated to tmp.
                    str = createDeviceInfoStr();
                    if (sacState == SAC_STATE.DONE) {
                        if (resultCode == 1) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Target version does not require boot flag copy disabling.");
                        } else if (resultCode == 2) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Boot flag copy was already disabled.");
                        } else {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Successfully updated boot option flags in target to: " + tmp);
                        }
                    } else {
                        audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_ERROR", 5, 0, str, "", " Disable Boot Flag Copy failed!" );
                    }
                    break;

                case SAC_MODE4_PROGRAM_PING:
                case SAC_MODE9_PROGRAM_PING_FORCED:
                    String ppPingAddress = "ping.server.example";
                    // 129 is SCAIP and 128 is IPACS, the same values that mode 5 logs.
                    int ppPingProtocol = 129; //SCAIP
                    int ppPingConnectionAttempts = 10;
                    int ppPingSequence = 8;
                    int ppPingInterval = params.pingInterval;
                    int ppPingRedialTimeout = 10;

                    // The original mode is kept so that verification returns to 4 or 9 and the AUD
                    // tag matches the action that was requested.
                    SAC_STATE sacStateInitial = sacState;

                    if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING) {
                        log(0,"Executing Special Action 4 - Programming online ping parameters - non forced mode. Ping interval requested: "+ppPingInterval);
                    } else {
                        log(0,"Executing Special Action 9 - Programming online ping parameters - forced mode. Ping interval requested: "+ppPingInterval);
                    }
                    // The log treats an interval of 1 as a one-minute ping.
                    if(ppPingInterval != 1) log(0,"Note: Requested ping interval is other than 1 minute ping!!");

                    int ppPingConnectionType = 0;
                    if((ch1Info.callType&1)>0) ppPingConnectionType = 1;  //wireless

                    log(0,"Checking Online Ping settings...");

                    //read online poll to get enable ping flag
                    result = targetReadMem(ipacsTcl,1,152,1,data);  //read online poll options, i.e. ping enabled flag
                    if (result==0) {
                        onlinePollOptions = IpacsProtocolRoutines.btoi(data[0]);

                        //read ping interval
                        result = targetReadMem(ipacsTcl,1,155,1,data);  //ping interval LSB part
                    }
                    if (result==0) {
                        onlinePingInterval = IpacsProtocolRoutines.btoi(data[0]);

                        result = targetReadMem(ipacsTcl,1,139,1,data);  //ping interval MSB part
                    }
                    // The ping interval is split across two locations: the LSB is at 155 and the
                    // MSB at 139. An MSB of 0xFF counts as unset and is taken as 0. MSB 0x01 with
                    // LSB 0x2C gives 300, and MSB 0xFF with LSB 0x05 gives 5.
                    if (result==0) {
                        tmp = IpacsProtocolRoutines.btoi(data[0]);
                        if(tmp==0xFF) tmp=0;
                        tmp = tmp<<8;
                        onlinePingInterval = onlinePingInterval+tmp;
                        result = targetReadMem(ipacsTcl,1,72,1,data);
                    }
                    if (result==0) {
                        redialTimeout = IpacsProtocolRoutines.btoi(data[0]);

                        log(0,"Reading sequence type h parameters...");

                        //read address, alarm code, protocol, etc.
                        result = targetReadMem(ipacsTcl,1,968,48,data);
                    }
                    if (result==0) {
                        hAddress = IpacsProtocolRoutines.inetAddrToString(data,48,0);
                        log(0,"Address: "+hAddress);
                        // Alarm codes take 8 bytes per slot, decoded to up to 16 digits. Slot h is
                        // at 1320 and slot k at 1320 + 8 = 1328, which is where mode 1 writes.
                        result = targetReadMem(ipacsTcl,1,1320,8,data);
                    }
                    if (result==0) {
                        hCode = IpacsProtocolRoutines.alarmCodeToString(data,16,0);
                        log(0,"Alarm code: "+hCode);
                        result = targetReadMem(ipacsTcl,1,1372,1,data);
                    }
                    if (result==0) {
                        hProtocol = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Protocol: "+hProtocol);
                        result = targetReadMem(ipacsTcl,1,1396,1,data);
                    }
                    if (result==0) {
                        hConnectionAttempts = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Connection attempts: "+hConnectionAttempts);
                        result = targetReadMem(ipacsTcl,1,1420,1,data);
                    }
                    if (result==0) {
                        hConnectionType = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Connection type: "+hConnectionType);
                        // Each alarm sequence takes 10 bytes. The sequence read here starts at
                        // 1494, and sequence 9 starts at 1494 + 10 = 1504. Only positions 8.1 and
                        // 8.2 are read for the check, but all 10 bytes are rewritten below.
                        result = targetReadMem(ipacsTcl,1,1494,2,data);
                    }
                    if (result==0) {
                        sequence8_1 = IpacsProtocolRoutines.btoi(data[0]);
                        sequence8_2 = IpacsProtocolRoutines.btoi(data[1]);
                        log(0,"Sequence type for sequence pos 8.1: "+sequence8_1+", pos 8.2: "+sequence8_2);

                        result = targetReadMem(ipacsTcl,1,1527,1,data);
                    }
                    if (result==0) {
                        sequencePtrOnlinePing = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Sequence pointer for Online Ping: "+sequencePtrOnlinePing);
                    } else {
                        sacState = SAC_STATE.ERROR;
                    }

                    if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING || sacState == SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED) {
                        // Only non-forced mode 4 refuses to overwrite an h address that is
                        // non-empty and different. An empty address, or forced mode 9, goes on to
                        // verify and program.
                        if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING && hAddress.length()>0 && hAddress.compareTo(ppPingAddress)!=0) {
                            log(0,"Non-forced mode. Address h is already programmed but not to the required address. ("+ppPingAddress+"). Online ping could not be programmed. Bailing out.");
                            resultCode = 128;
                            sacState = SAC_STATE.ERROR;
                        } else {

                            // Success is assumed first, and each mismatch reverts to the original
                            // mode. The address and alarm code checks always run. The later checks
                            // stop at the first mismatch, so only that one is logged.
                            resultCode = 1;
                            sacState = SAC_STATE.DONE;    //OK -> done

                            //data verification needed
                            if(hAddress.compareTo(ppPingAddress)!=0) {
                                log(0, "Address h not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(hCode.compareTo(ch1Info.medicalAlarmCode)!=0) {
                                log(0, "Alarm code h not programmed to same as medical, programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && hProtocol!=ppPingProtocol) {
                                log(0, "Protocol h not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && hConnectionAttempts!=ppPingConnectionAttempts) {
                                log(0, "Connection attemtps not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && hConnectionType!=ppPingConnectionType) {
                                log(0, "Connection type not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && sequence8_1!=21) {   //sequence types: 21 means 'h'
                                log(0, "Sequence type pos 8.1 not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && sequence8_2!=0) {
                                log(0, "Sequence type pos 8.2 not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && sequencePtrOnlinePing!=ppPingSequence) {
                                log(0, "Sequence pointer for Online Ping not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && onlinePingInterval!=ppPingInterval) {
                                log(0, "Online Ping interval not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && redialTimeout!=ppPingRedialTimeout) {
                                log(0, "Redial timeout not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            // The required flags are bit 0x10 clear and bits 0x20 and 0x40 set,
                            // matching what is written at the end of programming.
                            if(sacState==SAC_STATE.DONE && ((onlinePollOptions&0x10) > 0 || (onlinePollOptions&0x20) == 0 || (onlinePollOptions&0x40) == 0)) {
                                log(0, "Online Ping enable flags not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }

                            if (sacState == SAC_STATE.DONE) {
                                log(0,"Online ping parameters already set correctly. Programming not needed, bailing out.");
                            }
                        }
                    }

                    // A resultCode of 0 marks that programming took place, so the AUD text reports
                    // programming rather than "already up to date".
                    if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING || sacState == SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED) {
                        resultCode = 0;

                        log(0,"Programming Online Ping server address to: "+ppPingAddress);
                        int len = IpacsProtocolRoutines.stringToInetAddr(data,ppPingAddress,0);
                        result = targetWriteEE(ipacsTcl,968,len, data,0);

                        if (result==0) {
                            log(0,"Programming Online Ping alarm code to: "+ch1Info.medicalAlarmCode );
                            len = IpacsProtocolRoutines.stringToAlarmCode(data,ch1Info.medicalAlarmCode,0);
                            result = targetWriteEE(ipacsTcl,1320,len, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online Ping protocol to: " + ppPingProtocol );
                            data[0] = (byte)ppPingProtocol;
                            result = targetWriteEE(ipacsTcl,1372,1, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online Ping connection attempts to: " + ppPingConnectionAttempts );
                            data[0] = (byte)ppPingConnectionAttempts;
                            result = targetWriteEE(ipacsTcl,1396,1, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online Ping connection type to: " + ppPingConnectionType );
                            data[0] = (byte)ppPingConnectionType;
                            result = targetWriteEE(ipacsTcl,1420,1, data,0);
                        }
                        if (result==0) {
                            //one full array write
                            log(0,"Programming Online Ping sequence to: h---------" );
                            for(int i=0;i<10;i++) data[i] = 0;
                            data[0] = 21;
                            // Position 8.1 gets 21 (h) and positions 8.2-8.10 are zero. This is
                            // exactly what the verification above expects.
                            result = targetWriteEE(ipacsTcl,1494,10, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online ping alarm type group sequence to: "+ppPingSequence );
                            data[0] = (byte)ppPingSequence;
                            result = targetWriteEE(ipacsTcl,1527,1, data,0);

                        }
                        if (result==0) {
                            log(0,"Programming Online ping interval to: "+ppPingInterval );
                            // The MSB goes to 139 and the LSB to 155. An interval of 1 is written
                            // as 0x00 and 0x01, and 300 as 0x01 and 0x2C.
                            data[0] = (byte)(ppPingInterval>>8);    //MSB
                            result = targetWriteEE(ipacsTcl,139,1,data,0);
                        }
                        if (result==0) {
                            data[0] = (byte)(ppPingInterval&0x00FF);
                            result = targetWriteEE(ipacsTcl,155,1,data,0); //LSB
                        }
                        if (result==0) {
                            log(0,"Programming redial timeout to: " + ppPingRedialTimeout );
                            data[0] = (byte)(ppPingRedialTimeout);
                            result = targetWriteEE(ipacsTcl,72,1,data,0);
                        }
                        if (result==0) {
                            // The flags are written last, on top of the option byte read at 152,
                            // so the other option bits keep their values.
                            onlinePollOptions &= ~0x10; //cyclic ping off
                            onlinePollOptions |= 0x20;  //poll/ping in time slots
                            onlinePollOptions |= 0x40;  //ping enabled
                            log(0,"Programming Online ping flags to: " + onlinePollOptions);
                            data[0] = (byte)onlinePollOptions;
                            result = targetWriteEE(ipacsTcl,152,1,data,0);
                        }

                        if (result==0) {
                            sacState = SAC_STATE.DONE;    //OK -> done
                        } else {
                            sacState = SAC_STATE.ERROR;
                        }
                    }

                    str = createDeviceInfoStr();
                    if (sacState == SAC_STATE.DONE) {
                        String str2;
                        if (sacStateInitial == SAC_STATE.SAC_MODE4_PROGRAM_PING) {
                            str2 = "AUD_SPEC_ACT_4_PROGRAM_ONLINE_PING_OK";
                        } else {
                            str2 = "AUD_SPEC_ACT_9_PROGRAM_ONLINE_PING_FORCED_OK";
                        }
                        if (resultCode == 1) {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " No programming needed, target already up to date.");
                        } else {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Successfully programmed online ping parameters.");
                        }
                    } else {
                        String str2;
                        if (sacStateInitial == SAC_STATE.SAC_MODE4_PROGRAM_PING) {
                            str2 = "AUD_SPEC_ACT_4_PROGRAM_ONLINE_PING_ERROR";
                        } else {
                            str2 = "AUD_SPEC_ACT_9_PROGRAM_ONLINE_PING_FORCED_ERROR";
                        }
                        // resultCode 128 is set only by the non-forced address conflict above.
                        if (resultCode == 128) {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Program online ping parameters failed, address h was not empty." );
                        } else {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Program online ping parameters failed!" );
                        }
                    }
                    break;

                case SAC_MODE5_PROGRAM_SCAIP:
                    //returns: resultCode = 1 -> no need to update
                    //resultCode = 0 -> device was updated
                    //resultCode = other -> errors
                    //assume possible protocols: 128 (IPACS) and 129 (SCAIP)

                    int MIN_MAIN_VERSION_SPEC_ACT5 = 1291;  //requires SCAIP2
                    int MIN_AUX_VERSION_SPEC_ACT5 = 1025;   //requires SCAIP2
                    int scaipRedialTimeout = 10;

                    log(0,"Executing Special Action 5 - Programming SCAIP.");
                    // The option byte is read first so that setting bits 3-6 later keeps all other
                    // bits.
                    result = targetReadMem(ipacsTcl,1,77,1,data);  //read options so that other bits are kept
                    if (result==0) {
                        scaipOptions = IpacsProtocolRoutines.btoi(data[0]);
                        result = targetReadMem(ipacsTcl,1,72,1,data);
                    }
                    if (result==0) {
                        redialTimeout = IpacsProtocolRoutines.btoi(data[0]);

                        log(0,"Reading protocols...");

                        result = targetReadMem(ipacsTcl,1,1365,11,data);  //protocols a-h, k, n, v

                    }
                    if (result==0) {
                        for(int i=0;i<11;i++) {
                            protocols[i] = IpacsProtocolRoutines.btoi(data[i]);
                            // Slots 0-7 are printed as the letters 'a'-'h', since 0x61 is 'a'.
                            if (i < 8) ch=(char)(i+0x61);
                            else if (i == 8) ch='k';   //on slot k
                            else if (i == 9) ch='n';
                            else if (i == 10) ch='v';
                            if (protocols[i] == 128) {
                                log(0,"Protocol "+ch+": IPACS" );
                            } else if (protocols[i] == 129) {
                                log(0,"Protocol "+ch+": SCAIP" );
                            } else {
                                log(0,"Protocol "+ch+": "+ protocols[i] );
                            }
                        }
                    } else {
                        sacState = SAC_STATE.ERROR;
                    }

                    if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
                        //check serial number
                        if (ch1Info.serialNo.length() < 3) {
                            log(0,"Serial number is invalid: " + ch1Info.serialNo + ". Bailing out.");
                            resultCode = 128;
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
                        // Serial numbers starting with S13 are refused, as are main FW versions
                        // below 1291. Both set resultCode 128 so the AUD log reports a HW or SW
                        // version problem.
                        String str2 = ch1Info.serialNo.substring(0,3);
                        if (str2.compareTo("S13") == 0) {
                            //deny devices from 2013
                            log(0,"Device is from 2013. SCAIP2 cannot be used. Bailing out." );
                            resultCode = 128;
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
                        if(ch1Info.version < MIN_MAIN_VERSION_SPEC_ACT5) {
                            log(0,"Device contains too old main FW. SCAIP2 cannot be used. Bailing out." );
                            resultCode = 128;
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    // Already up to date requires all of the following: redial timeout 10, SCAIP
                    // option bits 0x08-0x40 all set, and protocols a-h, n and v all 129. Slot k
                    // (index 8) is neither checked here nor written below.
                    if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
                        resultCode = 1;
                        sacState = SAC_STATE.DONE;    //OK -> done

                        if(redialTimeout!=scaipRedialTimeout) {
                            log(0, "Redial timeout not correctly set. Programming needed.");
                            sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                        }
                        if(sacState==SAC_STATE.DONE && ((scaipOptions&0x08) == 0 || (scaipOptions&0x10) == 0
                                || (scaipOptions&0x20) == 0 || (scaipOptions&0x40) == 0)) {
                            log(0, "SCAIP options not correctly set. Programming needed.");
                            sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                        }

                        if(sacState==SAC_STATE.DONE) {
                            for(int i=0; i<8 && sacState==SAC_STATE.DONE; i++) {
                                if(protocols[i]!=129) {
                                    log(0, "Protocol "+((char)('0'+i))+" not correctly set. Programming needed.");
                                    sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                                }
                            }
                        }
                        if(sacState==SAC_STATE.DONE && protocols[9]!=129) {
                            log(0, "Protocol n not correctly set. Programming needed.");
                            sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                        }
                        if(sacState==SAC_STATE.DONE && protocols[10]!=129) {
                            log(0, "Protocol v not correctly set. Programming needed.");
                            sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                        }
                    }

                    if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
                        resultCode = 0;
                        //write redial timeout
                        log(0,"Programming redial timeout to: " + scaipRedialTimeout );
                        data[0] = (byte)(scaipRedialTimeout);
                        result = targetWriteEE(ipacsTcl,72,1,data,0);

                        //write scaip options
                        if (result==0) {
                            //set SCAIP option bits 3-6
                            scaipOptions |= 0x08;
                            // The bits are ORed onto the value read from 77, so other bits
                            // survive. For example, 0x81 becomes 0xF9.
                            scaipOptions |= 0x10;
                            scaipOptions |= 0x20;
                            scaipOptions |= 0x40;
                            log(0,"Programming SCAIP options to: " + scaipOptions);
                            data[0] = (byte)scaipOptions;
                            result = targetWriteEE(ipacsTcl,77,1,data,0);
                        }

                        //write protocol a-h
                        if (result==0) {
                            // 0x81 is 129, the SCAIP value checked above. Slots a-h occupy
                            // 1365-1372, written in one 8-byte block.
                            for(int i=0;i<8;i++) data[i] = (byte)0x81;  //0x81 = SCAIP
                            log(0,"Programming protocol a-h to SCAIP." );
                            result = targetWriteEE(ipacsTcl,1365,8,data,0);
                        }
                        //write protocol n
                        if (result==0) {
                            data[0] = (byte)0x81;  //0x81 = SCAIP.
                            log(0,"Programming protocol n to SCAIP." );
                            result = targetWriteEE(ipacsTcl,1374,1,data,0);
                        }
                        //write protocol v
                        if (result==0) {
                            data[0] = (byte)0x81;  //0x81 = SCAIP.
                            log(0,"Programming protocol v to SCAIP." );
                            result = targetWriteEE(ipacsTcl,1375,1,data,0);
                        }

                        if (result==0) {
                            sacState = SAC_STATE.DONE;    //OK -> done
                        } else {
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    str = createDeviceInfoStr();
                    if (sacState == SAC_STATE.DONE) {
                        if (resultCode == 1) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_OK", 5, 0, str, "", " No programming needed, target already up to date.");
                        } else {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_OK", 5, 0, str, "", " Successfully programmed SCAIP protocol.");
                        }
                    } else {
                        // resultCode 128 comes only from the serial number and version checks
                        // above.
                        if (resultCode == 128) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_ERROR", 5, 0, str, "", " Programming SCAIP protocol failed, invalid HW or SW version(s)." );
                        } else {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_ERROR", 5, 0, str, "", " Programming SCAIP protocol failed!" );
                        }
                    }
                    break;

                case SAC_MODE6_PROGRAM_BYTES:

                    String progStr="";
                    int byteAddress = 2048;
                    int byteCtr = progStr.length();
                    byte[] byteArray = new byte[byteCtr+1];
                    for (int i=0; i < progStr.length(); i++) {
                        byteArray[i] = (byte)progStr.charAt(i);
                    }
                    //append a zero byte
                    byteArray[0] = 0;
                    byteCtr++;

                    log(0,"Executing Special Action 6 - Attempting programming " + byteCtr + " byte(s) at address: " + byteAddress);

                    for ( int i = 0; i < byteCtr; i++ ) {
                        log(0,"Intended programming - address: " + (byteAddress+i) + " data: " + IpacsProtocolRoutines.btoi(byteArray[i]));
                    }

                    //read current device data
                    result = targetReadMem(ipacsTcl,1,byteAddress,byteCtr,data);

                    if (result==0) {
                        for ( int i = 0; i < byteCtr; i++ ) {
                            log(0,"Device data at address: " + (byteAddress+i) + " is: " + IpacsProtocolRoutines.btoi(data[i]));
                        }
                    } else {
                        sacState = SAC_STATE.ERROR;
                    }

                    if (sacState == SAC_STATE.SAC_MODE6_PROGRAM_BYTES) {
                        //check
                        resultCode = 1;
                        sacState = SAC_STATE.DONE;    //OK -> done
                        // The comparison stops at the first differing byte and then programs the
                        // whole block.
                        for(int i=0; i<byteCtr && sacState==SAC_STATE.DONE; i++) {
                            if (IpacsProtocolRoutines.btoi(data[i]) != IpacsProtocolRoutines.btoi(byteArray[i])) {
                                log(0,"Data at address: " + (byteAddress+i) + " not correctly set. Programming needed.");
                                sacState = SAC_STATE.SAC_MODE6_PROGRAM_BYTES;
                            }
                        }
                        if (sacState == SAC_STATE.DONE) {
                            log(0, "No programming needed. Device was already up to date.");
                        }
                    }

                    if (sacState == SAC_STATE.SAC_MODE6_PROGRAM_BYTES) {
                        resultCode = 0;

                        log(0,"Programming " + byteCtr + " byte(s) at address: " + byteAddress);
                        // The write takes its data from byteArray, not from the shared buffer
                        // holding the device bytes just read.
                        result = targetWriteEE(ipacsTcl,byteAddress, byteCtr, byteArray,0);

                        if (result==0) {
                            sacState = SAC_STATE.DONE;    //OK -> done
                        } else {
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    str = createDeviceInfoStr();
                    if (sacState == SAC_STATE.DONE) {
                        if (resultCode == 1) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_OK", 5, 0, str, "", " No programming needed, target already up to date.");
                        } else {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_OK", 5, 0, str, "", " Successfully programmed " + byteCtr + " bytes at address: " + byteAddress);
                        }
                    } else {
                        audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_ERROR", 5, 0, str, "", " Programming bytes failed!" );
                    }
                    break;

                case SAC_MODE7_HANDLE_SUPERCAP:
                    log(0, "Executing Special Action 7 - handling super cap.");
                    sacState = SAC_STATE.DONE;
                    // These defaults are what gets reported when the HW type is neither 769 nor
                    // 1281: state 3 (failed) and result 5 (not applicable).
                    int superCapTestState = SCAP_TEST_STATE_FAILED;             //default when no info could be read
                    int superCapTestResult = SCAP_ERR_NOT_APPLICABLE;           //default when no info could be read
                    int superCapAttemptCtr = 0;
                    int superCapTestMethod = 1;         //always 1
                    int maxSuperCapAttempts = 5;

                    if ( ch1Info.hwType==769 || ch1Info.hwType==1281 ) {
                        sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
                    } else {
                        log(0, "Super cap health test not applicable for target HW type: " + ch1Info.hwType + ". Bailing out.");
                    }

                    if ( sacState == SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP ) {
                        // Gen info record 34 carries the test state in byte 0 and the test result
                        // in byte 1.
                        result = targetReadGenInfo(ipacsTcl,34,data);
                        if (result==0) {
                            superCapTestState = IpacsProtocolRoutines.btoi(data[0]);
                            superCapTestResult = IpacsProtocolRoutines.btoi(data[1]);

                            //read attempt counter
                            result = targetReadMem(ipacsTcl,1,93,1,data);
                            if (result==0) {
                                superCapAttemptCtr = IpacsProtocolRoutines.btoi(data[0]);

                                // An attempt counter of 0xFF counts as unset and is treated as 0.
                                // An idle target always restarts counting from 0.
                                if( superCapAttemptCtr==0xFF || superCapTestState==SCAP_TEST_STATE_IDLE ) superCapAttemptCtr = 0;      //reset when idle or unset
                                str = "state: " + superCapTestState;
                                str += " result: " + superCapTestResult;
                                str += " current attempt counter: " + superCapAttemptCtr;

                                log(0, "Super cap health info: " + str + " for serial number: " + ch1Info.serialNo + " HW type: " + ch1Info.hwType);

                                //determine next super cap test state
                                sacState = SAC_STATE.DONE;
                                // Next step, worked for a maximum of 5 attempts. IDLE requests a
                                // new test. DONE or FAILED with counter 3 becomes 4, which is
                                // still below 5, so another test is requested. Counter 4 becomes
                                // 5, so this session only writes and reports the result. Counter 5
                                // or more becomes DONE_ALL, which is neither written nor reported.
                                if (superCapTestState == SCAP_TEST_STATE_IDLE) {
                                    sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
                                } else if (superCapTestState == SCAP_TEST_STATE_DONE || superCapTestState == SCAP_TEST_STATE_FAILED) {
                                    if (superCapAttemptCtr < maxSuperCapAttempts) {
                                        if (++superCapAttemptCtr < maxSuperCapAttempts) {
                                            sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
                                        }
                                    } else {
                                        superCapTestState = SCAP_TEST_STATE_DONE_ALL;
                                    }
                                }
                                //update attempt counter on idle, done or failed


                                if ( superCapTestState==SCAP_TEST_STATE_IDLE || superCapTestState==SCAP_TEST_STATE_DONE || superCapTestState==SCAP_TEST_STATE_FAILED ) {
                                    // The counter is written back only for idle, done or failed
                                    // states, so a pending test leaves the stored counter
                                    // unchanged.
                                    data[0] = (byte)superCapAttemptCtr;
                                    result = targetWriteEENoPostConfig(ipacsTcl,93,1, data,0,false);
                                    if ( result != 0 ) {
                                        log(0, "Super cap health test attempt counter write failed. Error code: " + result + ". Bailing out.");
                                        sacState = SAC_STATE.ERROR;
                                    }
                                }


                            } else {
                                log(0, "Super cap health test attempt counter read failed. Error code: "+result+". Bailing out.");
                                sacState = SAC_STATE.ERROR;
                            }

                        } else if (result==2) {
                            log(0, "Super cap health test functionality not implemented in remote node. Reporting this to SMP.");
                            superCapTestState = SCAP_TEST_STATE_FAILED;
                            superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
                            sacState = SAC_STATE.DONE;
                        } else {
                            log(0, "Super cap health test info request failed. Error code: "+result);
                            sacState = SAC_STATE.ERROR;
                        }
                    }

                    if ( sacState==SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP ) {
                        if ( superCapTestState == SCAP_TEST_STATE_IDLE ) log(0, "Special Action 7 - super cap test state idle. Setting pending state...");
                        else log(0, "Special Action 7 - super cap test attempt counter: "+ superCapAttemptCtr +". Setting pending state...");

                        //set state to pending
                        result = targetSessionControl(ipacsTcl,61,1);
                        if (result==0) {
                            log(1, "Super cap test state setting succeeded.");
                            // Only an idle target is reported as pending. On a retry from DONE or
                            // FAILED, the previously read state and result are kept and get
                            // reported below.
                            if ( superCapTestState==SCAP_TEST_STATE_IDLE ) { //only necessary in this case
                                superCapTestState = SCAP_TEST_STATE_PENDING;
                                superCapTestResult = SCAP_ERR_NONE;
                            }
                            sacState = SAC_STATE.DONE;
                        } else if (result==6 || result==7 || result==2) {   //INVALID_PARAM_TYPE_NO , INVALID_PARAM_VALUE, NOT_IMPLEMENTED
                            if (result==6)
                                log(0, "Super cap health test state setting failed: Invalid parameter type number. Bailing out.");
                            else if (result==7)
                                log(0, "Super cap health test state setting failed: Invalid parameter value. Bailing out.");
                            else
                                log(0, "Super cap health test state setting failed: Session control command not implemented in remote node. Bailing out.");
                            superCapTestState = SCAP_TEST_STATE_FAILED;
                            superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
                            sacState = SAC_STATE.DONE;
                        } else {
                            log(0, "Super cap health test state setting failed. Error code: "+result);
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    if (sacState==SAC_STATE.DONE ) {
                        // Resetting result to 0 is what makes the DONE state return 5. Without it,
                        // a result of 2 from the info request or a nonzero code from the session
                        // control call would reach DONE and be turned into 1.
                        result = 0;
                        log(1, "Special Action 7 - handling super cap succeeded.");
                        //if in state pending: skip posting to SMP
                        str = "serial number: " + ch1Info.serialNo;
                        str += " superCapTestState: " + superCapTestState;
                        str += " superCapTestResult: " + superCapTestResult;
                        str += " superCapAttemptCtr: " + superCapAttemptCtr;
                        str += " superCapTestMethod: " + superCapTestMethod;
                        str += " HW type: " + ch1Info.hwType;

                        // PENDING and DONE_ALL never reach the AUD log. Every other state,
                        // including the defaults for non-applicable hardware, is reported with the
                        // state as the numeric field and the result as text.
                        if ( superCapTestState==SCAP_TEST_STATE_PENDING || superCapTestState==SCAP_TEST_STATE_DONE_ALL ) {
                            if ( superCapTestState==SCAP_TEST_STATE_PENDING ) log(0, "Special Action 7 - pending state detected. Skipping reporting to SMP: " + str);
                            else log(0, "Special Action 7 - no more test attempts. Skipping reporting to SMP: " + str);
                        } else {
                            //all other states are reported
                            log(0, "Special Action 7 - reporting to SMP: " + str);
                            String str2 = createDeviceInfoStr();
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_7_HANDLE_SCAP",5, superCapTestState, str2, Integer.toString(superCapTestResult), str );
                        }
                    }
                    break;

                case SAC_MODE8_RESET_SUPERCAP:
                    log(0, "Executing Special Action 8 - resetting super cap.");
                    sacState = SAC_STATE.DONE;
                    // These variables are declared in the mode 7 case. Java keeps them in scope
                    // for the rest of the switch block, but they must be assigned before use when
                    // this case is entered directly, so both are set here first.
                    superCapTestState = SCAP_TEST_STATE_FAILED;             //default when no info could be read
                    superCapTestResult = SCAP_ERR_NOT_APPLICABLE;           //default when no info could be read

                    if ( ch1Info.hwType==769 || ch1Info.hwType==1281 ) {
                        sacState = SAC_STATE.SAC_MODE8_RESET_SUPERCAP;
                    } else {
                        log(0, "Super cap health test not applicable for target HW type: " + ch1Info.hwType + ". Bailing out.");
                    }

                    if ( sacState==SAC_STATE.SAC_MODE8_RESET_SUPERCAP ) {
                        result = targetReadGenInfo(ipacsTcl,34,data);
                        if (result==0) {
                            superCapTestState = IpacsProtocolRoutines.btoi(data[0]);
                            str = "state: " + superCapTestState;
                            superCapTestResult = IpacsProtocolRoutines.btoi(data[1]);
                            str += " result: " + superCapTestResult;
                            log(1, "Super cap health info: " + str + " for serial number: " + ch1Info.serialNo + " HW type: " + ch1Info.hwType);

                            // An idle target needs no reset. The state goes straight to DONE and
                            // is logged without a session control call.
                            if (superCapTestState==SCAP_TEST_STATE_IDLE) {
                                sacState = SAC_STATE.DONE;
                            }
                        } else if (result==2) {
                            log(0, "Super cap health test functionality not implemented in remote node. Reporting this to SMP.");
                            superCapTestState = SCAP_TEST_STATE_FAILED;
                            superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
                            sacState = SAC_STATE.DONE;
                        } else {
                            log(0, "Super cap health test info request failed. Error code: "+result);
                            sacState = SAC_STATE.ERROR;
                        }
                    }

                    if ( sacState==SAC_STATE.SAC_MODE8_RESET_SUPERCAP ) {
                        log(1, "Special Action 8 - super cap test state not idle. Resetting to idle state...");

                        //reset state to idle
                        result = targetSessionControl(ipacsTcl,61,0);
                        if (result==0) {
                            log(1, "Super cap test state setting succeeded.");
                            superCapTestState = SCAP_TEST_STATE_IDLE;
                            superCapTestResult = SCAP_ERR_NONE;
                            sacState = SAC_STATE.DONE;
                        } else if (result==6 || result==7 || result==2) {   //INVALID_PARAM_TYPE_NO , INVALID_PARAM_VALUE, NOT_IMPLEMENTED
                            if (result==6)
                                log(0, "Super cap health test state setting failed: Invalid parameter type number. Bailing out.");
                            else if (result==7)
                                log(0, "Super cap health test state setting failed: Invalid parameter value. Bailing out.");
                            else
                                log(0, "Super cap health test state setting failed: Session control command not implemented in remote node. Bailing out.");
                            superCapTestState = SCAP_TEST_STATE_FAILED;
                            superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
                            sacState = SAC_STATE.DONE;
                        } else {
                            log(0, "Super cap health test state setting failed. Error code: "+result);
                            sacState = SAC_STATE.ERROR;
                        }
                    }

                    if (sacState==SAC_STATE.DONE ) {
                        result = 0;
                        log(1, "Special Action 8 - resetting super cap succeeded.");
                        str = "serial number: " + ch1Info.serialNo;
                        str += " superCapTestState: " + superCapTestState;
                        str += " superCapTestResult: " + superCapTestResult;
                        str += " HW type: " + ch1Info.hwType;

                        log(0, "Special Action 8 - reporting to AUD log: " + str);
                        String str2 = createDeviceInfoStr();
                        audLog( ch1Info.serialNo, "AUD_SPEC_ACT_8_RESET_SCAP", 5, superCapTestState, str2, Integer.toString(superCapTestResult), str );
                    }
                    break;

                case SAC_MODE10_PROGRAM_4G_FIELD_TRIALS:
                    //returns: resultCode = 1 -> no need to update
                    //resultCode = 0 -> device was updated
                    //resultCode = other -> errors


                    int ftDSPManyFunctions2 = 0xFF;
                    int ftOnlinePollInterval = 60;
                    int ftScaipOptions = 0xFF;
                    String ftPingAddress = "trialping.server.example";
                    String ftAPN = "0V0E.TMGS";
                    int ftPingProtocol = 128; //IPACS (0x80)
                    int ftPingConnectionAttempts = 10;
                    int ftPingSequence = 8;
                    int ftPingInterval = 5;
                    int ftPingRedialTimeout = 10;

                    SAC_STATE sacStateInitialMode10 = sacState;

                    log(0,"Executing Special Action 10 - 4G field trials parameters. Ping interval requested: "+ftPingInterval);
                    log(0,"Note: Requested ping interval is other than 1 minute ping!!");

                    int ftPingConnectionType = 0;
                    if((ch1Info.callType&1)>0) ftPingConnectionType = 1;  //wireless

                    log(0,"Checking Online Ping settings...");

                    //read active regs:
                    result = targetReadMem(ipacsTcl,1,2048,1,data);//DSP ManyFunctions2
                    if (result==0) {
                        dspManyFunctions2 = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"DSP ManyFunctions2: "+dspManyFunctions2);

                        result = targetReadMem(ipacsTcl,1,152,1,data);  //read online poll options, i.e. ping enabled flag
                    }
                    if (result==0) {
                        onlinePollOptions = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Online poll options: "+onlinePollOptions);
                        result = targetReadMem(ipacsTcl,1,77,1,data);
                    }
                    if (result==0) {
                        scaipOptions = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"SCAIP options: "+scaipOptions);
                        result = targetReadMem(ipacsTcl,1,155,1,data);  //ping interval LSB part
                    }
                    //read ping interval
                    if (result==0) {
                        onlinePingInterval = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Online ping interval LSB: "+onlinePingInterval);
                        result = targetReadMem(ipacsTcl,1,139,1,data);  //ping interval MSB part
                    }
                    if (result==0) {
                        tmp = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Online ping interval MSB: "+tmp);
                        if(tmp==0xFF) tmp=0;
                        tmp = tmp<<8;
                        onlinePingInterval = onlinePingInterval+tmp;
                        result = targetReadMem(ipacsTcl,1,72,1,data);
                    }
                    if (result==0) {
                        redialTimeout = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Redial timeout: "+redialTimeout);
                        result = targetReadMem(ipacsTcl,1,153,2,data);  //keep 2 lower bytes together
                    }
                    // The two bytes are combined big-endian. 0x00 0x3C gives 60.
                    if (result==0) {
                        onlinePollInterval = IpacsProtocolRoutines.btoi(data[0]);
                        onlinePollInterval = onlinePollInterval << 8;
                        onlinePollInterval |= IpacsProtocolRoutines.btoi(data[1]);
                        log(0,"Online poll interval: "+onlinePollInterval);
                        result = targetReadMem(ipacsTcl,1,1544,48,data);
                    }
                    if (result==0) {
                        apnString = IpacsProtocolRoutines.inetAddrToString(data,48,0);
                        log(0,"APN: "+apnString);
                        log(0,"Reading sequence type h parameters...");
                        //read address, alarm code, protocol, etc.
                        result = targetReadMem(ipacsTcl,1,968,48,data);
                    }
                    if (result==0) {
                        hAddress = IpacsProtocolRoutines.inetAddrToString(data,48,0);
                        log(0,"Address: "+hAddress);
                        result = targetReadMem(ipacsTcl,1,1320,8,data);
                    }
                    if (result==0) {
                        hCode = IpacsProtocolRoutines.alarmCodeToString(data,16,0);
                        log(0,"Alarm code: "+hCode);
                        result = targetReadMem(ipacsTcl,1,1372,1,data);
                    }
                    if (result==0) {
                        hProtocol = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Protocol: "+hProtocol);
                        result = targetReadMem(ipacsTcl,1,1396,1,data);
                    }
                    if (result==0) {
                        hConnectionAttempts = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Connection attempts: "+hConnectionAttempts);
                        result = targetReadMem(ipacsTcl,1,1420,1,data);
                    }
                    if (result==0) {
                        hConnectionType = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Connection type: "+hConnectionType);
                        result = targetReadMem(ipacsTcl,1,1494,2,data);
                    }
                    if (result==0) {
                        sequence8_1 = IpacsProtocolRoutines.btoi(data[0]);
                        sequence8_2 = IpacsProtocolRoutines.btoi(data[1]);
                        log(0,"Sequence type for sequence pos 8.1: "+sequence8_1+", pos 8.2: "+sequence8_2);

                        result = targetReadMem(ipacsTcl,1,1527,1,data);
                    }
                    if (result==0) {
                        sequencePtrOnlinePing = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Sequence pointer for Online Ping: "+sequencePtrOnlinePing);
                    } else {
                        sacState = SAC_STATE.ERROR;
                    }

                    // Unlike mode 4, every check here requires the state to still be DONE, so only
                    // the first mismatch is logged before programming starts.
                    if (sacState == SAC_STATE.SAC_MODE10_PROGRAM_4G_FIELD_TRIALS) {
                        resultCode = 1;
                        sacState = SAC_STATE.DONE;    //OK -> done
                        // The DSP byte at 2048 and the SCAIP options must both be exactly 0xFF,
                        // and the poll interval must be 60, the value written below.
                        if(dspManyFunctions2!=0xFF) {
                            log(0, "DSP ManyFunctions2 not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && onlinePollInterval!=60) {
                            log(0, "Online poll interval not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && scaipOptions!=0xFF) {
                            log(0, "SCAIP options not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && apnString.compareTo("0V0E.TMGS")!=0) {
                            log(0, "APN not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        //data verification needed
                        if(sacState==SAC_STATE.DONE && hAddress.compareTo(ftPingAddress)!=0) {
                            log(0, "Address h not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && hCode.compareTo(ch1Info.medicalAlarmCode)!=0) {
                            log(0, "Alarm code h not programmed to same as medical, programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && hProtocol!=ftPingProtocol) {
                            log(0, "Protocol h not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && hConnectionAttempts!=ftPingConnectionAttempts) {
                            log(0, "Connection attemtps not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && hConnectionType!=ftPingConnectionType) {
                            log(0, "Connection type not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && sequence8_1!=21) {   //sequence types: 21 means 'h'
                            log(0, "Sequence type pos 8.1 not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && sequence8_2!=0) {
                            log(0, "Sequence type pos 8.2 not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && sequencePtrOnlinePing!=ftPingSequence) {
                            log(0, "Sequence pointer for Online Ping not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && onlinePingInterval!=ftPingInterval) {
                            log(0, "Online Ping interval not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && redialTimeout!=ftPingRedialTimeout) {
                            log(0, "Redial timeout not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && ((onlinePollOptions&0x10) > 0 || (onlinePollOptions&0x20) == 0 || (onlinePollOptions&0x40) == 0)) {
                            log(0, "Online Ping enable flags not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }

                        if (sacState == SAC_STATE.DONE) {
                            log(0,"Online ping parameters already set correctly. Programming not needed, bailing out.");
                        }
                    }

                    if (sacState == SAC_STATE.SAC_MODE10_PROGRAM_4G_FIELD_TRIALS) {
                        resultCode = 0;

                        log(0,"Programming DSP ManyFunctions2 to: " + ftDSPManyFunctions2);
                        data[0] = (byte)ftDSPManyFunctions2;
                        result = targetWriteEE(ipacsTcl,2048,1,data,0);

                        if (result==0) {
                            log(0,"Programming Online Poll interval to: "+ftOnlinePollInterval);
                            // 60 is stored big-endian at 153-154 as 0x00 0x3C.
                            data[0] = (byte)(ftOnlinePollInterval>>8);
                            data[1] = (byte)(ftOnlinePollInterval&0x00FF);
                            result = targetWriteEE(ipacsTcl,153,2,data,0);
                        }
                        if (result==0) {
                            log(0,"Programming SCAIP options to: " + ftScaipOptions);
                            data[0] = (byte)ftScaipOptions;
                            result = targetWriteEE(ipacsTcl,77,1,data,0);
                        }
                        if (result==0) {
                            log(0,"Programming APN to: "+ftAPN);
                            //zero for array:
                            for(int i=0;i<48;i++) data[i]=0;
                            int len = IpacsProtocolRoutines.stringToInetAddr(data,ftAPN,0);
                            len=48;
                            result = targetWriteEE(ipacsTcl, 1544, len, data, 0);
                        }
                        if (result==0) {
                            log(0,"Programming Online Ping server address to: "+ftPingAddress);
                            //zero for array:
                            for(int i=0;i<48;i++) data[i]=0;
                            int len = IpacsProtocolRoutines.stringToInetAddr(data,ftPingAddress,0);
                            len=48;
                            result = targetWriteEE(ipacsTcl, 968, len, data, 0);
                        }
                        if (result==0) {
                            log(0,"Programming Online Ping alarm code to: "+ch1Info.medicalAlarmCode );
                            int len = IpacsProtocolRoutines.stringToAlarmCode(data,ch1Info.medicalAlarmCode,0);
                            result = targetWriteEE(ipacsTcl,1320,len, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online Ping protocol to: " + ftPingProtocol );
                            data[0] = (byte)ftPingProtocol;
                            result = targetWriteEE(ipacsTcl,1372,1, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online Ping connection attempts to: " + ftPingConnectionAttempts );
                            data[0] = (byte)ftPingConnectionAttempts;
                            result = targetWriteEE(ipacsTcl,1396,1, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online Ping connection type to: " + ftPingConnectionType );
                            data[0] = (byte)ftPingConnectionType;
                            result = targetWriteEE(ipacsTcl,1420,1, data,0);
                        }
                        if (result==0) {
                            //one full array write
                            log(0,"Programming Online Ping sequence to: h---------" );
                            for(int i=0;i<10;i++) data[i] = 0;
                            data[0] = 21;
                            result = targetWriteEE(ipacsTcl,1494,10, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online ping alarm type group sequence to: "+ftPingSequence );
                            data[0] = (byte)ftPingSequence;
                            result = targetWriteEE(ipacsTcl,1527,1, data,0);
                        }
                        if (result==0) {
                            log(0,"Programming Online ping interval to: "+ftPingInterval );
                            // A ping interval of 5 is written as 0x00 to the MSB at 139 and 0x05
                            // to the LSB at 155.
                            data[0] = (byte)(ftPingInterval>>8);
                            result = targetWriteEE(ipacsTcl,139,1,data,0);
                        }
                        if (result==0) {
                            data[0] = (byte)(ftPingInterval&0x00FF);
                            result = targetWriteEE(ipacsTcl,155,1,data,0);
                        }
                        if (result==0) {
                            log(0,"Programming redial timeout to: " + ftPingRedialTimeout );
                            data[0] = (byte)(ftPingRedialTimeout);
                            result = targetWriteEE(ipacsTcl,72,1,data,0);
                        }
                        // The ping flags are written last, on top of the option byte read from
                        // 152.
                        if (result==0) {
                            onlinePollOptions &= ~0x10; //cyclic ping off
                            onlinePollOptions |= 0x20;  //poll/ping in time slots
                            onlinePollOptions |= 0x40;  //ping enabled
                            log(0,"Programming Online ping flags to: " + onlinePollOptions);
                            data[0] = (byte)onlinePollOptions;
                            result = targetWriteEE(ipacsTcl,152,1,data,0);
                        }

                        if (result==0) {
                            sacState = SAC_STATE.DONE;    //OK -> done
                        } else {
                            sacState = SAC_STATE.ERROR;
                        }
                    }

                    str = createDeviceInfoStr();
                    if (sacState == SAC_STATE.DONE) {
                        String str2 = "AUD_SPEC_ACT_10_PROGRAM_4G_FIELD_TRIALS";
                        if (resultCode == 1) {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " No programming needed, target already up to date.");
                        } else {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Successfully programmed online ping parameters.");
                        }
                    } else {
                        String str2 = "AUD_SPEC_ACT_10_PROGRAM_4G_FIELD_TRIALS";
                        if (resultCode == 128) {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Program online ping parameters failed, address h was not empty." );
                        } else {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Program online ping parameters failed!" );
                        }
                    }
                    break;

                case ERROR:
                    log( 0, "Special Action AUD operation failed! Bailing out." );
                    // Codes 1 and 4 are passed through, and any other failure code becomes 1.
                    if (result != 1 && result != 4)
                        result = 1;
                    done = true;
                    break;

                case DONE:
                    // A clean run returns 5, not 0, so callers can tell a completed action apart
                    // from one that was not needed.
                    if (result == 0) {
                        log(0, "Special Action terminated OK. AUD operation ends.");
                        tmp = sDurationTimerGet();
                        // The timer value is split into minutes and seconds. 125 is logged as 2m,
                        // 5s.
                        log(0,"Elapsed update time (this session): " + tmp/60 + "m, " + tmp%60 + "s.");
                        result = 5;
                    } else {
                        log(0, "Special Action terminated with errors. AUD operation failed!");
                    }
                    // Only 0, 1, 4 and 5 leave this method. Any other code is turned into 1.
                    if (result!=0 && result!=1 && result!=5 && result!=4 ) {
                        result = 1;
                    }
                    done = true;
                    break;

                // NO_ACTION ends here with result unchanged: 0 when nothing was scheduled or
                // needed, 1 after an invalid mode.
                default:
                    done = true;
                    break;

            } // switch
        }

        // A session stopped from outside always reports 1, even if the action already finished.
        if (!sessionRunning) {
            result = 1;
        }
        return result;
    }


    /**
     * Asks the target to redirect to qualInfo.redirectionAddress. Returns 0 when no redirection is
     * scheduled, 5 when the target accepts, 4 when it does not respond, and 1 otherwise.
     */
    private int processRedirection(IpacsTransmissionControlLayer ipacsTcl) {
        byte data[] = new byte[16416];
        int result = 1;

        if (qualInfo.redirectionEnabled) {
            // Addresses longer than 48 characters are refused, so result stays 1 and nothing is
            // sent.
            if (qualInfo.redirectionAddress.length() > 48) {
                log(0, "Redirection failed. Length of redirection address ("+ qualInfo.redirectionAddress + ") exceeds 48 chars. Bailing out.");
            } else {
                log(0, "Executing IPACS redirection to address: " + qualInfo.redirectionAddress);
                // The payload is the byte 2, followed by the packed address record 51, followed by
                // a terminating zero. Its length is 1 + packed length + 1.
                data[0] = 2;
                int dataLength = 1;
                String str = qualInfo.redirectionAddress;
                dataLength += IpacsProtocolRoutines.packRecordString(51, str, data, dataLength, true);   //redirection address
                data[dataLength++] = 0; //zero termination
                int stat = ipacsTcl.commTargetBuff(37, dataLength, data, 243, 242, 0, 1000, 4, 1);
                str = createDeviceInfoStr();
                // stat 1 means a reply was received, and 2 means the node lacks the command.
                // Anything else counts as no response and returns 4.
                if (stat == 1) {
                    byte[] buff = ipacsTcl.getMasterRxBuffer();
                    // Byte 13 of the reply is the target status, and 0 means the redirection was
                    // accepted.
                    int tmp = IpacsProtocolRoutines.btoi(buff[13]);
                    if (tmp==0) {
                        log(0,"Redirected call for slave at adress: " + clientAdress);
                        result = 5;
                        audLog( ch1Info.serialNo, "AUD_REDIRECTION",6, tmp, str, "OK", qualInfo.redirectionAddress );
                    } else {
                        log(0, "Redirection failed. Error code: " + tmp + ". Bailing out.");
                        audLog( ch1Info.serialNo, "AUD_REDIRECTION",6, tmp, str, "ERROR", qualInfo.redirectionAddress );
                    }
                } else if (stat == 2) {
                    log(0, "Redirection not implemented in remote node at adress: " + clientAdress + ". Bailing out.");
                    audLog( ch1Info.serialNo, "AUD_REDIRECTION",6, 0, str, "NOT_IMPLEMENTED", qualInfo.redirectionAddress );
                } else {
                    log(0,"Redirection failed. Target is not responding.");
                    audLog( ch1Info.serialNo,"AUD_REDIRECTION",6,0, str,"CONN_ERROR", qualInfo.redirectionAddress );
                    result = 4;
                }
            }
        } else {
            log(0,"No Redirection scheduled for the target. Skipping session.");
            result = 0;
        }
        return result;
    }



}
