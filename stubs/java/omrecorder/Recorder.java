package omrecorder;

import java.io.IOException;

/**
 * Stand-in for the OmRecorder library the app was built with (not served by any registry):
 * records the microphone into a file. Made by {@link OmRecorder}.
 */
public interface Recorder {
    void startRecording();

    /** Ends the recording and finishes the file; the recorder cannot be started again. */
    void stopRecording() throws IOException;

    /** Keeps the file open; nothing is recorded until resumeRecording. */
    void pauseRecording();

    void resumeRecording();
}
