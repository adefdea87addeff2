/*
 * Holds the argument checks shared by pinpad drivers. Each method here only validates its
 * parameters and returns PINAPI_SUCCESS or PINAPI_ERR_INVALID_PARAMETERS; none of them touches a
 * device or fills an output argument. The class keeps no state. finalizeAPI,
 * prepareForFirmwareUpdate and confirmFirmwareUpdate have no body here, so every concrete subclass
 * must supply them.
 */
package br.com.bravodex.pinpad.api;

import android.annotation.SuppressLint;
import android.app.Activity;

import br.com.bravodex.pinpad.api.bean.CompleteEMVTransactionResponse;
import br.com.bravodex.pinpad.api.bean.DeviceInitializationInfo;
import br.com.bravodex.pinpad.api.bean.DeviceStatusBean;
import br.com.bravodex.pinpad.api.bean.EMV_AIDsConfig;
import br.com.bravodex.pinpad.api.bean.EMV_CAPKBean;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;

public abstract class PinpadInterfaceBase implements PinpadInterface {

    /**
     * The initialization info is neither read nor stored.
     */
    public PinpadInterfaceBase(DeviceInitializationInfo deviceInfo) {
    }

    /**
     * Any timeout of zero or more passes; only a negative value fails.
     */
    @Override
    public int initializeAPI(int timeout) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (timeout >= 0) {
            retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
        }
        return retVal;
    }

    /**
     * Checks only that the bean exists and leaves it unfilled.
     */
    @Override
    public int getDeviceInfo(DeviceStatusBean info) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (info != null) {
            retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
        }
        return retVal;
    }

    /**
     * A key passes when slot is 1 to 99, keyType is one of the two key-type constants and mk has
     * exactly 32 characters. The content of mk is not inspected, so any 32 characters pass.
     */
    @Override
    public int importMK(int slot, int keyType, String mk) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (slot > 0 && slot < 100) {
            if (keyType == PINAPI_KEY_TYPE_3DES || keyType == PINAPI_KEY_TYPE_DUKPT3DES) {
                if (mk != null && mk.length() == 32) {
                    retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
                }
            }
        }
        return retVal;
    }

    /**
     * Requires six non-null arguments, a two-character transType and a twelve-character
     * transDateTime. selectUITitle and the value of currencyExp are not checked.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public int startReadCard(String amount, String amountOther, String currencyCode, String currencyExp,
                             String transType, String transDateTime, String selectUITitle) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (amount != null && amountOther != null && currencyCode != null && currencyExp != null && transType != null && transDateTime != null
                && transType.length() == 2 && transDateTime.length() == 12) {
            try {
                // Integer.parseInt rejects non-digits and any value above 2147483647, so "1000"
                // passes while "12.50" or "9999999999" reach the catch and return invalid
                // parameters.
                amount = String.format("%012d", Integer.parseInt(amount));
                amountOther = String.format("%012d", Integer.parseInt(amountOther));
                currencyCode = String.format("%04d", Integer.parseInt(currencyCode));
                return PINAPIErrorCodes.PINAPI_SUCCESS;
            } catch (NumberFormatException nfe) {
                return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
            }
        }
        return retVal;
    }

    /**
     * Only the response bean is required; currentActivity may be null.
     */
    @Override
    public int getReadCardResult(GetCardResponse cardResponse, Activity currentActivity) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (cardResponse != null) {
            retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
        }

        return retVal;
    }

    /**
     * Checks in this order: seven non-null strings, a known key option, a slot from 1 to 99 and a
     * non-null response. For 3DES the working key must also be exactly 32 characters, while DUKPT
     * accepts any wk, including null. The numeric fields are then parsed as in startReadCard, so
     * "986" passes as transCurrency and "R$" fails.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public int generateCriptogram(String amount, String amountOther, String transType, String transCurrency,
                                  String transCurrencyExp, String termCountryCode, String bit55Format,
                                  int keyoption, int slot, String wk, GenerateCryptogramResponse response) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (amount != null && amountOther != null && transType != null && transCurrency != null && transCurrencyExp != null
                && termCountryCode != null && bit55Format != null) {
            if (keyoption == PINAPI_KEY_TYPE_3DES || keyoption == PINAPI_KEY_TYPE_DUKPT3DES) {
                if (slot > 0 && slot < 100) {
                    if (response != null) {
                        if (keyoption == PINAPI_KEY_TYPE_3DES) {
                            if (wk == null || wk.length() != 32) {
                                return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
                            }
                        }
                        try {
                            amount = String.format("%012d", Integer.parseInt(amount));
                            amountOther = String.format("%012d", Integer.parseInt(amountOther));
                            transCurrency = String.format("%04d", Integer.parseInt(transCurrency));
                            transCurrencyExp = String.format("%02d", Integer.parseInt(transCurrencyExp));
                            termCountryCode = String.format("%04d", Integer.parseInt(termCountryCode));
                            return PINAPIErrorCodes.PINAPI_SUCCESS;
                        } catch (NumberFormatException nfe) {
                            return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * hostBit55 must be non-empty and have an even length, so "9F2608" passes and "9F2" fails;
     * bit55Format only needs to be non-empty.
     */
    @Override
    public int completeEMVTransaction(String hostBit55, String bit55Format, CompleteEMVTransactionResponse response) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (hostBit55 != null) {
            if (bit55Format != null) {
                if (response != null) {
                    if (hostBit55.length() > 0 && hostBit55.length() % 2 == 0) {
                        if (bit55Format.length() > 0) {
                            retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Only a null path fails; the path is not checked against the file system.
     */
    @Override
    public int firmwareUpdate(String firmwarePath) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (firmwarePath != null) {
            retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
        }
        return retVal;
    }

    /**
     * PIN length bounds must satisfy 0 <= min <= max <= 12, so min 4 and max 12 pass but min 6 and
     * max 4 fail. Both messages, both output builders and a non-negative timeout are required.
     * Only the 3DES branch also demands a 32-character working key.
     */
    @Override
    public int readPin(int keyType, int slot, String wk, int min, int max, String pinMessage, String afterPinMessage,
                       int timeout, StringBuilder pinblock, StringBuilder KSN) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (keyType == PINAPI_KEY_TYPE_3DES || keyType == PINAPI_KEY_TYPE_DUKPT3DES) {
            if (slot > 0 && slot < 100) {
                if (min >= 0 && max <= 12 && min <= max) {
                    if (pinMessage != null) {
                        if (afterPinMessage != null) {
                            if (timeout >= 0) {
                                if (pinblock != null) {
                                    if (KSN != null) {
                                        if (keyType == PINAPI_KEY_TYPE_3DES) {
                                            if (wk != null && wk.length() == 32) {
                                                retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
                                            }
                                        } else {
                                            retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Needs a slot from 1 to 99 and a non-null builder; nothing is appended to ksn.
     */
    @Override
    public int getKSN(int slot, StringBuilder ksn) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (slot > 0 && slot < 100) {
            if (ksn != null) {
                retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
            }
        }
        return retVal;
    }

    /**
     * Null and empty text both fail, and the length is not capped here.
     */
    @Override
    public int writeText(String text) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (text != null) {
            if (text.length() > 0) {
                retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
            }
        }
        return retVal;
    }

    @Override
    public int writeText(int line, int align, String text) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (line >= 0 && line <= 4) {
            if (align > 0 && align < 4) {
                if (text != null) {
                    if (text.length() > 0) {
                        retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Only checks that both arguments exist; the key text is not parsed.
     */
    @Override
    public int generateTransportKey(String RSAPubKey, StringBuilder encryptedTransportKey) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (RSAPubKey != null) {
            if (encryptedTransportKey != null) {
                retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
            }
        }
        return retVal;
    }

    /**
     * Uses the same slot range of 1 to 99 as importMK and also requires a non-null output builder.
     */
    @Override
    public int getKeyKCV(int slot, StringBuilder kcv) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (slot > 0 && slot < 100) {
            if (kcv != null) {
                retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
            }
        }
        return retVal;
    }

    /**
     * Only the timestamp is checked, and it must be exactly 10 characters long. aids and capks are
     * not inspected, so null arrays pass.
     */
    @Override
    public int setEmvParameters(String timestamp, EMV_AIDsConfig[] aids, EMV_CAPKBean[] capks) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (timestamp != null && timestamp.length() == 10) {
            retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
        }
        return retVal;
    }

    /**
     * Checks that the output builder exists; nothing is written to it.
     */
    @Override
    public int getEmvParametersTimestamp(StringBuilder timestamp) {
        int retVal = PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        if (timestamp != null) {
            retVal = PINAPIErrorCodes.PINAPI_SUCCESS;
        }
        return retVal;
    }

}
