/*
 * Adds WAV reading and trimmed WAV writing on top of CheapSoundFile, whose sampleRate, channels
 * and samples fields it uses. create reads a file through the inherited read method, and
 * WriteWAVFile builds the whole output in memory as a header followed by the sample data, then
 * writes it in one call.
 */
package com.tortedex.beqbe.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * A WAV file opened by the audio editor, which plays it and writes a trimmed part of it.
 */
public class SoundFile extends CheapSoundFile {

    /**
     * Returns null for a file not named .wav, or when the listener stops the reading.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException, InvalidInputException {
        // The check ignores case, so "Take.WAV" passes.
        if (!path.toLowerCase().endsWith(".wav")) {
            return null;
        }
        SoundFile file = new SoundFile();
        return file.read(new File(path), listener) ? file : null;
    }

    public String getFiletype() {
        return "WAV";
    }

    public int getAvgBitrateKbps() {
        // Counts 16 bits per sample; for 44100 Hz stereo, 44100 * 2 * 16 / 1000 gives 1411, the
        // remainder dropped by integer division.
        return sampleRate * channels * 16 / 1000;
    }

    /** The interleaved samples, read only. */
    public ShortBuffer getSamples() {
        // Wrapping shares the array without copying it, and the read-only view keeps callers from
        // writing into it.
        return ShortBuffer.wrap(samples).asReadOnlyBuffer();
    }

    /**
     * Writes numFrames frames from startFrame on as a 16-bit PCM WAV file; frames past the end
     * are left out.
     */
    public void WriteWAVFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // Clamps the start to between 0 and the end, and the count to what remains; a negative
        // numFrames gives a 44-byte file with no samples.
        int first = Math.min(getNumSamples(), Math.max(0, startFrame) * SAMPLES_PER_FRAME);
        int count = Math.max(0, Math.min(getNumSamples() - first, numFrames * SAMPLES_PER_FRAME));
        int dataSize = count * channels * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // Chunk sizes follow the 44-byte header layout: 36 + dataSize is the file length less the
        // first eight bytes, and the byte rate is sampleRate * channels * 2.
        wav.putInt(0x46464952).putInt(36 + dataSize).putInt(0x45564157);
        wav.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        wav.putInt(0x61746164).putInt(dataSize);
        wav.asShortBuffer().put(samples, first * channels, count * channels);
        try (OutputStream out = new FileOutputStream(outputFile)) {
            out.write(wav.array());
        }
    }
}
