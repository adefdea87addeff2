package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.Card;

/**
 * Stand-in for a Walker audio-jack card reader, plugged into the audio link that TonePlayer and
 * SignalDecoder stand in for. It answers the commands EmvSwipeController sends (device info,
 * amount, check card, start EMV, application selection, terminal time, final confirm, server
 * connectivity, online process result, EMV card data) from the card the host loads: a swipe's
 * tracks, a chip card's applications and an online TLV computed from the amount, date and card, or
 * NOT_ICC for a chip that does not work.
 */
public final class WalkerReaderStandIn {

    public static final String FIRMWARE = "3.2.1";
    public static final String BATTERY = "4.05";
    private static WalkerReaderStandIn plugged;
    private static SignalDecoder listener;

    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private Card card;
    private boolean chip;
    private boolean waitingForCard;
    private byte[] session = new byte[15];
    private byte[] date = new byte[3];
    private String aid;
    private int counter;

    /** Puts a reader in the jack; a listening decoder hears it. */
    public static synchronized WalkerReaderStandIn plugIn() {
        plugged = new WalkerReaderStandIn();
        Thread thread = new Thread(plugged::serve, "walker-stand-in");
        thread.setDaemon(true);
        thread.start();
        if (listener != null) {
            listener.plugged(true);
        }
        return plugged;
    }

    static synchronized WalkerReaderStandIn plugged() {
        return plugged;
    }

    static synchronized void listen(SignalDecoder decoder) {
        listener = decoder;
    }

    static synchronized void stopListening(SignalDecoder decoder) {
        if (listener == decoder) {
            listener = null;
        }
    }

    public synchronized void swipe(Card swiped) {
        load(swiped, false);
    }

    public synchronized void insert(Card inserted) {
        load(inserted, true);
    }

    private void load(Card loaded, boolean isChip) {
        card = loaded;
        chip = isChip;
        if (waitingForCard) {
            answerCheckCard();
        }
    }

    void receive(byte[] frame) {
        frames.add(frame);
    }

    private void serve() {
        try {
            while (true) {
                DevicePacket packet = DevicePacket.parse(frames.take());
                if (packet != null) {
                    synchronized (this) {
                        answer(packet);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void answer(DevicePacket packet) {
        byte[] data = packet.data;
        switch (packet.command) {
            case 2:
                send(EmvSwipeController.ANSWER_TEST, new byte[0]);
                break;
            case 14:
                send(EmvSwipeController.ANSWER_ECHO, data);
                break;
            case 8:
                send(EmvSwipeController.ANSWER_DEVICE_INFO, lines("firmwareVersion", FIRMWARE, "batteryLevel", BATTERY,
                        "serialNumber", "WLK0000042"));
                break;
            case 4:
                session = data;
                break;
            case 48:
                boolean held = card != null && chip && card.chipWorks;
                send(EmvSwipeController.ANSWER_EMV_CARD_DATA, !held ? new byte[] {0} : concat(new byte[] {1},
                        tlv("5A", HexCodec.fromHex(wholeBytes(card.pan))),
                        tlv("5F24", HexCodec.fromHex(card.expiry + "31")), tlv("5F30", HexCodec.fromHex("0" + card.serviceCode)),
                        tlv("57", HexCodec.fromHex(track2Equivalent()))));
                break;
            case 122:
                waitingForCard = true;
                if (card != null) {
                    answerCheckCard();
                }
                break;
            case -122:
                send(EmvSwipeController.REQUEST_TERMINAL_TIME, new byte[0]);
                break;
            case -128:
                date = Arrays.copyOf(data, 3);
                send(EmvSwipeController.REQUEST_SELECT_APPLICATION,
                        String.join("\n", card.applications.values()).getBytes(StandardCharsets.UTF_8));
                break;
            case 6:
                aid = new ArrayList<>(card.applications.keySet()).get((data[0] & 0xFF) - 1);
                send(EmvSwipeController.REQUEST_FINAL_CONFIRM, new byte[0]);
                break;
            case 36:
                if (data[0] == 0) {
                    send(EmvSwipeController.REQUEST_SERVER_CONNECTIVITY, new byte[0]);
                } else {
                    result(EmvSwipeController.TransactionResult.TERMINATED);
                }
                break;
            case 12:
                if (data[0] == 0) {
                    send(EmvSwipeController.REQUEST_ONLINE_PROCESS, onlineTlv());
                } else {
                    result(EmvSwipeController.TransactionResult.TERMINATED);
                }
                break;
            case 18:
                boolean approved = "3030".equals(EmvSwipeController.decodeTlv(HexCodec.bytesToHex(data)).get("8A"));
                byte[] tc = Arrays.copyOf(digest(concat(cryptogramInput(), new byte[] {0x30, approved ? (byte) 0x30 : 0x35})), 8);
                send(EmvSwipeController.ANSWER_BATCH_DATA, concat(tlv("9F27", new byte[] {(byte) (approved ? 0x40 : 0x00)}),
                        tlv("9F26", tc), tlv("95", new byte[5]), tlv("9F10", issuerData()),
                        tlv("9F5B", tlv("9F27", new byte[] {(byte) (approved ? 0x40 : 0x00)}))));
                result(approved ? EmvSwipeController.TransactionResult.APPROVED : EmvSwipeController.TransactionResult.DECLINED);
                card = null;
                break;
            default:
                break;
        }
    }

    private void answerCheckCard() {
        waitingForCard = false;
        if (chip) {
            EmvSwipeController.CheckCardResult result = card.chipWorks ? EmvSwipeController.CheckCardResult.ICC
                    : EmvSwipeController.CheckCardResult.NOT_ICC;
            send(EmvSwipeController.ANSWER_CHECK_CARD, new byte[] {(byte) result.ordinal()});
            return;
        }
        String track1 = card.track1();
        String track2 = card.track2();
        byte[] ksn = nextKsn();
        byte[] answer = lines("track1Length", "" + track1.length(), "encTrack1", encrypt(track1, ksn),
                "track2Length", "" + track2.length(), "encTrack2", encrypt(track2, ksn), "track3Length", "", "encTrack3", "",
                "maskedPAN", card.maskedPan(), "ksn", HexCodec.bytesToHex(ksn));
        card = null;
        send(EmvSwipeController.ANSWER_CHECK_CARD, concat(new byte[] {(byte) EmvSwipeController.CheckCardResult.MCR.ordinal()}, answer));
    }

    /** The ARQC and the other bit-55 tags, plus the reader's own C2 (track 2 equivalent, enciphered), C4, C0. */
    private byte[] onlineTlv() {
        counter++;
        byte[] ksn = nextKsn();
        byte[] arqc = Arrays.copyOf(digest(cryptogramInput()), 8);
        return concat(tlv("9F26", arqc), tlv("9F27", new byte[] {(byte) 0x80}), tlv("9F06", HexCodec.fromHex(aid)),
                tlv("82", new byte[] {0x58, 0x00}), tlv("9F36", atc()), tlv("9F10", issuerData()), tlv("95", new byte[5]),
                tlv("9F37", Arrays.copyOf(digest(atc()), 4)), tlv("9A", date), tlv("9F02", Arrays.copyOf(session, 6)),
                tlv("9C", new byte[] {0x00}), tlv("5F2A", Arrays.copyOfRange(session, 12, 14)),
                tlv("C2", HexCodec.fromHex(encrypt(track2Equivalent(), ksn))),
                tlv("C4", HexCodec.fromHex(card.maskedPan())), tlv("C0", ksn));
    }

    private String track2Equivalent() {
        return wholeBytes(card.pan + "D" + card.expiry + card.serviceCode + "0000000000");
    }

    /** Hex digits F-padded to whole bytes. */
    private static String wholeBytes(String hex) {
        return hex.length() % 2 == 0 ? hex : hex + "F";
    }

    private byte[] cryptogramInput() {
        return concat(card.pan.getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(session, 6), date, atc());
    }

    private byte[] atc() {
        return new byte[] {(byte) (counter >> 8), (byte) counter};
    }

    private void result(EmvSwipeController.TransactionResult result) {
        send(EmvSwipeController.ANSWER_TRANSACTION_RESULT, new byte[] {(byte) result.ordinal()});
    }

    private int ksnCounter;

    private byte[] nextKsn() {
        ksnCounter++;
        return HexCodec.fromHex(String.format("FFFF0123456789E%05X", ksnCounter));
    }

    /** The text's bytes XOR a key stream from the KSN, as hex. */
    private static String encrypt(String text, byte[] ksn) {
        byte[] key = digest(ksn);
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return HexCodec.bytesToHex(data);
    }

    private static byte[] issuerData() {
        return HexCodec.fromHex("0110A00003220000000000000000000000FF");
    }

    private static byte[] lines(String... keyValues) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            text.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] tlv(String tag, byte[] value) {
        return concat(HexCodec.fromHex(tag), new byte[] {(byte) value.length}, value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(byte command, byte[] data) {
        SignalDecoder decoder;
        synchronized (WalkerReaderStandIn.class) {
            decoder = listener;
        }
        if (decoder != null) {
            decoder.receive(new DevicePacket(command, data).toBytes());
        }
    }
}
