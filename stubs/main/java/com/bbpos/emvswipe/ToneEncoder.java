package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the SDK's tone codec. No audio is decoded: each sample SignalDecoder recorded is
 * one byte of a frame, and a frame is whole once its length says so. takePacket gives its command,
 * length and data followed by the check byte, as verifyPackets in CommandCodes reads them.
 */
final class ToneEncoder {

    enum ToneType { SILENCE }

    enum ToneProfile { NORMAL, DiffNew2K, DiffNew4K }

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private byte[] packet = new byte[0];

    ToneEncoder(ToneType toneType, int sampleBlock, int sampleRate, ToneProfile profile, Object tones, int offset) {
    }

    boolean decodeSample(short sample) {
        frame.write(sample);
        byte[] bytes = frame.toByteArray();
        if (bytes.length >= 3 && bytes.length == 4 + ((bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF))) {
            packet = Arrays.copyOf(bytes, bytes.length);
            frame.reset();
            return true;
        }
        return false;
    }

    byte[] takePacket() {
        byte[] taken = packet;
        packet = new byte[0];
        return taken;
    }
}
