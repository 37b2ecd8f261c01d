package omrecorder;

import android.media.AudioRecord;

import java.io.IOException;

/**
 * Stand-in for the OmRecorder library (not served): carries sound from the microphone
 * (android.media.AudioRecord) to a recorder, telling a listener of every block.
 */
public abstract class PullTransport {
    private final AudioRecordConfig config;

    PullTransport(AudioRecordConfig config) {
        this.config = config;
    }

    AudioRecordConfig config() {
        return config;
    }

    /** Reads the microphone into sink while the recording runs. */
    abstract void pull(WavRecorder sink) throws IOException;

    static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("recording interrupted", e);
        }
    }

    public interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk chunk);
    }

    /** Pulls blocks of 50 ms from the microphone, in real time. */
    public static class Default extends PullTransport {
        private final OnAudioChunkPulledListener listener;

        public Default(AudioRecordConfig config, OnAudioChunkPulledListener listener) {
            super(config);
            this.listener = listener;
        }

        @Override
        void pull(WavRecorder sink) throws IOException {
            AudioRecordConfig c = config();
            int block = c.sampleRate() / 20 * c.channels();
            int bufferBytes = Math.max(AudioRecord.getMinBufferSize(c.sampleRate(), c.channelMask(), c.encoding()), block * 2);
            AudioRecord audioRecord = new AudioRecord(c.audioSource(), c.sampleRate(), c.channelMask(), c.encoding(), bufferBytes);
            short[] buffer = new short[block];
            try {
                audioRecord.startRecording();
                long pulled = 0;
                long start = System.nanoTime() / 1000000;
                while (sink.isRecording()) {
                    if (sink.isPaused()) {
                        sleep(20);
                        pulled = 0;
                        start = System.nanoTime() / 1000000;
                        continue;
                    }
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        throw new IOException("microphone read failed: " + read);
                    }
                    AudioChunk chunk = new AudioChunk(buffer, read);
                    sink.write(chunk);
                    // Called on the recording thread, with a chunk whose buffer the next read
                    // overwrites; OmRecorder posts pulled chunks to the main thread.
                    if (listener != null) {
                        listener.onAudioChunkPulled(chunk);
                    }
                    // A microphone hands out samples no faster than they are spoken.
                    pulled += read / c.channels();
                    long due = start + pulled * 1000 / c.sampleRate();
                    long wait = due - System.nanoTime() / 1000000;
                    if (wait > 0) {
                        sleep(wait);
                    }
                }
            } finally {
                audioRecord.stop();
                audioRecord.release();
            }
        }
    }
}
