/*
 * Chooses the concrete pinpad implementation from the model string in the initialization info by
 * comparing it with the model constants of PinpadInterface.
 */
package br.com.bravodex.pinpad.api;

import br.com.bravodex.pinpad.api.bean.DeviceInitializationInfo;
import br.com.bravodex.pinpad.api.dummy.Dummy;
import br.com.bravodex.pinpad.api.miura.Miura;
import br.com.bravodex.pinpad.api.walker.Walker;

public class PinpadFactory {

	/**
	 * Matching uses equals, so it is exact and case-sensitive: "miura" or any unlisted name
	 * returns null, and a null model throws NullPointerException.
	 */
	public static PinpadInterface createPinpadInterface(DeviceInitializationInfo deviceInfo) {

		if (deviceInfo.getModel().equals(PinpadInterface.PINAPI_PINPAD_MODEL_MIURA)) {

			return new Miura(deviceInfo);

		} else if (deviceInfo.getModel().equals(PinpadInterface.PINAPI_PINPAD_MODEL_WALKER)) {

			return new Walker(deviceInfo);

		} else if (deviceInfo.getModel().equals(PinpadInterface.PINAPI_PINPAD_MODEL_DUMMY)) {

			return new Dummy(deviceInfo);
		}

		return null;
	}

}
