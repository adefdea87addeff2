package br.com.bravodex.pinpad.api.miura;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import br.com.bravodex.pinpad.api.PINAPIErrorCodes;
import br.com.bravodex.pinpad.api.PinpadInterfaceBase;
import br.com.bravodex.pinpad.api.bean.ApplicationInfo;
import br.com.bravodex.pinpad.api.bean.CompleteEMVTransactionResponse;
import br.com.bravodex.pinpad.api.bean.DeviceInitializationInfo;
import br.com.bravodex.pinpad.api.bean.DeviceStatusBean;
import br.com.bravodex.pinpad.api.bean.EMV_AIDsConfig;
import br.com.bravodex.pinpad.api.bean.EMV_CAPKBean;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;
import br.com.bravodex.pinpad.api.types.SelectApplicationUI;
import br.com.bravodex.pinpad.api.types.TLVData;
import br.com.bravodex.pinpad.api.types.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Miura extends PinpadInterfaceBase
{
	private final static String TAG = "Miura.java";
	
	/**
	 * Command channel to the device, created in the constructor, opened by initializeAPI and
	 * closed by finalizeAPI.
	 */
	private PinpadComm mComm = null;
	private DeviceInitializationInfo mInfo = null;
	/**
	 * Self reference through which the background selection task calls applicationSelection.
	 */
	private Miura mMiuraDevice = null;
	/**
	 * Non-null from the moment a chip card is detected until getReadCardResult collects the task's
	 * result; whether it is set decides if getReadCardResult waits for a card or polls the task.
	 */
	private AsyncSelectApplication mSelectAppThread = null;

	/**
	 * Transaction values saved by startReadCard and read later by applicationSelection and
	 * readPin; all but the title are converted with Utils.HexStringToByteArray when used.
	 */
	private String mSRCAmount 					= null;
	private String mSRCAmountOther 				= null;
	private String mSRCTransType 				= null;
	private String mSRCTransDateTime 			= null;
	private String mSelectUITitle 				= null;
	private String mCurrencyCode 				= null;
	private String mCurrencyExp 				= null;
	/**
	 * Masked track 2 text from the last magnetic-stripe read; startReadCard resets it to null and
	 * readPin refuses to run while it is null.
	 */
	private String mMaskedTrack2 				= null;
	/**
	 * Activity passed to the last getReadCardResult call; when it is non-null,
	 * applicationSelection can show the application list on it.
	 */
	private Activity mCurrentActivity 			= null;
	
	/**
	 * Alignment values accepted by writeText(row, direction, text); any other direction leaves the
	 * text unpadded.
	 */
	public static final int left = 1;
	public static final int right = 2;
	public static final int center = 3;
	
	/**
	 * Row indexes for writeText(row, direction, text); an unmatched row changes no buffer, but all
	 * four rows are still sent.
	 */
	public static final int row1 = 0;
	public static final int row2 = 1;
	public static final int row3 = 2;
	public static final int row4 = 3;
	
	/**
	 * Characters per display row; four padded rows make an 84-character frame.
	 */
	private static final int lenRow = 21;
	
	/**
	 * Runs applicationSelection off the calling thread so getReadCardResult can keep returning
	 * PINAPI_ERR_PROCESSING while selection works.
	 */
	private class AsyncSelectApplication extends AsyncTask<String, Integer, Integer> 
	{		
		/**
		 * These outputs stay null unless selection returned 0.
		 */
		String mTracks 	= null;
		String mKsn 	= null;
		String mMaskPan = null;
		
		@Override
		protected Integer doInBackground(String... params) 
		{		
			StringBuilder tracks 			= new StringBuilder();
			StringBuilder ksn 				= new StringBuilder();
			StringBuilder maskpan 			= new StringBuilder();
			
			// The three builders are filled by applicationSelection and copied only on success, so
			// after a failed run the getters return null.
			int retAppSel = mMiuraDevice.applicationSelection(tracks, ksn, maskpan);
			if(retAppSel == 0)
			{
				mTracks = tracks.toString();
				mKsn 	= ksn.toString();
				mMaskPan = maskpan.toString();
			}
			
			return retAppSel;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
		}
		
		public String getTracks()
		{
			return this.mTracks;
		}
		
		public String getKsn()
		{
			return this.mKsn;
		}
		
		public String getMaskPan()
		{
			return this.mMaskPan;
		}		
	}
	
	/**
	 * Keeps the initialization info for initializeAPI; no device traffic happens here.
	 */
	public Miura(DeviceInitializationInfo info)
	{
		super(info);
		mInfo = info;
		mComm = new PinpadComm();		
		mMiuraDevice = this;
	}

	@Override
	public int initializeAPI(int timeout) 
	{
		// Opens the link, resets the device, blanks the display with 32 spaces and drops any
		// queued unsolicited messages so a later card poll does not read stale ones. Returns the
		// open error, or else the reset result; the writeText result is ignored.
		if(super.initializeAPI(timeout) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		int ret = mComm.open(mInfo.getCommunicationInfo(),timeout);
		if(ret == 0)
		{
			ret = mComm.reset((byte)0x00);
			writeText("                                ");
			// Discard pending unsolicited messages
			mComm.clearUnsolicitedMessages();
		}
		
		return ret;
	}

	@Override
	public int finalizeAPI() 
	{
		// Blanks the display before closing; only the close result is returned.
		writeText("                                ");
		return mComm.close();
	}

	@Override
	public int getDeviceInfo(DeviceStatusBean info) 
	{	
		if(super.getDeviceInfo(info) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		ByteArrayOutputStream devInfoData = new ByteArrayOutputStream();
		int ret = mComm.getDeviceInfo(devInfoData);
		// Capability flags and the offline state are set before the result is checked, so a failed
		// query still returns them along with ret's error.
		info.setDevice(PINAPI_DEV_OFFLINE);
		info.setDisplaySupported(true);
		info.setKeyExchangeSupported(false);
		info.setCardDataEncrptionSupported(false);
		info.setFirmwareUpdateSupported(false);
		info.setEMVParametersSupported(true);
		info.setOwnEncryptionKeys(true);
		if(ret == 0)
		{
			// Identity fields start empty and are overwritten only by matching entries below.
			info.setDevice(PINAPI_DEV_ONLINE);
			info.setSerialNumber("");
			info.setManuf("Miura Systems");
			info.setModel("");
			info.setFirmwareVersion("");
			info.setExtra("");
			
			TLVData devTags = null;
			try
			{
				devTags = new TLVData(devInfoData.toByteArray());
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.getMessage() + 
						"getDeviceInfo-devInfoData: " + 
						Utils.ByteArrayToHexString(devInfoData.toByteArray()));
				return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
			}
			
			try
			{
				// Each child entry carries a name under DF0D and a value under DF7F, and names are
				// matched ignoring case. For example, an entry named "serial" sets the serial
				// number from its DF7F text, which is null if that tag is absent.
				for(TLVData tag : devTags.getChildren())
				{
					String dataField 		= null;
					String subDataField 	= null;

					TLVData fieldTag = tag.findTag(new byte[] {(byte)0xDF, (byte)0x0D});
					if(fieldTag != null)
					{
						dataField = new String(fieldTag.getValue(), "UTF-8");
					}
					
					TLVData subFieldTag = tag.findTag(new byte[] {(byte)0xDF, (byte)0x7F});
					if(subFieldTag != null)
					{
						subDataField = new String(subFieldTag.getValue(), "UTF-8");
					}				
					
					if(dataField != null)
					{
						if(dataField.equalsIgnoreCase("Display"))
						{
							info.setDisplaySupported(true);
						}
						else if(dataField.equalsIgnoreCase("Serial"))
						{
							info.setSerialNumber(subDataField);
						}
						else if(dataField.equalsIgnoreCase("Hardware"))
						{
							info.setModel(subDataField);
						}
					}
				}
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.getMessage() + 
						"devInfoData: " + 
						Utils.ByteArrayToHexString(devInfoData.toByteArray()));
				return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
			}
		}
		
		return ret;
	}
	
	@Override
	public int importMK(int slot, int keyType, String mk)
	{
		return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
	}
	
	@Override
	public int startReadCard(String amount, String amountOther, String currencyCode, String currencyExp, String transType, String transDateTime, String selectUITitle) 
	{
		if(super.startReadCard(amount, amountOther, currencyCode, currencyExp, transType, transDateTime, selectUITitle) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		// Only the three type codes 00, 20 and 09 are accepted; generateCriptogram applies the
		// same check.
		if(transType.contentEquals("00") == false && transType.contentEquals("20") == false  && transType.contentEquals("09") == false) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		mSRCAmount 					= amount;
		mSRCAmountOther 			= amountOther;
		mSRCTransType 				= transType;
		mSRCTransDateTime 			= transDateTime;
		mSelectUITitle 				= selectUITitle;
		mCurrencyCode 				= currencyCode;
		mCurrencyExp 				= currencyExp;
		mMaskedTrack2 				= null;
		
		// Setting the five lowest bits gives 0x1F as the mask that enables unsolicited messages.
		byte enableUnsolicited = 0x00;
		enableUnsolicited |= 0x01;
		enableUnsolicited |= 0x02;
		enableUnsolicited |= 0x04;
		enableUnsolicited |= 0x08;
		enableUnsolicited |= 0x10;
		
		// Abort, disable status messages, reset and clear the queue so nothing from an earlier
		// transaction survives. Only then are status messages enabled with the 0x1F mask, and the
		// result of that command is returned.
		mComm.abort();
		mComm.cardStatus((byte)0x00, null);
		mComm.reset((byte)0x00);
		mComm.clearUnsolicitedMessages();
		return mComm.cardStatus(enableUnsolicited, null);
	}

	@SuppressLint("DefaultLocale") @Override
	public int getReadCardResult(GetCardResponse cardResponse, Activity currentActivity) 
	{
		if(super.getReadCardResult(cardResponse, currentActivity) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		// Kept for applicationSelection, which runs on the background task.
		mCurrentActivity = currentActivity;
		
		// With no task, each call looks for one queued card-status message; with a task, it checks
		// whether the task has finished.
		if(mSelectAppThread == null)
		{
			// wait for card
			ByteArrayOutputStream um = mComm.getUnsolicitedMessage();
			if(um != null)
			{
				// The message payload is parsed as TLV, and tag 48 holds the card status flags.
				byte[] cardData = Utils.getDataFromMiuraPacket(um.toByteArray());
				TLVData respObj = null;
				try
				{
					respObj = new TLVData(cardData);
				}
				catch (Exception e) 
				{
					Log.e(TAG, e.getMessage() + 
							"getReadCardResult: invalid card data");
					return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
				}
				
				TLVData obj48 = respObj.findTag(new byte[] {(byte)0x48});
				if(obj48 != null)
				{
					PinpadComm.CardStatus cs = mComm.getCardStatusFromBytes(obj48.getValue());
					
					// A present chip that reports EMV support is checked before stripe data.
					// Status messages are switched off and selection starts in the background, so
					// the caller keeps polling.
					if(cs.cardPresent && cs.EMVCompatible)
					{
						mComm.cardStatus((byte)0x00, null);
						mSelectAppThread = new AsyncSelectApplication();						
						mSelectAppThread.execute(""); 
						return PINAPIErrorCodes.PINAPI_ERR_PROCESSING;
					}
					else if(cs.MSRDataAvailable)
					{
						// Status messages are switched off before the response is filled, so no
						// further card events are queued.
						mComm.cardStatus((byte)0x00, null);
						cardResponse.setCardType(PINAPI_MAGSTRIPE_CARD);
						String concat = "";
						// The getCardTracks result gets a three-digit total-length prefix, so 40
						// characters become "040" followed by them; an empty result leaves tracks
						// empty.
						String sTrack = getCardTracks(cs, respObj);
						if(sTrack.length() > 0)
						{
							concat = String.format("%03d%s", sTrack.length(), sTrack);
						}
						cardResponse.setTracks(concat);
						// The KSN is taken from DFAE03 as hex when the device sends it.
						TLVData ksnData = respObj.findTag(new byte[] {(byte)0xDF, (byte)0xAE, (byte)0x03});
						if(ksnData != null)
						{
							cardResponse.setKSN(Utils.ByteArrayToHexString(ksnData.getValue()));
						}
						
						TLVData maskTrack2Data = respObj.findTag(new byte[] {(byte)0xDF, (byte)0xAE, (byte)0x22});
						if(maskTrack2Data != null)
						{
							mMaskedTrack2 = new String(maskTrack2Data.getValue(), Charset.forName("UTF-8"));
							// The masked PAN is the text between the first character and the first
							// "=", so "X1234=56" gives "1234".
							String maskedPan = mMaskedTrack2.substring(1, mMaskedTrack2.indexOf("="));
							cardResponse.setMaskedPan(maskedPan);
						}
						
						return 0;
					}
					else if(cs.cardPresent && !cs.EMVCompatible && !cs.MSRDataAvailable)
					{
						// Card present but neither EMV nor magstripe data is available
						mComm.abort();
						// Abort, disable status messages and reset so the next startReadCard
						// begins from a clean device state.
						mComm.cardStatus((byte)0x00, null);
						mComm.reset((byte)0x00);
						return PINAPIErrorCodes.PINAPI_ERR_INVALID_CARD;
					}
					else
					{
						// wait for card
						return PINAPIErrorCodes.PINAPI_ERR_PROCESSING;
					}
				}
				else
				{
					return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
				}
			}
			else
			{
				// No unsolicited message yet, check that the device still answers
				ByteArrayOutputStream baStatus = new ByteArrayOutputStream();
				// The battery query serves only as a check that the device still answers; its data
				// is discarded.
				int batRet = mComm.batteryStatus(false, baStatus);
				if(batRet != 0)
				{
					return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
				}
				else
				{
					// wait for card
					return PINAPIErrorCodes.PINAPI_ERR_PROCESSING;
				}
			}
		}
		else
		{
			AsyncTask.Status execStatus = mSelectAppThread.getStatus();
			
			// PENDING counts as still working because execute was called but the task has not
			// begun yet.
			if(execStatus == AsyncTask.Status.RUNNING || execStatus == AsyncTask.Status.PENDING)
			{		
				return PINAPIErrorCodes.PINAPI_ERR_PROCESSING;
			}
			else
			{
				try 
				{  
					// get() returns at once here because the task has finished, and it makes the
					// task's fields visible to this thread. Clearing the task afterwards sends the
					// next call back to waiting for a card message.
					int retAppSel = mSelectAppThread.get();
					if(retAppSel == 0)
					{
						cardResponse.setCardType(PINAPI_CONTACT_CHIP_CARD);
						cardResponse.setTracks(mSelectAppThread.getTracks());
						cardResponse.setKSN(mSelectAppThread.getKsn());
						cardResponse.setMaskedPan(mSelectAppThread.getMaskPan());
					}
					mSelectAppThread = null;
					return retAppSel;

				} 
				
				catch (Exception e) 
				{   
					e.printStackTrace();  
					// The task is cleared on failure too, so a later call does not report the same
					// failure again.
					mSelectAppThread = null;
					return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
				}  				
			}
		}
	}
	
	/**
	 * Builds the track string for a magnetic-stripe read. If the device sent DFAE02 data, its
	 * whole value is returned as hex with no per-track prefixes. Otherwise each of tracks 1 to 3
	 * becomes a three-digit length plus its text, or "000" when the status flag is off or the tag
	 * is missing. For example, only a 37-character track 2 gives "000037" + track 2 + "000".
	 */
	private String getCardTracks(PinpadComm.CardStatus cs, TLVData responseObject)
	{
		TLVData SREDData = responseObject.findTag(new byte[] {(byte)0xDF, (byte)0xAE, (byte)0x02});
		if(SREDData != null)
		{
			return Utils.ByteArrayToHexString(SREDData.getValue());
		}

		StringBuilder tracksData = new StringBuilder();
		
		if(cs.Track1Available)
		{
			TLVData track1 = responseObject.findTag(new byte[] {(byte)0x5F, (byte)0x21});
			if(track1 != null)
			{
				tracksData.append(String.format("%03d", track1.getLen()));
				tracksData.append(new String(track1.getValue(), Charset.forName("UTF-8")));
			}
			else
			{
				tracksData.append("000");
			}
		}
		else
		{
			tracksData.append("000");	
		}
		
		if(cs.Track2Available)
		{
			TLVData track2 = responseObject.findTag(new byte[] {(byte)0x5F, (byte)0x22});
			if(track2 != null)
			{
				tracksData.append(String.format("%03d", track2.getLen()));
				tracksData.append(new String(track2.getValue(), Charset.forName("UTF-8")));
			}
			else
			{
				tracksData.append("000");
			}
		}
		else
		{
			tracksData.append("000");
		}
		
		if(cs.Track3Available)
		{
			TLVData track3 = responseObject.findTag(new byte[] {(byte)0x5F, (byte)0x23});
			if(track3 != null)
			{
				tracksData.append(String.format("%03d", track3.getLen()));
				tracksData.append(new String(track3.getValue(), Charset.forName("UTF-8")));
			}
			else
			{
				tracksData.append("000");
			}
		}
		else
		{
			tracksData.append("000");
		}
		
		return tracksData.toString();
	}
	
	/**
	 * Runs on the background task. It starts the transaction with the values saved by
	 * startReadCard, may let the user pick an application and continue with that choice, then
	 * fills tracksData, ksn and maskPan from the E2 template. Returns 0 on success; a
	 * PINAPI_ERR_UNKNOWN_ERROR from the device is mapped to a card error by
	 * getCardProcessingError.
	 */
	private int applicationSelection(StringBuilder tracksData, StringBuilder ksn, StringBuilder maskPan)
	{
		// Send application selection command
		
		PinpadComm.StartTransactionData dataIn = mComm.new StartTransactionData();
		dataIn.amount = Utils.HexStringToByteArray(mSRCAmount);
		dataIn.amountOther = Utils.HexStringToByteArray(mSRCAmountOther);
		dataIn.currencyCode = Utils.HexStringToByteArray(mCurrencyCode);
		// The date/time string is split after six characters: the first six go to date and the
		// rest to time.
		dataIn.date = Utils.HexStringToByteArray(mSRCTransDateTime.substring(0, 6));
		dataIn.time = Utils.HexStringToByteArray(mSRCTransDateTime.substring(6));
		dataIn.type = Utils.HexStringToByteArray(mSRCTransType);
		dataIn.trmStage = new byte[] {0x01};
		// With an activity the byte is 0x00 and the host may show its own list below; without one
		// the byte is 0x01 and no list is shown here.
		dataIn.appSelection = mCurrentActivity != null ? new byte[1] : new byte[] {0x01};		
		
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		int ret = mComm.startTransaction(dataIn,dataOut);
		if(ret == 0)
		{
			// Application selected
			TLVData respObj = null;
			try
			{
				 respObj = new TLVData(dataOut.toByteArray());
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.getMessage() + 
						"applicationSelection: invalid response data");
				return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
			}

			// A reply without an E2 template fails as a hardware error.
			TLVData templateE2 = respObj.findTag(new byte[] {(byte)0xE2});
			if(templateE2 != null)
			{
				byte[] uiSelectedAID = null;
				
				if(mCurrentActivity != null)
				{
					// Retrieve the list of available applications
					if(templateE2.findTag(new byte[] {(byte)0x50}) != null)
					{
						List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
						TLVData appAID = null;
						TLVData appLabel = null;
						// Children are paired in order. An AID (9F06) and a label (50) form one
						// entry once both are seen, in either order, and both are then cleared for
						// the next pair; a second AID seen before any label replaces the first.
						for(TLVData tag : templateE2.getChildren())
						{
							if(tag.getTag().length == 2 && tag.getTag()[0] == (byte)0x9F && tag.getTag()[1] == (byte)0x06)
							{
								appAID = tag;
							}
							if(tag.getTag().length == 1 && tag.getTag()[0] == (byte)0x50)
							{
								appLabel = tag;
							}
							if(appAID != null && appLabel != null)
							{
								appList.add(new ApplicationInfo(appAID.getValue(), appLabel.getValue()));
								appAID = null;
								appLabel = null;
							}
						}
						
						SelectApplicationUI selAppUI = new SelectApplicationUI(mCurrentActivity, mSelectUITitle);
						// A non-zero return from the UI resets the device and ends selection.
						if(selAppUI.execute(appList) != 0)
						{
							mComm.reset((byte)0x00);
							return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
						}

						PinpadComm.ContinueTransactionData ctdDataIn = mComm.new ContinueTransactionData();
						ctdDataIn.appSelData = ctdDataIn.new AppSelection();
						// The chosen AID is kept so it can be compared with the AID the device
						// reports after continuing.
						ctdDataIn.appSelData.chosenAID = selAppUI.getSelectedApplication().getAID();
						uiSelectedAID = ctdDataIn.appSelData.chosenAID;
						
						ByteArrayOutputStream ctdDataOut = new ByteArrayOutputStream();
						// The continue reply replaces respObj and E2. If that reply has no E2,
						// templateE2 becomes null and the method returns a hardware error.
						ret = mComm.continueTransaction(ctdDataIn,ctdDataOut);
						if(ret == 0)
						{
							try
							{
								 respObj = new TLVData(ctdDataOut.toByteArray());
							}
							catch (Exception e) 
							{
								Log.e(TAG, e.getMessage() + 
										"applicationSelection: invalid continue transaction data");
								return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
							}
							templateE2 = respObj.findTag(new byte[] {(byte)0xE2});
						}
						else
						if(ret == PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR)
						{
							return getCardProcessingError();
						}
						else
						{
							return ret;
						}
						
						ByteArrayOutputStream maskDataOut = new ByteArrayOutputStream();
						// Reads tag 5A with getData and appends its bytes to maskPan as hex. A
						// failure here is not reported, because ret is overwritten further down.
						ret = mComm.getData(new byte[] {(byte)0x00, (byte)0x5A}, maskDataOut);
						if(ret == 0)
						{
							maskPan.append(Utils.ByteArrayToHexString(maskDataOut.toByteArray()));
						}
						
					}
				}
				
				if(templateE2 != null)
				{
					//Returning error if app selected from the device is different from app selected from the UI					
					TLVData deviceSelectedAID = templateE2.findTag(new byte[] {(byte)0x9F, (byte)0x06});
					// The check runs only when the user picked an AID and the device reported one;
					// a mismatch is an EMV error.
					if(uiSelectedAID != null && deviceSelectedAID != null)
					{
						if(Arrays.equals(uiSelectedAID, deviceSelectedAID.getValue()) == false)
						{
							return PINAPIErrorCodes.PINAPI_ERR_EMV_ERROR;
						}
					}	
					
					// Tag 57 fills the track 2 slot as "000", then the length in hex digits, the
					// hex, and "000". For example, a 19-byte tag gives "000038", then 38 hex
					// digits, then "000".
					TLVData track2 = templateE2.findTag(new byte[] {(byte)0x57});
					if(track2 != null)
					{
						tracksData.append("000");
						tracksData.append(String.format("%03d", (track2.getLen() * 2)));
						tracksData.append(Utils.ByteArrayToHexString(track2.getValue()));
						tracksData.append("000");
						
					}
					else
					{
						// Without tag 57, DFAE02 data fills the whole track string as
						// length-prefixed hex, so 40 bytes give "080" and 80 hex digits; with
						// neither tag, three empty slots "000000000" are written. The KSN and
						// masked PAN are read in this branch too.
						TLVData SRED = templateE2.findTag(new byte[] {(byte)0xDF, (byte)0xAE, (byte)0x02});
						if(SRED != null)
						{
							tracksData.append(String.format("%03d", (SRED.getLen() * 2)));
							tracksData.append(Utils.ByteArrayToHexString(SRED.getValue()));
						}
						else
						{
							tracksData.append("000");
							tracksData.append("000");
							tracksData.append("000");
						}
						TLVData KSN = templateE2.findTag(new byte[] {(byte)0xDF, (byte)0xAE, (byte)0x03});
						if(KSN != null)
						{
							ksn.append(Utils.ByteArrayToHexString(KSN.getValue()));
						}
						TLVData track2Masked = templateE2.findTag(new byte[] {(byte)0xDF, (byte)0xAE, (byte)0x57});
						if(track2Masked != null) 
						{
							// maskPan gets the hex digits before the first "D", so "123456D2512"
							// gives "123456".
							String strTrack2 = Utils.ByteArrayToHexString(track2Masked.getValue());
							int indexOfPANEnd = strTrack2.indexOf("D");
							maskPan.append(strTrack2.substring(0, indexOfPANEnd));
						}
					}
					ret = 0;
				}
				else
				{
					ret = PINAPIErrorCodes.PINAPI_ERR_HARDWARE_ERROR;
				}
			}
			else
			{
				ret = PINAPIErrorCodes.PINAPI_ERR_HARDWARE_ERROR;
			}
		}
		else if(ret == PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR)
		{
			ret = getCardProcessingError();
		}
		return ret;
	}
	
	@Override
	public int generateCriptogram(String amount, String amountOther, String transType, String transCurrency, String transCurrencyExp, String termCountryCode, String bit55Format, int keyType, int slot, String wk, GenerateCryptogramResponse response)
	{
		// Continues the transaction with terminal risk data and expects an E5 or an E4 template in
		// the reply. From whichever is used, 9F27 gives the cryptogram type and the tags named in
		// bit55Format are copied in order; E4 may also carry a PIN block and its KSN. A reply with
		// neither template is a software error.
		if(super.generateCriptogram(amount, amountOther, transType, transCurrency, transCurrencyExp, termCountryCode, bit55Format, keyType, slot, wk, response) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		if(transType.contentEquals("00") == false && transType.contentEquals("20") == false  && transType.contentEquals("09") == false) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;

		// discard the termCountryCode parameter as this device does not need it

		PinpadComm.ContinueTransactionData dataIn = mComm.new ContinueTransactionData();
		dataIn.termRiskManagData = dataIn.new TerminalRiskManagement();
		dataIn.termRiskManagData.amount= Utils.HexStringToByteArray(amount);
		// amount is used twice: as hex pairs for amount, and read as a decimal int for
		// amountBinary, so "000000001000" gives 1000. A value with non-digits or too large for an
		// int makes parseInt throw.
		dataIn.termRiskManagData.amountBinary = Utils.getBytesFromInt(Integer.parseInt(amount));
		dataIn.termRiskManagData.currencyCode = Utils.HexStringToByteArray(transCurrency);
		dataIn.termRiskManagData.currencyExp = Utils.HexStringToByteArray(transCurrencyExp);
		dataIn.termRiskManagData.type = Utils.HexStringToByteArray(transType);		
		// Terminal floor limit is sent as 8 bytes filled with 0x00
		dataIn.termRiskManagData.termFloorLimit = new byte[8];
	
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		int ret = mComm.continueTransaction(dataIn, dataOut);
		if(ret == 0)
		{
			TLVData respObj = null;
			try
			{
				respObj = new TLVData(dataOut.toByteArray());
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.getMessage() + 
						"generateCriptogram: invalid response data");
				return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
			}
			
			// E5 is checked before E4, so a reply with both is read from E5 only.
			TLVData templateE5 = respObj.findTag(new byte[] {(byte)0xE5});
			TLVData templateE4 = respObj.findTag(new byte[] {(byte)0xE4});
			if(templateE5 != null)
			{
				TLVData cidTag = templateE5.findTag(new byte[] {(byte)0x9F, (byte)0x27});
				if(cidTag != null)
				{
					response.setOutCryptType(cidTag.getValue()[0]);
				}
				StringBuilder tempBit55 = new StringBuilder();
				// bit55Format is a ";"-separated list of hex tags, such as "9F26;9F27;95". The raw
				// data of each tag found is appended as hex in list order, and missing tags are
				// skipped.
				String[] tagsForBit55 = bit55Format.split(";");
				for(String tag : tagsForBit55)
				{
					TLVData curTag = templateE5.findTag(Utils.HexStringToByteArray(tag));
					if(curTag != null)
					{
						tempBit55.append(Utils.ByteArrayToHexString(curTag.getRawData()));
					}
				}
				
				response.setOutCrypt(tempBit55.toString());				
				ret = 0;
			}
			else if(templateE4 != null)
			{
				TLVData cidTag = templateE4.findTag(new byte[] {(byte)0x9F, (byte)0x27});
				if(cidTag != null)
				{
					response.setOutCryptType(cidTag.getValue()[0]);
				}
				TLVData pinBlockTag = templateE4.findTag(new byte[] {(byte)0xDF, (byte)0xED, (byte)0x6C});
				if(pinBlockTag != null) 
				{
					response.setPinblock(Utils.ByteArrayToHexString(pinBlockTag.getValue()));
				}
				TLVData ksnPinBlockTag = templateE4.findTag(new byte[] {(byte)0xDF, (byte)0xED, (byte)0x0D});
				if(ksnPinBlockTag != null) 
				{
					response.setKSN(Utils.ByteArrayToHexString(ksnPinBlockTag.getValue()));
				}	
				StringBuilder tempBit55 = new StringBuilder();
				String[] tagsForBit55 = bit55Format.split(";");
				for(String tag : tagsForBit55)
				{
					TLVData curTag = templateE4.findTag(Utils.HexStringToByteArray(tag));
					if(curTag != null)
					{
						tempBit55.append(Utils.ByteArrayToHexString(curTag.getRawData()));
					}
				}
				response.setOutCrypt(tempBit55.toString());				
				ret = 0;
			}
			else
			{
				ret = PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
			}
		}
		else if(ret == PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR)
		{
			ret = getCardProcessingError();
		}
		
		return ret;
	}

	@Override
	public int prepareForFirmwareUpdate() 
	{
		ByteArrayOutputStream softInfo = new ByteArrayOutputStream();
		// Reset with an output stream returns software information, which is parsed below; only
		// the reset result is returned.
		int ret = mComm.reset((byte)0x00, softInfo);
		if(ret == 0)
		{
			StringBuilder currentFirmwareInfo = new StringBuilder();
			TLVData templateE1 = null;
			try
			{
				templateE1 = new TLVData(softInfo.toByteArray());
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.getMessage() + 
						"prepareForFirmwareUpdate-softInfo: " + 
						Utils.ByteArrayToHexString(softInfo.toByteArray()));
				return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
			}

			// Only children whose tag starts with EF are read, and each must contain DF0D and DF7F
			// because their values are used without a null check.
			for(TLVData tag : templateE1.getChildren())
			{
				if(tag.getTag()[0] == (byte)0xEF)
				{
					TLVData labelTag = tag.findTag(new byte[] {(byte)0xDF, (byte)0x0D});
					String labelValue = new String(labelTag.getValue(), Charset.forName("UTF-8"));
					labelValue = labelValue.replace("", "");
					TLVData dataTag = tag.findTag(new byte[] {(byte)0xDF, (byte)0x7F});
					String dataValue = new String(dataTag.getValue(), Charset.forName("UTF-8"));
					if(labelValue.contains(""))
					{
						currentFirmwareInfo.append("MPI - Version: " + dataValue + ";");
					}
					if(labelValue.contains(""))
					{
						currentFirmwareInfo.append("OS - Version: " + dataValue + ";");
					}
				}
			}
		}
		return ret;
	}

	@Override
	public int firmwareUpdate(String firmwarePath)
	{
		if(super.firmwareUpdate(firmwarePath) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		ByteArrayOutputStream fciTemplate = new ByteArrayOutputStream();
		// The device file name is the part after the last "/", so "/data/fw/app.bin" gives
		// "app.bin"; with no "/" the whole path is used.
		byte[] filename = firmwarePath.substring(firmwarePath.lastIndexOf("/") + 1).getBytes(Charset.forName("UTF-8"));
		int ret = mComm.selectFile(filename, (byte)0x00, fciTemplate);
		if(ret == 0)
		{
			try 
			{
				FileInputStream fis = new FileInputStream(firmwarePath);
				ByteArrayOutputStream dataIn = new ByteArrayOutputStream();
				ByteArrayOutputStream md5Out = new ByteArrayOutputStream();
				boolean finished = false;
				// The whole file is read into memory in 512-byte chunks; the loop ends when read
				// returns 0 or -1.
				while(!finished)
				{
					byte[] buffer = new byte[512];
					int readed = fis.read(buffer);
					if(readed > 0)
					{
						dataIn.write(buffer, 0, readed);
					}
					else
					{
						finished = true;
					}
				}
				fis.close();
				// The file is sent in one streamBinary call after it has been selected; md5Out is
				// not inspected.
				ret = mComm.streamBinary(new byte[3], (byte)100, dataIn.toByteArray(), md5Out);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				ret = PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
			}
		}
		return ret;
	}

	@Override
	public int confirmFirmwareUpdate() 
	{
		// This is the same reset code 0x01 that setEmvParameters issues after writing
		// configuration.
		return mComm.reset((byte)0x01);
	}

	@Override
	public int readPin(int keyType, int slot, String wk, int min, int max, String pinMessage, String afterPinMessage, int timeout, StringBuilder pinblock, StringBuilder KSN)
	{
		if(super.readPin(keyType, slot, wk, min, max, pinMessage, afterPinMessage, timeout, pinblock, KSN) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		
		PinpadComm.OnlinePIN dataIn = mComm.new OnlinePIN();
		dataIn.timeout = timeout;
		// Needs a prior startReadCard and a magnetic-stripe getReadCardResult, because
		// mMaskedTrack2 is set only there.
		if(mSelectUITitle == null || mCurrencyCode == null || mCurrencyExp == null || mSRCAmount == null || mMaskedTrack2 == null) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		dataIn.appLabel = mSelectUITitle.getBytes(Charset.forName("UTF-8"));
		dataIn.currencyCode = Utils.HexStringToByteArray(mCurrencyCode);
		dataIn.currencyExp = Utils.HexStringToByteArray(mCurrencyExp);
		dataIn.amount = Utils.HexStringToByteArray(mSRCAmount);
		dataIn.msrPAN = mMaskedTrack2.getBytes(Charset.forName("UTF-8"));
		
		int ret = mComm.onlinePIN(dataIn,dataOut);
		if(ret == 0)
		{
			// A reply of three bytes or fewer is a status rather than TLV: a first byte of 0x08
			// maps to -2, and any other first byte maps to -3.
			if(dataOut.size() > 3)
			{
				TLVData pinData = null;
				try
				{
					pinData = new TLVData(dataOut.toByteArray());
				}
				catch (Exception e) 
				{
					Log.e(TAG, e.getMessage() + 
							"readPin: invalid PIN data");
					return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
				}
				
				TLVData pinblockData = pinData.findTag(new byte[] {(byte)0xDF, (byte)0xED, (byte)0x6C});
				if(pinblockData != null)
				{
					pinblock.append(Utils.ByteArrayToHexString(pinblockData.getValue()));
				}
				TLVData ksnData = pinData.findTag(new byte[] {(byte)0xDF, (byte)0xED, (byte)0x0D});
				if(ksnData != null)
				{
					KSN.append(Utils.ByteArrayToHexString(ksnData.getValue()));
				}
			}
			else
			{
				ret = dataOut.toByteArray()[0] == 0x08 ? -2 : -3;
			}
		}
		
		return ret;
	}

	@Override
	public int getKSN(int slot, StringBuilder ksn) 
	{
		return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
	}

	@Override
	public int writeText(String text) 
	{
		if(super.writeText(text) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		// The full-screen form accepts up to 110 characters and clears the row buffers, so later
		// row writes do not repaint old row text.
		if(text.length() > 110) 
		{
			// Value in field text is longer than allowed
			return PINAPIErrorCodes.PINAPI_ERR_EXCEEDED_TEXT_SIZE;
		}
		
		clearRows();
		
		return mComm.displayText((byte)0x00, (byte)0x01, text.getBytes(Charset.forName("UTF-8")));
	}
	
	@Override
	public int writeText(int row, int direction, String text) 
	{
		if(super.writeText(row, direction, text) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		// The length check uses the text before extra spaces are collapsed.
		if(text.length() > lenRow) 
		{
			// Value in field text is longer than allowed
			return PINAPIErrorCodes.PINAPI_ERR_EXCEEDED_TEXT_SIZE;
		}
		
		if (text == null || text.trim() == "") text = "";
		while (text.contains("  ")) text = text.replaceAll("  ", " ").trim();
		StringBuffer sbTemp = new StringBuffer(text);
		// Right alignment pads on the left up to lenRow; left alignment pads on the right.
		if (direction == right)
		{
			for (int i = sbTemp.length(); i < lenRow; i++)
			{
				sbTemp.insert(0, " ");
			}
		}
		else if (direction == left)
		{
			for (int i = sbTemp.length(); i < lenRow; i++)
			{
				sbTemp.append(" ");
			}
		}
		else if (direction == center)
		{
			// Centering puts (lenRow / 2) - length / 2 spaces in front, then pads to lenRow. For
			// example, "HELLO" (5 characters) gets 10 - 2 = 8 spaces before and 8 after, 21 in
			// all.
			int incremento = (lenRow / 2) - sbTemp.length() / 2;
			for (int i = 0; i < incremento; i++)
			{
				sbTemp.insert(0, " ");
			}
			for (int i = sbTemp.length(); i < lenRow; i++)
			{
				sbTemp.append(" ");
			}
		}
		
		switch (row)
		{
			case row1:
				sbRow1.delete(0, sbRow1.length());
				sbRow1.append(sbTemp.toString());
				break;
			case row2:
				sbRow2.delete(0, sbRow2.length());
				sbRow2.append(sbTemp.toString());
				break;
			case row3:
				sbRow3.delete(0, sbRow3.length());
				sbRow3.append(sbTemp.toString());
				break;
			case row4:
				sbRow4.delete(0, sbRow4.length());
				sbRow4.append(sbTemp.toString());
				break;				
		}
		
		// All four rows are sent each time, so writing one row keeps what the other rows hold.
		String textToSend = sbRow1.toString() + sbRow2.toString() + sbRow3.toString() + sbRow4.toString();
		
		return mComm.displayText((byte)0x00, (byte)0x01, textToSend.getBytes(Charset.forName("UTF-8")));
	}	
	
	@Override
	public int generateTransportKey(String RSAPubKey, StringBuilder encryptedTransportKey)
	{
		return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
	}

	@Override
	public int getKeyKCV(int slot, StringBuilder kcv) 
	{
		return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public int setEmvParameters(String timestamp, EMV_AIDsConfig[] aids, EMV_CAPKBean[] capks)	
	{		
		// Reads the device configuration list to find the versions of contact.cfg and capkeys.cfg.
		// Each file is rewritten only when its version differs from timestamp or is unknown and
		// its array is non-null, and the device is reset if the final result is 0.
		if(super.setEmvParameters(timestamp, aids, capks) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		String aidsTimeStamp 	= null;
		String capksTimeStamp 	= null;
		
		ByteArrayOutputStream configuration = new ByteArrayOutputStream();
		int ret = mComm.getConfiguration(configuration);
		if(ret == 0)
		{
			TLVData configTags = null;
			try
			{
				configTags = new TLVData(configuration.toByteArray());
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.getMessage() + 
						"setEmvParameters-configuration: " + 
						Utils.ByteArrayToHexString(configuration.toByteArray()));
				return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
			}
			
			if(configTags != null && configTags.getTag()[0] == (byte)0xE1)
			{
				for(TLVData confTag : configTags.getChildren())
				{
					TLVData fileNameTag = confTag.findTag(new byte[] {(byte)0xDF, (byte)0x0D});
					TLVData fileVersionTag = confTag.findTag(new byte[] {(byte)0xDF, (byte)0x7F});
					if(fileNameTag != null && fileVersionTag != null)
					{
						String fileName = new String(fileNameTag.getValue(), Charset.forName("UTF-8"));
						if(fileName.contentEquals("contact.cfg"))
						{
							aidsTimeStamp = new String(fileVersionTag.getValue(), Charset.forName("UTF-8"));
						}
						else
						if(fileName.contentEquals("capkeys.cfg"))
						{
							capksTimeStamp = new String(fileVersionTag.getValue(), Charset.forName("UTF-8"));
						}
						// Stops searching once both versions are found.
						if(aidsTimeStamp != null && capksTimeStamp != null)
						{
							break;
						}
					}
				}
			}
		}				
		
		// If getConfiguration failed and neither file is rewritten, the method returns that error.
		if((aidsTimeStamp == null || aidsTimeStamp.contentEquals(timestamp) == false) && aids != null)
		{
			// Set AIDs
			
			byte[] fileName = "contact.cfg".getBytes(Charset.forName("UTF-8"));
			ByteArrayOutputStream fciTemplate = new ByteArrayOutputStream();
			ret = mComm.selectFile(fileName, (byte)0x00, fciTemplate);
			if(ret == 0)
			{
				ArrayList<String> slFileEMVConfig = new ArrayList<String>();
				slFileEMVConfig.add("# Config Date " + new SimpleDateFormat("yyyyMMdd").format(new Date()));
				slFileEMVConfig.add("");
				slFileEMVConfig.add("# $Revision: " + timestamp + " $");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				slFileEMVConfig.add("");
				
				ArrayList<String> addedRIDs = new ArrayList<String>();
				for(EMV_AIDsConfig aid : aids)
				{
					// The RID is the first 10 characters of each AID, and each RID is listed once
					// in first-seen order; two AIDs that share their first ten characters add a
					// single RID entry.
					String rid = aid.getAID().substring(0, 10);
					boolean found = false;
					for(String curRID :addedRIDs)
					{
						if(rid.contentEquals(curRID))
						{
							found = true;
							break;
						}
					}
					if(!found)
					{
						slFileEMVConfig.add("" + rid);
						slFileEMVConfig.add("");
						addedRIDs.add(rid);
					}
				}
				
				for(EMV_AIDsConfig aid : aids)
				{
					// Partial selection is marked by a trailing "*" after the AID; each AID block
					// is followed by its terminal tag lines and a blank line.
					String partial = aid.getPartialSelection() ? "*" : "";
					
					slFileEMVConfig.add("" + aid.getAID() + partial);
					for(String appTags : aid.getTerminalTags())
					{
						slFileEMVConfig.add(appTags);
					}
					slFileEMVConfig.add("");
				}
				
				// Lines are joined with "\n" and streamed to the file selected above.
				StringBuilder fileData = new StringBuilder();
				for(String line : slFileEMVConfig)
				{
					fileData.append(line + "\n");
				}
				
				ByteArrayOutputStream md5Out = new ByteArrayOutputStream();
				ret = mComm.streamBinary(new byte[3], (byte)100, fileData.toString().getBytes(Charset.forName("UTF-8")), md5Out);
			}
		}
		
		// CAPKs are written only if every earlier step succeeded, so a failed AID upload skips
		// them.
		if(ret == 0 && (capksTimeStamp == null || capksTimeStamp.contentEquals(timestamp) == false) && capks != null)
		{
			// Set CAPKs
			
			byte[] fileName = "capkeys.cfg".getBytes(Charset.forName("UTF-8"));
			ByteArrayOutputStream fciTemplate = new ByteArrayOutputStream();
			ret = mComm.selectFile(fileName, (byte)0x00, fciTemplate);
			if(ret == 0)
			{
				ArrayList<String> slFileCAPKeys = new ArrayList<String>();
				Date today = new Date();
				// Date counts years from 1900 in both getYear and the constructor, so adding 10
				// gives the same day ten years later; ACTIVE spans from today to that date.
				Date expires = new Date((today.getYear() + 10), today.getMonth(), today.getDate());
				slFileCAPKeys.add("Revision=" + timestamp);
				slFileCAPKeys.add("ACTIVE=" + new SimpleDateFormat("yyyyMMdd").format(today) + "-" + new SimpleDateFormat("yyyyMMdd").format(expires));
				slFileCAPKeys.add("");
					
				for(EMV_CAPKBean capk : capks)
				{
					slFileCAPKeys.add("" + capk.getRID());
					slFileCAPKeys.add("CAPKI=" + capk.getKeyIndex());
					slFileCAPKeys.add("EXP=" + capk.getExponent());
					slFileCAPKeys.add("HASH=" + capk.getCheckSum());
					
					// The module is split into 64-character lines, with the last line taking what
					// remains. For example, 250 characters give ceil(250 / 64.0) = 4 lines of 64,
					// 64, 64 and 58.
					int moduleLen = capk.getModule().length();
					int moduleLines = (int)Math.ceil(moduleLen / 64.0);
					int totalLen = 0;
					for(int i = 0; i < moduleLines; i++)
					{
						if((totalLen + 64) < moduleLen)
						{
							// Take 64 chars
							slFileCAPKeys.add(capk.getModule().substring(i * 64, (i * 64) + 64));
							totalLen += 64;
						}
						else
						{
							// Take the remaining chars
							String line = capk.getModule().substring(i * 64);
							slFileCAPKeys.add(line);
							totalLen += line.length();
						}
					}
					slFileCAPKeys.add("");
				}
				
				StringBuilder fileData = new StringBuilder();
				for(String line : slFileCAPKeys)
				{
					fileData.append(line + "\n");
				}
				
				ByteArrayOutputStream md5Out = new ByteArrayOutputStream();
				ret = mComm.streamBinary(new byte[3], (byte)100, fileData.toString().getBytes(Charset.forName("UTF-8")), md5Out);
			}			
		}
		
		// The reset with 0x01 also runs when no file needed writing, as long as ret is 0.
		if(ret == 0)
		{
			// Reset terminal after update
			mComm.reset((byte)0x01);
		}
		
		return ret;
	}

	@Override
	public int getEmvParametersTimestamp(StringBuilder timestamp) 
	{
		// Appends the version of contact.cfg only. Ten digits are passed on and any other value
		// becomes "0000000000"; if the file is not listed, nothing is appended while ret stays 0.
		if(super.getEmvParametersTimestamp(timestamp) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		ByteArrayOutputStream configuration = new ByteArrayOutputStream();
		int ret = mComm.getConfiguration(configuration);
		if(ret == 0)
		{
			TLVData configTags = null;
			try
			{
				configTags = new TLVData(configuration.toByteArray());
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.getMessage() + 
						"getEmvParametersTimestamp-configuration: " + 
						Utils.ByteArrayToHexString(configuration.toByteArray()));
				return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
			}
			
			if(configTags != null && configTags.getTag()[0] == (byte)0xE1)
			{
				for(TLVData confTag : configTags.getChildren())
				{
					TLVData fileNameTag = confTag.findTag(new byte[] {(byte)0xDF, (byte)0x0D});
					TLVData fileVersionTag = confTag.findTag(new byte[] {(byte)0xDF, (byte)0x7F});
					if(fileNameTag != null && fileVersionTag != null)
					{
						String fileName = new String(fileNameTag.getValue(), Charset.forName("UTF-8"));
						if(fileName.contentEquals("contact.cfg"))
						{
							String fileTimeStamp = new String(fileVersionTag.getValue(), Charset.forName("UTF-8"));
							if(fileTimeStamp.length() == 10 && fileTimeStamp.matches("[0-9]+"))
							{
								timestamp.append(fileTimeStamp);
							}
							else
							{
								timestamp.append("0000000000");
							}
							break;
						}
					}
				}
			}
		}				
		
		return ret;
	}

	@Override
	public int completeEMVTransaction(String hostBit55, String bit55Format, CompleteEMVTransactionResponse response)	
	{
		if(super.completeEMVTransaction(hostBit55, bit55Format, response) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
		
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		
		PinpadComm.ContinueTransactionData dataIn = mComm.new ContinueTransactionData();
		// Host data that does not start with "77" is wrapped in a 77 template whose length is half
		// the hex length, so 20 hex digits give a 10-byte length.
		if(hostBit55.substring(0, 2).equalsIgnoreCase("77") == false)
		{
			byte[] lenBytesOfData = TLVData.getLenBytes(hostBit55.length() / 2);		
			String template77 = "77" + Utils.ByteArrayToHexString(lenBytesOfData) + hostBit55;
			hostBit55 = template77;
		}
		
		TLVData bit55Tags = null;
		try
		{
			bit55Tags = new TLVData(hostBit55);
		}
		catch (Exception e) 
		{
			Log.e(TAG, e.getMessage() + 
					"completeEMVTransaction: invalid host bit 55");
			return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
		}
		
		// The ARC, issuer authentication data and both script templates are looked up in the
		// wrapped data; any that are absent leave their fields unset.
		TLVData arcTag 			= bit55Tags.findTag(new byte[] {(byte)0x8A});
		TLVData iadTag 			= bit55Tags.findTag(new byte[] {(byte)0x91});
		TLVData scriptTempl1Tag = bit55Tags.findTag(new byte[] {(byte)0x71});
		TLVData scriptTempl2Tag = bit55Tags.findTag(new byte[] {(byte)0x72});
	
		dataIn.onlineAuthData = dataIn.new OnlineAuthorization();
		// The decision byte defaults to 0 and becomes 1 only when the ARC is exactly 0x30 0x30.
		dataIn.onlineAuthData.decision = new byte[1];
		if(arcTag != null)
		{
			dataIn.onlineAuthData.ARC = arcTag.getValue();
			if(Arrays.equals(dataIn.onlineAuthData.ARC, new byte[] {(byte)0x30, (byte)0x30}))
			{
				dataIn.onlineAuthData.decision[0] = 1;
			}
		}
		
		if(scriptTempl1Tag != null)
		{
			dataIn.onlineAuthData.scriptTemplate1 = scriptTempl1Tag.getRawData();
		}

		if(scriptTempl2Tag != null)
		{
			dataIn.onlineAuthData.scriptTemplate2 = scriptTempl2Tag.getRawData();
		}
		
		if(iadTag != null)
		{
			dataIn.onlineAuthData.issuerAuthData = iadTag.getValue();
		}
		
		int ret = mComm.continueTransaction(dataIn, dataOut);
		if(ret == 0)
		{
			TLVData respObj = null;
			try
			{
				respObj = new TLVData(dataOut.toByteArray());
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.getMessage() + 
						"completeEMVTransaction: invalid response data");
				return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
			}
			
			TLVData templateE3 = respObj.findTag(new byte[] {(byte)0xE3});
			TLVData templateE5 = respObj.findTag(new byte[] {(byte)0xE5});
			TLVData templateResp = null;
			// E3 is used over E5 when both are present; a reply with neither is a software error.
			if(templateE3 != null)
			{
				templateResp = templateE3;
			}
			else 
			if(templateE5 != null)
			{
				templateResp = templateE5;
			}
			
			if(templateResp != null)
			{
				TLVData cidTag = templateResp.findTag(new byte[] {(byte)0x9F, (byte)0x27});
				if(cidTag != null)
				{
					response.setOutCryptType(cidTag.getValue()[0]);
				}
				StringBuilder tempBit55 = new StringBuilder();
				String[] tagsForBit55 = bit55Format.split(";");
				for(String tag : tagsForBit55)
				{
					TLVData curTag = templateResp.findTag(Utils.HexStringToByteArray(tag));
					if(curTag != null)
					{
						tempBit55.append(Utils.ByteArrayToHexString(curTag.getRawData()));
					}
				}
				
				response.setOutCrypt(tempBit55.toString());				
				ret = 0;
			}
			else
			{
				ret = PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
			}
		}
		else if(ret == PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR)
		{
			ret = getCardProcessingError();
		}
		
		return ret;
	}

	/**
	 * Called after a command returned PINAPI_ERR_UNKNOWN_ERROR: a last status of 9F25 means an
	 * invalid chip card, and any other status means a general EMV error.
	 */
	private int getCardProcessingError()
	{
		// Map the status of the device's last response to an error code
		byte[] swBytes = mComm.getLastMiuraRespStatus();
		
		if(Arrays.equals(swBytes, new byte[] {(byte) 0x9f, (byte) 0x25}))
		{
			return PINAPIErrorCodes.PINAPI_ERR_INVALID_CHIPCARD;
		}
		else
		{
			return PINAPIErrorCodes.PINAPI_ERR_EMV_ERROR;
		}
	}

	/**
	 * These buffers are static, so every instance shares one display image; each starts as 21
	 * spaces.
	 */
	private static StringBuffer sbRow1 = new StringBuffer("                     ");
	private static StringBuffer sbRow2 = new StringBuffer("                     ");
	private static StringBuffer sbRow3 = new StringBuffer("                     ");
	private static StringBuffer sbRow4 = new StringBuffer("                     ");
	
	/**
	 * Refills each row with lenRow spaces, so all four rows are blank for the next row write.
	 */
	private void clearRows()
	{
		sbRow1.delete(0, sbRow1.length());
		sbRow2.delete(0, sbRow2.length());
		sbRow3.delete(0, sbRow3.length());
		sbRow4.delete(0, sbRow4.length());
		
		
		for(int i=0; i<lenRow ;i++)
		{
			sbRow1.append(" ");
			sbRow2.append(" ");
			sbRow3.append(" ");
			sbRow4.append(" ");
		}
	}
}
