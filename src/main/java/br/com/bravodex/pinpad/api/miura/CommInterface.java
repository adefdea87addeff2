/*
 * Declares the link contract that pinpad code drives, with type codes for USB, Bluetooth and fake
 * links; each operation reports a CommResult instead of throwing.
 */
package br.com.bravodex.pinpad.api.miura;

import java.io.ByteArrayOutputStream;

public interface CommInterface 
{
	/**
	 * When passed to lock, this value blocks until the lock is acquired; other values wait that
	 * many milliseconds.
	 */
	public long INFINITE_TIMEOUT 		= -1;
	public short COMM_TYPE_USB 			= 0;
	public short COMM_TYPE_BLUETOOTH 	= 1;
	public short COMM_TYPE_FAKE 		= 2;
	
	public enum CommResult	
	{
		COMM_Success,	//	Successful communication
		COMM_Timeout,	//	Communication exceeded read/write timeout
		COMM_Error,		//	Unexpected communication error
		COMM_Unsupported,//	Unsupported operation
	};
	
	public CommResult open(String commParams, long timeout);
	public CommResult close();
	
	public CommResult lock();
	public CommResult lock(long timeout);
	public CommResult unlock();
	
	public CommResult purge();
	public CommResult write(byte[] buffer, int timeout);
	public CommResult read(int timeout, ByteArrayOutputStream output);
	/**
	 * A bytesToRead of -1 returns whatever arrives first; a positive count waits for exactly that
	 * many bytes.
	 */
	public CommResult read(int timeout, int bytesToRead, ByteArrayOutputStream output);
	public CommResult writeAndRead(int timeout, byte[] input, ByteArrayOutputStream output);
	
	public CommResult setProtocolPath(String path);
	public boolean isOpened();
	public int bytesAvailable();
	public boolean checkBytesAvailable();
	public boolean isInterfaceInitialized();
}
