package recorder;

import java.io.File;

/**
 * Stand-in for the WAV recorder library (not served): makes recorders.
 */
public final class RecorderFactory {

    private RecorderFactory() {
    }

    /** A recorder writing the sound the transport pulls into file as a PCM WAV file. */
    public static Recorder wav(Transport transport, File file) {
        return new WavRecorder(transport, file);
    }
}
