/*
 * Holds the header bytes, optional data and Le of a smart-card command APDU, and keeps mCommand
 * (the serialized form returned by getAPDU) in step with them. Constructors and setters change a
 * field and then call updateHeader for the four header bytes or updateBody for the Lc, data and
 * trailing byte. updateBody reallocates mCommand whenever the needed size changes. setT1Command
 * adds one trailing byte even when Le is zero.
 */
package br.com.bravodex.pinpad.api.types;

public class CommandAPDU {
	private byte mCLA = 0;
	private byte mINS = 0;
	private byte mP1 = 0;
	private byte mP2 = 0;
	private byte mData[] = null;
	private byte mLe = 0;
	private byte mCommand[] = null;
	private byte mBytesToAdd = 0; // Extra trailing byte appended when working on T1

	public CommandAPDU(byte rawAPDU[]) {
		if(rawAPDU != null && rawAPDU.length >= 4) {
			mCLA = rawAPDU[0];
			mINS = rawAPDU[1];
			mP1 = rawAPDU[2];
			mP2 = rawAPDU[3];
			// Five bytes means header plus Le only; otherwise byte 4 is Lc. For example, 9 bytes
			// with Lc 3 fail the first data test (3 is not 4) and take the second, which reads 3
			// data bytes and takes the last byte as Le.
			if(rawAPDU.length == 5) {
				mLe = rawAPDU[4];
			} else if(rawAPDU.length > 5 && (rawAPDU[4] & 0xFF) == rawAPDU.length-5) {
				mData = new byte[rawAPDU[4] & 0xFF];
				System.arraycopy(rawAPDU, 5, mData, 0, rawAPDU[4] & 0xFF);
			} else if(rawAPDU.length > 5 && (rawAPDU.length-4) > (rawAPDU[4] & 0xFF)) {
				mData = new byte[rawAPDU[4] & 0xFF];
				System.arraycopy(rawAPDU, 5, mData, 0, rawAPDU[4] & 0xFF);
				mLe = rawAPDU[rawAPDU.length-1];
			} 

			// The caller's array becomes the command buffer itself, so later setters write into
			// it; input shorter than 4 bytes leaves mCommand null.
			mCommand = rawAPDU;
		}
	}

	public CommandAPDU(byte CLA, byte INS, byte P1, byte P2) {
		mCLA = CLA;
		mINS = INS;
		mP1 = P1;
		mP2 = P2;

		updateHeader();
	}

	public CommandAPDU(byte CLA, byte INS, byte P1, byte P2, byte Le) {
		mCLA = CLA;
		mINS = INS;
		mP1 = P1;
		mP2 = P2;
		mLe = Le;

		mCommand = new byte[5];
		updateHeader();
		mCommand[4] = mLe;
	}

	public CommandAPDU(byte CLA, byte INS, byte P1, byte P2, byte data[]) {
		mCLA = CLA;
		mINS = INS;
		mP1 = P1;
		mP2 = P2;
		mData = data;

		// data must not be null since its length sizes the buffer; 5 plus that length already
		// matches updateBody's size when Le is zero, so no reallocation happens.
		mCommand = new byte[5+mData.length];
		updateHeader();
		updateBody();
	}

	public CommandAPDU(byte CLA, byte INS, byte P1, byte P2, byte data[], byte Le) {
		mCLA = CLA;
		mINS = INS;
		mP1 = P1;
		mP2 = P2;
		mData = data;
		mLe = Le;

		// With Le zero and T1 off, updateBody finds this size one byte too large and reallocates
		// without the trailing byte.
		mCommand = new byte[5+mData.length+1];
		updateHeader();
		updateBody();
	}

	private void updateHeader() {
		if(mCommand == null || mCommand.length < 4) {
			mCommand = new byte[4];
		} 
		mCommand[0] = mCLA;
		mCommand[1] = mINS;
		mCommand[2] = mP1;
		mCommand[3] = mP2;
	}

	private void updateBody() {
		int dataLen = (mData != null ? mData.length : 0);
		int lcLen = (mData != null ? 1 : 0); // Lc byte precedes the data
		int leLen = (mBytesToAdd > 0 || mLe != 0 ? 1 : 0); // Le byte, also the extra T1 byte

		// Example: 3 data bytes with Le 0x10 need 4+1+3+1 = 9 bytes; after reallocation the header
		// is rewritten because the new array starts zeroed.
		if(mCommand == null || mCommand.length != 4+lcLen+dataLen+leLen) {
			mCommand = new byte[4+lcLen+dataLen+leLen]; 
			updateHeader();
		} 

		if(mData != null) {
			mCommand[4] = (byte) mData.length;
			System.arraycopy(mData, 0, mCommand, 5, mData.length);
		}

		if(leLen > 0) {
			mCommand[mCommand.length-1] = mLe;
		}
	}

	public void setT1Command(boolean t1) {
		mBytesToAdd = (t1 ? (byte)1 : (byte)0); // On T1 an extra byte is needed at the end of the command sent.
		updateBody();
	}

	/**
	 * Returns the internal buffer, so changes made to it alter this command.
	 */
	public byte[] getAPDU() {
		return mCommand;
	}

	/**
	 * @return the CLA
	 */
	public byte getCLA() {
		return mCLA;
	}

	/**
	 * @param CLA the CLA to set
	 */
	public void setCLA(byte CLA) {
		mCLA = CLA;
		updateHeader();
	}

	/**
	 * @return the INS
	 */
	public byte getINS() {
		return mINS;
	}

	/**
	 * @param INS the INS to set
	 */
	public void setINS(byte INS) {
		mINS = INS;
		updateHeader();
	}

	/**
	 * @return the P1
	 */
	public byte getP1() {
		return mP1;
	}

	/**
	 * @param P1 the P1 to set
	 */
	public void setP1(byte P1) {
		mP1 = P1;
		updateHeader();
	}

	/**
	 * @return the P2
	 */
	public byte getP2() {
		return mP2;
	}

	/**
	 * @param P2 the P2 to set
	 */
	public void setP2(byte P2) {
		mP2 = P2;
		updateHeader();
	}

	/**
	 * @return the Data
	 */
	public byte[] getData() {
		return mData;
	}

	/**
	 * @param data the Data to set
	 */
	public void setData(byte data[]) {
		mData = data;
		updateBody();
	}

	/**
	 * @return the Le
	 */
	public byte getLe() {
		return mLe;
	}

	/**
	 * @param le the Le to set
	 */
	public void setLe(byte le) {
		mLe = le;
		updateBody();
	}

}
