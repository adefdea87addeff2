/*
 * Out-parameter that generateCriptogram fills with a cryptogram type byte, the cryptogram string,
 * a PIN block and a KSN. Unlike most beans here it is not Serializable; fields start at 0 and
 * empty strings.
 */
package br.com.bravodex.pinpad.api.bean;

public class GenerateCryptogramResponse {

	private byte mOutCryptType = 0;
	private String mOutCrypt = "";
	private String mPinblock = "";
	private String mKSN = "";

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

	public String getPinblock() {
		return mPinblock;
	}

	public void setPinblock(String pinblock) {
		this.mPinblock = pinblock;
	}

	public String getKSN() {
		return mKSN;
	}

	public void setKSN(String kSN) {
		this.mKSN = kSN;
	}
}
