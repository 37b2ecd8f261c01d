package omrecorder;

/**
 * Stand-in for the OmRecorder library (not served): one block of 16-bit samples just recorded.
 */
public final class AudioChunk {
    private final short[] samples;
    private final int count;

    AudioChunk(short[] samples, int count) {
        this.samples = samples;
        this.count = count;
    }

    /** The loudest sample of the block, 0 to 32768. */
    public double maxAmplitude() {
        int max = 0;
        for (int i = 0; i < count; i++) {
            max = Math.max(max, Math.abs((int) samples[i]));
        }
        return max;
    }

    short[] samples() {
        return samples;
    }

    int count() {
        return count;
    }
}
