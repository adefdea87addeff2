/*
 * Implements the pinpad interface by answering every call with fixed values and no device I/O of
 * its own. Most overrides first run the PinpadInterfaceBase version and pass on
 * PINAPI_ERR_INVALID_PARAMETERS when it returns that code. Otherwise the method reports 0, or
 * PINAPI_ERR_NOT_SUPPORTED for key import and transport-key generation. finalizeAPI,
 * prepareForFirmwareUpdate and confirmFirmwareUpdate skip the base call entirely. Output goes to
 * the caller's beans and StringBuilders, the latter by appending.
 */
package br.com.bravodex.pinpad.api.dummy;

import android.app.Activity;

import br.com.bravodex.pinpad.api.PINAPIErrorCodes;
import br.com.bravodex.pinpad.api.PinpadInterfaceBase;
import br.com.bravodex.pinpad.api.bean.CompleteEMVTransactionResponse;
import br.com.bravodex.pinpad.api.bean.DeviceInitializationInfo;
import br.com.bravodex.pinpad.api.bean.DeviceStatusBean;
import br.com.bravodex.pinpad.api.bean.EMV_AIDsConfig;
import br.com.bravodex.pinpad.api.bean.EMV_CAPKBean;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;

public class Dummy extends PinpadInterfaceBase {

	/**
	 * Hands the initialization info to the base class; Dummy keeps no state of its own.
	 */
	public Dummy(DeviceInitializationInfo deviceInfo) {
		super(deviceInfo);
	}

	@Override
	public int initializeAPI(int timeOut) { 

		// Only the invalid-parameters code is relayed; any other non-zero base result is dropped
		// and 0 returned, the same pattern every override below uses.
		if(super.initializeAPI(timeOut) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		return 0;
	}

	@Override
	public int finalizeAPI() {
		// Returns 0 unconditionally, even if initializeAPI was never called.
		return 0;
	}

	@Override
	public int getDeviceInfo(DeviceStatusBean deviceInfo) {
		
		// The bean is filled before the base call, so the base receives it already populated;
		// crypt modes, the own-keys flag and the device code keep whatever the caller's bean held.
		deviceInfo.setDisplaySupported(true);
		deviceInfo.setKeyExchangeSupported(false);
		deviceInfo.setCardDataEncrptionSupported(false);
		deviceInfo.setFirmwareUpdateSupported(false);
		deviceInfo.setEMVParametersSupported(true);
		deviceInfo.setSerialNumber("123456");
		deviceInfo.setManuf("Dummy Manuf");
		deviceInfo.setModel("Dummy Model");
		deviceInfo.setFirmwareVersion("1.0.0");
		deviceInfo.setExtra("extra");		

		if(super.getDeviceInfo(deviceInfo) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		return 0;
	}

	@Override
	public int importMK(int slot, int keyType, String mk) {

		if(super.importMK(slot, keyType, mk) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		// Master key import is not supported by the dummy device
		return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
	}

	@Override
	public int startReadCard(String amount, String amountOther,
			String currencyCode, String currencyExp, String transType,
			String transDateTime, String selectUITitle) {

		if(super.startReadCard(amount, amountOther, currencyCode, currencyExp, transType, transDateTime, selectUITitle) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		return 0;
	}	
	
	@Override
	public int getReadCardResult(GetCardResponse getCardResponse, Activity currentActivity) {
		
		// Set before the base check, so the bean is already changed even when invalid parameters
		// are reported; KSN and masked PAN are left untouched.
		getCardResponse.setCardType(PINAPI_MAGSTRIPE_CARD);
		getCardResponse.setTracks("0000374916755536218096=16062064661653850370000FF");
		
		if(super.getReadCardResult(getCardResponse, currentActivity) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		return 0;
	}
	
	@Override
	public int generateCriptogram(String amount, String amountOther,
			String transType, String transCurrency, String transCurrencyExp, String termCountryCode, String bit55Format, int keyType, int slot, String wk, GenerateCryptogramResponse cryptResponse) {
		
		if(super.generateCriptogram(amount, amountOther, transType, transCurrency, transCurrencyExp, termCountryCode, bit55Format, keyType, slot, wk, cryptResponse) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		// Written only after the base check passes, unlike in getDeviceInfo; the PIN block is 16
		// characters and the KSN 20.
		cryptResponse.setPinblock("0000000000000000");
		cryptResponse.setKSN("00000000000000000000");
		cryptResponse.setOutCryptType((byte) PINAPI_CRYPTOGRAM_TYPE_ARQC);
		// The same string is returned for every amount, currency and key input.
		cryptResponse.setOutCrypt("02807781899F02060000000100009F0607A0000000041010820258009F360200039F2608F1164EE6F1FC77EB9F0702FF008407A00000000410109F1E0800000000000000009F1010120114A010002B4001000000000000009F090200029F330360C8C89F1A0200769F350114950580202000009A031505059C01005F2A0209869F37043BAF70499F410400000001FFFF");
				
		return 0;
	}	
	
	@Override
	public int prepareForFirmwareUpdate() {
		// No base call, so this always succeeds.
		return 0;
	}

	@Override
	public int firmwareUpdate(String pbiFilePath) {
		
		// No file is read; only the base check on the path decides the result.
		if(super.firmwareUpdate(pbiFilePath) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		return 0;
	}	

	@Override
	public int confirmFirmwareUpdate() {
		return 0;
	}
	
	@Override
	public int readPin(int iMkMode, int key_index, String pbiMkWk,
			int minSize, int maxSize, String pinMessage,
			String afterPinMessage, int timeout, StringBuilder pbPinblock,
			StringBuilder pbKSN) {
		
		if(super.readPin(iMkMode, key_index, pbiMkWk, minSize, maxSize, pinMessage, afterPinMessage, timeout, pbPinblock, pbKSN) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		// append keeps any earlier contents, so callers must pass empty builders to get exactly 16
		// and 20 characters; size limits, messages and timeout are otherwise ignored here.
		pbPinblock.append("0102030405060708");
		pbKSN.append("00000000000000000000");
		
		return 0;
	}		

	@Override
	public int getKSN(int key_index, StringBuilder pbKSN) {
		
		if(super.getKSN(key_index, pbKSN) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		// The same 20-character value is returned for every key index, and it differs from the KSN
		// that readPin appends.
		pbKSN.append("0102030405060708090A");
		
		return 0;
	}

	@Override
	public int writeText(String text) {
		
		// Nothing is shown on any display; the text only passes through the base check.
		if(super.writeText(text) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		return 0;
	}
	
	@Override	
	public int writeText(int row, int direction, String text) {
		
		if(super.writeText(row, direction, text) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		return 0;
	}
	
	
	@Override
	public int generateTransportKey(String modulus, StringBuilder pbTransportKey) {		

		if(super.generateTransportKey(modulus, pbTransportKey) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;

		// Transport key generation is not supported by the dummy device
		return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
	}	

	@Override
	public int getKeyKCV(int iKeyIndex, StringBuilder pbKCV) {

		if(super.getKeyKCV(iKeyIndex, pbKCV) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;

		// The same KCV is appended for every key index.
		pbKCV.append("FFEEDD");
		return 0;
	}
	
	@Override
	public int setEmvParameters(String timestamp, EMV_AIDsConfig[] aids, EMV_CAPKBean[] capks) {
		
		// The AIDs and CAPKs are not stored, so getEmvParametersTimestamp does not return this
		// timestamp later.
		if(super.setEmvParameters(timestamp, aids, capks) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		return 0;
	}
	
	@Override
	public int completeEMVTransaction(String hostBit55, String bit55Format,
			final CompleteEMVTransactionResponse completeEmvTransactionResponse) {

		if(super.completeEMVTransaction(hostBit55, bit55Format, completeEmvTransactionResponse) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;

		return 0;
	}
	
	@Override
	public int getEmvParametersTimestamp(StringBuilder pbTimestamp) {
		
		if(super.getEmvParametersTimestamp(pbTimestamp) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS)
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		// Always appends twelve '0' characters, whatever setEmvParameters last received.
		pbTimestamp.append("000000000000");
		return 0;
	}	

}
