/*
 * Pairs an application's AID with its label, both raw byte arrays stored exactly as the caller
 * passed them, without copying.
 */
package br.com.bravodex.pinpad.api.bean;

import java.nio.charset.Charset;

public class ApplicationInfo {
	
	byte[] mAID = null;
	byte[] mLabel = null;

	public ApplicationInfo(byte[] aid, byte[] label) {
		mAID = aid;
		mLabel = label;
	}

	public byte[] getAID() {
		return mAID;
	}

	public byte[] getLabel() {
		return mLabel;
	}
	
	/**
	 * Decodes the label as UTF-8; a null label throws NullPointerException.
	 */
	public String getLabelAsString() {
		return new String(mLabel, Charset.forName("UTF-8"));
	}

}
