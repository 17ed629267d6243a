/*
 * Drives a Bluetooth RFCOMM printer that can also read magnetic stripe cards. BTConnection opens
 * the socket and starts two worker threads. ReadThread moves incoming bytes into the circular
 * queueRead. ParseThread scans that queue for card data and status replies and posts them through
 * the internal handler to the host Handler set by setHandle. Print content is appended to dataBuff
 * by controlCommand, saveSpool, the bitmap methods and PrintSpoolForTTF. printSpool then sends the
 * spool as raw bytes or as an escaped, checksummed frame, depending on the protocol flag chosen at
 * connect time. The volatile socketState is the shared connection flag: when it becomes false,
 * both threads leave their loops and close the socket.
 */
package com.zenrato.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

public class ZenratoPrinter {
	// Return codes
	private static final int SUCCESS = 1;
	/**
	 * Error results are negative and SUCCESS is 1. controlCommand and saveSpool return the new
	 * spool length on success, so only a negative value from them means failure.
	 */
	private static final int TIMEOUT = -1;
	private static final int FAIL = -2;
	private static final int BUFFER_OVERFLOW = -3;
	private static final int NOT_FOUND_IMAGE_FILE = -4;
	private static final int DEVICE_NOT_BONDED = -5;
	private static final int ALREADY_CONNECTED = -6;
	private static final int NOT_OPEN_THE_PORT = -7;
	private static final int BLUETOOTH_NOT_ENABLE = -8;
	private static final int DIFFERENT_IMAGE_SIZE = -9;
	

	private OutputStream outputStream;		// OutputStream for write data to printer
	private InputStream inputStream;   		// InputStream for read data from printer
	/**
	 * Sizes dataBuff, workBuff and the read queue alike. It is static and not final, so every
	 * instance shares the one value.
	 */
	private static int BUFF_SIZE = 327680;  
	private byte[] dataBuff = new byte[BUFF_SIZE];			// Buffer for saving print data
	/**
	 * In protocol mode escaping can nearly double the spool, so printSpool limits the spool to
	 * 9999 bytes, which keeps the frame well inside this buffer.
	 */
	private byte[] workBuff = new byte[BUFF_SIZE];			// Buffer for transmitting print data	
	private int buffPos = 0;								// current position of the data buffer	
	private boolean dataProtocol;							// using protocol communication 	
	private serialQueue queueRead = new serialQueue(); 		// Buffer for Read data from Serial
	/**
	 * Written by the caller's thread and by both worker threads. A false value is what stops the
	 * read and parse loops.
	 */
	private volatile boolean socketState;
	private BluetoothSocket socket;	
	private BluetoothDevice btDevice;	
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The standard Serial Port Profile UUID, used to open the RFCOMM socket in BTConnection.
	 */
	private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	ArrayAdapter<String> mArrayAdapter;  
	public Handler hosthandle;
	private ZenratoCardBuff zenratoCard = new ZenratoCardBuff();	// Buffer for Magnetic data
	/**
	 * A circular byte queue with ReadThread as producer and ParseThread as consumer; every method
	 * is synchronized on the queue. One slot is always left empty, so head equal to tail means
	 * empty and the capacity is BUFF_SIZE-1.
	 */
	class serialQueue {
		private byte[] qBuff;
		private int qHead = 0;
		private int qTail = 0;
		
		public serialQueue() {
			qBuff = new byte[BUFF_SIZE];
		}
		public synchronized boolean getByte(byte[] pb) {
			if (getQueueSize() == 0)
				return false;
			pb[0] = qBuff[qTail++];
			qTail %= BUFF_SIZE;
			return true;
		}
		public synchronized int getQueueSize(){
			// Adding BUFF_SIZE before the modulo keeps the result non-negative after head wraps,
			// e.g. head 2 and tail 327678 give (2-327678+327680)%327680 = 4.
			return (qHead - qTail + BUFF_SIZE) % BUFF_SIZE;	
		}
		public synchronized boolean putByte(byte b) {
			// Full at BUFF_SIZE-1 bytes; the byte is dropped and false is returned.
			if (getQueueSize() == BUFF_SIZE-1)
				return false;
			qBuff[qHead++] = b;
			qHead %= BUFF_SIZE;			   
			return true;
		}
		/**
		 * printSpool calls this before each send, so unread bytes received earlier are dropped and
		 * only later replies are parsed.
		 */
		public synchronized void queueClear() {
			qTail =0;
			qHead =0;
			zeroBytes(qBuff,BUFF_SIZE);
		}
		public synchronized boolean skipByte(int n)
		{
			// All or nothing: if fewer than n bytes are queued, nothing is skipped.
			if (getQueueSize() < n)
				return false;
			qTail += n;
			qTail %= BUFF_SIZE;
			return true;
		}
	}

	/** the portWrite function to send bytes over the BT Connection
	- @param  {byte[]} buff  - Buffer of command or data
	- @param  {number} nToWrite  - Buffer size
	- @return {number} - always TIMEOUT
	*/
	private int portWrite(byte[] buff, int nToWrite)
	{
		// Data goes out in 10000-byte pieces, e.g. 25000 bytes become two writes of 10000 and one
		// of 5000; exactly 10000 bytes takes the single-write path below.
		int quotient = nToWrite/10000;
		int remainder = nToWrite%10000;

		// When not connected nothing is written. Write IOExceptions are caught and ignored here,
		// and socketState is left as it is.
		if (socketState) {			
			try {
				outputStream = socket.getOutputStream();

				if(nToWrite > 10000){
					for(int i=0; i<quotient; i++)
					{
						outputStream.write(buff, i*10000, 10000);
					}
					outputStream.write(buff, 10000*quotient, remainder);
					outputStream.flush();
					return TIMEOUT;					
				}

				outputStream.write(buff,0,nToWrite);				
				outputStream.flush();
			} catch (IOException e) {
			}
		}
		return TIMEOUT;
	}
	/** the controlCommand function to save commanded to buffer
	- @param  {byte[]} cmds - Buffer of contents
	- @param  {number} dataLength size
	- @return {number} - if Connected===false : NOT_OPEN_THE_PORT  / if contents size is over the buffer : BufferSize over return
	*/
	public int controlCommand(byte[] cmds, int dataLength) {
		// Checks run in this order, so a closed port is reported before an overflow. The result is
		// the new spool length, e.g. buffPos 10 plus 5 bytes returns 15.
		if (!socketState) 
			return NOT_OPEN_THE_PORT;				
		// A command that exactly fills the buffer is accepted.
		if (dataLength+buffPos>BUFF_SIZE) 
			return BUFFER_OVERFLOW;
		
		System.arraycopy(cmds,0,dataBuff,buffPos,dataLength);	
		buffPos += dataLength;

		return buffPos;
	}
	/** the saveSpool function 
	- @param  {String} language 
	- @param  {String} data 
	- @param  {number} fontValue 
	- @param  {boolean} emphasis 
	- @return {number}  if Connected===false : NOT_OPEN_THE_PORT 
	*/

	public int saveSpool(String language, String data, int fontValue, boolean emphasis) {
		if (!socketState) return NOT_OPEN_THE_PORT;	
		try {
			// Encoding happens before anything is written, so an unknown charset name returns FAIL
			// and leaves the spool untouched.
			byte[] tmp = data.getBytes(language);			
			if (buffPos+6>BUFF_SIZE) return BUFFER_OVERFLOW;
			//Font Value
			dataBuff[buffPos++] = 0x1D;
			dataBuff[buffPos++] = 0x21;
			dataBuff[buffPos++] = (byte) fontValue;
			
			//Emphasized ON/OFF
			dataBuff[buffPos++] = 0x1B;
			dataBuff[buffPos++] = 0x45;
			if (emphasis) {
				dataBuff[buffPos++] = 0x01;
			} else {
				dataBuff[buffPos++] = 0x00;
			}
			
			int strSize = tmp.length;
			// If the text does not fit, the 6 header bytes are taken back, so a failed call leaves
			// buffPos as it was.
			if (strSize+buffPos>BUFF_SIZE) {
				buffPos-=6;
				return BUFFER_OVERFLOW;
			}
			
			System.arraycopy(tmp,0,dataBuff,buffPos,strSize);
			buffPos += strSize;
		} catch (UnsupportedEncodingException e) {
			return FAIL;
		}
		return buffPos;
	}


	/** the	printSpool function
	- @param  {boolean} deleteSpool
	- @return {number}  if connected===false : NOT_OPEN_THE_PORT / in protocol mode, if the spool is over a frame's 9999 bytes : BUFFER_OVERFLOW
	*/
	public int printSpool(boolean deleteSpool) {		
		int transDataCnt = 0;
		int i = 0;
		if (!socketState) return NOT_OPEN_THE_PORT;
		
		if (dataProtocol) {
			// The spool length is written as exactly four digits, so at most 9999 bytes fit in one
			// frame.
			if (buffPos > 9999) return BUFFER_OVERFLOW;	// a frame gives its length in four digits
			byte checkSum[] = new byte[2];
			int cnt=0;

			// Bytes at even offsets are XORed into checkSum[0] and odd ones into checkSum[1], e.g.
			// spool 41 42 43 gives 41^43 = 02 and 42.
			for (cnt=0; cnt<buffPos; cnt++) {
				if ( (cnt&1) == 1) {
					checkSum[1] ^= dataBuff[cnt];
				} else	{
					checkSum[0] ^= dataBuff[cnt];
				}
			}
			// Frame layout: 00 C0 44 31, four ASCII length digits, escaped data, escaped 2-byte
			// checksum, then C1.
			workBuff[transDataCnt++] = 0x00;
			workBuff[transDataCnt++] = (byte)0xC0;
			workBuff[transDataCnt++] = 0x44;
			workBuff[transDataCnt++] = 0x31;
			// Zero-padded length of the unescaped spool, e.g. 37 bytes become the digits "0037".
			String dataLength = String.format("%04d", buffPos);
			byte[] lengthDigits = dataLength.getBytes();
			workBuff[transDataCnt++] = lengthDigits[0];
			workBuff[transDataCnt++] = lengthDigits[1];
			workBuff[transDataCnt++] = lengthDigits[2];
			workBuff[transDataCnt++] = lengthDigits[3];
			
			// C0, C1 and 7D must not appear inside the frame body, so each becomes 7D followed by
			// the byte XOR 0x20, e.g. C0 becomes 7D E0. transDataCnt counts the extra bytes, which
			// keeps the write index at i plus the number of escapes so far.
			for (i=0; i<buffPos; i++) {
				if (dataBuff[i]==(byte)0xC0 || dataBuff[i]==(byte)0xC1 || dataBuff[i]==0x7D) {
					workBuff[i+transDataCnt] = 0x7D;
					transDataCnt++;
					workBuff[i+transDataCnt] = (byte)(dataBuff[i]^0x20);
				} else {
					workBuff[i+transDataCnt] = dataBuff[i];
				}
			}
			// After the loop i equals buffPos, so this adds the data bytes to the header and
			// escape count.
			transDataCnt += i;
			// The checksum bytes are escaped by the same rule as the data.
			for (i=0; i<2; i++) {
				if (checkSum[i]==(byte)0xC0 || checkSum[i]==(byte)0xC1 || checkSum[i]==0x7D) {
					workBuff[i+transDataCnt] = 0x7D;
					transDataCnt++;
					workBuff[i+transDataCnt] =  (byte)(checkSum[i]^0x20);
				} else {
					workBuff[i+transDataCnt] = checkSum[i];
				}
			}

			transDataCnt += i;
			workBuff[transDataCnt]= (byte)0xC1;
			transDataCnt++;
			queueRead.queueClear();
			portWrite(workBuff, transDataCnt);
			if (deleteSpool) {
				// zeroBytes clears the whole dataBuff, not only the first transDataCnt bytes.
				zeroBytes(dataBuff, transDataCnt);
				buffPos = 0;
			}
			// The protocol path returns TIMEOUT and the raw path returns SUCCESS; neither result
			// reflects whether the write succeeded.
			return TIMEOUT;
		} else {
			// Raw mode sends the spool bytes unchanged, with no header or checksum.
			for (i=0; i<buffPos; i++) {
				workBuff[i+transDataCnt] = dataBuff[i];
			}
			transDataCnt += i;
			queueRead.queueClear();		
			portWrite(workBuff, transDataCnt);			
			if (deleteSpool) {
				zeroBytes(dataBuff, transDataCnt);
				buffPos = 0;
			}
			return SUCCESS;
		}
	} 

	// Handler for Magnetic stripe card
	private Handler handler = new Handler() {
		// Runs on the Looper of the thread that constructed this object, because the handler is
		// created with the no-argument constructor. It maps parser codes to host codes: 0x10 to 1
		// with card data, 0x4D to 2, 0x03 to 3, 0x04 to 4 and 0x15 to 5. hosthandle must be set
		// with setHandle before any reply arrives.
		public void handleMessage(Message msg) {
			if(msg.what==0x10){
				// The card object is built from the static MSRDataBuff when the message is
				// handled, not when the parser posted it.
				Message m = Message.obtain(hosthandle, 1, zenratoCard.CardBuff(MSRDataBuff));
				hosthandle.sendMessage(m);
				
			} else if(msg.what==0x4D){
				Message m = Message.obtain(hosthandle, 2);
				hosthandle.sendMessage(m);
				return;
			} else if(msg.what==0x03){
				Message m = Message.obtain(hosthandle, 3);
				hosthandle.sendMessage(m);
				return;
			} else if(msg.what==0x04){
				Message m = Message.obtain(hosthandle, 4);
				hosthandle.sendMessage(m);
				return;
			} else if(msg.what==0x15){
				Message m = Message.obtain(hosthandle, 5);
				hosthandle.sendMessage(m);
				return;
			}
		}
	};

	/** the	extractCardData function
	- @param  {byte[]} input raw card data
	- @param  {byte[]} output buffer for the extracted track data
	- @return {number} length of the track data, or FAIL if the length is not a known one
	*/	
	public int extractCardData(byte[] input, byte[] output) {
		int length=0;
		int i=0, j=0;
		int msrLength = input.length;
		byte[] tmp = new byte[msrLength];
		// Skips the first 5 bytes, drops every 0x1C and stops at the first 0x03. For example, 5
		// header bytes, 37 data bytes with one 0x1C among them, then 0x03 gives length 37.
		for(i=5; i<msrLength; i++)
		{
			if(input[i]==0x1C)
			{
				continue;
			}
			if(input[i]==0x03)
			{
				// length is set only when a 0x03 is found; without one it stays 0, which matches
				// none of the accepted lengths and yields FAIL.
				length = j;
				break;
			}
			tmp[j] = input[i];
			j++;	
		}
		byte[] data = new byte[length];
		for(j=0; j<length; j++)
		{
			data[j] = tmp[j];
		}
		// A null output, or one shorter than the data, returns FAIL before anything is copied.
		if(output == null || length > output.length)
		{
			return FAIL;
		}
		// Only the seven lengths 37, 76, 104, 113, 141, 180 and 217 are copied and returned; any
		// other length returns FAIL.
		if(length==76)
		{
			for(j=0; j<length; j++)
			{
				output[j] = data[j];
			}
			return length;
		}
		else if(length==37)
		{
			for(j=0; j<length; j++)
			{
				output[j] = data[j];
			}
			return length;
		}
		else if(length==104)
		{
			for(j=0; j<length; j++)
			{
				output[j] = data[j];
			}
			return length;
		}
		else if(length==113)
		{
			for(j=0; j<length; j++)
			{
				output[j] = data[j];
			}
			return length;
		}
		else if(length==180)
		{
			for(j=0; j<length; j++)
			{
				output[j] = data[j];
			}
			return length;
		}
		else if(length==141)
		{
			for(j=0; j<length; j++)
			{
				output[j] = data[j];
			}
			return length;
		}
		else if(length==217)
		{
			for(j=0; j<length; j++)
			{
				output[j] = data[j];
			}
			return length;
		}
		else
		{
			return FAIL;
		}

	}
	public void setHandle(Handler h) {
		hosthandle = h;
	}
	/**
	 * Polls the socket every 100 ms until socketState is false. On exit it clears the flag and
	 * closes the socket, which also ends ParseThread.
	 */
	class ReadThread extends Thread {
		ReadThread() {}

		public void run() {
			try {
				while(true)
				{
					portReadThread();
					Thread.sleep(100);
					// The flag is checked after the sleep, so the loop runs at least once even if
					// the connect failed.
					if(!socketState) break;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				try {
					socketState = false;
					if (socket != null) socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}
	/**
	 * read() blocks until a byte arrives, the stream ends or the socket is closed. One call
	 * therefore drains bytes for as long as the link stays open.
	 */
	private int portReadThread() {		
		if (socketState) {
			try {
				int revCnt =0 ;
				inputStream = socket.getInputStream();	

				while((revCnt = inputStream.read())!=-1){
					// Stops reading when the queue is full rather than dropping bytes inside
					// putByte.
					if(BUFF_SIZE-queueRead.getQueueSize()<=1) break;
					queueRead.putByte((byte) revCnt);
				}
				return SUCCESS;
			} catch (IOException e) {				
				// A read failure ends the connection: both thread loops see the false flag and
				// exit.
				socketState = false;
			}
		}			
		return SUCCESS;	
	}


	/**
	 * Static, so it is shared by all instances. The parse thread writes it and the handler reads
	 * it on its Looper thread.
	 */
	private static byte[] MSRDataBuff;
	/**
	 * Scans the queue every 100 ms and posts what it finds to the given handler. It stops and
	 * closes the socket the same way ReadThread does.
	 */
	class ParseThread extends Thread {
		Handler handler;
		ParseThread(Handler h) { handler  = h; }
		public void run() {
			try {
				while(true)
				{
					portParseThread();
					Thread.sleep(100);
					if(!socketState) break;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				try {
					socketState = false;
					if (socket != null) socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Consumes queued bytes one at a time and recognises three leads: 0x02 starts raw card data,
	 * 1B 4D 31 is a card event, and C0 starts a protocol reply. Any other byte is discarded.
	 */
	private int portParseThread() {
		byte[] ucTmp = new byte[1];
		int i = 0;		
		int qSize = 0;

		if (socketState) {				
			try {
				while (queueRead.getByte(ucTmp)) {
					if(ucTmp[0] == 0x02) {
						i = 0;
						// Waits 500 ms so the rest of the card data can arrive before its size is
						// measured.
						Thread.sleep(500);
						// Counts the bytes still queued minus one; with fewer than 2 the 0x02 is
						// dropped.
						qSize = queueRead.getQueueSize() - 1;
						if (qSize < 2) continue;
						MSRDataBuff = new byte[qSize];

						MSRDataBuff[i++] = 0x02;
						queueRead.getByte(ucTmp);
						// The second byte must be one of 0x43 to 0x47, otherwise the packet is
						// abandoned and scanning resumes with the next queued byte.
						if (!(ucTmp[0] == 0x43 || ucTmp[0] == 0x44 || ucTmp[0] == 0x45 || ucTmp[0] == 0x46 || ucTmp[0] == 0x47)) continue;
						MSRDataBuff[i++] = ucTmp[0];						

						for(i=2; i<qSize; i++)
						{
							queueRead.getByte(ucTmp);
							if(ucTmp[0]!=0x03)
							{
								MSRDataBuff[i] = ucTmp[0];
							}
							else
							{
								MSRDataBuff[i] = ucTmp[0];

								// arg1 carries the offset of the 0x03 in MSRDataBuff; the handler
								// does not read it.
								Message msg = Message.obtain(handler, 0x10, i, 0);
								handler.sendMessage(msg);	
							}
						}
					}
					else if(ucTmp[0] == 0x1B)
					{
						// Only the exact sequence 1B 4D 31 posts code 0x4D; other bytes read here
						// are consumed and discarded.
						queueRead.getByte(ucTmp);	
						if(ucTmp[0]==0x4D)
						{
							queueRead.getByte(ucTmp);						
							if(ucTmp[0]==0x31)
							{
								Message msg = Message.obtain(handler, 0x4D);
								handler.sendMessage(msg);
							}
						}				
					}
					else if(ucTmp[0]==(byte)0xC0)	
					{
						// Waits 500 ms for the rest of the reply before reading its command byte.
						Thread.sleep(500);
						queueRead.getByte(ucTmp);	
						if (ucTmp[0] == 0x44) {
							// Skips the five bytes that follow 0x44 in the frame layout printSpool
							// builds: 31 and the four length digits.
							queueRead.skipByte(5);
							qSize = queueRead.getQueueSize();	
							if (qSize < 5) continue;
							// The buffer is sized to the queued bytes minus 5. Copying stops at
							// the first 0x03, which is stored and reported with code 0x10.
							MSRDataBuff = new byte[qSize-5];
							i = 0;							 
							while(i<MSRDataBuff.length) {
								queueRead.getByte(ucTmp);								
								if (ucTmp[0] == 0x03) {
									MSRDataBuff[i] = ucTmp[0];
									Message msg = Message.obtain(handler, 0x10);
									handler.sendMessage(msg);
									break;
								}
								MSRDataBuff[i] = ucTmp[0];
								i++;
							}
						} else if (ucTmp[0]==0x15) {
							// A lone status byte after C0 is forwarded as its own code: 0x15, 0x04
							// or 0x03.
							Message msg = Message.obtain(handler, 0x15,0,0, 0);
							handler.sendMessage(msg);
						} else if (ucTmp[0]==0x04) {
							Message msg = Message.obtain(handler, 0x04,0,0, 0);
							handler.sendMessage(msg);						
						} else if (ucTmp[0]==0x03) {
							Message msg = Message.obtain(handler, 0x03,0,0, 0);
							handler.sendMessage(msg);
						}
					}	
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			queueRead.getByte(ucTmp);
		}
		return SUCCESS;
	}
	

	/** the cardCancel function 
	- @return {void} 
	*/
	public void cardCancel() {		
		// The same frame printSpool would build for a one-byte spool of 04: length digits "0001",
		// data 04, checksum bytes 04 and 00 (index 10 is left zero), then C1.
		if (dataProtocol) {
			byte[] CancelF = new byte[12];
			CancelF[1] = (byte)0xC0;
			CancelF[2] = 0x44;
			CancelF[3] = 0x31;
			CancelF[4] = 0x30;
			CancelF[5] = 0x30;
			CancelF[6] = 0x30;
			CancelF[7] = 0x31;
			CancelF[8] = 0x04;
			CancelF[9] = 0x04;
			CancelF[11] = (byte)0xC1;
			portWrite(CancelF, 12);
		} else {
			// Raw mode sends the single byte 04 with no framing.
			byte cardCancel[] = new byte[1];
			cardCancel[0] = 0x04;
			portWrite(cardCancel, 1);
		}
	}
	/** the clearSpool function 
	- @return {void} 
	*/
	public void clearSpool() {
		// Empties the spool without sending it.
		buffPos = 0;
		zeroBytes(dataBuff, BUFF_SIZE);
	}
	/** the zeroBytes function to clear the buffer function 
	- @return {void} 
	*/
	public void zeroBytes(byte[] zerobuff, int len)
	{
		// Fills the entire array with zeros; len is not read.
		Arrays.fill(zerobuff, (byte) 0);
	}
	
	public int closeConnection() {
    	// Returns SUCCESS if already disconnected. Clearing the flag first makes both worker
    	// threads leave their loops.
    	if (!socketState)
    		return SUCCESS;
    		
    		socketState = false;

    	    if (socket != null) {
    	    	try {
    	    		socket.close();
    	    		return SUCCESS;
    	    	} catch (IOException err) {
    	    		System.err.println(err);
    	    		return FAIL;
    	    	} finally {
    	    		try {
    	    			socket.close();
    	    		} catch (IOException e) {
    	    			e.printStackTrace();
    	    		}
    	    	}
    	    	
               	} else {
               		// socketState was already cleared above, so a FAIL here still leaves the
               		// object marked disconnected.
               		return FAIL;
               	}
	}
	
	public int BTConnection(String address, boolean protocol) {		
		// The protocol flag is stored before the already-connected check, so it is replaced even
		// when ALREADY_CONNECTED is returned.
		dataProtocol = protocol;
		if (socketState) {	
			return ALREADY_CONNECTED;
		}
		// A device without Bluetooth has no default adapter; that case returns TIMEOUT.
		mBluetoothAdapter =	BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			return TIMEOUT;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			 return BLUETOOTH_NOT_ENABLE;
		}
		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		btDevice = mBluetoothAdapter.getRemoteDevice(address);
		if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
			return DEVICE_NOT_BONDED;
		}
		try {
			// connect() blocks until the link is up or fails. On failure socketState stays false
			// and the socket is closed.
			socket = btDevice.createRfcommSocketToServiceRecord(UUID_SPP);
			socket.connect();
			socketState = true;
		} catch (IOException e) {
			try {
				if (socket != null) socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} 
		
		// The threads start even after a failed connect. Each exits after its first 100 ms pass
		// because socketState is false.
		ReadThread readTh = new ReadThread();
		readTh.start();
		ParseThread parseTh = new ParseThread(handler);
		parseTh.start();

		
		// In protocol mode a 4-byte frame 00 C0 51 C1 is sent after connecting.
		if (dataProtocol) {
			if (socketState) {
				socketState = true;
				byte[] STATUS_REQUESTFrame = new byte[4];
				STATUS_REQUESTFrame[1] = (byte)0xC0;
				STATUS_REQUESTFrame[2] = 0x51;
				STATUS_REQUESTFrame[3] = (byte)0xC1;
				int cnt = 0;
				// The loop body returns on its first pass, so the frame is written once and
				// SUCCESS is returned.
				while (cnt<4) {
					portWrite(STATUS_REQUESTFrame, 4);
					return SUCCESS;
				}
				closeConnection();
				return FAIL;
			}
			closeConnection();
			return FAIL;
		} else 
			if (socketState)
				return SUCCESS;
			else {
				closeConnection();
				return FAIL;
			}
	}
	
	
	/**
	 * Expects a 1-bit BMP at bmpPath. The decoded Bitmap supplies only width and height; the pixel
	 * bytes are read straight from the file. The image is only appended to the spool, and
	 * printSpool sends it.
	 */
	public int printBitmap(String bmpPath) throws IOException
	{
		byte[] ESC_L ={27, 0x4C};
		// ESC_L is appended before the file is checked, so it stays in the spool even when
		// NOT_FOUND_IMAGE_FILE is returned.
		controlCommand(ESC_L, ESC_L.length);
		byte[] ff = { 27, 12};
		byte[] CAN = {24};
		int width;
		int height;		
		File file = new File(bmpPath);

		if( file.exists())
		{
			Bitmap originalImg = BitmapFactory.decodeFile(bmpPath);
			if (originalImg == null) return NOT_FOUND_IMAGE_FILE;


			width = originalImg.getWidth();
			height = originalImg.getHeight();
			int byteperline = 0;
			// Each row is rounded up to a multiple of 32 pixels and counted in bytes, e.g. width
			// 100 gives (3+1)*4 = 16 bytes per row.
			if(width % 32 == 0)
			{
				byteperline = (width/32)*4;
			}
			else
			{
				byteperline = (width/32+1)*4;
			}
			DataInputStream dis = new DataInputStream(new FileInputStream(file));

			int i=0;
			int v=0;
			int imgsize = byteperline*height;
			byte[] bmpbuff = new byte[imgsize];
			byte[] bmpdata = new byte[imgsize];		
			zeroBytes(bmpbuff, bmpbuff.length);
			zeroBytes(bmpdata, bmpdata.length);

			// Skips the 54-byte BMP header and the first 4-byte palette entry, so the next three
			// bytes are the second palette colour.
			dis.skipBytes(54+4);

			boolean bmpBlack= false;
			byte[] bwData = new byte[3];
			// bmpBlack ends up true only when all three colour bytes of the second palette entry
			// are 0xFF. In that case every pixel byte is inverted.
			for(i=0; i<3; i++)
			{
				bwData[i] = (byte)dis.read();
				if(bwData[0]==-1&bwData[1]==-1&bwData[2]==-1)
				{
					bmpBlack = true;
				}
				else
				{
					bmpBlack = false;
				}
			}
			// Skips the palette entry's reserved byte, leaving the stream at offset 62, where the
			// pixel rows start.
			dis.skipBytes(1);

			for(i=0; i<imgsize; i++)
			{
				if(bmpBlack)
				{
					bmpbuff[i] = (byte) (dis.read() ^0xff);
				}
				else
				{
					bmpbuff[i] = (byte) (dis.read());					
				}
			}	
			dis.close();

			if(width % 32 == 0)
			{
				v=0;
				// BMP rows are stored bottom-up, so output row y is taken from the y-th row
				// counted from the end of the buffer.
				for(int y=0; y<height; y++)
				{
					for(int x=0; x<byteperline; x++)
					{
						bmpdata[v++] = bmpbuff[imgsize-byteperline*(y+1)+x];
					}
				}
			}
			else
			{ 
				v=0;
				for(int y=0; y<height; y++)
				{
					for(int x=0; x<byteperline; x++)
					{
						// For width 100, bytes 0 to 11 are copied whole. Byte 12 keeps its top 4
						// bits (mask 0xFF<<4), and bytes 13 to 15 become 0 because the <<8 leaves
						// nothing in the low byte.
						if(x<width/8)
						{
							bmpdata[v] = bmpbuff[imgsize-byteperline*(y+1)+x];
							v++;
						}
						else if(x==(width/8))
						{
							bmpdata[v] = (byte) (bmpbuff[imgsize-byteperline*(y+1)+x] & (0xFF<<(8-(width %8))));
							v++;
						}
						else
						{
							bmpdata[v] = (byte) (bmpbuff[imgsize-byteperline*(y+1)+x] << 8);
							v++;
						}
					}
				}
			}

			// Heights up to 255 fit in one height byte, so the image goes in a single block.
			if(height < 256)
			{
				byte[] esc_w ={27, 0x57,0,0,0,0,100, 0x03,(byte) height,0};
				controlCommand(esc_w, esc_w.length);
				byte[]  Esc_X_4 ={ 0x1B,0x58,0x34,(byte) byteperline,(byte) height};
				controlCommand(Esc_X_4, Esc_X_4.length);
				controlCommand(bmpdata, bmpdata.length);

			}
			else
			{
				byte[] esc_w ={27, 0x57,0,0,0,0,100, 0x03, (byte)0xFF,0};
				controlCommand(esc_w, esc_w.length);

				// Taller images are sent in blocks of 255 rows, each of 255*byteperline bytes. For
				// height 600 that is 2 full blocks, then a final block of 600-510 = 90 rows.
				int img_size_once=0;
				if((width % 32)==0)
				{
					img_size_once = 255*4*(width/32);
				}
				else
				{
					img_size_once = 255*4*(width/32+1);
				}
				int repeat = 0;

				for(repeat=0; repeat<height/255; repeat++)
				{
					controlCommand(CAN, CAN.length);
					byte[] img_tmp = new byte[img_size_once];
					System.arraycopy(bmpdata, img_size_once*repeat, img_tmp, 0, img_size_once);
					byte[]  Esc_X_4_2 ={ 0x1B,0x58,0x34,(byte) byteperline,(byte) 0xFF};
					controlCommand(Esc_X_4_2, Esc_X_4_2.length);
					controlCommand(img_tmp, img_tmp.length);
					controlCommand(ff, ff.length);
				}
				controlCommand(CAN, CAN.length);
				// The final block holds the remaining rows. When the height is an exact multiple
				// of 255 it has 0 rows and 0 data bytes.
				byte[] esc_w2 ={27, 0x57,0,0,0,0,100, 0x03, (byte) (height-255*repeat),0};
				controlCommand(esc_w2, esc_w2.length);
				byte[]  Esc_X_4_2_3 ={ 0x1B,0x58,0x34,(byte) byteperline,(byte) (height-255*repeat)};
				controlCommand(Esc_X_4_2_3, Esc_X_4_2_3.length);
				byte[] img_tmp2 = new byte[imgsize-img_size_once*repeat];
				System.arraycopy(bmpdata, img_size_once*repeat, img_tmp2, 0, imgsize-img_size_once*repeat);
				controlCommand(img_tmp2, img_tmp2.length);
			}

		}	
		else
		{
			return NOT_FOUND_IMAGE_FILE;
		}
		return SUCCESS;
	}	

	/** the printBitmap(Buff) function 
	- @param  {byte} [] bmpfile Buffer of contents
	- @return {number} 
	*/
	public int printBitmap(byte[] bmpfile, int bmpLenth)
	{
		byte[] ESC_L = {27, 0x4C};		
		controlCommand(ESC_L, ESC_L.length);
		int imgSize=0;
		int width;		
		int height;

		// The BMP file size is read little-endian from offsets 2 to 5, e.g. 3E 02 00 00 gives 574.
		// Adding 256 turns negative Java bytes into 0 to 255.
		int imgSize_1 = bmpfile[5];
		int imgSize_2 = bmpfile[4];
		int imgSize_3 = bmpfile[3];
		int imgSize_4 = bmpfile[2];
		if(imgSize_1<0){
			imgSize_1+=256;
		}
		if(imgSize_2<0){
			imgSize_2+=256;
		}
		if(imgSize_3<0){
			imgSize_3+=256;
		}
		if(imgSize_4<0){
			imgSize_4+=256;
		}

		imgSize_1 = imgSize_1<<24;
		imgSize_2 = imgSize_2<<16;
		imgSize_3 = imgSize_3<<8;
		imgSize = imgSize_1 | imgSize_2 | imgSize_3 | imgSize_4;						

		// The header's size must match the caller's length, or nothing beyond ESC_L is spooled.
		if(imgSize != bmpLenth)
		{
			return DIFFERENT_IMAGE_SIZE;
		}

		int width_1 = bmpfile[21];
		int width_2 = bmpfile[20];
		int width_3 = bmpfile[19];
		int width_4 = bmpfile[18];
		if(width_1<0){
			width_1+=256;
		}
		if(width_2<0){
			width_2+=256;
		}
		if(width_3<0){
			width_3+=256;
		}
		if(width_4<0){
			width_4+=256;
		}

		width_1 = width_1<<24;
		width_2 = width_2<<16;
		width_3 = width_3<<8;
		width = width_1 | width_2 | width_3 | width_4;

		int height_1 = bmpfile[25];
		int height_2 = bmpfile[24];
		int height_3 = bmpfile[23];
		int height_4 = bmpfile[22];
		if(height_1<0){
			height_1+=256;
		}
		if(height_2<0){
			height_2+=256;
		}
		if(height_3<0){
			height_3+=256;
		}
		if(height_4<0){
			height_4+=256;
		}

		height_1 = height_1<<24;
		height_2 = height_2<<16;
		height_3 = height_3<<8;
		height = height_1 | height_2 | height_3 | height_4;

		int byteperline = 0;
		if(width % 32 == 0)
		{
			byteperline = (width/32)*4;
		}
		else
		{
			byteperline = (width/32+1)*4;
		}

		int i=0;
		int v=0;
		int imgsize = byteperline*height;
		byte[] bmpdata = new byte[imgsize];
		zeroBytes(bmpdata, imgsize);	
		byte[] bmpbuff = new byte[imgsize];
		zeroBytes(bmpbuff, imgsize);

		boolean bmpBlack= false;
		byte[] bwData = new byte[3];

		for(i=0; i<3; i++)
		{
			// Palette bytes are read at offset 58 and pixel data at offset 62, the same offsets
			// the file version reaches by skipping.
			bwData[i] = bmpfile[i+58];
			if(bwData[0]==-1&bwData[1]==-1&bwData[2]==-1)
			{
				bmpBlack = true;
			}
			else
			{
				bmpBlack = false;
			}
		}

		for(i=0; i<imgsize; i++)			
		{
			if (bmpBlack) {
				bmpbuff[i] = (byte) (bmpfile[i+62] ^ 0xFF);
			} else {
				bmpbuff[i] = bmpfile[i+62];
			}				
		}			


		if(width % 32 == 0)
		{
			v=0;
			for(int y=0; y<height; y++)
			{
				for(int x=0; x<byteperline; x++)
				{
					bmpdata[v++] = bmpbuff[imgsize-byteperline*(y+1)+x];
				}
			}
		}
		else
		{ 
			v=0;
			for(int y=0; y<height; y++)
			{
				for(int x=0; x<byteperline; x++)
				{
					if(x<width/8)
					{
						bmpdata[v] = bmpbuff[imgsize-byteperline*(y+1)+x];
						v++;
					}
					else if(x==(width/8))
					{
						bmpdata[v] = (byte) (bmpbuff[imgsize-byteperline*(y+1)+x] & (0xFF<<(8-(width %8))));
						v++;
					}
					else
					{
						bmpdata[v] = (byte) (bmpbuff[imgsize-byteperline*(y+1)+x] << 8);
						v++;
					}
				}
			}
		}		

		byte[] ff = { 27, 12};
		byte[] CAN = {24};

		if(height < 256)
		{
			byte[] esc_w ={27, 0x57,0,0,0,0,100, 0x03,(byte) height,0};
			controlCommand(esc_w, esc_w.length);
			byte[]  Esc_X_4 ={ 0x1B,0x58,0x34,(byte) byteperline,(byte) height};
			controlCommand(Esc_X_4, Esc_X_4.length);
			controlCommand(bmpdata, bmpdata.length);

		}
		else
		{			
			// Uses the same 255-row blocks and remainder as the file version.
			int img_size_once=0;
			if((width % 32)==0)
			{
				img_size_once = 255*4*(width/32);
			}
			else
			{
				img_size_once = 255*4*(width/32+1);
			}
			int repeat = 0;
			byte[] esc_w ={27, 0x57,0,0,0,0,100, 0x03, (byte)0xFF,0};
			controlCommand(esc_w, esc_w.length);
			for(repeat=0; repeat<height/255; repeat++)
			{
				controlCommand(CAN, CAN.length);
				byte[] img_tmp = new byte[img_size_once];
				System.arraycopy(bmpdata, img_size_once*repeat, img_tmp, 0, img_size_once);
				byte[]  Esc_X_4_2 ={ 0x1B,0x58,0x34,(byte) byteperline,(byte) 0xFF};
				controlCommand(Esc_X_4_2, Esc_X_4_2.length);
				controlCommand(img_tmp, img_tmp.length);
				controlCommand(ff, ff.length);			
			}
			controlCommand(CAN, CAN.length);
			byte[] esc_w2 ={27, 0x57,0,0,0,0,100, 0x03, (byte) (height-255*repeat),0};
			controlCommand(esc_w2, esc_w2.length);
			byte[]  Esc_X_4_2_3 ={ 0x1B,0x58,0x34,(byte) byteperline,(byte) (height-255*repeat)};
			controlCommand(Esc_X_4_2_3, Esc_X_4_2_3.length);	

			byte[] img_tmp2 = new byte[imgsize-img_size_once*repeat];
			System.arraycopy(bmpdata, img_size_once*repeat, img_tmp2, 0, imgsize-img_size_once*repeat);
			controlCommand(img_tmp2, img_tmp2.length);		
		}
		return SUCCESS;
	}
	
	/** the PrintSpoolForTTF function 
	- @param  {String} str Buffer of contents
	- @return {number} 
	*/
	public int PrintSpoolForTTF(String str, int ixFontSize, int iyFontSize)
	{
		// The two size bytes are placed at offsets 3 and 4 of the header, which is followed by the
		// text as two bytes per char and then the ESC_g_end bytes.
		byte[] ESC_g = {27, 0x67,85,0,0};
		byte[] ESC_g_end = {0,0,10};
		ESC_g[3] = (byte) ixFontSize;
		ESC_g[4] = (byte) iyFontSize;
		
		StringBuffer strbuff = new StringBuffer();
		
		byte[] tmp = new byte[str.length() * 2];
			
			for(int i=0; i<str.length(); i++)
			{
				strbuff.append(str.charAt(i)); 
				// Each char is stored high byte first, e.g. 'A' becomes 00 41 and U+AC00 becomes
				// AC 00. Only the low 16 bits of the value are kept.
				tmp[i*2] = (byte) (strbuff.codePointAt(i)>>> 8);	//Unicode support
				tmp[i*2+1] = (byte) (strbuff.codePointAt(i));
			}
			
		// Returns SUCCESS whatever controlCommand reports, including a closed port or an overflow.
		controlCommand(ESC_g, ESC_g.length);
		controlCommand(tmp, tmp.length);
		controlCommand(ESC_g_end, ESC_g_end.length);
		
		return SUCCESS;
	}	
}
