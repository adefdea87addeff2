package com.bbpos.emvswipe;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's signal decoder, the reader-to-phone half of the audio link: the Walker
 * reader stand-in hands it whole frames, which go to the controller. While recording, the frames'
 * bytes are kept, one sample each, for ToneEncoder to read back.
 */
final class SignalDecoder {
    boolean abortRequested;
    private final EmvSwipeController controller;
    private final List<Short> recording = new ArrayList<>();
    private boolean recordingOn;

    SignalDecoder(EmvSwipeController controller) {
        this.controller = controller;
    }

    void applySettings() {
    }

    void startAudio() {
        WalkerReaderStandIn.listen(this);
    }

    void stopAudio() {
        WalkerReaderStandIn.stopListening(this);
    }

    boolean isDevicePresent() {
        return WalkerReaderStandIn.plugged() != null;
    }

    synchronized void startRecording() {
        recording.clear();
        recordingOn = true;
    }

    synchronized short[] stopRecording() {
        recordingOn = false;
        short[] samples = new short[recording.size()];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = recording.get(i);
        }
        return samples;
    }

    void plugged(boolean present) {
        controller.onDevicePresence(present);
    }

    void receive(byte[] frame) {
        synchronized (this) {
            if (recordingOn) {
                for (byte b : frame) {
                    recording.add((short) (b & 0xFF));
                }
            }
        }
        controller.onFrame(frame);
    }
}
