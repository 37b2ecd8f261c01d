package omrecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the OmRecorder library (not served): records on its own thread into a PCM WAV
 * file, whose header is written with the final sizes when the recording stops.
 */
class WavRecorder implements Recorder {
    private static final int HEADER_SIZE = 44;

    private final PullTransport transport;
    private final File file;
    private volatile boolean recording;
    private volatile boolean paused;
    private OutputStream out;
    private long dataBytes;
    private Thread thread;
    private IOException failure;

    WavRecorder(PullTransport transport, File file) {
        this.transport = transport;
        this.file = file;
    }

    boolean isRecording() {
        return recording;
    }

    boolean isPaused() {
        return paused;
    }

    void write(AudioChunk chunk) throws IOException {
        short[] samples = chunk.samples();
        for (int i = 0; i < chunk.count(); i++) {
            out.write(samples[i] & 0xff);
            out.write((samples[i] >> 8) & 0xff);
        }
        dataBytes += chunk.count() * 2L;
    }

    @Override
    public void startRecording() {
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            out.write(new byte[HEADER_SIZE]);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
        recording = true;
        thread = new Thread(() -> {
            try {
                transport.pull(this);
            } catch (IOException | RuntimeException e) {
                failure = e instanceof IOException ? (IOException) e : new IOException(e);
                recording = false;
            }
        }, "wav-recorder");
        thread.start();
    }

    @Override
    public void pauseRecording() {
        paused = true;
    }

    @Override
    public void resumeRecording() {
        paused = false;
    }

    @Override
    public void stopRecording() throws IOException {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (out == null) {
            return;
        }
        out.close();
        out = null;
        writeHeader();
        if (failure != null) {
            throw failure;
        }
    }

    private void writeHeader() throws IOException {
        AudioRecordConfig c = transport.config();
        int channels = c.channels();
        int rate = c.sampleRate();
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            wav.seek(0);
            wav.writeBytes("RIFF");
            wav.writeInt(Integer.reverseBytes((int) (dataBytes + HEADER_SIZE - 8)));
            wav.writeBytes("WAVEfmt ");
            wav.writeInt(Integer.reverseBytes(16));
            wav.writeShort(Short.reverseBytes((short) 1));
            wav.writeShort(Short.reverseBytes((short) channels));
            wav.writeInt(Integer.reverseBytes(rate));
            wav.writeInt(Integer.reverseBytes(rate * channels * 2));
            wav.writeShort(Short.reverseBytes((short) (channels * 2)));
            wav.writeShort(Short.reverseBytes((short) 16));
            wav.writeBytes("data");
            wav.writeInt(Integer.reverseBytes((int) dataBytes));
        }
    }
}
