/*
 * Tunes the audio link to the reader by searching over playback volume, polarity, channel, decoder
 * profile and offset, two gain levels, tone index, sample rate and block size, then keeps the
 * first combination that answers. startAutoConfig drives the search. It tests each candidate with
 * checkConnection, which sends a command through the controller and blocks on a shared monitor
 * until setSignalOk reports the reply. cancelAutoConfig sets a flag and wakes that wait. Every
 * cancel or failed phase restores the values held at entry through applySettings. A success
 * encrypts the chosen values into a hex string that setAutoConfig can later decrypt and apply.
 * loadSettings picks either those saved values or per-device defaults from model-name lists, and
 * every method works on one set of static fields.
 */
package com.bbpos.emvswipe;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * All members are static, so there is one process-wide set of tuning values, one saved
 * configuration and one wait monitor, shared by every caller. controller, tonePlayer,
 * signalDecoder and context are dereferenced here without null checks, so they must be assigned
 * before any of the auto-configuration methods run.
 */
final class CommandCodes {
    /**
     * Decides the last fallback in defaultVolumeOffset: 2 steps below maximum while true, 0 when
     * false. It starts true.
     */
    private static boolean preferAlt = true;
    /**
     * Monitor for the request/reply handshake. waitForSignal and waitForSignalSeq wait on it after
     * sending a command, and setSignalOk notifies it with the outcome.
     */
    private static final Object lock = new Object();
    /**
     * Payload for the echo command sent by waitForSignalSeq; filled once in the static
     * initializer.
     */
    protected static final byte[] echoTestData;
    /**
     * Polarity candidates for the search loop, tried in array order, so false comes first; its
     * length also scales the progress total.
     */
    private static final boolean[] reverseOptions;
    /**
     * Channel values tried for each polarity, 6 before 1; the two lengths give the 2 × 2
     * combinations per volume step in the progress total.
     */
    private static final int[] channelOptions;
    /**
     * Gain candidates for the second and third gain passes. The third pass indexes this array with
     * the length of secondGainLevelOptions, so both arrays must keep the same length, four entries
     * each.
     */
    private static final int[] gainLevelOptions;
    /**
     * Second-gain candidates swept in the first gain pass with gainLevel fixed at 16, and paired
     * index by index with gainLevelOptions in the third pass.
     */
    private static final int[] secondGainLevelOptions;
    /**
     * Tone indices tried at each volume step of the tone pass, which only runs when the firmware
     * compares at or above its threshold.
     */
    private static final int[] toneIndexOptions;
    /**
     * Eight bytes XOR-ed, byte for byte, with TripleDesCipher.keyBytes to form key bytes 0 to 7.
     * The same derivation runs in startAutoConfig and setAutoConfig, so both reach one key.
     */
    private static byte[] keyMask;
    /**
     * True from the start of startAutoConfig until it returns; every exit path, success or
     * failure, clears it before the completion callback.
     */
    protected static boolean autoConfigRunning;
    /**
     * Target of the progress, completion, result and error callbacks, and the sender of the test
     * and echo commands used as probes.
     */
    protected static EmvSwipeController controller;
    protected static TonePlayer tonePlayer;
    protected static SignalDecoder signalDecoder;
    protected static Context context;
    /**
     * Derived from reverse and sampleBlock by updateModeCode and loadSettings; see updateModeCode
     * for the mapping.
     */
    protected static byte modeCode;
    /**
     * Outcome written by setSignalOk just before it notifies lock; the waiting probe returns it
     * after waking.
     */
    private static boolean lastResult;
    /**
     * Set by cancelAutoConfig and reset at the start of each run, so a cancel issued before a run
     * begins is lost. startAutoConfig polls it between steps and, when set, restores the entry
     * values and reports failure.
     */
    private static boolean cancelled;
    /**
     * Becomes true once a run saves a configuration or setAutoConfig applies one. After that,
     * loadSettings uses the saved values, and the next startAutoConfig starts its first check from
     * per-device defaults instead of the current values.
     */
    private static boolean hasSavedState;
    protected static boolean fastMode;
    protected static double sampleRate;
    protected static int toneIndex;
    /**
     * Number of volume steps below the music stream's maximum; updateVolume subtracts it from the
     * maximum.
     */
    protected static int volumeOffset;
    protected static boolean slowMode;
    protected static int gainLevel;
    protected static int secondGainLevel;
    /**
     * Block size value. The code assigns 2000, 4000 or 7350, and updateModeCode maps those to mode
     * codes, with any other value taking the 7350 branch.
     */
    protected static int sampleBlock;
    private static boolean reverse;
    protected static ToneEncoder.ToneProfile profile;
    /**
     * Offset given to the candidate decoders; the search only produces 0 or 34.
     */
    protected static int offsetA;
    protected static int channel;
    /**
     * The saved fields hold the last configuration produced by a successful run or by
     * setAutoConfig; loadSettings copies them back while hasSavedState is true.
     */
    private static boolean savedFastMode;
    private static double savedSampleRate;
    private static int savedToneIndex;
    private static int savedVolumeOffset;
    private static boolean savedSlowMode;
    private static int savedGainLevel;
    private static int savedSecondGainLevel;
    private static int savedSampleBlock;
    private static boolean savedReverse;
    private static ToneEncoder.ToneProfile savedProfile;
    private static int savedOffsetA;
    private static int savedChannel;
    /**
     * Set when the decoder raises abortRequested during a probe. It ends the volume search loop
     * only at that loop's condition, so the current polarity and channel sweeps finish first.
     */
    private static boolean aborted;

    static {
        // The search tries options in array order, so the first entry of each array is the first
        // candidate.
        reverseOptions = new boolean[]{false, true};
        channelOptions = new int[]{6, 1};
        gainLevelOptions = new int[]{16, 25, 50, 100};
        secondGainLevelOptions = new int[]{1, 25, 50, 100};
        toneIndexOptions = new int[]{0, 1};
        // Placeholder key mask
        keyMask = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        autoConfigRunning = false;
        hasSavedState = false;
        aborted = false;
        // 254 bytes holding 1 through 254 in order, so no byte is 0 or 255.
        echoTestData = new byte[254];
        for (int i = 0; i < echoTestData.length; i++) {
            echoTestData[i] = (byte) (i + 1);
        }
    }

    /**
     * Runs the whole search on the calling thread, blocking on sleeps and reply waits, and reports
     * only through controller callbacks. Phases in order: a check of the starting values, a
     * volume/polarity/channel/profile search, three gain passes, an optional tone pass, and a
     * block-size upgrade. A cancel or failed phase restores the entry snapshot and reports false
     * with an empty string. Success saves the result and reports true with the encrypted settings.
     */
    protected static void startAutoConfig() {
        // Progress units, one per counted attempt. The initial check is 1. The search is 3 volume
        // steps × 2 polarities × 2 channels × 4 checks = 48; shift binds looser than
        // multiplication, so the term is (3·2·2) << 2 = 48, giving 49. The gain passes add 4 × 3 =
        // 12 for 61, and the tone pass adds 3 × 2 = 6 for 67.
        int totalSteps = 1 + ((int) Math.ceil(2.5) * reverseOptions.length * channelOptions.length << 2)
                + gainLevelOptions.length * 3 + (int) Math.ceil(2.5) * toneIndexOptions.length;
        // Two more units for the block-size checks at the end, giving 69; the final progress call
        // uses 69, so it reports exactly 100.
        totalSteps += 2;
        int step = 0;
        // Progress values are percentages of totalSteps; this first call reports 0.
        controller.notifyAutoConfigProgress(0.0 / totalSteps);
        cancelled = false;
        autoConfigRunning = true;
        aborted = false;
        // Snapshot of all twelve tuning fields. Every cancel and failure exit hands these back to
        // applySettings, so a failed run leaves the link as it found it.
        boolean origFastMode = fastMode;
        double origSampleRate = sampleRate;
        int origToneIndex = toneIndex;
        int origVolumeOffset = volumeOffset;
        boolean origSlowMode = slowMode;
        int origGainLevel = gainLevel;
        int origSecondGainLevel = secondGainLevel;
        int origSampleBlock = sampleBlock;
        boolean origReverse = reverse;
        ToneEncoder.ToneProfile origProfile = profile;
        int origOffsetA = offsetA;
        int origChannel = channel;
        // After an earlier success or an applied setAutoConfig, the first check uses the
        // per-device defaults rather than the current values. With no saved state, the current
        // values are tested as they stand.
        if (hasSavedState) {
            fastMode = defaultFastMode();
            sampleRate = defaultSampleRate();
            toneIndex = defaultToneIndex();
            volumeOffset = defaultVolumeOffset();
            slowMode = defaultSlowMode();
            gainLevel = defaultGainLevel();
            secondGainLevel = defaultSecondGainLevel();
            sampleBlock = defaultSampleBlock();
            reverse = defaultReverse();
            profile = defaultProfile();
            offsetA = defaultOffsetA();
            channel = defaultChannel();
            // Pushes the new values out one part at a time: player, stream volume, mode code,
            // decoder (200 ms pause) and finally an audio restart (400 ms).
            tonePlayer.reconfigure();
            updateVolume();
            updateModeCode();
            applyDecoderSettings();
            restartAudio();
        }
        // Honors a cancel that arrived during the default push, before any probe is sent.
        if (cancelled) {
            autoConfigRunning = false;
            applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                    origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
            controller.notifyAutoConfigCompleted(false, "");
            return;
        }
        // If the starting values already answer, the run ends at once with success and an empty
        // string; the saved fields and hasSavedState are left as they were.
        if (checkConnection()) {
            autoConfigRunning = false;
            controller.notifyAutoConfigCompleted(true, "");
            return;
        }
        // Checked again because cancelAutoConfig wakes the probe with a false result, which would
        // otherwise look like an ordinary failed check.
        if (cancelled) {
            autoConfigRunning = false;
            applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                    origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
            controller.notifyAutoConfigCompleted(false, "");
            return;
        }
        step++;
        // Step 1 of 69, about 1.45 percent.
        controller.notifyAutoConfigProgress(100.0 / totalSteps);
        // Fixed baseline for the search: rate 3000, both gains 100, block 2000, NORMAL profile
        // with offset 0, channel 1, fast and slow mode off. applySettings pushes all of it and
        // restarts audio before the first probe.
        fastMode = false;
        sampleRate = 3000.0;
        toneIndex = 0;
        volumeOffset = 0;
        slowMode = false;
        gainLevel = 100;
        secondGainLevel = 100;
        sampleBlock = 2000;
        reverse = false;
        profile = ToneEncoder.ToneProfile.NORMAL;
        offsetA = 0;
        channel = 1;
        tonePlayer.reconfigure();
        applySettings(fastMode, sampleRate, toneIndex, volumeOffset, slowMode, gainLevel, secondGainLevel, sampleBlock,
                reverse, profile, offsetA, channel);
        // Set only when a live probe answers; it stays false if the loop runs out of combinations
        // or aborted stops it.
        boolean found = false;
        // Search volume, polarity and channel until the reader answers
        search:
        while (volumeOffset < 5 && !aborted) {
            // Volume is pushed once per volume step, before the polarity and channel sweeps that
            // share it.
            updateVolume();
            for (int reverseIndex = 0; reverseIndex < reverseOptions.length; reverseIndex++) {
                reverse = reverseOptions[reverseIndex];
                // Polarity changes the mode code, so updateModeCode runs here; the decoder sees it
                // through applyDecoderSettings below.
                updateModeCode();
                for (int channelIndex = 0; channelIndex < channelOptions.length; channelIndex++) {
                    channel = channelOptions[channelIndex];
                    // Audio is restarted after each channel change. The cancel check follows
                    // because the restart blocks for 400 ms.
                    restartAudio();
                    if (cancelled) {
                        autoConfigRunning = false;
                        applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                                origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
                        controller.notifyAutoConfigCompleted(false, "");
                        return;
                    }
                    // Each channel attempt first probes with NORMAL and offset 0, undoing any
                    // profile that a failed candidate below left in place.
                    profile = ToneEncoder.ToneProfile.NORMAL;
                    offsetA = 0;
                    applyDecoderSettings();
                    // Recording spans the live probe, so the reader's answer is captured for the
                    // offline checks below even when the live decode fails.
                    signalDecoder.startRecording();
                    if (checkConnection()) {
                        found = true;
                        // Recording is stopped on success; its samples are not needed.
                        signalDecoder.stopRecording();
                        break search;
                    }
                    // The samples from the failed NORMAL/0 probe are replayed through three
                    // candidate decoders. A candidate that yields only checksum-valid packets is
                    // applied and probed live. Those live probes are not recorded.
                    short[] samples = signalDecoder.stopRecording();
                    step++;
                    controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
                    ToneEncoder.ToneType silence = ToneEncoder.ToneType.SILENCE;
                    // Candidate 1: NORMAL with offset 34. A fresh ToneEncoder is built for each
                    // candidate, so no decoder state carries from one candidate to the next.
                    if (verifyPackets(new ToneEncoder(silence, sampleBlock, 44100, ToneEncoder.ToneProfile.NORMAL, null, 34),
                            samples)) {
                        profile = ToneEncoder.ToneProfile.NORMAL;
                        offsetA = 34;
                        applyDecoderSettings();
                        if (checkConnection()) {
                            found = true;
                            break search;
                        }
                    }
                    step++;
                    controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
                    // Candidate 2: DiffNew2K with offset 0.
                    if (verifyPackets(new ToneEncoder(silence, sampleBlock, 44100, ToneEncoder.ToneProfile.DiffNew2K, null, 0),
                            samples)) {
                        profile = ToneEncoder.ToneProfile.DiffNew2K;
                        offsetA = 0;
                        applyDecoderSettings();
                        if (checkConnection()) {
                            found = true;
                            break search;
                        }
                    }
                    step++;
                    controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
                    // Candidate 3: DiffNew2K with offset 34. Four progress units are spent per
                    // channel attempt whether or not any candidate matches, so a full sweep ends
                    // at 1 + 48 = 49.
                    if (verifyPackets(new ToneEncoder(silence, sampleBlock, 44100, ToneEncoder.ToneProfile.DiffNew2K, null, 34),
                            samples)) {
                        profile = ToneEncoder.ToneProfile.DiffNew2K;
                        offsetA = 34;
                        applyDecoderSettings();
                        if (checkConnection()) {
                            found = true;
                            break search;
                        }
                    }
                    step++;
                    controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
                    // After the three candidates, a cancel for this channel is honored before the
                    // next channel is tried.
                    if (cancelled) {
                        autoConfigRunning = false;
                        applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode,
                                origGainLevel, origSecondGainLevel, origSampleBlock, origReverse, origProfile,
                                origOffsetA, origChannel);
                        controller.notifyAutoConfigCompleted(false, "");
                        return;
                    }
                }
            }
            // Steps of 2 against the limit of 5 give the offsets 0, 2 and 4.
            volumeOffset += 2;
        }
        // A cancel that woke the last probe of the loop lands here.
        if (cancelled) {
            autoConfigRunning = false;
            applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                    origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
            controller.notifyAutoConfigCompleted(false, "");
            return;
        }
        // One-second pause before the gain passes; an interrupt is only printed and the run
        // continues.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached both when every combination failed and when aborted cut the loop short; in
        // either case the snapshot is restored.
        if (!found) {
            autoConfigRunning = false;
            applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                    origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
            controller.notifyAutoConfigCompleted(false, "");
            return;
        }
        // Resets progress to 49, the start of the gain section, because the search may have ended
        // early with fewer units counted.
        step = 1 + ((int) Math.ceil(2.5) * reverseOptions.length * channelOptions.length << 2);
        controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
        boolean gainFound = false;
        // Pass 1: gainLevel is fixed at 16 while secondGainLevel tries 1, 25, 50 and 100. Each
        // miss advances progress by one.
        gainLevel = gainLevelOptions[0];
        for (int index = 0; index < secondGainLevelOptions.length; index++) {
            secondGainLevel = secondGainLevelOptions[index];
            if (cancelled) {
                autoConfigRunning = false;
                applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                        origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
                controller.notifyAutoConfigCompleted(false, "");
                return;
            }
            // waitForSignal is used directly rather than checkConnection, so the gain passes send
            // only the test command, whatever the firmware version.
            if (waitForSignal()) {
                gainFound = true;
                break;
            }
            if (cancelled) {
                autoConfigRunning = false;
                applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                        origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
                controller.notifyAutoConfigCompleted(false, "");
                return;
            }
            step++;
            controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
        }
        if (cancelled) {
            autoConfigRunning = false;
            applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                    origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
            controller.notifyAutoConfigCompleted(false, "");
            return;
        }
        if (!gainFound) {
            // Pass 2 starts at unit 53 (49 + 4): secondGainLevel is fixed at 1 while gainLevel
            // tries 16, 25, 50 and 100.
            step = 1 + ((int) Math.ceil(2.5) * reverseOptions.length * channelOptions.length << 2)
                    + secondGainLevelOptions.length;
            controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
            secondGainLevel = secondGainLevelOptions[0];
            for (int index = 0; index < gainLevelOptions.length; index++) {
                gainLevel = gainLevelOptions[index];
                if (cancelled) {
                    autoConfigRunning = false;
                    applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode,
                            origGainLevel, origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA,
                            origChannel);
                    controller.notifyAutoConfigCompleted(false, "");
                    return;
                }
                if (waitForSignal()) {
                    gainFound = true;
                    break;
                }
                step++;
                controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
                if (cancelled) {
                    autoConfigRunning = false;
                    applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode,
                            origGainLevel, origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA,
                            origChannel);
                    controller.notifyAutoConfigCompleted(false, "");
                    return;
                }
            }
        }
        if (cancelled) {
            autoConfigRunning = false;
            applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                    origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
            controller.notifyAutoConfigCompleted(false, "");
            return;
        }
        if (!gainFound) {
            // Pass 3 starts at unit 57 (49 + 8): the two gains move together as (16,1), (25,25),
            // (50,50) and (100,100).
            step = 1 + ((int) Math.ceil(2.5) * reverseOptions.length * channelOptions.length << 2)
                    + (gainLevelOptions.length << 1);
            controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
            for (int index = 0; index < secondGainLevelOptions.length; index++) {
                gainLevel = gainLevelOptions[index];
                secondGainLevel = secondGainLevelOptions[index];
                if (cancelled) {
                    autoConfigRunning = false;
                    applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode,
                            origGainLevel, origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA,
                            origChannel);
                    controller.notifyAutoConfigCompleted(false, "");
                    return;
                }
                if (waitForSignal()) {
                    gainFound = true;
                    break;
                }
                step++;
                controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
                if (cancelled) {
                    autoConfigRunning = false;
                    applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode,
                            origGainLevel, origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA,
                            origChannel);
                    controller.notifyAutoConfigCompleted(false, "");
                    return;
                }
            }
        }
        if (cancelled) {
            autoConfigRunning = false;
            applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                    origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
            controller.notifyAutoConfigCompleted(false, "");
            return;
        }
        // No gain pair answered in any of the three passes, after at most twelve attempts.
        if (!gainFound) {
            autoConfigRunning = false;
            applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                    origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
            controller.notifyAutoConfigCompleted(false, "");
            return;
        }
        // The tone pass runs only when compareVersion finds the firmware at or above this
        // threshold; a null version compares as lower, so the pass is skipped. Progress jumps to
        // 61, the end of the gain section.
        if (compareVersion(EmvSwipeController.firmwareVersion, HexCodec.hexToBytes("070963")) >= 0) {
            step = 1 + ((int) Math.ceil(2.5) * reverseOptions.length * channelOptions.length << 2)
                    + gainLevelOptions.length * 3;
            controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean toneFound = false;
            // Tries rate 11025 with volume offsets 4, 2, 0, quietest first, and tone indices 0
            // then 1. It keeps the first pair that passes checkConnection, after at most six
            // attempts.
            sampleRate = 11025.0;
            // Kept so the search's volume can be put back if no tone pair answers.
            int previousVolumeOffset = volumeOffset;
            volumeOffset = 4;
            toneSearch:
            while (volumeOffset >= 0) {
                updateVolume();
                for (int index = 0; index < toneIndexOptions.length; index++) {
                    toneIndex = toneIndexOptions[index];
                    // checkConnection is used here, so on firmware at or above its own threshold
                    // the echo exchange must pass too.
                    if (checkConnection()) {
                        toneFound = true;
                        break toneSearch;
                    }
                    if (cancelled) {
                        autoConfigRunning = false;
                        applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode,
                                origGainLevel, origSecondGainLevel, origSampleBlock, origReverse, origProfile,
                                origOffsetA, origChannel);
                        controller.notifyAutoConfigCompleted(false, "");
                        return;
                    }
                    step++;
                    controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
                }
                // The loop ends after offset 0, since the next value is -2.
                volumeOffset -= 2;
            }
            // Falls back to the search's values: tone 0, rate 3000 and the remembered volume,
            // which is pushed to the stream again.
            if (!toneFound) {
                toneIndex = 0;
                sampleRate = 3000.0;
                volumeOffset = previousVolumeOffset;
                updateVolume();
            }
        }
        // Tries the 4000 block. DiffNew2K switches to its 4K form and NORMAL stays. modeCode is
        // recomputed because it depends on sampleBlock, and the decoder is then given the new
        // values.
        sampleBlock = 4000;
        if (profile == ToneEncoder.ToneProfile.DiffNew2K) {
            profile = ToneEncoder.ToneProfile.DiffNew4K;
        }
        updateModeCode();
        applyDecoderSettings();
        if (cancelled) {
            autoConfigRunning = false;
            applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                    origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
            controller.notifyAutoConfigCompleted(false, "");
            return;
        }
        // Progress 67: 61 plus the 6 tone attempts.
        step = 1 + ((int) Math.ceil(2.5) * reverseOptions.length * channelOptions.length << 2)
                + gainLevelOptions.length * 3 + (int) Math.ceil(2.5) * toneIndexOptions.length;
        controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
        // If 4000 fails, the block steps back to 2000 and the 2K profile, spending one of the last
        // two units (68).
        if (!checkConnection()) {
            if (profile == ToneEncoder.ToneProfile.DiffNew4K) {
                profile = ToneEncoder.ToneProfile.DiffNew2K;
            }
            sampleBlock = 2000;
            updateModeCode();
            applyDecoderSettings();
            if (cancelled) {
                autoConfigRunning = false;
                applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                        origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
                controller.notifyAutoConfigCompleted(false, "");
                return;
            }
            step++;
            controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
        } else if (compareVersion(EmvSwipeController.firmwareVersion, HexCodec.hexToBytes("070963")) >= 0) {
            // Holds DiffNew4K or NORMAL from the 4000 check, for the fallback below.
            ToneEncoder.ToneProfile previousProfile = profile;
            profile = ToneEncoder.ToneProfile.NORMAL;
            sampleBlock = 7350;
            applyDecoderSettings();
            updateModeCode();
            if (cancelled) {
                autoConfigRunning = false;
                applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                        origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
                controller.notifyAutoConfigCompleted(false, "");
                return;
            }
            if (!checkConnection()) {
                profile = previousProfile;
                sampleBlock = 4000;
                updateModeCode();
                applyDecoderSettings();
            }
        }
        if (cancelled) {
            autoConfigRunning = false;
            applySettings(origFastMode, origSampleRate, origToneIndex, origVolumeOffset, origSlowMode, origGainLevel,
                    origSecondGainLevel, origSampleBlock, origReverse, origProfile, origOffsetA, origChannel);
            controller.notifyAutoConfigCompleted(false, "");
            return;
        }
        // 69 of 69, which is 100 percent.
        step = 1 + ((int) Math.ceil(2.5) * reverseOptions.length * channelOptions.length << 2) + gainLevelOptions.length * 3
                + (int) Math.ceil(2.5) * toneIndexOptions.length + 2;
        controller.notifyAutoConfigProgress(100.0 * step / totalSteps);
        // Eight random bytes lead the plaintext, so the same settings give a different ciphertext
        // on each run; setAutoConfig drops the first 16 hex characters to discard them.
        byte[] randomPrefix = new byte[8];
        new Random().nextBytes(randomPrefix);
        // Comma-separated settings, read back by setAutoConfig
        String settings = "" + (fastMode ? "1," : "0,") + volumeOffset + "," + (reverse ? "1," : "0,") + channel + ","
                + gainLevel + "," + secondGainLevel + "," + sampleRate + "," + toneIndex + "," + sampleBlock + ","
                + profile + "," + offsetA + ",";
        // The plaintext is the prefix followed by the settings bytes. Example:
        // "0,2,0,1,16,1,3000.0,0,4000,NORMAL,0," is 36 characters, so plain is 44 bytes and its
        // hex form 88 characters.
        byte[] plain = new byte[randomPrefix.length + settings.length()];
        System.arraycopy(randomPrefix, 0, plain, 0, randomPrefix.length);
        System.arraycopy(settings.getBytes(), 0, plain, randomPrefix.length, settings.length());
        // Padding below works on this hex string, two characters per byte.
        String hex = HexCodec.bytesToHex(plain);
        // Pad to a whole 8-byte block, each pad byte holding the pad length
        int padLength = 8 - hex.length() % 16 / 2;
        // Each pass appends "0" and the decimal length, one two-character hex byte; it stays two
        // characters only because padLength is at most 8.
        for (int i = 0; i < padLength; i++) {
            hex = new StringBuilder(String.valueOf(hex)).append("0").append(padLength).toString();
        }
        // Assemble the 24-byte cipher key from masked key parts
        byte[] key = new byte[24];
        // Key bytes 0–7, 8–15 and 16–23 each come from one key array XOR-ed with one mask array.
        // setAutoConfig repeats the same 24 steps, so any change here must be mirrored there or
        // decryption will fail.
        key[0] = (byte) (TripleDesCipher.keyBytes[0] ^ keyMask[0]);
        key[1] = (byte) (TripleDesCipher.keyBytes[1] ^ keyMask[1]);
        key[2] = (byte) (TripleDesCipher.keyBytes[2] ^ keyMask[2]);
        key[3] = (byte) (TripleDesCipher.keyBytes[3] ^ keyMask[3]);
        key[4] = (byte) (TripleDesCipher.keyBytes[4] ^ keyMask[4]);
        key[5] = (byte) (TripleDesCipher.keyBytes[5] ^ keyMask[5]);
        key[6] = (byte) (TripleDesCipher.keyBytes[6] ^ keyMask[6]);
        key[7] = (byte) (TripleDesCipher.keyBytes[7] ^ keyMask[7]);
        key[8] = (byte) (KeyPartOne.keyBytes[0] ^ KeyPartTwo.maskBytes[0]);
        key[9] = (byte) (KeyPartOne.keyBytes[1] ^ KeyPartTwo.maskBytes[1]);
        key[10] = (byte) (KeyPartOne.keyBytes[2] ^ KeyPartTwo.maskBytes[2]);
        key[11] = (byte) (KeyPartOne.keyBytes[3] ^ KeyPartTwo.maskBytes[3]);
        key[12] = (byte) (KeyPartOne.keyBytes[4] ^ KeyPartTwo.maskBytes[4]);
        key[13] = (byte) (KeyPartOne.keyBytes[5] ^ KeyPartTwo.maskBytes[5]);
        key[14] = (byte) (KeyPartOne.keyBytes[6] ^ KeyPartTwo.maskBytes[6]);
        key[15] = (byte) (KeyPartOne.keyBytes[7] ^ KeyPartTwo.maskBytes[7]);
        key[16] = (byte) (AudioCommands.keyBytes[0] ^ MultipleAudioTrackSignalDecoder.maskBytes[0]);
        key[17] = (byte) (AudioCommands.keyBytes[1] ^ MultipleAudioTrackSignalDecoder.maskBytes[1]);
        key[18] = (byte) (AudioCommands.keyBytes[2] ^ MultipleAudioTrackSignalDecoder.maskBytes[2]);
        key[19] = (byte) (AudioCommands.keyBytes[3] ^ MultipleAudioTrackSignalDecoder.maskBytes[3]);
        key[20] = (byte) (AudioCommands.keyBytes[4] ^ MultipleAudioTrackSignalDecoder.maskBytes[4]);
        key[21] = (byte) (AudioCommands.keyBytes[5] ^ MultipleAudioTrackSignalDecoder.maskBytes[5]);
        key[22] = (byte) (AudioCommands.keyBytes[6] ^ MultipleAudioTrackSignalDecoder.maskBytes[6]);
        key[23] = (byte) (AudioCommands.keyBytes[7] ^ MultipleAudioTrackSignalDecoder.maskBytes[7]);
        // Encrypts the padded hex under the hex form of the 24-byte key; this string is what the
        // success callback carries and what setAutoConfig accepts back.
        String encrypted = TripleDesCipher.encryptHex(hex, HexCodec.bytesToHex(key));
        // Stores the winning values as the saved configuration; setting hasSavedState below makes
        // loadSettings return them.
        savedFastMode = fastMode;
        savedSampleRate = sampleRate;
        savedToneIndex = toneIndex;
        savedVolumeOffset = volumeOffset;
        savedSlowMode = slowMode;
        savedGainLevel = gainLevel;
        savedSecondGainLevel = secondGainLevel;
        savedSampleBlock = sampleBlock;
        savedReverse = reverse;
        savedProfile = profile;
        savedOffsetA = offsetA;
        savedChannel = channel;
        // Cleared before the success callback, as on every other exit.
        autoConfigRunning = false;
        hasSavedState = true;
        // This success carries the encrypted settings; the early success after the first check
        // carries an empty string instead.
        controller.notifyAutoConfigCompleted(true, encrypted);
    }

    /**
     * Replays recorded samples through a decoder. It returns true only if at least one non-empty
     * packet came out and every packet's last byte equals Checksum.compute over the bytes before
     * it; an empty sample array or no packets gives false. Example: a packet {a, b, c} passes only
     * when compute({a, b}) equals c.
     */
    private static boolean verifyPackets(ToneEncoder toneEncoder, short[] samples) {
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < samples.length; i++) {
            byte[] packet;
            // takePacket is called only when decodeSample reports a completed packet, and
            // zero-length packets are dropped. So every kept packet has at least one byte, and the
            // payload length below is never negative.
            if (toneEncoder.decodeSample(samples[i]) && (packet = toneEncoder.takePacket()).length != 0) {
                packets.add(packet);
            }
        }
        if (packets.size() == 0) {
            return false;
        }
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            // The payload is every byte but the last, which holds the checksum; one failing packet
            // rejects the whole candidate.
            byte[] payload = new byte[packet.length - 1];
            System.arraycopy(packet, 0, payload, 0, payload.length);
            if (Checksum.compute(payload) != packet[payload.length]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the run cancelled and wakes any thread blocked in waitForSignal or waitForSignalSeq
     * with a false result. startAutoConfig then reaches its next cancelled check without waiting
     * for a reply. If no probe is waiting, the notify has no effect and only the flag remains.
     */
    protected static void cancelAutoConfig() {
        cancelled = true;
        setSignalOk(false);
    }

    /**
     * Reverses the end of startAutoConfig: derives the same key, decrypts, drops the random prefix
     * and padding, and parses the eleven comma-separated fields in the order they were written. A
     * decrypt, padding or parse exception reports false, and a flag other than 0 or 1 reports
     * INPUT_INVALID_FORMAT instead. On success every tuning field and its saved copy are set and
     * the audio path is rebuilt.
     */
    protected static void setAutoConfig(String settings) {
        // Must match the key derivation in startAutoConfig byte for byte; a mismatch yields data
        // whose padding or fields fail to parse.
        byte[] key = new byte[24];
        key[0] = (byte) (TripleDesCipher.keyBytes[0] ^ keyMask[0]);
        key[1] = (byte) (TripleDesCipher.keyBytes[1] ^ keyMask[1]);
        key[2] = (byte) (TripleDesCipher.keyBytes[2] ^ keyMask[2]);
        key[3] = (byte) (TripleDesCipher.keyBytes[3] ^ keyMask[3]);
        key[4] = (byte) (TripleDesCipher.keyBytes[4] ^ keyMask[4]);
        key[5] = (byte) (TripleDesCipher.keyBytes[5] ^ keyMask[5]);
        key[6] = (byte) (TripleDesCipher.keyBytes[6] ^ keyMask[6]);
        key[7] = (byte) (TripleDesCipher.keyBytes[7] ^ keyMask[7]);
        key[8] = (byte) (KeyPartOne.keyBytes[0] ^ KeyPartTwo.maskBytes[0]);
        key[9] = (byte) (KeyPartOne.keyBytes[1] ^ KeyPartTwo.maskBytes[1]);
        key[10] = (byte) (KeyPartOne.keyBytes[2] ^ KeyPartTwo.maskBytes[2]);
        key[11] = (byte) (KeyPartOne.keyBytes[3] ^ KeyPartTwo.maskBytes[3]);
        key[12] = (byte) (KeyPartOne.keyBytes[4] ^ KeyPartTwo.maskBytes[4]);
        key[13] = (byte) (KeyPartOne.keyBytes[5] ^ KeyPartTwo.maskBytes[5]);
        key[14] = (byte) (KeyPartOne.keyBytes[6] ^ KeyPartTwo.maskBytes[6]);
        key[15] = (byte) (KeyPartOne.keyBytes[7] ^ KeyPartTwo.maskBytes[7]);
        key[16] = (byte) (AudioCommands.keyBytes[0] ^ MultipleAudioTrackSignalDecoder.maskBytes[0]);
        key[17] = (byte) (AudioCommands.keyBytes[1] ^ MultipleAudioTrackSignalDecoder.maskBytes[1]);
        key[18] = (byte) (AudioCommands.keyBytes[2] ^ MultipleAudioTrackSignalDecoder.maskBytes[2]);
        key[19] = (byte) (AudioCommands.keyBytes[3] ^ MultipleAudioTrackSignalDecoder.maskBytes[3]);
        key[20] = (byte) (AudioCommands.keyBytes[4] ^ MultipleAudioTrackSignalDecoder.maskBytes[4]);
        key[21] = (byte) (AudioCommands.keyBytes[5] ^ MultipleAudioTrackSignalDecoder.maskBytes[5]);
        key[22] = (byte) (AudioCommands.keyBytes[6] ^ MultipleAudioTrackSignalDecoder.maskBytes[6]);
        key[23] = (byte) (AudioCommands.keyBytes[7] ^ MultipleAudioTrackSignalDecoder.maskBytes[7]);
        String decoded;
        try {
            // Skip the 8-byte random prefix, then strip the block padding
            String data = TripleDesCipher.decryptHex(settings, HexCodec.bytesToHex(key)).substring(16);
            // The last two characters are read as a decimal number, which works because the writer
            // only emits "01" to "08". Example: data ending in "04040404" gives 4, so 4 << 1 = 8
            // hex characters are removed. A short or non-numeric tail throws and is reported as
            // false.
            int padLength = Integer.parseInt(data.substring(data.length() - 2, data.length()));
            String payload = data.substring(0, data.length() - (padLength << 1));
            decoded = new String(HexCodec.hexToBytes(payload));
        } catch (Exception e) {
            // Any failure up to this point reports false without touching a single field.
            controller.notifySetAutoConfigResult(false);
            return;
        }
        // split drops the trailing empty string left by the final comma, so well-formed data has
        // eleven parts; fewer parts throw and are caught below as a failure.
        String[] parts = decoded.split(",");
        boolean newFastMode;
        int newVolumeOffset;
        boolean newReverse;
        int newChannel;
        int newGainLevel;
        int newSecondGainLevel;
        double newSampleRate;
        int newToneIndex;
        int newSampleBlock;
        ToneEncoder.ToneProfile newProfile;
        int newOffsetA;
        try {
            // Field order: fast-mode flag, volume offset, reverse flag, channel, gain, second
            // gain, sample rate, tone index, block, profile name, offset. Slow mode is not stored.
            int fastModeFlag = Integer.parseInt(parts[0]);
            // Only 0 and 1 are accepted for each flag. Any other number reports
            // INPUT_INVALID_FORMAT and returns without a notifySetAutoConfigResult call.
            if (fastModeFlag == 0) {
                newFastMode = false;
            } else {
                if (fastModeFlag != 1) {
                    controller.notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT);
                    return;
                }
                newFastMode = true;
            }
            newVolumeOffset = Integer.parseInt(parts[1]);
            int reverseFlag = Integer.parseInt(parts[2]);
            if (reverseFlag == 0) {
                newReverse = false;
            } else {
                if (reverseFlag != 1) {
                    controller.notifyError(EmvSwipeController.Error.INPUT_INVALID_FORMAT);
                    return;
                }
                newReverse = true;
            }
            // Numbers are not range-checked, so a channel, gain or block outside the option sets
            // is applied as given.
            newChannel = Integer.parseInt(parts[3]);
            newGainLevel = Integer.parseInt(parts[4]);
            newSecondGainLevel = Integer.parseInt(parts[5]);
            newSampleRate = Double.parseDouble(parts[6]);
            newToneIndex = Integer.parseInt(parts[7]);
            newSampleBlock = Integer.parseInt(parts[8]);
            // An unknown profile name falls back to NORMAL rather than failing.
            if (parts[9].equals("NORMAL")) {
                newProfile = ToneEncoder.ToneProfile.NORMAL;
            } else if (parts[9].equals("DiffNew2K")) {
                newProfile = ToneEncoder.ToneProfile.DiffNew2K;
            } else if (parts[9].equals("DiffNew4K")) {
                newProfile = ToneEncoder.ToneProfile.DiffNew4K;
            } else {
                newProfile = ToneEncoder.ToneProfile.NORMAL;
            }
            newOffsetA = Integer.parseInt(parts[10]);
        } catch (Exception e) {
            // A parse failure also leaves every field untouched.
            controller.notifySetAutoConfigResult(false);
            return;
        }
        // Live and saved fields are set in pairs so that loadSettings later returns these same
        // values; slow mode is forced off in both.
        savedFastMode = newFastMode;
        fastMode = newFastMode;
        savedSampleRate = newSampleRate;
        sampleRate = newSampleRate;
        savedToneIndex = newToneIndex;
        toneIndex = newToneIndex;
        savedVolumeOffset = newVolumeOffset;
        volumeOffset = newVolumeOffset;
        savedSlowMode = false;
        slowMode = false;
        savedGainLevel = newGainLevel;
        gainLevel = newGainLevel;
        savedSecondGainLevel = newSecondGainLevel;
        secondGainLevel = newSecondGainLevel;
        savedSampleBlock = newSampleBlock;
        sampleBlock = newSampleBlock;
        savedReverse = newReverse;
        reverse = newReverse;
        savedProfile = newProfile;
        profile = newProfile;
        savedOffsetA = newOffsetA;
        offsetA = newOffsetA;
        savedChannel = newChannel;
        channel = newChannel;
        // Same push sequence as applySettings. hasSavedState is set afterwards, just before the
        // success callback.
        updateVolume();
        tonePlayer.reconfigure();
        updateModeCode();
        applyDecoderSettings();
        restartAudio();
        hasSavedState = true;
        controller.notifySetAutoConfigResult(true);
    }

    /**
     * Assigns all twelve tuning fields, then pushes them out: stream volume, player reconfigure,
     * mode code, decoder settings with a 200 ms pause, and an audio restart with two more 200 ms
     * pauses. Each call blocks for at least 600 ms.
     */
    private static void applySettings(boolean newFastMode, double newSampleRate, int newToneIndex, int newVolumeOffset, boolean newSlowMode,
            int newGainLevel, int newSecondGainLevel, int newSampleBlock, boolean newReverse, ToneEncoder.ToneProfile newProfile,
            int newOffsetA, int newChannel) {
        fastMode = newFastMode;
        sampleRate = newSampleRate;
        toneIndex = newToneIndex;
        volumeOffset = newVolumeOffset;
        slowMode = newSlowMode;
        gainLevel = newGainLevel;
        secondGainLevel = newSecondGainLevel;
        sampleBlock = newSampleBlock;
        reverse = newReverse;
        profile = newProfile;
        offsetA = newOffsetA;
        channel = newChannel;
        updateVolume();
        tonePlayer.reconfigure();
        updateModeCode();
        applyDecoderSettings();
        restartAudio();
    }

    /**
     * Sends the test command and blocks until setSignalOk reports the outcome. It returns false at
     * once if the command could not be sent; returning inside the synchronized block releases the
     * lock. There is no timeout: the call returns only after a notify on lock, such as the one
     * cancelAutoConfig issues.
     */
    private static boolean waitForSignal() {
        // Cleared before sending, so an abort seen afterwards belongs to this exchange.
        signalDecoder.abortRequested = false;
        // The command goes out while lock is held, so setSignalOk cannot notify before the wait.
        synchronized (lock) {
            if (!controller.sendTestCommand()) {
                return false;
            }
            try {
                // wait releases lock, which lets the synchronized block in setSignalOk run its
                // notify.
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Turns the decoder's abort flag into the run-wide aborted flag, which stops the volume
        // search.
        if (signalDecoder.abortRequested) {
            aborted = true;
        }
        return lastResult;
    }

    /**
     * Same handshake as waitForSignal, but the probe is the echo command carrying echoTestData.
     */
    private static boolean waitForSignalSeq() {
        signalDecoder.abortRequested = false;
        synchronized (lock) {
            if (!controller.sendEchoCommand(echoTestData)) {
                return false;
            }
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (signalDecoder.abortRequested) {
            aborted = true;
        }
        return lastResult;
    }

    /**
     * Chooses the probe by firmware version. A known version below the threshold uses the test
     * command only, and at or above it the echo only. With no version, the test command runs first
     * and, if it passes, the version is compared again. If it is now at or above the threshold,
     * the echo must pass too. If it is still null, compareVersion returns -1 and the test result
     * stands.
     */
    private static boolean checkConnection() {
        if (EmvSwipeController.firmwareVersion == null) {
            boolean result = waitForSignal();
            if (result) {
                if (compareVersion(EmvSwipeController.firmwareVersion, HexCodec.hexToBytes("070C64")) < 0) {
                    return result;
                }
                return waitForSignalSeq();
            }
            return result;
        }
        if (compareVersion(EmvSwipeController.firmwareVersion, HexCodec.hexToBytes("070C64")) < 0) {
            return waitForSignal();
        }
        return waitForSignalSeq();
    }

    /**
     * Stores the reply outcome and wakes one waiter on lock.
     */
    protected static void setSignalOk(boolean ok) {
        lastResult = ok;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Sets the music stream to its maximum minus volumeOffset. Flags 0 means no volume UI is
     * shown. Example: a maximum of 15 and an offset of 4 give 11.
     */
    private static void updateVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - volumeOffset, 0);
    }

    /**
     * Reverse adds 1 to the code, and the block picks the base: 2000 gives 2, 4000 gives 0,
     * anything else gives 16. So reverse with 2000 is 3, plain 7350 is 16 and reverse 7350 is 17.
     * loadSettings repeats this mapping inline, so both must change together.
     */
    private static void updateModeCode() {
        if (reverse) {
            if (sampleBlock == 2000) {
                modeCode = 3;
            } else if (sampleBlock == 4000) {
                modeCode = 1;
            } else {
                modeCode = 17;
            }
        } else if (sampleBlock == 2000) {
            modeCode = 2;
        } else if (sampleBlock == 4000) {
            modeCode = 0;
        } else {
            modeCode = 16;
        }
    }

    /**
     * Pushes the current values to the decoder, then sleeps 200 ms; an interrupt is printed and
     * the method returns normally.
     */
    private static void applyDecoderSettings() {
        signalDecoder.applySettings();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops audio, waits 200 ms, starts it again and waits another 200 ms, 400 ms in all.
     */
    private static void restartAudio() {
        signalDecoder.stopAudio();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        signalDecoder.startAudio();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the saved configuration when one exists, otherwise the per-device defaults, then
     * adjusts for older firmware and recomputes modeCode. It only assigns fields and calls none of
     * the volume, player, decoder or audio methods.
     */
    protected static void loadSettings() {
        if (hasSavedState) {
            fastMode = savedFastMode;
            sampleRate = savedSampleRate;
            toneIndex = savedToneIndex;
            volumeOffset = savedVolumeOffset;
            slowMode = savedSlowMode;
            gainLevel = savedGainLevel;
            secondGainLevel = savedSecondGainLevel;
            sampleBlock = savedSampleBlock;
            reverse = savedReverse;
            profile = savedProfile;
            offsetA = savedOffsetA;
            channel = savedChannel;
        } else {
            fastMode = defaultFastMode();
            sampleRate = defaultSampleRate();
            toneIndex = defaultToneIndex();
            volumeOffset = defaultVolumeOffset();
            slowMode = defaultSlowMode();
            gainLevel = defaultGainLevel();
            secondGainLevel = defaultSecondGainLevel();
            sampleBlock = defaultSampleBlock();
            reverse = defaultReverse();
            profile = defaultProfile();
            offsetA = defaultOffsetA();
            channel = defaultChannel();
        }
        // For firmware below the threshold, or an unknown (null) version, the rate is forced to
        // 3000 and any block above 4000 is lowered to 4000. The two listed model names are exempt.
        // Example: older firmware with a default block of 7350 ends with 4000 and mode code 0, or
        // 1 when reversed.
        if (compareVersion(EmvSwipeController.firmwareVersion, HexCodec.hexToBytes("070963")) < 0 && !Build.MODEL.equalsIgnoreCase("Coolpad8720Q") && !Build.MODEL.equalsIgnoreCase("8720")) {
            sampleRate = 3000.0d;
            if (sampleBlock > 4000) {
                sampleBlock = 4000;
            }
        }
        // Same mapping as updateModeCode, repeated here.
        if (reverse) {
            if (sampleBlock == 2000) {
                modeCode = 3;
            } else if (sampleBlock == 4000) {
                modeCode = 1;
            } else {
                modeCode = 17;
            }
        } else if (sampleBlock == 2000) {
            modeCode = 2;
        } else if (sampleBlock == 4000) {
            modeCode = 0;
        } else {
            modeCode = 16;
        }
    }

    /**
     * Compares unsigned bytes position by position and returns 1 or -1 at the first difference, or
     * 0 if none differ; a null version counts as lower than any threshold. The loop runs over
     * version's length, so the threshold needs at least that many bytes. Masking with 255 makes
     * 0x80 compare as 128, above 0x7F, rather than as -128. Example: {1,2,3} against {1,3,0}
     * returns -1 at index 1.
     */
    private static int compareVersion(byte[] version, byte[] threshold) {
        if (version == null) {
            return -1;
        }
        for (int i = 0; i < version.length; i++) {
            if ((version[i] & 255) > (threshold[i] & 255)) {
                return 1;
            }
            if ((version[i] & 255) < (threshold[i] & 255)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns false on API levels 16 and 17 and for each listed model, and true on every other
     * device. Exact names match case-insensitively. The last entries match by substring or prefix
     * on the upper-cased model, so suffixed variants are covered, and Locale.ENGLISH keeps that
     * upper-casing independent of the device locale.
     */
    private static boolean defaultFastMode() {
        if (Build.VERSION.SDK_INT == 16 || Build.VERSION.SDK_INT == 17 || Build.MODEL.equalsIgnoreCase("5860E") || Build.MODEL.equalsIgnoreCase("A690") || Build.MODEL.equalsIgnoreCase("A720") || Build.MODEL.equalsIgnoreCase("ADR6400L") || Build.MODEL.equalsIgnoreCase("AUX V950") || Build.MODEL.equalsIgnoreCase("C5303") || Build.MODEL.equalsIgnoreCase("C605") || Build.MODEL.equalsIgnoreCase("C6802") || Build.MODEL.equalsIgnoreCase("Coolpad 5892") || Build.MODEL.equalsIgnoreCase("Coolpad 7235") || Build.MODEL.equalsIgnoreCase("Coolpad 8017") || Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("DOOV D360") || Build.MODEL.equalsIgnoreCase("DOOV_D50") || Build.MODEL.equalsIgnoreCase("DROID3") || Build.MODEL.equalsIgnoreCase("F-05D") || Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GN180") || Build.MODEL.equalsIgnoreCase("GN305") || Build.MODEL.equalsIgnoreCase("GN705T") || Build.MODEL.equalsIgnoreCase("GT-I9082i") || Build.MODEL.equalsIgnoreCase("GT-I9168I") || Build.MODEL.equalsIgnoreCase("GT-I9200") || Build.MODEL.equalsIgnoreCase("GT-I9208") || Build.MODEL.equalsIgnoreCase("GT-I9220") || Build.MODEL.equalsIgnoreCase("GT-P3113") || Build.MODEL.equalsIgnoreCase("GT-S5360") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("GT-S7278") || Build.MODEL.equalsIgnoreCase("H30-T00") || Build.MODEL.equalsIgnoreCase("H30-U10") || Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") || Build.MODEL.equalsIgnoreCase("HM 1SW") || Build.MODEL.equalsIgnoreCase("HM NOTE 1TD") || Build.MODEL.equalsIgnoreCase("HS-T950") || Build.MODEL.equalsIgnoreCase("HS-T959") || Build.MODEL.equalsIgnoreCase("HS-X8T") || Build.MODEL.equalsIgnoreCase("HTC 802d") || Build.MODEL.equalsIgnoreCase("HTC 802t") || Build.MODEL.equalsIgnoreCase("HTC 802w") || Build.MODEL.equalsIgnoreCase("HTC D516t") || Build.MODEL.equalsIgnoreCase("HTC D816w") || Build.MODEL.equalsIgnoreCase("HTC One X+") || Build.MODEL.equalsIgnoreCase("HTC One X") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC One_M8") || Build.MODEL.equalsIgnoreCase("HTC S720t") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816") || Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") || Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI T8300") || Build.MODEL.equalsIgnoreCase("HUAWEI T8950") || Build.MODEL.equalsIgnoreCase("HUAWEI U8661") || Build.MODEL.equalsIgnoreCase("HUAWEI U8825D") || Build.MODEL.equalsIgnoreCase("HUAWEI U9200") || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") || Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI-M835") || Build.MODEL.equalsIgnoreCase("Huawei-U8665") || Build.MODEL.equalsIgnoreCase("Jiayu G2") || Build.MODEL.equalsIgnoreCase("K-Touch T619") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3") || Build.MODEL.equalsIgnoreCase("K-Touch U9") || Build.MODEL.equalsIgnoreCase("KR-CONOR E188") || Build.MODEL.equalsIgnoreCase("L50t") || Build.MODEL.equalsIgnoreCase("LA2-T") || Build.MODEL.equalsIgnoreCase("Lenovo A278t") || Build.MODEL.equalsIgnoreCase("Lenovo A308t") || Build.MODEL.equalsIgnoreCase("Lenovo A316i") || Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A590") || Build.MODEL.equalsIgnoreCase("Lenovo A630t") || Build.MODEL.equalsIgnoreCase("Lenovo A660") || Build.MODEL.equalsIgnoreCase("Lenovo A668t") || Build.MODEL.equalsIgnoreCase("Lenovo A690") || Build.MODEL.equalsIgnoreCase("Lenovo A765e") || Build.MODEL.equalsIgnoreCase("Lenovo A800") || Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo A828t") || Build.MODEL.equalsIgnoreCase("Lenovo A850") || Build.MODEL.equalsIgnoreCase("Lenovo A889") || Build.MODEL.equalsIgnoreCase("Lenovo K860") || Build.MODEL.equalsIgnoreCase("Lenovo P70") || Build.MODEL.equalsIgnoreCase("Lenovo P700i") || Build.MODEL.equalsIgnoreCase("Lenovo P770") || Build.MODEL.equalsIgnoreCase("Lenovo S820") || Build.MODEL.equalsIgnoreCase("Lenovo S890") || Build.MODEL.equalsIgnoreCase("Lenovo S930") || Build.MODEL.equalsIgnoreCase("Lenovo S968t") || Build.MODEL.equalsIgnoreCase("LG-E739") || Build.MODEL.equalsIgnoreCase("LG-F160K") || Build.MODEL.equalsIgnoreCase("LG-LS840") || Build.MODEL.equalsIgnoreCase("LG-MS840") || Build.MODEL.equalsIgnoreCase("LG-P925") || Build.MODEL.equalsIgnoreCase("LG-P990") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") || Build.MODEL.equalsIgnoreCase("M1") || Build.MODEL.equalsIgnoreCase("M355") || Build.MODEL.equalsIgnoreCase("M356") || Build.MODEL.equalsIgnoreCase("MAX X7") || Build.MODEL.equalsIgnoreCase("ME600") || Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK") || Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("MI 2SC") || Build.MODEL.equalsIgnoreCase("MI 4LTE") || Build.MODEL.equalsIgnoreCase("MI2SC") || Build.MODEL.equalsIgnoreCase("MOTWX435KT") || Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("Nexus 7") || Build.MODEL.equalsIgnoreCase("Philips W8355") || Build.MODEL.equalsIgnoreCase("Prism") || Build.MODEL.equalsIgnoreCase("Prof700") || Build.MODEL.equalsIgnoreCase("R811") || Build.MODEL.equalsIgnoreCase("R813T") || Build.MODEL.equalsIgnoreCase("R817") || Build.MODEL.equalsIgnoreCase("R821T") || Build.MODEL.equalsIgnoreCase("R827T") || Build.MODEL.equalsIgnoreCase("S36h") || Build.MODEL.equalsIgnoreCase("S39h") || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") || Build.MODEL.equalsIgnoreCase("SCH-I200") || Build.MODEL.equalsIgnoreCase("SGH-T769") || Build.MODEL.equalsIgnoreCase("SM-N9002") || Build.MODEL.equalsIgnoreCase("T8620") || Build.MODEL.equalsIgnoreCase("T8951") || Build.MODEL.equalsIgnoreCase("TCL J720") || Build.MODEL.equalsIgnoreCase("TCL S700") || Build.MODEL.equalsIgnoreCase("TD009") || Build.MODEL.equalsIgnoreCase("U701") || Build.MODEL.equalsIgnoreCase("U701T") || Build.MODEL.equalsIgnoreCase("U8836D") || Build.MODEL.equalsIgnoreCase("UMI_X1") || Build.MODEL.equalsIgnoreCase("V62A") || Build.MODEL.equalsIgnoreCase("vivo E3") || Build.MODEL.equalsIgnoreCase("vivo S11t") || Build.MODEL.equalsIgnoreCase("vivo S3") || Build.MODEL.equalsIgnoreCase("vivo S7") || Build.MODEL.equalsIgnoreCase("vivo S7i(t)") || Build.MODEL.equalsIgnoreCase("vivo S9") || Build.MODEL.equalsIgnoreCase("vivo V2") || Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("vivo X510t") || Build.MODEL.equalsIgnoreCase("vivo Y13") || Build.MODEL.equalsIgnoreCase("vivo Y20T") || Build.MODEL.equalsIgnoreCase("VS840 4G") || Build.MODEL.equalsIgnoreCase("VS920 4G") || Build.MODEL.equalsIgnoreCase("W960") || Build.MODEL.equalsIgnoreCase("X9007") || Build.MODEL.equalsIgnoreCase("X909T") || Build.MODEL.equalsIgnoreCase("XT390") || Build.MODEL.equalsIgnoreCase("XM50t") || Build.MODEL.equalsIgnoreCase("Y511-U00") || Build.MODEL.equalsIgnoreCase("ZTE N880G") || Build.MODEL.equalsIgnoreCase("ZTE N9120") || Build.MODEL.equalsIgnoreCase("ZTE N980") || Build.MODEL.equalsIgnoreCase("ZTE Q505T") || Build.MODEL.equalsIgnoreCase("ZTE U960E") || Build.MODEL.equalsIgnoreCase("ZTE U960s2") || Build.MODEL.equalsIgnoreCase("ZTE U960s3") || Build.MODEL.equalsIgnoreCase("ZTE U988S") || Build.MODEL.equalsIgnoreCase("ZTE-T U830") || Build.MODEL.equalsIgnoreCase("ZTE-U969") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9005") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9006") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9009") || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("LG-D837") || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("LG-D838") || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("LG-F350") || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G900") || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G906")) {
            return false;
        }
        return true;
    }

    /**
     * 3000 for listed models and substring matches, 11025 otherwise; loadSettings can still force
     * 3000 on older firmware.
     */
    private static double defaultSampleRate() {
        if (Build.MODEL.equalsIgnoreCase("5860E") || Build.MODEL.equalsIgnoreCase("7260A") || Build.MODEL.equalsIgnoreCase("C6603") || Build.MODEL.equalsIgnoreCase("C6902") || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906") || Build.MODEL.equalsIgnoreCase("C771") || Build.MODEL.equalsIgnoreCase("Coolpad 8017") || Build.MODEL.equalsIgnoreCase("Coolpad 8970L") || Build.MODEL.equalsIgnoreCase("E5670") || Build.MODEL.equalsIgnoreCase("F-05E") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-I9208") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("HTC One S") || Build.MODEL.equalsIgnoreCase("HTC X920e") || Build.MODEL.equalsIgnoreCase("HTC Z560e") || Build.MODEL.equalsIgnoreCase("HUAWEI G6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI MT1-U06") || Build.MODEL.equalsIgnoreCase("HUAWEI T8300") || Build.MODEL.equalsIgnoreCase("HUAWEI U8815") || Build.MODEL.equalsIgnoreCase("HUAWEI U8825D") || Build.MODEL.equalsIgnoreCase("HUAWEI-M835") || Build.MODEL.equalsIgnoreCase("Huawei-U8665") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3") || Build.MODEL.equalsIgnoreCase("Lenovo A298t") || Build.MODEL.equalsIgnoreCase("Lenovo A360") || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo A690") || Build.MODEL.equalsIgnoreCase("Lenovo A710e") || Build.MODEL.equalsIgnoreCase("Lenovo A788t") || Build.MODEL.equalsIgnoreCase("Lenovo K800") || Build.MODEL.equalsIgnoreCase("Lenovo K860") || Build.MODEL.equalsIgnoreCase("Lenovo S899T") || Build.MODEL.equalsIgnoreCase("LG-F240L") || Build.MODEL.equalsIgnoreCase("LT18i") || Build.MODEL.equalsIgnoreCase("LT22i") || Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("MI 2SC") || Build.MODEL.equalsIgnoreCase("MOTWX435KT") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("MT865") || Build.MODEL.equalsIgnoreCase("Prism") || Build.MODEL.equalsIgnoreCase("T9200") || Build.MODEL.equalsIgnoreCase("TCLW989") || Build.MODEL.equalsIgnoreCase("T-Mobile myTouch 3G Slide") || Build.MODEL.equalsIgnoreCase("TOOKY T1982") || Build.MODEL.equalsIgnoreCase("U9500") || Build.MODEL.equalsIgnoreCase("vivo Y1") || Build.MODEL.equalsIgnoreCase("X9007") || Build.MODEL.equalsIgnoreCase("ZTE N9120") || Build.MODEL.equalsIgnoreCase("ZTE U788+") || Build.MODEL.equalsIgnoreCase("ZTE U880s") || Build.MODEL.equalsIgnoreCase("ZTE U970") || Build.MODEL.equalsIgnoreCase("ZTE-T U812") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9500") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9502") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9505") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9506") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9508") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-01D") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-04E") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I545") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I959") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R970") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I337") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I537") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-M919") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N045") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E300") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E330") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L720")) {
            return 3000.0d;
        }
        return 11025.0d;
    }

    /**
     * Tone index 1 for listed models and substring matches, 0 otherwise; these are the two indices
     * the tone pass tries.
     */
    private static int defaultToneIndex() {
        if (Build.MODEL.equalsIgnoreCase("A500") || Build.MODEL.equalsIgnoreCase("ADR6410LVW") || Build.MODEL.equalsIgnoreCase("C5303") || Build.MODEL.equalsIgnoreCase("DROID2") || Build.MODEL.equalsIgnoreCase("F-05D") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("HTC One X+") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("Hyundai H6") || Build.MODEL.equalsIgnoreCase("K-Touch U9") || Build.MODEL.equalsIgnoreCase("Lenovo A278t") || Build.MODEL.equalsIgnoreCase("Lenovo A288t") || Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A590") || Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo A828t") || Build.MODEL.equalsIgnoreCase("Lenovo K900") || Build.MODEL.equalsIgnoreCase("Lenovo P70") || Build.MODEL.equalsIgnoreCase("Lenovo S720") || Build.MODEL.equalsIgnoreCase("LG-P970") || Build.MODEL.equalsIgnoreCase("M030") || Build.MODEL.equalsIgnoreCase("M031") || Build.MODEL.equalsIgnoreCase("MI 1SC") || Build.MODEL.equalsIgnoreCase("MI 4LTE") || Build.MODEL.equalsIgnoreCase("Milestone 2") || Build.MODEL.equalsIgnoreCase("MT680") || Build.MODEL.equalsIgnoreCase("R801") || Build.MODEL.equalsIgnoreCase("S36h") || Build.MODEL.equalsIgnoreCase("TOOKY T1982") || Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7100") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7102") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7105") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7105") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7108") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5100") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5110") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5113") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-02E") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I605") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I915") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-N719") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R950") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I317") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N025") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T889") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E250") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L900")) {
            return 1;
        }
        return 0;
    }

    /**
     * Checks tiers in order and returns at the first match, so a model listed in two tiers gets
     * the earlier value. The order is 0, 8, 6, 5, 4, 3, 2, 1, and the offset-1 tier also tests the
     * manufacturer name. With no match the result is 2 while preferAlt is true, else 0. The search
     * only tries 0, 2 and 4, so offsets such as 8 or 3 come only from here.
     */
    private static int defaultVolumeOffset() {
        if (Build.MODEL.equalsIgnoreCase("8720") || Build.MODEL.equalsIgnoreCase("Coolpad8720Q") || Build.MODEL.equalsIgnoreCase("Coolpad 8970L") || Build.MODEL.equalsIgnoreCase("IQ445") || Build.MODEL.equalsIgnoreCase("Lenovo A278t") || Build.MODEL.equalsIgnoreCase("Lenovo A800") || Build.MODEL.equalsIgnoreCase("Lenovo S930") || Build.MODEL.equalsIgnoreCase("MI-ONE Plus") || Build.MODEL.equalsIgnoreCase("vivo X510t") || Build.MODEL.equalsIgnoreCase("X907") || Build.MODEL.equalsIgnoreCase("ZTE N5S")) {
            return 0;
        }
        if (Build.MODEL.equalsIgnoreCase("M355") || Build.MODEL.equalsIgnoreCase("M356")) {
            return 8;
        }
        if (Build.MODEL.equalsIgnoreCase("EVO") || Build.MODEL.equalsIgnoreCase("HTC One S") || Build.MODEL.equalsIgnoreCase("Lenovo A680")) {
            return 6;
        }
        if (Build.MODEL.equalsIgnoreCase("HTC Z710t")) {
            return 5;
        }
        if (Build.MODEL.equalsIgnoreCase("A690") || Build.MODEL.equalsIgnoreCase("A720") || Build.MODEL.equalsIgnoreCase("AUX V950") || Build.MODEL.equalsIgnoreCase("C605") || Build.MODEL.equalsIgnoreCase("C6802") || Build.MODEL.equalsIgnoreCase("Coolpad 5892") || Build.MODEL.equalsIgnoreCase("Coolpad 7235") || Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("DOOV D360") || Build.MODEL.equalsIgnoreCase("DOOV_D50") || Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("DROID3") || Build.MODEL.equalsIgnoreCase("GN180") || Build.MODEL.equalsIgnoreCase("GN305") || Build.MODEL.equalsIgnoreCase("GN705T") || Build.MODEL.equalsIgnoreCase("GT-I9220") || Build.MODEL.equalsIgnoreCase("GT-S7278") || Build.MODEL.equalsIgnoreCase("H30-U10") || Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") || Build.MODEL.equalsIgnoreCase("HM 1SW") || Build.MODEL.equalsIgnoreCase("HS-T950") || Build.MODEL.equalsIgnoreCase("HS-T959") || Build.MODEL.equalsIgnoreCase("HTC D516t") || Build.MODEL.equalsIgnoreCase("HTC D816w") || Build.MODEL.equalsIgnoreCase("HTC One X") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816") || Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") || Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") || Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI U8661") || Build.MODEL.equalsIgnoreCase("HUAWEI U9200") || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") || Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") || Build.MODEL.equalsIgnoreCase("HS-X8T") || Build.MODEL.equalsIgnoreCase("Jiayu G2") || Build.MODEL.equalsIgnoreCase("K-Touch U9") || Build.MODEL.equalsIgnoreCase("KR-CONOR E188") || Build.MODEL.equalsIgnoreCase("LA2-T") || Build.MODEL.equalsIgnoreCase("Lenovo A308t") || Build.MODEL.equalsIgnoreCase("Lenovo A630t") || Build.MODEL.equalsIgnoreCase("Lenovo A660") || Build.MODEL.equalsIgnoreCase("Lenovo A668t") || Build.MODEL.equalsIgnoreCase("Lenovo A765e") || Build.MODEL.equalsIgnoreCase("Lenovo A889") || Build.MODEL.equalsIgnoreCase("Lenovo P770") || Build.MODEL.equalsIgnoreCase("Lenovo S820") || Build.MODEL.equalsIgnoreCase("Lenovo S890") || Build.MODEL.equalsIgnoreCase("Lenovo S968t") || Build.MODEL.equalsIgnoreCase("LG-F160K") || Build.MODEL.equalsIgnoreCase("LG-P990") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") || Build.MODEL.equalsIgnoreCase("M1") || Build.MODEL.equalsIgnoreCase("MAX X7") || Build.MODEL.equalsIgnoreCase("ME722") || Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK") || Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("Motorola Electrify") || Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("Philips W8355") || Build.MODEL.equalsIgnoreCase("R813T") || Build.MODEL.equalsIgnoreCase("R827T") || Build.MODEL.equalsIgnoreCase("T8620") || Build.MODEL.equalsIgnoreCase("T8951") || Build.MODEL.equalsIgnoreCase("TCL J720") || Build.MODEL.equalsIgnoreCase("TCL S700") || Build.MODEL.equalsIgnoreCase("TD009") || Build.MODEL.equalsIgnoreCase("U8836D") || Build.MODEL.equalsIgnoreCase("UMI_X1") || Build.MODEL.equalsIgnoreCase("vivo E3") || Build.MODEL.equalsIgnoreCase("vivo S7") || Build.MODEL.equalsIgnoreCase("vivo S9") || Build.MODEL.equalsIgnoreCase("vivo V2") || Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("vivo Y13") || Build.MODEL.equalsIgnoreCase("W960") || Build.MODEL.equalsIgnoreCase("X9007") || Build.MODEL.equalsIgnoreCase("X909T") || Build.MODEL.equalsIgnoreCase("XM50t") || Build.MODEL.equalsIgnoreCase("XT800") || Build.MODEL.equalsIgnoreCase("Y511-U00") || Build.MODEL.equalsIgnoreCase("ZTE N880G") || Build.MODEL.equalsIgnoreCase("ZTE N980") || Build.MODEL.equalsIgnoreCase("ZTE Q505T") || Build.MODEL.equalsIgnoreCase("ZTE U960E") || Build.MODEL.equalsIgnoreCase("ZTE U960s2") || Build.MODEL.equalsIgnoreCase("ZTE U960s3") || Build.MODEL.equalsIgnoreCase("ZTE U988S") || Build.MODEL.equalsIgnoreCase("ZTE-U969")) {
            return 4;
        }
        if (Build.MODEL.equalsIgnoreCase("Andi4.5P_IPS_Glitter") || Build.MODEL.equalsIgnoreCase("HYUNDAI H6") || Build.MODEL.equalsIgnoreCase("U701") || Build.MODEL.equalsIgnoreCase("V62A") || Build.MODEL.equalsIgnoreCase("vivo Y20T") || Build.MODEL.equalsIgnoreCase("ZTE Q705U")) {
            return 3;
        }
        if (Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-I9128") || Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("HTC 802d") || Build.MODEL.equalsIgnoreCase("HTC 802t") || Build.MODEL.equalsIgnoreCase("HTC 802w") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC X920e") || Build.MODEL.equalsIgnoreCase("HTC6435LVW") || Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("ME525+") || Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("U701T") || Build.MODEL.equalsIgnoreCase("ZTE U880s")) {
            return 2;
        }
        if (Build.MODEL.equalsIgnoreCase("C5303") || Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.MODEL.equalsIgnoreCase("Galaxy Nexus") || Build.MODEL.equalsIgnoreCase("GT-I9300") || Build.MODEL.equalsIgnoreCase("GT-I9500") || Build.MODEL.equalsIgnoreCase("GT-I9505") || Build.MODEL.equalsIgnoreCase("GT-P7510") || Build.MODEL.equalsIgnoreCase("GT-S7568") || Build.MODEL.equalsIgnoreCase("HTC One_M8") || Build.MODEL.equalsIgnoreCase("Lenovo A590") || Build.MODEL.equalsIgnoreCase("Lenovo A828t") || Build.MODEL.equalsIgnoreCase("Lenovo P70") || Build.MODEL.equalsIgnoreCase("MI 4LTE") || Build.MODEL.equalsIgnoreCase("S36h") || Build.MODEL.equalsIgnoreCase("T9200") || Build.MODEL.equalsIgnoreCase("U9500") || Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9005") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9006") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9009")) {
            return 1;
        }
        if (preferAlt) {
            return 2;
        }
        return 0;
    }

    /**
     * True only for the six listed models. The search baseline and setAutoConfig both set slow
     * mode to false.
     */
    private static boolean defaultSlowMode() {
        if (Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-S5820") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
            return true;
        }
        return false;
    }

    /**
     * First match wins: 100, then 50, then 25, else 16; each result is one of the gainLevelOptions
     * values.
     */
    private static int defaultGainLevel() {
        if (Build.MODEL.equalsIgnoreCase("DROID3") || Build.MODEL.equalsIgnoreCase("Lenovo A828t")) {
            return 100;
        }
        if (Build.MODEL.equalsIgnoreCase("C771") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("Lenovo K900") || Build.MODEL.equalsIgnoreCase("M9") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("ZTE-T U880")) {
            return 50;
        }
        if (Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("M1")) {
            return 25;
        }
        return 16;
    }

    /**
     * First match wins: 100, then 50, then 25, where the 25 tier also tests the upper-cased
     * manufacturer name; otherwise 16. The fallback 16 is not in secondGainLevelOptions, so the
     * gain passes do not try it.
     */
    private static int defaultSecondGainLevel() {
        if (Build.MODEL.equalsIgnoreCase("8150") || Build.MODEL.equalsIgnoreCase("P-07C") || Build.MODEL.equalsIgnoreCase("R801") || Build.MODEL.equalsIgnoreCase("SCH-I400") || Build.MODEL.equalsIgnoreCase("SPH-M910")) {
            return 100;
        }
        if (Build.MODEL.equalsIgnoreCase("ASUS_T00J") || Build.MODEL.equalsIgnoreCase("C6902") || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906") || Build.MODEL.equalsIgnoreCase("C771") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-S7508") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HUAWEI G6-C00") || Build.MODEL.equalsIgnoreCase("HYUNDAI H6") || Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("Lenovo A390t") || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo A798t") || Build.MODEL.equalsIgnoreCase("LG-F320L") || Build.MODEL.equalsIgnoreCase("M9") || Build.MODEL.equalsIgnoreCase("Q10") || Build.MODEL.equalsIgnoreCase("T-Mobile G2") || Build.MODEL.equalsIgnoreCase("TOOKY T85") || Build.MODEL.equalsIgnoreCase("YUSUN--W 800") || Build.MODEL.equalsIgnoreCase("ZTE-T U880")) {
            return 50;
        }
        if (Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).contains("SAMSUNG") || Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("GT-N7005") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("LG-P769") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9500") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9502") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9505") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9506") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9508") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-01D") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-04E") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I545") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I959") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R970") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I337") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I537") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-M919") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N045") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E300") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E330") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N750") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9000") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9002") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L720")) {
            return 25;
        }
        return 16;
    }

    /**
     * 2000 for the first list, 4000 for the second, 7350 otherwise. loadSettings lowers 7350 to
     * 4000 on older firmware, and together with reverse this value fixes the mode code.
     */
    private static int defaultSampleBlock() {
        if (Build.MODEL.equalsIgnoreCase("C5303") || Build.MODEL.equalsIgnoreCase("C6802") || Build.MODEL.equalsIgnoreCase("C6902") || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906") || Build.MODEL.equalsIgnoreCase("Coolpad 5892") || Build.MODEL.equalsIgnoreCase("Coolpad 8017") || Build.MODEL.equalsIgnoreCase("E5670") || Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GT-I8268") || Build.MODEL.equalsIgnoreCase("GT-I9168I") || Build.MODEL.equalsIgnoreCase("GT-I9200") || Build.MODEL.equalsIgnoreCase("GT-I9208") || Build.MODEL.equalsIgnoreCase("GT-P3110") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("HM 1SW") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816") || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") || Build.MODEL.equalsIgnoreCase("HUAWEI T8300") || Build.MODEL.equalsIgnoreCase("HUAWEI T8950") || Build.MODEL.equalsIgnoreCase("IM-A850K") || Build.MODEL.equalsIgnoreCase("IM-A910K") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3") || Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("L50t") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo P70") || Build.MODEL.equalsIgnoreCase("LG-F160K") || Build.MODEL.equalsIgnoreCase("LG-F200L") || Build.MODEL.equalsIgnoreCase("LG-F240L") || Build.MODEL.equalsIgnoreCase("LG-LS840") || Build.MODEL.equalsIgnoreCase("LG-MS840") || Build.MODEL.equalsIgnoreCase("LG-P990") || Build.MODEL.equalsIgnoreCase("LG-P999") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") || Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("S36h") || Build.MODEL.equalsIgnoreCase("S39h") || Build.MODEL.equalsIgnoreCase("SCH-P709") || Build.MODEL.equalsIgnoreCase("SCH-R680") || Build.MODEL.equalsIgnoreCase("vivo S3") || Build.MODEL.equalsIgnoreCase("vivo V2") || Build.MODEL.equalsIgnoreCase("vivo X510t") || Build.MODEL.equalsIgnoreCase("vivo Y1") || Build.MODEL.equalsIgnoreCase("VS840 4G") || Build.MODEL.equalsIgnoreCase("VS920 4G") || Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.equalsIgnoreCase("X9007") || Build.MODEL.equalsIgnoreCase("X909T") || Build.MODEL.equalsIgnoreCase("XT390") || Build.MODEL.equalsIgnoreCase("XM50t") || Build.MODEL.equalsIgnoreCase("YUSUN--W 800") || Build.MODEL.equalsIgnoreCase("ZTE Q505T") || Build.MODEL.equalsIgnoreCase("ZTE-T U830") || Build.MODEL.equalsIgnoreCase("ZTE-T U880")) {
            return 2000;
        }
        if (Build.MODEL.equalsIgnoreCase("2013022") || Build.MODEL.equalsIgnoreCase("7260A") || Build.MODEL.equalsIgnoreCase("A690") || Build.MODEL.equalsIgnoreCase("A720") || Build.MODEL.equalsIgnoreCase("Andi4.5P_IPS_Glitter") || Build.MODEL.equalsIgnoreCase("ADR6400L") || Build.MODEL.equalsIgnoreCase("AUX V950") || Build.MODEL.equalsIgnoreCase("C605") || Build.MODEL.equalsIgnoreCase("C771") || Build.MODEL.equalsIgnoreCase("Coolpad 7235") || Build.MODEL.equalsIgnoreCase("Coolpad 8297") || Build.MODEL.equalsIgnoreCase("Coolpad 9080W") || Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("DOOV D360") || Build.MODEL.equalsIgnoreCase("DOOV_D50") || Build.MODEL.equalsIgnoreCase("F-05D") || Build.MODEL.equalsIgnoreCase("GN180") || Build.MODEL.equalsIgnoreCase("GN305") || Build.MODEL.equalsIgnoreCase("GN705T") || Build.MODEL.equalsIgnoreCase("GN708T") || Build.MODEL.equalsIgnoreCase("GT-I9082") || Build.MODEL.equalsIgnoreCase("GT-I9082i") || Build.MODEL.equalsIgnoreCase("GT-I9128") || Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-P3113") || Build.MODEL.equalsIgnoreCase("GT-S5360") || Build.MODEL.equalsIgnoreCase("GT-S7278") || Build.MODEL.equalsIgnoreCase("GT-S7562i") || Build.MODEL.equalsIgnoreCase("H30-T00") || Build.MODEL.equalsIgnoreCase("H30-U10") || Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") || Build.MODEL.equalsIgnoreCase("HM NOTE 1TD") || Build.MODEL.equalsIgnoreCase("HS-T950") || Build.MODEL.equalsIgnoreCase("HS-T959") || Build.MODEL.equalsIgnoreCase("HTC D516t") || Build.MODEL.equalsIgnoreCase("HTC One X+") || Build.MODEL.equalsIgnoreCase("HTC One X") || Build.MODEL.equalsIgnoreCase("HTC S720t") || Build.MODEL.equalsIgnoreCase("HTC X920e") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") || Build.MODEL.equalsIgnoreCase("HUAWEI G700-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T01") || Build.MODEL.equalsIgnoreCase("HUAWEI MT1-U06") || Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI T8951") || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") || Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI-M835") || Build.MODEL.equalsIgnoreCase("Hyundai H6") || Build.MODEL.equalsIgnoreCase("IQ445") || Build.MODEL.equalsIgnoreCase("Jiayu G2") || Build.MODEL.equalsIgnoreCase("K-Touch U9") || Build.MODEL.equalsIgnoreCase("K-Touch W619") || Build.MODEL.equalsIgnoreCase("LA2-T") || Build.MODEL.equalsIgnoreCase("Lenovo A308t") || Build.MODEL.equalsIgnoreCase("Lenovo A316i") || Build.MODEL.equalsIgnoreCase("Lenovo A360") || Build.MODEL.equalsIgnoreCase("Lenovo A590") || Build.MODEL.equalsIgnoreCase("Lenovo A630t") || Build.MODEL.equalsIgnoreCase("Lenovo A656") || Build.MODEL.equalsIgnoreCase("Lenovo A660") || Build.MODEL.equalsIgnoreCase("Lenovo A680") || Build.MODEL.equalsIgnoreCase("Lenovo A690") || Build.MODEL.equalsIgnoreCase("Lenovo A750") || Build.MODEL.equalsIgnoreCase("Lenovo A789") || Build.MODEL.equalsIgnoreCase("Lenovo A798T") || Build.MODEL.equalsIgnoreCase("Lenovo A800") || Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo A850") || Build.MODEL.equalsIgnoreCase("Lenovo A889") || Build.MODEL.equalsIgnoreCase("Lenovo P700i") || Build.MODEL.equalsIgnoreCase("Lenovo P770") || Build.MODEL.equalsIgnoreCase("Lenovo P780") || Build.MODEL.equalsIgnoreCase("Lenovo S720") || Build.MODEL.equalsIgnoreCase("Lenovo S820") || Build.MODEL.equalsIgnoreCase("Lenovo S880") || Build.MODEL.equalsIgnoreCase("Lenovo S890") || Build.MODEL.equalsIgnoreCase("Lenovo S898t") || Build.MODEL.equalsIgnoreCase("Lenovo S920") || Build.MODEL.equalsIgnoreCase("Lenovo S930") || Build.MODEL.equalsIgnoreCase("Lenovo S968t") || Build.MODEL.equalsIgnoreCase("LG-E739") || Build.MODEL.equalsIgnoreCase("LG-E975") || Build.MODEL.equalsIgnoreCase("LG-LS970") || Build.MODEL.equalsIgnoreCase("LG-P970") || Build.MODEL.equalsIgnoreCase("LT22i") || Build.MODEL.equalsIgnoreCase("M1") || Build.MODEL.equalsIgnoreCase("MAX X7") || Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("MI 1SC") || Build.MODEL.equalsIgnoreCase("MI 2") || Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("MI 2SC") || Build.MODEL.equalsIgnoreCase("MI 3") || Build.MODEL.equalsIgnoreCase("MI-One Plus") || Build.MODEL.equalsIgnoreCase("MI2SC") || Build.MODEL.equalsIgnoreCase("MR6012H1C2W1") || Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("Nexus One") || Build.MODEL.equalsIgnoreCase("Philips W8355") || Build.MODEL.equalsIgnoreCase("Prof700") || Build.MODEL.equalsIgnoreCase("R801") || Build.MODEL.equalsIgnoreCase("R811") || Build.MODEL.equalsIgnoreCase("R817") || Build.MODEL.equalsIgnoreCase("R813T") || Build.MODEL.equalsIgnoreCase("R821T") || Build.MODEL.equalsIgnoreCase("R823T") || Build.MODEL.equalsIgnoreCase("R827T") || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") || Build.MODEL.equalsIgnoreCase("SCH-I200") || Build.MODEL.equalsIgnoreCase("SGH-T769") || Build.MODEL.equalsIgnoreCase("SM-N900K") || Build.MODEL.equalsIgnoreCase("ST25i") || Build.MODEL.equalsIgnoreCase("T8620") || Build.MODEL.equalsIgnoreCase("T8951") || Build.MODEL.equalsIgnoreCase("T9") || Build.MODEL.equalsIgnoreCase("TCL J720") || Build.MODEL.equalsIgnoreCase("TCL S700") || Build.MODEL.equalsIgnoreCase("TD009") || Build.MODEL.equalsIgnoreCase("TOOKY T1982") || Build.MODEL.equalsIgnoreCase("TOOKY T85") || Build.MODEL.equalsIgnoreCase("U701") || Build.MODEL.equalsIgnoreCase("U701T") || Build.MODEL.equalsIgnoreCase("U705T") || Build.MODEL.equalsIgnoreCase("U8836D") || Build.MODEL.equalsIgnoreCase("UMI_X1") || Build.MODEL.equalsIgnoreCase("V185") || Build.MODEL.equalsIgnoreCase("V62A") || Build.MODEL.equalsIgnoreCase("vivo E3") || Build.MODEL.equalsIgnoreCase("vivo S11t") || Build.MODEL.equalsIgnoreCase("vivo S7") || Build.MODEL.equalsIgnoreCase("vivo S7i(t)") || Build.MODEL.equalsIgnoreCase("vivo S9") || Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("vivo Y13") || Build.MODEL.equalsIgnoreCase("vivo Y17T") || Build.MODEL.equalsIgnoreCase("vivo Y20T") || Build.MODEL.equalsIgnoreCase("W960") || Build.MODEL.equalsIgnoreCase("XL39h") || Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("XT800") || Build.MODEL.equalsIgnoreCase("Y511-U00") || Build.MODEL.equalsIgnoreCase("ZTE M901C") || Build.MODEL.equalsIgnoreCase("ZTE N5S") || Build.MODEL.equalsIgnoreCase("ZTE Q705U") || Build.MODEL.equalsIgnoreCase("ZTE U960E") || Build.MODEL.equalsIgnoreCase("ZTE U960s3") || Build.MODEL.equalsIgnoreCase("ZTE-U969") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710") || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G900")) {
            return 4000;
        }
        return 7350;
    }

    /**
     * True for listed models; reverse then adds 1 to the mode code.
     */
    private static boolean defaultReverse() {
        if (Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID RAZR HD") || Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("GT-I9200") || Build.MODEL.equalsIgnoreCase("HTC T528w") || Build.MODEL.equalsIgnoreCase("LG-F200L") || Build.MODEL.equalsIgnoreCase("LG-P920") || Build.MODEL.equalsIgnoreCase("MB525") || Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("MB855") || Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("ME525+") || Build.MODEL.equalsIgnoreCase("ME600") || Build.MODEL.equalsIgnoreCase("ME722") || Build.MODEL.equalsIgnoreCase("MI 2SC") || Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("Motorola Electrify") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("MT680") || Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("Q10") || Build.MODEL.equalsIgnoreCase("ST25i") || Build.MODEL.equalsIgnoreCase("X909T") || Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("XT800") || Build.MODEL.equalsIgnoreCase("XT882")) {
            return true;
        }
        return false;
    }

    /**
     * DiffNew4K for three models, NORMAL otherwise; no default chooses DiffNew2K.
     */
    private static ToneEncoder.ToneProfile defaultProfile() {
        if (Build.MODEL.equalsIgnoreCase("LT22i") || Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("ST25i")) {
            return ToneEncoder.ToneProfile.DiffNew4K;
        }
        return ToneEncoder.ToneProfile.NORMAL;
    }

    /**
     * 34 for listed models, 0 otherwise, the same two offsets the search tries.
     */
    private static int defaultOffsetA() {
        if (Build.MODEL.equalsIgnoreCase("C6802") || Build.MODEL.equalsIgnoreCase("C6902") || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GT-I8268") || Build.MODEL.equalsIgnoreCase("GT-I9168I") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("HUAWEI T8300") || Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("SCH-R680") || Build.MODEL.equalsIgnoreCase("vivo X510t") || Build.MODEL.equalsIgnoreCase("VS840 4G") || Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.equalsIgnoreCase("XT390")) {
            return 34;
        }
        return 0;
    }

    /**
     * Channel 6 for listed models and for substring or prefix matches, otherwise 1; these are the
     * two channels the search tries.
     */
    private static int defaultChannel() {
        if (Build.MODEL.equalsIgnoreCase("ADR6410LVW") || Build.MODEL.equalsIgnoreCase("AUX V950") || Build.MODEL.equalsIgnoreCase("C5303") || Build.MODEL.equalsIgnoreCase("C6802") || Build.MODEL.equalsIgnoreCase("Coolpad 5892") || Build.MODEL.equalsIgnoreCase("Coolpad 8017") || Build.MODEL.equalsIgnoreCase("Coolpad 8297") || Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("GN705T") || Build.MODEL.equalsIgnoreCase("GT-I9200") || Build.MODEL.equalsIgnoreCase("GT-I9220") || Build.MODEL.equalsIgnoreCase("GT-P5210") || Build.MODEL.equalsIgnoreCase("GT-P5220") || Build.MODEL.equalsIgnoreCase("GT-S7278") || Build.MODEL.equalsIgnoreCase("H30-T00") || Build.MODEL.equalsIgnoreCase("H30-U10") || Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") || Build.MODEL.equalsIgnoreCase("HM 1SW") || Build.MODEL.equalsIgnoreCase("HTC D516t") || Build.MODEL.equalsIgnoreCase("HTC D816w") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC One X+") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816") || Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") || Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI U8661") || Build.MODEL.equalsIgnoreCase("HUAWEI U9200") || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") || Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") || Build.MODEL.equalsIgnoreCase("HS-T959") || Build.MODEL.equalsIgnoreCase("HS-X8T") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3") || Build.MODEL.equalsIgnoreCase("KR-CONOR E188") || Build.MODEL.equalsIgnoreCase("L50t") || Build.MODEL.equalsIgnoreCase("LA2-T") || Build.MODEL.equalsIgnoreCase("Lenovo A278t") || Build.MODEL.equalsIgnoreCase("Lenovo A308t") || Build.MODEL.equalsIgnoreCase("Lenovo A316i") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo A765e") || Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo A828t") || Build.MODEL.equalsIgnoreCase("Lenovo A889") || Build.MODEL.equalsIgnoreCase("Lenovo P70") || Build.MODEL.equalsIgnoreCase("Lenovo S820") || Build.MODEL.equalsIgnoreCase("Lenovo S930") || Build.MODEL.equalsIgnoreCase("Lenovo S968t") || Build.MODEL.equalsIgnoreCase("LG-D802") || Build.MODEL.equalsIgnoreCase("LG-E970") || Build.MODEL.equalsIgnoreCase("LG-F160K") || Build.MODEL.equalsIgnoreCase("LG-F200L") || Build.MODEL.equalsIgnoreCase("LG-P990") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") || Build.MODEL.equalsIgnoreCase("M1") || Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK") || Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("MI 1SC") || Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("MI 2SC") || Build.MODEL.equalsIgnoreCase("MI 4LTE") || Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("R827T") || Build.MODEL.equalsIgnoreCase("S36h") || Build.MODEL.equalsIgnoreCase("S39h") || Build.MODEL.equalsIgnoreCase("SCH-I739") || Build.MODEL.equalsIgnoreCase("SCH-I869") || Build.MODEL.equalsIgnoreCase("SM-N9002") || Build.MODEL.equalsIgnoreCase("T8620") || Build.MODEL.equalsIgnoreCase("TCL J720") || Build.MODEL.equalsIgnoreCase("TCL S700") || Build.MODEL.equalsIgnoreCase("U701") || Build.MODEL.equalsIgnoreCase("vivo E3") || Build.MODEL.equalsIgnoreCase("vivo S7") || Build.MODEL.equalsIgnoreCase("vivo S9") || Build.MODEL.equalsIgnoreCase("vivo V2") || Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("vivo Y13") || Build.MODEL.equalsIgnoreCase("vivo Y20T") || Build.MODEL.equalsIgnoreCase("VS920 4G") || Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.equalsIgnoreCase("X909T") || Build.MODEL.equalsIgnoreCase("XL39h") || Build.MODEL.equalsIgnoreCase("XM50t") || Build.MODEL.equalsIgnoreCase("Y511-U00") || Build.MODEL.equalsIgnoreCase("ZTE N880G") || Build.MODEL.equalsIgnoreCase("ZTE N980") || Build.MODEL.equalsIgnoreCase("ZTE Q505T") || Build.MODEL.equalsIgnoreCase("ZTE U960s2") || Build.MODEL.equalsIgnoreCase("ZTE U988S") || Build.MODEL.equalsIgnoreCase("ZTE-U969") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9005") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9006") || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9009") || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G900") || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G906")) {
            return 6;
        }
        return 1;
    }
}
