/*
 * Mutable result holder that completeEMVTransaction receives as an out-parameter; Dummy's version
 * sets nothing, so callers then read the defaults of 0 and empty strings.
 */
package br.com.bravodex.pinpad.api.bean;

public class CompleteEMVTransactionResponse {

	private byte mOutCryptType = 0;
	private String mOutCrypt = "";
	private String mIsr = "";

	public byte getOutCryptType() {
		return mOutCryptType;
	}

	public void setOutCryptType(byte outCryptType) {
		this.mOutCryptType = outCryptType;
	}

	public String getOutCrypt() {
		return mOutCrypt;
	}

	public void setOutCrypt(String outCrypt) {
		this.mOutCrypt = outCrypt;
	}

	public String getIsr() {
		return mIsr;
	}

	public void setIsr(String isr) {
		this.mIsr = isr;
	}
}
