package br.com.bravodex.pinpad.api.miura;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import br.com.bravodex.pinpad.api.miura.CommInterface.CommResult;
import br.com.bravodex.pinpad.api.types.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton that owns the one Bluetooth socket. A background ConnectionManagerThread does pairing
 * and socket connection, while connect only sets state and polls for the socket.
 * m_numberOfConnections counts callers, and the socket is closed when it drops to zero.
 */
@SuppressLint("NewApi")
public class CommBluetoothManager
{
	/**
	 * States read by the thread. findAndPair asks it to locate m_deviceName, and paired follows
	 * success. unpair makes it drop the socket and device and return to findAndPair, and doNothing
	 * leaves it idle.
	 */
	enum EBluetoothFindAndPair
	{
		EBFP_doNothing,
		EBFP_findAndPair, 
		EBFP_paired,
		EBFP_unpair,
	}
	
	//********************************************
	//Singleton
	private static CommBluetoothManager m_instance = null;
	
	//********************************************
	//Constants
	private static final int ADAPTER_RC_WAITING = 0;
	/**
	 * Set by isBluetoothAdapterEnabled. Pairing is attempted only while the adapter reports
	 * enabled.
	 */
	private static final int ADAPTER_RC_SUCCESS = 1;
	
	/**
	 * Standard Serial Port Profile UUID used for the RFCOMM socket.
	 */
	private static final UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	//********************************************
	//Variables
	private String m_deviceName = "";
	private boolean m_isPaired = false; 
	private int m_numberOfConnections = 0;
	private Lock m_lock = new ReentrantLock();
	private Object m_syncObject = new Object();
	
	private BluetoothAdapter m_bluetoothAdapter = null;
	private BluetoothDevice m_bluetoothDevice = null;
	private BluetoothSocket m_bluetoothSocket = null;
	private volatile EBluetoothFindAndPair m_findAndPairState;
	private int m_adapterRc;
	/**
	 * Static, so initialize starts this thread at most once.
	 */
	private static ConnectionManagerThread m_connManagerThread;
		
	//********************************************
	// Private Constructor
	private CommBluetoothManager()
	{
		
	}
	
	//********************************************
	public static synchronized CommBluetoothManager getInstance()
	{
		// The first call creates the instance and starts the connection thread.
		if(m_instance == null)
		{
			m_instance = new CommBluetoothManager();
			m_instance.initialize();
		}
		return m_instance;
	}
	
	//********************************************
	private void initialize()
	{
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(m_connManagerThread == null)
		{
			m_connManagerThread = new ConnectionManagerThread();
			m_connManagerThread.start();
		}
	}

	//*************************************************************************
	// connect - Returns the CommResult code
	// @param deviceName - Name of the device to be paired with
	// @param timeout - Time out in milliseconds
	//*************************************************************************
	public CommResult connect(String deviceName, long timeout)
	{
		CommResult ret = CommResult.COMM_Error;

		lock(CommInterface.INFINITE_TIMEOUT);
		// An already paired and connected socket is reused and only counted. Otherwise the thread
		// is asked to find and connect the device.
		if(m_isPaired == false || m_bluetoothSocket == null || m_bluetoothSocket.isConnected() == false)
		{
			System.out.println("CBM Connection ["+deviceName+"] created, it will be established automatically by the interface");
			m_deviceName = deviceName; // Set the device name that will be paired by the automatic connectivity thread
			m_numberOfConnections++; // increment the number of connections maintained by the manager
			m_findAndPairState = EBluetoothFindAndPair.EBFP_findAndPair; // Set this variable to "connect" also for the manager
			TimeUtils tu = new TimeUtils();
			tu.start(timeout);
			
			// Polls every 250 ms. A timeout of 0 or less never expires, so the loop waits until
			// the socket connects.
			do{
				if(m_bluetoothSocket != null && m_bluetoothSocket.isConnected())
				{
					System.out.println("CommBluetoothManager - connect success");
					ret = CommResult.COMM_Success;
					break;
				}
				if (timeout > 0 && tu.checkTimeout())
				{
					// Ends the thread's wait for a discovered device so it stops blocking on this
					// request, and withdraws this caller's connection and pairing request.
					m_connManagerThread.abortPairing(); // Abort pairing
					m_numberOfConnections--;
					m_findAndPairState = EBluetoothFindAndPair.EBFP_doNothing;
					ret = CommResult.COMM_Timeout;
					break;
				} 
				msleep(250);
			}while(true);
		}
		else
		{
			System.out.println("CommBluetoothManager - Device already paired and connected");
			m_numberOfConnections++;
			ret = CommResult.COMM_Success;
		}
		unlock();

		System.out.println("CommBluetoothManager - returning " + ret);
		
		return ret;
	}
	
	//*************************************************************************
	// disconnect - Returns the CommResult code
	//*************************************************************************	
	public CommResult disconnect()
	{
		lock(CommInterface.INFINITE_TIMEOUT);
		
		// The guard keeps the count from going below zero on extra disconnect calls.
		if(m_numberOfConnections > 0)
			m_numberOfConnections--;
		
		if(m_numberOfConnections == 0)
		{
			m_findAndPairState = EBluetoothFindAndPair.EBFP_doNothing; // Also stops a pairing still in progress
			if(m_bluetoothSocket != null)
			{
				if (m_bluetoothSocket.isConnected()){
					
					// Holding m_syncObject keeps the thread's findAndPair and connectSocket pass
					// from running while the socket is torn down.
					synchronized (m_syncObject) {
						try {
							
							m_findAndPairState = EBluetoothFindAndPair.EBFP_doNothing; // Stop the connectivity thread from pairing again
							m_isPaired = false;
							
							if(m_bluetoothSocket.getInputStream() != null)
							{
								m_bluetoothSocket.getInputStream().close();
								// Each stream close is followed by a 1 s pause, so closing a
								// connected socket takes at least 2 s.
								msleep(1000);
							}				
							if(m_bluetoothSocket.getOutputStream() != null)
							{
								m_bluetoothSocket.getOutputStream().close();
								msleep(1000);
							}
							m_bluetoothSocket.close();
							
							m_bluetoothSocket = null; // Reseting socket
							m_bluetoothDevice = null; // Resetting bluetooth device
							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
								
				}
			}
		}
		unlock();
		
		return CommResult.COMM_Success;
	}
	
	public String getDeviceName(){
		return m_deviceName;
	}
	
	public int getNumberConnections(){
		return m_numberOfConnections;
	}

	//*************************************************************************
	// lock - Locks access to a shared concurrent resource
	// @param Timeout - Time out in milliseconds
	// Returns the CommResult code
	//*************************************************************************
	public CommResult lock(long timeout)
	{
		CommResult ret = CommResult.COMM_Error;
		// INFINITE_TIMEOUT blocks until acquired. Any other value is a tryLock wait in milliseconds,
		// with 0 meaning no wait. An interrupted wait returns COMM_Error.
		if(timeout == CommInterface.INFINITE_TIMEOUT) // Locks until the lock is released
		{
			try
			{
				m_lock.lock();
				
			}
			catch(Exception e){}			
			ret = CommResult.COMM_Success;
		}
		else
		{
			try
			{
				boolean locked = m_lock.tryLock(timeout, TimeUnit.MILLISECONDS);
				if(locked)
					ret = CommResult.COMM_Success;
				else
					ret = CommResult.COMM_Timeout;
			}
			catch(InterruptedException e)
			{
				
			}
		}
		return ret;
	}
	
	//*************************************************************************
	// unlock - Unlocks a shared concurrent resource
	// Returns the CommResult code
	//*************************************************************************
	public CommResult unlock()
	{
		CommResult ret = CommResult.COMM_Error;
		try
		{
			// ReentrantLock throws if the calling thread does not hold the lock; that case is
			// reported as COMM_Error.
			m_lock.unlock();
			ret = CommResult.COMM_Success;
		}
		catch(Exception e){}
		
		return ret;
	}

	//*************************************************************************
	// write - Writes the bytes into the bluetooth socket buffer
	// @param buffer - Byte buffer to be written
	// @param timeout - Time out in milliseconds
	// Returns the CommResult code
	//*************************************************************************
	public synchronized CommResult write(byte[] buffer, int timeout)
	{
		CommResult ret = CommResult.COMM_Error;
		
		lock(0);
		
		if(m_bluetoothSocket != null)
		{
			// Writes happen only while at least one caller holds a connection.
			if(m_bluetoothSocket.isConnected() && m_numberOfConnections > 0)
			{
				try {
					m_bluetoothSocket.getOutputStream().write(buffer);
					ret = CommResult.COMM_Success;
				} catch (IOException e) {
					e.printStackTrace();
					m_findAndPairState = EBluetoothFindAndPair.EBFP_unpair; // Error means that the device disconnected
				}
			}
		}
		
		unlock();
		
		return ret;
	}
	
	//*************************************************************************
	// read - Reads bytes from device
	// @param timeout - Time out in milliseconds
	// @param bytesToRead - exact number of bytes to read (-1 for no limit)
	// @param output - Pointer to a ByteArrayOutputStream where the result is stored
	// Returns the CommResult code
	//*************************************************************************
	public synchronized CommResult read(int timeout, int bytesToRead, ByteArrayOutputStream output)
	{
		CommResult ret = CommResult.COMM_Error;
		
		lock(0);
		
		if(m_bluetoothSocket != null)
		{
			if (m_bluetoothSocket.isConnected() && m_numberOfConnections > 0 )
			{
				try {
					// Deadline is now plus timeout. For example, timeout 500 polls in 10 ms steps
					// for about 500 ms, and the body always runs at least once.
					long timeToTimeout = System.currentTimeMillis() + timeout;
					byte[] buffer = new byte[Math.max(1024, bytesToRead)];
					int totalBytesRead = 0;
					do
					{
						if(bytesToRead == -1) // Read all bytes available
						{
							if(m_bluetoothSocket.getInputStream().available() > 0)
							{
								// In unlimited mode the first read that returns data ends the
								// call. At most 1024 bytes are taken, and the rest stays for the
								// next read.
								totalBytesRead = m_bluetoothSocket.getInputStream().read(buffer);
								if(totalBytesRead > 0)
								{
									output.write(buffer, 0, totalBytesRead);
									ret = CommResult.COMM_Success;
									break;
								}
							}
						}
						else if(bytesToRead > 0) // Read only the number of requested bytes
						{						
							if(m_bluetoothSocket.getInputStream().available() > 0)
							{
								// Partial reads accumulate at offset totalBytesRead. Output is
								// written only when the full count has arrived, so a timeout
								// appends nothing.
								int bytesRead = m_bluetoothSocket.getInputStream().read(buffer, totalBytesRead, bytesToRead);
								if(bytesRead > 0)
								{
									totalBytesRead += bytesRead;
									bytesToRead -= bytesRead;
									if(bytesToRead <= 0)
									{
										output.write(buffer, 0, totalBytesRead);
										ret = CommResult.COMM_Success;
										break;
									}
								}
							}
						}
						msleep(10);
						
					}while(System.currentTimeMillis() < timeToTimeout);
					
					// Only a call that reached the deadline without data becomes COMM_Timeout.
					if(System.currentTimeMillis() >= timeToTimeout)
						if(ret == CommResult.COMM_Error)
							ret = CommResult.COMM_Timeout;
					
				} catch (IOException e) {
					e.printStackTrace();
					m_findAndPairState = EBluetoothFindAndPair.EBFP_unpair; // Error means that the device disconnected
				}
			}
		}
		
		unlock();
		
		return ret;
	}
	
	//*************************************************************************************************
	public class ConnectionManagerThread extends Thread
	{
		private volatile boolean mAbortPairing = false;
		
		public void run()
		{
			System.out.println("**************** Thread STARTED!!!");
			while(true)
			{
				synchronized(m_syncObject)
				{
					findAndPair(); // Try to find and pair
					connectSocket(); // Try to connect
				}
				msleep(1000); // Sleep and starts again
			}
		}
		
		private void findAndPair()
		{
			if (m_findAndPairState == EBluetoothFindAndPair.EBFP_findAndPair)
			{
				// isBluetoothAdapterEnabled refreshes m_adapterRc, so it must run before
				// m_adapterRc is tested.
				if(isBluetoothAdapterEnabled() && m_adapterRc == ADAPTER_RC_SUCCESS)
				{
					if(pairDevices())
					{
						m_findAndPairState = EBluetoothFindAndPair.EBFP_paired;
						m_isPaired = true;
					}
				}
			}
			else if (m_findAndPairState == EBluetoothFindAndPair.EBFP_unpair)
			{
				// Drops the socket and device, then returns to findAndPair so the next pass
				// reconnects to the same m_deviceName.
				if(m_bluetoothSocket != null)
				{
					if (m_bluetoothSocket.isConnected())
					{
						disconnect();
					}
					m_bluetoothSocket = null;
				}
				m_bluetoothDevice = null;
				m_isPaired = false;
				m_findAndPairState = EBluetoothFindAndPair.EBFP_findAndPair;				
			}
		}		
		
		private boolean isBluetoothAdapterEnabled()
		{
			if(m_bluetoothAdapter == null)
				return false;
			
			try
			{
				if(m_bluetoothAdapter.isEnabled() == false)
				{
					m_adapterRc = ADAPTER_RC_WAITING;
				}
				else
				{
					m_adapterRc = ADAPTER_RC_SUCCESS;
				}
			}
			catch (Exception e)
			{
				return false;
			}
			return true;
		}
		
		//*********************************************
		private boolean pairDevices()
		{
			// Checks bonded devices first. If none match, discovery runs until m_bluetoothDevice
			// is set through setBluetoothDevice, or pairing is aborted or no longer asked for. This wait holds
			// m_syncObject, so the manager's disconnect blocks until it ends.
			boolean ret = true;
			
			do
			{
				// Try to pair
				if(m_deviceName.length() > 0) // Device to be paired is defined
				{
					boolean foundPaired = false;
					Set<BluetoothDevice> pairedDevices = m_bluetoothAdapter.getBondedDevices();
		
					if (pairedDevices.size() > 0) {
						for (BluetoothDevice device : pairedDevices) {
							// Names are matched by substring, and the last bonded device that
							// matches is kept.
							if(device.getName() != null && device.getName().contains(m_deviceName))
							{
								foundPaired = true;
								m_bluetoothDevice = device; // Store the device
							}
						}
					}
							
					if(foundPaired == false){
						System.out.println("BluetoothActivity No paired device found, starting discovery");
						if(m_bluetoothAdapter.startDiscovery()) {
							System.out.println("pairDevices Discovery started");
						} else {
							System.out.println("pairDevices Error starting the device discovery");
							ret = false;
						}
					}

					// Watch for a device scan to connect
					if(ret){ 
						// If not previous error while initiating device scan, wait here until the device is found by the Manager Thread or a exit request is raised
						while(m_bluetoothDevice == null){ // Listener will inform when a new devices is found	
							msleep(250);

							if (mAbortPairing || m_findAndPairState != EBluetoothFindAndPair.EBFP_findAndPair){ // Connect or parent thread might request the manager to stop looking for a paired device
								mAbortPairing = false;
								return false; 
							}
							
							// Discovery is restarted whenever it stops, so scanning continues
							// until a device is found or pairing is aborted.
							if(m_bluetoothAdapter.isDiscovering() == false) {
								m_bluetoothAdapter.startDiscovery(); // Should start it again
								System.out.println("pairDevices Restarting the device discovery...");
							}
						}
					}
					
					return ret;
				}
				else
				{
					// If no device was defined, sleep and try again
					msleep(100);
				}				

			}while(mAbortPairing == false);

			// It will reach this point when this thread state is set to no longer look for a device to pair 
			mAbortPairing = false;
			return false; 
		}
		
		//********************************************
		private void connectSocket()
		{				
			// If device is pair but not connected, connect it
			if(m_bluetoothSocket == null && m_isPaired)
			{
				try {
					System.out.println("FINALLY GETTING THAT SOCKET CREATED!!!");
						
					m_bluetoothSocket = m_bluetoothDevice.createRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("CAN´T CREATE BLUETOOOTH SOCKET");
					m_findAndPairState = EBluetoothFindAndPair.EBFP_unpair;
				}
			}
			
			if(m_bluetoothSocket != null && !m_bluetoothSocket.isConnected())
			{
				// Discovery is cancelled before connecting because an active scan slows RFCOMM
				// connection.
				m_bluetoothAdapter.cancelDiscovery();
				try {
					// Connect the device through the socket. This will block
					// until it succeeds or throws an exception
					System.out.println("// Connect the device through the socket. This will block// until it succeeds or throws an exception");
					m_bluetoothSocket.connect();						
				} catch (IOException connectException) {
					// Unable to connect; close the socket and get out
					System.out.println("Unable to connect; close the socket and get out");
					connectException.printStackTrace();
					// This only closes the streams and socket. The unpair state makes the next
					// pass null them and pair again.
					disconnect();
					m_findAndPairState = EBluetoothFindAndPair.EBFP_unpair;
				}
			}				
		}
		
		public void abortPairing(){
			mAbortPairing = true;
		}
		
		//********************************************
		public void disconnect()
		{
			try
			{
				if(m_bluetoothSocket != null)
				{
					if(m_bluetoothSocket.getInputStream() != null)
					{
						m_bluetoothSocket.getInputStream().close();
						msleep(1000);
					}
					if(m_bluetoothSocket.getOutputStream() != null)
					{
						m_bluetoothSocket.getOutputStream().close();
						msleep(1000);
					}
					m_bluetoothSocket.close();
				}
			
			} catch (IOException closeException) {
				closeException.printStackTrace();
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}
	
	//*************************************************************************************************
	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		// Supplying a device here ends the discovery wait in pairDevices.
		m_bluetoothDevice = bluetoothDevice;
	}

	//*************************************************************************************************
	public boolean isInterfaceInitialized(){
		  // True while the connection thread runs. Its loop has no exit.
		  return m_connManagerThread.isAlive();
	}

	//*************************************************************************************************
	public void msleep(int miliseconds){
		  try {
			  // An interrupt is printed and swallowed, so the sleep may end early.
			  Thread.sleep(miliseconds);
		  } 
		  catch (InterruptedException e){
			  e.printStackTrace();
		  }
	}
	
}
