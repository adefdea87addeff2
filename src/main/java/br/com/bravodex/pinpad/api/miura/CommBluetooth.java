/*
 * Adapts the shared Bluetooth connection manager to the CommInterface contract, passing open,
 * close, lock, read and write through to it. A per-instance opened flag gates the connection
 * calls: before a successful open, or after a successful close, they return COMM_Error without
 * reaching the manager. Every instance uses the same manager singleton, so all of them share its
 * connection count, socket and lock.
 */
package br.com.bravodex.pinpad.api.miura;

import java.io.ByteArrayOutputStream;

public class CommBluetooth implements CommInterface
{
	/**
	 * All instances get this same manager, so each open adds one to its shared connection count
	 * and each close removes one.
	 */
	private CommBluetoothManager m_commBluetoothManager = CommBluetoothManager.getInstance();
	public boolean m_isOpened;
	
	@Override
	public CommResult open(String commParams, long timeout) 
	{
		CommResult commResult = CommResult.COMM_Error;
		commResult = m_commBluetoothManager.connect(commParams, timeout);
		if( commResult == CommResult.COMM_Success ){
			m_isOpened = true;
		}else{
			System.out.println("ERROR - Establishing Connection");
		}
		return commResult;
	}

	@Override
	public CommResult close() 
	{
		CommResult commResult = CommResult.COMM_Error;
		if(m_isOpened){
			// The manager only decrements its shared connection count here; the socket is torn
			// down once that count reaches zero. This interface is closed either way.
			commResult = m_commBluetoothManager.disconnect();
			if (commResult == CommResult.COMM_Success){
				m_isOpened = false;
			}
		}
		return commResult;
	}

	@Override
	public CommResult lock() 
	{
		return this.lock(INFINITE_TIMEOUT);
	}
	
	@Override
	public CommResult lock(long timeout) 
	{
		CommResult commResult = CommResult.COMM_Error;
		if(m_isOpened){
			commResult = m_commBluetoothManager.lock(timeout);
		}
		return commResult;
	}

	@Override
	public CommResult unlock() 
	{
		CommResult commResult = CommResult.COMM_Error;
		if(m_isOpened){
			commResult = m_commBluetoothManager.unlock();
		}
		return commResult;
	}

	@Override
	public CommResult purge() 
	{
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		// With timeout 0 the manager's read loop runs once. It drains at most 1024 available bytes
		// into a buffer that is thrown away, and returns COMM_Timeout when nothing was waiting.
		return read(0, sb);
	}

	@Override
	public CommResult write(byte[] buffer, int timeout) 
	{
		CommResult commResult = CommResult.COMM_Error;
		if(m_isOpened){			
			commResult = m_commBluetoothManager.write(buffer, timeout);
		}
		return commResult;
	}

	@Override
	public CommResult read(int timeout, ByteArrayOutputStream output) 
	{
		// A count of -1 makes the manager return as soon as any bytes arrive.
		return this.read(timeout, -1, output);
	}
	
	@Override
	public CommResult read(int timeout, int bytesToRead, ByteArrayOutputStream output) 
	{
		CommResult commResult = CommResult.COMM_Error;
		if(m_isOpened){			
			commResult = m_commBluetoothManager.read(timeout, bytesToRead, output);
		}
		return commResult;
	}

	@Override
	public CommResult writeAndRead(int timeout, byte[] input,
			ByteArrayOutputStream output) 
	{
		CommResult commResult = CommResult.COMM_Error;
		if(m_isOpened){
			commResult = this.write(input, timeout);
			if(commResult == CommResult.COMM_Success){
				// Runs only after a successful write; if the write fails, its result is returned
				// and nothing is read.
				commResult = this.read(timeout, output);
			}
		}
		return commResult;
	}

	@Override
	public CommResult setProtocolPath(String path) 
	{
		return CommResult.COMM_Error;
	}

	@Override
	public boolean isOpened() 
	{
		return m_isOpened;
	}

	@Override
	public int bytesAvailable() 
	{
		return -1;
	}

	@Override
	public boolean checkBytesAvailable() 
	{	
		return false;
	}
	
	@Override
	public boolean isInterfaceInitialized()
	{
		// Not gated by the opened flag: it reports whether the manager's connection thread is
		// still running.
		return m_commBluetoothManager.isInterfaceInitialized();
	}

}
