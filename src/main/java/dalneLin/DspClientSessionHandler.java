/*
 * Acts as the slave end of an IPACS session reached over a serial line, answering master requests
 * and simulating IP interface, data channel, SIP registration and SIP call status. Bytes handed to
 * ipacsRxHandler are unescaped into frames and queued in the RX buffer; once the master opens the
 * data channel, a socket handler feeds the same RX buffer. The run loop drives a serial state
 * machine (INIT, INVITING, then CONNECTION or DISCONNECTING) and a nested IP-channel state
 * machine. Each pass takes at most one packet, dispatches it to processIpacsFrames or forwards
 * data channel traffic, then drains the shared TX buffer to the serial port or the socket. Replies
 * are queued into the TX buffer by the transmission control layers, then framed and escaped byte
 * by byte before the client writes them out.
 */
package dalneLin;

import velriLin.IpacsDataPacket;
import velriLin.IpacsLogger;
import velriLin.IpacsMessageBuffer;
import velriLin.IpacsProtocolConstants;
import velriLin.IpacsProtocolRoutines;
import velriLin.IpacsSocketHandler;
import velriLin.IpacsTransmissionControlLayer;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runnable whose run method blocks in the session loop until sessionRunning turns false, either
 * from stop() on another thread or from the loop reaching DONE. ipacsRxHandler is called per
 * serial byte and only fills the RX buffer; everything else runs on the loop's thread, so protocol
 * state and the simulated status fields are touched from that one thread.
 */
public class DspClientSessionHandler implements Runnable{


    /**
     * Identity bytes returned, in this order, as bytes 1 to 12 of the reply to a general info
     * request with mode 0.
     */
    private final int HARDWARE_TYPE_H = 10;
    private final int HARDWARE_TYPE_L = 1;
    private final int PROGRAM_TYPECODE_H = 10;
    private final int PROGRAM_TYPECODE_L = 1;
    private final int PROGRAM_VERSION = 0;
    private final int PROGRAM_SUBVERSION = 0;
    private final int PROGRAM_BUILD = 1;
    private final int PROGRAM_10_YEAR = 20;
    private final int PROGRAM_YEAR = 12;
    private final int PROGRAM_MONTH = 5;
    private final int PROGRAM_10_DAY = 2;
    private final int PROGRAM_DAY = 7;

    /**
     * Channel numbers carried in serial frames and in socket packets: channel 1 is handled by
     * ipacsTcl1 on the serial line, channel 2 by ipacsTcl2 for traffic arriving on the socket, and
     * channel 0 is passed through between serial and socket without protocol handling.
     */
    private final int IPACS_SERIAL_SLAVE_CHANNEL = 1;
    private final int IPACS_IP_SLAVE_CHANNEL = 2;
    private final int IPACS_DATA_CHANNEL = 0; // No IPACS functionality;

    private IpacsLogger logger;
    /**
     * Receives each framed serial output through txData and is told through stopByHandler when run
     * ends.
     */
    private DspClient client;
    /**
     * Serial-line transmission control layer, created once in the constructor and used for INVITE,
     * serial slave requests and data channel forwarding.
     */
    private IpacsTransmissionControlLayer ipacsTcl1;
    /**
     * IP slave transmission control layer; null until the data channel is first opened and
     * replaced on every reopen. It is assigned before dataChannelOpen is set, so the socket branch
     * of the loop, which needs an open data channel, never reaches it while it is null.
     */
    private IpacsTransmissionControlLayer ipacsTcl2;


    private DspClientParameters params;

    /**
     * True from construction until run returns; reported by getActive.
     */
    private boolean active;
    /**
     * Volatile because stop() clears it from another thread; the loop checks it once per pass, so
     * a stop takes effect after the current pass finishes.
     */
    private volatile boolean sessionRunning;
    private final int SOCKET_TIMEOUT = 1000;
    /**
     * Data timeout given to both message buffers; it also converts the master's session timeout
     * reload, in milliseconds, into loop passes, e.g. 30000 / 100 = 300 passes.
     */
    private final int DATA_TIMEOUT = 100;


  // The last packet taken from the RX buffer (serial line or socket input).
    private IpacsDataPacket rxPacket;

    /**
     * Simulated IP interface state reported by Aux VoIP status requests: 0 disabled, 1 set up but
     * not yet ready, 2 ready. The error code is always reported alongside it.
     */
    private int ipInterfaceStatus = 0;
    private int ipInterfaceErrorCode = 0;

  // Where data channel packets received via the serial line are forwarded to
    private InetAddress serverAddress;
    private String serverAddressText;
    private int serverPort;
    /**
     * Package-private flag set only by handleServerAndSocket; it gates forwarding of data channel
     * traffic, handling of socket input and sending of socket-bound TX packets.
     */
    boolean dataChannelOpen = false;

    private IpacsMessageBuffer rxBuffer;  // IPACS packets buffer going into protocol machinery
    private IpacsMessageBuffer txBuffer;  // IPACS packets buffer going out from protocol machinery

    /**
     * Single slot so that opening the data channel again can stop the previous socket handler
     * before a new one replaces it.
     */
    private IpacsSocketHandler socketHandlers[] = new IpacsSocketHandler[1];

    /**
     * Runs the socket handlers; stop() shuts it down and waits up to 15 seconds for them to end.
     */
    private ExecutorService runServer;

    /**
     * Queue capacities for the RX and TX buffers; the serial byte handler and the socket handler
     * both put into the RX buffer, and both transmission control layers put into the TX buffer.
     */
    private final int MAX_RX_QUEUE_SIZE = 10;
    private final int MAX_TX_QUEUE_SIZE = 10;

    private boolean scRxInvflag;	// CE char received;
    private boolean scRxRrflag;	    // receiving a frame
    private int scRxLength;		// raw data length
    /**
     * Reallocated at the start of every frame rather than reused.
     */
    private byte scRxBuff[];					// raw data
    private byte scTxBuff[];				// raw data
    /**
     * Frames longer than this many unescaped bytes are discarded. The TX buffer is about twice as
     * large because escaping can turn each payload byte into two bytes on the line.
     */
    private final int SC_MAX_RX_BUFFER = 16454;
    private final int SC_MAX_TX_BUFFER = 32912;
    /**
     * Write position in scTxBuff; putchar0 resets it to 0 whenever a 0xC0 header byte is written.
     */
    private int scTxBuffPtr;

    /**
     * Accumulates plain text the target prints outside of frames; logged and reset at each
     * newline.
     */
    String debugStr = "     Target:";

    /**
     * Default SIP settings, null until an Aux VoIP default parameters command supplies them; a
     * register-with-defaults command succeeds only when all four are non-null.
     */
    private String defaultSipServer;
    private String defaultSipUser;
    private String defaultSipPasswd;
    private String defaultSipRealm;

    /**
     * Bit 0x01 is set when a ring is detected; a SIP call status request reports the flags once
     * and then clears them, and a new master connection also clears them.
     */
    private int sipCallProgressFlags = 0;

    /**
     * Data channel state: 0 disabled, 2 open, 4 failed with error code 2 when the server host
     * could not be resolved.
     */
    private int dataChannelStatus = 0;
    private int dataChannelErrorCode = 0;
    /**
     * SIP registration state: 0 unregistered, 1 registering, 2 registered, 4 failed with the error
     * code set; sipRegType is 1 for default settings and 2 for explicit settings.
     */
    private int sipRegStatus = 0;
    private int sipRegErrorCode = 0;
    private int sipRegType = 0;

    /**
     * SIP call state: 0 idle or disconnected, 1 connecting, 2 connected or answered, 4 failed. The
     * loop also sets it to 0 when params reports a disconnect.
     */
    private int sipCallStatus = 0;
    private int sipCallErrorCode = 0;

    /**
     * Count status polls while the matching state is 1; on the third poll the state moves to 2.
     * Each is reset by its setup command and by a new master connection.
     */
    private int ipStatCtr;
    private int sipRegCtr;
    private int sipStatCtr;

    /**
     * Reported by a config info request for area 4. The size is 128 * 1024 * 64 = 8388608 bytes,
     * and the reply carries it shifted right by 16, which is 128.
     */
    private final int DATA_FLASH_CHIP_TYPE = 0x43;
    private final int DATA_FLASH_SIZE = 128*1024*64; // bytes

    /**
     * Builds both message buffers, the serial transmission control layer and the thread pool. No
     * I/O starts here: the socket handler only exists once the master opens the data channel, and
     * the session loop only runs when run() is called.
     */
    public DspClientSessionHandler(IpacsLogger logger, DspClient client, DspClientParameters params) {
        this.active = true;
        this.logger = logger;
        this.params = params;
        this.client = client;

        this.rxBuffer = new IpacsMessageBuffer(logger, "RX-buffer", MAX_RX_QUEUE_SIZE, DATA_TIMEOUT);
        this.txBuffer = new IpacsMessageBuffer(logger, "TX-buffer", MAX_TX_QUEUE_SIZE, DATA_TIMEOUT);
        // Allocated once because putchar0 rewinds its pointer at each frame header instead of
        // allocating a new buffer.
        this.scTxBuff = new byte[SC_MAX_TX_BUFFER];
        // Create this instance once only at start!
        this.ipacsTcl1 = new IpacsTransmissionControlLayer(logger, "DspClientSessionHandler:", 1,
                                                    1,
                                                    IPACS_SERIAL_SLAVE_CHANNEL,
                                                    txBuffer);
        runServer = Executors.newCachedThreadPool();

    }

    /**
     * Sets sessionRunning, then blocks in processIpacsClientSession until the loop ends. Only
     * after that does it mark the handler inactive and call client.stopByHandler, so the client
     * learns of the end whether it came from stop() or from a failed send.
     */
    @Override
    public void run() {
        logger.log(0,"DspClientSessionHandler: starting session handler.");

        sessionRunning = true;
        processIpacsClientSession();
        logger.log(0,"DspClientSessionHandler: end of operation..");
        active = false;
        client.stopByHandler();
    }

    /**
     * False only after run has returned; a handler that was never run stays true.
     */
    public boolean getActive() {
        return active;
    }

    /**
     * Clears sessionRunning first so the loop leaves at its next check, then stops any socket
     * handler so it can finish, and only then shuts down the pool and waits up to 15 seconds. A
     * timeout or an interruption is logged and the method returns anyway.
     */
    public void stop() {
        this.sessionRunning = false;
        if (this.socketHandlers[0] != null) {
            this.socketHandlers[0].stop();
        }

        // After shutdown no new socket handler can be started, even if the loop is still finishing
        // a pass.
        runServer.shutdown(); // Disable new tasks from being submitted
        try {
            boolean ended = runServer.awaitTermination(15L, TimeUnit.SECONDS);
            if(ended) {
                logger.log(1, "DspClientSessionHandler: ExecutorService shutdown completed.");
            }
            else
            {
                logger.log(0, "DspClientSessionHandler: Timeout while waiting for termination, shutdown failed!");
            }
        } catch (InterruptedException ex) {
            logger.log(0, "DspClientSessionHandler: Interrupted while waiting for tasks to finish.");
        }
    }



    /**
     * Per-byte receive state machine for the serial framing that transmitTxBuffer produces. 0xC0
     * opens a frame, 0x7D marks the next byte as escaped (XOR 0x20), and 0xC1 closes the frame and
     * hands it on. A closed frame must start with the three-byte serial line ID and a channel
     * byte; the remaining bytes are queued in the RX buffer as a serial-direction packet. For
     * example, 0x7D followed by 0xE0 stores 0xC0.
     */
    public void ipacsRxHandler(byte inDat) {
        int ch = IpacsProtocolRoutines.btoi(inDat);
        logger.log(5,"ipacsRxHandler(): Data: " + ch);
        // Collect plain target debug output outside of frames, one line at a time
        if(ch != 0xC0 && !scRxRrflag) {
            // Byte 10 (line feed) ends a debug line: it is logged at level 1 and the prefix is
            // restored.
            if(ch == 10) {
                logger.log(1, debugStr);
                this.debugStr = "     Target:";
            } else {
                this.debugStr += (char) ch;
            }
        }

        switch(ch) {
            // The escape byte itself is not stored; the flag applies to the next data byte. A 0x7D
            // seen outside a frame still sets the flag, and the next 0xC0 clears it.
            case 0x7d: {	// CE char detected
                scRxInvflag = true;
                return;
            }
            // A 0xC0 in the middle of a frame restarts reception and throws away the partial
            // frame. The previous array was wrapped in a DatagramPacket, which keeps a reference
            // to its array, so a fresh array means the next frame never writes into the array of a
            // packet already passed on.
            case 0xc0: {	// Start of frame detected..
                scRxBuff = new byte[SC_MAX_RX_BUFFER];
                scRxInvflag = false;	// CE char..
                scRxRrflag = true;	// Frame reception in progress
                scRxLength=0;
                return;
            }
            case 0xc1: {	// End of frame detected - process data
                // 0x7D immediately before 0xC1 is treated as a broken frame, and reception waits
                // for the next 0xC0. The escape flag stays set until that 0xC0 clears it.
                if(scRxInvflag) {		// Frame ends with CE char C1!
                    scRxRrflag = false;	// Cancel operation to wait for next C0
                    return;
                }
                // A 0xC1 with no open frame is ignored.
                if(scRxRrflag) {
                    if(scRxLength >= 4) {                    // Serial line ID code and channel
                        //Check whether this is an IPACS over serial frame. If so, get ID code and channel.
                        //If not right serial line ID code, then bail out to try to recover..
                        int serialID = IpacsProtocolRoutines.btoi(scRxBuff[0]);
                        serialID <<= 8;
                        serialID |= IpacsProtocolRoutines.btoi(scRxBuff[1]);
                        serialID <<= 8;
                        serialID |= IpacsProtocolRoutines.btoi(scRxBuff[2]);
                        if(serialID == 0x980163) {
                            int serialChannel = IpacsProtocolRoutines.btoi(scRxBuff[3]);

                            // Strip serial line ID code and channel
                            scRxLength -= 4;
                            for(int i = 0; i < scRxLength; i++) {
                                scRxBuff[i] = scRxBuff[i+4];
                            }
                            DatagramPacket packet = new DatagramPacket(scRxBuff, scRxLength);
                            // Direction 1 marks serial input, and the loop relies on it to tell
                            // these packets from socket input; the channel comes from the frame
                            // header.
                            IpacsDataPacket ipacsPacket = new IpacsDataPacket(1, packet, serialChannel);
                            // Only frames that pass the serial layer's validity check reach the RX
                            // buffer; the rest are logged and discarded.
                            if (ipacsTcl1.checkValidIpacsFrame(ipacsPacket)) {
                                rxBuffer.putData(ipacsPacket);
                            } else {
                                logger.log(0, "ipacsRxHandler(): Invalid IPACS data packet received via serial line.");
                            }
                        } else {
                            logger.log(0, "ipacsRxHandler(): Invalid serial line ID code: " + serialID + ". Skipping message.");
                        }
                    } else {
                        logger.log(0, "ipacsRxHandler(): Way too short IPACS frame received via serial line. Skipping message.");
                    }
                    // Every closed frame, valid or not, returns the receiver to waiting for 0xC0.
                    scRxRrflag = false;	// Cancel operation to wait for next C0
                }
                return;
            }
            default: {		// Data byte received
                // Data bytes outside a frame are not stored; they only appear in the debug text
                // above.
                if(scRxRrflag) {		// Store in input buffer
                    // When the buffer is full the whole frame is abandoned rather than truncated,
                    // and bytes are ignored until the next 0xC0.
                    if(scRxLength < SC_MAX_RX_BUFFER) {	// Buffer ceiling

                        // Undoes the sender's escaping, e.g. 0x5D becomes 0x7D and 0xE1 becomes
                        // 0xC1.
                        if(scRxInvflag) {
                            ch ^= 0x20;
                            scRxInvflag = false;
                        }
                        scRxBuff[scRxLength++] = (byte) ch;
                    } else {
                        logger.log(0,"DspClientSessionHandler: Serial channel buffer overrun. Skipping message.");
                        scRxRrflag = false;	// Cancel operation to wait for next C0
                    }
                }
                break;
            }
        }
    }


    /**
     * Session loop run on the caller's thread. Each pass handles the ring and disconnect flags
     * from params, advances the serial state machine using the frame received in the previous
     * pass, drains the TX buffer, and then receives the next frame. The loop ends when
     * sessionRunning is cleared by stop() or when the serial state reaches DONE after a failed
     * send.
     */
    private void processIpacsClientSession() {
        // IPACS handling initialization
        IPACS_CLIENT_STATE ipacsStateSerial = IPACS_CLIENT_STATE.INIT;
        IPACS_CLIENT_STATE ipacsStateIp = IPACS_CLIENT_STATE.INIT;

        // Counts passes between INVITE messages while the serial line is unconnected.
        int timeoutCounter = 0;

        // Counts passes until an idle IP-channel session is dropped back to INIT; only decremented
        // while the IP sub-state is CONNECTION or DISCONNECTING.
        int sessionTimeoutCounterIp = 0;

        // Stays false in the INIT pass, so the first pass neither transmits nor receives. From
        // INVITING on it is true until DONE.
        boolean communicationStarted = false;

        // Set by receiveFrame at the end of a pass and consumed by the state machine at the start
        // of the next one.
        boolean frameReceived = false;

        IPACS_RESULT result = IPACS_RESULT.OK;

        while(sessionRunning) {
            // Check only for ringing, not for hooked off state!
            if(params.ringFlag) {
                sipCallProgressFlags |= 0x01;
                params.ringFlag = false;
                logger.log(0, "processIpacsClientSession(): Detected RING. Setting RING call progress status.");
            }

            // A disconnect signalled through params moves the simulated call back to status 0,
            // whatever its state was.
            if(params.disconnectFlag) {
                sipCallStatus = 0;
                params.disconnectFlag = false;
                logger.log(0, "processIpacsClientSession(): Detected disconnect. Setting SIP call status to DISCONNECTED.");
            }

            // IPACS serial line channel
            switch(ipacsStateSerial) {
                // Resets the invite timer and drops any pending frame, then moves to INVITING on
                // the next pass.
                case INIT: {
                    timeoutCounter = 0;
                    frameReceived = false;
                    ipacsStateSerial = IPACS_CLIENT_STATE.INVITING;
                    break;
                }
                // Frames are handled in idle-slave mode, so the master gets replies even before
                // connecting; only a CONNECT result changes state, moving the serial side to
                // CONNECTION and the IP sub-state back to INIT.
                case INVITING: {
                    communicationStarted = true;

                    if(frameReceived) {
                        result = processIpacsFrames(rxPacket, IpacsProtocolConstants.NODE_MODE.IPACS_IDLE_SLAVE, ipacsTcl1);

                        if(result == IPACS_RESULT.CONNECT) {
                            ipacsStateSerial = IPACS_CLIENT_STATE.CONNECTION;
                            ipacsStateIp = IPACS_CLIENT_STATE.INIT;
                        }
                        frameReceived = false;
                    }
                    if(ipacsStateSerial == IPACS_CLIENT_STATE.INVITING) {
                        // Check for incoming connection request or go on to send INVITE
                        if(timeoutCounter == 0) {	// Counter timed out. Send INVITE packet
                            timeoutCounter= 10;	// Set time-out value in units of 100 ms.
                            logger.log(0, "DspClientSessionHandler: Sending INVITE on serial line, channel :" + ipacsTcl1.getChannel());
                            boolean stat = ipacsTcl1.prepAndSendUnsolicitedMessage(10,
                                    1,
                                    2,
                                    0, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
                            // A failed INVITE ends the session through the DONE state on the next
                            // pass.
                            if(stat) {	// Success
                                // Do nothing
                            } else {	// Failure
                                ipacsStateSerial = IPACS_CLIENT_STATE.DONE;
                            }
                        } else {
                            timeoutCounter--;
                        }
                    } else {
                        // Connected.. Do nothing
                    }
                    break;
                }
                case CONNECTION: {
                    /* *** Fall through case, DO NOT add break!
                     * CONNECTION and DISCONNECTING are handled alike.
                     */
                }
                case DISCONNECTING: {
                    communicationStarted = true;

                    if(frameReceived) {
                        // Direction 1 packets come from ipacsRxHandler with the channel taken from
                        // the serial frame header; direction 0 packets come from the socket
                        // handler.
                        if(rxPacket.getDir() == 1) {    // Serial input
                            // Handle IPACS channel
                            switch (rxPacket.getSocketNoOrChannel()) {
                                // Data channel frames from the serial line are forwarded to the
                                // configured server unchanged, except that the last two bytes are
                                // left out, as processIpacsFrames also does when computing its
                                // message size. If the data channel is closed they are dropped.
                                case IPACS_DATA_CHANNEL: {
                                    if (dataChannelOpen) {
                                        logger.log(1, "DspClientSessionHandler: Received serial message on data channel:" + rxPacket.getSocketNoOrChannel() + " Forwarding to socket.");
                                        boolean stat = ipacsTcl1.sendFrm(IPACS_DATA_CHANNEL, txBuffer, rxPacket.getData(), rxPacket.getLength() - 2, serverAddress, serverPort);
                                        if (stat) {
                                            // Success, do nothing
                                        } else {
                                            ipacsStateSerial = IPACS_CLIENT_STATE.DONE;
                                        }
                                    } else {
                                        logger.log(0, "DspClientSessionHandler: Received serial message on data channel:" + rxPacket.getSocketNoOrChannel() + " but data channel is not open. Dropping message");
                                    }
                                    break;
                                }
                                // The result is not acted on here, so a disconnect request on the
                                // serial slave channel keeps the serial side in its connected
                                // state.
                                case IPACS_SERIAL_SLAVE_CHANNEL: {
                                    result = processIpacsFrames(rxPacket, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE, ipacsTcl1);
                                    break;
                                }
                                // IP slave channel frames arriving over the serial line are
                                // silently ignored.
                                case IPACS_IP_SLAVE_CHANNEL: {
                                    // Not supported on serial line, do nothing!
                                    break;
                                }
                            }
                        } else if(rxPacket.getDir() == 0) {	// Socket input

                            // Socket input is only handled while the data channel is open;
                            // otherwise it is logged and dropped.
                            if(dataChannelOpen) {
                                // Handle IPACS channel
                                int channel = IpacsProtocolRoutines.btoi(rxPacket.getData()[5]);
                                switch (channel) {
                                    case IPACS_DATA_CHANNEL: {			// Virtual channel
                                        logger.log(1, "DspClientSessionHandler: Received IP message on data channel:" + channel + " Forwarding to serial.");
                                        // Forwards the server's data channel frame to the serial
                                        // side; the first argument is 1 here and 0 on the
                                        // serial-to-socket path, matching the direction codes that
                                        // transmitTxBuffer reads from queued packets.
                                        boolean stat = ipacsTcl1.sendFrm(1, txBuffer, rxPacket.getData(), rxPacket.getLength() - 2, serverAddress, serverPort);
                                        if (stat) {
                                            // Success, do nothing
                                        } else {
                                            ipacsStateSerial = IPACS_CLIENT_STATE.DONE;
                                        }
                                        break;
                                    }
                                    case IPACS_IP_SLAVE_CHANNEL: {
                                        // IP slave sub-state machine, driven only by channel 2
                                        // socket packets and handled by ipacsTcl2, which
                                        // handleServerAndSocket has already created because the
                                        // data channel is open.
                                        switch (ipacsStateIp) {
                                            // INIT falls through into IDLE so that the frame which
                                            // triggered it is handled in this same pass.
                                            case INIT: {
                                                sessionTimeoutCounterIp = 0;
                                                ipacsStateIp = IPACS_CLIENT_STATE.IDLE;
                                                // NO break, means fall through to IDLE!
                                            }
                                            // On CONNECT the idle timer is loaded from the session
                                            // timeout reload, e.g. a 20000 ms reload gives 200
                                            // passes before an inactive session drops back to
                                            // INIT.
                                            case IDLE: { // Receive and process connection requests
                                                result = processIpacsFrames(rxPacket, IpacsProtocolConstants.NODE_MODE.IPACS_IDLE_SLAVE, ipacsTcl2);
                                                if (result == IPACS_RESULT.CONNECT) {
                                                    sessionTimeoutCounterIp = (ipacsTcl2.getSlaveSessionTimeoutReload() / DATA_TIMEOUT);
                                                    ipacsStateIp = IPACS_CLIENT_STATE.CONNECTION;
                                                }
                                                break;
                                            }
                                            // A disconnect or error starts a 30-pass wind-down in
                                            // DISCONNECTING; an OK or config write result reloads
                                            // the session timer. Other results leave the timer
                                            // running.
                                            case CONNECTION:
                                            case DISCONNECTING: {
                                                result = processIpacsFrames(rxPacket, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE, ipacsTcl2);
                                                if (result == IPACS_RESULT.DISCONNECT || result == IPACS_RESULT.ERROR) {
                                                    sessionTimeoutCounterIp = 30;
                                                    ipacsStateIp = IPACS_CLIENT_STATE.DISCONNECTING;
                                                } else if (result == IPACS_RESULT.OK || result == IPACS_RESULT.CONFIG_WRITE) {
                                                    sessionTimeoutCounterIp = (ipacsTcl2.getSlaveSessionTimeoutReload() / DATA_TIMEOUT);
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    } // End case IPACS_IP_SLAVE_CHANNEL
                                } // End inner switch-case

                            } else {
                                logger.log(0, "DspClientSessionHandler: Received IP message but data channel is not open. Dropping message");
                            }
                        }
                    }
                    // Cleared whatever the frame was, so each received packet is handled at most
                    // once.
                    frameReceived = false;

                    // Closing the data channel discards any IP-channel session, so the next
                    // channel 2 frame after reopening starts from INIT.
                    if(!dataChannelOpen) {
                        ipacsStateIp = IPACS_CLIENT_STATE.INIT;
                    }

                    // Runs once per pass even without traffic, which makes the counter a
                    // pass-based timeout. At zero a CONNECTION session logs a timeout and a
                    // DISCONNECTING session ends silently; both return to INIT.
                    if(ipacsStateIp == IPACS_CLIENT_STATE.CONNECTION || ipacsStateIp == IPACS_CLIENT_STATE.DISCONNECTING) {
                        if(sessionTimeoutCounterIp == 0) {
                            if(ipacsStateIp == IPACS_CLIENT_STATE.CONNECTION) {
                               logger.log(0, "IpacsClientSessionHandler: IP channel session timed out.");
                            }
                            ipacsStateIp = IPACS_CLIENT_STATE.INIT;
                        } else {
                            sessionTimeoutCounterIp--;
                        }
                    }
                    break;
                }
                // Ends the loop after this pass; communicationStarted is cleared first, so nothing
                // more is sent or received.
                case DONE: {
                    communicationStarted = false;
                    sessionRunning = false;
                    break;
                }
            } // End Switch(ipacsStateSerial)
            // IPACS TX-buffer handling
            if(communicationStarted) {
                boolean stat = transmitTxBuffer();
                if (stat) {
                    // OK, do nothing..
                } else {
                    ipacsStateSerial = IPACS_CLIENT_STATE.DONE;
                }
            }

            // Receive
            if(communicationStarted && ipacsStateSerial != IPACS_CLIENT_STATE.DONE) {
                frameReceived = receiveFrame();
            }
        } // End while
    }

    /**
     * Sleeps for the given milliseconds; an interruption is logged and swallowed, and the method
     * returns early.
     */
    private void msDelay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            logger.log(0, "DspClientSessionHandler: Error - msDelay() terminated prematurely due to interruption.");
        }
    }

    /**
     * Validates a packet with the given layer and mode, reads the message type at byte 12 and the
     * 16-bit frame sequence at bytes 9 and 10, and answers by queuing a reply through the same
     * layer. The payload starts at byte 13; message_size is the packet length minus 2 and
     * data_size is message_size minus 13, e.g. a 17-byte packet has 2 payload bytes at 13 and 14.
     * Returns CONNECT, DISCONNECT, ERROR when a reply could not be queued or a request was
     * rejected, INVALID_FRAME, or OK.
     */
    private IPACS_RESULT processIpacsFrames(IpacsDataPacket packet, IpacsProtocolConstants.NODE_MODE nodeMode, IpacsTransmissionControlLayer ipacsTcl) {
        IPACS_RESULT result = IPACS_RESULT.OK;
        // Reply payload. Most replies put a status in data[0] (0 success, other values errors)
        // followed by the answer bytes. The array is newly allocated for each call, so bytes not
        // written explicitly are zero.
        byte data[] = new byte[16416];
        int eventType = 0x00;
        final int MAX_RESULT_ARRAY = 10;
        int resultArray[] = new int[MAX_RESULT_ARRAY+1];
        byte buff[] = packet.getData();
        int message_size = packet.getLength()-2;

        int data_size = message_size-13;

        if(ipacsTcl.checkReceivedFrame(packet, nodeMode)) {

            // Multi-byte header fields are big-endian, e.g. 0x01 at byte 9 and 0x02 at byte 10
            // give sequence 258.
            int messageType = ipacsTcl.btoi(buff[12]);
            int incomingFseq = ipacsTcl.btoi(buff[9]);
            incomingFseq <<= 8;
            incomingFseq |= ipacsTcl.btoi(buff[10]);

            logger.log(2, "DspClientSessionHandler: Frame" + ipacsTcl.showSource(rxPacket) +
                    " port: " + rxPacket.getPort() + " Message type: " + messageType + " Fseq: " + incomingFseq);
            switch(messageType) {
                // Needs at least two payload bytes. The acknowledgement is queued before the
                // capability bit is checked, so a request without bit 0x01 is still acknowledged
                // and only then rejected with ERROR. With bit 0x04 also set, byte 14 gives the
                // passive poll period in seconds, e.g. byte 13 = 5 and byte 14 = 3 connect with a
                // 3000 ms poll.
                case 11 : { // Connection request
                    logger.log(1, "DspClientSessionHandler: Connection request" + ipacsTcl.showSource(rxPacket) +
                            " Frame length: " + rxPacket.getLength() + " Data[13]: " + ipacsTcl.btoi(buff[13]) + " Data[14]: " + ipacsTcl.btoi(buff[14]));
                    // Message with less than two data bytes is rejected
                    if(data_size >= 2) {
                        boolean stat = ipacsTcl.prepAndSendReplyToMaster(11, 3, 2, 0, 0);
                        if (!stat) {
                            result = IPACS_RESULT.ERROR;
                            break;
                        }

                        int tmp = ipacsTcl.btoi(buff[13]);
                        // Can this node be connected?
                        if ((tmp & 0x0001) > 0) {
                            logger.log(0, "DspClientSessionHandler: Connected to IPACS master" + ipacsTcl.showSourceAt(rxPacket));
                            // Passive poll period is requested
                            if ((tmp & 0x0004) > 0) {
                                ipacsTcl.setSlavePassivePollReload(ipacsTcl.btoi(buff[14]) * 1000);
                            }
                                result = IPACS_RESULT.CONNECT;
                            // A new connection resets every simulated IP, data channel and SIP
                            // status and counter. sipCallStatus and sipCallErrorCode are not reset
                            // here.
                            ipInterfaceStatus = 0;
                            ipInterfaceErrorCode = 0;
                            dataChannelStatus = 0;
                            dataChannelErrorCode = 0;
                            sipRegStatus = 0;
                            sipRegErrorCode = 0;
                            sipRegType = 0;
                            sipCallProgressFlags = 0;
                            ipStatCtr = 0;
                            sipRegCtr = 0;
                            sipStatCtr = 0;
                        } else {
                            logger.log(0, "DspClientSessionHandler: Error: connection request" + ipacsTcl.showSource(rxPacket) +
                                    ", but node has no Master capabilities. Terminating session. Frame length: " + rxPacket.getLength() +
                                    " Data[13]: " + ipacsTcl.btoi(buff[13]) + " Data[14]: " + ipacsTcl.btoi(buff[14]));
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        // Short requests are answered with reply code 246 and end with ERROR; a
                        // failure to queue that reply is not checked.
                        ipacsTcl.prepAndSendReplyToMaster(246);
                        logger.log(0,"DspClientSessionHandler: Error: Too few databytes[" + data_size + "]" + ipacsTcl.showSource(rxPacket) + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;
                }
                case 12 : { // Disconnection request
                    logger.log(1,"DspClientSessionHandler: Disconnection request" + ipacsTcl.showSource(rxPacket));

                    // DISCONNECT is returned only when the reply could be queued; otherwise the
                    // result is ERROR, which the IP sub-state machine treats the same way.
                    boolean stat = ipacsTcl.prepAndSendReplyToMaster(254);
                    if(stat) {
                        logger.log(0,"DspClientSessionHandler: Disconnected from IPACS master" + ipacsTcl.showSourceAt(rxPacket));
                        result = IPACS_RESULT.DISCONNECT;
                    } else {
                        result = IPACS_RESULT.ERROR;
                    }
                    break;
                }
                case 13 : { // Auth logon request
                    logger.log(0,"DspClientSessionHandler: Auth logon request" + ipacsTcl.showSource(rxPacket));

                    // The 12-byte password starts at payload byte 13 and the requested level is at
                    // byte 25, the byte right after it, which authLogon also reads. A match grants
                    // that level to the layer; the reply carries a single status byte, 0 or 1.
                    int status = authLogon(buff, 13);
                    if(status == 0) {
                        ipacsTcl.setSlaveAuthLevel(ipacsTcl.btoi(buff[25]));

                        data[0] = 0;
                        logger.log(0, "DspClientSessionHandler: Auth logon at level " + ipacsTcl.getSlaveAuthLevel() + " succeeded.");
                    } else {
                        data[0]	= 1;
                    }
                    boolean stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, 1, data);
                    if(!stat) {
                        result = IPACS_RESULT.ERROR;
                    }
                    break;
                }
                // Byte 13 selects the setting and byte 14 its value. Timer values are in seconds
                // and stored as milliseconds, e.g. 5 becomes 5000. An out-of-range value answers
                // status 2 and an unknown selector answers status 1, both without changing
                // anything.
                case 14 : { // Session control request
                    data[0] = 0;

                    int reqMode = ipacsTcl.btoi(buff[13]);
                    int tmp = ipacsTcl.btoi(buff[14]);
                    logger.log(0, "DspClientSessionHandler: Session control request type: " +
                            reqMode + ", data: " + tmp + ipacsTcl.showSource(rxPacket));

                    switch(reqMode) {
                        case 1 : { // Slave passive poll timer
                            ipacsTcl.setSlavePassivePollReload(tmp * 1000);
                            break;
                        }
                        case 2 : { // Slave session timeout
                            ipacsTcl.setSlaveSessionTimeoutReload(tmp * 1000);
                            break;
                        }
                        case 3: { // Node resource profile
                            // Accepted resource profiles are 0 to 6; the security profile accepts
                            // only 0; encryption methods are 0 to 5.
                            if(tmp > 6) {
                                data[0] = 2;
                            } else {
                                ipacsTcl.setNodeResourceProfile(tmp);
                            }
                            break;
                        }
                        case 4: { // Node security profile
                            if(tmp > 0) {
                                data[0] = 2;
                            } else {
                                ipacsTcl.setNodeSecurityProfile(tmp);
                            }
                            break;
                        }
                        case 5: { // Node encryption method
                            if(tmp > 5) {
                                data[0] = 2;
                            } else {
                                // Send response before activating in tcl instance...
                                boolean stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, 1, data);
                                if(!stat) {
                                    result = IPACS_RESULT.ERROR;
                                }
                                ipacsTcl.setNodeEncryptionMode(tmp);
                            }
                            break;
                        }
                        default: {
                            data[0] = 1;
                        }
                    }
                    // Existing sub-command cases without special reply, and a rejected encryption
                    // method. Send default response
                    if(reqMode != 5 || tmp > 5) {
                        boolean stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, 1, data);
                        if(!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    }
                    break;
                }
                // Acknowledges with reply code 254 and returns ERROR only if the reply could not
                // be queued.
                case 20 : { // Ping request
                    logger.log(0, "DspClientSessionHandler: Ping request" + ipacsTcl.showSource(rxPacket));
                    boolean stat = ipacsTcl.prepAndSendReplyToMaster(254);
                    if(!stat) {
                        result = IPACS_RESULT.ERROR;
                    }
                    break;
                }
                case 22: { // General info request
                    logger.log(1,"DspClientSessionHandler: General info request" + ipacsTcl.showSource(rxPacket));
                    // Message without data bytes is rejected
                    if(data_size >= 1) {
                        int reqMode = ipacsTcl.btoi(buff[13]);
                        data[0] = 0;
                        int dataLength = 0;

                        switch(reqMode) {

                            case 0: { // Hardware and software ID
                                data[1] = HARDWARE_TYPE_H;
                                data[2] = HARDWARE_TYPE_L;
                                data[3] = PROGRAM_TYPECODE_H;
                                data[4] = PROGRAM_TYPECODE_L;
                                data[5] = PROGRAM_VERSION;
                                data[6] = PROGRAM_SUBVERSION;
                                data[7] = PROGRAM_BUILD;
                                data[8] = PROGRAM_10_YEAR;
                                data[9] = PROGRAM_YEAR;
                                data[10] = PROGRAM_MONTH;
                                data[11] = PROGRAM_10_DAY;
                                data[12] = PROGRAM_DAY;
                                dataLength = 12;
                                break;
                            }
                            case 1: {
                                data[1] = 0x06;

                                dataLength = 1;
                                break;
                            }
                            case 2:	{ // Memory areas
                                data[1] = 0x00;

                                dataLength = 1;
                                break;
                            }
                            default: {
                                data[0] = 1;
                                break;
                            }
                        }

                        boolean stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, dataLength+1, data);
                        if(!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        ipacsTcl.prepAndSendReplyToMaster(246);
                        logger.log(0,"DspClientSessionHandler: Error: Too few databytes[" + data_size + "]" + ipacsTcl.showSource(rxPacket) + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;
                }
                // Byte 13 selects the request type and only type 0 (SIP) is handled; any other
                // type answers a single status byte of 1. For SIP, byte 14 selects the sub
                // command, byte 15 its parameter, and records start at byte 16.
                case 35: { // Voice session control
                    logger.log(1,"DspClientSessionHandler: Voice session control message" + ipacsTcl.showSource(rxPacket));

                    // Message with less than two data bytes is rejected
                    if(data_size >= 2) {
                        int reqType = ipacsTcl.btoi(buff[13]);
                        data[0] = 1;
                        // Unlike the general info reply, dataLength here already counts data[0],
                        // so the reply length is dataLength itself.
                        int dataLength = 1;

                        switch(reqType) {
                            case 0: { // SIP sub command

                                data[0] = 0;
                                int reqMode = ipacsTcl.btoi(buff[14]);
                                switch(reqMode) {
                                    // Parameter 0 unregisters, 1 registers with settings carried
                                    // in the message, and 2 registers with stored defaults. The
                                    // counter and error code are reset first, so a status poll
                                    // after a new command starts the simulated progress again.
                                    case 1: { // SIP registration
                                        logger.log(0,"DspClientSessionHandler: SIP sub cmd - SIP registration");
                                        sipRegCtr = 0;
                                        sipRegErrorCode = 0;

                                        int tmp = ipacsTcl.btoi(buff[15]);
                                        switch(tmp) {
                                            case 0 : {
                                                logger.log(0,"DspClientSessionHandler: SIP unregister cmd - Unregistering UA from SIP server");
                                                sipRegStatus = 0;
                                                break;
                                            }
                                            case 1: {
                                                logger.log(0,"DspClientSessionHandler: SIP register cmd - registering UA to SIP server with specific settings");

                                                // Record parsing failure is only logged, with the
                                                // whole message dumped as decimal byte values; the
                                                // individual record lookups below still run.
                                                String str = IpacsProtocolRoutines.unpackRecordsToString(buff, 16, message_size);
                                                if(str == null) {
                                                    logger.log(0, "DspClientSessionHandler: Error: too few data bytes: " + data_size +
                                                            ipacsTcl.showSource(rxPacket) + " for consistent unpacking of records. Bailing out.");
                                                    str = "";
                                                    for(int i = 0; i < message_size; i++) {
                                                        str+= ipacsTcl.btoi(buff[i]) + " ";
                                                    }
                                                    logger.log(0, "DspClientSessionHandler: Total message size is: " + message_size + " Data in buffer is: " + str);
                                                } else {
                                                    logger.log(1,"DspClientSessionHandler: Received settings: " + str);
                                                }
                                                // Records 61, 62, 63 and 65 are required (server
                                                // address, user ID, password and realm, per the log
                                                // text). Their values are only logged, not kept. Any
                                                // missing one makes the reply status 3 and the
                                                // registration status 4 with error 1; when all are
                                                // present, registration starts as type 2 in status
                                                // 1.
                                                int pos1 = IpacsProtocolRoutines.findRecord(61, buff, 16, message_size);
                                                if(pos1 < 0) {
                                                    logger.log(0,"DspClientSessionHandler: Error - no SIP server address supplied in SIP register command.");
                                                    data[0] = 3;
                                                    sipRegStatus = 4;
                                                    sipRegErrorCode = 1;
                                                } else {
                                                    str = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                                                    logger.log(0,"DspClientSessionHandler: SIP register cmd: Received SIP server address: " + str);
                                                }
                                                pos1 = IpacsProtocolRoutines.findRecord(62, buff, 16, message_size);
                                                if(pos1 < 0) {
                                                    logger.log(0,"DspClientSessionHandler: Error - no SIP user ID supplied in SIP register command.");
                                                    data[0] = 3;
                                                    sipRegStatus = 4;
                                                    sipRegErrorCode = 1;
                                                } else {
                                                    str = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                                                    logger.log(0,"DspClientSessionHandler: SIP register cmd: Received SIP User ID: " + str);
                                                }
                                                pos1 = IpacsProtocolRoutines.findRecord(63, buff, 16, message_size);
                                                if(pos1 < 0) {
                                                    logger.log(0,"DspClientSessionHandler: Error - no SIP user passwd supplied in SIP register command.");
                                                    data[0] = 3;
                                                    sipRegStatus = 4;
                                                    sipRegErrorCode = 1;
                                                } else {
                                                    str = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                                                    logger.log(0,"DspClientSessionHandler: SIP register cmd: Received SIP User passwd: ****");
                                                }
                                                pos1 = IpacsProtocolRoutines.findRecord(65, buff, 16, message_size);
                                                if(pos1 < 0) {
                                                    logger.log(0,"DspClientSessionHandler: Error - no SIP realm supplied in SIP register command.");
                                                    data[0] = 3;
                                                    sipRegStatus = 4;
                                                    sipRegErrorCode = 1;
                                                } else {
                                                    str = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                                                    logger.log(0,"DspClientSessionHandler: SIP register cmd: Received SIP realm: " + str);
                                                }
                                                if(sipRegErrorCode == 0) {
                                                    sipRegType = 2;
                                                    sipRegStatus = 1;
                                                }
                                                break;
                                            }
                                            case 2: {
                                                logger.log(0,"DspClientSessionHandler: SIP register cmd - registering UA to SIP server with default settings.");
                                                // Defaults come only from Aux VoIP control sub
                                                // command 5; if any of the four is still null the
                                                // reply is status 4 and registration fails with
                                                // error 1.
                                                if(defaultSipServer != null && defaultSipUser != null && defaultSipPasswd != null && defaultSipRealm != null) {
                                                    logger.log(0,"DspClientSessionHandler: SIP register cmd - registering UA to SIP server: " + defaultSipServer +
                                                            " user: " + defaultSipUser + " pass: ****" + " realm: " + defaultSipRealm);
                                                    sipRegStatus = 1;
                                                    sipRegType = 1;
                                                } else {
                                                    logger.log(0,"DspClientSessionHandler: Error: Missing default settings. Bailing out.");
                                                    data[0] = 4;
                                                    sipRegStatus = 4;
                                                    sipRegErrorCode = 1;
                                                }
                                                break;
                                            }
                                            default: {
                                                logger.log(0,"DspClientSessionHandler: SIP reg sub cmd - invalid SIP registration parameter: " + tmp);
                                                data[0] = 3;
                                            }
                                        }
                                        break;
                                    }
                                    case 2: { // SIP registration status

                                        // Worked through from a fresh command: the first poll sees
                                        // counter 0 and reports 1, the second sees 1 and reports
                                        // 1, the third sees 2, switches to 2 and already reports 2
                                        // in that same reply.
                                        if(sipRegStatus == 1) {
                                            // Report registration ongoing twice
                                            // and then change status to registered
                                            if(sipRegCtr++ == 2) {
                                                sipRegStatus = 2;
                                            }
                                        }
                                        // The reply is 3 bytes: status, registration state, then
                                        // the error code when failed (4) or the registration type
                                        // otherwise.
                                        data[1] = (byte) sipRegStatus;
                                        if(sipRegStatus == 4) {
                                            data[2] = (byte) sipRegErrorCode;
                                        } else {
                                            data[2] = (byte) sipRegType;
                                        }
                                        dataLength = 3;

                                        logger.log(0,"DspClientSessionHandler: SIP reg stat sub cmd. Replying: " + sipRegStatus + "," + sipRegErrorCode);
                                        break;
                                    }
                                    // Parameter 1 connects to the URI in record 64 (status 1), 2
                                    // answers an incoming call (status 2), and 0 disconnects
                                    // (status 0). A missing URI sets call status 4 with error 1
                                    // while the command reply keeps status 0, so the failure shows
                                    // up in the next call status request.
                                    case 3: { // SIP call setup

                                        sipStatCtr = 0;

                                        int tmp = ipacsTcl.btoi(buff[15]);
                                        switch(tmp) {
                                            case 1: {
                                                logger.log(0,"DspClientSessionHandler: SIP call setup cmd: Connecting call.");
                                                sipCallErrorCode = 0;
                                                String str = IpacsProtocolRoutines.unpackRecordsToString(buff, 16, message_size);
                                                if(str == null) {
                                                    logger.log(0, "DspClientSessionHandler: Error: too few data bytes: " + data_size +
                                                            ipacsTcl.showSource(rxPacket) + " for consistent unpacking of records. Bailing out.");
                                                    str = "";
                                                    for(int i = 0; i < message_size; i++) {
                                                        str+= ipacsTcl.btoi(buff[i]) + " ";
                                                    }
                                                    logger.log(0, "DspClientSessionHandler: Total message size is: " + message_size + " Data in buffer is: " + str);
                                                } else {
                                                    logger.log(1,"DspClientSessionHandler: Received settings: " + str);
                                                }
                                                int pos1 = IpacsProtocolRoutines.findRecord(64, buff, 16, message_size);
                                                if(pos1 < 0) {
                                                    logger.log(0,"DspClientSessionHandler: Error - no SIP URI supplied in SIP call setup command.");
                                                    sipCallStatus = 4;
                                                    sipCallErrorCode = 1;
                                                } else {
                                                    str = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                                                    logger.log(0,"DspClientSessionHandler: SIP call setup cmd: Received SIP URI: " + str);
                                                    sipCallStatus = 1;
                                                    sipCallErrorCode = 0;
                                                }
                                                break;
                                            }
                                            case 2: {
                                                logger.log(0,"DspClientSessionHandler: SIP call setup cmd: Answer incoming call.");
                                                sipCallStatus = 2;
                                                sipCallErrorCode = 0;
                                                break;
                                            }
                                            case 0: {
                                                logger.log(0,"DspClientSessionHandler: SIP call setup cmd: Disconnecting call.");
                                                sipCallStatus = 0;
                                                sipCallErrorCode = 0;
                                                break;
                                            }
                                            default: {
                                                logger.log(0,"DspClientSessionHandler: SIP call setup - invalid call setup parameter: " + tmp);
                                                data[0] = 3;
                                            }
                                        }
                                        break;
                                    }
                                    case 4: { // SIP call status
                                        // Same progression as registration: two polls report
                                        // connecting (1), and the third reports connected (2).
                                        if(sipCallStatus == 1) {
                                            // Report call ongoing twice
                                            // and then change status to connected
                                            if(sipStatCtr++ == 2) {
                                                sipCallStatus = 2;
                                            }
                                        }
                                        // The reply is 4 bytes: status, call state, call error
                                        // code and call progress flags. The flags are cleared
                                        // after being reported, so a ring shows up in exactly one
                                        // status reply.
                                        data[1] = (byte) sipCallStatus;
                                        data[2] = (byte) sipCallErrorCode;
                                        data[3] = (byte) sipCallProgressFlags;

                                        dataLength = 4;
                                        logger.log(0, "DspClientSessionHandler: SIP call stat request. Replying: " + sipCallStatus + ","
                                                + sipCallErrorCode + "," + sipCallProgressFlags);
                                        sipCallProgressFlags = 0;
                                        break;
                                    }
                                    default: {
                                        logger.log(0,"DspClientSessionHandler:  SIP sub cmd - invalid sub command: " + reqMode);
                                        data[0] = 2;
                                    }
                                }
                                break;
                            }
                        }
                        boolean stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, dataLength, data);
                        if(!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        ipacsTcl.prepAndSendReplyToMaster(246);
                        logger.log(0,"DspClientSessionHandler: Error: Too few databytes[" + data_size + "]" + ipacsTcl.showSource(rxPacket) + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;
                }

                // All three config requests require authentication level 6 or higher; otherwise
                // they are answered with reply code 241. The area is at byte 13, a big-endian
                // 32-bit address at bytes 14 to 17 and a big-endian 16-bit count at bytes 18 and
                // 19, e.g. address bytes 00 01 00 00 give 65536.
                case 60: // Config info request
                case 61: // Config read request
                case 62: { // Config write request

                    if(ipacsTcl.getSlaveAuthLevel() >= 6) {
                        int area = ipacsTcl.btoi(buff[13]);
                        int memAddr = ipacsTcl.btoi(buff[14]);
                        memAddr <<= 8;
                        memAddr += ipacsTcl.btoi(buff[15]);
                        memAddr <<= 8;
                        memAddr += ipacsTcl.btoi(buff[16]);
                        memAddr <<= 8;
                        memAddr += ipacsTcl.btoi(buff[17]);
                        int ctr16 = ipacsTcl.btoi(buff[18]);
                        ctr16 <<= 8;
                        ctr16 += ipacsTcl.btoi(buff[19]);
                        int status = 0;

                        switch(messageType) {
                            case 60: {
                                logger.log(0, "DspClientSessionHandler: Config info request from Master.");

                                // Only area 4 is described, as six bytes: status 0, chip type, 0,
                                // size shifted right by 16, 0, 0. Any other area gets a one-byte
                                // reply with status 1.
                                data[0] = 1;
                                int tmp = 0;
                                int dataLength = 1;

                                tmp = ipacsTcl.btoi(buff[13]);
                                switch (tmp) {
                                    case 4: { // Flash data ram
                                        data[0] = 0;
                                        data[dataLength++] = DATA_FLASH_CHIP_TYPE;
                                        data[dataLength++] = 0;
                                        data[dataLength++] = (byte) (DATA_FLASH_SIZE >> 16);
                                        data[dataLength++] = 0;
                                        data[dataLength++] = 0;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }

                                boolean stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, dataLength, data);
                                if(!stat) {
                                    result = IPACS_RESULT.ERROR;
                                }
                                break;
                            }
                            case 61 : {
                                // Reads are accepted only for area 4 and up to one byte less than
                                // the layer's maximum data size. On success the reply is the
                                // status byte followed by ctr16 bytes of data, which are zero
                                // because nothing is copied into data. On failure the reply is 2
                                // bytes, status 1 and error 128.
                                if(ctr16 <= ipacsTcl.getMaxDatasize()-1) {
                                    logger.log(0, "DspClientSessionHandler: Config read: " + ctr16 + " bytes at address: " + memAddr);
                                    switch(area) {
                                        case 4: {
                                            break;
                                        }
                                        default: {
                                            status = 128;
                                            break;
                                        }
                                    }
                                } else {
                                    status = 128;
                                }

                                data[0] = 0;

                                if(status > 0) {
                                    ctr16 = 1;
                                    data[0] = 1;
                                    data[1] = (byte) status;

                                    logger.log(0, "DspClientSessionHandler: Config read failed. Error code: " + status);
                                }

                                boolean stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, ctr16 + 1, data);
                                if(!stat) {
                                    result = IPACS_RESULT.ERROR;
                                }
                                break;
                            }
                            case 62: {
                                // Modify ctr wrt any fill-char option so it does not exceed ipacsTcl.getMaxDatasize()
                                // You'll only get one chance to do this as the options do not expand..!!

                                int tmp = ipacsTcl.btoi(buff[20]);
                                // Option bit 8 of byte 20 appends fillCtr16 copies of the fill
                                // byte right after the written data, which starts at byte 29. For
                                // example, ctr16 = 10, fill count 5 and fill byte 0xFF set bytes
                                // 39 to 43 and raise ctr16 to 15. If the sum would exceed the
                                // maximum data size, the option is ignored and ctr16 keeps its
                                // original value.
                                if((tmp & 8) > 0) {
                                    int fillCtr16 = ipacsTcl.btoi(buff[22]);
                                    fillCtr16 <<= 8;
                                    fillCtr16 += ipacsTcl.btoi(buff[23]);
                                    int fillChar = ipacsTcl.btoi(buff[24]);

                                    // Insert modified data
                                    if((fillCtr16+ctr16) <= ipacsTcl.getMaxDatasize()) {
                                        for(int i = 0; i < fillCtr16; i++) {
                                            buff[29+ctr16+i] = (byte) fillChar;
                                        }
                                        logger.log(0, "DspClientSessionHandler: Fillchar: adress: " + memAddr + " ctr16: " + ctr16 +
                                                " fillCtr16: " + fillCtr16 + " fillChar: " + fillChar);
                                        ctr16 += fillCtr16;
                                    } else{ // Malformed option is ignored!
                                        area = 0x00;
                                        logger.log(0, "DspClientSessionHandler: Fillchar error: adress: " + memAddr + " ctr16: " + ctr16 +
                                                " fillCtr16: " + fillCtr16 + " fillChar: " + fillChar);
                                    }
                                }

                                // The written bytes are only checked against the size limit and
                                // logged, the first 30 from byte 29 on; they are not stored
                                // anywhere, and the result stays OK rather than CONFIG_WRITE.
                                if(ctr16 <= ipacsTcl.getMaxDatasize()) {
                                    int opt1 = ipacsTcl.btoi(buff[20]);
                                    int opt2 = ipacsTcl.btoi(buff[21]);

                                    logger.log(0, "DspClientSessionHandler(): Config write: " + ctr16 + " bytes to address: " +
                                                        memAddr + " opt1: " + opt1 + " opt2: " + opt2);

                                    String str = " data (30 first bytes):";
                                    for(int i = 0; i < 30; i++) {
                                       str += " " + ipacsTcl.btoi(buff[29+i]);
                                    }
                                    logger.log(1,"DspClientSessionHandler(): Config write" + str);

                                    status = 0;
                                } else {
                                    logger.log(0, "DspClientSessionHandler(): Config write failed. Attemting to write: " + ctr16 +
                                            " bytes. Max allowed is: " + ipacsTcl.getMaxDatasize());
                                    status = 128;
                                }

                                data[0] = 0;

                                // A successful write is answered with the status byte alone; a
                                // failure is answered with 8 bytes: status 1, error 128 and six
                                // zero bytes.
                                ctr16 = 1;
                                if(status > 0) {
                                    ctr16 = 8;
                                    data[0] = 1;
                                    data[1] = (byte) status;
                                    logger.log(0,"DspClientSessionHandler: Config write failed. Error code: " + status);
                                }
                                // Report back
                                boolean stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, ctr16, data);
                                if(!stat) {
                                    result = IPACS_RESULT.ERROR;
                                }
                                break;
                            }
                        }
                    } else {
                        boolean stat = ipacsTcl.prepAndSendReplyToMaster(241);
                        if(!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    }
                    break;
                }
                // Byte 13 selects the sub command and byte 14 its parameter: 1 sets up the IP
                // interface, 2 reports its status, 3 sets up the data channel, 4 reports its
                // status and 5 stores default SIP settings. An unknown sub command answers status
                // 2 and a bad parameter answers status 3.
                case 150: { // Aux VoIP control
                    logger.log(1,"DspClientSessionHandler: Aux VoIP control" + ipacsTcl.showSource(rxPacket));
                    // Message without data bytes is rejected
                    if(data_size >= 1) {
                        int reqMode = ipacsTcl.btoi(buff[13]);
                        data[0] = 0;
                        int dataLength = 1;

                        switch(reqMode) {
                            case 1: { // IP interface setup
                                ipStatCtr = 0;
                                int tmp = ipacsTcl.btoi(buff[14]);
                                // Parameters 1 and 2 move the interface to status 1 so that later
                                // status polls simulate it becoming ready; parameter 2 only logs
                                // its records. Parameter 3 clears the error code but leaves the
                                // status unchanged.
                                switch(tmp) {
                                    case 0: {
                                        logger.log(0,"DspClientSessionHandler: Aux VoIP control: Disabling IP interface");
                                        ipInterfaceStatus = 0;
                                        ipInterfaceErrorCode = 0;
                                        break;
                                    }
                                    case 1: {
                                        logger.log(0,"DspClientSessionHandler: Aux VoIP control: Enabling IP interface with DHCP");
                                        ipInterfaceErrorCode = 0;
                                        ipInterfaceStatus = 1;
                                        break;
                                    }
                                    case 2: {
                                        logger.log(0,"DspClientSessionHandler: Aux VoIP control: Enabling IP interface with IPV4 settings");
                                        ipInterfaceErrorCode = 0;
                                        String str = IpacsProtocolRoutines.unpackRecordsToString(buff, 15, message_size);
                                        if(str == null) {
                                            logger.log(0, "DspClientSessionHandler: Error: too few data bytes: " + data_size +
                                                    ipacsTcl.showSource(rxPacket) + " for consistent unpacking of records. Bailing out.");
                                            str = "";
                                            for(int i = 0; i < message_size; i++) {
                                                str+= ipacsTcl.btoi(buff[i]) + " ";
                                            }
                                            logger.log(0, "DspClientSessionHandler: Total message size is: " + message_size + " Data in buffer is: " + str);
                                        } else {
                                            logger.log(0,"DspClientSessionHandler: Received settings: " + str);
                                        }
                                        ipInterfaceStatus = 1;
                                        break;
                                    }
                                    case 3: {
                                        logger.log(0,"DspClientSessionHandler: Aux VoIP control: Enabling IP interface with IPV4 settings");
                                        ipInterfaceErrorCode = 0;
                                        break;
                                    }
                                    default: {
                                        logger.log(0,"DspClientSessionHandler: Aux VoIP control - invalid IP setup parameter: " + tmp);
                                        data[0] = 3;
                                    }
                                }
                                break;
                            }
                            case 2: { // IP interface status

                                // Same counter scheme as the SIP statuses: two polls report 1, and
                                // the third switches to and reports 2.
                                if(ipInterfaceStatus == 1) {
                                    // Report ongoing twice
                                    // and then change status to ready
                                    if (ipStatCtr++ == 2) {
                                        ipInterfaceStatus = 2;
                                    }
                                }
                                data[1] = (byte) ipInterfaceStatus;
                                data[2] = (byte) ipInterfaceErrorCode;
                                dataLength = 3;
                                logger.log(0,"DspClientSessionHandler: Aux VoIP control: IP interface status request. Replying: " + ipInterfaceStatus + "," + ipInterfaceErrorCode);
                                break;
                            }
                            case 3: { // Data channel setup
                                int tmp = ipacsTcl.btoi(buff[14]);
                                // Parameter 0 closes the socket and reports status 0 at once.
                                // Parameter 1 needs record 51 for the server address and record 52
                                // for the port; if either is missing, only the log shows it, and
                                // the status fields and the command reply's status 0 stay as they
                                // were.
                                switch(tmp) {
                                    case 0: {
                                        logger.log(0,"DspClientSessionHandler: Aux VoIP control: Disabling data channel.");
                                        handleServerAndSocket(false); // Disable socket handler
                                        // Instantly report status disabled
                                        dataChannelStatus = 0;
                                        dataChannelErrorCode = 0;
                                        break;
                                    }
                                    case 1: {
                                        logger.log(0,"DspClientSessionHandler: Aux VoIP control: Enabling data channel.");
                                        // Instantly report status connected / Disabled depending on results
                                        dataChannelErrorCode = 0;
                                        String str = IpacsProtocolRoutines.unpackRecordsToString(buff, 15, message_size);
                                        if(str == null) {
                                            logger.log(0, "DspClientSessionHandler: Error: too few data bytes: " + data_size +
                                                    ipacsTcl.showSource(rxPacket) + " for consistent unpacking of records. Bailing out.");
                                            str = "";
                                            for(int i = 0; i < message_size; i++) {
                                                str+= ipacsTcl.btoi(buff[i]) + " ";
                                            }
                                            logger.log(0, "DspClientSessionHandler: Total message size is: " + message_size + " Data in buffer is: " + str);
                                        } else {
                                            logger.log(1,"DspClientSessionHandler: Received settings: " + str);
                                        }
                                        int pos1 = IpacsProtocolRoutines.findRecord(51, buff, 15, message_size);
                                        int pos2 = IpacsProtocolRoutines.findRecord(52, buff, 15, message_size);
                                        if(pos1 < 0 || pos2 < 0 ) {
                                            if(pos1 < 0) {
                                                logger.log(0,"DspClientSessionHandler: Error - no ARC IP address record supplied in data channel setup command.");
                                            }
                                            if(pos2 < 0) {
                                                logger.log(0,"DspClientSessionHandler: Error - no ARC IPACS port record supplied in data channel setup command.");
                                            }
                                        } else {
                                            serverAddressText = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                                            serverPort = IpacsProtocolRoutines.unpackRecordInt(buff, pos2);
                                            logger.log(0,"DspClientSessionHandler: Aux VoIP control: Received ARC IP address: " + serverAddressText + " port: " + serverPort);

                                            // Resolving the host and starting the socket handler
                                            // both happen inside this call, so the status reply
                                            // already says 2 (open) or 4 with error 2 when the
                                            // host could not be resolved.
                                            if(handleServerAndSocket(true)) {
                                                logger.log(0,"DspClientSessionHandler: Aux VoIP control: Opened data channel socket for address: "
                                                                                + serverAddressText + " port: " + serverPort);
                                                dataChannelStatus = 2;
                                            } else {
                                                dataChannelStatus = 4;
                                                dataChannelErrorCode = 2;
                                                logger.log(0,"DspClientSessionHandler: Aux VoIP control: Failed to open data channel socket for address: " + serverAddressText);
                                            }
                                        }
                                        break;
                                    }
                                    default: {
                                        logger.log(0,"DspClientSessionHandler: Aux VoIP control - invalid data channel setup parameter: " + tmp);
                                        data[0] = 3;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 4: { // Data channel status
                                // Reports the status left by the last data channel setup; nothing
                                // here advances it.
                                data[1] = (byte) dataChannelStatus;
                                data[2] = (byte) dataChannelErrorCode;
                                dataLength = 3;
                                logger.log(0,"DspClientSessionHandler: Aux VoIP control: data channel status request. Replying: " + dataChannelStatus + "," + dataChannelErrorCode);
                                break;
                            }
                            case 5: { // Default SIP parameters
                                int tmp = ipacsTcl.btoi(buff[14]);

                                // Each of records 61, 62, 63 and 65 is stored independently, so a
                                // partial set replaces only the values it carries and the reply
                                // status is 3. If the records cannot be unpacked at all, no
                                // default is changed and the reply status stays 0.
                                switch(tmp) {
                                    case 1: {
                                        logger.log(0,"DspClientSessionHandler: Aux VoIP control: Received default SIP parameters.");

                                        String str = IpacsProtocolRoutines.unpackRecordsToString(buff, 15, message_size);
                                        if(str == null) {
                                            logger.log(0, "DspClientSessionHandler: Error: too few data bytes: " + data_size +
                                                    ipacsTcl.showSource(rxPacket) + " for consistent unpacking of records. Bailing out.");
                                            str = "";
                                            for(int i = 0; i < message_size; i++) {
                                                str+= ipacsTcl.btoi(buff[i]) + " ";
                                            }
                                            logger.log(0, "DspClientSessionHandler: Total message size is: " + message_size + " Data in buffer is: " + str);
                                        } else {
                                            logger.log(1,"DspClientSessionHandler: Received settings: " + str);

                                            int pos1 = IpacsProtocolRoutines.findRecord(61, buff, 15, message_size);
                                            if (pos1 < 0) {
                                                logger.log(0,"DspClientSessionHandler: Error - no SIP server address supplied in SIP default parameters.");
                                                data[0] = 3;
                                            } else {
                                                str = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                                                logger.log(0,"DspClientSessionHandler: SIP default settings: SIP server address: " + str);
                                                defaultSipServer = str;
                                            }
                                            pos1 = IpacsProtocolRoutines.findRecord(62, buff, 15, message_size);
                                            if (pos1 < 0) {
                                                logger.log(0,"DspClientSessionHandler: Error - no SIP user ID supplied in SIP default parameters.");
                                                data[0] = 3;
                                            } else {
                                                str = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                                                logger.log(0,"DspClientSessionHandler: SIP default settings: SIP User ID: " + str);
                                                defaultSipUser = str;
                                            }
                                            pos1 = IpacsProtocolRoutines.findRecord(63, buff, 15, message_size);
                                            if (pos1 < 0) {
                                                logger.log(0,"DspClientSessionHandler: Error - no SIP user passwd supplied in SIP default parameters.");
                                                data[0] = 3;
                                            } else {
                                                str = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                                                logger.log(0,"DspClientSessionHandler: SIP default settings: SIP User passwd: ****");
                                                defaultSipPasswd = str;
                                            }
                                            pos1 = IpacsProtocolRoutines.findRecord(65, buff, 15, message_size);
                                            if (pos1 < 0) {
                                                logger.log(0,"DspClientSessionHandler: Error - no SIP realm supplied in SIP default parameters.");
                                                data[0] = 3;
                                            } else {
                                                str = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                                                logger.log(0,"DspClientSessionHandler: SIP default settings: SIP realm: " + str);
                                                defaultSipRealm = str;
                                            }
                                        }
                                        break;
                                    }
                                    default: {
                                        logger.log(0,"DspClientSessionHandler: Aux VoIP control - invalid default parameters setup command: " + tmp);
                                        data[0] = 3;
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                logger.log(0,"DspClientSessionHandler: Aux VoIP control - invalid sub command: " + reqMode);
                                data[0] = 2;
                                break;
                            }
                        }
                        boolean stat = ipacsTcl.prepAndSendBuffReplyToMaster(243, dataLength, data);
                        if(!stat) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        ipacsTcl.prepAndSendReplyToMaster(246);
                        logger.log(0,"DspClientSessionHandler: Error: Too few databytes[" + data_size + "]" + ipacsTcl.showSource(rxPacket) + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;
                }
                // Unknown message types are answered with reply code 242.
                default: {
                    logger.log(0,"DspClientSessionHandler: Unsupported message type (" + messageType + ") " + ipacsTcl.showSource(rxPacket) + ". Sending NOT_IMPLEMENTED.");

                    boolean stat = ipacsTcl.prepAndSendReplyToMaster(242);
                    if(!stat) {
                        result = IPACS_RESULT.ERROR;
                    }
                    break;
                }
            }
        } else {
            // Frames rejected by checkReceivedFrame get no reply at all.
            result = IPACS_RESULT.INVALID_FRAME;
        }
        return result;
    }

    /**
     * With mode true it resolves the server name, builds a new IP slave layer bound to that
     * address and port, stops any previous socket handler, and starts a new one on the pool that
     * feeds the shared RX buffer. It then marks the channel open and returns true. If the name
     * cannot be resolved it returns false and leaves the previous layer, handler and open flag
     * untouched. With mode false it stops the handler and clears the flag, but keeps ipacsTcl2,
     * and returns false.
     */
    private boolean handleServerAndSocket(boolean mode) {
        boolean stat = false;
        if(mode) {
            try {
                // The name is resolved on the session loop's thread, so a slow lookup delays the
                // whole loop, including serial handling.
                this.serverAddress = InetAddress.getByName(this.serverAddressText);
                this.ipacsTcl2 = new IpacsTransmissionControlLayer(logger, "DspClientSessionHandler:", 1,
                        0,
                        IPACS_IP_SLAVE_CHANNEL,
                        serverAddress, serverPort,
                        0,
                        txBuffer,
                        0xFFFFFF);
                if(socketHandlers[0] != null) {
                    this.socketHandlers[0].stop();
                }
                socketHandlers[0] = new IpacsSocketHandler(logger, rxBuffer, 0, 0, SOCKET_TIMEOUT);
                runServer.execute(socketHandlers[0]);
                stat = true;
                dataChannelOpen = true;
            } catch(UnknownHostException ex) {
                logger.log(0, "DspClientSessionHandler: Could not resolve host: " + this.serverAddressText + " Error:" + ex.getMessage());
            }
        } else {
            if(socketHandlers[0] != null) {
                this.socketHandlers[0].stop();
            }
            dataChannelOpen = false;
        }
        return stat;
    }

    /**
     * Takes at most one packet per call from the RX buffer and returns false when none is
     * available.
     */
    private boolean receiveFrame() {
        boolean stat = true;
        rxPacket = rxBuffer.getData();

        if(rxPacket == null) {
            stat = false;
        }

        return stat;
    }

    // Methods for handling the IPACS TX-buffer and sending the frames..
    private boolean transmitTxBuffer() {
        boolean done = false;
        boolean stat = true;

        while(!done && stat) {
            IpacsDataPacket txPacket = txBuffer.getData();
            if(txPacket != null) {
                if (txPacket.getDir() == 0) { //Socket output
                    if (socketHandlers[0] != null && dataChannelOpen) {
                        socketHandlers[0].sendData(txPacket.getDatagramPacket());
                    }
                } else if (txPacket.getDir() == 1) { //Serial output

                    /* Note: The serial protocol uses DLL-alike message framing with
                     * escaping by 0x20 (invert bit 5) and inserting char 0x7D for normal data
                     * bytes with the same value as the protocol controlling characters 0xC0-0xC1.
                     * Any data bytes with value 0x7d must be escaped using the same method.
                     * The basic format for this channel is:
                     * HEADER: 0xC0
                     * SERIAL LINE ID: 0x98 0x01 0x63
                     * CHANNEL: one byte
                     * DATA[<some bytes>]
                     * FOOTER: 0xC1
                     */
                    sendchar0(false, 0xc0);	// Send header, no-CE
                    sendchar0(true,  0x98);	// Serial line ID code
                    sendchar0(true,  0x01);
                    sendchar0(true,  0x63);
                    sendchar0(true, txPacket.getSocketNoOrChannel());	// Send channel
                    // The full packet length is sent here, while frames received from the serial
                    // line arrive with their four header bytes already removed.
                    for (int i = 0; i < txPacket.getLength(); i++) {
                        sendchar0(true, IpacsProtocolRoutines.btoi(txPacket.getData()[i]));
                    }
                    sendchar0(false, 0xc1);	// Send footer, no-CE
                 }
            } else {
                done = true;
            }
        }
        return stat;
    }

    /**
     * With opt true, each of the three control values is sent as 0x7D followed by the value XOR
     * 0x20, the reverse of what ipacsRxHandler undoes. Header and footer pass opt false so they
     * stay raw, which keeps raw 0xC0 and 0xC1 unique to frame boundaries.
     */
    private void sendchar0(boolean opt, int dat) {

        if(opt) {
        switch(dat) {
            case 0xc0:
            case 0x7d:
            case 0xc1:
                // Send CE char (7d)
                logger.log(5, "sendchar0(): sending CE");
                putchar0(0x7d);
                dat = dat ^ 0x20;	// Mask bit 5
                break;
            }
        }
        putchar0(dat);	// Send dat
    }

    /**
     * Because 0xC0 and 0xC1 appear raw only as header and footer, resetting on 0xC0 and flushing
     * on 0xC1 hands the client exactly one complete frame at a time. Bytes beyond the buffer
     * capacity are dropped silently, and the frame is still sent when its footer arrives.
     */
    private void putchar0(int ch) {
        if(ch == 0xc0) scTxBuffPtr = 0;
        if(scTxBuffPtr < SC_MAX_TX_BUFFER) {	// Buffer ceiling
            scTxBuff[scTxBuffPtr++] = (byte) ch;
        }
        logger.log(5, "putchar0(): Sending: " + (ch & 0xff));
        if(ch == 0xc1) {		// End of frame
            client.txData(true, scTxBuff, scTxBuffPtr);	// Write to serial port
        }
    }

    /**
     * Compares the 12 bytes starting at pos with a stored password chosen by the level byte at pos
     * + 12, which is clamped to at most 9; level n uses table entry n - 1, e.g. level 3 uses the
     * third entry. Stops at 12 characters or at the end of the stored password, whichever comes
     * first, and returns 0 on a match and 1 at the first differing byte.
     */
    private int authLogon(byte buff[], int pos) {
        final int PASSW_LEN = 12;

        String romPass[] = { "<PASSWORD_1>", "<PASSWORD_2>", "<PASSWORD_3>", "<PASSWORD_4>",
                             "<PASSWORD_5>", "<PASSWORD_6>", "<PASSWORD_7>", "<PASSWORD_8>", "<PASSWORD_9>"};

        int stat = 0;
        int i = 0;
        int tmp = buff[pos+PASSW_LEN] & 0xff;
        tmp = tmp > 9 ? 9 : tmp; // Default to highest password, 9 in ROM table
        while(tmp > 0 && i < PASSW_LEN && stat == 0 && i < romPass[tmp-1].length()) {
            if(buff[pos+i] != (byte) romPass[tmp-1].charAt(i)) {
                stat = 1;
            }
            i++;
        }
        return stat;
    }

    /**
     * States shared by the serial and IP state machines; INVITING and DONE are used only on the
     * serial side, and IDLE only by the IP channel.
     */
    private enum IPACS_CLIENT_STATE {
        INIT, INVITING, IDLE, CONNECTION, DISCONNECTING, DONE
    }

    /**
     * Outcomes of processIpacsFrames used to drive both state machines.
     */
    private enum IPACS_RESULT {
        OK, CONFIG_WRITE, ERROR, DISCONNECT, CONNECT, INVALID_FRAME
    }

}
