/*
 * Streams decoded samples into an AudioTrack. start spawns a thread that writes chunks from
 * playbackStart to the end, and a marker placed relative to playbackStart fires onMarkerReached at
 * the end, which stops playback and notifies the listener. seekTo stops, moves the start and the
 * marker, then resumes if playback was running. release must come last.
 */
package com.tortedex.beqbe.customviews;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tortedex.beqbe.model.SoundFile;

import java.nio.ShortBuffer;

/**
 * Plays a sound file's decoded 16-bit samples through an AudioTrack, from any position. Positions
 * are milliseconds from the start of the sound.
 */
public class AudioPlayer {

    public interface PlaybackCompletionListener {
        void onCompletion();
    }

    private final ShortBuffer samples;
    private final int sampleRate;
    private final int channels;
    private final int numSamples;
    private final AudioTrack audioTrack;
    private final short[] buffer;
    private int playbackStart;
    private Thread playThread;
    private volatile boolean keepPlaying;
    private PlaybackCompletionListener listener;

    public AudioPlayer(SoundFile soundFile) {
        // A duplicate has its own position, so the playback thread can move it without disturbing
        // other readers of the sound file's buffer.
        samples = soundFile.getSamples().duplicate();
        sampleRate = soundFile.getSampleRate();
        channels = soundFile.getChannels();
        numSamples = soundFile.getNumSamples();
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // Size in bytes: at least the platform minimum and at least a tenth of a second. For
        // example, 44100 Hz stereo gives 44100*2*2/10 = 17640 bytes, so the buffer holds 8820
        // shorts.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                sampleRate * channels * 2 / 10);
        buffer = new short[bufferSize / 2];
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, buffer.length * 2, AudioTrack.MODE_STREAM);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                stop();
                if (listener != null) {
                    listener.onCompletion();
                }
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
        });
        setEndMarker();
    }

    public void setOnCompletionListener(PlaybackCompletionListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public boolean isPaused() {
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
    }

    /**
     * Feeds the samples from the playback start to the end of the sound on a thread of its own.
     */
    public void start() {
        if (isPlaying()) {
            return;
        }
        keepPlaying = true;
        audioTrack.flush();
        audioTrack.play();
        playThread = new Thread() {
            @Override
            public void run() {
                // Sample counts are per frame, so they are multiplied by channels to index the
                // interleaved buffer; for example, frame 1000 in stereo starts at short 2000.
                int position = playbackStart * channels;
                int limit = numSamples * channels;
                while (keepPlaying && position < limit) {
                    int count = Math.min(buffer.length, limit - position);
                    samples.position(position);
                    samples.get(buffer, 0, count);
                    // In stream mode, write blocks until the track has room, which paces this loop
                    // to playback speed. keepPlaying is volatile, so stop() ends the loop at the
                    // next chunk.
                    audioTrack.write(buffer, 0, count);
                    position += count;
                }
            }
        };
        playThread.start();
    }

    public void pause() {
        if (isPlaying()) {
            audioTrack.pause();
        }
    }

    public void stop() {
        if (isPlaying() || isPaused()) {
            keepPlaying = false;
            audioTrack.pause();
            audioTrack.stop();
            if (playThread != null && playThread != Thread.currentThread()) {
                try {
                    playThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            playThread = null;
            audioTrack.flush();
        }
    }

    public void release() {
        stop();
        audioTrack.release();
    }

    public void seekTo(int milliseconds) {
        boolean wasPlaying = isPlaying();
        stop();
        // Converts milliseconds to a frame index, capped at the end of the sound. For example,
        // 1500 ms at 44100 Hz is frame 66150.
        playbackStart = Math.min(numSamples, (int) (milliseconds * (sampleRate / 1000.0)));
        setEndMarker();
        if (wasPlaying) {
            start();
        }
    }

    public int getCurrentPosition() {
        // The track's head position counts frames from where this start began, so playbackStart is
        // added before converting back to milliseconds.
        return (int) ((playbackStart + audioTrack.getPlaybackHeadPosition()) * (1000.0 / sampleRate));
    }

    private void setEndMarker() {
        // The marker counts frames from the current start, so it is set to the frames left before
        // the last one. It is at least 1, because a seek to the very end would otherwise give zero
        // or less.
        audioTrack.setNotificationMarkerPosition(Math.max(1, numSamples - 1 - playbackStart));
    }
}
