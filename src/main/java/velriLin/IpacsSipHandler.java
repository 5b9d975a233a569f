/*
 * Drives one SIP call session against a remote node through the transmission control layer, as a
 * state machine that runs on the thread calling run(). Each state builds a request in a shared
 * byte buffer and sends it with commTargetBuff. It then reads the reply code from byte 13 of the
 * master receive buffer, moving on when the code is 0 and otherwise falling to DONE. A one-second
 * Swing timer calls actionPerformed on its own thread; it counts down the session time and raises
 * a flag that paces call-progress polling, and both are shared with the loop through volatile
 * fields. Voice commands arrive through flags in the shared server parameters object, and stop()
 * may be called from another thread to end the loop.
 */
package velriLin;

public class IpacsSipHandler implements java.awt.event.ActionListener {

    private IpacsTransmissionControlLayer ipacsTcl;
    private int pos;
    private java.net.InetAddress clientAdress;
    private IpacsLogger logger;
    private IpacsServerParameters params;
    private boolean active;
    /**
     * Loop guard for processSipSession; volatile because stop() on another thread clears it.
     */
    private volatile boolean sessionRunning;
    /**
     * Set only once the audio connect step is acknowledged and never reset, so it reports whether
     * a call reached conversation.
     */
    private boolean success;
    /**
     * Byte count of the request being built in processSipSession's buffer; each packRecordString
     * call adds what it returns to it.
     */
    private int dataLength;
    /**
     * Remaining session time in one-second timer ticks; actionPerformed decrements it and
     * sessionTimerSet reloads it.
     */
    private int sipSessionTimer;
    /**
     * True while the session countdown is running; the main loop ends the session as soon as it
     * reads false.
     */
    private volatile boolean sipSessionTimerFlag;
    /**
     * Calls actionPerformed every 1000 ms on the Swing event thread between the start and stop
     * calls in run().
     */
    private javax.swing.Timer timer;
    /**
     * Raised on every timer tick and cleared by the loop, so the call-progress query in
     * SIP_HANDLE_CALL runs at most about once per second.
     */
    private volatile boolean sipCheckCallProgressFlag;

    /**
     * Result codes returned by targetSessionControl; processSipSession only tells RES_OK apart
     * from the rest.
     */
    private final int RES_OK = 0;
    private final int RES_ERROR = 1;
    private final int RES_NOT_IMPL = 2;
    private final int RES_NOT_LGD_ON = 3;
    private final int RES_CONN_ERROR = 4;
    private final int RES_OK_UPDATE = 5;
    private final int RES_INVALID_TYPE = 6;
    private final int RES_INVALID_PARAM = 7;    

    /**
     * Stores collaborators without contacting the node; active starts true, so getActive() reports
     * true from construction until run() returns.
     */
    public IpacsSipHandler(int pos,
                           IpacsLogger logger,
                           IpacsTransmissionControlLayer ipacsTcl,
                           java.net.InetAddress clientAdress,
                           IpacsServerParameters params) {

        this.ipacsTcl = ipacsTcl;
        this.pos = pos;
        this.logger = logger;
        this.params = params;
        this.clientAdress = clientAdress;

        active = true;
        success = false;

    }

    /**
     * Blocks the calling thread for the whole session. The voice command flag is cleared before
     * the loop, so a command raised before this session is not acted on. The timer starts before
     * processSipSession so ticks happen during the session, and it is stopped afterwards; active
     * is cleared last.
     */
    public void run () {
        log(0, "IPACS SIP Handler version 1.0.6");

        sessionRunning = true;

        params.evsVoiceCommandFlag = false;

        // Set up session timer
        timer = new javax.swing.Timer(1000, this);	// Set up timer to generate timeout of 1 second
        timer.start();

        processSipSession();

        timer.stop();

        log(0, "IPACS SIP Handler end of operation.");

        active = false;
    }

    public boolean getActive () {
        return active;
    }

    public boolean success () {
        return success;
    }

    /**
     * Ends the session from another thread: the loop sees sessionRunning false at its next check.
     * When a layer was supplied, this also calls stopMasterSession on it.
     */
    public void stop () {
        sessionRunning = false;
        if (ipacsTcl != null) {
            ipacsTcl.stopMasterSession();
        }
    }

    /**
     * Runs once per second on the Swing event thread, synchronized with sessionTimerSet so that a
     * reload cannot interleave with a decrement. Example: after sessionTimerSet(3), ticks leave 2,
     * 1 and then 0; the third tick clears the flag, ending the session at the loop's next check. A
     * count of 0 or less at a tick, as after sessionTimerSet(0), clears the flag on that tick.
     */
    public synchronized void actionPerformed (java.awt.event.ActionEvent evt) {
        // Set on every tick, even while the countdown is stopped, so SIP_HANDLE_CALL polls call
        // progress.
        sipCheckCallProgressFlag = true;

        if (true == sipSessionTimerFlag) {				// Check if session timer is alive
            // Session timer active
            if (sipSessionTimer > 0) {
                sipSessionTimer--;
                if (0 == sipSessionTimer) {				// Session time is over - cancel timer flag

                    sipSessionTimerFlag = false;
                }
            }
            else {										// Session timer already timed out

                sipSessionTimerFlag = false;
            }
            log(1, "Session timer: " + sipSessionTimer);
        }
    }

    /**
     * Reloads the countdown with time ticks of one second and re-arms the flag. Because it holds
     * the same lock as actionPerformed, a tick never sees the new flag with the old count.
     */
    private synchronized void sessionTimerSet (int time) {
        sipSessionTimerFlag = false;
        sipSessionTimer = time;
        sipSessionTimerFlag = true;
    }


    /**
     * Steps through INIT, SIP_SESS_CTRL, SIP_REG, SIP_REG_STAT, SIP_CALL_CONNECT,
     * SIP_CALL_STAT_CONNECT and SIP_CONNECT_AUDIO, then stays in SIP_HANDLE_CALL. Each setup state
     * first sets DONE, so every failure branch ends the session and only the success branch moves
     * on. The countdown flag is checked after every pass, so every state, the polling ones
     * included, ends once the session timer runs out.
     */
    private void processSipSession() {

        int result = RES_ERROR;
        int tmp = 0;
        // Starts at -1, outside the 0..255 range that btoi returns, so the first status 3 reading
        // is always logged.
        int oldStat3 = -1;
        int stat = 0;
        
        SIP_STATE sipState = SIP_STATE.INIT;			// SIP State machine state definition

        // Shared by every request of the session; each state rewrites it from index 0 before
        // sending.
        byte[] data = new byte[16416];					// Set data buffer large enough to receive block of data
        byte[] buff = null;

        // Start up session loop
        sessionTimerSet(params.evsNoAnswerTimeout);		// Start session timer

        // Until setup finishes, the session must complete within the evsNoAnswerTimeout ticks set
        // just above; the audio step later reloads a longer count.
        while (sessionRunning == true) {

            switch (sipState) {

                case INIT:
                    sipState = SIP_STATE.SIP_SESS_CTRL;
                    break;

                case DONE:
                    sessionRunning = false;
                    break;

                case SIP_SESS_CTRL:
                    sipState = SIP_STATE.DONE;

                    // Value 2 is sent for parameter 52. Any result but RES_OK ends the session,
                    // including RES_NOT_IMPL from a node without the command.
                    tmp = 2;

                    result = targetSessionControl(ipacsTcl, 52, tmp);
                    if (result != RES_OK) {
                        log(0, "Interruption mode setting failed! Bailing out.");
                    }
                    else {
                        sipState = SIP_STATE.SIP_REG;
                    }
                    break;

                case SIP_REG:
                    sipState = SIP_STATE.DONE;

                    // Request layout: three header bytes; then the server address, user ID,
                    // password and realm records packed with tags 61, 62, 63 and 65; then a
                    // trailing zero byte.
                    data[0] = (byte)0;		// PSCC: Command
                    data[1] = (byte)1;		// PSCC: Parameter
                    data[2] = (byte)1;		// PSCC: set
                    dataLength = 3;
                    String text = params.sipServerAddress;
                    dataLength += IpacsProtocolRoutines.packRecordString(
                            61, text, data, dataLength, true);
                    text = params.sipUserID;
                    dataLength += IpacsProtocolRoutines.packRecordString(
                            62, text, data, dataLength, true);
                    text = params.sipUserPass;
                    dataLength += IpacsProtocolRoutines.packRecordString(
                            63, text, data, dataLength, true);
                    text = params.sipRealm;
                    dataLength += IpacsProtocolRoutines.packRecordString(
                            65, text, data, dataLength, true);
                    data[dataLength++] = (byte)0;			// Always set carrier string to zero length

                    log(0, "Attempting SIP registration to server: " + 
                            params.sipServerAddress + ", user: " +
                            params.sipUserID + " pass: ****");
                    // A returned status of 1 means a reply arrived. Its result code is then byte
                    // 13 of the master receive buffer, where 0 means the node accepted the
                    // request.
                    stat = ipacsTcl.commTargetBuff(
                            35,
                            dataLength, data, 243,
                            0, 0, 2000, 4, 1);
                    if (stat == 1) {
                        buff = ipacsTcl.getMasterRxBuffer();
                        tmp = btoi(buff[13]);
                        if (tmp == 0) {
                            log(1, "SIP registration succeeded for node at adress: " + clientAdress);
                            sipState = SIP_STATE.SIP_REG_STAT;
                        }
                        else {
                            log(0, "SIP registration failed. Error code: " + tmp);
                        }
                    }
                    else {
                        log(0, "SIP registration failed. Bailing out.");
                    }
                    break;

                case SIP_REG_STAT:
                    // Polls the registration status. Status 1 keeps this state, so the query
                    // repeats on the next pass with no delay until the status changes or the
                    // session timer expires. Status 2 moves on to the call, and any other value
                    // ends the session.
                    sipState = SIP_STATE.DONE;

                    data[0] = (byte)0;		// PSCC: Command
                    data[1] = (byte)2;		// PSCC: Parameter (2 = SIP registration status)
                    dataLength = 2;			// PSCC: Get Current Status
                    
                    // Make data transmission call
                    stat = ipacsTcl.commTargetBuff(
                            35,
                            dataLength, data, 243,
                            0, 0, 2000, 4, 1);
                    if (stat == 1) {
                        buff = ipacsTcl.getMasterRxBuffer();
                        tmp = btoi(buff[13]);
                        if (tmp == 0) {
                            // Byte 14 carries the status value that follows the result code in
                            // byte 13.
                            tmp = btoi(buff[14]);
                            log(1, "Received SIP reg status: " + tmp + " from slave at adress: " + clientAdress);
                            if (tmp == 1) {
                                sipState = SIP_STATE.SIP_REG_STAT;
                            }
                            else if (tmp == 2) {
                                log(0, "Successfully registered to SIP server.");
                                sipState = SIP_STATE.SIP_CALL_CONNECT;
                            }
                            else {
                                log(0, "Received bad SIP reg status: " + tmp + " from slave at adress: " + clientAdress + ". Bailing out.");
                            }
                        }
                        else {
                            log(0, "SIP reg status check failed. Error code: " + tmp);
                        }
                    }
                    else {
                        log(0, "SIP reg status check failed. Bailing out.");
                    }
                    break;

                case SIP_CALL_CONNECT:
                    sipState = SIP_STATE.DONE;

                    // Call request: header bytes 0, 3, 1, then the URI record with tag 64, then a
                    // zero byte; if the URI packs to n bytes, the request is 3 + n + 1 bytes long.
                    data[0] = (byte)0;		// PSCC: Command
                    data[1] = (byte)3;		// PSCC: Parameter (3 = CALL TO)
                    data[2] = (byte)1;		// PSCC: Connect
                    dataLength = 3;
                    text = params.sipUserURI;
                    dataLength += IpacsProtocolRoutines.packRecordString(
                            64, text, data, dataLength, true);
                    data[dataLength++] = (byte)0;			// Always set carrier string to zero length

                    log(0, "Attempting SIP call connection to: " + params.sipUserURI);
                    stat = ipacsTcl.commTargetBuff(
                            35,
                            dataLength, data, 243,
                            0, 0, 2000, 4, 1);
                    if (stat == 1) {
                        buff = ipacsTcl.getMasterRxBuffer();
                        tmp = btoi(buff[13]);
                        if (tmp == 0) {
                            log(1, "SIP call set up succeeded for node at adress: " + clientAdress);
                            sipState = SIP_STATE.SIP_CALL_STAT_CONNECT;
                        }
                        else {
                            log(0, "SIP call set up failed. Error code: " + tmp);
                        }
                    }
                    else {
                        log(0, "SIP call set up failed. Bailing out.");
                    }
                    break;

                case SIP_CALL_STAT_CONNECT:
                    // Same polling rule as SIP_REG_STAT: call status 1 repeats the query, 2 goes
                    // on to audio and any other value ends the session.
                    sipState = SIP_STATE.DONE;

                    data[0] = (byte)0;		// PSCC: Command
                    data[1] = (byte)4;		// PSCC: Parameter (4 = CALL STATUS)
                    dataLength = 2;			// PSCC: Get Current Status
                    
                    // Make data transmission call
                    stat = ipacsTcl.commTargetBuff(
                            35,
                            dataLength, data, 243,
                            0, 0, 2000, 4, 1);
                    if (stat == 1) {
                        buff = ipacsTcl.getMasterRxBuffer();
                        tmp = btoi(buff[13]);
                        if (tmp == 0) {
                            tmp = btoi(buff[14]);
                            log(1, "Received SIP call status: " + tmp + " from slave at adress: " + clientAdress);
                            if (tmp == 1) {
                                sipState = SIP_STATE.SIP_CALL_STAT_CONNECT;
                            }
                            else if (tmp == 2) {
                                log(0, "Successfully connected SIP call.");
                                sipState = SIP_STATE.SIP_CONNECT_AUDIO;
                            }
                            else {
                                log(0, "Received bad SIP call status: " + tmp + " from slave at adress: " + clientAdress + ". Bailing out.");
                            }
                        }
                        else {
                            log(0, "SIP call status check failed. Error code: " + tmp);
                        }
                    }
                    else {
                        log(0, "SIP call status check failed. Bailing out.");
                    }
                    break;

                case SIP_CONNECT_AUDIO:
                    sipState = SIP_STATE.DONE;

                    // Sends the voice command table entry at index 12 over command 36, not the
                    // command 35 used for the SIP requests; success is logged as
                    // CONVERSATION_BEGINS.
                    data[0] = 0;
                    data[1] = (byte)IpacsProtocolConstants.VOICE_COM_VALUES[12];
                    dataLength = 2;
                    
                    stat = ipacsTcl.commTargetBuff(36,
                            dataLength, data, 243,
                            0, 0, 2000, 4, 1);
                    if (stat == 1) {
                        buff = ipacsTcl.getMasterRxBuffer();
                        tmp = btoi(buff[13]);
                        if (tmp == 0) {
                            log(1, "Voice control command CONVERSATION_BEGINS carried out successfully.");
                            // Restart broker session timer to agreed timeout
                            sessionTimerSet(params.evsConnectionTimeout * 10);
                            // The countdown is reloaded just above with evsConnectionTimeout * 10
                            // ticks; for example, 6 gives 60 ticks, about one minute. success is
                            // set only here.
                            success = true;
                            sipState = SIP_STATE.SIP_HANDLE_CALL;
                        }
                        else {
                            log(0, "Voice control command failed. Error code: " + tmp);
                        }
                    }
                    else {
                        log(0, "Voice control command failed. Bailing out.");
                    }
                    break;

                // Unlike the setup states, this one does not default to DONE: the call stays here
                // until a failed query, the end command or the timer ends it.
                case SIP_HANDLE_CALL:

                    // Check call progress for DTMF messages
                    if (true == sipCheckCallProgressFlag) {
                        sipCheckCallProgressFlag = false;

                        log(2, "Checking call progress.");

                        if (sipState == SIP_STATE.SIP_HANDLE_CALL) {
                            // The progress query is the single byte 5 over command 36. Bytes 14 to
                            // 17 of the reply hold two DTMF statuses, a third status that is
                            // logged only when it changes, and a button-down status.
                            data[0] = 5;
                            dataLength = 1;
                            stat = ipacsTcl.commTargetBuff(
                                        36, dataLength, data, 243,
                                        0, 0, 2000, 4, 1);
                            if (stat == 1) {
                                buff = ipacsTcl.getMasterRxBuffer();
                                tmp = btoi(buff[13]);
                                if (tmp == 0) {
                                    tmp = btoi(buff[14]);
                                    if (tmp > 0) {
                                        log(0, "Received DTMF command status 1: " + tmp + " from slave.");
                                    }
                                    tmp = btoi(buff[15]);
                                    if (tmp > 0) {
                                        log(0, "Received DTMF command status 2: " + tmp + " from slave.");
                                    }
                                    tmp = btoi(buff[16]);
                                    if (tmp != oldStat3) {
                                        log(0, "Received new DTMF command status 3: " + tmp + " from slave.");
                                        oldStat3 = tmp;
                                    }
                                    tmp = btoi(buff[17]);
                                    if (tmp > 0) {
                                        log(0, "Received button down status: " + tmp + " from slave.");
                                    }
                                }
                                else {
                                    log(0, "DTMF command status check failed. Error code: " + tmp);
                                    sipState = SIP_STATE.DONE;
                                }
                            }
                            else {
                                log(0, "DTMF command status check failed. Bailing out.");
                                sipState = SIP_STATE.DONE;
                            }
                        }
                    }

                    // Check if a Voice Command has been detected
                    if (params.evsVoiceCommandFlag == true) {
                        // evsVoiceCommandIndexValue selects a voice command table entry and is set
                        // outside this class through the shared params. Whatever the outcome, the
                        // flag is cleared and the countdown reloaded with evsConnectionTimeout *
                        // 10 ticks after this block, so each detected command extends the session.
                        log (1, "Detected Voice Command: " + 
                            IpacsProtocolConstants.VOICE_COM_VALUES[params.evsVoiceCommandIndexValue]);
                        // Index 10 is not forwarded to the node; it ends the session instead.
                        if (params.evsVoiceCommandIndexValue == 10) {
                            sipState = SIP_STATE.DONE;
                        }
                        else {
                            // Carry out command passed
                            data[0] = 0;
                            // Reuses the two-byte layout of the audio connect request: a zero
                            // byte, then the selected table entry.
                            data[1] = (byte)IpacsProtocolConstants.VOICE_COM_VALUES[params.evsVoiceCommandIndexValue];
                            dataLength = 2;
                            stat = ipacsTcl.commTargetBuff(36,
                                    dataLength, data, 243,
                                    0, 0, 2000, 4, 1);
                            if (stat == 1) {
                                buff = ipacsTcl.getMasterRxBuffer();
                                tmp = btoi(buff[13]);
                                if (tmp == 0) {
                                    log (0, "Voice control command: " +
                                            IpacsProtocolConstants.VOICE_COM_VALUES[params.evsVoiceCommandIndexValue] +
                                            " carried out successfully.");
                                }
                                else {
                                    log(0, "Voice control command failed. Error code: " + tmp);
                                    // A rejected or unanswered command ends the whole call, not
                                    // just the command.
                                    sipState = SIP_STATE.DONE;
                                }
                            }
                            else {
                                log(0, "Voice control command failed. Bailing out.");
                                sipState = SIP_STATE.DONE;
                            }
                        }
                        // Voice command handled
                        params.evsVoiceCommandFlag = false;
                        
                        // Restart broker session timer to agreed timeout
                        sessionTimerSet(params.evsConnectionTimeout * 10);
                    }
                    else {
                        // With no command pending the loop sleeps 50 ms, so the flags are checked
                        // about 20 times per second between timer ticks.
                        msDelay (50);
                    }                    
                    break;
            }

            // If session has timed out, end the session
            if (false == sipSessionTimerFlag) {
                // This also ends sessions that keep re-polling in the status states.
                log(0, "Session timed out. Bailing out.");
                sessionRunning = false;
            }
        }
    }

    /**
     * An interrupt cuts the wait short and is only logged; the caller carries on as if the delay
     * had finished.
     */
    private void msDelay (long ms) {

        try {
            Thread.sleep (ms);
        } catch (InterruptedException ex) {
            log(0, "Error - msDelay() terminated prematurely due to interruption.");
        }
    }


    //**************************************************************************
    // Function: Sets a session configuration parameter in the target
    //
    // IN: transmission control layer, parameter and value to set
    //
    // OUT: error status indicating success or various failure readings
    //**************************************************************************

    private int targetSessionControl(IpacsTransmissionControlLayer ipacsTcl, int param, int value) {
        
        int result = RES_ERROR;
        byte[] data = new byte[2];
        byte[] buff;
        int stat;
        int tmp;
        
        log(2, "targetSessionControl(): Setting parameter: " + param + " to value: " + value);

        // Write data set command data
        data[0] = (byte)param;
        data[1] = (byte)value;
        // Status 1 means a reply arrived, 2 is taken as the node not implementing the command, and
        // any other value as no usable reply.
        stat = ipacsTcl.commTargetBuff(14, 2, data,
                 243, 242, 0, 1000, 4, 1);
        if (stat == 1) {
            buff = ipacsTcl.getMasterRxBuffer();
            // Check return value
            tmp = btoi(buff[13]);
            // Reply code mapping: 0 gives RES_OK, 1 RES_INVALID_TYPE, 2 RES_INVALID_PARAM,
            // anything else RES_ERROR.
            if (tmp == 0) {
                result = RES_OK;
            }
            else if (tmp == 1) {
                result = RES_INVALID_TYPE;
            }
            else if (tmp == 2) {
                result = RES_INVALID_PARAM;
            }
            else {
                result = RES_ERROR;
            }
            if (tmp != 0) {
                log(1, "targetSessionControl(): Setting parameter: " + param +
                        " to value: " + value + " failed. Error status: " + tmp);
            }
        }
        else {
            if (stat == 2) {
                log(0, "targetSessionControl(): Session control command not implemented in target. Target is legacy node.");
                result = RES_NOT_IMPL;					// Unimplemented => legacy node
            }
            else {
                log(0, "targetSessionControl(): Session set up failed. No or incorrect response from target.");
                result = RES_CONN_ERROR;
            }
        }

        return result;
    }


    /**
     * Reads a byte as unsigned 0..255; for example, (byte)0xF0, which is -16 signed, gives 240,
     * and the char cast keeps that value.
     */
    private int btoi(byte b) {
        return (char)(0xff & b);
    }

    /**
     * Combines len bytes from offset in big-endian order, so {0x01, 0x02} gives 258; with more
     * than four bytes the earliest ones are shifted out of the int.
     */
    private int btoiBuff(byte[] b, int offset, int len) {
        int result = 0;
        for (int i = 0; i < len; i++) {
            result <<= 8;								// Shift previous result
            result |= (char)(0xff & b[offset + i]);		// OR with next byte
        }
        return result;
    }

    /**
     * Returns byte number bytePos counted from the least significant, so itob(0x1234, 0) gives
     * 0x34 and itob(0x1234, 1) gives 0x12.
     */
    private byte itob(int dat, int bytePos) {
        for (int i = 0; i < bytePos; i++) {
            dat >>= 8;
        }
        return (byte) (dat & 0xff);
    }

    /**
     * Prefixes each message with the handler's pos so that lines from different handlers can be
     * told apart.
     */
    private void log (int level, String str) {
        logger.log(level, "SipHandler[" + pos + "]: " + str);
    }


    /**
     * Declaration order fixes only the ordinals shown; the transitions come from
     * processSipSession's switch, not from this order.
     */
    private enum SIP_STATE {

        INIT,								// 0
        DONE,								// 1
        CONNECTION,
        SIP_SESS_CTRL,
        SIP_REG,
        SIP_REG_STAT,
        SIP_CALL_CONNECT,
        SIP_CALL_STAT_CONNECT,
        SIP_CONNECT_AUDIO,
        SIP_HANDLE_CALL,

    }

}
