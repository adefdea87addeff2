/*
 * Exposes one package-visible eight-byte array, keyBytes, to the package.
 */
package com.bbpos.emvswipe;

/**
 * Holds a hidden part of the SDK's cipher setup; only a placeholder of zero bytes here.
 */
final class AudioCommands {
    protected static final byte[] keyBytes = new byte[8];
}
