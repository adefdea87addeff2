/*
 * One static XOR fold; DevicePacket uses it both to append the check byte and to verify it, and an
 * empty array gives 0.
 */
package com.bbpos.emvswipe;

/**
 * The check byte that ends every packet on the audio link: the XOR of the bytes before it.
 */
final class Checksum {

    static byte compute(byte[] payload) {
        byte check = 0;
        for (byte b : payload) {
            check ^= b;
        }
        return check;
    }
}
