/*
 * Builds small WAV files byte by byte in a temporary folder and checks how SoundFile reads frames,
 * gains, rate and bitrate, writes a trimmed copy, and refuses other input. Files come from the
 * TemporaryFolder rule, so every test starts empty and nothing is left behind. The gains are
 * worked out from the sample levels written by recording.
 */
package com.tortedex.beqbe.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The WAV files the audio editor and the ingredient list read, trim and write. */
public class SoundFileTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Stereo 16-bit PCM, the right channel at half the left: one silent frame, one loud frame and
     * half a quiet frame, after a LIST chunk.
     */
    private File recording(String name) throws IOException {
        // Counts stereo sample frames: 1024 silent, 1024 loud and 512 quiet, which makes two and a
        // half gain frames of 1024.
        int samples = 1024 * 2 + 512;
        // 44 header bytes, 12 for the LIST chunk, then 2560 frames of 4 bytes each (two 16-bit
        // channels), which is 10240 data bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + 12 + samples * 4).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size excludes the 8 bytes taken by the "RIFF" tag and the size field itself.
        wav.put("RIFF".getBytes()).putInt(wav.capacity() - 8).put("WAVE".getBytes());
        // PCM format 1, 2 channels, 8000 Hz, byte rate 32000 (8000 × 4), block align 4, 16 bits
        // per sample.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(8000).putInt(32000).putShort((short) 4).putShort((short) 16);
        // An extra chunk sits before "data", so the reader must skip chunks it does not know
        // rather than expect data right after fmt.
        wav.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        wav.put("data".getBytes()).putInt(samples * 4);
        for (int i = 0; i < samples; i++) {
            short level = (short) (i < 1024 ? 0 : i < 2048 ? 20000 : 1000);
            wav.putShort(level).putShort((short) (level / 2));
        }
        File file = dir.newFile(name);
        Files.write(file.toPath(), wav.array());
        return file;
    }

    @Test
    public void readsFramesAndWritesATrimmedPart() throws Exception {
        SoundFile sound = SoundFile.create(recording("take.wav").getPath(), fraction -> true);
        // The half frame at the end counts as a whole one, and 32000 bytes/s × 8 / 1000 gives 256
        // kbps.
        assertEquals(3, sound.getNumFrames());
        assertEquals(8000, sound.getSampleRate());
        assertEquals(256, sound.getAvgBitrateKbps());
        // Peak of the channels' mix over 128: (20000 + 10000) / 2 / 128 = 117.
        assertEquals(0, sound.getFrameGains()[0]);
        assertEquals(117, sound.getFrameGains()[1]);
        // (1000 + 500) / 2 = 750, and 750 / 128 truncates to 5.
        assertEquals(5, sound.getFrameGains()[2]);

        File cut = dir.newFile("cut.wav");
        // Asks for 5 frames from frame 1, but only 1.5 frames remain, so the copy holds 1536
        // samples and the asserts expect no padding.
        sound.WriteWAVFile(cut, 1, 5);
        SoundFile trimmed = SoundFile.create(cut.getPath(), fraction -> true);
        assertEquals(2, trimmed.getNumFrames());
        assertEquals(1024 + 512, trimmed.getNumSamples());
        assertEquals(2, trimmed.getChannels());
        // Samples are interleaved, so index 0 is the left channel of the first loud frame and
        // index 1 is its right.
        assertEquals(20000, trimmed.getSamples().get(0));
        assertEquals(10000, trimmed.getSamples().get(1));
    }

    @Test
    public void refusesOtherFilesAndStopsWhenCancelled() throws Exception {
        // The content is valid WAV, so the null comes from the .mp3 name alone.
        assertNull(SoundFile.create(recording("take.mp3").getPath(), fraction -> true));
        // The listener refuses once progress reaches half, which cancels the read and yields null.
        assertNull(CheapSoundFile.createNoExt(recording("cache0").getPath(), fraction -> fraction < 0.5));
        File text = dir.newFile("notes.wav");
        Files.write(text.toPath(), "just some words".getBytes());
        // A .wav name with non-WAV content throws InvalidInputException, and the message must name
        // the file.
        try {
            SoundFile.create(text.getPath(), fraction -> true);
            fail();
        } catch (CheapSoundFile.InvalidInputException expected) {
            assertTrue(expected.getMessage().contains("notes.wav"));
        }
    }
}
