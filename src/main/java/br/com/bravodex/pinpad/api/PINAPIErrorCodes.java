/*
 * Maps the integer status codes returned by the pinpad API methods to short English messages; zero
 * means success and each failure has its own negative value, from -1 to -14.
 */
package br.com.bravodex.pinpad.api;

public class PINAPIErrorCodes {
	public static final int PINAPI_SUCCESS = 0;
	public static final int PINAPI_ERR_INVALID_PARAMETERS = -1;
	public static final int PINAPI_ERR_TIMEOUT = -2;
	public static final int PINAPI_ERR_HARDWARE_ERROR = -3;
	public static final int PINAPI_ERR_SOFTWARE_ERROR = -4;
	public static final int PINAPI_ERR_UNKNOWN_ERROR = -5;
	public static final int PINAPI_ERR_PROCESSING = -6;
	public static final int PINAPI_ERR_INVALID_CHIPCARD = -7;
	public static final int PINAPI_ERR_INVALID_SLOT = -8;
	public static final int PINAPI_ERR_NOT_SUPPORTED = -9;
	public static final int PINAPI_ERR_NOT_OPEN = -10;
	public static final int PINAPI_ERR_EXCEEDED_TEXT_SIZE = -11;
	public static final int PINAPI_ERR_BATTERY_CRITICAL_LOW = -12;
	public static final int PINAPI_ERR_INVALID_CARD = -13;
	public static final int PINAPI_ERR_EMV_ERROR = -14;

	/**
	 * Compares errorCode with each constant in turn through an if-else chain and appends the
	 * matching text to an empty string, so the result is never null.
	 */
	public static String getMessage(int errorCode) {
		String ret = "";

		if (errorCode == PINAPI_SUCCESS) {
			ret += "Success";
		} else if (errorCode == PINAPI_ERR_INVALID_PARAMETERS) {
			ret += "Invalid parameters";
		} else if (errorCode == PINAPI_ERR_TIMEOUT) {
			ret += "Timeout";
		} else if (errorCode == PINAPI_ERR_HARDWARE_ERROR) {
			ret += "Hardware error";
		} else if (errorCode == PINAPI_ERR_SOFTWARE_ERROR) {
			ret += "Software error";
		} else if (errorCode == PINAPI_ERR_UNKNOWN_ERROR) {
			ret += "Unknown error";
		} else if (errorCode == PINAPI_ERR_PROCESSING) {
			ret += "Processing";
		} else if (errorCode == PINAPI_ERR_INVALID_CHIPCARD) {
			ret += "Invalid chipcard";
		} else if (errorCode == PINAPI_ERR_INVALID_SLOT) {
			ret += "Invalid slot";
		} else if (errorCode == PINAPI_ERR_NOT_SUPPORTED) {
			ret += "Not supported";
		} else if (errorCode == PINAPI_ERR_NOT_OPEN) {
			ret += "Device not open";
		} else if (errorCode == PINAPI_ERR_EXCEEDED_TEXT_SIZE) {
			ret += "Exceeded text size";
		} else if (errorCode == PINAPI_ERR_BATTERY_CRITICAL_LOW) {
			ret += "Battery critical low";
		} else if (errorCode == PINAPI_ERR_INVALID_CARD) {
			ret += "Invalid card";
		} else if (errorCode == PINAPI_ERR_EMV_ERROR) {
			ret += "EMV error";
		} else {
			// Any value outside 0 to -14 lands here with the number kept in braces, for example 7
			// gives "{7} - Invalid errorcode".
			ret += "{" + errorCode + "}" + " - Invalid errorcode";
		}

		return ret;
	}
}
