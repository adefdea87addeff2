/*
 * Serializable holder for the model, communication settings and extra text that Dummy's
 * constructor hands on to PinpadInterfaceBase.
 */
package br.com.bravodex.pinpad.api.bean;

import java.io.Serializable;

public class DeviceInitializationInfo implements Serializable {

	/**
	 * Fixed so that serialized instances stay compatible as long as the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String mModel = "";
	private String mCommunicationInfo = "";
	private String mExtra = "";

	/**
	 * Routes all three values through the setters, so the empty-string defaults are always
	 * overwritten, with null if null is passed.
	 */
	public DeviceInitializationInfo(String model, String commInfo, String extra) {
		setModel(model);
		setCommunicationInfo(commInfo);	
		setExtra(extra);
	}

	public String getModel() {
		return mModel;
	}

	public void setModel(String value) {
		this.mModel = value;
	}

	public String getCommunicationInfo() {
		return mCommunicationInfo;
	}

	public void setCommunicationInfo(String value) {
		this.mCommunicationInfo = value;
	}

	public String getExtra() {
		return mExtra;
	}

	public void setExtra(String value) {
		this.mExtra = value;
	}

}
