/*
 * Out-parameter for getReadCardResult holding the card type code, track data, KSN and masked PAN,
 * each starting at 0 or empty.
 */
package br.com.bravodex.pinpad.api.bean;

public class GetCardResponse {
	private int mCardType = 0;
	private String mTracks = "";
	private String mKSN = "";
	/**
	 * Dummy.getReadCardResult sets only type and tracks, so this stays empty there.
	 */
	private String mMaskedPan = "";

	public String getMaskedPan() {
		return mMaskedPan;
	}

	public void setMaskedPan(String maskedPan) {
		this.mMaskedPan = maskedPan;
	}

	public void setCardType(int cardType) {
		mCardType = cardType;
	}

	public int getCardType() {
		return mCardType;
	}

	public String getTracks() {
		return mTracks;
	}

	public void setTracks(String tracks) {
		this.mTracks = tracks;
	}

	public String getKSN() {
		return mKSN;
	}

	public void setKSN(String kSN) {
		mKSN = kSN;
	}
}
