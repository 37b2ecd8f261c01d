package omrecorder;

import java.io.File;

/**
 * Stand-in for the OmRecorder library (not served): makes recorders.
 */
public final class OmRecorder {

    private OmRecorder() {
    }

    /** A recorder writing the sound the transport pulls into file as a PCM WAV file. */
    public static Recorder wav(PullTransport transport, File file) {
        // OmRecorder's pcm factory is absent here.
        return new WavRecorder(transport, file);
    }
}
