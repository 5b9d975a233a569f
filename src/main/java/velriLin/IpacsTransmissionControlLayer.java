package velriLin;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class IpacsTransmissionControlLayer {
	
	private IpacsLogger logger;
	private String debugStr;
	
	private int localProtocolVerH;
	private int localChannel;
	private int localDir;
	
	private int encryptionMode; //Valid for both ends
	
	private int resourceProfile;
	private int securityProfile;
	
	private byte[] outBuff;
	private int outLength;
	
	private InetAddress nodeAddress;
	private int nodePort;
	
	private int sessionID;
	
	private IpacsMessageBuffer txBuffer;
	private int txSocketNo;
	
	//Used for master node
	private boolean masterPiggyBackMode = false; //If the node is created for sending a piggy back message
	private IpacsTransmissionControlLayer masterPiggyBackTcl;//If the node is created for sending a piggy back message
	private int MFseq;
	private volatile boolean masterSessionRunning;
	private IpacsPacketInterface masterRxPacketInterface;
	private IpacsDataPacket rxPacket;
	private int totalResends;
	private int averageRTT;
	
	private int rtteAverage = 0;
	private int rtteDev = 3000;
	private int mrtValue = rtteAverage + 2*rtteDev;
	private boolean initRtte = true;
	
	//Used for slave node
	private int SFseq;
	private int lastReceivedMessageType;
	private int lastUsedInitialFseq;
	
	private int slaveTFlags;
	private int slaveAuthLevel;
	private int slavePassivePollReload;
	private int slaveSessionTimeoutReload;
	
	
	//For slave node constructor
	public IpacsTransmissionControlLayer(IpacsLogger logger, String debugStr, int protocolVerH) {
		this.logger = logger;
		this.debugStr = debugStr;
		
		this.localProtocolVerH = protocolVerH;
		this.MFseq = 0xFFFF;
		this.SFseq = 0xFFFF;
		this.sessionID = 0xFFFFFF; //Delivered in ConnectReq message
		this.slaveTFlags = 0;
		this.slaveAuthLevel = 0;
		this.slavePassivePollReload = 0;
		this.slaveSessionTimeoutReload = 60000;
		this.totalResends = 0;
		this.averageRTT = 0;
		this.encryptionMode = 5;
		this.resourceProfile = 0; //Lowest possible
		this.securityProfile = 0; //Lowest posible
		this.outBuff = new byte[16450];
	}
	
	
	//For slave node constructor. Overloaded constructor to express that this will be used for incoming asynch connections
	public IpacsTransmissionControlLayer(IpacsLogger logger, String debugStr, int protocolVerH, int dir, int channel, 
			InetAddress nodeAddress, int nodePort, int txSocketNo, IpacsMessageBuffer txBuffer, int initialSessId) {
		this.logger = logger;
		this.debugStr = debugStr;
		
		this.localProtocolVerH = protocolVerH;
		this.localChannel = channel;
		this.localDir = dir;
		this.nodeAddress = nodeAddress;
		this.nodePort = nodePort;
		this.txBuffer = txBuffer;
		this.txSocketNo = txSocketNo;
		this.MFseq = 0xFFFF;
		this.SFseq = 0xFFFF;
		this.sessionID = initialSessId; //Initially received from node
		this.slaveTFlags = 0;
		this.slaveAuthLevel = 0;
		this.slavePassivePollReload = 0;
		this.slaveSessionTimeoutReload = 60000;
		this.encryptionMode = 5;
		this.resourceProfile = 0; //Lowest possible
		this.securityProfile = 0; //Lowest posible
		this.lastReceivedMessageType = 0;
		this.lastUsedInitialFseq = 0xFFFF;
		this.outBuff = new byte[16450];
	}
	
	//For slave node constructor. Overloaded constructor to express that this will be used for serial connections
	public IpacsTransmissionControlLayer(IpacsLogger logger, String debugStr, int protocolVerH, int dir, int channel, IpacsMessageBuffer txBuffer) {
		this.logger = logger;
		this.debugStr = debugStr;
		
		this.localProtocolVerH = protocolVerH;
		this.localChannel = channel;
		this.localDir = dir;
		this.txBuffer = txBuffer;
		
		this.MFseq = 0xFFFF;
		this.SFseq = 0xFFFF;
		this.sessionID = 0xFFFFFF; //Delivered in ConnectReq message
		this.slaveTFlags = 0;
		this.slaveAuthLevel = 0;
		this.slavePassivePollReload = 0;
		this.slaveSessionTimeoutReload = 60000;
		this.encryptionMode = 5;
		this.resourceProfile = 0; //Lowest possible
		this.securityProfile = 0; //Lowest posible
		this.lastReceivedMessageType = 0;
		this.lastUsedInitialFseq = 0xFFFF;
		this.outBuff = new byte[16450];
	}
	
	//For master node constructor
	public IpacsTransmissionControlLayer(IpacsLogger logger, String debugStr, int protocolVerH, int dir, int channel, 
			int sessionID, InetAddress nodeAddress, int nodePort, IpacsMessageBuffer txBuffer, int txSocketNo, IpacsPacketInterface packetInterface ) {
		this.logger = logger;
		this.debugStr = debugStr;
		
		this.localProtocolVerH = protocolVerH;
		this.localChannel = channel;
		this.localDir = dir;
		this.nodeAddress = nodeAddress;
		this.nodePort = nodePort;
		this.txBuffer = txBuffer;
		this.txSocketNo = txSocketNo;
		this.masterRxPacketInterface = packetInterface;
		this.MFseq = (int)(Math.random()*32768);
		this.SFseq = 0xFFFF;
		this.masterPiggyBackMode = false; //If the node is created for sending a piggy back message
		
		this.slaveTFlags = 0;
		this.slaveAuthLevel = 0;
		this.slavePassivePollReload = 0;
		this.slaveSessionTimeoutReload = 60000;
		this.totalResends = 0;
		this.averageRTT = 0;
		this.encryptionMode = 5;
		this.resourceProfile = 0; //Lowest possible
		this.securityProfile = 0; //Lowest posible
		this.outBuff = new byte[16450];
		
		this.sessionID = sessionID;
		masterSessionRunning = true;
	}
	
	//For master node constructor
	//masterPiggyBackMode: If the node is created for sending a piggy back message
	//masterPiggyBackTcl: If the node is created for sending a piggy back message
	public IpacsTransmissionControlLayer(IpacsLogger logger, String debugStr, int protocolVerH, int dir, int channel, 
			int sessionID, InetAddress nodeAddress, int nodePort, IpacsMessageBuffer txBuffer, int txSocketNo, 
			IpacsPacketInterface packetInterface, IpacsTransmissionControlLayer masterPiggyBackTcl, boolean masterPiggyBackMode  ) {
		this.logger = logger;
		this.debugStr = debugStr;
		
		this.localProtocolVerH = protocolVerH;
		this.localChannel = channel;
		this.localDir = dir;
		this.nodeAddress = nodeAddress;
		this.nodePort = nodePort;
		this.txBuffer = txBuffer;
		this.txSocketNo = txSocketNo;
		this.masterRxPacketInterface = packetInterface;
		this.MFseq = (int)(Math.random()*32768);
		this.SFseq = 0xFFFF;
		this.masterPiggyBackMode = masterPiggyBackMode; //If the node is created for sending a piggy back message
		this.masterPiggyBackTcl = masterPiggyBackTcl; //If the node is created for sending a piggy back message
		
		this.slaveTFlags = 0;
		this.slaveAuthLevel = 0;
		this.slavePassivePollReload = 0;
		this.slaveSessionTimeoutReload = 60000;
		this.totalResends = 0;
		this.averageRTT = 0;
		this.encryptionMode = 5;
		this.resourceProfile = 0; //Lowest possible
		this.securityProfile = 0; //Lowest posible
		this.outBuff = new byte[16450];
		
		this.sessionID = sessionID;
		masterSessionRunning = true;
	}
	
	public void setSlaveAuthLevel(int authLevel) {
		slaveAuthLevel = authLevel;
	}
	
	public int getSlaveAuthLevel() {
		return slaveAuthLevel;
	}
	
	public void setSlavePassivePollReload(int slavePassivePollReload) {
		this.slavePassivePollReload = slavePassivePollReload;
	}
	
	public int getSlavePassivePollReload() {
		return slavePassivePollReload;
	}
	
	public void setSlaveSessionTimeoutReload(int slaveSessionTimeoutReload) {
		this.slaveSessionTimeoutReload = slaveSessionTimeoutReload;
	}
	
	public int getSlaveSessionTimeoutReload() {
		return slaveSessionTimeoutReload;
	}
	
	public void setNodeResourceProfile(int resourceProfile) {
		this.resourceProfile = resourceProfile;
	}
	
	public int getNodeResourceProfile() {
		if (masterPiggyBackMode) return masterPiggyBackTcl.getNodeResourceProfile(); 
		return resourceProfile;
	}
	
	//Get maximum no of data bytes in an IPACS message for the current resource profile
	public int getMaxDatasize() {
		if (resourceProfile > 6) return 0;
		if (masterPiggyBackMode) return masterPiggyBackTcl.getMaxDatasize(); 
		return IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile];
	}
	
	//Get maximum size of any part of the data buffer that is possible to send in one readDataReply
	public int getMaxDataRWsize() {
		if (resourceProfile > 6) return 0;
		if (masterPiggyBackMode) return masterPiggyBackTcl.getMaxDataRWsize(); 
		return IpacsProtocolConstants.IPACS_MAX_DATA_RW_SIZE[resourceProfile];
	}
	
	public void setNodeSecurityProfile(int securityProfile) {
		this.securityProfile = securityProfile;
	}
	
	public void setNodeEncryptionMode(int encryptionMode) {
		this.encryptionMode = encryptionMode;
	}
	
	public int getChannel() {
		return localChannel;
	}
	
	public void setNodePort(int port) {
		nodePort = port;
	}
	
	//Method to stop master session
	public void stopMasterSession() {
		masterSessionRunning = false;
	}
	
	//Method to retrieve buffer with latest received IPACS message
	public byte[] getMasterRxBuffer() {
		if (masterPiggyBackMode) return masterPiggyBackTcl.getMasterRxBuffer();
		return rxPacket.getData();
	}
	
	//Method to retrieve no of bytes in IPACS message
	//Return no of bytes in IPACS message
	public int getMasterRxMessageSize() {
		if (masterPiggyBackMode) return masterPiggyBackTcl.getMasterRxMessageSize();
		return rxPacket.getLength()-2;
	}
	
	//Method to retrieve no of bytes in data buffer of last received IPACS message
	//Return no of bytes in data buffer of last received IPACS message
	public int getMasterRxDataSize() {
		if (masterPiggyBackMode) return masterPiggyBackTcl.getMasterRxDataSize();
		return rxPacket.getLength()-15;
	}

	//Method to convert byte to usigned int
	public int btoi(byte b) {
		int i;
		char c;

		c = (char)(b & 0xff);
		i = c;
		return(i);
	}
	
	//Method to convert n bytes in big endian to the corresponding unsigned int
	public int btoiBuff(byte[] b, int offset, int len) {
		int result = 0;
		int i;
		for (i = 0; i < len; i++) {
			result = result << 8;
			result = result | btoi(b[offset+i]);
		}
		return result;
	}
	
	//Method to convert integer to the corresponding byte in an array of len bytes.
	public byte itob(int dat, int bytePos) {
		for (int i = 0; i < bytePos; i++)
			dat >>= 8;

		return (byte)(dat & 0xff);
	}
	
	public void msDelay(long ms) {
		try {Thread.sleep(ms);}
		catch(InterruptedException ex) {log(0, "Error - msDelay() terminated prematurely due to interruption.");}
	}
	
	//Method to communicate with target node
	public int commTarget(int cmd, int ctr, int dat1, int dat2, int dat3, int expectedReply1, int expectedReply2, int expectedReply3, int maxtime, int resend, int minDataSize1) {
		int stat;
		int messageType;
		int dataSize;
		byte[] buff = new byte[4];
		
		//Check if there is a piggy back request. If so perform request (153 is the piggy back message type)
		if (masterPiggyBackMode) {
			
			buff[0] = (byte)cmd;
			buff[1] = (byte)dat1;
			buff[2] = (byte)dat2;
			buff[3] = (byte)dat3;
			return masterPiggyBackTcl.commTargetBuff(153,
					ctr+1, buff, expectedReply1, expectedReply2, expectedReply3, maxtime, resend, minDataSize1);
		}
		
		if (ctr > IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]) {
			log(0, "commTarget(): Attempt writing more data ("+ctr+") than allowed ("+
					IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]+") in current resource profile ("+resourceProfile+"). Bailing out.");
			return 4;
		}

		outBuff[13] = (byte)dat1;
		outBuff[14] = (byte)dat2;
		outBuff[15] = (byte)dat3;
		
		prepBuff(cmd, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_MASTER);
		
		stat = commXchg(localDir, expectedReply1, expectedReply2, expectedReply3, maxtime, resend);
		if (stat == 1) {//Valid data exists in rxPacket
			dataSize = rxPacket.getLength() - 15;
			messageType = btoi(rxPacket.getData()[12]);
			if (dataSize < minDataSize1) {
				log(0, "commTarget(): Too few databytes ("+dataSize+") "+showSource(rxPacket)+" Expected datasize: "+
						minDataSize1+" Received message type: "+messageType);
				stat = 5;
			}
		}
		return(stat);
	}
	
	//Method to communicate with target node
	public int commTargetBuff(int cmd, int ctr, byte[] data, int expectedReply1, int expectedReply2, int expectedReply3, int maxtime, int resend, int minDataSize1) {
		int stat;
		int messageType;
		int dataSize;
		byte[] buff = new byte[16451];
		
		if (masterPiggyBackMode) {
			log(5, "commTargetBuff(): Piggy back message type: "+cmd+" ExpectedReply1: "+expectedReply1+" ExpectedReply2: "+expectedReply2+" ExpectedReply3: "+expectedReply3);
			//Check if there is a piggy back request. If so perform request
			buff[0] = (byte)cmd;
			if (ctr + 1 > buff.length) {
				log(0, "commTargetBuff(): Attempt writing more data ("+(ctr+1)+") than buffer can handle ("+buff.length+"). Bailing out.");
				return(4);
			}
			
			for (int i=0; i < ctr; i++) {
				buff[1+i] = data[i];
			}
			
			return masterPiggyBackTcl.commTargetBuff(153,
					ctr+1, buff, expectedReply1, expectedReply2, expectedReply3, maxtime, resend, minDataSize1);
		}
		
		if (ctr > IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]) {
			log(0, "commTargetBuff(): Attempt writing more data ("+ctr+") than allowed ("+
					IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]+") in current resource profile ("+resourceProfile+"). Bailing out.");
			return(4);
		}

		for (int i=0; i < ctr; i++) {
			outBuff[13+i] = data[i];
		}
		
		prepBuff(cmd, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_MASTER);
		stat = commXchg(localDir, expectedReply1, expectedReply2, expectedReply3, maxtime, resend);
		if (stat == 1) {//Valid data exists in rxPacket
			dataSize = rxPacket.getLength() - 15;
			messageType = btoi(rxPacket.getData()[12]);
			if (dataSize < minDataSize1) {
				log(0, "commTargetBuff(): Too few databytes ("+dataSize+") "+showSource(rxPacket)+" Expected datasize: "+
						minDataSize1+" Received message type: "+messageType);
				stat = 5;
			}
		}
		
		return stat;
	}
	
	
	private int commXchg(int dir, int expectedReply1, int expectedReply2, int expectedReply3, int processTime, int retransmits) {
		//Dynamic retrans timer
		//First get Max Retrans Timer value
		int mrtValueLocal = mrtValue;
		
		int timeoutValue = mrtValueLocal + processTime;
		if (timeoutValue > 60000) timeoutValue = 60000;
		log(5, "commXchg(): Retrans initial timeout value: "+timeoutValue+". Retransmit count: "+retransmits);
		
		int rttTimer = 0;
		int messageType;
		retransmits++;
		while (masterSessionRunning && retransmits > 0) {
			retransmits--;
			
			//Transmit outgoing frame
			sendFrm(dir, txBuffer, outBuff, outLength);
			
			int resendTimer = timeoutValue/masterRxPacketInterface.getTimebase();

			while (masterSessionRunning && resendTimer > 0){
				rxPacket = masterRxPacketInterface.getData();
				if (masterSessionRunning) {
					if (rxPacket != null) {
						log(6, "commXchg(): processing data.");
						//Check if received frame is as expected
						if (checkReceivedFrame(rxPacket, IpacsProtocolConstants.NODE_MODE.IPACS_MASTER)) {
							byte[] buff = rxPacket.getData();
							messageType = btoi(buff[12]);
							//Calculate new RTT
							int incomingFseq = btoi(buff[9]);
							incomingFseq = incomingFseq << 8;
							incomingFseq = incomingFseq | btoi(buff[10]);
							
							if (initRtte) {
								rtteAverage = (2*rttTimer+1)/2;
								rtteDev = rtteAverage/2;
								initRtte = false;
							} else {
								int err = rttTimer-rtteAverage;
								rtteAverage = (8*rtteAverage+1*err)/8; //RTTE
								rtteDev = (4*rtteDev+1*(Math.abs(err)-rtteDev))/4; //RTTD
							}
							mrtValue = rtteAverage+4*rtteDev;
							//Retrieve the new mrtValue
							//First get Max Retrans Timer value
							mrtValueLocal = mrtValue;

							timeoutValue = mrtValueLocal + processTime;
							
							if (timeoutValue > 60000) timeoutValue = 60000;
							log(5, "commXchg(): RTT: "+rttTimer+" new timeoutValue: "+timeoutValue);

							averageRTT = (rttTimer + averageRTT)/2;
							log(3, "commXchg(): RTT:"+rttTimer+" Average RTT: "+averageRTT+showSource(rxPacket)+" Message type: "+messageType+
									" Total Resends: "+totalResends+" Fseq: "+incomingFseq);
							if(messageType == expectedReply1){
								return 1;
							} else if(messageType == expectedReply2){
								return 2;
							} else if(messageType == expectedReply3){
								return 3;
							} else if(messageType == 9){ //PASV_POLL
								log(0, "commXchg(): Unsolicited message: PASV_POLL"+showSource(rxPacket));
							} else if(messageType == 10){ //PASV_INVITE
								log(0, "commXchg(): Unsolicited message: PASV_INVITE"+showSource(rxPacket));
							} else {
								log(0, "commXchg(): Unexpected frame type: "+messageType+showSource(rxPacket));
							} 
						}
					} else {
						rttTimer += masterRxPacketInterface.getTimebase();
						resendTimer--;
						if (resendTimer == 0 && retransmits > 0) {//Timeout & retransmission
							totalResends++;
							if (localDir == 0) {
								log(0, "commXchg(): Timeout. Retransmitting last frame to :"+
										nodeAddress.getHostAddress()+" Length is: "+outLength+" Total resends: "+totalResends);
							} else {
								log(0, "commXchg(): Timeout. Retransmitting last frame on serial line, channel :"+
										localChannel+" Length is: "+outLength+" Total resends: "+totalResends);
							}
							mrtValueLocal = mrtValueLocal*2;
							timeoutValue = mrtValueLocal + processTime;
							
							if (timeoutValue > 60000) timeoutValue = 60000;
							log(5, "commXchg(): Retrans new timeout value: "+timeoutValue);
						}
					}
				}
			}
		}
		//Timeout and no more retransmits available
		return 0;
	}
	
	//Method to check if incoming frame is a valid IPACS frame
	public boolean checkValidIpacsFrame(IpacsDataPacket packet) {
		byte[] buff;
		int length = packet.getLength();
		buff = packet.getData();
		int dir = packet.getDir();

		int incomingEFlags = btoi(buff[1]);

		if (length < 15) {
			log(0, "checkValidIpacsFrame(): Invalid IPACS frame length: "+length+showSource(packet));
			return(false);
		}

		if ((incomingEFlags & 0x80) > 0 ) printFrameInfo(4, "checkValidIpacsFrame():<-- <enc>", buff, length);

		int protVer = btoi(buff[0]);

		if (protVer > localProtocolVerH) {
			log(0, "checkValidIpacsFrame(): Unsupported protocol VerH version: "+protVer+showSource(packet));
			if ((incomingEFlags & 0x80) > 0) printFrameInfo(0, "checkReceivedFrame():<-- <enc>", buff, length);
			else printFrameInfo(0, "checkReceivedFrame():<-- ", buff, length);
			return(false);
		}

		//If encrypted message, then decrypt beginning with EncIndex up to Data
		incomingEFlags = btoi(buff[1]);

		if ((incomingEFlags & 0x80) > 0) {
			int i = length - 5; 
			int tmp = incomingEFlags & 0x0F;

			log(3, "checkValidIpacsFrame(): Decrypting message"+showSource(packet)+
					" Enc mode is: "+tmp);

			encodeOrDecodeIpacsMessage(buff, tmp, i); //Decode message
		}

		//Print the traffic
		printFrameInfo(4, "checkValidIpacsFrame():<--", buff, length);

		//Calculate check data checksum/crc
		char inCrc = (char)(buff[length-2] & 0xff);
		inCrc = (char)(inCrc<<8);
		inCrc = (char)(inCrc | (buff[length-1] & 0xff));

		char berCrc = crc16CsumCalcBuff(dir, buff, length - 2);

		if (berCrc != inCrc) {
			log(0, "checkValidIpacsFrame(): Invalid IPACS frame crc/csum: "+(int)berCrc+
					showSource(packet));
			String str = "";
			for(int i = 0; i < length; i++) {
				str += " " + btoi(buff[i]);
			}
			log(0, "checkValidIpacsFrame(): Incoming IPACS frame is: "+str+". Incoming crc is: "+(int)inCrc);
			return(false);
		}
		return(true);
	}
	
	//Method to check if incoming message is valid in current context
	public boolean checkReceivedFrame(IpacsDataPacket packet, IpacsProtocolConstants.NODE_MODE ipacsNodeMode) {
		byte[] buff;
		int length, i;

		buff = packet.getData();
		length = packet.getLength();
		int incomingDir = packet.getDir();
		
		int incomingEFlags = btoi(buff[1]);

		if ((incomingEFlags & 0x80) > 0 ) printFrameInfo(4, "checkReceivedFrame():<-- <enc>", buff, length);

		if(length < 15) {
			log(0, "checkReceivedFrame(): Invalid IPACS frame length: "+length+showSource(packet));
			return false;
		}

		int incomingProtocolVerH = btoi(buff[0]);

		if(incomingProtocolVerH > localProtocolVerH) {
			log(0, "checkReceivedFrame(): Unsupported protocol version: "+incomingProtocolVerH+
					showSource(packet));
			return false;
		}

		//If encrypted message, then decrypt beginning with EncIndex up to Data
		incomingEFlags = btoi(buff[1]);

		if ((incomingEFlags & 0x80) > 0) {
			i = length - 5; 
			int tmp = incomingEFlags & 0x0F;

			log(3, "checkReceivedFrame(): Decrypting message"+showSource(packet)+
					" Enc mode is: "+tmp);

			encodeOrDecodeIpacsMessage(buff, tmp, i); //Decode message
		}

		//Print the traffic
		printFrameInfo(4, "checkReceivedFrame():<--", buff, length);

		//Calculate check data checksum/crc
		char inCrc = (char)(buff[length-2] & 0xff);
		inCrc = (char)(inCrc<<8);
		inCrc = (char)(inCrc | (buff[length-1] & 0xff));

		char berCrc = crc16CsumCalcBuff(incomingDir, buff, length - 2);

		if(berCrc != inCrc) {
			log(0, "checkReceivedFrame(): Invalid IPACS frame crc/csum: "+(int)berCrc+
					". Received crc/csum: "+(int)inCrc+showSource(packet));
			return false;
		}

		int incomingChannel = btoi(buff[5]);

		int incomingFseq = btoi(buff[9]);
		incomingFseq = incomingFseq << 8;
		incomingFseq = incomingFseq | btoi(buff[10]);

		int incomingGFlags = btoi(buff[3]);
		int incomingTFlags = btoi(buff[4]);
		int incomingMessageType = btoi(buff[12]);

		if(incomingMessageType == 0) {
			log(0, "checkReceivedFrame(): Invalid message. NULL message type"+showSource(packet));
			return false;
		}

		//Check direction, channel and source of the message
		if(incomingDir != localDir) {
			log(0, "checkReceivedFrame(): Unexpected direction: "+incomingDir+showSource(packet)+
					" Node expects direction: "+localDir);
			return false;
		}

		if(incomingChannel != localChannel) { //Always check channel
			log(0, "checkReceivedFrame(): Unexpected channel no: "+incomingChannel+showSource(packet)+
					" Node expects channel: "+localChannel);
			return false;
		}

		if (incomingDir == 1 && packet.getSocketNoOrChannel() != localChannel) {
			log(0, "checkReceivedFrame(): Unexpected incoming serial channel no: "+packet.getSocketNoOrChannel()+showSource(packet)+
					" Node expects channel: "+localChannel);
			return false;
		}

		if (incomingDir == 0) {
			if(nodeAddress == null) {
				log(0, "checkReceivedFrame(): Node address has not yet been set. Can not determine if "+
						"incoming message is from valid node. Bailing out");
				return false;
			}

			if(!packet.getAddress().equals(nodeAddress)) {
				log(0, "checkReceivedFrame(): Unexpected message from: "+
						packet.getAddress().getHostAddress()+" Node expects messages from: "+nodeAddress.getHostAddress());
				return false;
			}

			if(packet.getPort() != nodePort) {
				log(0, "checkReceivedFrame(): Unexpected message from port: "+
						packet.getPort()+" from node: "+packet.getAddress().getHostAddress()+
						" Node expects messages from port: "+nodePort);
				return false;
			}
		}

		switch (ipacsNodeMode) {
		case IPACS_IDLE_SLAVE: //Slave is running but without connection
		case IPACS_SLAVE:
			//Check that incoming message is a request
			if((incomingGFlags & 0x80) != 0) {
				log(0, "checkReceivedFrame(): Response message: "+
						incomingMessageType+showSource(packet)+" Slave expects request message.");
				return false;
			}

			if ((ipacsNodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_IDLE_SLAVE) && (incomingMessageType != 11)) {
				log(0, "checkReceivedFrame(): Incoming message: "+
						incomingMessageType+showSource(packet)+" not allowed. Slave is not connected.");
				return false;
			}

			//Check that sequence number is as expected. Accept exact or similar sequence number as previously received message (if different session ID it does not matter)
			//Save the Fseq of the message if same sequence number as last
			int seqDiff;
			
			//Process only messages in sequence
			if (incomingFseq >= SFseq) seqDiff = (char)(incomingFseq - SFseq);
			else seqDiff = (char)(0x8000 - SFseq + incomingFseq);
			log(2, "checkReceivedFrame(): seqDiff: "+seqDiff+" IncomingFseq: "+incomingFseq+" SFseq: "+SFseq);
			
			//Message type 11 is the connection request
			if (incomingMessageType == 11 && (incomingFseq != lastUsedInitialFseq)||
					incomingMessageType != 11 && (seqDiff >= 1 && seqDiff <= 256)) {//Accept message
				lastReceivedMessageType = incomingMessageType;
				SFseq = incomingFseq;
				if (incomingMessageType == 11) lastUsedInitialFseq = incomingFseq;
			} else if(seqDiff == 0) { //Check Fseq in case of same sequence number (if different Session ID it does not matter)
				if(incomingMessageType != lastReceivedMessageType) {
					log(0, "checkReceivedFrame(): Same Fseq ("+incomingFseq+
							") but not same message type as last"+showSource(packet)+", Processing the new message.");
				} else {
					log(0, "checkReceivedFrame(): Same Fseq ("+incomingFseq+
							") and message type ("+incomingMessageType+") as last"+showSource(packet)+", retransmitting!");
					//Retransmit outgoing frame
					sendFrm(localDir, txBuffer, outBuff, outLength);
					return false;
				}
			} else {
				if (incomingMessageType == 11) log(0, "checkReceivedFrame(): Received Connection Request with Fseq = Last used initial Fseq"+
						showSource(packet)+", incomingFseq: "+incomingFseq+" SFseq: "+SFseq+" Last used initial Fseq: "+lastUsedInitialFseq+" Skipping message.");
				else log(0, "checkReceivedFrame(): Packet out of sequence"+
						showSource(packet)+", incomingFseq: "+incomingFseq+" SFseq: "+SFseq+" Skipping message.");
				return false;
			}

			//Retrieve the session ID from the message
			sessionID = btoi(buff[6]);

			sessionID = sessionID << 8;
			sessionID = sessionID | btoi(buff[7]);
			sessionID = sessionID << 8;
			sessionID = sessionID | btoi(buff[8]);

			slaveTFlags = incomingTFlags;
			break;
		case IPACS_MASTER:
			//Check that session ID is correct
			int incomingSessionID = btoi(buff[6]);

			incomingSessionID = incomingSessionID << 8;
			incomingSessionID = incomingSessionID | btoi(buff[7]);
			incomingSessionID = incomingSessionID << 8;
			incomingSessionID = incomingSessionID | btoi(buff[8]);

			//Unsolicited message (PASV_INVITE or PASV_POLL) must be a request
			if (incomingMessageType == 10 || incomingMessageType == 9) {
				if((incomingGFlags & 0x80) != 0) {
					log(0, "checkReceivedFrame(): Unsolicited message: "+
							incomingMessageType+" from slave is response message. Should be request. Bailing out.");
					return false;
				}
				
				if (incomingSessionID != sessionID && incomingMessageType != 10){
					log(0, "checkReceivedFrame(): Incorrect SessionID: "+
							incomingSessionID+" for unsolicited message. Skipping incoming message.");
					return false;
				}
				return true;
			}

			//Solicited message
			//Check that incoming message is a response
			if((incomingGFlags & 0x80) == 0) {
				log(0, "checkReceivedFrame(): Request message: "+
						incomingMessageType+showSource(packet)+" Master expects response message.");
				return false;
			}

			if (incomingSessionID != sessionID) {
				log(0, "checkReceivedFrame(): Incorrect SessionID: "+
						incomingSessionID+showSource(packet)+" Master expects SessionID: "+sessionID+
						" Skipping message.");
				return false;
			}

			if (incomingFseq != MFseq) {
				log(0, "checkReceivedFrame(): Incorrect Fseq: "+
						incomingFseq+showSource(packet)+" Master expects Fseq: "+MFseq+
						" Skipping message.");
				return false;
			}
			break;
		default:
			return false;
		}
		return true;
	}
	
	public boolean prepAndSendReplyToMaster(int messageType) {
		prepBuff(messageType, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
		return(sendFrm(localDir, txBuffer, outBuff, outLength));
	}
	
	public boolean prepAndSendReplyToMaster(int messageType, int ctr, int dat1, int dat2, int dat3) {
		outBuff[13+0] = (byte)dat1;
		outBuff[13+1] = (byte)dat2;
		outBuff[13+2] = (byte)dat3;
		prepBuff(messageType, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
		return(sendFrm(localDir, txBuffer, outBuff, outLength));
	}
	
	public boolean prepAndSendBuffReplyToMaster(int messageType, int ctr, byte[] buff) {
		if (ctr > IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]) {
			log(0, "prepAndSendBuffReplyToMaster(): Attempt writing more data ("+ctr+") than allowed ("+
					IpacsProtocolConstants.IPACS_MAX_DATA_SIZE[resourceProfile]+") in current resource profile ("+resourceProfile+"). Bailing out.");
			return false;
		}

		for (int i=0; i < ctr; i++) {
			outBuff[13+i] = buff[i];
		}
		prepBuff(messageType, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
		return(sendFrm(localDir, txBuffer, outBuff, outLength));
	}
	
	//Method to send unsolicited message, meaning message is from non-connected slave
	public boolean prepAndSendUnsolicitedMessage(int messageType, int ctr, int dat1, int dat2, int dat3, IpacsProtocolConstants.NODE_MODE nodeMode) {

		byte[] outBuffTmp = new byte[16450];
		outBuffTmp[0] = (byte)localProtocolVerH;

		//Set encryption index
		outBuffTmp[1] = (byte)(encryptionMode & 0x0F);

		outBuffTmp[2] = (byte)(1 + 255*Math.random());

		outBuffTmp[3] = 0x00;
		outBuffTmp[4] = 0x00;

		outBuffTmp[5] = (byte)localChannel;           //Set channel

		outBuffTmp[6] = (byte)(sessionID >> 16);
		outBuffTmp[6+1] = (byte)(sessionID >> 8);
		outBuffTmp[6+2] = (byte)(sessionID & 0xff);

		//Add the sequence number
		//Use 0xFF for sequence number since otherwise this could be out of sequence
		outBuffTmp[9] = (byte)0xFF;
		outBuffTmp[9+1] = (byte)0xFF;

		outBuffTmp[11] = 0;
		outBuffTmp[12] = (byte)messageType;
		outBuffTmp[13+0] = (byte)dat1;
		outBuffTmp[13+1] = (byte)dat2;
		outBuffTmp[13+2] = (byte)dat3;

		int outLengthTmp = 13 + ctr;

		return(sendFrm(localDir, txBuffer, outBuffTmp, outLengthTmp));
	}
	
	public boolean sendFrm(int dir, IpacsMessageBuffer txBuffer, byte[] buff, int length, InetAddress addr, int port) {
		int i, messageType, Fseq, channel, sessionID, EFlags, tmp;
		char berCrc;
		boolean stat;

		stat = true;
		DatagramPacket packet;

		EFlags = btoi(buff[1]);

		//If encrypted message, then decrypt beginning with Encindex up to Data
		if ((EFlags & 0x80) > 0) {
			i = length - 3;
			tmp = EFlags & 0x0F;
			if (dir == 0) log(3, "sendFrm(): Decrypting message buffer bound for node: "+addr.getHostAddress()+ " Enc mode is: "+tmp);
			else log(3, "sendFrm(): Decrypting message buffer bound for serial line. Enc mode is: "+tmp);
			encodeOrDecodeIpacsMessage(buff, tmp, i); //Decode message
		}

		//Do some logging
		messageType = btoi(buff[12]);

		Fseq = btoi(buff[9]);
		Fseq = Fseq << 8;
		Fseq = Fseq | btoi(buff[10]);

		channel = btoi(buff[5]);

		sessionID = btoi(buff[6]);
		sessionID = sessionID << 8;
		sessionID = sessionID | btoi(buff[7]);
		sessionID = sessionID << 8;
		sessionID = sessionID | btoi(buff[8]);

		//Print the traffic
		printFrameInfo(4, "sendFrm():-->", buff, length);

		//Only add checksum/crc if the message is not encrypted
		EFlags = btoi(buff[1]);
		if ((EFlags & 0x80) == 0) {

			//Check/dummy data crc/checksum
			berCrc = crc16CsumCalcBuff(dir, buff, length);

			buff[length++] = (byte)(berCrc >> 8);
			buff[length++] = (byte)(berCrc & 0xff);

			if (dir == 0) log(3, "sendFrm(): Adding crc: "+(int)berCrc+" to outgoing frame. Target node is: "+addr.getHostAddress());
			else log(3, "sendFrm(): Adding csum: "+(int)berCrc+" to outgoing frame. Target is serial line, channel:"+channel);

			i = length - 5;
			tmp = EFlags & 0x0F;
			if (tmp > 0) {
				if (dir == 0) log(3, "sendFrm(): Encrypting message to: "+addr.getHostAddress()+" Enc mode is: "+tmp);
				else log(3, "sendFrm(): Encrypting message to serial line, channel:"+channel);
				encodeOrDecodeIpacsMessage(buff, tmp, i); //Encrypt message
			}
		}else{
			//Add 2 to the length to allow space for crc/dummy crc
			length += 2;
		}

		EFlags = btoi(buff[1]);

		if ((EFlags & 0x80) > 0 ) printFrameInfo(4, "sendFrm():--> <enc>", buff, length);

		//Create packet
		packet = new DatagramPacket(buff, length, addr, port);

		//Send packet
		if (dir == 0) {
			log(3, "sendFrm(): Sending frame type: "+messageType+" Length: "+length+" Fseq: "+Fseq+" SessionID: "+
					sessionID+" to :"+packet.getAddress().getHostAddress()+", target port: "+packet.getPort());

			txBuffer.putData(new IpacsDataPacket(dir, packet, txSocketNo));
		}
		else if (dir == 1) {
			log(3, "sendFrm(): Sending frame type: "+messageType+" Length: "+length+" Fseq: "+Fseq+" SessionID: "+
					sessionID+" on serial line, channel: "+channel);

			txBuffer.putData(new IpacsDataPacket(dir, packet, channel));
		}
		else {
			log(0, "sendFrm(): Undefined direction type: "+dir+". Bailing out.");
			stat = false;
		}
		return(stat);
	}
	
	public String showSource(IpacsDataPacket packet) {
		if (packet.getDir() == 0)
			return(" received from: "+packet.getAddress().getHostAddress());
		
		return(" received via serial interface, channel no:"+packet.getSocketNoOrChannel());
	}
	
	public String showSourceAt(IpacsDataPacket packet) {
		if (packet.getDir() == 0)
			return(" at address: "+packet.getAddress().getHostAddress()+" port: "+packet.getPort());
		
		return(" at channel no:"+packet.getSocketNoOrChannel());
	}

	private void prepBuff(int messageType, int ctr, IpacsProtocolConstants.NODE_MODE nodeMode) {
		//Fill in standard values first
		outBuff[0] = (byte)localProtocolVerH;

		//Set encryption index
		outBuff[1] = (byte)(encryptionMode & 0x0F);

		outBuff[2] = (byte)(1 + 255*Math.random());

		if (nodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_MASTER) {
			outBuff[3] = 0x00;
			outBuff[4] = 0x00;
		} else {
			outBuff[3] = (byte)(0x80);
			outBuff[4] = (byte)(slaveTFlags);
		}

		outBuff[5] = (byte)localChannel;           //Set channel

		outBuff[6] = (byte)(sessionID >> 16);
		outBuff[6+1] = (byte)(sessionID >> 8);
		outBuff[6+2] = (byte)(sessionID & 0xff);

		//Add sequence number
		if (nodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_MASTER) {
			MFseq++;
			MFseq &= 0x7FFF; //Keep Fseq within 15 bits
			
			outBuff[9] = (byte)(MFseq >> 8);
			outBuff[9+1] = (byte)(MFseq & 0xff);
		}
		else {
			outBuff[9] = (byte)(SFseq >> 8);
			outBuff[9+1] = (byte)(SFseq & 0xff);
		}

		//Calculate padding count and initial outlen
		//Always zero in this implementation
		outBuff[11] = 0; //Always 0 in current implementation
		outBuff[12] = (byte)messageType;

		outLength = 13 + ctr;
	}
	
	private boolean sendFrm(int dir, IpacsMessageBuffer txBuffer, byte[] buff, int length) {
		return(sendFrm(dir, txBuffer, buff, length, nodeAddress, nodePort));
	}
	
	private void encodeOrDecodeIpacsMessage(byte[] buff, int encMode, int count) {
		//count is the length of the part of the message to be encrypted, starting at buff[3]
		//There are 4 different possible encryption modes, 1 to 4. If encMode is 5 then the randomiser is called once and used for all bytes.

		//Check that encMode is OK, 1 to 5 are acceptable
		if(encMode > 5) encMode =  5;

		if(encMode > 0) { //Do not do anything if encMode is 0, just a safety precaution
			//Retrieve the dynamic encryption index
			char seed = (char)(buff[2] & 0xff); //Used as seed when calling getNewIpacsRandom

			if(encMode == 5) {
				encMode = 2;

				//Call the randomizer only once
				char tmp = getNewIpacsRandom(encMode, seed);

				for(int i = 0; i < count; i++) {
					buff[3+i] ^= tmp;
				}
			}
			else {
				if(encMode > 4) encMode = 4;

				for(int i = 0; i < count;i++) {
					char tmp = getNewIpacsRandom(encMode, seed);
					seed = tmp;
					tmp = (char)(buff[3+i] & 0xff);
					buff[3+i] = (byte)(tmp ^ seed);
				}
			}

			//Now toggle encryption bit
			buff[1] ^= 0x80;
		}
	}
	
	private char crc16CsumCalcBuff(int dir, byte[] buff, int length) {
		char crcCsum;
		
		if (dir == 0) crcCsum = 0xFFFF;
		else crcCsum = 0x0000;
		
		for(int i = 0; i < length; i++) {
			if (dir == 0) crcCsum = crc16Calc(crcCsum, (char)(buff[i] & 0xff));
			else {
				crcCsum += (char)(buff[i] & 0xff);
				crcCsum++;
			}
		}
		return(crcCsum);
	}
	
	private char getNewIpacsRandom(int encMode, char seed) {
		char[] polTab = {0x5c, 0x86, 0x35, 0xc4}; //Polynoms for generating random numbers
		char[] offTab = {0x50, 0xc0, 0xbf, 0x12}; //Offsets for generating random numbers

		int i, j;
		char n1, n2, n3;

		encMode--; //Readjust the encryption mode for element access in polTab and offTab

		for(i = 0; i < 8; i++) {
			n2 = (char)(seed & polTab[encMode]);
			n3 = 0x80;
			seed <<= 1;
			seed &= 0xFF;
			n1 = seed;

			for(j = 1; j < 8; j++) {
				if((n2 & n3) > 0) n1 ^= 0x01;
				n3 >>= 1;
			}

			seed = n1;
			seed -= offTab[encMode];
			seed &= 0xFF;
		}

		if(encMode > 1) seed ^= 0xa1;
		
		return seed;
	}
	
	private char crc16Calc(char crc, char ch) {
		final char POLY = 0x1021; // 0001 0000 0010 0001  (0, 5, 12)
		char tmp;
		for (int i=0; i < 8; i++, ch >>= 1){
			ch &= 0xFF;
			tmp = (char)(crc ^ ch);
			crc >>= 1;
			if (((tmp & 0x01) > 0))
				crc ^= POLY;
		}
		return(crc);
	}
	
	private void printFrameInfo(int debugLevel, String str, byte[] buff, int length) {
		
		String outStr = str;
		int crc;
		
		int dataLength = length - 13;

		outStr += " Len: "+length;
		outStr += " Ver: "+btoi(buff[0]);
		outStr += " EFlags: "+byteToHex(buff[1]);
		outStr += " EncIndex: "+btoi(buff[2]);
		outStr += " GFlags: "+byteToHex(buff[3]);
		outStr += " TFlags: "+byteToHex(buff[4]);
		outStr += " Chan: "+btoi(buff[5]);

		int sessionID = btoi(buff[6]);
		sessionID = sessionID << 8;
		sessionID = sessionID | btoi(buff[7]);
		sessionID = sessionID << 8;
		sessionID = sessionID | btoi(buff[8]);

		outStr += " SessID: "+sessionID;

		int Fseq = btoi(buff[9]);
		Fseq = Fseq<<8;
		Fseq = Fseq | btoi(buff[10]);

		outStr += " Fseq: "+Fseq;
		outStr += " PadCtr: "+btoi(buff[11]);

		outStr += " MType: "+btoi(buff[12]);

		if (dataLength > 0) {
			if (dataLength < 100) {
				outStr += " Data:";
				for (int i=0; i < dataLength; i++) {
					outStr += " "+btoi(buff[13 + i]);
				}
			} else outStr += " Data: >100 bytes";
		} else outStr += " Data: None";

		crc = btoi(buff[length-2]);
		crc = crc << 8;
		crc = crc | btoi(buff[length-1]);

		outStr += " Crc: "+crc;

		log(debugLevel, outStr);
	}
	
	private String byteToHex(byte b) {
		String str;
		char[] hextab = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		str = "0x"+hextab[(b>>4) & 0x0F];
		str += hextab[b & 0x0F];
		return(str);
	}
	
	private void log(int level, String str) {
		logger.log(level, debugStr+" TransmissionControlLayer: "+str);
	}
}
