/*
 * Serializable record of one CAPK entry, handed to setEmvParameters in an array: RID, key index,
 * module, exponent, expiry date and checksum. All six are plain strings that default to empty.
 * They are stored without any format or length check, so the caller must already have them in the
 * encoding the device expects.
 */
package br.com.bravodex.pinpad.api.bean;

import java.io.Serializable;

public class EMV_CAPKBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No value is derived from another here; the checksum is not computed from or checked against
	 * the other fields.
	 */
	private String mRID = "";
	private String mKeyIndex = "";
	private String mModule = "";
	private String mExponent = "";
	private String mExpireDate = "";
	private String mCheckSum = "";

	public String getRID() {
		return mRID;
	}

	public void setRID(String rID) {
		this.mRID = rID;
	}

	public String getKeyIndex() {
		return mKeyIndex;
	}

	public void setKeyIndex(String keyIndex) {
		this.mKeyIndex = keyIndex;
	}

	public String getModule() {
		return mModule;
	}

	public void setModule(String module) {
		this.mModule = module;
	}

	public String getExponent() {
		return mExponent;
	}

	public void setExponent(String exponent) {
		this.mExponent = exponent;
	}

	public String getCheckSum() {
		return mCheckSum;
	}

	public void setCheckSum(String checkSum) {
		this.mCheckSum = checkSum;
	}

	public String getExpireDate() {
		return mExpireDate;
	}

	public void setExpireDate(String expireDate) {
		this.mExpireDate = expireDate;
	}

}
