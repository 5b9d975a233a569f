/*
 * Runs as a thread that takes received packets from the RX buffer and dispatches each one on the
 * frame-type byte at offset 12. PING frames are decoded here: the serial number, status fields
 * and, for subtype 3, a chain of radio data records that are pushed into the WLR buffer. Each PING
 * is then answered with a PONG queued on the TX buffer. INVITE frames reuse or create a session
 * handler in a fixed slot array, matched on client address and port, and run it on a cached thread
 * pool. All other frames go to the handler whose slot index equals the 24-bit session ID in bytes
 * 6 to 8. stop() clears a volatile flag that the loop polls, after which run() stops every handler
 * and shuts the pool down.
 */
package velriLin;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IpacsRxMessageBroker implements Runnable {
    private IpacsLogger logger;
	private IpacsITWHandler itwHandler;
	private IpacsServerParameters params;
    private IpacsMessageBuffer rxBuffer;
	private IpacsMessageBuffer txBuffer;
	private IpacsWlrMessageBuffer wlrBuffer;
	private IpacsTransmissionControlLayer ipacsTcl;
    /**
     * Written by stop() on another thread and read by the processing loop, so volatile makes the
     * cleared flag visible to the loop.
     */
    private volatile boolean brokerStarted = false;
    /**
     * Slot index doubles as the routing key: non-INVITE frames are delivered to the slot whose
     * index equals their session ID. Finished handlers stay in their slot until
     * findNextFreeHandlerpos purges them.
     */
    private IpacsSessionHandler[] messageHandlers;
    private int maxHandlers;
	/**
	 * Created only inside run(), so no handler can be started before run() begins.
	 */
	private ExecutorService runHandlers;
    
    public IpacsRxMessageBroker(IpacsLogger logger, IpacsMessageBuffer rxBuffer, IpacsMessageBuffer txBuffer, int maxHandlers, IpacsServerParameters params, IpacsITWHandler itwHandler, IpacsWlrMessageBuffer wlrBuffer) {
        this.logger = logger;
		this.itwHandler = itwHandler;
		this.params = params;
        this.rxBuffer = rxBuffer;
        this.txBuffer = txBuffer;
		this.wlrBuffer = wlrBuffer;
        this.maxHandlers = maxHandlers;
        // All slots start null, which both lookup helpers treat as free.
        messageHandlers = new IpacsSessionHandler[maxHandlers];
    }
    
    @Override                  
    public void run() {
        log(0, "Started message handler...");
        brokerStarted = true;
		runHandlers = Executors.newCachedThreadPool(); 
        processMessages();
        log(0, "Shutting down...");
        // Null slots are skipped; every created handler is told to stop once the loop has ended.
        for (int i = 0; i < maxHandlers; i++) {
            if (messageHandlers[i] != null)
                messageHandlers[i].stop();
        }
		runHandlers.shutdown();
    }

    public void stop() {
        // The loop sees the cleared flag at its next check, after any packet in progress has been
        // handled.
        brokerStarted = false;
    }
	
	private void processMessages() {
        IpacsDataPacket packet;
        int packetCtr = 0;
        int sessID, msgType, pos;
		int oprSeqNo = 1;
		int messageSize;
		int onlinePingInterval;
		int powerMode;
		int batteryLevel;
		int batteryLowLevel;
		int chargeTimer;
		int errorStatus;
		int localChannel;
		
        // When getData returns null the loop simply checks the flag again and retries.
        while (brokerStarted) {
            if ((packet = rxBuffer.getData()) != null) {
                byte[] buff = packet.getData();
                // The last two bytes of the valid length are excluded from the message size. The
                // min guards against a reported length larger than the array: length 40 with a
                // 1500-byte buffer gives 38.
                messageSize = Math.min(packet.getLength(), buff.length) - 2;
                // continue returns to the flag check, so a short frame is dropped without any
                // reply.
                if (messageSize < 12) {
                    log(0, "Invalid data length: " + messageSize + " from: " + packet.getAddress().toString() + ". Skipping frame.");
                    continue;
                }
                log(4, "Returning with data: Data[12]: " + IpacsProtocolRoutines.btoi(buff[12]) + " Addr: " + packet.getAddress().toString());
                // Session ID is big-endian over bytes 6, 7 and 8: bytes 0x00, 0x01, 0x02 give 258.
                sessID = IpacsProtocolRoutines.btoi(buff[6]);
                sessID <<= 8;
                sessID |= IpacsProtocolRoutines.btoi(buff[7]);
                sessID <<= 8;
                sessID |= IpacsProtocolRoutines.btoi(buff[8]);
                msgType = IpacsProtocolRoutines.btoi(buff[12]);
                if (msgType == 7) { // This is a PING frame
                    int mType = IpacsProtocolRoutines.btoi(buff[13]);
					log(0, "Received PING message type " +  mType + " from: " + packet.getAddress().toString());
					// The fixed PING fields read below reach byte 26, hence the minimum of 27.
					if (messageSize < 27) {
						log(0, "Invalid data length: " + messageSize + " for PING message. Skipping frame.");
						continue;
					}
					String serialNoStr = "";
					// Subtypes 1 to 3 share the same status layout in bytes 14 to 26.
					if ((mType == 1) || (mType == 2) || (mType == 3)) {
						int tmp = IpacsProtocolRoutines.btoi(buff[14]);
						// Bytes 14, 15, 17 and 18 each go through strWithZeroes with width 2. Byte
						// 16 is appended as a plain decimal number.
						serialNoStr = "S" + IpacsProtocolRoutines.strWithZeroes(tmp, 2);
						tmp = IpacsProtocolRoutines.btoi(buff[15]);
						serialNoStr += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
						tmp = IpacsProtocolRoutines.btoi(buff[16]);
						serialNoStr += tmp;
						tmp = IpacsProtocolRoutines.btoi(buff[17]);
						serialNoStr += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
						tmp = IpacsProtocolRoutines.btoi(buff[18]);
						serialNoStr += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
						log(0, "Serial number: " + serialNoStr);
						int tmp1 = IpacsProtocolRoutines.btoi(buff[20]);
						tmp1 <<= 8;
						// Little-endian 16-bit value with byte 20 as the high byte: bytes 19 =
						// 0x2C and 20 = 0x01 give 300.
						onlinePingInterval = tmp1 | IpacsProtocolRoutines.btoi(buff[19]);
						log(0, "Online ping interval: " + onlinePingInterval);
						tmp = IpacsProtocolRoutines.btoi(buff[21]);
						powerMode = tmp;
						log(0, "Power mode: " + powerMode);
						tmp = IpacsProtocolRoutines.btoi(buff[22]);
						batteryLevel = tmp;
						log(0, "Battery level: " + batteryLevel);
						tmp = IpacsProtocolRoutines.btoi(buff[23]);
						batteryLowLevel = tmp;
						log(0, "Battery low level: " + batteryLowLevel);
						tmp1 = IpacsProtocolRoutines.btoi(buff[25]);
						tmp1 <<= 8;
						// Same little-endian layout as the ping interval, with byte 25 high and
						// byte 24 low.
						chargeTimer = tmp1 | IpacsProtocolRoutines.btoi(buff[24]);
						log(0, "Charge timer: " + chargeTimer);
						tmp = IpacsProtocolRoutines.btoi(buff[26]);
						errorStatus = tmp;
						log(0, "Error status: " + errorStatus);
						if (mType == 2) {
							tmp1 = IpacsProtocolRoutines.btoi(buff[28]);
							tmp1 <<= 8;
                            // Link test status is little-endian over bytes 27 (low) and 28 (high).
                            tmp1 |= IpacsProtocolRoutines.btoi(buff[27]);
							log(0, "Link test status: " + tmp1);
						}
						if (mType == 3) {
							log(5, "WLR data.");
							String alarmCodeStr = "";
							// Searches for record type 1, which holds the alarm code, between
							// offset 27 and messageSize. A negative result means it was not found.
							int pos1 = IpacsProtocolRoutines.findRecord(1, buff, 27, messageSize);
							log(3, "WLR alarm code found at pos: " + pos1);
							if (pos1 < 0)
								log(0, "Error - received WLR data but no alarm code record included in the message!");
							else {
								if ((alarmCodeStr = IpacsProtocolRoutines.unpackRecordString(buff, pos1, false)) != "") {
									log(4, "WLR message len: " + messageSize);
									log(4, "WLR data alarm code: " + alarmCodeStr);
									log(4, "WLR data len: " + alarmCodeStr.length());
									for (int i = 0; i < 40 && 27 + i < buff.length; i++) {
										log(4, "Data[" + (27 + i) + "] = " +  IpacsProtocolRoutines.btoi(buff[27 + i]));
									}
								}
								else
									log(0, "Error - received WLR data but alarm code is empty.");
							}
							// Radio records are only gathered when an alarm code was obtained
							// above.
							if (alarmCodeStr != "") {
								int wlrRecCtr = 0, recLen;
								// Record type 91 holds one radio data record. The loop keeps going
								// until no further record is found, an unpack fails or the buffer
								// rejects a record.
								pos1 = IpacsProtocolRoutines.findRecord(91, buff, 27, messageSize);
								while (pos1 >= 0) {
									// Each record gets a fresh packet tagged with the serial
									// number and alarm code from this PING.
									IpacsWlrDataPacket wlrPacket = new IpacsWlrDataPacket(1, serialNoStr, alarmCodeStr);
									boolean stat = IpacsProtocolRoutines.unpackRecordWlrData(buff, pos1, messageSize, wlrPacket);
									if (stat) {
										String str = "tenancy: " + wlrPacket.getTenancy() + ",";
										str += "serialno: " + wlrPacket.getSerialNum() + ",";
										str += "alarm code: " + wlrPacket.getAlarmCode() + ",";
										str += "originator: " + wlrPacket.getOriginator() + ",";
										str += "time: " + wlrPacket.getTime()+ ",";
										str += "type: " + wlrPacket.getType()+ ",";
										str += "reason: " + wlrPacket.getReason() + ",";
										str += "fseq: " + wlrPacket.getFseq() + ",";
										str += "rseq: " + wlrPacket.getRseq() + ",";
										str += "RSSI: " + wlrPacket.getActRSSI()+ ",";
										str += "RP address: " + wlrPacket.getRpAddress(0) + "." + wlrPacket.getRpAddress(1) + "." + wlrPacket.getRpAddress(2) + "." + wlrPacket.getRpAddress(3);
										log(0, "WLR data - " + str);
										wlrRecCtr++;
										// Adjust pos1
										recLen = IpacsProtocolRoutines.btoi(buff[pos1]);
										pos1 += recLen + 1;
										pos1 = IpacsProtocolRoutines.findRecord(91, buff, pos1, messageSize);
										// A failed put ends the loop by forcing pos1 to -1.
										// Records already stored stay in the WLR buffer.
										stat = wlrBuffer.putData(wlrPacket);
										if (!stat) {
											log(0, "Error - failed to store WLR radio data record in buffer. Bailing out.");
											pos1 = -1;
										}
									}
									else {
										log(0, "Error - failed to unpack WLR radio data record!");
										pos1 = -1;
									}
								}
								log(3, "WLR data - stored " + wlrRecCtr + " radio data records.");
							}
						}
					}
					else if (mType == 4) {
						int tmp = IpacsProtocolRoutines.btoi(buff[14]);
						serialNoStr = "S" + IpacsProtocolRoutines.strWithZeroes(tmp, 2);
						tmp = IpacsProtocolRoutines.btoi(buff[15]);
						serialNoStr += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
						tmp = IpacsProtocolRoutines.btoi(buff[16]);
						serialNoStr += tmp;
						tmp = IpacsProtocolRoutines.btoi(buff[17]);
						serialNoStr += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
						tmp = IpacsProtocolRoutines.btoi(buff[18]);
						serialNoStr += IpacsProtocolRoutines.strWithZeroes(tmp, 2);
						log(0, "Serial number: " + serialNoStr);
						log(0, "TAPS data. Not unpacked yet!");
					}
					else
						log(0, "Invalid ping status message type: " + mType);
					// The PONG goes out on the local channel named in byte 5 of the PING.
					localChannel = IpacsProtocolRoutines.btoi(buff[5]);
					// A new transmission layer is built for every PING, aimed back at the sender's
					// address, port and socket or channel, and writing into the TX buffer.
					ipacsTcl = new IpacsTransmissionControlLayer(logger, "IpacsRxMessageBroker: ", 1, 0, localChannel, packet.getAddress(), packet.getPort(), packet.getSocketNoOrChannel(), txBuffer, 0xffffff);
					// Send PONG
					boolean stat = ipacsTcl.prepAndSendUnsolicitedMessage(8, 1, 0, 0, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
					// Counter cycles through 1 to 127, wrapping from 127 back to 1.
					oprSeqNo++;
					if (oprSeqNo > 127)
						oprSeqNo = 1;
					if (stat)
						log(0, "Sent PONG to remote node: " + packet.getAddress().toString());
					else 
						log(0, "Failed to send PONG to remote node: " + packet.getAddress().toString());
				}
                else if (msgType == 10) { // This is an INVITE frame
					// We decode it and action it here
                    if ((pos = adressPortCombinationpos(packet.getAddress(), packet.getPort())) >= 0 && pos < maxHandlers) {
                        // This adress/port combo already has an active handler
						if (messageHandlers[pos].getInitialSessId() == sessID) {
                            // Same client and same initial session ID means a repeated INVITE,
                            // which is passed to the existing handler instead of starting another.
                            messageHandlers[pos].putData(packet);
                        }
                        else {
                            log(0, "Received INVITE from: " + packet.getAddress().toString() + " with other initial session ID (" + sessID + ") than existing (" + messageHandlers[pos].getInitialSessId() + "). Terminating handler at pos: " + pos);
                            // The slot is not cleared here. findNextFreeHandlerpos can only reuse
                            // it once this handler reports inactive.
                            messageHandlers[pos].stop();
                            // Now, spawn off a new handler
                            if ((pos = findNextFreeHandlerpos()) >=0 && pos < maxHandlers) {
                                log(0, "Received INVITE from: " + packet.getAddress().toString() + " with new initial session ID (" + sessID + "). Adding session handler at pos: " + pos);
                                // The handler receives its slot index, and later non-INVITE frames
                                // reach it only when their session ID equals that index.
                                messageHandlers[pos] = new IpacsSessionHandler(pos, logger, txBuffer, packet, params, itwHandler, sessID);
                                // Start its thread
								runHandlers.execute(messageHandlers[pos]);
                            }
                            else
                                log(0, "Exceeded number of concurrent handlers, session cannot be started. Bailing out");
                        }
                    } 
					else { // No active handler found, spawn off a handler to serve this INVITE if the number of allowed handlers has not been reached
                        if ((pos = findNextFreeHandlerpos()) >=0 && pos < maxHandlers) {
                            log(0, "Received INVITE from: " + packet.getAddress().toString() + " Data[0]: "+ IpacsProtocolRoutines.btoi(buff[13]) +" Adding session handler at pos: " + pos);
                            messageHandlers[pos] = new IpacsSessionHandler(pos, logger, txBuffer, packet, params, itwHandler, sessID);
                            // Start its thread
                            runHandlers.execute(messageHandlers[pos]);
                        }
                        else
                            log(0, "Exceeded number of concurrent handlers, session cannot be started. Bailing out");
                    }
                } 
				else { // Not an INVITE - route on sessionID
                    // With 1000 slots, session ID 999 is routable and 1000 is rejected. Slots
                    // whose handler is missing or inactive only produce a log entry.
                    if (sessID < maxHandlers) {
                        if (messageHandlers[sessID] != null && messageHandlers[sessID].getActive()) {
                            messageHandlers[sessID].putData(packet);
                        }
                        else
                            log(0, "Received packet with sessionID: " + sessID + " frame type: " + IpacsProtocolRoutines.btoi(buff[12]) + " but no active messageHandler exists at that position.");
                    } 
					else {
                        log(0, "Received packet with invalid sessionID: " + sessID);
                    }
                }
            }
        }
    }
    
    /**
     * Returns the lowest slot that is null or holds an inactive handler, or -1 when every slot is
     * busy. It scans the whole array and nulls every inactive handler it passes, not just the
     * first.
     */
    private int findNextFreeHandlerpos() {
        int i, pos = -1;
        
        for (i = 0; i < maxHandlers; i++) {
            // Purge inactive handlers en passant 
            if (messageHandlers[i] != null) {
                if (!messageHandlers[i].getActive()) {
                    messageHandlers[i] = null;
                    if (pos == -1) pos = i;
                }
            }
            else {
                if (pos == -1) pos = i;
            }
        }
        return pos;
    }

    /**
     * Returns the first slot whose active handler matches both address and port, or -1. Inactive
     * handlers are ignored even when they match.
     */
    private int adressPortCombinationpos(InetAddress adr, int port) {
        int i, pos = -1;

        for (i = 0; i < maxHandlers && pos == -1; i++) {
            if ((messageHandlers[i] != null) && messageHandlers[i].getActive()) {
                if (messageHandlers[i].getClientAdress().equals(adr) && (messageHandlers[i].getClientPort() == port))
                    pos = i;
            }
        }
        return pos;
    }
    
    private void log(int level, String str) {
        logger.log(level, "IpacsRxMessageBroker: " + str);
    }
}
