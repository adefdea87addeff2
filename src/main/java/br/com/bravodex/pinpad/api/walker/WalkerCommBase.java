/*
 * Connects the card reader's callback listener to an abstract handler class. run() prepares a
 * Looper on the calling thread and, on the first run for an instance, builds the controller with a
 * static nested listener and stores this instance in the static currentActivity. It then blocks in
 * Looper.loop(). The listener holds no instance reference: each callback reads currentActivity
 * when it fires and calls the same-named handler there. A callback is dropped when currentActivity
 * is null. Because the field is static, all instances share one receiver, and the last instance to
 * build a controller gets every event.
 */
package br.com.bravodex.pinpad.api.walker;

import android.os.Looper;

import br.com.bravodex.pinpad.api.ApplicationContextProvider;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.AutoConfigError;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Subclasses implement the abstract handlers and start the class by running it on its own thread,
 * for example new Thread(instance).start(). Calling run() on a thread that already has a Looper
 * fails in Looper.prepare().
 */
abstract class WalkerCommBase implements Runnable {

	/**
	 * Stays null until run() executes on this instance; after that it is never reassigned, so each
	 * instance owns at most one controller.
	 */
	protected EmvSwipeController emvSwipeController;
	
	/**
	 * Shared by every instance and every controller's listener. When a second instance runs, it
	 * overwrites this field. From then on, callbacks from the first instance's controller also go
	 * to the second instance.
	 */
	protected static WalkerCommBase currentActivity = null;
	protected static boolean isSwitchingActivity = false;

	@Override
	public void run() {
		// Gives this thread a message queue before the controller is built on it. Android allows
		// one Looper per thread, so a second run() on the same thread throws here.
		Looper.prepare();
		// Run again on a new thread, the instance keeps the controller it already built.
		// currentActivity is then left as it is, even if another instance took it over in the
		// meantime.
		if (emvSwipeController == null){
			emvSwipeController = new EmvSwipeController(ApplicationContextProvider.getContext(), new MyEmvSwipeControllerListener());
			// Set only together with a new controller, so the listener starts forwarding to this
			// instance from the moment the controller exists.
			currentActivity = this;
		}
		
		// Blocks this thread and processes its message queue until the Looper is told to quit.
		// Nothing after this call runs before that, so the thread stays dedicated to the reader.
		Looper.loop();
	}
	
	/**
	 * Does no work. The controller and the currentActivity registration wait until run() is
	 * called.
	 */
	public WalkerCommBase() {
	}
	
	/**
	 * The abstract handlers below mirror the listener's callbacks by name and parameters. The
	 * listener calls them only on the instance stored in currentActivity.
	 */
	public abstract void onWaitingForCard(CheckCardMode checkCardMode);
	
	public abstract void onReturnCheckCardResult(
			CheckCardResult checkCardResult,
			Hashtable<String, String> decodeData);
	
	public abstract void onReturnCancelCheckCardResult(boolean isSuccess);
		
	public abstract void onReturnEncryptPinResult(String epb, String ksn);
		
	public abstract void onReturnEncryptDataResult(String encryptedData, String ksn);
	
	public abstract void onReturnStartEmvResult(StartEmvResult result, String ksn);
		
	public abstract void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);
		
	/**
	 * Kept because the listener's deprecated one-argument transaction callback still forwards
	 * here. Subclasses must implement both overloads.
	 */
	@Deprecated
	public abstract void onReturnTransactionResult(
			TransactionResult transResult);
	
	public abstract void onReturnTransactionResult(TransactionResult transResult, Hashtable<String, String> data);
		
	public abstract void onReturnBatchData(String tlv);
	
	public abstract void onReturnTransactionLog(String tlv);
		
	public abstract void onReturnReversalData(String tlv);
		
	public abstract void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
		
	public abstract void onReturnPowerOffIccResult(boolean isSuccess);
		
	public abstract void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);
	
	public abstract void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);
		
	/**
	 * Receives the listener's onReturnViposExchangeApduResult. The name drops that prefix, so
	 * searching by the listener's name will not find this handler.
	 */
	public abstract void onReturnExchangeApduResult(String apdu);
		
	/**
	 * Receives the listener's onReturnViposBatchExchangeApduResult map unchanged. Keys are Integer
	 * and values are String, exactly as the controller supplied them.
	 */
	public abstract void onReturnBatchExchangeApduResult(Hashtable<Integer, String> apduResults);
		
	public abstract void onReturnEmvCardDataResult(boolean isSuccess, String emvCardData);
	
	public abstract void onReturnEmvCardNumber(String emvCardNumber);
		
	public abstract void onReturnPowerOnNfcResult(boolean isSuccess, String atr, int atrLength);
		
	public abstract void onReturnPowerOffNfcResult(boolean isSuccess);
		
	public abstract void onReturnNfcDataResult(NfcDataExchangeStatus nfcDataExchangeStatus, String nfcResponseData, int nfcResponseDataLength);
		
	public abstract void onReturnKsn(Hashtable<String, String> ksntable);
		
	public abstract void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);
	
	public abstract void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String terminalSetting);
	
	public abstract void onRequestSelectApplication(
			ArrayList<String> appList);
			
	public abstract void onRequestSetAmount();
			
	public abstract void onRequestPinEntry();
		
	public abstract void onRequestVerifyID(String reason);	
			
	public abstract void onRequestCheckServerConnectivity();	
		
	public abstract void onRequestOnlineProcess(String tlv);
		
	public abstract void onRequestTerminalTime();
		
	public abstract void onRequestDisplayText(DisplayText displayText);
		
	public abstract void onRequestClearDisplay();
	
	public abstract void onRequestReferProcess(String reason);
		
	public abstract void onRequestAdviceProcess(String reason);
		
	public abstract void onRequestFinalConfirm();
		
	public abstract void onAutoConfigProgressUpdate(double percentage);
		
	public abstract void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings);
		
	public abstract void onAutoConfigError(AutoConfigError autoConfigError);
		
	public abstract void onBatteryLow(BatteryStatus batteryStatus);
			
	public abstract void onNoDeviceDetected();
	
	public abstract void onDevicePlugged();
	
	public abstract void onDeviceUnplugged();
				
	public abstract void onDeviceHere(boolean isHere);
		
	public abstract void onPowerDown();
		
	/**
	 * Error here is java.lang.Error, not the controller's own error type. The listener turns the
	 * controller's value into one of these before calling this method.
	 */
	public abstract void onError(Error errorState);
	
	/**
	 * Forwards every controller callback to the current activity, if any.
	 */
	static class MyEmvSwipeControllerListener implements EmvSwipeControllerListener {

		/**
		 * Every forwarder reads the static currentActivity again at call time. An event that
		 * arrives while no instance is registered is lost without a log or an exception.
		 */
		public void onWaitingForCard(CheckCardMode checkCardMode) {
			if (currentActivity != null)
				currentActivity.onWaitingForCard(checkCardMode);
		}

		public void onReturnCheckCardResult(CheckCardResult checkCardResult,
				Hashtable<String, String> decodeData) {
			if (currentActivity != null)
				currentActivity.onReturnCheckCardResult(checkCardResult, decodeData);
		}

		public void onReturnCancelCheckCardResult(boolean isSuccess) {
			if (currentActivity != null)
				currentActivity.onReturnCancelCheckCardResult(isSuccess);
		}

		public void onReturnEncryptPinResult(String epb, String ksn) {
			if (currentActivity != null)
				currentActivity.onReturnEncryptPinResult(epb, ksn);
		}

		public void onReturnEncryptDataResult(String encryptedData, String ksn) {
			if (currentActivity != null)
				currentActivity.onReturnEncryptDataResult(encryptedData, ksn);
		}
		
		/**
		 * Passes the EMV start result and its KSN string through unchanged, as the other
		 * forwarders do with their arguments.
		 */
		public void onReturnStartEmvResult(StartEmvResult result, String ksn) {
			if (currentActivity != null)
				currentActivity.onReturnStartEmvResult(result, ksn);
		}

		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
			if (currentActivity != null)
				currentActivity.onReturnDeviceInfo(deviceInfoData);
		}

		/**
		 * Forwards to the deprecated one-argument handler, not the two-argument one, so subclasses
		 * see whichever form the controller chooses to call.
		 */
		@Deprecated
		public void onReturnTransactionResult(TransactionResult transResult) {
			if (currentActivity != null)
				currentActivity.onReturnTransactionResult(transResult);
		}

		/**
		 * The data table is passed by reference. Changes a handler makes to it happen in the same
		 * Hashtable object the controller supplied.
		 */
		public void onReturnTransactionResult(TransactionResult transResult,
				Hashtable<String, String> data) {
			if (currentActivity != null)
				currentActivity.onReturnTransactionResult(transResult, data);
		}
		
		public void onReturnBatchData(String tlv) {
			if (currentActivity != null)
				currentActivity.onReturnBatchData(tlv);
		}

		public void onReturnTransactionLog(String tlv) {
			if (currentActivity != null)
				currentActivity.onReturnTransactionLog(tlv);
		}

		public void onReturnReversalData(String tlv) {
			if (currentActivity != null)
				currentActivity.onReturnReversalData(tlv);
		}

		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
			if (currentActivity != null)
				currentActivity.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
		}

		public void onReturnPowerOffIccResult(boolean isSuccess) {
			if (currentActivity != null)		
				currentActivity.onReturnPowerOffIccResult(isSuccess);
		}

		public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
			if (currentActivity != null)		
				currentActivity.onReturnApduResult(isSuccess, apdu, apduLength);
		}
		
		public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {
			if (currentActivity != null)		
				currentActivity.onReturnApduResultWithPkcs7Padding(isSuccess, apdu);
		}
		
		/**
		 * Maps the listener's Vipos batch callback to onReturnBatchExchangeApduResult. Renaming
		 * either side breaks this link without any compiler warning about names.
		 */
		public void onReturnViposBatchExchangeApduResult(
				Hashtable<Integer, String> data) {
			if (currentActivity != null)
				currentActivity.onReturnBatchExchangeApduResult(data);
		}

		/**
		 * Likewise maps the Vipos single-APDU callback to onReturnExchangeApduResult.
		 */
		public void onReturnViposExchangeApduResult(String apdu) {
			if (currentActivity != null)
				currentActivity.onReturnExchangeApduResult(apdu);
		}

		public void onReturnEmvCardDataResult(boolean isSuccess,
				String emvCardData) {
			if (currentActivity != null)
				currentActivity.onReturnEmvCardDataResult(isSuccess, emvCardData);
		}

		public void onReturnEmvCardNumber(String emvCardNumber) {
			if (currentActivity != null)
				currentActivity.onReturnEmvCardNumber(emvCardNumber);
		}
		
		public void onReturnPowerOnNfcResult(boolean isSuccess, String atr,
				int atrLength) {
			if (currentActivity != null)
				currentActivity.onReturnPowerOnNfcResult(isSuccess, atr, atrLength);
		}

		public void onReturnPowerOffNfcResult(boolean isSuccess) {
			if (currentActivity != null)
				currentActivity.onReturnPowerOffNfcResult(isSuccess);
		}		

		/**
		 * Forwards the status, the response string and its separate length argument. This
		 * forwarder does not compare the two.
		 */
		public void onReturnNfcDataResult(
				NfcDataExchangeStatus nfcDataExchangeStatus,
				String nfcResponseData, int nfcResponseDataLength) {
			if (currentActivity != null)
				currentActivity.onReturnNfcDataResult(nfcDataExchangeStatus, nfcResponseData, nfcResponseDataLength);
		}

		public void onReturnKsn(Hashtable<String, String> ksntable) {
			if (currentActivity != null)
				currentActivity.onReturnKsn(ksntable);
		}

		public void onReturnUpdateTerminalSettingResult(
				TerminalSettingStatus terminalSettingStatus) {
			if (currentActivity != null)
				currentActivity.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
		}
		

		public void onReturnReadTerminalSettingResult(
				TerminalSettingStatus terminalSettingStatus,
				String terminalSetting) {
			if (currentActivity != null)
				currentActivity.onReturnReadTerminalSettingResult(terminalSettingStatus, terminalSetting);
		}	
			
		// EMV callbacks		
		public void onRequestSelectApplication(
				ArrayList<String> appList) {
			// The application list reaches the handler as the same ArrayList object. Answering the
			// selection is left entirely to the subclass.
			if (currentActivity != null)
				currentActivity.onRequestSelectApplication(appList);
		}

		public void onRequestSetAmount() {
			if (currentActivity != null)
				currentActivity.onRequestSetAmount();		
		}
		
		public void onRequestPinEntry() {
			if (currentActivity != null)
				currentActivity.onRequestPinEntry();		
		}
		
		public void onRequestVerifyID(String reason) {
			if (currentActivity != null)
				currentActivity.onRequestVerifyID(reason);
		}
		
		public void onRequestCheckServerConnectivity() {
			if (currentActivity != null)
				currentActivity.onRequestCheckServerConnectivity();
		}
		
		public void onRequestOnlineProcess(String tlv) {
			if (currentActivity != null)
				currentActivity.onRequestOnlineProcess(tlv);
		}
		
		public void onRequestTerminalTime() {
			if (currentActivity != null)
				currentActivity.onRequestTerminalTime();
		}
		
		public void onRequestDisplayText(DisplayText displayText) {
			if (currentActivity != null)
				currentActivity.onRequestDisplayText(displayText);
		}
		
		public void onRequestClearDisplay() {
			if (currentActivity != null)
				currentActivity.onRequestClearDisplay();
		}
		
		public void onRequestReferProcess(String reason) {
			if (currentActivity != null)
				currentActivity.onRequestReferProcess(reason);
		}
		
		public void onRequestAdviceProcess(String reason) {
			if (currentActivity != null)
				currentActivity.onRequestAdviceProcess(reason);
		}
		
		public void onRequestFinalConfirm() {
			if (currentActivity != null)
				currentActivity.onRequestFinalConfirm();
		}
		
		/**
		 * The percentage is passed through as a double without any clamping or rounding.
		 */
		public void onAutoConfigProgressUpdate(double percentage) {
			if(currentActivity != null)
				currentActivity.onAutoConfigProgressUpdate(percentage);
		}

		public void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
			if(currentActivity != null)
				currentActivity.onAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
		}
		
		public void onAutoConfigError(AutoConfigError autoConfigError) {
			if(currentActivity != null)
				currentActivity.onAutoConfigError(autoConfigError);
		}
		
		// Common callbacks
		public void onBatteryLow(BatteryStatus batteryStatus) {
			if (currentActivity != null)
				currentActivity.onBatteryLow(batteryStatus);
		}
		
		/**
		 * The call below still belongs to the if despite its indentation, because an if without
		 * braces governs exactly one statement.
		 */
		public void onNoDeviceDetected() {	
			if (currentActivity != null)
			currentActivity.onNoDeviceDetected();
		}
		
		public void onDevicePlugged() {
			if (currentActivity != null)
				currentActivity.onDevicePlugged();
		}
		
		public void onDeviceUnplugged() {
			if (currentActivity != null)
				currentActivity.onDeviceUnplugged();
		}
		
		public void onDeviceHere(boolean isHere) {
			if (currentActivity != null)
				currentActivity.onDeviceHere(isHere);
		}	
		
		public void onPowerDown() {
			if (currentActivity != null)
				currentActivity.onPowerDown();
		}
		
		/**
		 * Turns the controller's error value into a java.lang.Error whose message is the value's
		 * toString() text. It then calls the overload below, which does the null check.
		 */
		public void onError(com.bbpos.emvswipe.EmvSwipeController.Error errorState) {
			// The result is passed as a value and never thrown. The Error object only carries the
			// text to the handler.
			onError(new Error(errorState.toString()));
		}

		/**
		 * Handles errors that are already java.lang.Error. Both error paths end up in
		 * currentActivity.onError through this method.
		 */
		public void onError(Error errorState) {	
			if (currentActivity != null)
			currentActivity.onError(errorState);
		}
	}
	

}
