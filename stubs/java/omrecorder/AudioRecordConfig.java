package omrecorder;

import android.media.AudioFormat;

/**
 * Stand-in for the OmRecorder library (not served): what to record. Only 16-bit PCM is written.
 */
public interface AudioRecordConfig {
    int audioSource();

    int encoding();

    int channelMask();

    int sampleRate();

    int channels();

    class Default implements AudioRecordConfig {
        private final int audioSource;
        private final int encoding;
        private final int channelMask;
        private final int sampleRate;

        /** E.g. (MediaRecorder.AudioSource.DEFAULT, ENCODING_PCM_16BIT, CHANNEL_IN_MONO, 44100). */
        public Default(int audioSource, int encoding, int channelMask, int sampleRate) {
            // OmRecorder also records 8-bit PCM; here any encoding but 16-bit is refused at once
            // with IllegalArgumentException.
            if (encoding != AudioFormat.ENCODING_PCM_16BIT) {
                throw new IllegalArgumentException("only 16-bit PCM is supported");
            }
            this.audioSource = audioSource;
            this.encoding = encoding;
            this.channelMask = channelMask;
            this.sampleRate = sampleRate;
        }

        @Override public int audioSource() {
            return audioSource;
        }

        @Override public int encoding() {
            return encoding;
        }

        @Override public int channelMask() {
            return channelMask;
        }

        @Override public int sampleRate() {
            return sampleRate;
        }

        @Override public int channels() {
            return channelMask == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        }
    }
}
