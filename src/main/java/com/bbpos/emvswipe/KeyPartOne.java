/*
 * Holds one static eight-byte array that any class in the package can read; final fixes the
 * reference, not the contents.
 */
package com.bbpos.emvswipe;

/**
 * Holds a hidden part of the SDK's cipher setup; only a placeholder of zero bytes here.
 */
final class KeyPartOne {
    protected static final byte[] keyBytes = new byte[8];
}
