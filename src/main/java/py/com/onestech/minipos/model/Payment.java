/*
 * Plain mutable bean that gathers one sale's amount, card, PIN, location and device fields;
 * PaymentDTO wraps it under the "payment" key. No member carries @JsonProperty, so its JSON names
 * follow the accessor names and the mapper's own settings. Setters store values as given, with no
 * checks or copies.
 */
package py.com.onestech.minipos.model;

public class Payment {
    /**
     * Boxed Double, so an amount that was never set stays null rather than 0.0, unlike the int and
     * long fields below.
     */
    private Double amount;
    /**
     * Primitive int: a currency that was never set reads as 0 and can't be told apart from an
     * explicit 0.
     */
    private int currency;
    private String cvv;
    /**
     * Defaults to 0 when unset, even though User.getId is a nullable Long.
     */
    private long userId;
    private String description;
    private String readerSerialNumber;
    private String appVersion;
    private String cardEncryptionKey;
    private String cardData;
    private String purchaseLat;
    private String purchaseLng;
    private String cardHolderName;
    /**
     * paymentPlan and installments both default to 0, and no rule here ties one to the other.
     */
    private int paymentPlan;
    private int installments;
    /**
     * Boolean getters use the is prefix, so Jackson names these properties emvCard, hstApi and
     * fallback, with no "is" in the key.
     */
    private boolean emvCard;
    private String posEntryMode;
    private String emvApplicationName;
    private String type;
    private String serviceData;
    private int deviceTypeId;
    private boolean hstApi;
    /**
     * pinblock and pinKsn, like cvv and cardData, are plain Strings with no length or format
     * check, and the getters return them unchanged.
     */
    private String pinblock;
    private String pinKsn;
    private boolean fallback;
    /**
     * Free text here; PaymentResponse carries back a separately named tlvResponseCryptogram.
     */
    private String tlvCryptogram;
    private String applicationId;
    private String cardRefname;
    private String clientCardNumber;

    /**
     * Returns null when setAmount was never called or was given null; unboxing that into a double
     * would throw.
     */
    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReaderSerialNumber() {
        return readerSerialNumber;
    }

    public void setReaderSerialNumber(String readerSerialNumber) {
        this.readerSerialNumber = readerSerialNumber;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCardEncryptionKey() {
        return cardEncryptionKey;
    }

    public void setCardEncryptionKey(String cardEncryptionKey) {
        this.cardEncryptionKey = cardEncryptionKey;
    }

    public String getCardData() {
        return cardData;
    }

    public void setCardData(String cardData) {
        this.cardData = cardData;
    }

    public String getPurchaseLat() {
        return purchaseLat;
    }

    public void setPurchaseLat(String purchaseLat) {
        this.purchaseLat = purchaseLat;
    }

    public String getPurchaseLng() {
        return purchaseLng;
    }

    public void setPurchaseLng(String purchaseLng) {
        this.purchaseLng = purchaseLng;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public int getPaymentPlan() {
        return paymentPlan;
    }

    public void setPaymentPlan(int paymentPlan) {
        this.paymentPlan = paymentPlan;
    }

    public int getInstallments() {
        return installments;
    }

    public void setInstallments(int installments) {
        this.installments = installments;
    }

    /**
     * Reads false until set, so an unset flag and a deliberate false look the same.
     */
    public boolean isEmvCard() {
        return emvCard;
    }

    public void setEmvCard(boolean emvCard) {
        this.emvCard = emvCard;
    }

    public String getPosEntryMode() {
        return posEntryMode;
    }

    public void setPosEntryMode(String posEntryMode) {
        this.posEntryMode = posEntryMode;
    }

    public String getEmvApplicationName() {
        return emvApplicationName;
    }

    public void setEmvApplicationName(String emvApplicationName) {
        this.emvApplicationName = emvApplicationName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getServiceData() {
        return serviceData;
    }

    public void setServiceData(String serviceData) {
        this.serviceData = serviceData;
    }

    /**
     * Like the other ints, an unset device type id reads as 0.
     */
    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public boolean isHstApi() {
        return hstApi;
    }

    public void setHstApi(boolean hstApi) {
        this.hstApi = hstApi;
    }

    public String getPinblock() {
        return pinblock;
    }

    public void setPinblock(String pinblock) {
        this.pinblock = pinblock;
    }

    public String getPinKsn() {
        return pinKsn;
    }

    public void setPinKsn(String pinKsn) {
        this.pinKsn = pinKsn;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public String getTlvCryptogram() {
        return tlvCryptogram;
    }

    public void setTlvCryptogram(String tlvCryptogram) {
        this.tlvCryptogram = tlvCryptogram;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getCardRefname() {
        return cardRefname;
    }

    public void setCardRefname(String cardRefname) {
        this.cardRefname = cardRefname;
    }

    /**
     * Like every String field here, it is null until set.
     */
    public String getClientCardNumber() {
        return clientCardNumber;
    }

    public void setClientCardNumber(String clientCardNumber) {
        this.clientCardNumber = clientCardNumber;
    }
}
