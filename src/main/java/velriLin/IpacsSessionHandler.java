/*
 * Runs one master-side protocol session against a remote node, executing synchronously on whatever
 * thread calls run. The constructor captures the node's address, port, socket and channel from the
 * first received packet and builds a transmission control layer over a private packet interface;
 * putData then feeds later packets into that interface. run drives a single state machine until
 * DONE: it connects, reads and then sets the node's clock, reads call capabilities, and requests
 * alarm events in a loop, acknowledging each one on the following request. Along the way it may
 * branch into a callback, dial-out or SIP voice session or an auto-update session, and it lowers
 * the session timeout before disconnecting. stop may be called from another thread to abort the
 * transport and any running sub-handler; getActive turns false only after run has returned.
 */
package velriLin;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class IpacsSessionHandler implements Runnable {
    
    /**
     * Transport used for every request in this session; created once in the constructor, handed to
     * the SIP handler and auto updater, and stopped by stop().
     */
    private IpacsTransmissionControlLayer ipacsTcl;
    /**
     * Assigned only when POST_PROCESSING starts an update, and kept in a field so stop() on
     * another thread can reach it while it runs.
     */
    private IpacsAutoUpdater autoUpdater;
    /**
     * Assigned only in INIT_VOICE_SIP, so stop() can abort a SIP session in progress; stays null
     * otherwise, which stop() checks.
     */
    private IpacsSipHandler sip;
    /**
     * Switches and values read throughout the state machine: voice path enables, callback and
     * dial-out payload values, AUD enables and the ackAfterAudSession ordering flag.
     */
    private IpacsServerParameters params;
    /**
     * Shared across sessions; its AUD counter is raised before and lowered after each auto update
     * run, keyed by pos.
     */
    private IpacsITWHandler itwHandler;
    /**
     * Index of this handler, used in every log prefix and passed to the transport, SIP handler,
     * auto updater and AUD counter.
     */
    private int pos;    
    /**
     * These three values come from the first packet in the constructor and stay fixed for the
     * whole session.
     */
    private int socketNo;    
    private InetAddress clientAdress;
    private int clientPort; 
    /**
     * Kept only for the owner through getInitialSessId; nothing inside this class reads it.
     */
    private int initialSessId;
    private IpacsLogger logger;
    /**
     * True from construction until run() finishes; volatile because another thread polls it
     * through getActive.
     */
    private volatile boolean active;
    /**
     * Loop condition of the state machine; volatile because stop() clears it from another thread,
     * while the DONE state clears it from inside the loop.
     */
    private volatile boolean sessionRunning;    
    /**
     * Inbox for packets routed here by putData; the same instance is passed to the transport and
     * to the auto updater.
     */
    private IpacsPacketInterface packetInterface;
    /**
     * Outgoing message buffer supplied by the owner and passed through unchanged to the transport
     * and auto updater.
     */
    private IpacsMessageBuffer txBuffer;
    /**
     * Handed to the packet interface constructor; its unit is defined by that class.
     */
    private final int PACKET_INTERFACE_TIMEBASE = 10;
    /**
     * Set when the node answers a time-and-date message as not implemented; afterwards voice
     * alarms go straight to callback, queue-end post-processing is skipped and the timeout step
     * before disconnect is left out.
     */
    private boolean legacyNode = false;
    /**
     * Filled only by the GET_SERIAL_NO state, as text built from five reply bytes.
     */
    private String serialNo;    
    private final int RES_OK = 0; // reply ok, all good
    private final int RES_ERROR = 1; // reply received and good, but error code returned.
    private final int RES_NOT_IMPL = 2; // reply received, but node does not recognize IPACS protocol (= legacy node)
    private final int RES_NOT_LGD_ON = 3; // Not used.
    private final int RES_CONN_ERROR = 4; // no reply from node/connection failure
    private final int RES_OK_UPDATE = 5; // Not used.
    private final int RES_INVALID_TYPE = 6; // Not used.
    private final int RES_INVALID_PARAM = 7; // Not used.
        
    

    /**
     * Captures the remote endpoint from the opening packet and builds the transport; putData can
     * be used as soon as this returns, and run() then carries out the session.
     */
    public IpacsSessionHandler(int pos, IpacsLogger logger, IpacsMessageBuffer txBuffer, IpacsDataPacket packet, 
            IpacsServerParameters params, IpacsITWHandler itwHandler, int initialSessId) {
        this.pos = pos;
        this.logger = logger;
        this.params = params;
        this.itwHandler = itwHandler;
        this.active = true;
        this.socketNo = packet.getSocketNoOrChannel();
        this.clientAdress = packet.getAddress();
        this.clientPort = packet.getPort();
        this.initialSessId = initialSessId;
        this.packetInterface = new IpacsPacketInterface(PACKET_INTERFACE_TIMEBASE);
        this.txBuffer = txBuffer;
        // Byte 5 of the opening packet's payload, converted with btoi, becomes the local channel
        // given to the transport.
        int localChannel = IpacsProtocolRoutines.btoi(packet.getData()[5]);
        // The transport gets the same prefix that log() uses, so its messages can be matched to
        // this handler.
        this.ipacsTcl = new IpacsTransmissionControlLayer(logger, "IpacsSessionHandler[" + pos + "]:", 1, 0, 
                localChannel, pos, clientAdress, clientPort, txBuffer, socketNo, packetInterface);
                                                                
    }
    
    
    
    /**
     * The whole session runs synchronously on the calling thread; sessionRunning is raised before
     * the loop starts and active is lowered only after the loop exits, whether through DONE or
     * through stop().
     */
    @Override
    public void run() {
        log(0, "Starting session handler.");
        sessionRunning = true;
        processIpacsSession();
        log(0, "Session handler end of operation.");
        active = false;        
    }
    
    /**
     * Returns false only once run() has returned; stays true before and during the session.
     */
    public boolean getActive(){
        return active;
    }
    
    /**
     * Stops the transport's master session, then any auto updater or SIP handler created so far
     * (the null checks cover sessions that never reached them), then clears sessionRunning so the
     * loop exits at its next check instead of continuing to another state.
     */
    public void stop() {
        if (ipacsTcl != null) {ipacsTcl.stopMasterSession();}
        if (autoUpdater != null) {autoUpdater.stop();}
        if (sip != null) {sip.stop();}
        sessionRunning = false;        
    }
    
    /**
     * Forwards each packet addressed to this session into the packet interface that was also given
     * to the transport.
     */
    public void putData(IpacsDataPacket packet) {
        packetInterface.putData(packet);
    }
    
    public InetAddress getClientAdress() {return clientAdress;}
    
    public int getClientPort() {return clientPort;}
    
    public int getInitialSessId() {return initialSessId;}
    
    /**
     * States of the session loop; most cases preset a failure or default target before sending
     * their request, so only the other outcomes need to change it.
     */
    private enum IPACS_STATE {
        INIT,
        CONNECTION,
        GET_GSM_IMSI,
        GET_GSM_IMEI,
        GET_TIME_AND_DATE,
        SET_TIME_AND_DATE,
        GET_CALL_INFO,
        PING_TEST,
        INIT_ALARM_REQ,
        EXEC_ALARM_REQ,
        TEST_REDIRECT,
        SET_VOICE_MODE,
        INIT_VOICE_CALLBACK,
        INIT_VOICE_DIAL_OUT,
        INIT_VOICE_SIP,
        GET_SERIAL_NO,
        POST_PROCESSING,
        DISCONNECT,
        DONE
        
    }
    
    /**
     * READ fetches the next event without acknowledging anything; READ_AND_ACK also acknowledges
     * the previously delivered event, so it is used from the second request of a round onward.
     */
    private enum ALM_DATA_REQ_MODE {
        READ,
        READ_AND_ACK        
    }

    /**
     * One loop iteration runs one state, and sessionRunning is checked between states, so stop()
     * takes effect once the current request returns. A commTarget or commTargetBuff result of 1
     * means a reply arrived and 2 (equal to RES_NOT_IMPL) means the node does not know the
     * protocol; any other result is handled as a connection failure, mostly leading to DISCONNECT.
     * The status byte of each reply sits at rxBuffer[13], with the payload following from index
     * 14.
     */
    private void processIpacsSession() {
        // Scratch for decoded reply bytes; set to 0 after a successful connect.
        int value = 0;        
        IPACS_STATE ipacsState = IPACS_STATE.INIT;
        boolean voiceCallFlag = false;
        boolean postProcessingFlag = false;
        int postProcessingEventType = 0;
        // Single transmit scratch buffer reused by every request; each state writes the bytes it
        // sends just before the call, and only the first dataLength bytes are passed to the
        // transport.
        byte[] data = new byte[16416];
        ALM_DATA_REQ_MODE readMode = ALM_DATA_REQ_MODE.READ;
        // Counts alarm requests since the last INIT_ALARM_REQ; it is not reset when the voice or
        // post-processing states return to EXEC_ALARM_REQ, so those requests share the same limit.
        int recAttempts = 0;
        final int MAX_RESULT_ARRAY = 10;
        // One slot beyond MAX_RESULT_ARRAY; filled by the record unpackers for extended event
        // codes and CALL_CANCELLED times.
        int[] resultArray = new int[MAX_RESULT_ARRAY + 1];
        int i;        
        // Capabilities from GET_CALL_INFO, or the legacy defaults, later read by SET_VOICE_MODE.
        int callType = 0, embeddedVoiceSessionFlags = 0, callbackFlags = 0, dialOutFlags = 0, callParams = 0;
        
        for(i = 0; i < MAX_RESULT_ARRAY; i++){resultArray[0] = 0;}
        
        while (sessionRunning) {                                    
            switch (ipacsState) {
                case INIT:                                        
                    ipacsState = IPACS_STATE.CONNECTION;
                    break;
                    
                case CONNECTION:
                    // The failure target is DONE, so a failed or refused connection ends the loop
                    // without sending the disconnect message.
                    ipacsState = IPACS_STATE.DONE;
                    i = ipacsTcl.commTarget(11, 2, 1, 0, 0, 11, 0, 0, 1000, 4, 2);
                    if (i == 1) {
                        ipacsTcl.getMasterRxDataSize();
                        byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  
                        // The slave bit 0x02 is tested first, so a peer reporting both 0x02 and
                        // 0x01 is accepted; 0x01 alone means the peer also wants to be master.
                        // Example: status 3 connects, status 1 is refused as a second master,
                        // status 0 is refused for lacking slave capability.
                        int status = IpacsProtocolRoutines.btoi(rxBuffer[13]);                        
                        if ((status & 0x02) == 0x02) { // Connected to slave node. We disregard scenario where this node is slave. OK in emulator context.
                            log(0, "Connected to IPACS slave at adress: " + clientAdress + " port: " + clientPort);
                            // Clears the scratch value before the following states use it.
                            value = 0;
                            ipacsState = IPACS_STATE.GET_TIME_AND_DATE;
                        } else if ((status & 0x01) > 0) { // other node is master. We don't allow this.                            
                            log(0, "Error: other node: " + clientAdress + " also wants to act as master, but local node has no slave capabilities. Terminating session." + " Data[13]: " + status);
                        } else if ((status & 0x02) == 0) { // other node has no slave capabilities. Irrelevant in emulator context.
                            log(0, "Error: other node: " + clientAdress + " has no slave capabilities. Terminating session." + " Data[13]: " + status);
                        }                        
                    } else {
                        log(0, "Connection to target failed. Bailing out.");
                    }                   
                    
                    break;
                    
                // Requests info item 31. On status 0, byte 14 gives a length and that many
                // following bytes are read as characters, e.g. length 3 reads bytes 15 to 17;
                // status 4 carries an extra error code in byte 14.
                case GET_GSM_IMSI:
                    ipacsState = IPACS_STATE.GET_TIME_AND_DATE;
                    i = ipacsTcl.commTarget(22, 1, 31, 0, 0, 
                            243, 242, 0, 1000, 4, 1);
                    if (i == 1) {
                        byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  
                        
                        int status = IpacsProtocolRoutines.btoi(rxBuffer[13]);
                        if (status == 0) {                            
                            value = IpacsProtocolRoutines.btoi(rxBuffer[14]);
                            String str = "";
                            for(i = 0; i < value; i++) {
                                str += (char)rxBuffer[15 + i];
                            }                            
                            log(0, "IMSI request succeeded. IMSI length:" + value + " IMSI: " + str);
                            ipacsState = IPACS_STATE.GET_GSM_IMEI;
                        } else if (status == 1) {                            
                            log(0, "IMSI request failed. Unsupported info request type. Device is probably non-GSM or legacy node.");
                        } else if (status == 4) {
                            value = IpacsProtocolRoutines.btoi(rxBuffer[14]);
                            if (value == 7) {
                                log(0, "IMSI request failed. GSM module is not initialized/switched on.");
                            } else {
                                log(0, "IMSI request failed. Extra error info: " + value);
                            }                            
                        } else {                            
                            log(0, "IMSI request failed. Error code: " + status);
                        }
                                                
                    } else if (i == RES_NOT_IMPL) {                        
                        log(0, "IMSI request failed. Other node is legacy node.");                        
                    } else {                            
                        log(0, "IMSI request failed. Bailing out.");
                        ipacsState = IPACS_STATE.DISCONNECT;
                    }                   
                    
                    break;
                    
                // Same reply layout as the IMSI request but with info item 32; success, error
                // statuses and a not-implemented reply all continue to the time read, and only a
                // connection failure disconnects.
                case GET_GSM_IMEI:
                    ipacsState = IPACS_STATE.GET_TIME_AND_DATE;
                    i = ipacsTcl.commTarget(22, 1, 32, 0, 0, 
                            243, 242, 0, 1000, 4, 1);
                    if (i == 1) {
                        byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  
                        
                        int status = IpacsProtocolRoutines.btoi(rxBuffer[13]);
                        if (status == 0) {                            
                            value = IpacsProtocolRoutines.btoi(rxBuffer[14]);
                            String str = "";
                            for(i = 0; i < value; i++) {
                                str += (char)rxBuffer[15 + i];
                            }                            
                            log(0, "IMEI request succeeded. IMEI length:" + value + " IMEI: " + str);
                        } else if (status == 1) {                            
                            log(0, "IMEI request failed. Unsupported info request type. Device is probably non-GSM or legacy node.");
                        } else if (status == 4) {
                            value = IpacsProtocolRoutines.btoi(rxBuffer[14]);
                            if (value == 7) {
                                log(0, "IMEI request failed. GSM module is not initialized/switched on.");
                            } else {
                                log(0, "IMEI request failed. Extra error info: " + value);
                            }                            
                        } else {                            
                            log(0, "IMEI request failed. Error code: " + status);
                        }                                                
                    } else if (i == RES_NOT_IMPL) {                        
                        log(0, "IMEI request failed. Other node is legacy node.");                        
                    } else {                            
                        log(0, "IMEI request failed. Bailing out.");
                        ipacsState = IPACS_STATE.DISCONNECT;
                    }                   
                    
                    break;
                    
                case GET_TIME_AND_DATE:
                    log(1, "Executing time and date reading.");
                    data[0] = 1; // ask for date and time.
                    int dataLength = 1;
                    // Message 23 both reads and sets the clock: data[0] = 1 selects reading here,
                    // while the next state sends the same message with data[0] = 0 followed by
                    // eight time bytes.
                    i = ipacsTcl.commTargetBuff(23, dataLength, data,  243, 242, 0, 
                            1000, 4, 1);
                    String str;
                    if (i == 1) {
                        i = ipacsTcl.getMasterRxMessageSize();
                        byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  
                        
                        int status = IpacsProtocolRoutines.btoi(rxBuffer[13]);
                        if (status == 0) {
                            i = ipacsTcl.getMasterRxDataSize();
                            // A size of 1 or less is taken as a reply carrying no time fields.
                            if (i > 1) {
                                str = "H:" + IpacsProtocolRoutines.btoi(rxBuffer[14]);
                                str += " M:" + IpacsProtocolRoutines.btoi(rxBuffer[15]);
                                str += " S:" + IpacsProtocolRoutines.btoi(rxBuffer[16]);
                                // The year is two bytes, high byte first: bytes 1 and 2 give
                                // 1*256+2 = 258, the same order getTimeAndDate writes.
                                str += " Y:" + ((IpacsProtocolRoutines.btoi(rxBuffer[17]) << 8) + IpacsProtocolRoutines.btoi(rxBuffer[18]));                                
                                str += " M:" + IpacsProtocolRoutines.btoi(rxBuffer[19]);
                                str += " D:" + IpacsProtocolRoutines.btoi(rxBuffer[20]);
                                str += " Day of week:" + IpacsProtocolRoutines.btoi(rxBuffer[21]);
                                str += " Valid:" + IpacsProtocolRoutines.btoi(rxBuffer[22]);
                                log(0, "Target time and date: " + str);
                            } else {
                                log(0, "No time and date information present in target.");
                            }
                                // Reached whether or not the node reported a time, so after any
                                // successful read the clock is set next.
                                ipacsState = IPACS_STATE.SET_TIME_AND_DATE;
                        } else {                            
                            log(0, "Time and date reading failed. Error code: " + status);
                            ipacsState = IPACS_STATE.DISCONNECT;
                        }                        
                    } else if (i == RES_NOT_IMPL) {                        
                        // A not-implemented reply marks a legacy node and jumps straight to alarm
                        // polling, skipping clock setting and call info.
                        log(0, "Not Implemented reply to time and date read message, node is legacy node.");
                        ipacsState = IPACS_STATE.INIT_ALARM_REQ;
                        legacyNode = true;
                    } else {                            
                        log(0, "Time and date reading failed. Bailing out.");
                        ipacsState = IPACS_STATE.DISCONNECT;
                    }
                    
                    break;
                    
                case SET_TIME_AND_DATE:
                    log(1, "Executing time and date setting.");
                    // Preset success target; the not-implemented branch below keeps it as well.
                    ipacsState = IPACS_STATE.GET_CALL_INFO;
                    data[0] = 0; // don't ask for date and time.
                    // Fills data[1] to data[8] with hour, minute, second, year high, year low,
                    // month, day and weekday, behind the selector byte data[0] = 0.
                    if (!getTimeAndDate(data, 1)) {
                        log(0, "Unable to obtain date and time. Bailing out.");
                        ipacsState = IPACS_STATE.DISCONNECT;
                        break;
                    }                    
                    dataLength = 9; // fixed length, 1 + 8
                    str = "";                    
                    // Logs the eight time bytes as numbers, without the leading selector byte.
                    for(i = 0; i < 8; i++) {str += IpacsProtocolRoutines.btoi(data[i + 1]) + " ";}
                    log(0, "Setting time and date to: " + str);
                    i = ipacsTcl.commTargetBuff(23, dataLength, data,  243, 242, 0, 
                            1000, 4, 1);
                    if (i == 1) {
                        i = ipacsTcl.getMasterRxMessageSize();
                        byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  
                        
                        int status = IpacsProtocolRoutines.btoi(rxBuffer[13]);
                        // Status 0 keeps the preset GET_CALL_INFO target.
                        if (status == 0) {                            
                            
                        } else {                            
                            log(0, "Time and date setting failed. Error code: " + status);
                            ipacsState = IPACS_STATE.DISCONNECT;
                        }                        
                    } else if (i == RES_NOT_IMPL) {                        
                        // A legacy reply here still continues to call info, unlike the same reply
                        // to the clock read.
                        log(0, "Not Implemented reply to time and date setting message, node is legacy node.");
                        legacyNode = true;
                    } else {                            
                        log(0, "Time and date setting failed. Bailing out.");
                        ipacsState = IPACS_STATE.DISCONNECT;
                    }
                    
                    break;               
                    
                case GET_CALL_INFO:
                    ipacsState = IPACS_STATE.INIT_ALARM_REQ;
                    // Info item 20 returns five bytes from index 14: call type, embedded-session
                    // flags, callback flags, dial-out flags and call parameters, all kept for
                    // SET_VOICE_MODE.
                    i = ipacsTcl.commTarget(22, 1, 20, 0, 0, 
                            243, 242, 0, 1000, 4, 1);
                    if (i == 1) {
                        byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  
                        
                        int status = IpacsProtocolRoutines.btoi(rxBuffer[13]);
                        if (status == 0) {                            
                            value = IpacsProtocolRoutines.btoi(rxBuffer[14]);
                            callType = value;
                            str = "Call type: " + value;
                            value = IpacsProtocolRoutines.btoi(rxBuffer[15]);
                            embeddedVoiceSessionFlags = value;
                            str += " Embedded in-session flags: " + value;
                            value = IpacsProtocolRoutines.btoi(rxBuffer[16]);
                            callbackFlags = value;
                            str += " Callback session flags: " + value;
                            value = IpacsProtocolRoutines.btoi(rxBuffer[17]);
                            dialOutFlags = value;
                            str += " Dial out session flags: " + value;
                            value = IpacsProtocolRoutines.btoi(rxBuffer[18]);
                            callParams = value;
                            str += " Call params: " + value;
                            // Bit 0 of the call type selects wireless and bit 1 the redundant
                            // path, e.g. call type 2 gives wired over the redundant path and 3
                            // gives wireless over it.
                            value = callType & 0x03;
                            if (value == 0) log(0, "Call type: Wired call, ordinary alarm path is used.");
                            else if (value == 1) log(0, "Call type: Wireless call, ordinary alarm path is used.");
                            else if (value == 2) log(0, "Call type: Wired call, redundant alarm path is used.");
                            else log(0, "Call type: Wireless call, redundant alarm path is used.");
                            
                            log(1, "Voice call info: " + str);
                        } else {
                            log(0, "Voice info request failed. Error code: " + status);
                            ipacsState = IPACS_STATE.DISCONNECT;
                        }
                    } else if (i == RES_NOT_IMPL) {                        
                        log(0, "Voice info request failed. Other node is legacy node. Assuming GSM capabilities. (callback only)");
                        // Legacy defaults: call type 1 is treated as a wireless call, and zero
                        // embedded and dial-out flags leave callback as the only voice path in
                        // SET_VOICE_MODE.
                        callType = 1;
                        embeddedVoiceSessionFlags = 0;
                        callbackFlags = 2;
                        dialOutFlags = 0;
                        callParams = 240;
                    } else {                            
                        log(0, "Voice info request failed. Bailing out.");
                        ipacsState = IPACS_STATE.DISCONNECT;
                    }
                    
                    break;
                    
                case PING_TEST:
                    ipacsTcl.setNodeResourceProfile(6); // test slave
                    if (value < 32) {
                        log(0, "Executing ping test: " + value);
                        value++;
                        dataLength = 8192;
                        i = ipacsTcl.commTargetBuff(20, dataLength, data,  
                            254, 0, 0, 1000, 4, 0);
                        if (i == 1) {
                        } else {
                            log(0, "Ping request failed. Bailing out.");
                            ipacsState = IPACS_STATE.DISCONNECT;
                        }
                    } else {
                        ipacsState = IPACS_STATE.DISCONNECT;
                    }
                    break;
                    
                case INIT_ALARM_REQ:
                    // Starts an alarm round: the first request only reads, and the voice and
                    // post-processing markers from any earlier round are cleared.
                    readMode = ALM_DATA_REQ_MODE.READ;
                    voiceCallFlag = false;
                    postProcessingFlag = false;
                    recAttempts = 0;
                    log(1, "Requesting alarm event information from: " +clientAdress);
                    ipacsState = IPACS_STATE.EXEC_ALARM_REQ;
                    break;
                    
                case EXEC_ALARM_REQ:
                    // The post-increment allows 255 requests per round (counts 0 to 254 pass); the
                    // 256th attempt disconnects.
                    if (recAttempts++ < 255) {
                        // From the second request on, data[0] = 1 acknowledges the event returned
                        // by the previous request, so an event is acknowledged only when the loop
                        // asks for the next one.
                        if (readMode == ALM_DATA_REQ_MODE.READ_AND_ACK) {
                            log(1, "Requesting next alarm event, ACK:ing last received alarm event.");
                            data[0] = 1;
                        } else {
                            log(1, "Requesting next available alarm event.");
                            data[0] = 0;
                        }

                        dataLength = 1;                        
                        i = ipacsTcl.commTargetBuff(30, // message code
                                dataLength, // data size
                                data, // data
                                243, // message category (typically used for executing actions in slave)
                                241, // result code check algorithm (for legacy node check)
                                0, // timeout factor (actual timeout is factor x resend timeout)
                                1000, // resend timeout in milli seconds
                                4, // max resend attemps
                                1
                        );
                        if (i == 1) {
                            // dataSize is counted from the status byte at index 13, as the debug
                            // dump below shows; messageSize bounds the record searches.
                            int dataSize = ipacsTcl.getMasterRxDataSize();
                            int messageSize = ipacsTcl.getMasterRxMessageSize();
                            byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  
                            int responseStatus = IpacsProtocolRoutines.btoi(rxBuffer[13]);
                            str = "";
                            for(i = 0; i < dataSize; i++){str += IpacsProtocolRoutines.btoi(rxBuffer[13 + i]) + " ";}
                            log(2, "Received alarm response. Datasize: " + dataSize + " Data: " + str);
                            
                            if (responseStatus == 2) { // no more data
                                log(1, "Received No More Data from node: " + clientAdress + " Alarm request session completed.");
                                // At the end of the queue post-processing runs only for a
                                // non-legacy node whose round saw an enabled AUD event and no
                                // voice call, and only with ackAfterAudSession off; with it on,
                                // the update already ran right after the event.
                                if (legacyNode || !postProcessingFlag || voiceCallFlag || params.ackAfterAudSession) {
                                    ipacsState = IPACS_STATE.DISCONNECT;
                                } else {
                                    ipacsState = IPACS_STATE.POST_PROCESSING;
                                }
                                // These breaks leave the switch, skipping the READ_AND_ACK update
                                // at the end of the case.
                                break;
                            } else if (responseStatus != 0 &&
                                       responseStatus != 1) {
                                log(0, "Alarm request failed. Invalid response status: " + responseStatus + " Bailing out.");
                                ipacsState = IPACS_STATE.DISCONNECT;
                                break;                                
                            }                            
                            // Replies with fewer than six bytes from the status byte on are
                            // rejected before the event type at bytes 14 and 15 is read.
                            if (dataSize < 6) {
                                log(0, "Alarm request failed. Too few databytes (" + dataSize + ") for alarm or data event. Bailing out.");
                                ipacsState = IPACS_STATE.DISCONNECT;
                                break;
                            }
                            // Once a voice session has returned here, the request just made
                            // acknowledged the voice event; any further event it delivers is left
                            // unacknowledged and the session disconnects.
                            if (voiceCallFlag) {
                                log(0, "Voice call handling has been carried out. Deferring any further alarms until next call.");
                                ipacsState = IPACS_STATE.DISCONNECT;
                                break;
                            }
                            // The event type is big-endian over bytes 14 and 15, e.g. 1 and 2 give
                            // 258; the value 65535 means the real code sits in record 18.
                            int eventType = IpacsProtocolRoutines.btoi(rxBuffer[14]);
                            eventType <<= 8;
                            eventType |= IpacsProtocolRoutines.btoi(rxBuffer[15]);
                            if (eventType == 65535) { // Fetch Extended Event Code record.
                                // Searches the records from offset 16 up to messageSize; a
                                // negative index means the record is absent, and eventType then
                                // stays 65535.
                                i = IpacsProtocolRoutines.findRecord(18, rxBuffer, 16, messageSize);                                
                                if (i < 0) { // Extended event code record not found. Error!
                                    log(0, "Error - received Extended event code indicator but no extended event code record!");
                                } else {
                                    value = IpacsProtocolRoutines.unpackRecordArray(rxBuffer, i, resultArray, 3); // unpack protocol byte + event code (2 bytes)
                                    if (value >= 3) {
                                        // Rebuilds the code from the record's two event bytes,
                                        // e.g. 0x01 and 0x23 give 291; resultArray[0] holds the
                                        // protocol byte.
                                        eventType = resultArray[1];
                                        eventType <<= 8;
                                        eventType |= resultArray[2];
                                        log(0, "Received piggybacked protocol: " + resultArray[0] + ", Extended event code: " + eventType);                                        
                                    } else {
                                        log(0, "Error - received Extended Event Code alarm type but too few bytes for Extended Event Code record!");
                                    }                                    
                                }
                            }
                            // The first two alarm type table entries trigger voice handling; a
                            // legacy node goes directly to callback, bypassing the capability
                            // checks in SET_VOICE_MODE.
                            if (eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[0] ||
                                eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[1]) {
                                voiceCallFlag = true;
                                if (legacyNode) {                                    
                                    ipacsState = IPACS_STATE.INIT_VOICE_CALLBACK;
                                } else {
                                    ipacsState = IPACS_STATE.SET_VOICE_MODE;
                                }
                            }
                            // AUD events count only when their matching parameter switch is on,
                            // and the event type is saved for the auto updater. With
                            // ackAfterAudSession the update runs at once and the event is
                            // acknowledged afterwards; otherwise it waits for the end of the
                            // queue.
                            if ((eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14] && params.enableAudTest) ||
                                (eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13] && params.enableAudOnlinePoll) ||
                                (eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[45] && params.enableAudOnlineUpdate)) {
                                postProcessingFlag = true;
                                postProcessingEventType = eventType;
                                if (params.ackAfterAudSession) {ipacsState = IPACS_STATE.POST_PROCESSING;}
                            }
                            
                            // A null result means the records up to messageSize could not be
                            // unpacked; the whole message is dumped and the session disconnects,
                            // overriding any voice or post-processing target chosen above.
                            str = IpacsProtocolRoutines.unpackRecordsToString(rxBuffer, 16, messageSize);
                            if (str == null) {
                                log(0, "Error: Received alarm type: " + IpacsProtocolRoutines.getEventDescription(eventType) + ", but too few data bytes: " + dataSize + " received from node: " +
                                        clientAdress + " for consistent unpacking of records. Bailing out.");
                                str = "";
                                for(i = 0; i < messageSize; i++){str += IpacsProtocolRoutines.btoi(rxBuffer[i]) + " ";}
                                
                                log(0, "Total message size is: " + messageSize + " Data in buffer is: " + str);                                                               
                                
                                ipacsState = IPACS_STATE.DISCONNECT;
                            } else if (responseStatus == 1) { // queue data follows
                                log(0, "Received queue message - alarm type: " + IpacsProtocolRoutines.getEventDescription(eventType) + " " + str + " from node: " +
                                        clientAdress);
                            } else {
                                log(0, "Received alarm type: " + IpacsProtocolRoutines.getEventDescription(eventType) + " " + str + " from node: " +
                                        clientAdress);
                            }
                            if (eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[26]) { // CALL_CANCELLED
                                i = IpacsProtocolRoutines.findRecord(10, rxBuffer, 16, messageSize);
                                if (i < 0) { // Record not found. Error!
                                    log(0, "Received CALL_CANCELLED alarm type but no record for relative answered time and disconnect time!");
                                } else {
                                    // unpackRecordInts returns how many ints it stored; two are
                                    // needed, the relative answered time and the relative
                                    // disconnect time.
                                    value = IpacsProtocolRoutines.unpackRecordInts(rxBuffer, i, resultArray);
                                    if (value >= 2) {
                                        log(0, "Received CALL_CANCELLED alarm type. Relative answered time: " + resultArray[0] +
                                                " relative disconnect time: " + resultArray[1]);
                                    } else {
                                        log(0, "Received CALL_CANCELLED alarm type but too few ints for relative answered time and disconnect time!");
                                    }
                                }                                
                            }                            
                            // The event just handled is acknowledged by the next request; unless a
                            // state was set above, the state stays EXEC_ALARM_REQ and the loop
                            // asks again immediately.
                            readMode = ALM_DATA_REQ_MODE.READ_AND_ACK;                            
                        } else {
                            log(0, "Alarm request failed. Bailing out.");
                            ipacsState = IPACS_STATE.DISCONNECT;
                        }
                    } else {
                        log(0, "Exceeded number of allowed alarm requests. Bailing out.");
                        ipacsState = IPACS_STATE.DISCONNECT;
                    }                       
                    
                    break;                    
                
                case TEST_REDIRECT:
                    ipacsState = IPACS_STATE.DISCONNECT;
                    data[0] = 2; // command: server redirection
                    data[2] = 1; // server list present flag = true
                    dataLength = 1;
                    str = "redirect-server.example";
                    dataLength += IpacsProtocolRoutines.packRecordString(51, str, data, dataLength, true);            
                    data[dataLength++] = 0; // Server reconnect time keep unchanged
                    i = ipacsTcl.commTargetBuff(37, dataLength, data,  243, 242, 0, 
                            1000, 4, 1);
                    if (i == 1) {                        
                        byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  
                        
                        int status = IpacsProtocolRoutines.btoi(rxBuffer[13]);
                        if (status == 0) {                            
                            log(0, "Redirected call for slave at adress: " + clientAdress);
                            ipacsState = IPACS_STATE.DISCONNECT;
                        } else {                            
                            log(0, "Redirection failed. Error code: " + status);
                        }                        
                    } else if (i == RES_NOT_IMPL) {                        
                        log(0, "Redirection not implemented in remote node at adress: " + clientAdress);
                    } else {                            
                        log(0, "Redirection failed. Bailing out.");
                    }                    
                    
                    break;
                    
                case SET_VOICE_MODE:
                    // Preset to callback; the checks below may move it to SIP or dial out, so the
                    // preference order is embedded SIP, then dial out, then callback.
                    ipacsState = IPACS_STATE.INIT_VOICE_CALLBACK;
                    // First determine if SIP can be used over the bearer of the call (wired or cellular), 
                    // otherwise fall back on dial out or callback.                                        
                    if ((callType & 0x01) == 0) { // wired call
                        // Bit 0x04 of the embedded flags is the wired SIP capability and bit 0x08
                        // the cellular one, each also gated by its own parameter switch. Example:
                        // call type 1 with flags 8 and the cellular switch on picks SIP.
                        if ((embeddedVoiceSessionFlags & 4) > 0) {
                            if (params.evsEnableEmbeddedSessionWired) {
                                log(0, "Wired call and node has embedded SIP capabilities. Starting SIP session.");                            
                                ipacsState = IPACS_STATE.INIT_VOICE_SIP;
                            } else {
                                log(0, "Wired call and node has embedded SIP capabilities. " + 
                                        "But embedded voice session over wired is disabled. Attempting dial out or callback instead.");
                            }
                        } else {
                            log(0, "Wired call but node has no embedded SIP capabilities. Attempting to use dial out or callback.");
                        }
                    } else { // wireless call
                        if ((embeddedVoiceSessionFlags & 8) > 0) {
                            if (params.evsEnableEmbeddedSessionCellular) {
                                log(0, "Wireless call and node has embedded SIP capabilities. Starting SIP session.");                            
                                ipacsState = IPACS_STATE.INIT_VOICE_SIP;
                            } else {
                                log(0, "Wireless call and node has embedded SIP capabilities. " + 
                                         "But embedded session is disabled. Attempting dial out or callback instead.");
                            }
                        } else {
                            log(0, "Wireless call but node has no embedded SIP over cellular capabilities. Attempting to use dial out or callback.");
                        }
                        
                    }
                    // Reached only when SIP was not chosen; dial out needs bit 0x02 of the
                    // dial-out flags and dialOutEnableFlag.
                    if (ipacsState == IPACS_STATE.INIT_VOICE_CALLBACK) { // still need to check for dial out
                        if ((dialOutFlags & 0x02) > 0) {
                            if (params.dialOutEnableFlag) {
                                log(0, "Node has dial out capabilities. Setting up dial out session.");
                                ipacsState = IPACS_STATE.INIT_VOICE_DIAL_OUT;
                            } else {
                                log(0, "Node has dial out capabilities, but dial out is disabled. Attempting callback instead.");
                            }
                        } else {
                            log(0, "Node has no dial out capabilities. Attempting to use callback.");
                        }
                    }                                        
                    
                    break;
                    
                case INIT_VOICE_CALLBACK:
                    // The failure target is DISCONNECT; on status 0, polling resumes with
                    // READ_AND_ACK, so the voice alarm gets acknowledged and the next event ends
                    // the session.
                    ipacsState = IPACS_STATE.DISCONNECT;
                    data[0] = 1;
                    // Each parameter is cast to a byte, keeping its low eight bits, e.g. 300 is
                    // sent as 44.
                    data[1] = (byte)params.callbackMode;
                    data[2] = (byte)params.callbackTimer;
                    data[3] = (byte)params.callbackVoiceSessTime;
                    data[4] = (byte)params.callbackFlags1;
                    data[5] = (byte)params.callbackFlags2;
                    data[6] = (byte)params.callbackExtparFlags;
                    data[7] = (byte)params.callbackRingSignals;
                    data[8] = (byte)params.callbackDtmfControl;        
                    dataLength = 9; // fixed length: data type code (1 byte) + CallbackInit structure (1 byte each: mode, timer, voice session time, flags 1, flags 2, ext par flags, ring signals, DTMF control)
                    i = ipacsTcl.commTargetBuff(35, dataLength, data, 243, 0, 0, 
                            1000, 4, 1);
                    if (i == 1) {                        
                        byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  
                        
                        int status = IpacsProtocolRoutines.btoi(rxBuffer[13]);
                        if (status == 0) {                            
                            log(0, "Initiated call back voice session for slave at adress: " + clientAdress);
                            ipacsState = IPACS_STATE.EXEC_ALARM_REQ;                            
                        } else {                            
                            log(0, "Call back voice session set up failed. Error code: " + status);
                        }                        
                    } else {                            
                        log(0, "Call back voice session set up failed. Bailing out.");
                    }
                    break;
                    
                case INIT_VOICE_DIAL_OUT:
                    ipacsState = IPACS_STATE.DISCONNECT;
                    // Data type code 2 selects dial out, where callback sends 1 in the same
                    // message 35.
                    data[0] = 2;
                    data[1] = 1;
                    data[2] = (byte)params.dialOutVoiceSessTime;
                    data[3] = (byte)params.dialOutWaitForAnswer;
                    data[4] = (byte)params.dialOutWaitBetweenAttempts;
                    data[5] = (byte)params.dialOutFlags1;
                    data[6] = (byte)params.dialOutFlags2;
                    data[7] = (byte)params.dialOutDtmfControl;
                    data[8] = 0; // optional fields, not used.
                    data[9] = 0; 
                    data[10] = 0;
                    data[11] = 0;
                    data[12] = 0;
                    data[13] = (byte)params.dialOutConnectionAttempts;
                    data[14] = (byte)params.dialOutConnectionType;                    
                    dataLength = 15; // fixed length: data type code (1 byte) + DialOutInit structure, followed by the telephone number record
                    // packRecordString writes the number record at offset 15 and returns the bytes
                    // it wrote, which are added to the length sent.
                    dataLength += IpacsProtocolRoutines.packRecordString(17, params.dialOutTeleNo, data, dataLength, false);
                    i = ipacsTcl.commTargetBuff(35, dataLength, data, 243, 0, 0, 
                            1000, 4, 1);
                    if (i == 1) {                        
                        byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  
                        
                        int status = IpacsProtocolRoutines.btoi(rxBuffer[13]);
                        if (status == 0) {                            
                            log(0, "Initiated dial out voice session for slave at adress: " + clientAdress);
                            ipacsState = IPACS_STATE.EXEC_ALARM_REQ;                            
                        } else {                            
                            log(0, "Dial out voice session set up failed. Error code: " + status);
                        }                        
                    } else {                            
                        log(0, "Dial out voice session set up failed. Bailing out.");
                    }
                    break;
                    
                case INIT_VOICE_SIP:     
                    ipacsState = IPACS_STATE.DISCONNECT;
                    log(0, "Invoking SIP handler...");
                    // The SIP handler shares this session's transport and runs on this thread, so
                    // the loop waits until it returns; keeping it in the field lets stop() reach
                    // it meanwhile.
                    sip = new IpacsSipHandler(pos, logger, ipacsTcl, clientAdress, params);
                    sip.run();
                    // Success resumes alarm polling, which then acknowledges the voice event;
                    // otherwise the preset DISCONNECT stands.
                    if (sip.success()) {ipacsState = IPACS_STATE.EXEC_ALARM_REQ;}
                    break;
                    
                case GET_SERIAL_NO:
                    ipacsState = IPACS_STATE.DISCONNECT;
                    // Reads info item 11 into data; unlike commTarget, targetReadGenInfo reports
                    // success as RES_OK, and the five bytes are joined after an S prefix, four of
                    // them through strWithZeroes with width 2.
                    i = targetReadGenInfo(ipacsTcl, 11, data);
                    if (i == RES_OK) {
                        value = IpacsProtocolRoutines.btoi(data[0]);
                        str = "S" + IpacsProtocolRoutines.strWithZeroes(value, 2);                    
                        value = IpacsProtocolRoutines.btoi(data[1]);
                        str += IpacsProtocolRoutines.strWithZeroes(value, 2);                    
                        value = IpacsProtocolRoutines.btoi(data[2]);
                        str += value;
                        value = IpacsProtocolRoutines.btoi(data[3]);
                        str += IpacsProtocolRoutines.strWithZeroes(value, 2);                    
                        value = IpacsProtocolRoutines.btoi(data[4]);
                        str += IpacsProtocolRoutines.strWithZeroes(value, 2);                    
                        serialNo = str;                                                                    
                        log(0, "readGeneralInfo(): Received general info: Serial number: " + str);
                    } else {
                        log(0, "readGeneralInfo(): Serial number info request failed. Error code: " + i);
                    }
                    break;
                    
                case POST_PROCESSING:
                    if (ipacsState == IPACS_STATE.POST_PROCESSING) {
                        ipacsState = IPACS_STATE.DISCONNECT;
                        // Passing 1 reserves a slot in the shared AUD count: 0 means granted, 2
                        // means the limit is reached, anything else is an error; a granted slot is
                        // released by passing 2 after the update.
                        i = itwHandler.handleAudCounter(pos, 1); // increment
                        if (i == 0) {
                            log(0, "Invoking Auto Updater...");
                            autoUpdater = new IpacsAutoUpdater(logger, ipacsTcl, clientAdress, clientPort,
                                    txBuffer, socketNo, packetInterface, params, itwHandler, pos, postProcessingEventType);
                            // Runs the update on this thread with the shared transport and packet
                            // interface, and compares its result against RES_CONN_ERROR.
                            i = autoUpdater.run();
                            // A connection error skips DISCONNECT and ends the loop directly; with
                            // ackAfterAudSession, polling resumes to acknowledge the AUD event;
                            // otherwise the preset DISCONNECT stands.
                            if (i == RES_CONN_ERROR) {ipacsState = IPACS_STATE.DONE;}
                            else if (params.ackAfterAudSession) {ipacsState = IPACS_STATE.EXEC_ALARM_REQ;} 
                            itwHandler.handleAudCounter(pos, 2); // decrement
                        } else if (i == 2) {
                            log(0, "Reached max number of concurrent AUD sessions. Bailing out.");
                        } else {
                            log(0, "Error when handling AUD session counter. Bailing out.");
                        }                                                
                    }
                    break;
                    
                case DISCONNECT:
                    log(1, "Executing disconnect.");
                    // Only non-legacy nodes receive message 14, which lowers their session timeout
                    // to 10 seconds before the disconnect; its outcome is only logged.
                    if (!legacyNode) {
                        log(1, "Detected non-legacy node. Lowering sessing timeout before disconnection.");
                        data[0] = 2; // new session timeout is second byte
                        data[1] = 10; // seconds
                        i = ipacsTcl.commTargetBuff(14, 2, data,  243, 242, 0, 
                                1000, 4, 1);
                        if (i == 1) {
                            i = ipacsTcl.getMasterRxMessageSize();
                            byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  

                            int status = IpacsProtocolRoutines.btoi(rxBuffer[13]);
                            if (status == 0) {                            

                            } else {                            
                                log(0, "Session set up failed. Error code: " + status);
                            }                        
                        } else if (i == RES_NOT_IMPL) {                        
                            log(0, "No reply to session control message, node is legacy node.");                        
                        } else {                            
                            log(0, "Session set up failed. Bailing out.");                            
                        }                    
                    }
                    // Disconnect message 12 is sent whatever the timeout step returned, and the
                    // loop moves to DONE whether or not it succeeds.
                    i = ipacsTcl.commTarget(12, 0, 0, 
                                                   0, 0, 254, 0, 0, 
                                                                   1000, 4, 0);
                    if (i == 1) {
                        log(0, "Disconnected from IPACS slave at adress: " + clientAdress);
                    } else {
                        log(0, "Disconnection from target failed. Bailing out.");  
                    }
                    ipacsState = IPACS_STATE.DONE;
                    
                    break;
                    
                case DONE:
                    // One of two ways the loop ends; the other is stop() clearing the same flag
                    // from outside.
                    sessionRunning = false;
                    break;                    
            }            
        }
    }
    
    private void msDelay(long ms) {
        try {Thread.sleep(ms);} catch (InterruptedException ex) {
            log(0, "Error - msDelay() terminated prematurely due to interruption.");
        }
    }
    
    /**
     * Requests one general info item through the passed transport and copies its payload into
     * dest. The result is mapped onto this class's codes: RES_OK on status 0, RES_NOT_IMPL for an
     * unsupported item or a legacy node, RES_ERROR for an error status or an oversized reply, and
     * RES_CONN_ERROR when no reply arrives.
     */
    private int targetReadGenInfo(IpacsTransmissionControlLayer ipacsTcl, int param, byte[] dest) {
        int result = RES_ERROR, len;        
        
        int i = ipacsTcl.commTarget(22, 1, param, 0, 0, 243, 242, 0, 1000, 4, 1);

                    if (i == 1) {
                        byte[] rxBuffer = ipacsTcl.getMasterRxBuffer();                                                  
                        len = ipacsTcl.getMasterRxDataSize();
                        // The size check runs before copying, so at most dest.length bytes are
                        // ever written into dest.
                        if (len > dest.length) {
                            log(0, "targetReadGenInfo(): Received more data (" + len + ") than buffer can handle (" + dest.length + "). Requested parameter is: " + param + ". Bailing out.");
                            result = RES_ERROR;
                        } else {
                            int status = IpacsProtocolRoutines.btoi(rxBuffer[13]);
                            if (status == 0) {                            
                                // Copies len bytes starting just after the status byte.
                                for(i = 0; i < len; i++) {
                                    dest[i] = rxBuffer[14 + i];
                                }
                                result = RES_OK;
                            } else if (status == 1) {                            
                                log(1, "targetReadGenInfo(): Unsupported request type: " + param);
                                result = RES_NOT_IMPL;                            
                            } else {
                                log(0, "targetReadGenInfo(): Info request failed. Error code: " + status);
                                result = RES_ERROR;
                            }
                        }
                    } else if (i == RES_NOT_IMPL) {                        
                        log(0, "targetReadGenInfo(): Info request failed. Target is legacy node.");
                        result = RES_NOT_IMPL;
                    } else {
                        log(0, "targetReadGenInfo(): Info request failed. Target is not responding.");
                        result = RES_CONN_ERROR;
                    }   
        
        
        
        return result;
    }
    
    /**
     * Writes the current local time as eight bytes at dest[index]: hour, minute, second, year high
     * byte, year low byte, month, day and a weekday with Monday as 1 and Sunday as 7. Returns
     * false if any field fails to parse, leaving the bytes already written in place.
     */
    private boolean getTimeAndDate(byte[] dest, int index) {                                
        Calendar cal = Calendar.getInstance();
        // Fields are cut from this fixed pattern by position: year 0 to 4, month 5 to 7, day 8 to
        // 10, hour 11 to 13, minute 14 to 16, second 17 to 19.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = sdf.format(cal.getTime());
        // Example: Calendar WEDNESDAY is 4 and becomes 3; SUNDAY is 1, becomes 0 and is then
        // mapped to 7.
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        weekday--; // Calendar uses 1 for sunday and we need 1 for monday, so adjust.
        if (weekday == 0) {weekday = 7;} // then sunday is day 7.
        
        log(2, "getTimeAndDateDate(): Reporting time and date: " + str + " Day of week: " + weekday);
        
        String part = str.substring(11, 13);
        int number;
        try {number = Integer.parseInt(part);} catch (NumberFormatException ex) 
        {
            log(0, "getTimeAndDateDate(): Invalid value for hours: " + part + ". Bailing out");
            return false;
        }
        dest[index++] = (byte)(number & 0xFF);
        
        part = str.substring(14, 16);
        try {number = Integer.parseInt(part);} catch (NumberFormatException ex) 
        {
            log(0, "getTimeAndDateDate(): Invalid value for minutes: " + part + ". Bailing out");
            return false;
        }
        dest[index++] = (byte)(number & 0xFF);
        
        part = str.substring(17, 19);
        try {number = Integer.parseInt(part);} catch (NumberFormatException ex) 
        {
            log(0, "getTimeAndDateDate(): Invalid value for seconds: " + part + ". Bailing out");
            return false;
        }
        dest[index++] = (byte)(number & 0xFF);
        
        
        part = str.substring(0, 4);
        try {number = Integer.parseInt(part);} catch (NumberFormatException ex) 
        {
            log(0, "getTimeAndDateDate(): Invalid value for year: " + part + ". Bailing out");
            return false;
        }
        // High byte first, matching how GET_TIME_AND_DATE rebuilds the year from bytes 17 and 18.
        dest[index++] = (byte)(number >> 8);
        dest[index++] = (byte)(number & 0xFF);
        
        part = str.substring(5, 7);
        try {number = Integer.parseInt(part);} catch (NumberFormatException ex) 
        {
            log(0, "getTimeAndDateDate(): Invalid value for month: " + part + ". Bailing out");
            return false;
        }
        dest[index++] = (byte)(number & 0xFF);
        
        part = str.substring(8, 10);
        try {number = Integer.parseInt(part);} catch (NumberFormatException ex) 
        {
            log(0, "getTimeAndDateDate(): Invalid value for day: " + part + ". Bailing out");
            return false;
        }
        dest[index++] = (byte)(number & 0xFF);
        
        // After seven increments the weekday lands at the original index plus 7, e.g. dest[8] when
        // the caller passes index 1.
        dest[index] = (byte)weekday;
        
        return true;
    }
    
    /**
     * Prefixes every message with this handler's position; the level number is passed to the
     * logger unchanged.
     */
    private void log(int level, String str) {logger.log(level, "IpacsSessionHandler[" + pos + "]: " + str);}
    
}
