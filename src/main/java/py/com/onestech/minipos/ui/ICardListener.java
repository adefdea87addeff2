/*
 * Callbacks from CardFactory: a card read with or without a cryptogram, a PIN block with its KSN,
 * or an error text.
 */
package py.com.onestech.minipos.ui;

import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;

public interface ICardListener {
    void onReadCard(GetCardResponse response, GenerateCryptogramResponse cryptogramResponse);

    void onReadCard(GetCardResponse response);

    void onReadCard(String pinblock, String pinKsn);

    void onError(String message);
}
