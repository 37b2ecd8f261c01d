/*
 * Glide target that takes a downloaded file and parses it as audio with CheapSoundFile on a new
 * background thread. It passes the result to onWaveformLoaded, an empty hook meant for subclasses.
 * The hook runs on that worker thread, not the main thread, so UI work inside it must be posted
 * back. When parsing fails with IOException or InvalidInputException, the error is printed and the
 * hook is not called.
 */
package com.tortedex.beqbe.utils;

import com.tortedex.beqbe.model.CheapSoundFile;

import java.io.File;
import java.io.IOException;

public class WaveformTarget extends com.bumptech.glide.request.target.SimpleTarget<File> {

    private void loadWaveform(final File audioFile) {
        Thread loadThread = new Thread() {

            public void run() {
                try {
                    CheapSoundFile soundFile = CheapSoundFile.createNoExt(audioFile.getPath(),
                            new CheapSoundFile.ProgressListener() {

                                int lastProgress = 0;
                                @Override
                                public boolean reportProgress(double fractionComplete) {
                                    int progress = (int) (fractionComplete * 100);
                                    // The listener only tracks whole-percent steps and returns
                                    // true in every case.
                                    if (lastProgress == progress) return true;
                                    lastProgress = progress;

                                    return true;
                                }
                            });
                    onWaveformLoaded(soundFile);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (CheapSoundFile.InvalidInputException e) {
                    e.printStackTrace();
                }
            }

        };
        loadThread.start();
    }

    /**
     * Glide calls this once the file is ready, and each call starts its own parsing thread.
     */
    public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> transition) {
        loadWaveform(resource);
    }

    public void onWaveformLoaded(CheapSoundFile waveform) {}
}
