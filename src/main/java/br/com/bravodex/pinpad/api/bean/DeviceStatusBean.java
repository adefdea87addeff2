/*
 * Serializable out-parameter that getDeviceInfo fills to describe a pinpad: capability flags, a
 * crypt-mode value, identity strings and a device code. Flags start false, the crypt-mode value 0
 * and the strings empty, so a caller sees these defaults for anything an implementation leaves
 * unset. Dummy.getDeviceInfo, for one, never sets the crypt modes, the own-keys flag or the device
 * code. Setters store values without checks, so null strings are kept as given.
 */
package br.com.bravodex.pinpad.api.bean;

import br.com.bravodex.pinpad.api.PinpadInterface;

import java.io.Serializable;

public class DeviceStatusBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to PINAPI_DEV_OFFLINE until setDevice is called.
	 */
	private int mDevice = PinpadInterface.PINAPI_DEV_OFFLINE;

	/**
	 * Capability flags read through is- getters; each stays false until its setter is called.
	 */
	private boolean mDisplaySupported = false;
	private boolean mKeyExchangeSupported = false;
	private boolean mCardDataEncrptionSupported = false;
	private boolean mFirmwareUpdateSupported = false;
	private boolean mEMVParametersSupported = false;
	private boolean mOwnEncryptionKeys = false;

	/**
	 * Held as a plain number with no interpretation in this class; 0 until setSupportedCryptModes
	 * is called.
	 */
	private long mSupportedCryptModes = 0;

	/**
	 * Identity strings copied straight from whatever the implementation reports; empty, not null,
	 * until set.
	 */
	private String mSerialNumber = "";
	private String mManuf = "";
	private String mModel = "";
	private String mFirmwareVersion = "";
	private String mExtra = "";

	public boolean isDisplaySupported() {
		return mDisplaySupported;
	}

	public void setDisplaySupported(boolean value) {
		mDisplaySupported = value;
	}

	public boolean isKeyExchangeSupported() {
		return mKeyExchangeSupported;
	}

	public void setKeyExchangeSupported(boolean value) {
		mKeyExchangeSupported = value;
	}

	public boolean isCardDataEncrptionSupported() {
		return mCardDataEncrptionSupported;
	}

	public void setCardDataEncrptionSupported(boolean value) {
		mCardDataEncrptionSupported = value;
	}

	public boolean isFirmwareUpdateSupported() {
		return mFirmwareUpdateSupported;
	}

	public void setFirmwareUpdateSupported(boolean value) {
		mFirmwareUpdateSupported = value;
	}

	/**
	 * Reads the flag written by setEMVParametersSupported; no separate flag exists for tables.
	 */
	public boolean isEMVTablesUpdateSupported() {
		return mEMVParametersSupported;
	}

	public void setEMVParametersSupported(boolean value) {
		mEMVParametersSupported = value;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.mSerialNumber = serialNumber;
	}

	public String getManuf() {
		return mManuf;
	}

	public void setManuf(String manuf) {
		this.mManuf = manuf;
	}

	public String getModel() {
		return mModel;
	}

	public void setModel(String model) {
		this.mModel = model;
	}

	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.mFirmwareVersion = firmwareVersion;
	}

	public String getExtra() {
		return mExtra;
	}

	public void setExtra(String extra) {
		this.mExtra = extra;
	}

	public long getSupportedCryptModes() {
		return mSupportedCryptModes;
	}

	public void setSupportedCryptModes(long mSupportedCryptModes) {
		this.mSupportedCryptModes = mSupportedCryptModes;
	}

	public boolean getOwnEncryptionKeys() {
		return mOwnEncryptionKeys;
	}

	public void setOwnEncryptionKeys(boolean mOwnEncryptionKeys) {
		this.mOwnEncryptionKeys = mOwnEncryptionKeys;
	}

	public int getDevice() {
		return mDevice;
	}

	public void setDevice(int mDevice) {
		this.mDevice = mDevice;
	}
}
