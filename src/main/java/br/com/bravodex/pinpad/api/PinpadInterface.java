/*
 * Defines the contract a pinpad driver implements: open the device, load keys, read a card, run
 * the EMV cryptogram steps, capture a PIN, write to the display and update firmware. Every method
 * returns an int status from PINAPIErrorCodes. Results come back through StringBuilder or
 * response-bean arguments that the caller supplies, not through return values. The constants are
 * the accepted values for model names, key types, card types, cryptogram types, transaction types,
 * text alignment and display rows.
 */
package br.com.bravodex.pinpad.api;

import android.app.Activity;

import br.com.bravodex.pinpad.api.bean.CompleteEMVTransactionResponse;
import br.com.bravodex.pinpad.api.bean.DeviceStatusBean;
import br.com.bravodex.pinpad.api.bean.EMV_AIDsConfig;
import br.com.bravodex.pinpad.api.bean.EMV_CAPKBean;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;

public interface PinpadInterface {

	/**
	 * PinpadFactory matches these model names to pick an implementation.
	 */
	public static final String PINAPI_PINPAD_MODEL_MIURA = "MIURA";
	public static final String PINAPI_PINPAD_MODEL_WALKER = "WALKER";
	public static final String PINAPI_PINPAD_MODEL_DUMMY = "DUMMY";

	public static final int PINAPI_DEV_ONLINE = 0x01;
	public static final int PINAPI_DEV_OFFLINE = 0x02;

	/**
	 * These key types are accepted by importMK, readPin and generateCriptogram in the base class.
	 * With 3DES the base class also requires a 32-character working key; with DUKPT it does not
	 * check the working key.
	 */
	public static final int PINAPI_KEY_TYPE_3DES = 1;
	public static final int PINAPI_KEY_TYPE_DUKPT3DES = 2;

	/**
	 * Cartão Magnético
	 */
	public static final int PINAPI_MAGSTRIPE_CARD = 0x01;

	/**
	 * Cartão Chip Contato
	 */
	public static final int PINAPI_CONTACT_CHIP_CARD = 0x02;

	/**
	 * Cartão Chip Contactless
	 */
	public static final int PINAPI_CONTACTLESS_CHIP_CARD = 0x03;

	/**
	 * EMV cryptogram types as coded in the top two bits of the Cryptogram Information Data: 0x00
	 * for AAC, 0x40 for TC and 0x80 for ARQC.
	 */
	public static final int PINAPI_CRYPTOGRAM_TYPE_AAC = 0x0;

	public static final int PINAPI_CRYPTOGRAM_TYPE_TC = 0x40;

	public static final int PINAPI_CRYPTOGRAM_TYPE_ARQC = 0x80;

	/**
	 * Two-digit transaction type codes; the base class rejects any transType that is not exactly
	 * two characters long.
	 */
	public final static String PINAPI_TRANSACTION_TYPE_CASH = "01";
	public final static String PINAPI_TRANSACTION_TYPE_GOODS = "00";
	public final static String PINAPI_TRANSACTION_TYPE_CASHBACK = "09";
	public final static String PINAPI_TRANSACTION_TYPE_INQUIRITY = "30";
	public final static String PINAPI_TRANSACTION_TYPE_TRANSFER = "40";
	public final static String PINAPI_TRANSACTION_TYPE_PAYMENT = "50";
	public final static String PINAPI_TRANSACTION_TYPE_REFUND = "20";
	public final static String PINAPI_TRANSACTION_TYPE_CASHDEPOSIT = "21";
	public final static String PINAPI_TRANSACTION_TYPE_ADMINISTRATIVE = "65";

	/**
	 * Alignment values 1 to 3, which the base writeText(line, align, text) accepts by checking
	 * align > 0 and align < 4.
	 */
	public static final int PINAPI_ALIGN_LEFT = 1;
	public static final int PINAPI_ALIGN_RIGHT = 2;
	public static final int PINAPI_ALIGN_CENTER = 3;

	/**
	 * Display rows are zero-based, so the five rows run from 0 to 4, the same range the base
	 * writeText checks.
	 */
	public static final int PINAPI_ROW_1 = 0;
	public static final int PINAPI_ROW_2 = 1;
	public static final int PINAPI_ROW_3 = 2;
	public static final int PINAPI_ROW_4 = 3;
	public static final int PINAPI_ROW_5 = 4;

	public int initializeAPI(int timeout);

	public int finalizeAPI();

	public int getDeviceInfo(DeviceStatusBean info);

	public int importMK(int slot, int keyType, String mk);

	public int startReadCard(String amount, String amountOther, String currencyCode, String currencyExp,
			String transType, String transDateTime, String selectUITitle);

	public int getReadCardResult(GetCardResponse cardResponse, Activity currentActivity);

	public abstract int generateCriptogram(String amount, String amountOther, String transType,
			String transCurrency, String transCurrencyExp, String termCountryCode, String bit55Format,
			int keyoption, int slot, String wk, GenerateCryptogramResponse response);

	public int completeEMVTransaction(String hostBit55, String bit55Format, CompleteEMVTransactionResponse response);

	public int prepareForFirmwareUpdate();

	public int firmwareUpdate(String firmwarePath);

	public int confirmFirmwareUpdate();

	public int readPin(int keyType, int slot, String wk, int min, int max, String pinMessage, String afterPinMessage, int timeout,
			StringBuilder pinblock, StringBuilder KSN);

	public int getKSN(int slot, StringBuilder ksn);

	public int writeText(String text);

	public int writeText(int line, int align, String text);

	public int generateTransportKey(String RSAPubKey, StringBuilder encryptedTransportKey);

	public int getKeyKCV(int slot, StringBuilder kcv);

	public int setEmvParameters(String timestamp, EMV_AIDsConfig[] aids, EMV_CAPKBean[] capks);

	public int getEmvParametersTimestamp(StringBuilder timestamp);

}
