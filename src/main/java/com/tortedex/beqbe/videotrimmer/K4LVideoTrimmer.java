/*
 * Loading and cutting both run on a new worker thread and report back through mainHandler.
 * setVideoURI makes a file from the URI, checks its box layout, reads its length, then
 * onVideoLoaded sizes both seek bars and places the marks. Moves of either bar go through
 * keepRange, and the adjusting flag stops the bars' own setProgress calls from re-entering it. On
 * save, trim copies the marks and source file and hands them to cut on a worker. A video must be
 * loaded before save does anything, and setDestinationPath must come first so the output name is
 * complete.
 */
package com.tortedex.beqbe.videotrimmer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.utils.MediaUtils;
import com.tortedex.beqbe.videotrimmer.interfaces.K4LVideoListener;
import com.tortedex.beqbe.videotrimmer.interfaces.TrimVideoListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Shows an MP4 video with a start and an end mark, and on save writes the part between them to a
 * new file in the destination path. The cut is made on the container's samples by mp4parser: the
 * clip starts at the key frame at or before the start mark, and it is never longer than the
 * maximum duration. Listener calls arrive on the main thread.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private final VideoView videoView;
    private final SeekBar startBar;
    private final SeekBar endBar;
    private final TextView infoText;
    private final TextView selectionText;
    /**
     * Bound to the main looper so results from the worker threads touch views and listeners only
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TrimVideoListener trimListener;
    private K4LVideoListener videoListener;
    private String destinationPath;
    private File sourceFile;
    private int durationMs;
    /**
     * Held in milliseconds; the default places no limit until setMaxDuration is called.
     */
    private int maxDurationMs = Integer.MAX_VALUE;
    /**
     * True only after reset(), so the first load after construction sends no onVideoLoading.
     */
    private boolean wasReset;
    /**
     * Raised while this class moves the bars itself, so onProgressChanged skips keepRange instead
     * of recursing through setRange and setProgress.
     */
    private boolean adjusting;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true);
        videoView = findViewById(R.id.trimVideoView);
        startBar = findViewById(R.id.trimStart);
        endBar = findViewById(R.id.trimEnd);
        infoText = findViewById(R.id.trimInfo);
        selectionText = findViewById(R.id.trimSelection);

        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Runs for user drags and for changes made outside setRange. The preview then
                // jumps to the start mark, even when the end mark moved.
                if (!adjusting) {
                    keepRange(bar == startBar);
                    videoView.seekTo(startBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        startBar.setOnSeekBarChangeListener(rangeListener);
        endBar.setOnSeekBarChangeListener(rangeListener);
        // The preview is a help only: a video the device cannot play can still be cut.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so VideoView shows no error dialog.
                return true;
            }
        });
        videoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    // Each play restarts at the start mark; playback is not stopped at the end
                    // mark.
                    videoView.seekTo(startBar.getProgress());
                    videoView.start();
                }
            }
        });
        findViewById(R.id.trimSave).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trim();
            }
        });
        findViewById(R.id.trimCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.pause();
                // Example: a 90000 ms video with a 60000 ms limit resets the marks to 0 and 60000.
                setRange(0, Math.min(durationMs, maxDurationMs));
                if (trimListener != null) {
                    trimListener.onTrimCancelled();
                }
            }
        });
    }

    public void setOnTrimVideoListener(TrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnK4LVideoListener(K4LVideoListener listener) {
        videoListener = listener;
    }

    /**
     * The trimmed file's name is appended to this path as it is, so a directory needs its
     * trailing separator.
     */
    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoText.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setMaxDuration(int seconds) {
        // Example: 15 gives 15000 ms. The end mark is re-clamped from the current start only after
        // a load, since the bars have no range before that.
        maxDurationMs = seconds * 1000;
        if (sourceFile != null) {
            keepRange(true);
        }
    }

    /**
     * Reads the video's length off the main thread; the marks are set to its start and to the
     * maximum duration, or its end when shorter.
     */
    public void setVideoURI(final Uri uri) {
        // Sent before the worker starts, so the listener can show loading at once.
        if (wasReset && videoListener != null) {
            videoListener.onVideoLoading();
        }
        wasReset = false;
        // Copying and parsing can be slow, so they run off the main thread. A failure goes to
        // trimListener.onError, not to videoListener.
        new Thread() {
            @Override
            public void run() {
                try {
                    final File file = toFile(uri);
                    final long duration = readDurationMs(file);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Narrowed to int because SeekBar progress and max are ints.
                            onVideoLoaded(file, (int) duration);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    postError(e);
                }
            }
        }.start();
    }

    public void release() {
        videoView.stopPlayback();
    }

    /**
     * Forgets the loaded video; the next setVideoURI reports onVideoLoading.
     */
    public void reset() {
        videoView.stopPlayback();
        sourceFile = null;
        durationMs = 0;
        wasReset = true;
    }

    private void onVideoLoaded(File file, int duration) {
        sourceFile = file;
        durationMs = duration;
        // setMax can clamp progress and fire onProgressChanged; the flag keeps keepRange out until
        // setRange places both marks.
        adjusting = true;
        startBar.setMax(duration);
        endBar.setMax(duration);
        adjusting = false;
        setRange(0, Math.min(duration, maxDurationMs));
        infoText.setText(getContext().getString(R.string.trim_info, seconds(duration),
                Formatter.formatShortFileSize(getContext(), file.length())));
        videoView.setVideoURI(Uri.fromFile(file));
        if (videoListener != null) {
            videoListener.onTrimFinished();
        }
    }

    private void setRange(int start, int end) {
        adjusting = true;
        startBar.setProgress(start);
        endBar.setProgress(end);
        adjusting = false;
        showSelection();
    }

    /**
     * Keeps start before end and the range within the maximum duration, moving the mark the user
     * did not touch.
     */
    private void keepRange(boolean startMoved) {
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        if (startMoved) {
            // Example: start 10000, end 40000, max 15000 gives end min(40000, 25000) = 25000.
            // Start dragged to 50000 past end 30000 gives end 50000, an empty range.
            end = Math.min(Math.max(end, start), start + maxDurationMs);
        } else {
            // Example: end 20000, start 2000, max 15000 gives start max(2000, 5000) = 5000.
            start = Math.max(Math.min(start, end), end - maxDurationMs);
        }
        setRange(start, end);
    }

    private void showSelection() {
        selectionText.setText(getContext().getString(R.string.trim_selection,
                seconds(startBar.getProgress()), seconds(endBar.getProgress())));
    }

    private static String seconds(int ms) {
        // One decimal in the device locale: 1234 ms gives "1.2", or "1,2" where the comma is the
        // decimal sign.
        return String.format(Locale.getDefault(), "%.1f", ms / 1000.0);
    }

    private void trim() {
        if (sourceFile == null) {
            return;
        }
        // The source and both marks are captured on the main thread, so later drags or a reset do
        // not change this cut.
        final File source = sourceFile;
        final int start = startBar.getProgress();
        final int end = endBar.getProgress();
        if (trimListener != null) {
            trimListener.onTrimStarted();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // A millisecond timestamp keeps successive saves from writing over each other.
                    final File out = new File(destinationPath + "trimmed_" + System.currentTimeMillis() + ".mp4");
                    // The limit goes along because cut measures it from the key frame, which can
                    // lie before the start mark.
                    cut(source, out, start, end, maxDurationMs);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (trimListener != null) {
                                trimListener.onVideoTrimmed(Uri.fromFile(out), out.length());
                            }
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    postError(e);
                }
            }
        }.start();
    }

    private void postError(final Exception e) {
        // The listener gets the exception's toString, its class name followed by its message.
        e.printStackTrace();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (trimListener != null) {
                    trimListener.onError(e.toString());
                }
            }
        });
    }

    /**
     * A file URI is used in place; any other is copied into the cache first, since the cut needs
     * random access.
     */
    private File toFile(Uri uri) throws IOException {
        // A URI with no scheme is treated as a plain file path.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        File copy = new File(getContext().getCacheDir(), "trim_source_" + System.currentTimeMillis() + ".mp4");
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        // ContentResolver can return null here; turning that into an IOException routes it to
        // postError.
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        MediaUtils.copyStreamToFile(in, copy);
        return copy;
    }

    /**
     * Walks the file's top-level boxes: each must have a readable name and fit in the file, and
     * they must fill it. The MP4 parser does not stop on a file that is not built of boxes.
     */
    private static void checkBoxes(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            long position = 0;
            // Each pass reads one 8-byte header at position: a 32-bit size, then a 4-byte type.
            while (position < length) {
                if (length - position < 8) {
                    throw new IOException("Not an MP4 file: " + file.getName());
                }
                in.seek(position);
                // The mask reads the size as unsigned, so sizes above 2^31 stay positive.
                long size = in.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                in.readFully(type);
                // Per the ISO base media format, size 1 means a 64-bit size follows the type, and
                // size 0 means the box runs to the end of the file.
                if (size == 1) {
                    size = in.readLong();
                } else if (size == 0) {
                    size = length - position;
                }
                for (byte b : type) {
                    if (b < 0x20 || b > 0x7E) {
                        throw new IOException("Not an MP4 file: " + file.getName());
                    }
                }
                // A size under 8 cannot hold its own header and would stall the walk. A size past
                // the remaining bytes means the file is cut short. Example: a 24-byte box at
                // position 0 moves the walk to 24.
                if (size < 8 || size > length - position) {
                    throw new IOException("Not an MP4 file: " + file.getName());
                }
                position += size;
            }
        }
    }

    static long readDurationMs(File file) throws IOException {
        checkBoxes(file);
        Movie movie = MovieCreator.build(file.getPath());
        if (movie.getTracks().isEmpty()) {
            throw new IOException("No video in " + file.getName());
        }
        long duration = 0;
        for (Track track : movie.getTracks()) {
            // Track duration is in timescale units. Example: 270000 at timescale 90000 gives 3000
            // ms. The longest track sets the video's length.
            duration = Math.max(duration, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
            track.close();
        }
        return duration;
    }

    /**
     * Writes the samples of every track from the key frame at or before startMs up to endMs, and
     * at most maxMs after that key frame.
     */
    static void cut(File source, File out, long startMs, long endMs, long maxMs) throws IOException {
        Movie movie = MovieCreator.build(source.getPath());
        List<Track> tracks = movie.getTracks();
        // The original tracks are kept in the list while the movie is emptied; only cropped copies
        // are added back.
        movie.setTracks(new LinkedList<Track>());
        double startTime = startMs / 1000.0;
        // The first track that reports sync samples fixes the start time for all tracks, keeping
        // audio and video aligned.
        for (Track track : tracks) {
            long[] syncSamples = track.getSyncSamples();
            if (syncSamples != null && syncSamples.length > 0) {
                startTime = syncTimeAtOrBefore(track, syncSamples, startTime);
                break;
            }
        }
        // Example: a 12.0 s start snapped to a key frame at 10.0 s, an end mark at 30.0 s and a 15
        // s limit give endTime min(30.0, 25.0) = 25.0.
        double endTime = Math.min(endMs / 1000.0, startTime + maxMs / 1000.0);
        for (Track track : tracks) {
            long[] durations = track.getSampleDurations();
            double timescale = track.getTrackMetaData().getTimescale();
            long first = -1;
            long last = 0;
            double time = 0;
            for (int i = 0; i < durations.length; i++) {
                double next = time + durations[i] / timescale;
                // first is the first sample starting at or after startTime; last is one past the
                // final sample ending by endTime, an exclusive bound for CroppedTrack. The 1e-6
                // absorbs rounding from summing doubles.
                if (first < 0 && time >= startTime - 1e-6) {
                    first = i;
                }
                if (next <= endTime + 1e-6) {
                    last = i + 1;
                }
                time = next;
            }
            // A track with no whole sample in the range is left out of the output.
            if (first >= 0 && last > first) {
                movie.addTrack(new CroppedTrack(track, first, last));
            }
        }
        if (movie.getTracks().isEmpty()) {
            throw new IOException("Nothing to keep between " + startMs + " and " + endMs + " ms");
        }
        // The finally block closes the stream and every source track even when building or writing
        // throws.
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream stream = new FileOutputStream(out);
        try {
            container.writeContainer(stream.getChannel());
        } finally {
            stream.close();
            for (Track track : tracks) {
                track.close();
            }
        }
    }

    /**
     * Sync sample numbers start at 1.
     */
    private static double syncTimeAtOrBefore(Track track, long[] syncSamples, double time) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        // Stays 0 when no sync sample starts at or before the time.
        double result = 0;
        double sampleTime = 0;
        int next = 0;
        // Walks samples and the ascending sync list together, stopping once sampleTime passes
        // time. Example: 1 s samples with sync samples 1, 5, 9 and time 6.5 give 4.0.
        for (int i = 0; i < durations.length && next < syncSamples.length && sampleTime <= time + 1e-6; i++) {
            if (syncSamples[next] == i + 1) {
                result = sampleTime;
                next++;
            }
            sampleTime += durations[i] / timescale;
        }
        return result;
    }
}
