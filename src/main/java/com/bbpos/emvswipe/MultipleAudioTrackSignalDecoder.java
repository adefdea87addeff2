/*
 * Holds one static eight-byte array that any class in the package can read; final fixes only the
 * reference, not the array contents.
 */
package com.bbpos.emvswipe;

/**
 * Holds a hidden part of the SDK's cipher setup; only a placeholder of zero bytes here.
 */
final class MultipleAudioTrackSignalDecoder {
    protected static final byte[] maskBytes = new byte[8];
}
