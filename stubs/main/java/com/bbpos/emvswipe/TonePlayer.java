package com.bbpos.emvswipe;

/**
 * Stand-in for the SDK's tone player, the phone-to-reader half of the audio link: it hands each
 * frame to the Walker reader stand-in in the jack instead of playing it as tones.
 */
final class TonePlayer {
    // Placeholder cipher part
    static final byte[] transformationTail = new byte[8];

    /** Settings changes need no work when no tones are played. */
    void reconfigure() {
    }

    boolean play(byte[] frame) {
        WalkerReaderStandIn reader = WalkerReaderStandIn.plugged();
        if (reader == null) {
            return false;
        }
        reader.receive(frame);
        return true;
    }
}
