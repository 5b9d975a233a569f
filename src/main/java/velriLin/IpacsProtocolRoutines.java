package velriLin;

public class IpacsProtocolRoutines 
{
	/*------------------------------------
	 *
	 * When generating new alarm, the function returns description of
	 * that alarm type.
	 * In case that alarm valuesis not defined in the table, it returns
	 * "Undefined Alarm Type: xxx (decimal)".
	 *
	 *------------------------------------*/
	public static String getEventDescription(int eventCode)
	{
    	String evtCode;
    	
    	for(int i = 0; i < IpacsProtocolConstants.ALARMTYPE_VALUES.length; i++)
    	{
    		if(IpacsProtocolConstants.ALARMTYPE_VALUES[i] == eventCode)
    			return IpacsProtocolConstants.ALARMTYPE_STRINGS[i];
    	}
    
    	evtCode = "Undefined Alarm Type: " + eventCode + " (decimal)";
    	return evtCode;
	}
	
	/*------------------------------------
	 * Returns
	 *  -1 : on failure
	 *  n  : Code matching array index ctr.
	 *
	 * Where code type matches to index
	 *------------------------------------*/
	public static int getEventIndex(int eventCode)
	{
    	for(int i = 0; i < IpacsProtocolConstants.ALARMTYPE_VALUES.length; i++)
    	{
    		if(IpacsProtocolConstants.ALARMTYPE_VALUES[i] == eventCode)
    			return i; // Code index
    	}
    	return -1;
	}
	
	/*------------------------------------
	 * Packs any binary buffer to IPACS string (byte Length + intRecordType + Array of byte data).
	 *
	 * type - Record type.
	 * src - Source buffer containing source data.
	 * buff - Target output buffer.
	 * pos - Position in buff to write to.
	 * ctr - number of data bytes to pack.
	 *
	 * Returns number of bytes packed (including type and length fields) or 0
	 * if the data does not fit in buff.
	 *------------------------------------*/
	public static int packRecordArray(int type, byte[] src, byte[] buff, int pos, int ctr)
	{
    	int clen, i;
  
    	if(pos + ctr + 2 > buff.length)
    		return 0;

    	buff[pos++] = (byte)(ctr+1);
    	buff[pos++] = (byte)type;
    
    	for(i = 0; i < ctr; i++)
    		buff[pos++] = src[i];
    	clen = ctr + 2;
  
    	return clen;
	}

	/*------------------------------------
	 * Packs string to IPACS string.
	 * type - Record type.
	 * str - Source string.
	 * buff - Target output buffer.
	 * pos - Position in buff to write to.
	 * asciiMode (false = Alarm code is assumed to have IPACS coding), true = normal ASCII.
	 *
	 * Returns number of bytes packed (including type and length fields.)
	 *------------------------------------*/
	public static int packRecordString(int type, String str, byte[] buff, int pos, 
									  boolean asciiMode)
	{
		int i, len;
  
		len = str.length();
		buff[pos++] = (byte)(len + 1);
		buff[pos++] = (byte)type;
    
		for(i = 0; i < len; i++)
		{
			if(asciiMode)
				buff[pos++] = (byte)str.charAt(i);
			else
				buff[pos++] = (byte)(str.charAt(i) - '0');
		}
		return len + 2;
	}

	/*------------------------------------
	 * Pack three 16 bit integers to one IPACS record (tot 8 bytes).
	 *
	 * type - Record type.
	 * data1, data2, data3 - Integers to pack.
	 * buff - Target output buffer.
	 * pos - Start position in buff to write.
	 *
	 * Returns number of bytes packed.
	 *------------------------------------*/
	public static int pack3Ints(int type, int data1, int data2, int data3,  
						 byte[] buff, int pos) 
	{
    	buff[pos++] = 7;
    	buff[pos++] = (byte)type;
    
    	buff[pos++] = (byte)((data1 >> 8) & 0xff);
    	buff[pos++] = (byte)(data1 & 0xff);
    
    	buff[pos++] = (byte)((data2 >> 8) & 0xff);
    	buff[pos++] = (byte)(data2 & 0xff);
   
    	buff[pos++] = (byte)((data3 >> 8) & 0xff);
    	buff[pos++] = (byte)(data3 & 0xff);
    
    	return 8;
	}
	/*------------------------------------
	 * Pack given integer (n bytes) to IPACS frame.
	 * type - Record type.
	 * n - number of bytes to pack (max 3 bytes).
	 * dat - data to pack.
	 * buff - output buffer where the integer is added.
	 * pos - Position in buff to write to.
	 *
	 * Returns number of bytes packed.
	 *------------------------------------*/
	public static int packRecordInt(int type, int n, int dat, byte[] buff, int pos)
	{
    	int i, clen;
  
    	if(n > 3)
    		n = 3; // fix

    	buff[pos++] = (byte)(n + 1);
    	buff[pos++] = (byte)type;
    
    	for(i = 0; i < n; i++)
    		buff[pos++] = (byte)((dat >> 8 * (n-i-1)) & 0xff);
    	clen = n + 2;
  
    	return clen;
	}
	
	/*------------------------------------
	 * Unpacks string from record at pos in IPACS frame.
	 * buff - Source buffer.
	 * pos - Position of the record in buff.
	 * asciiMode (false = Alarm code is assumed to have IPACS coding), true = normal ASCII
	 *  (null terminated).
	 *
	 * Returns the string.
	 *------------------------------------*/
	public static String unpackRecordString(byte[] buff, int pos, boolean asciiMode)
	{
    	String str;
    	int i, recLength;
    	boolean done;
    
    	str = "";
    	done = false;
    	recLength = btoi(buff[pos]);
    	for(i = 0; i < recLength-1 && !done; i++)
    	{
    		if(asciiMode)
    		{
    			if( btoi(buff[pos+i+2])  == 0)
    				done = true;
    			else
    				str += (char)buff[pos+i+2];
    		}
    		else
    			str += (char)(buff[pos+i+2] + '0');
    	}
  
    	return str;
	}
	/*------------------------------------
	 * Unpack integer from IPACS frame.
	 * buff - Source buffer.
	 * pos - Position in buffer to read from.
	 *
	 * Returns the integer, bytes taken MSB first.
	 *------------------------------------*/
	public static int unpackRecordInt(byte[] buff, int pos)
	{
    	int result;
    	int recLength, i;
    
    	result = 0;
  
    	recLength = btoi(buff[pos]);
  
    	for(i = 0; i < recLength-1; i++)
    	{
    		result <<= 8;
    		result += btoi(buff[pos+i+2]);
    	}
    	return result;
	}

	/*------------------------------------
	 * Unpack 16 bit integers from data string stored in IPACS frame.
	 * buff - Source buffer.
	 * pos - Position in buff to read from.
	 * resultArray - result array for storing integer data.
	 *
	 * Returns the number of integers stored in resultArray.
	 * Note: Protocol allows maximum of 255 bytes for data string.
	 *------------------------------------*/
	public static int unpackRecordInts(byte[] buff, int pos, int[] resultArray)
	{
    	int result;
    	int recLength, i, tmpInt;

    	result = 0;
    	for(i = 0; i < resultArray.length; i++)
    		resultArray[i] = 0;
  
    	recLength = btoi(buff[pos]);
    	for(i = 0; i < recLength-1; i += 2)
    	{
    		tmpInt = btoi(buff[pos+i+2]);
    		tmpInt <<= 8;
    		tmpInt += btoi(buff[pos+i+3]);
    		if(result < resultArray.length)
    			resultArray[result++] = tmpInt;
    	}
    	return result;
	}
	
	/*------------------------------------
	 * Unpack bytes from record string stored in IPACS frame.
	 * buff - Source buffer.
	 * pos - Position in buff to read from.
	 * resultArray - result array for storing unsigned data.
	 *
	 * Returns the number of values stored in resultArray.
	 * Note: Protocol allows maximum of 255 bytes for data string.
	 *------------------------------------*/
	public static int unpackRecordArray(byte[] buff, int pos, int[] resultArray, 
										int ctr)
	{
    	int result;
    	int recLength, i, tmpInt;

    	result = 0;
    	for(i = 0; i < resultArray.length; i++)
    		resultArray[i] = 0;
  
    	recLength = btoi(buff[pos]);
  
    	for(i = 0; i < recLength-1; i++)
    	{
    		tmpInt = btoi(buff[pos+i+2]);
    		if(result < resultArray.length)
    			resultArray[result++] = tmpInt;
    	}
    	return result;
	}

	/*-----------------------------------------------------
	 * unpacks given record to given buffer.
	 *
	 * buff - The source buffer to unpack.
	 * pos - Start position of the record in the buff.
	 * resultBuffer - The target buffer.
	 *
	 * Returns the number of bytes unpacked to resultBuffer or 0.
	 *-----------------------------------------------------*/
	public static int unpackRecordBytes(byte[] buff, int pos, byte[] resultBuffer)
	{
    	int recLength, i, j;

    	for(i = 0; i < resultBuffer.length; i ++)
    		resultBuffer[i] = 0;
  
    	recLength = btoi(buff[pos]);
  
    	for(i = 0, j = 0; i < recLength-1; i++)
    	{
    		if(j < resultBuffer.length)
    			resultBuffer[j++] = buff[pos+i+2];
    	}
    	return j;
	}
	/*------------------------------------
	 * Unpack record from (raw) data frame to (clear) data packet.
	 *
	 * buff - Source input buffer.
	 * pos - Position in buff to read from.
	 * messageSize - Number of bytes in buff.
	 * wlrPacket - Storage for decoded packet content.
	 *
	 * Returns true if succesfull otherwise false.
	 * Note: Data packet will not be modified, if record buffer does not conatin
	 * valid (complete) data packet.
	 *------------------------------------*/
	public static boolean unpackRecordWlrData(byte[] buff, int pos, int messageSize, 
											  IpacsWlrDataPacket wlrPacket)
	{
    	int tmpInt, recLength, i;
    	boolean result;
    
    	result = false;
    	recLength = btoi(buff[pos]);
    
    	if(pos+recLength < messageSize)
    	{
    		wlrPacket.setOriginator(btoi(buff[pos+2]));
    		tmpInt = btoi(buff[pos+3]);
    		tmpInt <<= 8;
    		tmpInt += btoi(buff[pos+4]);
    		wlrPacket.setTime(tmpInt);
    		wlrPacket.setType(btoi(buff[pos+5]));
    		wlrPacket.setReason(btoi(buff[pos+6]));
    		wlrPacket.setFseq(btoi(buff[pos+7])&0xf);
    		wlrPacket.setRseq(btoi(buff[pos+7])>>4);
    		wlrPacket.setActRSSI(btoi(buff[pos+8]));
    		
    		for(i = 0; i < 4; i++)
    			wlrPacket.setRpAddress(i, btoi(buff[pos+i+9]));
    		result = true;
    	}
    	return result;
	}
	
	/*------------------------------------
	 * Function searches given record type (tag) from IPACS frame.
	 *
	 * type - Record type to search.
	 * buff - Buffer containing the data to be searched.
	 * pos - First byte of the frame or the initial position of the
	 * earlier record within the frame.
	 * messageSize - Number of bytes in buff.
	 *
	 * Returns the given record string pos or -1 on failure.
	 *------------------------------------*/
	public static int findRecord(int type, byte[] buff, int pos, int messageSize)
	{
		int recLen, recType, result;
  
		result = -1;
    
		recLen = 0;
		if(pos < messageSize)
			recLen = btoi(buff[pos]); // Seek the first record 
    
		if(recLen > 0 && pos < messageSize)
		{
			while(recLen > 0 && pos < messageSize && result == -1)
			{
				recType = btoi(buff[pos+1]); // Record type
				if(recType == type)
					result = pos;
				else
					pos += recLen + 1;		// Step one record length forward

				if(pos < messageSize) 
					recLen = btoi(buff[pos]); 	// Get the record length
			}	
		}
		return result;
	}

	/*------------------------------------
	 * Unpacks all IPACS records to a string.
	 *------------------------------------*/
	public static String unpackRecordsToString(byte[] buff, int pos, int messageSize)
	{
    	String str;
    	int recLen, i, recType;
    	int tmpInt;
    	int initialPos;
    
    	initialPos = pos; // Store initial pos
    	str = null;
  
    	recLen = btoi(buff[pos]); // Seek the first record length
    	if(recLen > 0 && pos < messageSize)
    	{
    		str = "";
    		while(recLen > 0 && pos < messageSize)
    		{
    			recType = btoi(buff[pos+1]); // Record type
    			pos += 2;	// Move the pos forward

    			switch(recType)
    			{
    			case 41:
    				str = unpack4Bytes(str, buff, pos, "IPV4 address: ");
    				break;
    			case 42:
    				str = unpack4Bytes(str, buff, pos, "IPV4 net mask: ");
    				break;
    			case 43:
    				str = unpack4Bytes(str, buff, pos, "IPV4 Gateway: ");
    				break;
    			case 44:
    				str = unpack4Bytes(str, buff, pos, "IPV4 Primary DNS: ");
    				break;
    			case 45:
    				str = unpack4Bytes(str, buff, pos, "IPV4 Secondary DNS: ");
    				break;
    			case 18: // IPACS: 'h' (Extended event message)
    				str += "Extended event code, protocol: ";
    				str += btoi(buff[pos]);
    				str += ", event code: ";
    				tmpInt = btoi(buff[pos+1]);
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+2]);
    				str += tmpInt;
    				break;
    			case 1: // IPACS: 'rAlarm,Adev'
    				str += "Alarm code: ";
    				for(i = 0; i < recLen - 1; i++)
    					str += (char)(buff[pos+i] + '0');
    			break;
    			case 2: // IPACS: 'rTimer,Ad'
    				str += "Event time: ";
    				tmpInt = btoi(buff[pos]);
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+1]);
    				str += tmpInt;
    				break;
    			case 3: // IPACS: 'rEvInfo'
    				str += "Personal ID: ";
    				tmpInt = btoi(buff[pos]);
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+1]);
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+2]);
    				str += tmpInt;
    				break;
    			case 4:
    				str += "Adjusted time: ";
    				tmpInt = btoi(buff[pos]);
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+1]);
    				str += tmpInt;
    				break;
    			case 5: // IPACS: 'rInfo,Adev' 
    				str += "Action: ";
    				tmpInt = btoi(buff[pos]);
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+1]);
    				str += tmpInt;  // Action ID
    				break;
    			case 6:
    				str += "Vivago wrist watch ID: ";
    				tmpInt = btoi(buff[pos]);	  // MSB
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+1]);
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+2]);  // LSB
    				str += tmpInt;
    				break;
    			case 7: // IPACS: 'Aov'
    				str += "RSSI: ";
    				tmpInt = btoi(buff[pos]);
    				str += tmpInt;  // RSSI
    				break;
    			case 10:
    				str += "General extra data: ";  // Vivago protocol
    				tmpInt = btoi(buff[pos]);
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+1]);	
    				str += "data1=" + tmpInt;

    				tmpInt = btoi(buff[pos+2]);
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+3]);	
    				str += " data2=" + tmpInt;

    				tmpInt = btoi(buff[pos+4]);
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+5]);	
    				str += " data3=" + tmpInt;
    				break;
    			case 61:
    				str += "SIP server addr: "; 
    				for(i = 0; i < recLen - 1; i++)
    					str +=  (char)buff[i+pos]; // String
    				break;
    			case 62:
    				str += "SIP User ID: "; 
    				for(i = 0; i < recLen - 1; i++)
    					str += (char)buff[i+pos]; // String 
    				break;
    			case 63:
    				str += "SIP User pass: "; 
    				for(i = 0; i < recLen - 1; i++)
    					str += (char)buff[i+pos]; // String 
    				break;
    			case 64:
    				str += "SIP URI: "; 
    				for(i = 0; i < recLen - 1; i++)
    					str += (char)buff[i+pos]; // String
    				break;
    			case 65:
    				str += "SIP Realm: "; 
    				for(i = 0; i < recLen - 1; i++)
    					str += (char)buff[i+pos]; // String
    				break;
    			case 51: 				// Delivery Location address (opt)
    				str += "ARC Internet address: ";
    				for(i = 0; i < recLen-1; i++)
    					str += (char)buff[i+pos];
    				break;
    			case 52: 				// Delivery Location Port (opt)
    				str += "ARC IPACS port: ";
    				tmpInt = btoi(buff[pos]);
    				tmpInt <<= 8;
    				tmpInt += btoi(buff[pos+1]);
    				str += tmpInt;
    				break;
    			default:
    				break;
    			}
    			pos += recLen - 1;
    	        str += " ";
    			recLen = btoi(buff[pos]);
    			if(pos + recLen > messageSize)
    			{
    				str += " Error: Too few data bytes in buffer: " + (messageSize - initialPos)
    				+ " for consistent unpacking of records.";
    				str += "Data:";
    				for(i = initialPos; i < messageSize; i++)
    					str += " Data[" + i + "]=" + btoi(buff[i]);
    				break;
    			}
    		}
    	}
    return str;
	}

	/*Service routine for unpackRecordsToString*/
	private static String unpack4Bytes(String inStr, byte[] buff, int pos, String textStr) 
	{
    	String str;
    	int tmp;
    	
    	str = inStr;
    	str += textStr;
    	tmp = btoi(buff[pos]); str += tmp + ".";
    	tmp = btoi(buff[pos+1]); str += tmp + ".";
    	tmp = btoi(buff[pos+2]); str += tmp + ".";
    	tmp = btoi(buff[pos+3]); str += tmp;
       
    	return str;
	}
	
	/*=====================================================*
	* Function STT Encoding for protocol 5
	*=====================================================*/
	
	/*------------------------------------
	 * LFSR + XOR encyption. Mode 5 XORs every byte with the same
	 * value derived from the seed, modes 1-4 derive a new value per byte.
	 *
	 * NOTE: Encodes/decodes buffer (user should swap buffers if needed).
	 *------------------------------------*/
	public static void encodeOrDecodeBufferSTT(byte[] buffer, int offset, int encMode, char seed, int n)
	{
    	int i, val;
    	char tmp, tmp2;
    
    	if(encMode > 5)
    		encMode = 5; // Fix
  
    	if(encMode > 0)
    	{
    		tmp2 = seed;
    		if(encMode == 5)
    		{
    			encMode = 2;
    		    tmp2 = getNewSTTRandom(encMode, tmp2); // Get new seed (single value for all bytes)
    		                     
    		    for(i = 0; i < n; i++)
    		    {
    		    	val = (int)buffer[offset+i]; 
    		    	val &= 0xff;
    		    	tmp = (char)val;             // Align unsigned for XOR op
    		    	tmp ^= tmp2;                 // Encrypt or decrypt
    		        buffer[offset+i] = (byte)tmp;  // Update encrypted byte in buffer
    		    }
    		
    		}
    		else
    		{
    			if(encMode > 4)
    				encMode = 4; // Fix

    			for(i = 0; i < n; i++)
    			{
    				tmp2 = getNewSTTRandom(encMode, tmp2); 	// Get new seed
    		    	val = (int)buffer[offset+i]; 
    		    	val &= 0xff;
    		    	tmp = (char)val;             // Align unsigned for XOR op
    		    	tmp ^= tmp2;                 // Encrypt or decrypt
    		        buffer[offset+i] = (byte)tmp;   // Update encrypted byte in buffer
    		               
    			}
    		}
    	}
	}
	
	/*------------------------------------
	 * Returns char representing 8 bit value which is next pseudo random
	 * value in given sequence. Seed given is used as initial value for
	 * function.
	 *------------------------------------*/
	public static char getNewSTTRandom(int encMode, char seed)
	{
		char[] polTab = {0x5c, 0x86, 0x35, 0xc4};
		char[] offTab = {0x4f, 0xbf, 0xbe, 0x11};
		char tap, bitMask;
		int i, j;
    
		encMode--; // Range [0-3]
		for(i = 0; i < 8; i++)
		{
			tap = (char)(seed & (int)polTab[encMode]);
			bitMask = 0x80;
			seed = (char)(seed << 1);
			seed &= 0xff; // Align to 8-bits
			for(j = 1; j < 8; j++)
			{
				if((tap & bitMask) > 0) 
					seed ^= 1;
				bitMask = (char)(bitMask >> 1);
			}
			seed = (char)(seed - offTab[encMode]); // Modify seed
			seed &= 0xff; // Align to 8-bits
		}
		if(encMode > 1) 
			seed ^= 0xa1;
		return seed;
	}

	/*=====================================================*
	* General functions
	*=====================================================*/
	/*------------------------------------
	 * Function scans given table for first value in table (deviceId).
	 *------------------------------------*/
	public static int scanInfoTable(int[][] table, int search)
	{
		int i, result;
		
		result = -1;
		i = 0;
		while(result == -1 && i < table.length)
		{
			if(table[i][0] == search)
				result = i;
			else
				i++;
		}
		return result;
	}

	/*------------------------------------
	 * Functions converts string to byte array.
	 *------------------------------------*/
	public static int stringToInetAddr(byte[] buff, String str, int offset)
	{
    	int i, len;
  
    	len = str.length();
    	for(i = 0; i < len; i++)
    		buff[offset+i] = (byte)str.charAt(i);
    	if(len < 48 && offset + len < buff.length) 
    	{
    		buff[offset+len] = 0;
    		len++;
    	}
    	return len; // Length of the inet addr in buffer
	}

	/*------------------------------------
	 * Functions converts null teminated byte array to string.
	 *------------------------------------*/
	public static String inetAddrToString(byte[] buff, int ctr, int offset)
	{
		int i, tmp;
		String str;
    
		str = "";
		i = 0;
		while(i < ctr)
		{
			tmp = btoi(buff[offset+i]);
			if(tmp >= 32)
			{
				str += (char)tmp;
				i++;
			}
			else // End reached
				i = ctr;	
		}
		return str;
	}

	/*------------------------------------
	 * Functions takes given alarm code string and converts it to byte array.
	 * The digits are coded using 4 bits / digit and two digits on one byte.
	 * The alarm code string can be max 16 digits. Alarm code is terminated
	 * with 0xA (1010).
	 *
	 * Note: This format is IPACS format, aka Simple Alarm Panel
	 *------------------------------------*/
	public static int stringToAlarmCode(byte[] buff, String str, int offset)
	{
    	int i, k, len, tmp, tmp2;
  
    	len = str.length();
    	i = offset;
    	tmp2 = 0;
    	for(k = 0; k < 16; k++)
    	{
    		if(k < len)
    		{
    			tmp = (int)str.charAt(k);
    			tmp -= 0x30; // Calculate value (in ASCII '0' starts at 0x30)
    		}
    		else
    			tmp = 10;
    		if(k % 2 == 0)
    			tmp2 = tmp << 4;
    		else
    		{
    			tmp2 |= tmp;
    			buff[i] = (byte)tmp2;
    			i++;
    		}
    	}
  
    	return i - offset;
	}

	/*------------------------------------
	 * Functions converts given alarm code byte array to string.
	 *------------------------------------*/
	public static String alarmCodeToString(byte[] buff, int ctr, int offset)
	{
		int i, k;
		int tmp, tmp2;
		String str;
    
		tmp = tmp2 = i = k = 0; // i = digit index, k = byte index in input buffer
		str = "";
		while(i < ctr)
		{
			if(i % 2 == 0)
			{
				tmp2 = btoi(buff[offset+k]);
				tmp = tmp2 >> 4;
				k++;
			}
			else // i is odd
				tmp = tmp2 & 0xf;
    
			if(tmp == (char)10)
				i = ctr; // End reached
			else
			{
				if(tmp <= 9)
					str += (char)(tmp + 0x30); // ASCII '0' starts at 0x30
			}
			i++;
		}
		return str;
	}

	/*------------------------------------
	 * Function converts value to string with added zeroes if needed.
	 *------------------------------------*/
	public static String strWithZeroes(int val, int ctr)
	{
		String str;
		String str2;
		int i;
		
		str = "";
		for(i = 0; i < ctr; i++)
		{
			str += val%10;
			val /= 10;
		}
    
		// Swap characters in str
		str2 = "";
		for(i = str.length()-1; i >= 0; i--)
			str2 += str.charAt(i);
    
		return str2;
	}

	/*------------------------------------
	 * Convert byte to unsigned byte (converts signed 8 bit value to unsigned 0-255)
	 *------------------------------------*/
	public static int btoi(byte b)
    {
        return (char)(0x00FF & b);
    }
	/*------------------------------------
	 * Convert consecutive bytes from buffer to unsigned int (MSB first)
	 *------------------------------------*/
	public static int btoiBuff(byte[] b, int offset, int len)
    {
        int i, result = 0;
        for(i = 0; i < len; i++)
        {
            result <<= 8;
            result |= (char)(0x00FF & b[offset+i]);
        }
        
        return result;
    }
	
	/*------------------------------------
	 * Convert consequtive bytes from buffer to signed 16 bit int
	 *------------------------------------*/
	public static int btoiBuffSigned(byte[] b, int offset)
	{
	    int i, result = 0;
	    for(i = 0; i < 2; i++)
	    {
	    	result <<= 8;
	        result |= (char)(0x00FF & b[offset+i]);
	    }
	    if(result > 32767) // Negative value
	    {
	    	result ^= 0xFFFF;
	    	result += 1;
	    	result *= -1;
	    }
	    return result;
	}

	/*------------------------------------
	 * Convert consequtive bytes from buffer to long (MSB first)
	 *------------------------------------*/
	public static long btolBuff(byte[] b, int offset, int len)
	{
		long result;
		int i; 
		
		result = 0;
		for(i = 0; i < len; i++)
		{
			result <<= 8;
			result |= (long)(char)(0x00FF & b[offset+i]);
		}
		return result;
	}

	/*------------------------------------
	 * Convert integer byte (math byte aling) to byte
	 *------------------------------------*/
	public static byte itob(int dat, int bytePos)
    {
        int i;
        byte tmp;
  
        for (i = 0; i < bytePos; i++)
              dat = dat >> 8;
        tmp = (byte)(dat & 0xff);
        return tmp;
    }
	/*------------------------------------
	 * Converts given integer to byte array (MSB first).
	 * buff - output buffer.
	 * offset - output offset
	 * dat - data to pack.
	 * ctr - number of bytes to pack.
	 *------------------------------------*/
	public static void itobBuff(byte[] buff, int offset, int dat, int ctr)
	{
    	int i;
    	
    	for(i = 0; i < ctr; i++)
    	{
    		buff[offset+(ctr-1)-i] = (byte)(dat&0x00FF); // Take first byte LSB
    		dat >>= 8; // Push LSB prepare for next byte
    	}
	}
	
	/*------------------------------------
	 * The byte is converted to 2xHEX characters (00-FF)
	 *
	 * For example given dat is as follows: 00110101
	 * dat >> 4 prepares high 4 bits for conversion: 00000011
	 * dat & 0x0F prepares low  4 bits for conversion: 00000101
	 *------------------------------------*/
	public static String byteToHex(byte inp)
	{
    	String hextab;
    	String str;
    	int dat;
    	
    	hextab = "0123456789ABCDEF";
    	dat = btoi(inp);
    	str = "";
    	str += hextab.charAt((dat>>4)&0xF);
    	str += hextab.charAt(dat&0xF);
    	return str;
	}
	/*------------------------------------
	 * All bytes are converted to 2xHEX ex. 0x0-0xFF
	 *------------------------------------*/
	public static String bytesToHex(byte[] buff, int offset, int len)
	{
		int i;
		String str = "";
  
		for(i = 0; i < len; i++)
			str += byteToHex(buff[offset+i]);
		return str;
	}

	/*------------------------------------
	 * Function converts integer to Hex string.
	 *
	 * Note: Bytes are printed in MSB order!
	 *------------------------------------*/
	public static String intToHex(int dat, int len)
	{
		int i;
		byte[] buff = new byte[4];
		String str;
    
		str="";
		if(len > 4) 
			len = 4;
		itobBuff(buff, 0, dat, len); 					// buff MSB = [0]
		for(i = 0; i < len; i++)
			str += byteToHex(buff[i]); 	// Print binary data MSB
		return str;
	}
     /*------------------------------------
	 * Function converts version integer to string.
	 *------------------------------------*/
	public static String verToString(int ver)
	{
    	String str;
    
    	str="";
    	str += (ver>>16)&0x00FF; str += "."; // Major ver
    	str += (ver>>8)&0x00FF; str += "."; // Minor ver
    	str += ver&0x00FF;
    	return str;
	}
}
