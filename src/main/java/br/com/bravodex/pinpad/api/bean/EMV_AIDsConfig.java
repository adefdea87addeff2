/*
 * Serializable configuration entry for one AID: its identifier string, a list of terminal tag
 * strings and a partial-selection flag, handed to setEmvParameters in an array.
 */
package br.com.bravodex.pinpad.api.bean;

import java.io.Serializable;

public class EMV_AIDsConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mAID = "";
	/**
	 * Starts as an empty array rather than null, so it can be iterated before any set;
	 * setTerminalTags keeps the caller's array itself.
	 */
	private String[] mTerminalTags = new String[0];
	private boolean mPartialSelection = false;

	public String getAID() {
		return mAID;
	}

	public void setAID(String AID) {
		this.mAID = AID;
	}

	public String[] getTerminalTags() {
		return mTerminalTags;
	}

	public void setTerminalTags(String[] terminalTags) {
		this.mTerminalTags = terminalTags;
	}

	public boolean getPartialSelection() {
		return mPartialSelection;
	}

	public void setPartialSelection(boolean partialSelection) {
		this.mPartialSelection = partialSelection;
	}

}
