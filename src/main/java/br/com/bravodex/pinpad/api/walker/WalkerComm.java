/*
 * Wraps a card reader driven by EmvSwipeController so that callers can use it through plain method
 * calls. Public methods send commands to the inherited controller, and the overridden on...
 * callbacks store what the reader returns in fields. Device info and batch TLV are passed back
 * through static containers. The caller blocks in 100 ms wait slices until a callback fills the
 * container and calls notifyAll. A card read runs walkerCommStartReadCard, then
 * onReturnCheckCardResult (swipe fields, or EMV start), then onRequestOnlineProcess, then
 * walkerCommSendOnlineProcessResult, and finally decodeTlv. The static fields are shared by every
 * instance, and many callbacks only log their entry and exit.
 */
package br.com.bravodex.pinpad.api.walker;

import br.com.bravodex.pinpad.api.Log4Android;
import br.com.bravodex.pinpad.api.PINAPIErrorCodes;

import com.bbpos.emvswipe.EmvSwipeController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class WalkerComm extends WalkerCommBase {
	
	/**
	 * Length in milliseconds of one Object.wait slice, not an overall limit. The wait loops
	 * recheck their data and wait again after each slice.
	 */
	private static final int TIMEOUT = 100;
	
	private boolean isDevicePluged = false;
	/**
	 * Holds the result of the last setAmount call and is read only inside walkerCommSetAmount.
	 */
	private boolean isAmountOK = false;
	private boolean isBatteryLow = false;
	

	/**
	 * Set only by onReturnCancelCheckCardResult. The methods that declare a local retVal hide this
	 * field, and walkerCommSendOnlineProcessResult logs this field rather than its own result.
	 */
	Integer retVal = 0;
	
	/**
	 * Static device-info table that also serves as the monitor for onReturnDeviceInfo and
	 * walkerCommGetDeviceInfo. Because it is static, two instances waiting at once share both the
	 * entries and the wakeups.
	 */
	static Hashtable<String, String> data = new Hashtable<String, String>();
	/**
	 * Replaced by each decode call, so it holds whichever TLV was decoded last by any instance.
	 */
	static Hashtable<String, String> hDecodeTlv = new Hashtable<String, String>();
	
	/**
	 * Static swipe-field table. walkerCommCheckCard clears it, onReturnCheckCardResult fills it,
	 * and walkerCommReadCardResult copies from it; that method's parameter has the same name and
	 * hides this field.
	 */
	static Hashtable<String, Object> sDecodeData = new Hashtable<String, Object>();
	
	/**
	 * Reset to NONE before each checkCard, so an MCR value here comes from the callback of the
	 * current read.
	 */
	private EmvSwipeController.CheckCardResult checkCardResult = EmvSwipeController.CheckCardResult.NONE;
	/**
	 * Saved by walkerCommStartReadCard. It is later passed to startEmv and sent back when the
	 * reader asks for the terminal time.
	 */
	private String transDateTime = null;
	private ArrayList<String> appList = new ArrayList<String>();
	/**
	 * TLV stored by onRequestOnlineProcess and reset to an empty string before each card read.
	 * decodeTlv decodes this one in preference to the batch buffer.
	 */
	private String strTlvOnlineProcessing = new String();
	
	/**
	 * Static and shared by all instances. Cleared before each online result is sent; callbacks
	 * append to it, and a wait counts the data as ready as soon as its length is above zero.
	 */
	private static StringBuilder strTlvReturnBatchData = new StringBuilder();
	
	/**
	 * Cleared when an EMV read starts and set by either onReturnTransactionResult overload.
	 */
	private boolean isTransactionResult = false;
	
	
	/**
	 * Gives a length that is safe to compute on null, so the logs show sizes instead of content.
	 * For example, null gives 0 and "9F2701" gives 6.
	 */
	private static int dataLength(String value){
		return value == null ? 0 : value.length();
	}

	/**
	 * Decodes the batch TLV of the last online result on every call. Returns null when the tag is absent.
	 */
	public String decodeTlvBatchResult(String tag){
		// Element 0 of a fresh stack trace is the current method, so every log line in this class
		// is tagged with its method name. The cost is building an exception on each call.
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		String decodeTlv = new String();

		// Decodes whatever the buffer holds at this moment. Before onReturnBatchData has appended
		// anything, that is nothing, and get returns null.
		hDecodeTlv = EmvSwipeController.decodeTlv(strTlvReturnBatchData.toString());
		decodeTlv = hDecodeTlv.get(tag);
		Log4Android.d(TAG, tag+" length = "+dataLength(decodeTlv));
		
		return decodeTlv;
	}

	public String decodeTlv(String tag){
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		String decodeTlv = new String();
		
		// Picks the source. After onRequestOnlineProcess has stored a TLV, this reads that TLV
		// even once batch data has arrived, and it keeps doing so until the next checkCard resets
		// it to "". Only then does it fall back to the batch buffer.
		if(!strTlvOnlineProcessing.isEmpty()){
			hDecodeTlv = EmvSwipeController.decodeTlv(strTlvOnlineProcessing); 
		}else{
			hDecodeTlv = EmvSwipeController.decodeTlv(strTlvReturnBatchData.toString());
		}
		decodeTlv = hDecodeTlv.get(tag);
		Log4Android.d(TAG, tag+" length = "+dataLength(decodeTlv));
		
		return decodeTlv;
	}
	
	/**
	 * The synchronized accessors lock the instance, so a flag written from a callback is visible
	 * to a caller that polls it.
	 */
	public synchronized boolean isBatteryLow() {
		return isBatteryLow;
	}

	protected synchronized void setBatteryLow(boolean isBatteryLow) {
		this.isBatteryLow = isBatteryLow;
	}
	
	protected synchronized boolean isTransactionResult() {
		return isTransactionResult;
	}

	protected synchronized void setTransactionResult(boolean isTransactionResult) {
		this.isTransactionResult = isTransactionResult;
	}


	protected synchronized  String getStrTlvOnlineProcessing() {
		return strTlvOnlineProcessing;
	}


	protected synchronized  void setStrTlvOnlineProcessing(String strTlvOnlineProcessing) {
		this.strTlvOnlineProcessing = strTlvOnlineProcessing;
	}


	/**
	 * Returns the list object itself, so the caller sees later clears and replacements made
	 * through this object.
	 */
	public synchronized ArrayList<String> getAppList() {
		return appList;
	}


	public synchronized void setAppList(ArrayList<String> appList) {
		this.appList = appList;
	}
	
	/**
	 * Clears in place the list last stored, which is the same object the caller or the controller
	 * passed in.
	 */
	public synchronized void resetAppList(){
		this.appList.clear();
	}
	

	private String getTransDateTime() {
		return transDateTime;
	}


	private void setTransDateTime(String transDateTime) {
		this.transDateTime = transDateTime;
	}


	public synchronized EmvSwipeController.CheckCardResult getCheckCardResult() {
		return checkCardResult;
	}


	public synchronized void setCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult) {
		this.checkCardResult = checkCardResult;
	}


	/**
	 * Runs only when the garbage collector finalizes this object. It stops audio, then resets the
	 * controller, then deletes it.
	 */
	@Override
	protected void finalize() throws Throwable {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");

		emvSwipeController.stopAudio();
		emvSwipeController.resetEmvSwipeController();
		emvSwipeController.deleteEmvSwipeController();
		
		Log4Android.d(TAG, "stopAudio, resetEmv e deleteEmv ...");
		Log4Android.d(TAG, "Fim ...");
		super.finalize();
	}
	
	/**
	 * Stays false until onDevicePlugged fires, and returns to false on onDeviceUnplugged.
	 */
	public boolean isDevicePluged() {
		return isDevicePluged;
	}


	/**
	 * Starts the audio channel and device-change detection. walkerCommFini only resets the
	 * controller and leaves audio running; finalize is the only place that stops audio.
	 */
	public void walkerCommInit(){
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		emvSwipeController.startAudio();
		emvSwipeController.setDetectDeviceChange(true);
		
		Log4Android.d(TAG, "Fim ...");
	}

	public void walkerCommFini(){
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		emvSwipeController.resetEmvSwipeController();
		
		Log4Android.d(TAG, "Fim ...");
	}
	
	/**
	 * Blocks the calling thread until onReturnDeviceInfo adds at least one entry or the thread is
	 * interrupted. There is no overall limit. The static table is returned itself rather than a copy, so the caller sees
	 * any later changes to it.
	 */
	public Hashtable<String, String> walkerCommGetDeviceInfo() {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ... TID "+Thread.currentThread().getId());
		
		boolean isDataReady = false;
		// Clearing before the request means entries from an earlier call cannot end the wait at
		// once.
		data.clear();
		emvSwipeController.getDeviceInfo();
		// Wait until onReturnDeviceInfo fills the table
		while(!isDataReady){		
			synchronized(data)
			{
				try{
					Log4Android.d(TAG, "Waiting....");
					// wait releases the monitor so the callback can fill the table. The thread
					// wakes on notifyAll or after 100 ms, and the emptiness check also catches a
					// notify that came before this wait began.
					data.wait(TIMEOUT);
					if (!data.isEmpty() ){
						Log4Android.d(TAG, "BREAK");
						isDataReady = true;
					}
				}
				catch (InterruptedException e){
					Log4Android.d(TAG, "EXCEPTION");
					// Restores the interrupt flag and leaves the loop. The table may then be
					// empty, and the battery log prints null.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		
		Log4Android.d(TAG, "Estado da bateria: ["+data.get("batteryLevel")+"]");
		Log4Android.d(TAG, "Versão da API: ["+emvSwipeController.getApiVersion()+"]");

		Log4Android.d(TAG, "Fim ...");
		return data;
	}

	/**
	 * Returns the setAmount error without starting a read. For example, transType "99" returns
	 * PINAPI_ERR_INVALID_PARAMETERS. walkerCommCheckCard always returns 0, so a 0 here means only
	 * that the read was started. The card type arrives later in onReturnCheckCardResult.
	 */
	public int walkerCommStartReadCard(String amount, String currencyCode, String transType, String transDateTime){
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ... TID "+Thread.currentThread().getId());
		
		setTransDateTime(transDateTime);
		
		int retVal = 0; 
		retVal = walkerCommSetAmount(amount, currencyCode, transType);
        if(retVal != 0)
        {
            return retVal;
        }

		retVal = walkerCommCheckCard();
			
		Log4Android.d(TAG, "Fim ...");
		return 0;
	}

	/**
	 * Copies the swipe fields into the caller's table only when the last result is MCR. While the
	 * result is still NONE, or when it is ICC or any other value, the method returns
	 * PINAPI_ERR_PROCESSING and copies nothing.
	 */
	public int walkerCommReadCardResult(Hashtable<String, Object> sDecodeData){
        String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ... ");
        
        int retVal = PINAPIErrorCodes.PINAPI_ERR_PROCESSING;
        Log4Android.d(TAG, "typeCard = " + getCheckCardResult());
        if(getCheckCardResult() == EmvSwipeController.CheckCardResult.MCR){           
            // The class-qualified name reaches the static table, because the parameter with the
            // same name hides it.
            Set<String> keys = WalkerComm.sDecodeData.keySet();
            for(String key: keys){
                      sDecodeData.put(key, WalkerComm.sDecodeData.get(key));
            }
            retVal = 0;
        }
        
        Log4Android.d(TAG, "Fim ... " + retVal);
        return retVal;
	}
	
	
	/**
	 * Forwards the index unchanged. No check is made against the size of appList.
	 */
	public void selectAplication(int aplicacao){
		emvSwipeController.selectApplication(aplicacao);
	}

	/**
	 * Sends the host's TLV answer and blocks until onReturnBatchData appends a non-empty TLV, then
	 * returns 0. If the thread is interrupted while waiting, it returns PINAPI_ERR_SOFTWARE_ERROR.
	 */
	public int walkerCommSendOnlineProcessResult(String tlv){
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ... ");
		
		boolean isDataReady = false;
		
		// Emptied before sending so that batch data from a previous transaction cannot satisfy the
		// length check.
		strTlvReturnBatchData.setLength(0);
		emvSwipeController.sendOnlineProcessResult(tlv);
		// Wait until onReturnBatchData delivers the batch TLV
		while(!isDataReady){		
			synchronized(strTlvReturnBatchData)
			{
				try{
					Log4Android.d(TAG, "Waiting....");
					strTlvReturnBatchData.wait(TIMEOUT);
					// The loop tests length instead of trusting the wakeup. A callback with null
					// tlv notifies without appending, so the loop keeps waiting, and timeouts or
					// spurious wakeups also just recheck.
					if (strTlvReturnBatchData.length()>0 ){
						Log4Android.d(TAG, "BREAK");
						isDataReady = true;
					}
				}
				catch (InterruptedException e){
					Log4Android.d(TAG, "EXCEPTION");
					return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
				}
			}
		}
		
		Log4Android.d(TAG, "Fim ... "+retVal);
		return 0;
	}

	/**
	 * Returns 0 at once. The card data comes later through onReturnEmvCardDataResult, which only
	 * logs its length.
	 */
	public int walkerCommGetEmvCardData(){
		
		emvSwipeController.getEmvCardData();
		return 0;
	}
	
	


	/**
	 * Maps the two-digit code to an enum name. For example, "09" gives "CASHBACK", which valueOf
	 * turns into the constant. Any other code, null included (the equals calls are on the
	 * literals), returns PINAPI_ERR_INVALID_PARAMETERS. A false result from setAmount returns
	 * PINAPI_ERR_HARDWARE_ERROR.
	 */
	private int walkerCommSetAmount(String amount, String currencyCode, String transType){
		String sTransType = null;
		
		if("00".equals(transType)){
			sTransType = "GOODS";
		}else if("09".equals(transType) ){
			sTransType =  "CASHBACK";
		}else if("30".equals(transType) ){
			sTransType = "INQUIRITY";
		}else if("40".equals(transType) ){
			sTransType = "TRANSFER";
		}else if("50".equals(transType) ){
			sTransType = "PAYMENT";
		}else{
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		}
		
		// Enum.valueOf needs an exact name match and throws IllegalArgumentException if no
		// constant has that name.
		EmvSwipeController.TransactionType transactionType = EmvSwipeController.TransactionType.valueOf(sTransType);
		
		isAmountOK = 
			emvSwipeController.setAmount(amount, "0", currencyCode, transactionType);
		
		if(!isAmountOK){
			return PINAPIErrorCodes.PINAPI_ERR_HARDWARE_ERROR;
		}else{
			return 0;
		}
	}
	
	private int walkerCommCheckCard(){
		String TAG = new Exception().getStackTrace()[0].getMethodName();
    	Log4Android.d(TAG, "Inicio ... TID "+Thread.currentThread().getId());
    	
	    // Cleared before the read starts so fields and results from a previous card cannot mix with this one.
	    sDecodeData.clear();
	    // Without this reset, walkerCommReadCardResult could report the previous card's MCR before
	    // the new callback arrives.
	    setCheckCardResult(EmvSwipeController.CheckCardResult.NONE);
	    setStrTlvOnlineProcessing("");
	    emvSwipeController.checkCard();
		
		Log4Android.d(TAG, "Fim ...");
	    return 0;
	}
	
	
	@Override
	public void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		Log4Android.d(TAG, "Modo: "+checkCardMode.toString());
		
		Log4Android.d(TAG, "Fim ...");
	}

	/**
	 * MCR copies the decoded fields; a null table leaves them empty. ICC clears the transaction
	 * flag and starts EMV in forced-online mode with the saved date-time. Any other result stores
	 * a marker pair so the table is not empty. The result is recorded last, so a reader who sees
	 * MCR finds the fields already copied.
	 */
	@Override
	public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");

		Log4Android.d(TAG, "CheckCardResult = "+checkCardResult.toString());
		
		if(checkCardResult == EmvSwipeController.CheckCardResult.MCR) {
			// Transação de Tarja
			
			if(decodeData != null){
				Set<String> keys = decodeData.keySet();
				for(String key: keys){
					sDecodeData.put(key, decodeData.get(key));
				}
			}
		}else if(checkCardResult == EmvSwipeController.CheckCardResult.ICC){

			// Transação EMV
			
			setTransactionResult(false);
			
			emvSwipeController.startEmv(EmvSwipeController.EmvOption.START_WITH_FORCE_ONLINE, getTransDateTime());
		} else {
			sDecodeData.put("VAZIO", "VAZIO");
		}
		
		setCheckCardResult(checkCardResult);	
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");

		// Stores the timeout code whether or not the cancel succeeded.
		synchronized (retVal) {
			retVal = PINAPIErrorCodes.PINAPI_ERR_TIMEOUT;
		}

		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnEncryptPinResult(String epb, String ksn) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnEncryptDataResult(String encryptedData, String ksn) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult result, String ksn) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ... TID "+Thread.currentThread().getId());
		
		// Copies and notifies while holding the table's lock. notifyAll runs even for null data,
		// and then the waiter finds the table still empty and keeps waiting.
		synchronized(data)
		{
			if(deviceInfoData != null){
				Set<String> keys = deviceInfoData.keySet();
				for(String key: keys){
					data.put(key, deviceInfoData.get(key));
					Log4Android.d(TAG, String.format("%s = [%s]", key, deviceInfoData.get(key)));					
				}
			}
			data.notifyAll();	
		}
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnTransactionResult(EmvSwipeController.TransactionResult transResult) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		// Both overloads only set the flag and log. The second one ignores its table, whose name
		// hides the static device-info table.
		setTransactionResult(true);
		
		Log4Android.d(TAG, "transResult: ["+transResult.toString()+"]");
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnTransactionResult(EmvSwipeController.TransactionResult transResult, Hashtable<String, String> data) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		setTransactionResult(true);
		
		Log4Android.d(TAG, "transResult = "+transResult.toString());
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnBatchData(String tlv) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");			

		// Appends under the buffer's lock and wakes walkerCommSendOnlineProcessResult. A null tlv
		// wakes it without adding data.
		synchronized(strTlvReturnBatchData){
			if(tlv != null){
				strTlvReturnBatchData.append(tlv);
			}
			strTlvReturnBatchData.notifyAll();
		}
		
		Log4Android.d(TAG, "tlv length = "+dataLength(tlv));
		Log4Android.d(TAG, "Fim ...");
		
	}

	@Override
	public void onReturnTransactionLog(String tlv) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnReversalData(String tlv) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnExchangeApduResult(String apdu) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnBatchExchangeApduResult(Hashtable<Integer, String> data) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}


	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {

		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		// Logs only the length in both branches. The TLV is not stored.
		if(isSuccess)
			Log4Android.d(TAG, "TLV length = "+dataLength(tlv));
		else
			Log4Android.d(TAG, "Sem tlv ..."+dataLength(tlv));
		
		Log4Android.d(TAG, "Fim ...");

	}

	@Override
	public void onReturnEmvCardNumber(String cardNumber) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		// Only the length of the card number is logged.
		Log4Android.d(TAG, "cardNumber length = "+dataLength(cardNumber));
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnPowerOnNfcResult(boolean isSuccess, String response, int responseLength) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnPowerOffNfcResult(boolean isSuccess) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String data, int dataLength) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String value) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> appList) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		// Replaces the stored list with the controller's own list object.
		setAppList(appList);
		
		Log4Android.d(TAG, "appList = "+appList.toString());
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onRequestSetAmount() {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onRequestPinEntry() {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onRequestVerifyID(String tlv) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onRequestCheckServerConnectivity() {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		// Always reports that the server is reachable, without testing any connection.
		emvSwipeController.sendServerConnectivity(true);
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onRequestOnlineProcess(String tlv){
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		Log4Android.d(TAG, "tlv length = "+dataLength(tlv));
		
		// Only stores the TLV for decodeTlv. The reader's request is answered later, when the
		// caller passes the host reply to walkerCommSendOnlineProcessResult.
		setStrTlvOnlineProcessing(tlv);
		
		Log4Android.d(TAG, "Fim ...");
	}
	
	@Override
	public void onRequestTerminalTime() {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		// Answers with the date-time saved by walkerCommStartReadCard, which is null if no read
		// has started.
		emvSwipeController.sendTerminalTime(getTransDateTime());
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		Log4Android.d(TAG, "DisplayText = "+displayText.toString());
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onRequestClearDisplay() {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onRequestReferProcess(String pan) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onRequestAdviceProcess(String tlv) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onRequestFinalConfirm() {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		// Always confirms with true, so the reader goes on without asking the user.
		emvSwipeController.sendFinalConfirmResult(true);
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onAutoConfigProgressUpdate(double percentage) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		// Only CRITICALLY_LOW sets the flag. LOW and every other status clear it.
		if(batteryStatus == EmvSwipeController.BatteryStatus.CRITICALLY_LOW){
			setBatteryLow(true);								
		}else if(batteryStatus == EmvSwipeController.BatteryStatus.LOW){
			setBatteryLow(false);								
		}else{
			setBatteryLow(false);
		}

		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onNoDeviceDetected() {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onDevicePlugged() {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		// Written without synchronization, unlike the other flags.
		isDevicePluged = true;
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onDeviceUnplugged() {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		isDevicePluged = false;
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onDeviceHere(boolean isHere) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onError(Error errorState) {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		// Only logs the error. No flag changes and no waiter is notified, so a blocked wait loop
		// keeps waiting.
		Log4Android.d(TAG, "Erro: ["+errorState.toString()+"]");
		
		Log4Android.d(TAG, "Fim ...");
		
	}

	@Override
	public void onPowerDown() {
		String TAG = new Exception().getStackTrace()[0].getMethodName();
		Log4Android.d(TAG, "Inicio ...");
		
		
		Log4Android.d(TAG, "Fim ...");
	}

	@Override
	public void onReturnKsn(Hashtable<String, String> ksntable) {
	}
}
