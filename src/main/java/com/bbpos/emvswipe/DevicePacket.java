/*
 * Pairs a command byte with its data; toBytes builds the framed form and parse reads it back. The
 * controller wraps each outgoing command in one before handing toBytes to the tone player, and
 * parses each incoming frame before dispatch.
 */
package com.bbpos.emvswipe;

import java.util.Arrays;

/**
 * One command or answer on the audio link. On the wire: command, data length (two bytes, high
 * first), data, then the Checksum of all that.
 */
final class DevicePacket {
    final byte command;
    final byte[] data;

    DevicePacket(byte command, byte[] data) {
        this.command = command;
        // Null is stored as an empty array, so toBytes always has data to copy.
        this.data = data == null ? new byte[0] : data;
    }

    byte[] toBytes() {
        byte[] frame = new byte[data.length + 4];
        frame[0] = command;
        // Two length bytes frame up to 65535 data bytes: 300 bytes gives 0x01 0x2C.
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = Checksum.compute(Arrays.copyOf(frame, frame.length - 1));
        return frame;
    }

    /** The packet a whole frame carries, or null when its length or check byte is wrong. */
    static DevicePacket parse(byte[] frame) {
        if (frame.length < 4 || ((frame[1] & 0xFF) << 8 | (frame[2] & 0xFF)) != frame.length - 4
                || Checksum.compute(Arrays.copyOf(frame, frame.length - 1)) != frame[frame.length - 1]) {
            return null;
        }
        return new DevicePacket(frame[0], Arrays.copyOfRange(frame, 3, frame.length - 1));
    }
}
