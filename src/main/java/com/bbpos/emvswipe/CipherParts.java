/*
 * Exposes one package-visible six-byte array, transformationHead, to the package.
 */
package com.bbpos.emvswipe;

/**
 * Holds a hidden part of the SDK's cipher setup; only a placeholder of zero bytes here.
 */
final class CipherParts {
    protected static final byte[] transformationHead = new byte[6];
}
