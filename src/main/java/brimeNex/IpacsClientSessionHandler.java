/*
 * Emulates one IPACS slave node that talks to a configured master over UDP, and runs as a Runnable
 * on its own thread. run() hands control to a state machine. The machine resolves the server,
 * opens a socket, builds a transmission control layer bound to txBuffer and a session id, and
 * sends INVITE messages until the master connects. It then answers master requests until the
 * session times out, is disconnected or fails. Each loop pass handles at most one received frame,
 * drains txBuffer onto the socket and waits up to SOCKET_TIMEOUT for the next frame, so the pass
 * counters tick about once a second on a quiet line. processIpacsFrames dispatches each frame by
 * message type, answers through the transmission layer and reads or writes the emulated memory in
 * nvm.
 */
package brimeNex;

import velriLin.IpacsDataPacket;
import velriLin.IpacsLogger;
import velriLin.IpacsMessageBuffer;
import velriLin.IpacsProtocolConstants;
import velriLin.IpacsProtocolRoutines;
import velriLin.IpacsTransmissionControlLayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Each instance serves one session: run() opens a fresh socket into the socket field and closes it
 * when the session loop returns. Another thread can request the end with stop() and poll
 * getActive() to learn when run() has finished.
 */
public class IpacsClientSessionHandler implements Runnable {

    private IpacsLogger logger;
    /**
     * Replaced by a new layer on every SESS_INIT pass and null before the first one; every frame
     * check and every reply in this class goes through it.
     */
    private IpacsTransmissionControlLayer ipacsTcl;
    /**
     * Emulated memory: config read, write and FF calc requests access its eeprom and flash1
     * arrays, bounded by EEPROM_SIZE and DATA_FLASH1_SIZE.
     */
    private IpacsNVMEmulator nvm;
    /**
     * Session number that prefixes every log line and the transmission layer's name.
     */
    private int sessionNo;
    /**
     * True from construction until run() has finished, including the socket close, so getActive()
     * also reports true before the thread has started.
     */
    private boolean active;
    /**
     * Loop condition of processIpacsClientSession. It is volatile because stop() clears it from
     * another thread, while the DONE state clears it from the session thread itself.
     */
    private volatile boolean sessionRunning;
    /**
     * Opened by handleServerAndSocket with a receive timeout; stays null if resolving or opening
     * fails, which run() checks before closing.
     */
    private DatagramSocket socket;
    /**
     * Receive timeout in milliseconds; it bounds how long each loop pass waits for a frame, and so
     * sets the unit of all the pass counters.
     */
    private final int SOCKET_TIMEOUT = 1000;
    private IpacsClientParameters params;
    private InetAddress serverAddress;
    /**
     * Most recent datagram taken by receiveFrame; processIpacsFrames is always called with it and
     * also reads the field directly for addresses in its log lines.
     */
    private IpacsDataPacket rxPacket;
    private IpacsDataPacket txPacket;
    /**
     * Reused for every receive; DatagramSocket.receive truncates a longer datagram to this length.
     */
    private byte[] inBuff;
    /**
     * Alarm events left to hand out; starting at 1, only the first valid alarm-event read carries
     * an event, and later reads get the no-more-data reply.
     */
    private int alarmEventCtr = 1;
    private boolean alarmEventSentWaitForAck = false;
    /**
     * Sent as the event code string, via Long.toString, in every alarm event record.
     */
    private long alarmCode;
    /**
     * Queue handed to each transmission layer built at SESS_INIT; transmitTxBuffer takes packets
     * from it every pass and sends the outgoing ones.
     */
    private IpacsMessageBuffer txBuffer;
    private final int MAX_TX_QUEUE_SIZE = 100;

    /**
     * Only stores arguments and allocates buffers; no network work happens until run(). The tx
     * queue is created here, so the same queue is reused when SESS_INIT rebuilds the transmission
     * layer.
     */
    public IpacsClientSessionHandler(IpacsLogger logger, int sessionNo, IpacsClientParameters params, long alarmCode, IpacsNVMEmulator nvm) {
        this.active = true;
        this.logger = logger;
        this.sessionNo = sessionNo;
        this.params = params;
        this.alarmCode = alarmCode;
        this.nvm = nvm;
        inBuff = new byte[16450];
        txBuffer = new IpacsMessageBuffer(logger, "TX-buffer", MAX_TX_QUEUE_SIZE, 0);
    }

    /**
     * Blocks in processIpacsClientSession until the session ends, then closes the socket before
     * clearing active, so a caller that sees getActive() return false knows the socket is already
     * closed.
     */
    @Override
    public void run() {
        log(1, "Starting session handler.");
        sessionRunning = true;
        log(1, "Using alarm code: " + alarmCode);
        processIpacsClientSession();
        if (socket != null) {
            socket.close();
        }
        log(1, "End of operation..");
        active = false;
    }

    public boolean getActive() {
        return active;
    }

    /**
     * Only requests the end: the current pass finishes first, which can include a receive wait of
     * up to SOCKET_TIMEOUT, and the loop then exits without passing through DONE.
     */
    public void stop() {
        sessionRunning = false;
    }

    /**
     * Runs the session state machine until sessionRunning is false. In each pass the switch acts
     * on the current state and on the frameReceived flag set by the previous pass. Then, once
     * communication has started, queued packets are sent and the next frame is awaited. A transmit
     * failure forces DONE, and all counters here count passes, not clock time.
     */
    private void processIpacsClientSession() {

        IPACS_CLIENT_STATE ipacsState = IPACS_CLIENT_STATE.INIT;
        int timeoutCounter = 0;
        int inviteCounter = 0;
        int inviteIndex = 0;
        int sessionTimeoutCounter = 0;
        int pollTimeoutCounter = 0;
        boolean stat;
        boolean commsStarted = false;
        boolean frameReceived = false;
        boolean repeatFlag = false;

        // Random session id in 1..16777215: Math.random() lies in [0,1), so 1 + r * 16777215 lies
        // in [1, 16777216) and the int cast truncates it; for example, r = 0.5 gives 8388608. The
        // retry path in INVITING increments it before rebuilding the session.
        int initialSessId = (int) (1 + Math.random() * 16777215d);

        // Kept across passes, because CONNECTION reads the last frame's result to decide whether
        // an expiring countdown is worth logging as a timeout.
        IPACS_RESULT result = IPACS_RESULT.OK;

        while (sessionRunning) {

            switch (ipacsState) {
                case INIT:
                    // DONE is set first, so a failed setup falls straight through to DONE on the
                    // next pass.
                    ipacsState = IPACS_CLIENT_STATE.DONE;
                    stat = handleServerAndSocket();
                    if (stat) {
                        ipacsState = IPACS_CLIENT_STATE.SESS_INIT;
                    }
                    break;

                // Every counter is reset and a new transmission layer is built, so re-entering
                // this state from INVITING starts a fresh session with the current initialSessId.
                case SESS_INIT:
                    timeoutCounter = 0;
                    inviteCounter = 0;
                    inviteIndex = 0;
                    frameReceived = false;
                    sessionTimeoutCounter = 0;
                    // Initialize TCL layer:
                    ipacsTcl = new IpacsTransmissionControlLayer(logger, "IpacsClientSessionHandler[" + sessionNo + "]:",
                            1, 0,
                            0, serverAddress, 0, 0, txBuffer, initialSessId);
                    // timeoutCounter is 0 at this point, so INVITING sends its first invite on its
                    // very first pass.
                    ipacsState = IPACS_CLIENT_STATE.INVITING;
                    break;

                case INVITING:
                    // Node invites wait for answer from known Master node.
                    commsStarted = true;
                    if (frameReceived) {
                        // While inviting, frames are checked in IPACS_IDLE_SLAVE mode; OK and
                        // INVALID_FRAME results leave the state unchanged.
                        result = processIpacsFrames(rxPacket, IpacsProtocolConstants.NODE_MODE.IPACS_IDLE_SLAVE);
                        if ((result == IPACS_RESULT.DISCONNECT) || (result == IPACS_RESULT.ERROR)) {
                            ipacsState = IPACS_CLIENT_STATE.DONE;
                        } else if (result == IPACS_RESULT.CONNECT) {
                            if (repeatFlag) {
                                // Re-try with sess id++;
                                repeatFlag = false;
                                initialSessId++;
                                ipacsState = IPACS_CLIENT_STATE.SESS_INIT;
                            } else {
                                // The reload values are milliseconds and the counters count
                                // passes, hence the division: a reload of 30000 gives 30 passes.
                                sessionTimeoutCounter = ipacsTcl.getSlaveSessionTimeoutReload() / 1000;
                                pollTimeoutCounter = ipacsTcl.getSlavePassivePollReload() / 1000;
                                ipacsState = IPACS_CLIENT_STATE.CONNECTION;
                            }
                        }
                        frameReceived = false;
                    }
                    // Skipped when the frame just handled has moved the state, so no invite goes
                    // out after a connect or a failure.
                    if (ipacsState == IPACS_CLIENT_STATE.INVITING) {
                        // No response yet, send INVITE-message to server node.
                        if (timeoutCounter == 0) {
                            timeoutCounter = 5;    // seconds.
                            if (inviteCounter < 3) {
                                inviteCounter++;
                            } else if (inviteIndex < 2) {
                                inviteIndex++;
                                inviteCounter = 1;
                            } else {
                                log(0, "Used up all invites without response, bailing out.");
                                ipacsState = IPACS_CLIENT_STATE.DONE;
                            }
                            // Try new invite.
                            if (ipacsState == IPACS_CLIENT_STATE.INVITING) {
                                log(0, "Sending INVITE to :" + serverAddress);
                                // Port for the current invite round; IPACS_PORTS needs at least
                                // three entries, since inviteIndex reaches 2.
                                ipacsTcl.setNodePort(IpacsProtocolConstants.IPACS_PORTS[inviteIndex]);
                                stat = ipacsTcl.prepAndSendUnsolicitedMessage(10, 1, 10,
                                        0, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
                                // A failed send ends the session at once instead of waiting for
                                // the next invite slot.
                                if (!stat) {
                                    ipacsState = IPACS_CLIENT_STATE.DONE;
                                }
                            }
                        } else {
                            timeoutCounter--;
                        }
                    }
                    break;

                case CONNECTION:
                    commsStarted = true;
                    if (frameReceived) {
                        // Once connected, frames are checked in IPACS_SLAVE mode.
                        result = processIpacsFrames(rxPacket, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
                        // Handle session-state.
                        if ((result == IPACS_RESULT.DISCONNECT) || (result == IPACS_RESULT.ERROR)) {
                            // Ends the session after a short countdown instead of at once: 3 is
                            // decremented to 2 on this same pass, then to 1 and 0, and DONE is set
                            // on the fourth pass.
                            sessionTimeoutCounter = 3;
                        } else if ((result == IPACS_RESULT.OK) || (result == IPACS_RESULT.CONFIG_WRITE)) {
                            // Any accepted request restarts the session countdown from the reload
                            // value; INVALID_FRAME and CONNECT results leave the countdown
                            // running.
                            sessionTimeoutCounter = ipacsTcl.getSlaveSessionTimeoutReload() / 1000;
                        }
                        frameReceived = false;
                    }
                    if (ipacsState == IPACS_CLIENT_STATE.CONNECTION) {
                        // The session timeout is a pass count: with no traffic, a 30-pass
                        // countdown ends the session about 30 seconds after the last accepted
                        // request.
                        if (sessionTimeoutCounter == 0) {
                            // Bail out.
                            if ((result != IPACS_RESULT.DISCONNECT) && (result != IPACS_RESULT.ERROR)) {
                                log(0, "Session timed out.");
                            }
                            ipacsState = IPACS_CLIENT_STATE.DONE;
                        } else {
                            sessionTimeoutCounter--;
                        }
                    }
                    if ((ipacsState == IPACS_CLIENT_STATE.CONNECTION) || (ipacsState == IPACS_CLIENT_STATE.DISCONNECTING)) {
                        // Handle sending of passive POLL messages.
                        if (ipacsTcl.getSlavePassivePollReload() > 0) {
                            if (pollTimeoutCounter == 0) {
                                // Send poll to master.
                                log(0, "Sending PASV_POLL to Master, channel :" + ipacsTcl.getChannel());
                                stat = ipacsTcl.prepAndSendUnsolicitedMessage(9, 0, 0, 0, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
                                pollTimeoutCounter = ipacsTcl.getSlavePassivePollReload() / 1000;
                            } else {
                                // Sanity check-
                                if (pollTimeoutCounter > ipacsTcl.getSlavePassivePollReload()) {
                                    pollTimeoutCounter = ipacsTcl.getSlavePassivePollReload();
                                }
                                pollTimeoutCounter--;
                            }
                        }
                    }
                    break;

                case DONE:
                    // Disconnect the channel.
                    commsStarted = false;
                    sessionRunning = false;
                    break;

                default:
                    break;
            }
            // Runs on every pass once communication has started, including the pass that chose
            // DONE, so whatever this pass's frame handling left in txBuffer goes out before the
            // session ends.
            if (commsStarted) {
                stat = transmitTxBuffer();
                if (!stat) {
                    ipacsState = IPACS_CLIENT_STATE.DONE;
                }
            }
            if (commsStarted) {
                // No receive wait once DONE is chosen, so the loop reaches the DONE case without
                // another one-second block. A timeout or a frame that fails checkValidIpacsFrame
                // yields false, so no frame is handled on the next pass.
                if (ipacsState != IPACS_CLIENT_STATE.DONE) {
                    frameReceived = receiveFrame();
                }
            }
        }

    }

    /**
     * Sleeps the calling thread; an interruption cuts the sleep short and is only logged.
     */
    private void msDelay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            log(0, "Error - msDelay() terminated prematurely due to interruption.");
        }
    }

    /**
     * Returns true only when the server name resolves and a socket opens; either failure is logged
     * and sends INIT on to DONE.
     */
    private boolean handleServerAndSocket() {
        boolean stat = false;
        try {
            serverAddress = InetAddress.getByName(params.serverAdress);
            try {
                // Start a host socket on first free host port.
                socket = new DatagramSocket();
                log(0, "Started socket on local port: " + socket.getLocalPort());
                // Without this timeout, receive would block indefinitely, and the loop could
                // neither count passes nor notice stop().
                socket.setSoTimeout(SOCKET_TIMEOUT);
                stat = true;
            } catch (SocketException socketException) {
                log(0, "Could not open socket. Error:" + socketException.getMessage());
            }

        } catch (UnknownHostException ex) {
            log(0, "Could not resolve host: " + params.serverAdress + " Error:" + ex.getMessage());
        }
        return stat;
    }

    /**
     * Validates one frame for the given node mode and, if it is accepted, answers it by message
     * type. A reply is built in data, whose first byte is a status and whose length j includes
     * that byte, and is sent through the transmission layer; a failed send turns the result into
     * ERROR. Returns CONNECT or DISCONNECT for session changes, ERROR for fatal problems,
     * INVALID_FRAME when the frame check fails, and OK otherwise.
     */
    private IPACS_RESULT processIpacsFrames(IpacsDataPacket packet, IpacsProtocolConstants.NODE_MODE nodeMode) {
        IPACS_RESULT result = IPACS_RESULT.OK;
        int mt;
        int idx, j;
        // A fresh zeroed reply buffer on every call, so any byte a handler does not write goes out
        // as 0.
        byte[] data = new byte[16416];
        // Scratch body for the extended alarm type record.
        byte[] tmpData = new byte[16416];
        int i, k, tmp;
        int fseq;
        boolean stat;
        int reqMode;
        int mStat;
        String str;
        int eventType = 0;
        byte[] buff;
        int dataSize;
        int messageSize;

        buff = packet.getData();
        dataSize = packet.getDataLength();
        // Two less than the datagram length; only the redirection handler uses it, as the end
        // bound for record unpacking and for the byte dump.
        messageSize = packet.getLength() - 2;   // Remove two byte offset.
        // Frames rejected here get no reply at all.
        stat = ipacsTcl.checkReceivedFrame(packet, nodeMode);
        if (stat) {

            // Header fields: the message type is byte 12 and the frame sequence comes from bytes 9
            // and 10 with byte 9 as the high byte, so 0x01 and 0x02 give 258. Request data starts
            // at byte 13.
            mt = IpacsProtocolRoutines.btoi(buff[12]);
            fseq = IpacsProtocolRoutines.btoi(buff[9]);
            fseq <<= 8;
            fseq |= IpacsProtocolRoutines.btoi(buff[10]);

            log(2, "Received frame from: " + rxPacket.getAddress() + " port: " + rxPacket.getPort() + " Message type: " + mt + " Fseq: " + fseq);

            // Branch on message type.
            switch (mt) {

                case 11:   // Connection request. Client wants to connect to us.
                    log(1, "Connection request from: " + rxPacket.getAddress()
                            + " Frame length: " + rxPacket.getLength() + " Data[13]: " + IpacsProtocolRoutines.btoi(buff[13])
                            + " Data[14]: " + IpacsProtocolRoutines.btoi(buff[14]));
                    if (dataSize >= 2) {
                        // Reply at once, then check the Master capability bit.
                        stat = ipacsTcl.prepAndSendReplyToMaster(11, 3, 2, 0, 0);
                        if (stat) {
                            // if node has master capabilities, assume it will be server and thus advance to connection state.
                            if ((buff[13] & 1) > 0) {
                                log(0, "Connected to IPACS master at adress: " + rxPacket.getAddress() + " port: " + rxPacket.getPort());
                                result = IPACS_RESULT.CONNECT;
                            } else {
                                log(0, "Error: connection request from: " + rxPacket.getAddress() + ", but node has no Master capabilities. Terminating session."
                                        + " Frame length: " + rxPacket.getLength() + " Data[13]: " + IpacsProtocolRoutines.btoi(buff[13])
                                        + " Data[14]: " + IpacsProtocolRoutines.btoi(buff[14]));
                                result = IPACS_RESULT.ERROR;
                            }
                        } else {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        // Bail out: Send Too few data bytes.
                        ipacsTcl.prepAndSendReplyToMaster(246);
                        log(0, "Error: Too few databytes[" + dataSize + "] from node: "
                                + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                case 12:    // Disconnection_RQ
                    log(1, "Disconnection request from: " + rxPacket.getAddress());
                    // DISCONNECT is returned only when the reply could be prepared; the state
                    // machine then runs the session down.
                    stat = ipacsTcl.prepAndSendReplyToMaster(254);
                    if (stat) {
                        log(0, "Disconnected from IPACS master at address: " + rxPacket.getAddress());
                        result = IPACS_RESULT.DISCONNECT;
                    } else {
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                case 13:   // Auth Logon
                    log(1, "Auth logon request from: " + rxPacket.getAddress());
                    if (dataSize >= 1) {
                        // The requested level comes from byte 25, capped at 9 before it indexes
                        // AUTH_LOGON_PASS; for example, 12 becomes 9. The password characters
                        // start at byte 13.
                        idx = 25;
                        tmp = IpacsProtocolRoutines.btoi(buff[idx]);
                        if (tmp > 9) {
                            tmp = 9;
                        }
                        i = 0;
                        idx = 13;
                        stat = true;
                        // Check against stored password.
                        while ((tmp > 0) && (i < 12) && stat && (i < IpacsProtocolConstants.AUTH_LOGON_PASS[tmp].length())) {
                            if (IpacsProtocolConstants.AUTH_LOGON_PASS[tmp].charAt(i) != (char) buff[idx + i]) {
                                stat = false;
                            }
                            i++;
                        }

                        if (stat) {
                            log(1, "Auth logon at level: " + tmp + " succeded.");
                            // Status 0 on success and 1 on failure; the auth level changes only on
                            // success, and config requests need level 6 or more.
                            data[0] = 0;
                            ipacsTcl.setSlaveAuthLevel(tmp);
                        } else {
                            log(0, "Auth logon at level: " + tmp + " failed!");
                            data[0] = 1;
                        }
                        j = 1;
                        // A one-byte payload: just the status.
                        stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                        if (!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        // Bail out: Send Too few data bytes.
                        ipacsTcl.prepAndSendReplyToMaster(246);
                        log(0, "Error: Too few databytes[" + dataSize + "] from node: "
                                + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                case 14:  // Session Control
                    log(1, "Session control request from: " + rxPacket.getAddress());

                    if (dataSize >= 1) {
                        // Byte 13 selects the parameter and byte 14 carries its value. The reply
                        // status starts at 0 and becomes 1 for an unknown parameter or 2 for a
                        // refused value.
                        reqMode = IpacsProtocolRoutines.btoi(buff[13]);
                        tmp = IpacsProtocolRoutines.btoi(buff[14]);
                        data[0] = 0;
                        j = 1;

                        log(1, "Session control request from Master. Parameter: " + reqMode + ", value: " + tmp);
                        switch (reqMode) {
                            case 1: // Passive poll timer
                                log(1, "Session control: setting passive poll timer to: " + tmp);
                                // Stored in milliseconds; CONNECTION converts it back to passes at
                                // its next reload, so a value of 20 gives a poll interval of about
                                // 20 passes.
                                ipacsTcl.setSlavePassivePollReload(tmp * 1000);
                                break;

                            case 2: // Session timeout period
                                log(1, "Session control: setting session timeout to: " + tmp);
                                // Also stored in milliseconds; it takes effect the next time an
                                // accepted request reloads the session countdown.
                                ipacsTcl.setSlaveSessionTimeoutReload(tmp * 1000);
                                break;

                            case 3: // Resource profile
                                // Only resource profile 0 is accepted; any other value is refused
                                // with status 2 and nothing changes.
                                if (tmp > 0) {
                                    log(0, "Session control: Error, invalid resource profile setting requested: " + tmp);
                                    data[0] = 2;
                                } else {
                                    log(1, "Session control: setting resource profile to: " + tmp);
                                }
                                break;

                            case 4: // Security profile
                                // Same rule as the resource profile: only 0 is accepted.
                                if (tmp > 0) {
                                    log(0, "Session control: Error, invalid security profile setting requested: " + tmp);
                                    data[0] = 2;
                                } else {
                                    log(1, "Session control: setting security profile to: " + tmp);
                                }
                                break;

                            case 5: // Encryption mode
                                // Modes 0 to 5 are accepted. This parameter sends its own reply,
                                // and for an accepted mode the reply is prepared before
                                // setNodeEncryptionMode is called; the shared reply below skips
                                // reqMode 5, so exactly one reply is sent.
                                if (tmp > 5) {
                                    // Invalid setting.
                                    log(0, "Session control: Error, invalid encryption mode setting requested: " + tmp);
                                    data[0] = 2;
                                    // Prepare reply.
                                    stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                                    if (!stat) {
                                        result = IPACS_RESULT.ERROR;
                                    }
                                } else {
                                    log(1, "Session control: setting node encryption mode to: " + tmp);
                                    // Prepare reply.
                                    stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                                    if (!stat) {
                                        result = IPACS_RESULT.ERROR;
                                    }
                                    // Change encryption mode.
                                    ipacsTcl.setNodeEncryptionMode(tmp);
                                }
                                break;

                            case 52: // Interruption mode
                                // Accepted and logged only; nothing is stored.
                                log(1, "Session control: setting interruption mode to: " + tmp);
                                break;

                            default:
                                // Unknown parameter: status 1 and nothing changes.
                                data[0] = 1;
                                break;
                        }

                        // Prepare reply (except for ENC_MODE, since its handled above).
                        if (reqMode != 5) {
                            stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                            if (!stat) {
                                result = IPACS_RESULT.ERROR;
                            }
                        }
                    } else {
                        // Bail out: Send Too few data bytes.
                        ipacsTcl.prepAndSendReplyToMaster(246);
                        log(0, "Error: Too few databytes[" + dataSize + "] from node: "
                                + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                case 20: // Ping rq.
                    log(0, "Ping request from: " + rxPacket.getAddress());

                    // prepare reply.
                    stat = ipacsTcl.prepAndSendReplyToMaster(254);
                    if (!stat) {
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                case 22: // General info
                    // Byte 13 selects which fixed block is returned; each case sets j to 1 plus
                    // the bytes it adds, so node info sends 13 bytes and master channel info sends
                    // 6.
                    reqMode = IpacsProtocolRoutines.btoi(buff[13]);
                    log(1, "General info request type: " + reqMode + " from: " + rxPacket.getAddress());
                    if (dataSize >= 1) {
                        data[0] = 0;
                        j = 1;
                        switch (reqMode) {
                            case 0: // Node info
                                data[1] = 5;
                                data[2] = 1;
                                data[3] = 5;
                                data[4] = 1;
                                data[5] = 0;
                                data[6] = 2;
                                data[7] = 1;
                                data[8] = 1;
                                data[9] = 2;
                                data[10] = 4;
                                data[11] = 0;
                                data[12] = 8;
                                j = 13;
                                break;

                            // Subtypes 1 and 2 each add one zero byte, giving a two-byte reply.
                            case 1: // Main AC 1 info
                                data[1] = 0;
                                j++;
                                break;

                            case 2: // Main AC 2 info
                                data[1] = 0;
                                j++;
                                break;

                            case 11: // Master channel info
                                data[1] = 13; // master_out;
                                data[2] = 40; // master_in;
                                data[3] = 5; // slave_out;
                                data[4] = 1; // slave_in;
                                data[5] = 20; // op_tout;
                                j += 5;
                                break;

                            case 20: // Time zone parameters
                                // Seven fixed bytes follow the status; the -16 is stored as the
                                // byte 0xF0.
                                data[1] = 1;
                                data[2] = 0;
                                data[3] = 2;
                                data[4] = 0;
                                data[5] = -16;
                                data[6] = 0;
                                data[7] = 0;
                                j += 7;
                                break;

                            case 21: // Extended resource statements
                                data[1] = 2;
                                j++;
                                break;

                            default:
                                // Nack
                                data[0] = 1;
                                break;
                        }
                        // Send reply.
                        stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                        if (!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        // Bail out: Send Too few data bytes.
                        ipacsTcl.prepAndSendReplyToMaster(246);
                        log(0, "Error: Too few databytes[" + dataSize + "] from node: "
                                + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                case 23: // Time & Date
                    log(1, "Time and date request from: " + rxPacket.getAddress());
                    if (dataSize >= 1) {
                        // Subtype 0 means the master is sending its time, which is only logged and
                        // answered with status 0. Subtype 1 returns eight fixed bytes, and any
                        // other subtype gets status 1.
                        reqMode = IpacsProtocolRoutines.btoi(buff[13]);
                        data[0] = 0;
                        j = 1;
                        switch (reqMode) {
                            case 0:
                                // Fields read: hours at 14, minutes at 15, seconds at 16, year
                                // from byte 17 (high) and byte 18, then month at 19, day at 20 and
                                // day of week at 21; for example, year bytes 0x01 and 0x2C give
                                // 300.
                                str = "Hours: " + IpacsProtocolRoutines.btoi(buff[14]);
                                str += " Minutes: " + IpacsProtocolRoutines.btoi(buff[15]);
                                str += " Seconds: " + IpacsProtocolRoutines.btoi(buff[16]);
                                tmp = IpacsProtocolRoutines.btoi(buff[17]);
                                tmp <<= 8;
                                tmp = tmp + IpacsProtocolRoutines.btoi(buff[18]);
                                str += " Year: " + tmp;
                                tmp = IpacsProtocolRoutines.btoi(buff[19]);
                                str += " Month: " + tmp;
                                tmp = IpacsProtocolRoutines.btoi(buff[20]);
                                str += " Day: " + tmp;
                                tmp = IpacsProtocolRoutines.btoi(buff[21]);
                                str += " Day of week: " + tmp;
                                log(1, "Received time and date info: " + str);
                                break;

                            case 1: // Return date and time.
                                data[1] = 13;
                                data[2] = 30;
                                data[3] = 20;
                                data[4] = 20;
                                data[5] = 13;
                                data[6] = 2;
                                data[7] = 20;
                                data[8] = 2;
                                j = 9;
                                break;

                            default:
                                data[0] = 1;
                                break;
                        }
                        // Send reply.
                        stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                        if (!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        // Bail out: Send Too few data bytes.
                        data[0] = 3;   // Too few args
                        j = 1;
                        stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                        log(0, "Error: Too few databytes[" + dataSize + "] from node: "
                                + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                case 30:   // Alarm event
                    log(1, "Alarm event request from: " + rxPacket.getAddress() + " Frame length: " + rxPacket.getLength()
                            + " Data[13]: " + IpacsProtocolRoutines.btoi(buff[13])
                            + " Data[14]: " + IpacsProtocolRoutines.btoi(buff[14]));
                    if (dataSize >= 1) {
                        // Sub-commands 0 and 1 read the next alarm event.
                        reqMode = IpacsProtocolRoutines.btoi(buff[13]);
                        // Status 2 with length 1 is the no-more-data reply; it is left as is when
                        // no events remain or the sub-command is invalid.
                        data[0] = 2;
                        j = 1;
                        if ((reqMode == 0) || (reqMode == 1)) {
                            // Each event decrements the counter, so with its initial value of 1
                            // only the first read gets one. An event reply is the status byte, two
                            // type bytes, the records, and a terminating 0.
                            if (alarmEventCtr > 0) {
                                j = 3;
                                alarmEventCtr--;
                                if (params.randomizeAlarmType) {
                                    // Select by random.
                                    eventType = IpacsProtocolConstants.ALARMTYPE_VALUES[(int) (Math.random() * IpacsProtocolConstants.ALARMTYPE_VALUES.length)];
                                } else {
                                    // Use selected.
                                    eventType = params.alarmType;
                                }
                                // Types 49, 50 and 54 are sent as categorized events with status
                                // 1; all other types use status 0.
                                if ((eventType == 49) || (eventType == 50) || (eventType == 54)) {
                                    data[0] = (byte) 1; // Categorized event.
                                } else {
                                    data[0] = (byte) 0;
                                }
                                // Extended event types are sent as a record.
                                if (eventType >= 16640) {
                                    // Set pseudo values for extension field.
                                    data[1] = (byte) 0xFF;
                                    data[2] = (byte) 0xFF;
                                    // The real type travels in record 18 as 0x01 followed by its
                                    // high and low bytes, e.g. 16640 gives 0x01 0x41 0x00, while
                                    // bytes 1 and 2 hold 0xFF 0xFF; the value packRecordArray
                                    // returns advances j.
                                    tmpData[0] = (byte) 0x01;
                                    tmpData[1] = (byte) ((eventType >> 8) & 0xff);
                                    tmpData[2] = (byte) (eventType & 0xff);
                                    j += IpacsProtocolRoutines.packRecordArray(18, tmpData, data, j, 3);
                                } else {
                                    // Types below 16640 fit the two type bytes directly, high byte
                                    // first; for example, 49 gives 0x00 0x31.
                                    data[1] = (byte) ((eventType >> 8) & 0xff);
                                    data[2] = (byte) (eventType & 0xff);
                                }
                                // Set event code.
                                j += IpacsProtocolRoutines.packRecordString(1, Long.toString(alarmCode), data, j, false);
                                // Pack some sensible alarm data (just a sub-set...):
                                if (data[0] == (byte) 1) {
                                    // Categorized.
                                    j += IpacsProtocolRoutines.packRecordInt(2, 2, 4, data, j);

                                    if ((eventType != 49) && (eventType != 50) && (eventType != 54)) {
                                        j += IpacsProtocolRoutines.packRecordInt(6, 3, 1122867, data, j);
                                        j += IpacsProtocolRoutines.packRecordInt(7, 1, 80, data, j);
                                        j += IpacsProtocolRoutines.packRecordInt(8, 3, 66051, data, j);
                                    } else {
                                        // For the categorized types, record 3 with value 1280
                                        // follows, then record 4 with value 10 for types 49 and
                                        // 50, or record 5 with value 25 for type 54.
                                        j += IpacsProtocolRoutines.packRecordInt(3, 3, 1280, data, j);
                                        if ((eventType != 49) && (eventType != 50)) {
                                            j += IpacsProtocolRoutines.packRecordInt(5, 2, 25, data, j);
                                        } else {
                                            j += IpacsProtocolRoutines.packRecordInt(4, 2, 10, data, j);
                                        }
                                    }
                                } else if (eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[26]) {
                                    // Not categorized: just send some dummy data.
                                    j += IpacsProtocolRoutines.pack3Ints(10, 55, 10, 0, data, j);
                                }
                                // Set terminator byte.
                                data[j++] = 0;
                                alarmEventSentWaitForAck = true;
                                log(0, "Sending alarm type: " + IpacsProtocolRoutines.getEventDescription(eventType) + " to Master at: "
                                        + serverAddress);
                            } else {
                                // No more data.
                                log(1, "Sending No More Data to Master at: " + serverAddress);
                            }
                        } else {
                            // An unknown sub-command still gets a reply: the default no-more-data
                            // status.
                            log(0, "Invalid alarm event request sub-command: " + reqMode
                                    + " from Master at: " + serverAddress + " Sending No More Data.");
                        }
                        // Send reply.
                        stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                        if (!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        // Bail out: Send Too few data bytes.
                        ipacsTcl.prepAndSendReplyToMaster(246);
                        log(0, "Error: Too few databytes[" + dataSize + "] from node: "
                                + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                case 35:    // Voice session
                    log(1, "Voice session request from: " + rxPacket.getAddress());

                    if (dataSize >= 3) {
                        // Needs three data bytes: the sub-command is at 13, and for callback
                        // requests the mode is at 14 and the timer at 15. Mode 2 also logs bytes
                        // 16 to 18; when bit 7 of byte 18 is set it logs the flag byte at 19, and
                        // it logs a ring count at 20 if bit 0 of that flag byte is set.
                        tmp = IpacsProtocolRoutines.btoi(buff[13]);
                        if (tmp == 1) {
                            // Set callback mode.
                            tmp = IpacsProtocolRoutines.btoi(buff[14]);
                            log(0, "Received callback session request from: " + rxPacket.getAddress() + ", initiating callback.");
                            log(0, "Callback mode: " + tmp + " callback timer: " + IpacsProtocolRoutines.btoi(buff[15]));
                            if (tmp == 0) {
                                log(0, "Disabling callback mode.");
                            } else if (tmp == 1) {
                                log(0, "Using default callback mode parameters.");
                            } else if (tmp == 2) {
                                str = "";
                                // Check for extended parameters.
                                if ((IpacsProtocolRoutines.btoi(buff[18]) & (1 << 7)) > 0) {
                                    // Extended parameters exist.
                                    i = IpacsProtocolRoutines.btoi(buff[19]);
                                    str = " Extended parameter flags: " + i;
                                    // Check for ring count parameter.
                                    if ((i & 1) > 0) {
                                        // Ring count exists.
                                        i = IpacsProtocolRoutines.btoi(buff[20]);
                                        str += " Ring count value: " + i;
                                    }
                                }
                                log(0, "Using specific callback mode parameters. Voice connection time: " + IpacsProtocolRoutines.btoi(buff[16])
                                        + " Control flags 1: " + IpacsProtocolRoutines.btoi(buff[17])
                                        + " Control flags 2: " + IpacsProtocolRoutines.btoi(buff[18]) + str);
                            } else {
                                log(0, "Received invalid callback mode parameter: " + tmp);
                            }
                        } else {
                            log(0, "Received voice session request type: " + tmp + " from: " + rxPacket.getAddress());
                        }
                        // Send reply.
                        stat = ipacsTcl.prepAndSendReplyToMaster(243, 1, 0, 0, 0);
                        if (!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        // Bail out: Send Too few data bytes.
                        ipacsTcl.prepAndSendReplyToMaster(246);
                        log(0, "Error: Too few databytes[" + dataSize + "] from node: "
                                + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                case 37:    // Redirection
                    log(1, "Redirection request from: " + rxPacket.getAddress());
                    if (dataSize >= 1) {
                        j = 1;
                        data[0] = 0;
                        // Sub-commands 0 and 1 are only logged; 2 decodes records from byte 14 up
                        // to messageSize; any other value gets status 2.
                        reqMode = IpacsProtocolRoutines.btoi(buff[13]);
                        if (reqMode == 0) {
                            log(0, "Redirection request: Next Receiver.");
                        } else if (reqMode == 1) {
                            log(0, "Redirection request: Night mode.");
                        } else if (reqMode == 2) {
                            log(0, "Redirection request: Redirection to specific CCE.");
                            str = IpacsProtocolRoutines.unpackRecordsToString(buff, 14, messageSize);
                            // A null result makes the handler dump every message byte to the log
                            // and answer with status 3, but result stays OK, unlike the
                            // too-few-bytes path below.
                            if (str == null) {
                                log(0, "Error: Received redirection to specific CCE but too few data bytes: "
                                        + dataSize + " received from node: " + rxPacket.getAddress() + " for consistent unpacking of records. Bailing out.");
                                str = "";
                                for (i = 0; i < messageSize; i++) {
                                    str += IpacsProtocolRoutines.btoi(buff[i]) + " ";
                                }
                                log(0, "Total message size is: " + messageSize + " Data in buffer is: " + str);
                                data[0] = 3;    // Too few args.
                            } else {
                                log(0, "Specific CCE parameters: " + str + " from node: " + rxPacket.getAddress());
                            }
                        } else {
                            data[0] = 2;
                            log(0, "Redirection request error. Invalid redirection sub command: " + reqMode);
                        }

                        // Send reply.
                        stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                        if (!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        // Bail out: Send Too few data bytes.
                        data[0] = 3;   // Too few args
                        j = 1;
                        stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                        log(0, "Error: Too few databytes[" + dataSize + "] from node: "
                                + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                case 60:    // Node Config info
                case 61:    // Config read
                case 62:    // Config write
                case 67:    // Reset
                case 68:    // FF Calc
                case 69:
                    // All config-type messages share this auth check: below level 6 the reply is
                    // NOT_LOGGED_ON and nothing is read. Message type 69 passes the check but
                    // falls to the inner default and is answered NOT_IMPLEMENTED.
                    if (ipacsTcl.getSlaveAuthLevel() >= 6) {
                        // Get passback parameters:
                        int area = IpacsProtocolRoutines.btoi(buff[13]);
                        int memAddr = IpacsProtocolRoutines.btoi(buff[14]);
                        memAddr <<= 8;
                        memAddr |= IpacsProtocolRoutines.btoi(buff[15]);
                        memAddr <<= 8;
                        memAddr |= IpacsProtocolRoutines.btoi(buff[16]);
                        memAddr <<= 8;
                        memAddr |= IpacsProtocolRoutines.btoi(buff[17]);
                        int ctr16 = IpacsProtocolRoutines.btoi(buff[18]);
                        ctr16 <<= 8;
                        ctr16 = ctr16 + IpacsProtocolRoutines.btoi(buff[19]);
                        switch (mt) {
                            case 60:
                                log(0, "Config info request from: " + rxPacket.getAddress());
                                // Status 1 unless byte 13 names a known area: 1 for EEPROM, 2 for
                                // data flash. A known area adds the chip type byte and the size
                                // given to itobBuff with width 4, so j becomes 6 and the status 0.
                                data[0] = 1;
                                j = 1;
                                tmp = IpacsProtocolRoutines.btoi(buff[13]);
                                switch (tmp) {
                                    case 1:
                                        // EEPROM
                                        data[1] = (byte) nvm.EEPROM_CHIP_TYPE;
                                        IpacsProtocolRoutines.itobBuff(data, 2, nvm.EEPROM_SIZE, 4);
                                        j += 5;
                                        break;

                                    case 2:
                                        // Data Flash1
                                        data[1] = (byte) nvm.DATA_FLASH1_CHIP_TYPE;
                                        IpacsProtocolRoutines.itobBuff(data, 2, nvm.DATA_FLASH1_SIZE, 4);
                                        j += 5;
                                        break;

                                    default:
                                        break;
                                }
                                if (j > 1) {
                                    data[0] = 0;
                                }
                                stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                                if (!stat) {
                                    result = IPACS_RESULT.ERROR;
                                }
                                break;

                            case 61:
                                log(0, "Config read request. Area: " + area + " Start address: " + memAddr + " Read count: " + ctr16);
                                mStat = 0;
                                // A count above the transmission layer's maximum is refused before
                                // any byte is copied, and only areas 1 and 2 can be read.
                                if (ctr16 > ipacsTcl.getMaxDataRWsize()) {
                                    mStat = 128;
                                } // Read is OK
                                else if ((area == 1) || (area == 2)) {
                                    // Started to read data.
                                    for (i = 0; (i < ctr16) && (mStat == 0); i++) {
                                        if (area == 1) {
                                            if (isInArea(memAddr + i, nvm.EEPROM_SIZE)) {
                                                data[1 + i] = nvm.eeprom[memAddr + i];
                                            } else {
                                                log(0, "Config read: Error: read request outside EEPROM area. Address: " + (memAddr + i));
                                                mStat = 128;
                                            }
                                        } else if (area == 2) {
                                            if (isInArea(memAddr + i, nvm.DATA_FLASH1_SIZE)) {
                                                data[1 + i] = nvm.flash1[memAddr + i];
                                            } else {
                                                log(0, "Config read: Error: read request outside Data Flash1 area. Address: " + (memAddr + i));
                                                mStat = 128;
                                            }
                                        }
                                    }
                                } else {
                                    // Invalid
                                    mStat = 128;
                                }
                                // Pack reply.
                                data[0] = 0;
                                // A good read replies with status 0 plus the count bytes, so j is
                                // count + 1. A failed read replies with status 1 and error code
                                // 128 only, and drops any bytes already copied.
                                j = ctr16 + 1;
                                if (mStat > 0) {
                                    // Report error.
                                    j = 2;
                                    data[0] = 1;
                                    data[1] = (byte) mStat;
                                    log(0, "Config read failed. Error code: " + mStat);
                                }
                                // Send reply.
                                stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                                if (!stat) {
                                    result = IPACS_RESULT.ERROR;
                                }
                                break;

                            case 62:
                                log(0, "Config write request. Area: " + area + " Start address: " + memAddr + " Write count: " + ctr16);
                                mStat = 0;
                                // Write flags are bytes 20 and 21, and the data to write begins at
                                // byte 29.
                                int wrFlags1 = IpacsProtocolRoutines.btoi(buff[20]);
                                int wrFlags2 = IpacsProtocolRoutines.btoi(buff[21]);
                                // Check for fillchar option:
                                if ((wrFlags1 & 8) > 0) {
                                    // Bit 3 of the first flag byte appends fill bytes, with the
                                    // count from bytes 22 and 23 and the value from byte 24. They
                                    // are written into the received frame right after the data and
                                    // added to the count, so one write covers both; e.g. 4 data
                                    // bytes plus a fill count of 3 set buff[33..35] and write 7
                                    // bytes.
                                    int fillCtr16 = IpacsProtocolRoutines.btoiBuff(buff, 22, 2);
                                    int fillChar = IpacsProtocolRoutines.btoi(buff[24]);
                                    log(0, "Fillchar enabled. Address: " + memAddr + " Ctr16: " + ctr16 + "FillCtr: " + fillCtr16 + " Fill char value: " + fillChar);
                                    // Ok to pre-fill:
                                    if ((fillCtr16 + ctr16) <= ipacsTcl.getMaxDataRWsize()) {
                                        for (i = 0; i < fillCtr16; i++) {
                                            buff[29 + ctr16 + i] = (byte) fillChar;
                                        }
                                        ctr16 += fillCtr16;
                                    } else {
                                        // Too long once the fill is added: area 0 forces error 128
                                        // below, so nothing is written.
                                        area = 0;
                                        log(0, "Fillchar error: Address: " + memAddr + " ctr16: " + ctr16 + " fillCtr16: " + fillCtr16 + " fillChar: " + fillChar);
                                    }
                                }
                                // cfgWriteAndVerify treats area 1 as EEPROM and any other nonzero
                                // area as data flash.
                                if ((area != 0) && (ctr16 <= ipacsTcl.getMaxDataRWsize())) {
                                    // Write is OK.
                                    // Write it.
                                    log(0, "Config write: " + ctr16 + " byte(s) to area: " + area + " address: " + memAddr
                                            + " wrFlags1: " + wrFlags1 + " wrFlags2: " + wrFlags2);
                                    for (i = 0; i < ctr16; i++) {
                                        log(2, "Config write: Address: " + (memAddr + i)
                                                + " Data: " + IpacsProtocolRoutines.btoi(buff[29 + i]));
                                    }
                                    // Details of a verify error are written into data from index
                                    // 2.
                                    mStat = cfgWriteAndVerify(area, wrFlags1, wrFlags2, memAddr, buff, 29, ctr16, data, 2);
                                } else {
                                    // Invalid
                                    mStat = 128;
                                }
                                // Pack reply.
                                data[0] = 0;
                                // Success replies with status 0 alone. A failure reply is 8 bytes:
                                // status 1, the error code, and six detail bytes that
                                // cfgWriteAndVerify fills for a verify mismatch and that stay 0
                                // otherwise.
                                j = 1;
                                if (mStat > 0) {
                                    // Report error.
                                    j = 8;
                                    data[0] = 1;
                                    data[1] = (byte) mStat;
                                    log(0, "Config write failed. Error code: " + mStat);
                                }
                                // Send reply.
                                stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                                if (!stat) {
                                    result = IPACS_RESULT.ERROR;
                                }
                                break;

                            case 67:
                                log(0, "Reset request from: " + rxPacket.getAddress());
                                // Send reply.
                                stat = ipacsTcl.prepAndSendReplyToMaster(254);
                                if (!stat) {
                                    result = IPACS_RESULT.ERROR;
                                }
                                break;

                            case 68:
                                log(0, "FF Calc request from: " + rxPacket.getAddress());
                                // Reply with the address of the last non-FF byte of the memory
                                // size (4 bytes at 18) below the address (its lowest address when
                                // all is FF); the master then reads up to and including it.
                                byte[] mem = (area == 2) ? nvm.flash1 : nvm.eeprom;
                                // Example: address 100 with size 100 gives k = 0 and starts the
                                // scan at mem[99]; if mem[5..99] are all 0xFF and mem[4] is not,
                                // the reply is 4. Address 0 gives -1, which the scan never touches
                                // and which is sent as four 0xFF bytes.
                                tmp = Math.min(memAddr, mem.length) - 1;
                                k = Math.max(0, memAddr - IpacsProtocolRoutines.btoiBuff(buff, 18, 4));
                                while ((tmp > k) && (mem[tmp] == (byte) 0xFF)) {
                                    tmp--;
                                }
                                // Reply: status 0 and the found address, most significant byte
                                // first.
                                data[0] = 0;
                                data[1] = (byte) ((tmp >> 24) & 0xff);   // MSB.
                                data[2] = (byte) ((tmp >> 16) & 0xff);
                                data[3] = (byte) ((tmp >> 8) & 0xff);
                                data[4] = (byte) (tmp & 0xff);      // LSB.
                                j = 5;
                                // Send reply.
                                stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, j, data);
                                if (!stat) {
                                    result = IPACS_RESULT.ERROR;
                                }
                                break;

                            default:
                                // Unsupported cmds.
                                // Prepare reply.
                                log(0, "Unsupported message type (" + mt + ") from: " + rxPacket.getAddress() + ". Sending NOT_IMPLEMENTED.");
                                stat = ipacsTcl.prepAndSendReplyToMaster(242);
                                if (!stat) {
                                    result = IPACS_RESULT.ERROR;
                                }
                        }
                    } else {
                        // Auth level not high enough.
                        log(0, "Message type (" + mt + ") from: " + rxPacket.getAddress() + " requires Auth Level 6+. Sending NOT_LOGGED_ON.");
                        stat = ipacsTcl.prepAndSendReplyToMaster(241);
                        if (!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    }
                    break;

                default:
                    // Unsupported cmds.
                    // Prepare reply.
                    log(0, "Unsupported message type (" + mt + ") from: " + rxPacket.getAddress() + ". Sending NOT_IMPLEMENTED.");
                    stat = ipacsTcl.prepAndSendReplyToMaster(242);
                    if (!stat) {
                        result = IPACS_RESULT.ERROR;
                    }
                    break;
            }

        } else {
            // The state machine leaves its state and countdown alone for this result, so a damaged
            // frame neither connects nor refreshes the session timeout.
            result = IPACS_RESULT.INVALID_FRAME;
            // Frame damaged or received from unknown host - ignore.
        }
        return result;
    }

    /**
     * Waits up to SOCKET_TIMEOUT for one datagram into inBuff and wraps it in rxPacket. Returns
     * true only for a frame that passes checkValidIpacsFrame; a timeout, a bad frame or an I/O
     * error returns false, and none of them ends the session.
     */
    private boolean receiveFrame() {
        boolean stat = true;
        try {
            DatagramPacket dataPacket = new DatagramPacket(inBuff, inBuff.length);
            socket.receive(dataPacket);
            log(4, "IpacsClientSessionHandler(" + sessionNo + "): Got data. Length = " + dataPacket.getLength()
                    + " Data[12]:" + inBuff[12]);
            // rxPacket is replaced even by a frame that then fails the check; the caller ignores
            // it in that case, because false is returned.
            rxPacket = new IpacsDataPacket(0, dataPacket, 0);
            stat = ipacsTcl.checkValidIpacsFrame(rxPacket);
            if (!stat) {
                log(0, "IpacsClientSessionHandler(" + sessionNo + "): Invalid IPACS data packet received from: " + rxPacket.getAddress().getHostAddress());
            }
        } catch (SocketTimeoutException socketTimeoutException) {
            stat = false;                   // No data.
        } catch (IOException ioException) {
            log(0, "IpacsClientSessionHandler(" + sessionNo + ": Error:" + ioException.getMessage());
            stat = false;
        }
        return stat;
    }

    /**
     * Drains txBuffer until getData returns null. It returns false only when a send throws, which
     * ends the session. With no socket, packets are taken from the queue but not sent.
     */
    private boolean transmitTxBuffer() {
        boolean done = false;
        boolean stat = true;
        IpacsDataPacket txPacket;

        while (!done && stat) {
            txPacket = txBuffer.getData();
            if (txPacket != null) {
                // Only outgoing packets are sent; others are dropped.
                if (txPacket.getDir() == 0) {
                    // Send the frame.
                    try {
                        if (socket != null) {
                            socket.send(txPacket.getDatagramPacket());
                        }
                    } catch (IOException ex) {
                        // No point on retrying if socket is dead.
                        log(0, "Failed to transmit on socket. Error:" + ex.getMessage() + " Bailing out.");
                        stat = false;
                    }
                }
            } else {
                done = true;
            }
        }
        return stat;
    }

    /**
     * Writes ctr bytes from dBuff at srcOffset into the area starting at addr, then optionally
     * reads them back. Bit 2 of opt1 (value 4) enables the write and bit 0 (value 1) the verify;
     * with the write bit clear, verify compares the memory as it already is. Returns 0 on success,
     * 128 when an address falls outside the area, or 64 on the first mismatch, after storing its
     * details in buff from index.
     */
    private int cfgWriteAndVerify(int area, int opt1, int opt2, int addr, byte[] dBuff, int srcOffset, int ctr, byte[] buff, int index) {
        int i, tmp;
        int memAddr = addr;
        int stat = 0;
        if (area == 1) {
            // EEPROM: flash options do not apply.
            opt2 = 0;
        }
        // Enable write of Flash.
        if ((opt2 & 8) > 0) {
            // Enable Flash - Do nothing, since no protection implemented
            // in emulator.
            log(1, "cfgWriteAndVerify(): Disabling Flash write protection.");
        }
        // Erase amounts above 4 are ignored.
        tmp = (opt2 & 7);
        if (tmp > 4) {
            tmp = 0;
        }
        if (tmp > 0) {
            // Erase is only logged, not performed.
            log(1, "cfgWriteAndVerify(): Erasing at addr: " + addr);
        }
        // Write area.
        if ((opt1 & 4) > 0) {
            if (area == 1) {
                // EEPROM
                // Check if we are inside available NVRAM space.
                i = 0;
                // Stops with 128 at the first address outside EEPROM, and bytes before it stay
                // written; for example, addr 1022 and ctr 4 on a 1024-byte EEPROM write two bytes
                // and fail at 1024.
                while ((i < ctr) && (stat == 0)) {
                    if (isInArea(addr + i, nvm.EEPROM_SIZE)) {
                        log(1, "cfgWriteAndVerify(): Writing to EEPROM: address: " + (addr + i) + " data: " + IpacsProtocolRoutines.btoi(dBuff[srcOffset + i]));
                        nvm.eeprom[addr + i] = dBuff[srcOffset + i];
                        i++;
                    } else {
                        // Error.
                        log(0, "cfgWriteAndVerify(): Error: Exceeding EEPROM address space at address: " + (addr + i));
                        stat = 128;
                    }
                }

            } else {
                // Data Flash
                i = 0;
                // The same bound rule for data flash, checked against DATA_FLASH1_SIZE.
                while ((i < ctr) && (stat == 0)) {
                    if (isInArea(addr + i, nvm.DATA_FLASH1_SIZE)) {
                        log(1, "cfgWriteAndVerify(): Writing to Data Flash: address: " + (addr + i) + " data: " + IpacsProtocolRoutines.btoi(dBuff[srcOffset + i]));
                        nvm.flash1[addr + i] = dBuff[srcOffset + i];
                        i++;
                    } else {
                        // Error.
                        log(0, "cfgWriteAndVerify(): Error: Exceeding Data Flash1 address space at address: " + (addr + i));
                        stat = 128;
                    }
                }
            }
        }
        // Disable write of Flash.
        if ((opt2 & 0x10) > 0) {
            // Disable Flash - Do nothing, since no protection implemented
            // in emulator.
            log(1, "cfgWriteAndVerify(): Enabling Flash write protection.");
        }
        // Check return status and issue verify.
        if (stat == 0) {
            if ((opt1 & 1) > 0) {
                // Verify
                i = 0;
                // Only the first mismatch is reported, because setting 64 ends the loop. The
                // details are the address given to itobBuff with width 4 at index, the byte read
                // at index + 4 and the byte expected at index + 5; for example, addr 256 failing
                // at i = 2 reports address 258.
                while ((i < ctr) && (stat == 0)) {
                    if (!isInArea(addr + i, (area == 1) ? nvm.EEPROM_SIZE : nvm.DATA_FLASH1_SIZE)) {
                        log(0, "cfgWriteAndVerify(): Error: Verify outside address space at address: " + (addr + i));
                        stat = 128;
                        break;
                    }
                    if (area == 1) {
                        tmp = IpacsProtocolRoutines.btoi(nvm.eeprom[addr + i]);
                    } else {
                        tmp = IpacsProtocolRoutines.btoi(nvm.flash1[addr + i]);
                    }
                    if (tmp != IpacsProtocolRoutines.btoi(dBuff[srcOffset + i])) {
                        memAddr = memAddr + i;
                        log(0, "cfgWriteAndVerify(): Verify error at address: " + memAddr + ". Data written: "
                                + IpacsProtocolRoutines.btoi(dBuff[srcOffset + i]) + " Data read: " + tmp);
                        buff[index + 4] = (byte) tmp;
                        buff[index + 5] = dBuff[srcOffset + i];
                        IpacsProtocolRoutines.itobBuff(buff, index, memAddr, 4);
                        stat = 64;
                    }
                    i++;
                }
            }
        }
        return stat;
    }

    /**
     * Half-open bound: with size 1024, addresses 0 and 1023 pass while -1 and 1024 fail.
     */
    private static boolean isInArea(int address, int areaSize) {
        return (address >= 0) && (address < areaSize);
    }

    /**
     * Adds the session prefix so each line can be matched to its session; the level is passed
     * through unchanged.
     */
    private void log(int level, String message) {
        logger.log(level, "IpacsClientSessionHandler[" + sessionNo + "]: " + message);
    }

    /**
     * States of processIpacsClientSession: INIT and SESS_INIT each last one pass, and DONE ends
     * the loop.
     */
    private enum IPACS_CLIENT_STATE {

        INIT,       // Initialize client.
        SESS_INIT,  // Initialize session.
        INVITING,   // Inviting known Master node.
        /**
         * Master connected: frames are handled in IPACS_SLAVE mode while the session and poll
         * countdowns run.
         */
        CONNECTION,
        DISCONNECTING,
        /**
         * Clears sessionRunning, so the pass that runs it is the last one.
         */
        DONE
    }

    /**
     * Outcome of processIpacsFrames, which the state machine reads to change state or reload its
     * countdowns.
     */
    private enum IPACS_RESULT {

        OK,
        CONFIG_WRITE,
        ERROR,
        DISCONNECT,
        /**
         * Returned only for a connection request whose byte 13 has bit 0 set, and only once the
         * reply has been prepared.
         */
        CONNECT,
        /**
         * Frame rejected by checkReceivedFrame; no reply was sent.
         */
        INVALID_FRAME
    }

}
