package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A card the host hands to a reader stand-in: magnetic tracks from PAN, expiry (YYMM) and
 * service code; applications (AID, label) on its chip, which may be broken.
 */
public final class Card {
    public final String pan;
    public final String expiry;
    public final String serviceCode;
    public final Map<String, String> applications = new LinkedHashMap<>();
    public boolean chipWorks = true;

    public Card(String pan, String expiry, String serviceCode) {
        this.pan = pan;
        this.expiry = expiry;
        this.serviceCode = serviceCode;
    }

    public Card application(String aid, String label) {
        applications.put(aid, label);
        return this;
    }

    public Card brokenChip() {
        chipWorks = false;
        return this;
    }

    public String track1() {
        return "%B" + pan + "^CLIENTE/PRUEBA^" + expiry + serviceCode + "0000000000?";
    }

    public String track2() {
        return ";" + pan + "=" + expiry + serviceCode + "0000000000?";
    }

    /** The PAN with all but its first and last four digits as F. */
    public String maskedPan() {
        return pan.substring(0, 4) + pan.substring(4, pan.length() - 4).replaceAll(".", "F") + pan.substring(pan.length() - 4);
    }
}
