/*
 * createNoExt makes an empty instance, and read loads the whole file into memory, walks its chunks
 * for the format and data chunks, copies the samples, then computes one gain per frame while
 * reporting progress. The getters only expose what read stored, so before a successful read they
 * report zero channels, rate and frames.
 */
package com.tortedex.beqbe.model;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * A 16-bit PCM WAV file read whole: its interleaved samples, and per frame of SAMPLES_PER_FRAME
 * samples the peak level (0..255) of the channels' mix, which the waveform views draw.
 */
public class CheapSoundFile {
    /**
     * Counted per channel: at 44100 Hz one frame spans about 23 ms.
     */
    public static final int SAMPLES_PER_FRAME = 1024;

    public interface ProgressListener {
        /** fractionComplete runs from 0 to 1; returning false stops the reading. */
        boolean reportProgress(double fractionComplete);
    }

    public static class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }

    protected int sampleRate;
    protected int channels;
    /** Interleaved, channels * numSamples values. */
    protected short[] samples = new short[0];
    protected int[] frameGains = new int[0];

    protected CheapSoundFile() {
    }

    /**
     * Reads the file whatever its name. Returns null when the listener stops the reading.
     */
    public static CheapSoundFile createNoExt(String path, ProgressListener listener)
            throws IOException, InvalidInputException {
        CheapSoundFile file = new CheapSoundFile();
        return file.read(new File(path), listener) ? file : null;
    }

    /** Returns false when the listener stopped the reading. */
    protected boolean read(File file, ProgressListener listener) throws IOException, InvalidInputException {
        // WAV stores numbers little-endian, so every getInt and getShort below reads in that
        // order.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Fewer than 12 bytes cannot hold the header fields compared here.
        if (wav.remaining() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            throw new InvalidInputException("Not a WAV file: " + file.getName());
        }
        int bits = 0;
        int dataStart = -1;
        int dataSize = 0;
        int pos = 12;
        // Each chunk is a 4-byte id and a 4-byte size followed by its data; the walk stops when
        // fewer than 8 bytes remain.
        while (pos + 8 <= wav.limit()) {
            int id = wav.getInt(pos);
            int size = wav.getInt(pos + 4);
            if (size < 0) {
                break;
            }
            if (id == 0x20746d66) { // "fmt "
                // Within fmt, data offsets 0, 2, 4 and 14 hold the format tag, channels, sample
                // rate and bits per sample.
                if (wav.getShort(pos + 8) != 1) {
                    throw new InvalidInputException("Not PCM: " + file.getName());
                }
                channels = wav.getShort(pos + 10);
                sampleRate = wav.getInt(pos + 12);
                bits = wav.getShort(pos + 22);
            } else if (id == 0x61746164) { // "data"
                dataStart = pos + 8;
                // Clipped to the bytes present, so a truncated file yields whatever it holds.
                dataSize = Math.min(size, wav.limit() - dataStart);
            }
            // Chunks are padded to an even length: a size of 7 advances 8 + 7 + 1 = 16 bytes.
            pos += 8 + size + (size & 1);
        }
        if (bits != 16 || channels < 1 || dataStart < 0) {
            throw new InvalidInputException("Not a 16-bit PCM WAV file: " + file.getName());
        }
        // Samples per channel, with leftover bytes dropped: 10 bytes of stereo give 10 / 2 / 2 =
        // 2, using 8 bytes.
        int numSamples = dataSize / 2 / channels;
        samples = new short[numSamples * channels];
        wav.position(dataStart);
        wav.asShortBuffer().get(samples);

        // Ceiling division: 2500 samples give (2500 + 1023) / 1024 = 3 frames, the last holding
        // 452.
        frameGains = new int[(numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME];
        for (int frame = 0; frame < frameGains.length; frame++) {
            int end = Math.min(numSamples, (frame + 1) * SAMPLES_PER_FRAME);
            int peak = 0;
            for (int i = frame * SAMPLES_PER_FRAME; i < end; i++) {
                int mix = 0;
                for (int c = 0; c < channels; c++) {
                    mix += samples[i * channels + c];
                }
                peak = Math.max(peak, Math.abs(mix / channels));
            }
            // Shifting by 7 turns the 16-bit range into 0..256. Clamping keeps a full-scale peak
            // of 32768 at 255, and a peak of 12800 gives 100.
            frameGains[frame] = Math.min(255, peak >> 7);
            // Stopping here leaves the remaining gains at 0, and createNoExt then returns null.
            if (listener != null && !listener.reportProgress((frame + 1) / (double) frameGains.length)) {
                return false;
            }
        }
        return true;
    }

    public int getNumFrames() {
        return frameGains.length;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /** Samples per channel. */
    public int getNumSamples() {
        return channels == 0 ? 0 : samples.length / channels;
    }
}
