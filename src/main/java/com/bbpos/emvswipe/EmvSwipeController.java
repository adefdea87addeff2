/*
 * Public methods check their input, store it in fields and post a command runnable. SignalDecoder
 * passes received frames to onFrame, which parses them and dispatches them as listener calls. The
 * constructor installs itself and its collaborators in CommandCodes' static fields, and listener
 * is static too, so the most recently built controller serves every caller. Commands and callbacks
 * share one handler and run in posting order. isReady and sendPacket depend on startAudio, so
 * before it every command ends in DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Drives an audio-jack EMV reader. Each command is a runnable (GetDeviceInfoCommand,
 * StartEmvCommand, ...) posted on the Looper of the thread that built the controller; it sends a
 * DevicePacket through the TonePlayer. The reader's packets come back through the SignalDecoder
 * and are turned into listener callbacks on that same Looper.
 */
public class EmvSwipeController {

    public enum Error { UNKNOWN, DEVICE_BUSY, INPUT_INVALID, INPUT_INVALID_FORMAT }

    public enum EmvOption { START, START_WITH_FORCE_ONLINE }

    /**
     * Its ordinal becomes the last byte of buildSessionData: GOODS sends 00 and PAYMENT 04.
     */
    public enum TransactionType { GOODS, CASHBACK, INQUIRITY, TRANSFER, PAYMENT }

    public enum CheckCardMode { SWIPE_OR_INSERT }

    /**
     * dispatch indexes this by the first data byte, so the constant order is the wire code: 0 is
     * NONE, 1 ICC; reordering changes every result.
     */
    public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, NFC_TRACK2 }

    public enum StartEmvResult { SUCCESS }

    /**
     * Also indexed by ordinal in dispatch: a data byte of 2 means TERMINATED.
     */
    public enum TransactionResult { APPROVED, DECLINED, TERMINATED }

    public enum ReferralResult { APPROVED, DECLINED }

    public enum BatteryStatus { LOW, CRITICALLY_LOW }

    public enum AutoConfigError { INTERRUPTED }

    public enum DisplayText { PROCESSING }

    public enum NfcDataExchangeStatus { SUCCESS }

    public enum TerminalSettingStatus { SUCCESS }

    public interface EmvSwipeControllerListener {
        void onWaitingForCard(CheckCardMode checkCardMode);

        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

        void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

        void onReturnTransactionResult(TransactionResult transResult, Hashtable<String, String> data);

        void onReturnBatchData(String tlv);

        void onReturnEmvCardDataResult(boolean isSuccess, String tlv);

        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);

        void onRequestSelectApplication(ArrayList<String> appList);

        void onRequestCheckServerConnectivity();

        void onRequestOnlineProcess(String tlv);

        void onRequestTerminalTime();

        void onRequestFinalConfirm();

        void onAutoConfigProgressUpdate(double percentage);

        void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings);

        void onAutoConfigError(AutoConfigError autoConfigError);

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onError(Error errorState);
    }

    /** Packets the reader sends. */
    static final byte ANSWER_TEST = 3;
    static final byte REQUEST_SELECT_APPLICATION = 7;
    static final byte ANSWER_DEVICE_INFO = 9;
    static final byte REQUEST_SERVER_CONNECTIVITY = 13;
    static final byte ANSWER_ECHO = 15;
    static final byte REQUEST_ONLINE_PROCESS = 19;
    static final byte ANSWER_BATCH_DATA = 21;
    static final byte ANSWER_TRANSACTION_RESULT = 23;
    static final byte REQUEST_FINAL_CONFIRM = 37;
    static final byte ANSWER_EMV_CARD_DATA = 49;
    static final byte ANSWER_CHECK_CARD = 123;
    /**
     * Command bytes are signed, so frame byte 0x81 arrives as -127.
     */
    static final byte REQUEST_TERMINAL_TIME = -127;

    /**
     * Replaced by every new controller, so an older controller's callbacks go to the newest
     * listener.
     */
    static EmvSwipeControllerListener listener;
    static final Session session = new Session();
    /** Firmware feature tags the reader reported; none are known here. */
    static byte[][] tagTable = new byte[0][];
    static byte[] firmwareVersion;
    // Placeholder cipher part
    static final byte[] transformationMiddle = new byte[7];

    /**
     * Digit strings set by setAmount; resetEmvSwipeController restores "0", and buildSessionData
     * pads them with leading zeros.
     */
    String amount = "0";
    String currency = "0";
    String tagData = "";
    byte[] cardKey;
    String[] dataBlocks = new String[0];
    int blockIndex;
    boolean hexMode;
    boolean emvEnabled = true;
    /**
     * cashbackAmount and transactionType are not cleared by resetEmvSwipeController, so they carry
     * over until setAmount runs again.
     */
    private String cashbackAmount = "0";
    private TransactionType transactionType = TransactionType.GOODS;
    private TransactionResult pendingResult;
    private boolean waiting;
    /**
     * Set before the decoder starts and cleared only after it stops, so the controller counts as
     * ready for the whole time the decoder runs.
     */
    private boolean audioStarted;
    /**
     * Off by default, so plug and unplug events are dropped until setDetectDeviceChange(true).
     */
    private boolean detectDeviceChange;
    /**
     * Bound to the constructing thread's Looper; on a thread without one, Looper.myLooper() is
     * null and construction fails.
     */
    private final Handler handler;

    /** The exchange under way with the reader; every answer here comes whole, so none is kept. */
    static final class Session {
        void reset() {
        }
    }

    /**
     * Each call replaces the static listener and CommandCodes' controller, context, tone player
     * and signal decoder, so a second controller takes the reader over from the first.
     */
    public EmvSwipeController(Context context, EmvSwipeControllerListener controllerListener) {
        listener = controllerListener;
        handler = new Handler(Looper.myLooper());
        CommandCodes.controller = this;
        CommandCodes.context = context;
        CommandCodes.tonePlayer = new TonePlayer();
        CommandCodes.signalDecoder = new SignalDecoder(this);
        CommandCodes.loadSettings();
    }

    public void startAudio() {
        audioStarted = true;
        CommandCodes.signalDecoder.startAudio();
    }

    public void stopAudio() {
        CommandCodes.signalDecoder.stopAudio();
        audioStarted = false;
    }

    /** With detection on, a reader already in the jack is reported at once. */
    public void setDetectDeviceChange(boolean detect) {
        detectDeviceChange = detect;
        // Called directly, not posted, so onDevicePlugged runs before this method returns.
        if (detect && CommandCodes.signalDecoder.isDevicePresent()) {
            listener.onDevicePlugged();
        }
    }

    public String getApiVersion() {
        return "1.0.0";
    }

    public void getDeviceInfo() {
        handler.post(new GetDeviceInfoCommand(this));
    }

    /** Amounts are up to 12 digits and the currency code up to 4; anything else is refused. */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        // All checks come before any field changes, so a refused call keeps the old values and
        // posts nothing: "1500" is accepted, "15.00" refused.
        if (amount == null || !amount.matches("\\d{1,12}") || cashbackAmount == null || !cashbackAmount.matches("\\d{1,12}")
                || currencyCode == null || !currencyCode.matches("\\d{1,4}") || transactionType == null) {
            return false;
        }
        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currency = currencyCode;
        this.transactionType = transactionType;
        // The runnable reads the fields when the looper reaches it, so a later setAmount before
        // then changes what is sent.
        handler.post(new SetAmountCommand(this));
        return true;
    }

    /** The reader answers with the EMV data of the card it holds, or a failure. */
    public void getEmvCardData() {
        handler.post(() -> {
            if (!isReady() || !sendPacket(new DevicePacket((byte) 48, new byte[] {CommandCodes.modeCode}))) {
                notifyError(Error.DEVICE_BUSY);
            }
        });
    }

    public void checkCard() {
        // Posted in order. If the check-card command fails, notifyError posts behind the waiting
        // callback, so onWaitingForCard still arrives before onError.
        handler.post(new CheckCardCommand(this));
        handler.post(() -> listener.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT));
    }

    /** terminalTime is yyMMddHHmmss. */
    public void startEmv(EmvOption option, String terminalTime) {
        // Converted on the calling thread. Twelve digits read as hex pairs give six bytes, one per
        // two-digit field: "103000" ends in 0x10 0x30 0x00.
        handler.post(new StartEmvCommand(this, option, HexCodec.fromHex(terminalTime)));
    }

    public void selectApplication(int index) {
        handler.post(new SelectApplicationCommand(this, index));
    }

    public void sendTerminalTime(String terminalTime) {
        handler.post(new SendTerminalTimeCommand(this, HexCodec.fromHex(terminalTime)));
    }

    public void sendServerConnectivity(boolean isConnected) {
        handler.post(new SendServerConnectivityCommand(this, isConnected));
    }

    public void sendOnlineProcessResult(String tlv) {
        handler.post(new SendOnlineProcessResultCommand(this, tlv));
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        handler.post(new SendFinalConfirmResultCommand(this, isConfirmed));
    }

    public void resetEmvSwipeController() {
        // Drops queued commands and also listener callbacks not yet delivered, since both share
        // this handler.
        handler.removeCallbacksAndMessages(null);
        session.reset();
        amount = "0";
        currency = "0";
        tagData = "";
        setPendingResult(null);
        setWaiting(false);
    }

    public void deleteEmvSwipeController() {
        // Reset comes first, so no queued command runs after the decoder stops.
        resetEmvSwipeController();
        stopAudio();
    }

    /**
     * Tag (upper-case hex) to value (hex) for every element of a BER-TLV string, constructed ones
     * opened too. The reader's own tags are also given by name: C0 track2EqKsn, C2 encTrack2Eq,
     * C4 maskedPAN.
     */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> tags = new Hashtable<>();
        decodeTlv(HexCodec.fromHex(tlv), tags);
        return tags;
    }

    /**
     * Walks one TLV level and recurses into constructed values; on truncated input it stops and
     * keeps the pairs already decoded.
     */
    private static void decodeTlv(byte[] data, Hashtable<String, String> tags) {
        int pos = 0;
        while (pos < data.length) {
            int tagStart = pos;
            // Low five bits all set mean more tag bytes follow, each with bit 8 set except the
            // last: 9F 26 is a two-byte tag, 5A a one-byte tag.
            if ((data[pos++] & 0x1F) == 0x1F) {
                while (pos < data.length && (data[pos++] & 0x80) == 0x80) { }
            }
            byte[] tag = Arrays.copyOfRange(data, tagStart, pos);
            if (pos >= data.length) {
                return;
            }
            // A first length byte above 0x80 gives the count of length bytes that follow: 81 C8
            // means 200, 82 01 00 means 256. Exactly 0x80 is kept as a length of 128.
            int length = data[pos++] & 0xFF;
            if (length > 0x80) {
                int lengthBytes = length & 0x7F;
                length = 0;
                for (int i = 0; i < lengthBytes && pos < data.length; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            }
            if (pos + length > data.length) {
                return;
            }
            byte[] value = Arrays.copyOfRange(data, pos, pos + length);
            String name = HexCodec.bytesToHex(tag);
            // A repeated tag overwrites the earlier value, including one found inside a
            // constructed value.
            tags.put(name, HexCodec.bytesToHex(value));
            if (name.equals("C0")) {
                tags.put("track2EqKsn", HexCodec.bytesToHex(value));
            } else if (name.equals("C2")) {
                tags.put("encTrack2Eq", HexCodec.bytesToHex(value));
            } else if (name.equals("C4")) {
                tags.put("maskedPAN", HexCodec.bytesToHex(value));
            }
            // Bit 6 marks a constructed value, stored whole and also opened into the same table:
            // 70 03 5A 01 12 yields 70 = 5A0112 and 5A = 12.
            if ((tag[0] & 0x20) == 0x20) {
                decodeTlv(value, tags);
            }
            pos += length;
        }
    }

    boolean isReady() {
        return audioStarted;
    }

    boolean sendPacket(DevicePacket packet) {
        // Returns false without touching the tone player when audio is off; otherwise it returns
        // the tone player's answer.
        return audioStarted && CommandCodes.tonePlayer.play(packet.toBytes());
    }

    /** Amount and cashback (6 BCD bytes each), currency (2 BCD bytes) and transaction type. */
    byte[] buildSessionData() {
        // Spaces become zeros: amount "1500" gives 000000001500, currency "600" gives 0600, and
        // GOODS gives 00, for 30 hex digits, or 15 bytes.
        return HexCodec.fromHex(String.format("%12s%12s%4s%02X", amount, cashbackAmount, currency, transactionType.ordinal())
                .replace(' ', '0'));
    }

    void setPendingResult(TransactionResult result) {
        pendingResult = result;
    }

    void setWaiting(boolean isWaiting) {
        waiting = isWaiting;
    }

    void setTags(byte[] data) {
        tagData = data == null ? "" : HexCodec.bytesToHex(data);
    }

    /**
     * Compares content, not references; gives -1 when the tag is absent, as with the default empty
     * tagTable.
     */
    static int findTag(byte[][] table, byte[] tag) {
        for (int i = 0; i < table.length; i++) {
            if (Arrays.equals(table[i], tag)) {
                return i;
            }
        }
        return -1;
    }

    void notifyError(Error error) {
        // Posted rather than called, so the error reaches the listener after whatever is already
        // queued.
        handler.post(() -> listener.onError(error));
    }

    void notifyAutoConfigProgress(double percentage) {
        handler.post(() -> listener.onAutoConfigProgressUpdate(percentage));
    }

    void notifyAutoConfigCompleted(boolean isDefaultSettings, String settings) {
        handler.post(() -> listener.onAutoConfigCompleted(isDefaultSettings, settings));
    }

    void notifySetAutoConfigResult(boolean isSuccess) {
        // Only failure is reported; success gives no callback.
        if (!isSuccess) {
            handler.post(() -> listener.onAutoConfigError(AutoConfigError.INTERRUPTED));
        }
    }

    boolean sendTestCommand() {
        return sendPacket(new DevicePacket((byte) 2, new byte[] {CommandCodes.modeCode}));
    }

    boolean sendEchoCommand(byte[] data) {
        return sendPacket(new DevicePacket((byte) 14, data));
    }

    /** A reader plugged into or pulled from the jack. */
    void onDevicePresence(boolean plugged) {
        if (detectDeviceChange) {
            // Posted, so presence changes reach the listener on the handler's Looper whatever
            // thread reports them.
            handler.post(plugged ? listener::onDevicePlugged : listener::onDeviceUnplugged);
        }
    }

    /** A frame from the SignalDecoder; frames that fail their check are dropped. */
    void onFrame(byte[] frame) {
        DevicePacket packet = DevicePacket.parse(frame);
        if (packet != null) {
            handler.post(() -> dispatch(packet));
        }
    }

    private void dispatch(DevicePacket packet) {
        byte[] data = packet.data;
        // Any command byte without a case gives onError(UNKNOWN) instead of being ignored.
        switch (packet.command) {
            case ANSWER_TEST:
                CommandCodes.setSignalOk(true);
                break;
            case ANSWER_ECHO:
                // A test answer marks the signal good whatever it carries; an echo answer does so
                // only when its data matches echoTestData byte for byte.
                CommandCodes.setSignalOk(Arrays.equals(data, CommandCodes.echoTestData));
                break;
            case ANSWER_DEVICE_INFO:
                listener.onReturnDeviceInfo(table(data, 0));
                break;
            case ANSWER_CHECK_CARD:
                // The first byte picks the result by ordinal and the rest is key=value text: 01
                // then "a=b" gives ICC with {a=b}. Empty data, or a byte outside the enum, throws
                // on the looper.
                listener.onReturnCheckCardResult(CheckCardResult.values()[data[0]], table(data, 1));
                break;
            case REQUEST_TERMINAL_TIME:
                listener.onRequestTerminalTime();
                break;
            case REQUEST_SELECT_APPLICATION:
                listener.onRequestSelectApplication(new ArrayList<>(Arrays.asList(new String(data, StandardCharsets.UTF_8).split("\n"))));
                break;
            case REQUEST_FINAL_CONFIRM:
                listener.onRequestFinalConfirm();
                break;
            case REQUEST_SERVER_CONNECTIVITY:
                listener.onRequestCheckServerConnectivity();
                break;
            case REQUEST_ONLINE_PROCESS:
                listener.onRequestOnlineProcess(HexCodec.bytesToHex(data));
                break;
            case ANSWER_BATCH_DATA:
                listener.onReturnBatchData(HexCodec.bytesToHex(data));
                break;
            case ANSWER_EMV_CARD_DATA:
                // Only a first byte of 1 counts as success; the remaining bytes go out as hex, and
                // empty data throws.
                listener.onReturnEmvCardDataResult(data[0] == 1, HexCodec.bytesToHex(Arrays.copyOfRange(data, 1, data.length)));
                break;
            case ANSWER_TRANSACTION_RESULT:
                listener.onReturnTransactionResult(TransactionResult.values()[data[0]], table(data, 1));
                break;
            default:
                listener.onError(Error.UNKNOWN);
        }
    }

    /** "key=value" lines, UTF-8, from offset on. */
    static Hashtable<String, String> table(byte[] data, int offset) {
        // Lines without = are skipped; the key ends at the first =, so "k=a=b" maps k to "a=b",
        // and a repeated key keeps its last value.
        Hashtable<String, String> table = new Hashtable<>();
        for (String line : new String(data, offset, data.length - offset, StandardCharsets.UTF_8).split("\n")) {
            if (line.contains("=")) {
                table.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        return table;
    }
}
